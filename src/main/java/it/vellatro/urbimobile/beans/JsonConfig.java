package it.vellatro.urbimobile.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Root of the configuration JSON; everything sits under the "padapp" key.
 */
public class JsonConfig implements Serializable {

	private static final long serialVersionUID = 1L;


	/*
	 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 *  Gson nell' assegnazione dei valori tramite reflection!
	 */

	public class Padapp implements Serializable {

		private static final long serialVersionUID = 1L;

		/*
		 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
		 *  Gson nell' assegnazione dei valori tramite reflection!
		 */
		@SerializedName("baseurls")
		public ArrayList<Baseurl> baseurls;

		@SerializedName("globalsettings")
		public GlobalSettings globalsettings;

		@SerializedName("extra")
		public Extra extra;
		
		@Override
		public String toString() {
			return "Padapp [baseurls=" + baseurls + ", globalsettings="
					+ globalsettings + ", extra=" + extra + "]";
		}

	}

	@SerializedName("padapp")
	public Padapp padapp;
	
	@Override
	public String toString() {
		return "JsonConfig [padapp=" + padapp + "]";
	}



}
