package com.raldefen.apps.usbremote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
