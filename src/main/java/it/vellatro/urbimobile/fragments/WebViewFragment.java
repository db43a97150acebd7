/*
 * Shows one configured base url in a WebView. onCreate picks the Baseurl by the position found in
 * the fragment arguments. onCreateView sets up the WebView with a CustomWebViewClient that shares
 * this fragment's history list, then calls onFragmentStarted, which subclasses may override; by
 * default it opens the page at once. openPage posts to a url whose query holds the non-post
 * parameters, with a body holding the post parameters plus LAT and LONG from AppStatus when the
 * item needs GPS. The history list drives back, home and isHome.
 */
package it.vellatro.urbimobile.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout.LayoutParams;

import cz.msebera.android.httpclient.util.EncodingUtils;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.engine.CustomWebViewClient;
import it.vellatro.urbimobile.utils.HistoryList;
import it.vellatro.urbimobile.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewFragment extends AbstractFragment {
	protected AppConfiguration config;
	protected Context ctx;
	protected WebView webview;
	protected WebSettings webSettings; 
	/**
	 * Shared with CustomWebViewClient; historyBack, goHome and isHome read and trim the same list.
	 */
	protected HistoryList history = new HistoryList();
	protected CustomWebViewClient client;
	protected Baseurl currItem;
	
	/**
	 * Argument key for the item's index in the configured base url list; MainFragment sends it as
	 * an intent extra.
	 */
	public static final String BASEURL_ITEM_POSITION = "BASEURL_ITEM_POSITION";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		ctx = getActivity().getApplicationContext();
		config = AppConfiguration.getInstance(ctx);		
		// A missing argument gives 0, which selects the first configured url.
		int position = getArguments().getInt(BASEURL_ITEM_POSITION, 0);
		currItem = config.getBaseUrls().get(position);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.fragment_webview, null);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		webview = (WebView) v.findViewById(R.id.webview);
		webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);		
		client = new CustomWebViewClient(getActivity(), history);
		webview.setWebViewClient(client);
		
		// From KitKat on, caching is turned off; older versions instead get a high render
		// priority.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		else		
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Hardware layers from KitKat on, software layers on Honeycomb up to KitKat, and no change
		// before Honeycomb, where setLayerType does not exist.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)		
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)		
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// Runs only after webview and client are ready, so overrides can load pages or open
		// dialogs from here.
		this.onFragmentStarted();
		
		return v;
	}
	
	public void onFragmentStarted() {
		openPage();
	}
	
	public void openPage(){
		// Sends a POST with the composed body, so even items with no post parameters are loaded
		// with POST.
		webview.postUrl(composeUrl(), composePostData());
	}
	
	@Deprecated
	public void openDemoPage(){		
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ctx);
		CookieManager cookieManager = CookieManager.getInstance();
		String sessionCookie = buildSessionCookie("StwBolToken", "evvai!");
		Tools.trace(sessionCookie);
		cookieManager.setCookie("192.168.1.100", sessionCookie);
		cookieSyncManager.sync();		
		webview.loadUrl("http://192.168.1.100:8888/workspace/testCookie/");
	}
	
	/**
	 * Name and value are each URL-encoded and joined with '='; for example, name "a b" and value
	 * "x=y" give "a+b=x%3Dy". On any exception the result is an empty string.
	 */
	protected String buildSessionCookie(String name, String value) {
		String s = "";
		try {
			name = URLEncoder.encode(name, "UTF-8");
			value = URLEncoder.encode(value, "UTF-8");
			s = name + "=" + value;
		} catch (Exception e) {
			Log.e("ff", "Errore in buildSessionCookie(): ", e);
		}
		return s;
	}
	
	protected String composeUrl() {
		String url = this.currItem.protocol + "://";
		url += currItem.link.value;
		
		boolean isFirst = true;		
		for (Baseurl.Parameter param : currItem.parameters) {
			if(!param.isPost()) {
				url += isFirst ? "?" : "&";
				try {
					url += URLEncoder.encode(param.name, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8");
					isFirst = false;
				} catch (UnsupportedEncodingException e) {
					Log.e("ff", "Errore nell'encoding del parametro", e);
				}
			}
		}
		
		Tools.trace(" *** Debug *** url: " + url);

		return url;
	}
	
	/**
	 * Post parameters are joined with '&'; for example, a=1 and b=2 give "a=1&b=2", and with GPS
	 * required this becomes "a=1&b=2&LAT=<lat>&LONG=<long>", using the values held by AppStatus.
	 */
	protected byte[] composePostData(){
		String postData = "";
		boolean isFirst = true;
		for (Baseurl.Parameter param : currItem.parameters) {
			if(param.isPost()) {
				if (!isFirst){
					postData +=  "&";
				}
				else
				{
					isFirst = false;
				}
				
				// As in the url, post names and values are URL-encoded.
				try {
					postData = postData + URLEncoder.encode(param.name, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e("ff", "Errore nell'encoding del parametro", e);
				}
			}
		}

		if(currItem.isGpsRequired()) {
			AppStatus status = AppStatus.getInstance();
			postData += "&LAT=" + status.getLatitude();
			postData += "&LONG=" + status.getLongitude();
		}

		Tools.trace(" *** Debug *** postData: " + postData);
		
		// The body is sent as UTF-8 bytes, matching the encoding used for the parameters.
		return EncodingUtils.getBytes(postData, "UTF-8");
	}
	
	/**
	 * Keeps the history list in step with the WebView by dropping the last entry before going
	 * back.
	 */
	public void historyBack(){
		history.removeLast();
		webview.goBack();
	}
	
	/**
	 * The first history entry counts as home; the list is cleared before it loads, and nothing
	 * happens when the history is empty.
	 */
	public void goHome(){
		if (!history.isEmpty()) {
			String homeUrl = history.getFirst();
			history.clear();
			webview.loadUrl(homeUrl);
		}
	}

	public boolean isHome(){		
		return history.isHome();
	}
}
