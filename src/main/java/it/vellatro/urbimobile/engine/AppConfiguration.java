/*
 * Holds the app configuration, parsed once with Gson from a JSON asset into a JsonConfig, and
 * exposes selected values from it. getInstance creates the single instance on its first call and
 * keeps that first Context. Every getter then reads through json.padapp.
 */
package it.vellatro.urbimobile.engine;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.beans.JsonConfig;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppConfiguration {
	private static AppConfiguration instance = null;
	
	private JsonConfig json = null;
	
	private Context ctx;
	private AppConfiguration(Context ctx) {
		this.ctx = ctx;
		parseJSON();
	}
	
	public static AppConfiguration getInstance(Context ctx) {
		// Creation is lazy, and later calls ignore their Context argument.
		if (instance == null)
			instance = new AppConfiguration(ctx);
		return instance;
	}

	private void parseJSON() {
		try {
			InputStream i = ctx.getAssets().open(Vars.CONFIGURATION_FILE);
			InputStreamReader ir = new InputStreamReader(i, "UTF-8");
			Gson g = new Gson();
			json = g.fromJson(ir, JsonConfig.class);
			ir.close();
			i.close();
		}catch(Exception e) {
			// On any failure json stays null, so every getter then throws NullPointerException.
			Log.e("ff", "/!\\ Warning /!\\ Attenzione, errore nel parsing del file di configurazione ", e);
		}
		// The parsed configuration, or null after a failure, is traced.
		Tools.trace(json);
	}
	
	public String getAppTitle(){
		return json.padapp.extra.title;
	}
	
	public String getAppDescription(){
		return json.padapp.extra.text.value;
	}
	
	public boolean isDescriptionBeforeButtons(){
		return json.padapp.extra.text.isDescriptionBeforeImage();
	}
	
	public boolean IsPINEnabled(){
		return json.padapp.globalsettings.usepin.isEnabled();
	}
	
	public int getMinPinLenght(){
		return json.padapp.globalsettings.usepin.getMinLenght();
	}
	
	public int getMaxPinLenght(){
		return json.padapp.globalsettings.usepin.getMaxLenght();
	}

	public ArrayList<Baseurl> getBaseUrls(){
		return json.padapp.baseurls;
	}
}
