package it.vellatro.urbimobile.engine;

import android.location.Location;
import android.os.Bundle;

import it.vellatro.urbimobile.utils.MyLocationManagerListener;

/**
 * Process-wide state of the app: the login session and the last known position of the device.
 */
public class AppStatus implements MyLocationManagerListener {
	private static AppStatus instance;

	private boolean logged = false;
	private String token;
	private Location location;

	private AppStatus() { }

	public static synchronized AppStatus getInstance() {
		if (instance == null)
			instance = new AppStatus();
		return instance;
	}

	public boolean isLogged() { return logged; }

	public void setLogged(boolean logged) { this.logged = logged; }

	public String getToken() { return token; }

	/** Stores the session token; without a token the app is no longer logged in. */
	public void setToken(String token) {
		this.token = token;
		if (token == null)
			logged = false;
	}

	/** Latitude of the last fix as text, "" while none is known. */
	public String getLatitude() {
		return location == null ? "" : String.valueOf(location.getLatitude());
	}

	/** Longitude of the last fix as text, "" while none is known. */
	public String getLongitude() {
		return location == null ? "" : String.valueOf(location.getLongitude());
	}

	@Override
	public void onLocationChanged(Location newLocation) { location = newLocation; }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public String toString() {
		return "AppStatus [logged=" + logged + ", token=" + token + ", latitude=" + getLatitude()
				+ ", longitude=" + getLongitude() + "]";
	}
}
