package it.vellatro.urbimobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Small helpers shared by the app: logging, user messages, network state, streams and hashing.
 */
public class Tools {

	/** Logs the object under Vars.TAG_LOG, only when Vars.DEBUG is on. */
	public static void trace(Object obj) {
		if (Vars.DEBUG) {
			Log.d(Vars.TAG_LOG, String.valueOf(obj));
		}
	}

	/** Shows the message to the user and traces it. */
	public static void traceUI(Context ctx, String msg) {
		trace(msg);
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	/** True when the active network is connected. */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Reads the whole stream as UTF-8 text. */
	public static String getStringFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString(Vars.CHARSET_UTF8);
	}

	/** SHA-1 of the UTF-8 text, as lower-case hex. */
	public static String SHA1(String text) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest(text.getBytes(Vars.CHARSET_UTF8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
