package com.raldefen.apps.usbremote.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import com.raldefen.apps.usbremote.R;

/**
 * Dialog that shows an HTML page from res/raw, e.g. a help page, with a title and an OK button.
 */
public class WebViewDialog {

	private AlertDialog dialog;

	public WebViewDialog(Context ctx, int rawHtmlResId, int titleResId) {
		WebView webView = new WebView(ctx);
		// readRaw never returns null, so a failed read loads an empty page rather than throwing.
		webView.loadDataWithBaseURL(null, readRaw(ctx, rawHtmlResId), "text/html", "utf-8", null);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(titleResId);
		builder.setView(webView);
		builder.setPositiveButton(R.string.ok, null);
		// The dialog is only created here; the caller shows it through getDialog().
		dialog = builder.create();
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	/**
	 * Returns the raw resource as UTF-8 text; a read error gives what was read so far.
	 */
	private static String readRaw(Context ctx, int resId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A missing resource throws here and is caught below, giving an empty page.
			InputStream in = ctx.getResources().openRawResource(resId);
			try {
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at the end; with a non-empty buffer it does not return 0.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Falls back to the platform's default charset.
			return out.toString();
		}
	}
}
