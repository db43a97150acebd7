/*
 * Gson-mapped description of one configured site: its access mode, title, GPS flag and link,
 * optional authentication, validation and logout endpoints, and a list of request parameters.
 * String flags are read by helper methods that compare case-insensitively. An unrecognised value
 * is logged as a warning and treated as the negative answer: not POST, no GPS, not public.
 */
package it.vellatro.urbimobile.beans;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Baseurl implements Serializable {

	private static final long serialVersionUID = 1L;

	public class Parameter implements Serializable {
		
		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("name")
		public String name;

		@SerializedName("type")
		public String type;

		@SerializedName("value")
		public String value;

		@Override
		public String toString() {
			return "Parameter [name=" + name + ", type=" + type + ", value="
					+ value + "]";
		}
		
		/**
		 * "POST" or "Post" gives true, and "get" gives false silently. Null, "cookie" or any other
		 * value gives false with a warning.
		 */
		public boolean isPost() {
			boolean result = false;
			
			if ("post".equalsIgnoreCase(type)) {
				result = true;
			}
			else if (!"get".equalsIgnoreCase(type)) {
				Log.w("ff", " /!\\ WARNING /!\\ Attenzione, il campo method contiene un valore diverso da get o post!");
			}
			return result;
		}
		
		/**
		 * No warning is logged here. A cookie parameter still triggers the isPost warning if
		 * isPost is called on it.
		 */
		public boolean isCookie() {
			return "cookie".equalsIgnoreCase(type);
		}


	}
	
	public class Link implements Serializable {

		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("value")
		public String value;

		@SerializedName("cookiefield")
		public String cookiefield;

		@Override
		public String toString() {
			return "Link [value=" + value + ", cookiefield="
					+ cookiefield + "]";
		}
	}


	/**
	 * Endpoint shape shared by the validation and logout entries.
	 */
	public class ConnectionUrlWithParams implements Serializable {

		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("protocol")
		public String protocol;

		@SerializedName("url")
		public String url;

		@SerializedName("sessionfield")
		public SimpleField sessionfield;
		
		public String getUrl() {
			return protocol + "://" + url;
		}
		
		@Override
		public String toString() {
			return "ConnectionUrlWithParams [protocol=" + protocol
					+ ", url=" + url + ", sessionfield=" + sessionfield + "]";
		}		
	}


	/*
	 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 *  Gson nell' assegnazione dei valori tramite reflection!
	 */

	@SerializedName("access")
	public String access;
	
	@SerializedName("protocol")
	public String protocol;
	
	/**
	 * Shown as the action bar title by WebViewActivity.
	 */
	@SerializedName("desc")
	public String description;
	
	@SerializedName("sendgps")
	public String sendgps;
		
	@SerializedName("link")
	public Link link;

	@SerializedName("authentication")
	public Authentication authentication;
	
	@SerializedName("validation")
	public ConnectionUrlWithParams validation;

	@SerializedName("logout")
	public ConnectionUrlWithParams logout;

	@SerializedName("parameters")
	public ArrayList<Parameter> parameters;

	@Override
	public String toString() {
		return "Baseurl [access=" + access + ", protocol=" + protocol
				+ ", description=" + description + ", sendgps=" + sendgps
				+ ", link=" + link + ", authentication=" + authentication
				+ ", validation=" + validation + ", logout=" + logout
				+ ", parameters=" + parameters + "]";
	}
	
	/**
	 * "Y" gives true, and "n" or "N" gives false silently. Null or any other value gives false
	 * with a warning.
	 */
	public boolean isGpsRequired() {
		
		boolean result = false;
		
		if ("y".equalsIgnoreCase(sendgps)) {
			result = true;
		}
		else {
			if (sendgps == null || !"n".equalsIgnoreCase(sendgps)) {
				Log.w("ff", " /!\\ WARNING /!\\ Attenzione, il campo sendgps contiene un valore diverso da y o n!");
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * "public" gives true, and "private" gives false silently. Null or any other value gives false
	 * with a warning, so such an item is treated as private.
	 */
	public boolean isPublicAccess() {
		boolean result = false;
		
		if ("public".equalsIgnoreCase(access)) {
			result = true;
		}
		else if (!"private".equalsIgnoreCase(access)) {
			Log.w("ff", " /!\\ WARNING /!\\ Attenzione, il campo access contiene un valore diverso da public o private!");			
		}
		return result;
	}
}
