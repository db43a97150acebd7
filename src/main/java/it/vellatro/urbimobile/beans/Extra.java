package it.vellatro.urbimobile.beans;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Extra implements Serializable {

	private static final long serialVersionUID = 1L;

	public class Text implements Serializable {

		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("position")
		public String position;

		@SerializedName("value")
		public String value;

		@Override
		public String toString() {
			return "Text [position=" + position + ", value=" + value + "]";
		}
		
		/**
		 * Only "before" places the text ahead of the image; "after", null and unknown values place
		 * it after, and the last two are logged.
		 */
		public boolean isDescriptionBeforeImage() {

			boolean result = false;
			if ("before".equalsIgnoreCase(position)) {
				result = true;
			} else {
				if (!"after".equalsIgnoreCase(position)) {
					Log.w("ff", " /!\\ WARNING /!\\ Attenzione, il campo position contiene un valore diverso da after o before!");
				}
				result = false;
			}

			return result;
		}

	}

	/*
	 * ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 * Gson nell' assegnazione dei valori tramite reflection!
	 */

	@SerializedName("title")
	public String title;

	@SerializedName("text")
	public Text text;

	/**
	 * Coordinates arrive as strings and are parsed on request.
	 */
	public class Baselocation implements Serializable {

		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("lat")
		public String lat;

		@SerializedName("long")
		public String lng;
		
		/**
		 * An unparsable or null latitude returns 0, which is a real coordinate, so a bad value
		 * cannot be told apart from the equator.
		 */
		public double getLatValue() {
			double result = 0;
			
			try {
				result = Double.parseDouble(lat);
			} catch (Exception e) {
				Log.e("ff", " /!\\ WARNING /!\\ Latitude value can't be parsed to double!", e);
			}
			
			return result;
		}

		/**
		 * An unparsable or null longitude likewise returns 0.
		 */
		public double getLngValue() {
			double result = 0;
			
			try {
				result = Double.parseDouble(lng);
			} catch (Exception e) {
				Log.e("ff", " /!\\ WARNING /!\\ Longitude value can't be parsed to double!", e);
			}
			
			return result;
		}

		@Override
		public String toString() {
			// Prints the parsed values, so a bad coordinate shows as 0.0 and its parse error is
			// logged again.
			return "Baselocation [lat=" + getLatValue() + ", lng=" + getLngValue() + "]";
		}

	}


	@SerializedName("baselocation")
	public Baselocation baselocation;

	@Override
	public String toString() {
		return "Extra [title=" + title + ", text=" + text + ", baselocation="
				+ baselocation + "]";
	}

}
