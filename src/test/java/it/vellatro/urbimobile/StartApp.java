/*
 * Boots the app the way a launcher would. It asks the package manager for the launch intent,
 * starts that activity, and waits for it to start another one. It then builds the main activity
 * from the intent that was fired and prints the title and every text found in the two containers.
 * The only check is that the splash opens something within 15 seconds; everything else is printed,
 * not asserted.
 */
package it.vellatro.urbimobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import it.vellatro.urbimobile.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity (the splash),
 * then the activity it opens, and prints what the main screen shows. Not part of the test run:
 * `mvn -q test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is resolved by name from the manifest's launch intent, so this keeps
		// working if the launcher activity is changed.
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		System.out.println("Starting " + launcher.getSimpleName() + " (splash)...");

		Activity splash = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
		final ShadowActivity shadow = shadowOf(splash);
		// idleUntil drains the main looper and sleeps 50 ms between checks, so the splash's posted
		// or delayed work gets the chance to run. peek leaves the intent queued for the next line
		// to take.
		if (!TestSupport.idleUntil(() -> shadow.peekNextStartedActivity() != null, 15000))
			throw new AssertionError("the splash opened nothing");
		Intent next = shadow.getNextStartedActivity();
		System.out.println("Splash finished: " + splash.isFinishing() + ", opening " + next.getComponent().getShortClassName());

		// Building the main activity from the captured intent carries any extras the splash put on
		// it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Title: " + main.getSupportActionBar().getTitle());
		printTexts((ViewGroup) main.findViewById(R.id.containerUp), "above");
		printTexts((ViewGroup) main.findViewById(R.id.containerDown), "below");
	}

	private static void printTexts(ViewGroup group, String where) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// Recursion descends through nested groups, so buttons inside an inner container are
			// still found. A Button is itself a TextView, which is why the kind is chosen below.
			if (group.getChildAt(i) instanceof ViewGroup) {
				printTexts((ViewGroup) group.getChildAt(i), where);
			} else if (group.getChildAt(i) instanceof TextView) {
				TextView view = (TextView) group.getChildAt(i);
				String kind = view instanceof android.widget.Button ? "Button" : "Description";
				System.out.println(kind + " (" + where + "): " + view.getText());
			}
		}
	}
}
