package it.vellatro.urbimobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.MyLocationManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared by the tests: fresh singletons for each test, and waiting on background work. */
public final class TestSupport {

	private TestSupport() { }

	/** The app's singletons outlive a Robolectric test; each test starts without them. */
	public static void resetSingletons() throws Exception {
		clear(AppConfiguration.class, "instance");
		clear(AppStatus.class, "instance");
		clear(CryptedSharedPreferences.class, "instance");
		clear(MyLocationManager.class, "INSTANCE");
	}

	private static void clear(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given milliseconds. */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		for (long waited = 0; ; waited += 50) {
			idle();
			if (condition.call())
				return true;
			if (waited >= millis)
				return false;
			Thread.sleep(50);
		}
	}
}
