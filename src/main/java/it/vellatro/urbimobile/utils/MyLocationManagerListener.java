/*
 * Callbacks that MyLocationManager forwards to its registered observers: accepted fixes, provider
 * status changes and disabled providers.
 */
package it.vellatro.urbimobile.utils;

import android.location.Location;
import android.os.Bundle;

public interface MyLocationManagerListener {

	void onLocationChanged(Location newLocation);
	void onStatusChanged(String provider, int status, Bundle extras);
	void onProviderDisabled(String provider);
}
