/*
 * Application subclass whose onCreate only defers to the platform, adding no setup.
 */
package it.vellatro.urbimobile;

import android.app.Application;

public class FFApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
