package it.vellatro.urbimobile.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Authentication settings for a private entry, filled by Gson from the configuration JSON.
 */
public class Authentication implements Serializable {

	private static final long serialVersionUID = 1L;

	public class AuthUrl implements Serializable {

		private static final long serialVersionUID = 1L;
		
		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */

		@SerializedName("protocol")
		public String protocol;

		@SerializedName("url")
		public String url;

		@Override
		public String toString() {
			return "AuthUrl [protocol=" + protocol + ", url=" + url + "]";
		}

	}

	/*
	 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 *  Gson nell' assegnazione dei valori tramite reflection!
	 */

	 @SerializedName("authUrl") 
	 public AuthUrl authUrl;

	@SerializedName("userfield")
	public SimpleField userfield;

	@SerializedName("pwdfield")
	public SimpleField pwdfield;

	@SerializedName("sessiontokenfield")
	public String sessiontokenfield;

	@Override
	public String toString() {
		return "Authentication [authUrl=" + authUrl + ", userfield="
				+ userfield + ", pwdfield=" + pwdfield
				+ ", sessiontokenfield=" + sessiontokenfield + "]";
	}

	public String getAuthUrl() {
		return authUrl.protocol + "://" + authUrl.url;
	}


	
}
