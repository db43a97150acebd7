package it.vellatro.urbimobile.beans;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GlobalSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public class Usepin implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("minlength")
		public String minlength;

		@SerializedName("maxlength")
		public String maxlength;

		@SerializedName("enabled")
		public String enabled;


		/**
		 * A missing or unparsable minimum returns 0, so no minimum length is enforced.
		 */
		public int getMinLenght() {
			int result = 0;
			try {
				result = Integer.parseInt(minlength);
			} catch (Exception e) {
				Log.e("ff", "/!\\ WARNING /!\\ Errore nel parsing del valore di Pin.minlength: " + minlength, e);
			}
			return result;
		}

		/**
		 * A missing or unparsable maximum returns Integer.MAX_VALUE, so no upper limit applies.
		 */
		public int getMaxLenght() {
			int result = Integer.MAX_VALUE;
			try {
				result = Integer.parseInt(maxlength);
			} catch (Exception e) {
				Log.e("ff", "/!\\ WARNING /!\\ Errore nel parsing del valore di Pin.maxlength: " + maxlength, e);
			}
			return result;
		}

		/**
		 * Only "y", in any case, enables the PIN; null or any other value disables it.
		 */
		public boolean isEnabled() {
			return "y".equalsIgnoreCase(enabled);
		}


		/*
		 * ====================================================
		 *  Metodi Override
		 * ====================================================
		 */
		@Override
		public String toString() {
			// Calls the getters, so printing a bad length logs its parse error again.
			return "Usepin [minlength=" + getMinLenght() + ", maxlength=" + getMaxLenght() + ", enabled=" + isEnabled() + "]";
		}

	}
	
	/*
	 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 *  Gson nell' assegnazione dei valori tramite reflection!
	 */

	@SerializedName("usepin")
	public Usepin usepin;
	
	@Override
	public String toString() {
		return "GlobalSettings [usepin=" + usepin + "]";
	}



}
