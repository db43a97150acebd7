/*
 * Robolectric tests for the entry at position 0, whose tap opens WebViewActivity, where a
 * WebViewFragment posts the entry's URL and parameters and routes navigation through
 * CustomWebViewClient. The helpers click a button of buttonsContainer and build WebViewActivity
 * from the intent the click started. The tests then drive the client's callbacks by hand, checking
 * the action bar, the fragment's history, back, home and tel: handling, rotation, the loading
 * dialog and the offline case.
 */
package it.vellatro.urbimobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;

import it.vellatro.urbimobile.PostRecordingWebView;
import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.TestSupport;
import it.vellatro.urbimobile.activities.MainActivity;
import it.vellatro.urbimobile.activities.WebViewActivity;
import it.vellatro.urbimobile.engine.CustomWebViewClient;
import it.vellatro.urbimobile.utils.HistoryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class PublicEntryTest {

	/**
	 * Compared verbatim with the posted URL, so its encoded query must reach the web view
	 * unchanged.
	 */
	private static final String HOME = "http://www.example.org/albo/ricerca?anno=2026&tipo+atto=delibere+%26+determine";

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private View button(int position) {
		return ((ViewGroup) main.findViewById(R.id.buttonsContainer)).getChildAt(position);
	}

	/**
	 * Fails at once unless the tap started WebViewActivity, then runs setup on an activity built
	 * from that same intent, so the page is created and resumed before the test reads it.
	 */
	private ActivityController<WebViewActivity> openController(int position) {
		button(position).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
	}

	private WebViewActivity open(int position) {
		return openController(position).get();
	}

	@Test
	public void tapOpensThePagePostedWithTheEntrysParameters() {
		WebViewActivity activity = open(0);

		assertEquals("Albo pretorio", activity.getSupportActionBar().getTitle().toString());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		PostRecordingWebView web = Shadow.extract(activity.findViewById(R.id.webview));
		assertEquals(HOME, web.postedUrl);
		assertEquals("ordine=data&pagina=1", new String(web.postedData, StandardCharsets.UTF_8));
	}

	@Test
	public void navigationKeepsEachPageOnceAndHandlesBackHomeAndTel() {
		WebViewActivity activity = open(0);
		WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
		WebView view = (WebView) activity.findViewById(R.id.webview);
		PostRecordingWebView web = Shadow.extract(view);
		CustomWebViewClient client = fragment.client;
		// The test calls this client's callbacks directly in place of real page loads, so it first
		// checks that this is the client installed on the web view.
		assertEquals(client, web.getWebViewClient());

		// the action bar's progress indicator shows while the page loads
		View progress = progressBar(activity.getWindow().getDecorView());
		client.onPageStarted(view, HOME, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(view, HOME);
		assertEquals(View.GONE, progress.getVisibility());
		// Once the home URL has finished loading, the fragment reports itself at home.
		assertTrue(fragment.isHome());

		String[] links = { "http://www.example.org/albo/atto/1", "http://www.example.org/albo/atto/2", "http://www.example.org/albo/atto/1" };
		for (String link : links) {
			// The client takes over each link, loads it itself and returns true.
			assertTrue(client.shouldOverrideUrlLoading(view, link));
			assertEquals(link, web.getLastLoadedUrl());
			client.onPageFinished(view, link);
		}
		// atto/1 seen twice: once in the history, moved to the end
		assertEquals(3, fragment.history.size());
		// The history reads HOME, atto/2, atto/1, not HOME, atto/1, atto/2, atto/1.
		assertEquals("http://www.example.org/albo/atto/2", fragment.history.get(1));
		assertEquals("http://www.example.org/albo/atto/1", fragment.history.getLast());

		web.setCanGoBack(true);
		// With the web view able to go back, back calls goBack once and drops the last history
		// entry, leaving atto/2 last, and the activity stays open.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("http://www.example.org/albo/atto/2", fragment.history.getLast());
		assertFalse(activity.isFinishing());

		// Menu item 1001 loads HOME, and finishing that load cuts the history back to a single
		// entry.
		shadowOf(activity).clickMenuItem(1001);
		assertEquals(HOME, web.getLastLoadedUrl());
		client.onPageFinished(view, HOME);
		assertEquals(1, fragment.history.size());

		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0123456789"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123456789", dial.getDataString());
		// a device without a dialer: the link stays unopened and the app goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		// Even with Robolectric now requiring a matching activity, the client must return true
		// without throwing.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0123456789"));

		// Back from the home page finishes the activity, although canGoBack was left true above.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotatedPageKeepsOneFragment() {
		ActivityController<WebViewActivity> controller = openController(0);
		controller.recreate();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void otherHostsGetOneLoadingDialogThatTheFinishedLoadCloses() {
		// A client built with MainActivity shows a loading dialog. Two starts and one finish must
		// leave both the first dialog and the latest one closed, so a repeated start cannot leave
		// a dialog open.
		CustomWebViewClient client = new CustomWebViewClient(main, new HistoryList());
		WebView view = new WebView(main);
		client.onPageStarted(view, HOME, null);
		Dialog first = ShadowDialog.getLatestDialog();
		client.onPageStarted(view, HOME, null); // a redirect starts the next load before the first ends
		client.onPageFinished(view, HOME);
		assertFalse(first.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Depth-first search for the first ProgressBar below v, or null if there is none; the loop
	 * ends at once for views that are not groups.
	 */
	private static View progressBar(View v) {
		if (v instanceof ProgressBar)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = progressBar(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void offlineTapShowsErrorAndOpensNothing() {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the tap shows error_network_off and starts nothing.
		shadowOf(cm).setActiveNetworkInfo(null);

		button(0).performClick();

		assertEquals(main.getString(R.string.error_network_off), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
