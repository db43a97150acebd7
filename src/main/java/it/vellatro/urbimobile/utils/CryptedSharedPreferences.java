/*
 * Stores strings in the default SharedPreferences, encrypted through CryptUtils, behind one
 * process-wide instance. For the two shorter overloads, the masterkey is the value stored under
 * the PIN preference key. That value is decrypted with Vars.DEFAULT_MASTERKEY, and the default is
 * used instead when no PIN is stored. The PIN must therefore be written with the three-argument
 * putString and the default key. Values written under one PIN do not decrypt once the PIN changes.
 */
package it.vellatro.urbimobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.vellatro.urbimobile.R;

public class CryptedSharedPreferences {

	private static CryptedSharedPreferences instance;
	private SharedPreferences preferences;
	private String K_PIN_VALUE;
	
	private CryptedSharedPreferences(Context ctx) {

		this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		K_PIN_VALUE = ctx.getString(R.string.settings_key_pin_value);
	}

	/**
	 * Only the context of the first call is used; later contexts are ignored.
	 */
	public static CryptedSharedPreferences getInstance(Context ctx) {
		if (instance == null) {
			instance = new CryptedSharedPreferences(ctx);
		}
		return instance;
	}

	public boolean putString(String key, String value) {
		return this.putString(key, value, getCurrentMasterkey());
	}

	
	public boolean putString(String key, String value, String masterkey) {

		boolean success;
		try {
			
			SharedPreferences.Editor editor = this.preferences.edit();

			
			String valueEnc = CryptUtils.encrypt(masterkey, value);
			editor.putString(key, valueEnc);

			// commit writes synchronously, but its boolean result is not checked, so a true return
			// only means no exception was thrown.
			editor.commit();
			Tools.trace(" ### Value put into key "+key);
			
			success = true;

		} catch (Exception e) {

			Log.e(Vars.TAG_LOG, "Impossibile salvare il valore per la chiave " + key + " nelle sharedpreferences", e);

			success = false;
		}
		return success;
	}

	public String getString(String key) {
		return this.getString(key, getCurrentMasterkey());
	}

	public String getString(String key, String masterkey) {

		String result = null;
		try {

			String value = this.preferences.getString(key, null);
			if (value == null) {
				result = null;
			}
			else{
				// CryptUtils.decrypt returns the stored Base64 text unchanged when decryption
				// fails, so a wrong masterkey yields that text, not null.
				result = CryptUtils.decrypt(masterkey, value);
				Tools.trace(" ### Value retreived from key "+key);
			}
			

		} catch (Exception e) {

			Log.e(Vars.TAG_LOG, "Impossibile ottenere il valore per la chiave " + key + " nelle sharedpreferences", e);
			result = null;
		}
		return result;
	}

	
	private String getCurrentMasterkey() {
		
		
		String masterkey = this.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
		
		if (masterkey == null) {
			masterkey = Vars.DEFAULT_MASTERKEY;
		}
		
		return masterkey;
	}
	
}
