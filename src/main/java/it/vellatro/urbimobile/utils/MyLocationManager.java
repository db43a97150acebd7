/*
 * Wraps the system LocationManager in one process-wide instance, with AppStatus.getInstance()
 * registered as a listener at creation. It keeps the latest accepted fix in currentLocation and
 * forwards accepted fixes, status changes and disabled providers to registered
 * MyLocationManagerListener objects. resumeUpdatingLocation seeds currentLocation from last known
 * positions, asks for single updates if none exists and registers periodic updates on every
 * enabled provider; pauseUpdatingLocation removes them. Every request goes to the one
 * locationListener. The listener list is guarded by the instance monitor, which addListener,
 * removeListener and the callbacks share.
 */
package it.vellatro.urbimobile.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import it.vellatro.urbimobile.engine.AppStatus;

import java.util.ArrayList;
import java.util.List;

public class MyLocationManager {
	
	private static MyLocationManager INSTANCE;
	/**
	 * True from resumeUpdatingLocation until pauseUpdatingLocation; it decides whether
	 * onStatusChanged registers again.
	 */
	private boolean enabled;
	
	public LocationManager locationManager;
	/**
	 * In metres, this is both the accuracy bound a fix must beat in onLocationChanged and the
	 * minimum distance passed when registering updates. Changing it affects only later fixes and
	 * later registrations.
	 */
	public float desiredLocationAccuracy;
	public Location currentLocation;

	private ArrayList<MyLocationManagerListener> listeners;
	
	private MyLocationManager(Context context){
		
		enabled = false;
		locationManager = null;
		desiredLocationAccuracy = 500;
		currentLocation = null;
		
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		listeners = new ArrayList<MyLocationManagerListener>();
	}
	
	/**
	 * The context is used only on the first call, and AppStatus is added as a listener only then.
	 */
	public static MyLocationManager getInstance(Context context){
		if (INSTANCE == null) {
			INSTANCE = new MyLocationManager(context);
			INSTANCE.addListener(AppStatus.getInstance());

		}		
		return INSTANCE;
	}
	
	
	/**
	 * Returns false when the system service was not available at construction.
	 */
	public boolean isProviderEnabled(String provider){
		
		if (locationManager == null) {
			return false;
		}
		
		return this.locationManager.isProviderEnabled(provider);
	}
	
    /**
     * The periodic registration below uses the overload without a Looper, so this must be called
     * from a thread that has one, such as the main thread.
     */
    public void resumeUpdatingLocation() {
    	
    	if (this.locationManager == null) {
    		Log.e(getClass().getName(), "ILLEGAL ARGUMENT: locationManager is null");
			return;
		}
    	
    	this.enabled = true;
    	
    	boolean gpsOk = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	boolean networkOk = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	boolean passiveOk = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    	
    	Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	Location passiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    	
    	// tengo l'ultima posizione nota non nulla, nell'ordine gps, network, passive
    	
    	if (gpsLocation != null) {
			// Later non-null positions overwrite this one, so the effective priority is passive,
			// then network, then gps.
			currentLocation = gpsLocation;
		}
    	
    	if (networkLocation != null) {
			currentLocation = networkLocation;
		}
    	
    	if (passiveLocation != null) {
			currentLocation = passiveLocation;
		}
    	
        // se il gps e' attivo e non ho ancora una posizione chiedo un aggiornamento singolo
        if(gpsOk && currentLocation == null){ 
            // currentLocation is set only later, in the callback, so when no last position exists
            // each enabled provider among the three gets a single request here.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.getMainLooper());
        }
        
        // se il network e' attivo e non ho ancora una posizione chiedo un aggiornamento singolo
        if(networkOk && currentLocation == null){ 
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
        }
        
        // se il passive e' attivo e non ho ancora una posizione chiedo un aggiornamento singolo
        if(passiveOk && currentLocation == null){ 
            locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, locationListener, Looper.getMainLooper());
        }
        
        //chiedo al locationManager la lista dei provider attivi
        List<String> provider = locationManager.getProviders(true);
        
        //prendo l'elenco di tutti i miei providers e faccio una richiesta per ciascuno di loro
        for (String entry : provider) {
            Log.e(getClass().getName(), String.format("active provider: %s", entry));
            // Updates come at most every 60000 ms, one minute, and only after a move of
            // desiredLocationAccuracy metres, 500 by default.
            locationManager.requestLocationUpdates(entry, 60000L, desiredLocationAccuracy, locationListener);
        }
    }
    
    /**
     * removeUpdates drops every request made with locationListener, including pending single
     * updates, while currentLocation and the listeners are kept.
     */
    public void pauseUpdatingLocation() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        this.enabled = false;
    }
    
    private LocationListener locationListener = new LocationListener() {
        
        public void onLocationChanged(Location newLocation) {
            float newAccuracy = newLocation.getAccuracy();
            // Only fixes strictly below the bound are kept: with the default 500, an accuracy of
            // 120 is accepted and 500 is rejected. A fix without accuracy reports 0 and is
            // accepted.
            if (newAccuracy < desiredLocationAccuracy) {
            	
                Log.e(getClass().getName(), String.format("accuracy accettata: %f", newAccuracy));
                currentLocation = newLocation;
            	
            	synchronized (MyLocationManager.this) {

            		// a copy, since a listener may remove itself in its callback
            		for (MyLocationManagerListener el : new ArrayList<MyLocationManagerListener>(listeners)) {
            			el.onLocationChanged(currentLocation);
            		}
				}
            	
            } 
            else {
                Log.e(getClass().getName(), String.format("accuracy non accettata: %f", newAccuracy));
            }
        }
        
    
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(getClass().getName(), String.format("provider Status changed: %s - %d", provider, status));
            // con provider temporaneamente non disponibile torno a richiedere gli aggiornamenti
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE && enabled) {
                long minUpdateTime = 60000L;
                float minDistance = desiredLocationAccuracy;
                locationManager.requestLocationUpdates(provider, minUpdateTime, minDistance, locationListener);
            }
            
            synchronized (MyLocationManager.this) {
				for (MyLocationManagerListener el : listeners) {
					el.onStatusChanged(provider, status, extras);
				}
			}
        }
        
        public void onProviderEnabled(String provider) {
            Log.e(getClass().getName(), String.format("provider enabled: %s", provider));
        }
        
        
        public void onProviderDisabled(String provider) {
            Log.e(getClass().getName(), String.format("provider disabled: %s", provider));
            
            synchronized (MyLocationManager.this) {
				for (MyLocationManagerListener el : listeners) {
					el.onProviderDisabled(provider);
				}
			}
        
        }
        };
     
        public void addListener(MyLocationManagerListener l){
        	
     	   // Null is ignored. The same listener added twice is called twice, and removeListener
     	   // drops one occurrence per call.
     	   if( l != null ){
     		   synchronized (this) {
     			   listeners.add(l);
				}
     		   
     	   }
        }
        
        public void removeListener(MyLocationManagerListener l){
      	   if( l != null ){
      		   synchronized (this) {
      			   listeners.remove(l);
				}
      		   
      	   }
         }
        
    }
