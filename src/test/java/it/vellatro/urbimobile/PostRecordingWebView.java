package it.vellatro.urbimobile;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's ShadowWebView records loadUrl but not postUrl: this one records both. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
	public String postedUrl;
	public byte[] postedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrl = url;
		postedData = postData;
		loadUrl(url);
	}
}
