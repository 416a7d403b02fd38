// Replacement for db4o, written from the app's calls.
package com.db4o.config;

public interface ConfigurationItem {
}
