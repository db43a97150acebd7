/*
 * Constants shared across the app. TAG_LOG is the log tag used by CryptUtils and
 * CryptedSharedPreferences, and DEFAULT_MASTERKEY both decrypts the stored PIN and replaces it
 * when none is stored.
 */
package it.vellatro.urbimobile.utils;

public class Vars {

	public static final String TAG_LOG = "ff";
	
	public static final String CONFIGURATION_FILE = "config/padapp.json"; 
	
	/**
	 * 5*1000 milliseconds, so five seconds.
	 */
	public static final long SPLASHSCREEN_MIN_DURATION = 5*1000;
	
	public static final boolean DEBUG = true;
	
	public static final String CHARSET_UTF8 = "UTF-8";
	
	/******* Permessi ***********/
	
	public static final String PIN_FIELD_POST = "PIN";
	public static final String LATITUDE_FIELD_POST = "LAT";
	public static final String LONGITUDE_FIELD_POST = "LONG";
	
	/************** GPS **************/
	
	public static final long GPS_TIMEOUT = 20000;
	
	/************** encrypting **************/
	
	public static final String DEFAULT_MASTERKEY = "02082013";
}
