package it.vellatro.urbimobile.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Server response shared by login, validation and logout.
 */
public class BasicResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 *  ATTENZIONE! Vi sono delle regole sulle proprietà dei bean per agevolare
	 *  Gson nell' assegnazione dei valori tramite reflection!
	 */

	/*
	 * RISULTATO DELLA RICHIESTA:
	 * 0 --> errore
	 * 1 --> il risultato è corretto
	 */
	@SerializedName("result")
	public int result;
	
	@SerializedName("Error")
	public String error;
	
	@SerializedName("StwBolToken")
	public String token;

	@Override
	public String toString() {
		return "BaseResponse [result=" + result + ", error=" + error
				+ ", token=" + token + "]";
	}
	
	/**
	 * Only a result of exactly 1 is success; 0, a missing field (Gson leaves 0) or any other
	 * number is a failure.
	 */
	public boolean isCorrect() {
		return result == 1;
	}

	/**
	 * Builds a response locally; true maps to 1 and false to 0, matching isCorrect.
	 */
	public static BasicResult createResult(boolean result, final String error, final String token) {
		BasicResult instance = new BasicResult();
		instance.result = result ? 1 : 0;
		instance.error = error;
		instance.token = token;
		return instance;
	}

	
	
}
