package it.vellatro.urbimobile.beans;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SimpleField implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 * Gson nell' assegnazione dei valori tramite reflection!
	 */

	@SerializedName("method")
	public String method;

	@SerializedName("value")
	public String value;

	@Override
	public String toString() {
		return "SimpleField [method=" + method + ", value=" + value + "]";
	}

	/**
	 * Any method other than "post" counts as GET, null included; values other than get and post
	 * are logged.
	 */
	public boolean isPost() {
		boolean result = false;

		if ("post".equalsIgnoreCase(method)) {
			result = true;
		} else if (!"get".equalsIgnoreCase(method)) {
			Log.w("ff", " /!\\ WARNING /!\\ Attenzione, il campo method contiene un valore diverso da get o post!");
		}
		return result;
	}

}
