/*
 * Drives WebViewActivity on the private entry end to end, against a login server started before
 * each test and stopped after it. The tests cover the login dialog with its PIN and save options,
 * automatic access from stored encrypted credentials, and the progress dialog with its cancel
 * path. They also cover GPS coordinates in the login form, logout, token validation when the
 * activity comes back, and where each credential travels in the request. Helpers prepare
 * preferences, open the activity with its options menu captured in a MenuBuilder, fill and click
 * dialogs, and poll the main looper while requests complete.
 */
package it.vellatro.urbimobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;

import it.vellatro.urbimobile.PostRecordingWebView;
import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.TestSupport;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.fragments.GpsTest;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.MyLocationManager;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The private entry of padapp.json (position 2) against the login server stand-in on 127.0.0.1:8089. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class PrivateEntryTest {
	/**
	 * Index into the configuration's base URL list, passed as the extra that selects the entry.
	 */
	private static final int PRIVATE = 2;
	private static final String USER = "mario.rossi", PASSWORD = "segreta1";

	private LoginServer server;
	private Context app;
	private SharedPreferences prefs;
	private AppStatus status;
	private ActivityController<WebViewActivity> controller;
	private WebViewActivity activity;
	private MenuBuilder menu;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		// The server accepts exactly this one user and password pair, so any other credentials are
		// refused. Its port is the one the entry's URLs use, as the cookie and posted URL asserts
		// below show.
		server = new LoginServer(LoginServer.DEFAULT_PORT, Collections.singletonMap(USER, PASSWORD));
		server.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Fetched after the reset, so this is the instance the activity will update. A test that
		// resets again must fetch it again, as the auto access test does.
		status = AppStatus.getInstance();
	}

	@After
	public void tearDown() {
		// Stopping the server after each test lets the next test start its own server on the same
		// port.
		server.stop();
	}

	private void open() {
		Intent intent = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.BASEURL_ITEM_POSITION, PRIVATE);
		controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		activity = controller.get();
		menu = new MenuBuilder(activity);
		// The options menu is captured in this MenuBuilder so the visibility of item 1003 can be
		// checked after a login or logout changes it.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
	}

	private void saveCredentials(String masterkey) {
		// commit writes synchronously, unlike apply, so the flag is already stored when the
		// activity reads it.
		prefs.edit().putBoolean(app.getString(R.string.settings_key_auto_access), true).commit();
		CryptedSharedPreferences crypt = CryptedSharedPreferences.getInstance(app);
		// The tests pair the master key with the PIN when one is enabled, and with the fixed
		// default key otherwise, so the activity can decrypt the credentials.
		crypt.putString(app.getString(R.string.settings_key_username), USER, masterkey);
		crypt.putString(app.getString(R.string.settings_key_password), PASSWORD, masterkey);
	}

	private void usePin(String pin) {
		prefs.edit().putBoolean(app.getString(R.string.settings_key_pin_enabled), true).commit();
		// The PIN value itself is always encrypted under the default key, not under the PIN.
		CryptedSharedPreferences.getInstance(app).putString(app.getString(R.string.settings_key_pin_value), pin, "02082013");
	}

	private AlertDialog loginDialog(String user, String password, String pin) {
		// Takes the most recent alert dialog, which is the login dialog opened by the activity. A
		// null argument leaves that field untouched, which is needed for fields hidden in the
		// PIN-only variant.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (user != null) ((EditText) dialog.findViewById(R.id.username)).setText(user);
		if (password != null) ((EditText) dialog.findViewById(R.id.password)).setText(password);
		if (pin != null) ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		// Idling after the click runs any work the button posted to the main looper.
		TestSupport.idle();
	}

	private boolean idleUntilLoggedIn() throws Exception {
		// Login completes through background work and a server round trip, so the flag is polled
		// for up to 10 seconds instead of being checked once.
		return TestSupport.idleUntil(() -> status.isLogged(), 10000);
	}

	/** Opens the private entry with saved credentials and auto access, and waits for the login. */
	private void openLoggedIn() throws Exception {
		saveCredentials("02082013");
		open();
		// Fails the test early if the automatic login does not complete.
		assertTrue(idleUntilLoggedIn());
	}

	@Test
	public void loginWithSaveOpensThePageAndStoresCredentials() throws Exception {
		open();
		// Before any login, the logout item is hidden.
		assertFalse(menu.findItem(1003).isVisible());
		AlertDialog dialog = loginDialog(USER, PASSWORD, null);
		// With no PIN enabled, the PIN field is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.pin).getVisibility());
		EditText password = (EditText) dialog.findViewById(R.id.password);
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		// Checking the show-password box switches the field to a visible password. The mask keeps
		// only the variation bits, dropping the input class.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		((CheckBox) dialog.findViewById(R.id.saveData)).setChecked(true);
		// Save data is checked, so a successful login also stores the credentials encrypted and
		// turns on auto access, as the asserts at the end show.
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertTrue(idleUntilLoggedIn());
		// fields where padapp.json puts them: user in the query, pwd in the form body
		assertEquals(USER, server.lastQuery("/login").get("user"));
		assertEquals(PASSWORD, server.lastForm("/login").get("pwd"));
		assertNotNull(status.getToken());
		assertTrue(menu.findItem(1003).isVisible());
		// The login's token is set as a cookie for the server host, together with the cookie-type
		// lingua parameter.
		String cookies = CookieManager.getInstance().getCookie("127.0.0.1:8089");
		assertTrue(cookies, cookies.contains("StwBolToken=" + status.getToken()));
		assertTrue(cookies, cookies.contains("lingua=it"));
		PostRecordingWebView web = Shadow.extract(activity.findViewById(R.id.webview));
		// a cookie-type parameter is not a post one, so it goes in the query too
		assertEquals("http://127.0.0.1:8089/area?lingua=it", web.postedUrl);

		assertTrue(prefs.getBoolean(app.getString(R.string.settings_key_auto_access), false));
		String key = app.getString(R.string.settings_key_username);
		// The raw preference does not hold the plain username, yet CryptedSharedPreferences
		// decrypts it back to the plain text.
		assertNotEquals(USER, prefs.getString(key, null));
		assertEquals(USER, CryptedSharedPreferences.getInstance(app).getString(key));
		assertEquals(PASSWORD, CryptedSharedPreferences.getInstance(app).getString(app.getString(R.string.settings_key_password)));
	}

	@Test
	public void autoAccessLogsInWithoutDialogOrAsksOnlyThePin() throws Exception {
		saveCredentials("02082013");
		open();
		// With auto access on and credentials saved, the first dialog is the progress dialog, so
		// no login form is shown.
		assertTrue("no login dialog, only the progress", ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(idleUntilLoggedIn());

		// The reset simulates a fresh start. The new AppStatus is fetched so that
		// idleUntilLoggedIn watches the instance the activity will use.
		TestSupport.resetSingletons();
		status = AppStatus.getInstance();
		usePin("1234");
		// The credentials are saved again under the PIN as key, because with a PIN enabled the
		// activity decrypts them with it.
		saveCredentials("1234");
		open();
		AlertDialog dialog = loginDialog(null, null, "1234");
		// With credentials saved, only the PIN is asked for: the username, password and save
		// fields are hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.username).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.passwordContainer).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.saveData).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pin).getVisibility());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(idleUntilLoggedIn());
		// The username decrypted with the PIN reaches the server.
		assertEquals(USER, server.lastQuery("/login").get("user"));
	}

	@Test
	public void logoutAsksThenEndsTheSession() throws Exception {
		openLoggedIn();
		String token = status.getToken();

		// back on the first page of a private area asks too
		activity.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.logout_dialog_message), shadowOf(confirm).getMessage().toString());
		// Declining the confirmation keeps the activity open.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// Item 1003 is logout. Confirming it sends the token in the form body of the logout
		// request, and the activity closes when the server answers.
		shadowOf(activity).clickMenuItem(1003);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.idleUntil(() -> activity.isFinishing(), 10000));
		assertEquals(token, server.lastForm("/logout").get("token"));
		// After logout the status is cleared (not logged in, no token) and the logout item is
		// hidden again.
		assertFalse(status.isLogged());
		assertNull(status.getToken());
		assertFalse(menu.findItem(1003).isVisible());
		assertEquals(app.getString(R.string.logout_effettuato_con_successo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLogoutShowsTheServersError() throws Exception {
		openLoggedIn();
		// The server does not know this token, so it rejects the logout. The wait needs both the
		// request and a toast, because the toast comes after the reply.
		status.setToken("non-valido");

		shadowOf(activity).clickMenuItem(1003);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.idleUntil(() -> server.lastForm("/logout") != null && ShadowToast.getTextOfLatestToast() != null, 10000));
		// The toast shows the server's own message, and the activity stays open.
		assertEquals("Nessuna sessione attiva da chiudere", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void validationOnReturnKeepsALiveTokenAndClosesOnADeadOne() throws Exception {
		openLoggedIn();
		String token = status.getToken();

		// Leaving and coming back runs the lifecycle through restart and resume, which sends a
		// validation request carrying the current token.
		controller.userLeaving().pause().stop().restart().start().resume();
		assertTrue(TestSupport.idleUntil(() -> server.lastQuery("/validate") != null, 10000));
		// Waits for any dialog shown during validation to close before the checks. The result of
		// this wait is not asserted.
		TestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 5000);
		assertEquals(token, server.lastQuery("/validate").get("token"));
		assertEquals(token, status.getToken());
		assertFalse(activity.isFinishing());

		// The server does not know this token, so validation fails. The token and the logged flag
		// are cleared, the server's message is shown, and the activity closes.
		status.setToken("scaduto");
		controller.userLeaving().pause().stop().restart().start().resume();
		assertTrue(TestSupport.idleUntil(() -> activity.isFinishing(), 10000));
		assertNull(status.getToken());
		assertEquals("Sessione non valida o scaduta", ShadowToast.getTextOfLatestToast());
		assertFalse(status.isLogged());
		assertFalse(menu.findItem(1003).isVisible());

		// the private entry is reachable again: without auto access it asks for the login
		prefs.edit().putBoolean(app.getString(R.string.settings_key_auto_access), false).commit();
		// Auto access is now off, so reopening shows the full login form, username field included.
		open();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username));
	}

	@Test
	public void cancellingTheProgressAsksThenStopsOrShowsItAgain() throws Exception {
		// the request never starts, so the dialogs alone decide
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		saveCredentials("02082013");
		open();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling the progress dialog asks for confirmation instead of stopping at once.
		progress.cancel();
		TestSupport.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.conferma_stop_login), shadowOf(ask).getMessage().toString());
		// Answering no shows a new progress dialog, not the old one reopened.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		TestSupport.idle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof ProgressDialog && again != progress && again.isShowing());

		again.cancel();
		TestSupport.idle();
		// Answering yes closes the activity, and no login has happened.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.idle();
		assertTrue(activity.isFinishing());
		assertFalse(status.isLogged());
	}

	@Test
	public void loginWithGpsWaitsForAFixAndSendsIt() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are held in a list instead of being run, so the test decides when the
		// first one runs, which is after the fix.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// Setting sendgps to y on the live configuration makes this entry wait for a position
		// before logging in.
		AppConfiguration.getInstance(app).getBaseUrls().get(PRIVATE).sendgps = "y";
		GpsTest.gps(app, true, true);
		saveCredentials("02082013");
		open();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// While waiting for the fix, the progress dialog shows the locating message.
		assertEquals(app.getString(R.string.gps_in_corso), shadowOf(progress).getMessage().toString());

		GpsTest.simulateFix(app, 45.0703, 7.6869);
		// Only after the simulated fix does the first held task run. The login then carries that
		// position, and the dialog's message has switched to the login one.
		held.get(0).run();
		assertTrue(idleUntilLoggedIn());
		// Expected as the plain decimal text of the doubles, for example 45.0703 for latitude and
		// 7.6869 for longitude.
		assertEquals("45.0703", server.lastForm("/login").get("LAT"));
		assertEquals("7.6869", server.lastForm("/login").get("LONG"));
		assertEquals(app.getString(R.string.login_in_corso), shadowOf(progress).getMessage().toString());
	}

	@Test
	public void loginWithGpsAndNoFixGoesOnWithoutPositionAndStopsLocating() throws Exception {
		AppConfiguration.getInstance(app).getBaseUrls().get(PRIVATE).sendgps = "y";
		GpsTest.gps(app, true, true);
		saveCredentials("02082013");
		open();
		// No fix arrives, so the login proceeds only after the locating wait. The 30-second limit
		// allows for that wait.
		assertTrue(TestSupport.idleUntil(() -> status.isLogged(), 30000));
		// Without a position LAT is sent empty, which is the same value AppStatus returns while no
		// location is known.
		assertEquals("", server.lastForm("/login").get("LAT"));
		LocationManager locationManager = MyLocationManager.getInstance(app).locationManager;
		// No location listener is left registered, so locating has stopped.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cancelledLoginDialogClosesWithoutRequest() throws Exception {
		open();
		// Cancel shows the cancel message and closes the activity before any request, so the
		// server has seen no login.
		click(loginDialog(USER, PASSWORD, null), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.error_login_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(server.lastQuery("/login"));
	}

	@Test
	public void wrongPinClosesWithoutRequest() throws Exception {
		usePin("1234");
		open();
		// The PIN is checked locally: a wrong one closes the activity and nothing is sent.
		click(loginDialog(USER, PASSWORD, "9999"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.error_login_pin_error), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(server.lastQuery("/login"));
	}

	@Test
	public void refusedLoginShowsLoginFailedAndCloses() throws Exception {
		open();
		// The server refuses this password. The activity closes with the login-failed toast and
		// leaves no session behind.
		click(loginDialog(USER, "sbagliata", null), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.idleUntil(() -> activity.isFinishing(), 10000));
		assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(status.isLogged());
		assertNull(status.getToken());
	}

	@Test
	public void credentialsGoToQueryOrBodyAsConfigured() throws Exception {
		Baseurl entry = AppConfiguration.getInstance(app).getBaseUrls().get(PRIVATE);
		// Swapping the methods on the live configuration moves the username into the form body and
		// the password into the query, as checked on what the server received.
		entry.authentication.userfield.method = "post";
		entry.authentication.pwdfield.method = "get";
		open();
		click(loginDialog(USER, PASSWORD, null), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.idleUntil(() -> activity.isFinishing(), 10000));
		assertEquals(USER, server.lastForm("/login").get("user"));
		assertEquals(PASSWORD, server.lastQuery("/login").get("pwd"));
		// The username no longer appears in the query at all.
		assertNull(server.lastQuery("/login").get("user"));
		// the server reads them where padapp.json puts them, so this login is refused
		assertFalse(status.isLogged());
	}
}
