/*
 * Verifies the start sequence. The launch intent names the splash, and the splash shows the app
 * name and stays open at first. Within 15 seconds it opens the main activity and finishes.
 * Pressing back during the splash finishes it, and nothing is opened afterwards.
 */
package it.vellatro.urbimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import it.vellatro.urbimobile.activities.MainActivity;
import it.vellatro.urbimobile.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void launcherShowsSplashThenOpensMainActivity() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		final ShadowActivity shadow = shadowOf(splash);
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		// The app name is expected as the first child of the first view under the content frame,
		// so a change to the splash layout breaks this lookup.
		TextView name = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(app.getString(R.string.app_name), name.getText().toString());
		assertFalse(splash.isFinishing());
		// Right after setup nothing has been started yet, which shows the switch to the main
		// activity is deferred rather than done during creation.
		assertNull(shadow.peekNextStartedActivity());

		assertTrue(TestSupport.idleUntil(() -> shadow.peekNextStartedActivity() != null, 15000));
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringSplashCancelsAndOpensNothing() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.onBackPressed();
		assertTrue(splash.isFinishing());

		// The condition never holds, so this just runs the looper for about 6 seconds, giving any
		// pending start the chance to fire before the check below.
		TestSupport.idleUntil(() -> false, 6000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
