/*
 * Logs a user in by POSTing the credentials, and optionally the device position, to the configured
 * authentication URL, then parses the JSON reply into a BasicResult. onPreExecute starts location
 * updates when the entry requires GPS and the GPS provider is on. doInBackground then polls until
 * the listener records a fix or Vars.GPS_TIMEOUT passes, builds the GET and POST parameters and
 * runs the request. On a correct result with the save flag set, onPostExecute stores the
 * credentials and enables automatic access before the base class reports to the callback.
 */
package it.vellatro.urbimobile.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.beans.BasicResult;
import it.vellatro.urbimobile.beans.SimpleField;
import it.vellatro.urbimobile.engine.callbacks.ResponseCallback;
import it.vellatro.urbimobile.engine.callbacks.ResponseType;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.MyLocationManager;
import it.vellatro.urbimobile.utils.MyLocationManagerListener;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationAsyncTask extends AbstractRequestAsyncTask {
	
	/**
	 * This progress code switches the dialog from the GPS message to the login message.
	 */
	private static int LOGIN_TASK = 1;
	
	private String username;
	private String password;
	private String pin;
	/**
	 * This is set from params[3] with Boolean.valueOf, so only a case-insensitive "true" enables
	 * saving.
	 */
	private boolean needToSaveValue;
	private MyLocationManager locationManager;
	// written by the location callback on the main thread, read by the waiting loop
	private volatile Location currLocation;
	private volatile boolean hasLocated = false;
	private boolean isGPSon = true;
	
	public AuthenticationAsyncTask (Context activity, Baseurl currItem, ResponseCallback callback) {
		super (activity, currItem, callback);
	}
	
	private MyLocationManagerListener locationListener = new MyLocationManagerListener(){
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onLocationChanged(Location newLocation) {
			// Only the first fix is used: updates pause and the listener removes itself.
			// hasLocated is set after currLocation, so the waiting loop reads the stored location
			// once it sees the flag.
			locationManager.pauseUpdatingLocation();
			locationManager.removeListener(this);
			currLocation = newLocation;
			hasLocated = true;
		}
	};
	
	@Override
	protected void onPreExecute() {
		// isGPSon must be set before super.onPreExecute, because that call builds the dialog text
		// from it through getProgressDialogMessage.
		isGPSon = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (currItem.isGpsRequired() && isGPSon) {
			locationManager = MyLocationManager.getInstance(ctx);
			locationManager.addListener(locationListener);
			locationManager.resumeUpdatingLocation();
		}
		super.onPreExecute();
	}

	@Override
	protected BasicResult doInBackground(String... params) {
		BasicResult ret = null; 
		// params must hold, in order, username, password, PIN and the save flag as a string. With
		// fewer than four entries this throws outside the try.
		username = params[0];
		password = params[1]; 
		pin = params[2];
		needToSaveValue = Boolean.valueOf(params[3]);
		String url = currItem.authentication.getAuthUrl(); 

		HttpClient httpClient = HttpClientBuilder.create().build();
		
		SimpleField userField = currItem.authentication.userfield;
		SimpleField pwdField = currItem.authentication.pwdfield;
		try {
			List<NameValuePair> nameValuePairsGET = new ArrayList<NameValuePair>();
			List<NameValuePair> nameValuePairsPOST = new ArrayList<NameValuePair>();
			// Each credential goes in the form body or in the query string, as its SimpleField
			// says. For example, with a GET user field and a POST password field, the username is
			// sent in the URL and the password in the body.
			if (userField.isPost())
				nameValuePairsPOST.add(new BasicNameValuePair(userField.value, username));
			else
				nameValuePairsGET.add(new BasicNameValuePair(userField.value, username));
			if (pwdField.isPost())
				nameValuePairsPOST.add(new BasicNameValuePair(pwdField.value, password));
			else
				nameValuePairsGET.add(new BasicNameValuePair(pwdField.value, password));

			String latitude = "";
			String longitude = "";
			if (currItem.isGpsRequired() && isGPSon) {		
				// attende la posizione GPS per al massimo 20 secondi
				long start = System.currentTimeMillis();
				// The loop checks once a second, so the real wait can exceed the timeout by up to
				// one second.
				while(!hasLocated && (System.currentTimeMillis() - start) < Vars.GPS_TIMEOUT)
					SystemClock.sleep(1000);
				// Without a fix in time, the updates started for this login stop as after a fix.
				if (!hasLocated) {
					locationManager.pauseUpdatingLocation();
					locationManager.removeListener(locationListener);
				}
				
				if (currLocation != null) {
					latitude = String.valueOf(currLocation.getLatitude());
					longitude = String.valueOf(currLocation.getLongitude());
				}
				publishProgress(LOGIN_TASK);
			}
			
			// Latitude and longitude are always sent. They are empty strings when GPS is not
			// required, is off, or gave no fix in time.
			nameValuePairsPOST.add(new BasicNameValuePair(Vars.LATITUDE_FIELD_POST, latitude));
			nameValuePairsPOST.add(new BasicNameValuePair(Vars.LONGITUDE_FIELD_POST, longitude));
			Tools.trace(" ###### Added Latitude: '"+ latitude +"', Longitude: '"+ longitude+"'");

			if (!nameValuePairsGET.isEmpty())
				url = addGetParams(url, nameValuePairsGET);

			HttpPost httppost = new HttpPost(url);
			if (!nameValuePairsPOST.isEmpty())
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairsPOST));
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();

			String json = Tools.getStringFromInputStream(inputStream);

			Gson g = new Gson();
			ret = g.fromJson(json, BasicResult.class);
		} catch (ClientProtocolException cpe) {
			Log.e("ff", "Errore nel login <ClientProtocolException>", cpe);
		} catch (Exception e) {
			Log.e("ff", "Errore generico nel login", e);
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		// After any exception, such as a network error or bad JSON, ret stays null, and
		// onPostExecute passes that null to the callback.
		return ret;
	}

	@Override
	protected void onPostExecute(BasicResult result){
		if (result != null && result.isCorrect()) {
			if (needToSaveValue) {
				CryptedSharedPreferences cryptedSharedPreferences = CryptedSharedPreferences.getInstance(ctx);
				// The flag goes to the default SharedPreferences with commit, which writes
				// synchronously, while the credentials go to CryptedSharedPreferences.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (ctx);
				String K_AUTO_ACCESS = ctx.getString(R.string.settings_key_auto_access);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(K_AUTO_ACCESS, true);
				editor.commit();
				
				String K_USERNAME = ctx.getString(R.string.settings_key_username);
				String K_PASSWORD = ctx.getString(R.string.settings_key_password);
				cryptedSharedPreferences.putString(K_USERNAME, username);
				cryptedSharedPreferences.putString(K_PASSWORD, password);
			}
		}		
		// This runs whatever the result, so the dialog is dismissed and the callback runs on
		// failure too.
		super.onPostExecute(result);
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		int status = values[0];
		if (status == LOGIN_TASK) {
			if (pd!=null && pd.isShowing()) {
				pd.setMessage(ctx.getString(R.string.login_in_corso));
			}
		}
	}
	
	@Override
	protected String getProgressDialogMessage() {
		return ctx.getString(currItem.isGpsRequired() && isGPSon ? R.string.gps_in_corso : R.string.login_in_corso);
	}
	
	@Override
	protected ResponseType getResponseType() {
		return ResponseType.AUTHENTICATION;
	}
	
	@Override
	protected void myOnCancel(BasicResult result){
		// locationManager is null when GPS was not required or was off. Otherwise updates stop
		// before the base class reports the cancellation.
		if (locationManager != null) {
			locationManager.pauseUpdatingLocation();
			locationManager.removeListener(locationListener);
		}
		super.myOnCancel(result);
	}
}
