/*
 * Robolectric tests for the list entry at position 1, which needs the fine-location permission and
 * an enabled GPS provider before it opens WebViewActivity. Each test builds a fresh MainActivity
 * and sets the permission and provider state through gps. It then taps the entry through tap and
 * checks which intent was started: the permission prompt, the location settings, or the page
 * checked by assertOpens. The last test also feeds a fix through simulateFix and checks that the
 * page posts its coordinates.
 */
package it.vellatro.urbimobile.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.ViewGroup;

import it.vellatro.urbimobile.PostRecordingWebView;
import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.TestSupport;
import it.vellatro.urbimobile.activities.MainActivity;
import it.vellatro.urbimobile.activities.WebViewActivity;
import it.vellatro.urbimobile.utils.MyLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The entry with sendgps "y" (position 1 of padapp.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class GpsTest {
	/**
	 * Index of the entry's button among the children of buttonsContainer, and the position extra
	 * the opened page must carry.
	 */
	private static final int GPS_ENTRY = 1;
	private static final String[] FINE = { Manifest.permission.ACCESS_FINE_LOCATION };

	private Context app;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Resets the app's shared singletons before building a new MainActivity, so no test
		// depends on the order the tests run in.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/** Sets the GPS provider on or off; gives the location permission when asked. */
	public static void gps(Context ctx, boolean on, boolean permission) {
		// Passing false grants nothing but revokes nothing either, so a permission granted earlier
		// in the same test stays granted.
		if (permission)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** A fix from the GPS, handed to the location manager that the app started. */
	public static void simulateFix(Context ctx, double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The fix goes to the LocationManager held by the MyLocationManager singleton, and the
		// idle afterwards comes before any result is read.
		shadowOf(MyLocationManager.getInstance(ctx).locationManager).simulateLocation(fix);
		TestSupport.idle();
	}

	/**
	 * Returns null when the tap started no activity, as when a dialog or toast is shown instead.
	 */
	private Intent tap() {
		((ViewGroup) main.findViewById(R.id.buttonsContainer)).getChildAt(GPS_ENTRY).performClick();
		TestSupport.idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private static void assertOpens(Intent intent) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// A missing position extra reads as -1 and so fails the check.
		assertEquals(GPS_ENTRY, intent.getIntExtra(WebViewActivity.BASEURL_ITEM_POSITION, -1));
	}

	@Test
	public void tapWithoutPermissionRequestsItAndGoesOnOnceGranted() {
		gps(app, true, false);
		Intent asked = tap();
		// Robolectric records the permission prompt as a started activity with this action, so tap
		// returns it rather than null.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(123, request.requestCode);
		assertArrayEquals(FINE, request.requestedPermissions);

		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, FINE)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_DENIED }));
		assertNull(shadowOf(main).getNextStartedActivity());

		// after a denial the next tap tells why and asks again
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE[0], true);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap().getAction());
		assertEquals(app.getString(R.string.permesso_gps_motivo), ShadowToast.getTextOfLatestToast());
		// The grant goes straight to onRequestPermissionsResult with the same request code 123,
		// and only then does the page open.
		gps(app, true, true);
		main.onRequestPermissionsResult(123, FINE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertOpens(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void afterRotationOneListIsShownAndGetsThePermissionResult() {
		// Recreating the activity, as on rotation, must still leave exactly one child in the
		// container, and the new activity must still act on the permission result.
		controller.recreate();
		main = controller.get();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.container)).getChildCount());

		gps(app, true, false);
		tap();
		gps(app, true, true);
		main.onRequestPermissionsResult(123, FINE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertOpens(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void gpsOffDialogOffersLocationSettingsOrContinue() {
		// With GPS off and the permission granted, the tap shows a dialog instead of opening
		// anything. Its positive button leads to the location settings, and on a second tap its
		// negative button goes on to the page.
		gps(app, false, true);
		assertNull(tap());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_vai_impostazioni_gps_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		assertNull(tap());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertOpens(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void fixIsPostedWithThePage() {
		// The fix arrives after the tap but before the page is built from the tap's intent, and
		// the page then posts origine=app with the fix's LAT and LONG.
		gps(app, true, true);
		Intent intent = tap();
		assertOpens(intent);
		simulateFix(app, 45.0703, 7.6869);

		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		PostRecordingWebView web = Shadow.extract(page.findViewById(R.id.webview));
		assertEquals("http://www.example.org/segnalazioni", web.postedUrl);
		assertEquals("origine=app&LAT=45.0703&LONG=7.6869", new String(web.postedData, StandardCharsets.UTF_8));
	}
}
