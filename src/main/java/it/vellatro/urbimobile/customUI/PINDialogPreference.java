/*
 * Provides a settings dialog for changing the PIN. When the dialog is bound, it loads the stored
 * PIN. When it closes with OK, it checks the old PIN, the length range from AppConfiguration and
 * the repeated entry, then saves the new PIN and rewrites the saved username and password. The two
 * callbacks share state through fields, so onBindDialogView must run before onDialogClosed uses
 * ctx, cryptSP, currPin and the text views.
 */
package it.vellatro.urbimobile.customUI;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

public class PINDialogPreference extends DialogPreference {

	private AppConfiguration configuration;
	private Context ctx;
    private String K_USERNAME, K_PASSWORD;
	private String K_PIN_VALUE;
	private TextView nuovoPin;
	private TextView ripetiPin;
	private String currPin;
	private TextView vecchioPin;
	private CryptedSharedPreferences cryptSP;

	public PINDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The framework does not persist this preference; onDialogClosed writes the PIN directly
		// to CryptedSharedPreferences.
		setPersistent(false);
		setDialogLayoutResource(R.layout.dialog_pin);
		configuration = AppConfiguration.getInstance(context);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		ctx = getContext();
		vecchioPin = (TextView) view.findViewById(R.id.vecchioPin);
		nuovoPin = (TextView) view.findViewById(R.id.nuovoPIN);
		nuovoPin.setHint(ctx.getString(R.string.settings_dialog_nuovoPIN, configuration.getMinPinLenght(), configuration.getMaxPinLenght()));
		ripetiPin = (TextView) view.findViewById(R.id.ripetiPIN);

		cryptSP = CryptedSharedPreferences.getInstance(ctx);

		K_PIN_VALUE = ctx.getString(R.string.settings_key_pin_value);
		currPin = cryptSP.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
		// A null PIN means none is set yet, so the old-PIN field is hidden and is not checked on
		// close.
		if (currPin == null) vecchioPin.setVisibility(View.GONE); 
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		boolean error = false;
		
		if (positiveResult) {
			String msg = ctx.getString(R.string.settings_dialog_pinModificato);
			if (currPin != null) {
				String oldPIN = vecchioPin.getText().toString();
				if (!currPin.equals(oldPIN)) {
					error = true;
					msg = ctx.getString(R.string.error_settings_dialog_vecchioPIN_errato);
				}
			}
			else 		
				currPin = Vars.DEFAULT_MASTERKEY;
			
			// Each failed check overwrites msg, so the last failure found is the one shown. For
			// example, with a range of 4 to 8, a new PIN "123" shows the length message even if
			// the old PIN was also wrong. The repeat check runs only when the length fits.
			String newPIN = nuovoPin.getText().toString();
			
			// controllo lunghezza minima e massima PIN
			if (newPIN.length() < configuration.getMinPinLenght() || newPIN.length() > configuration.getMaxPinLenght()) {
				error = true;
				msg = ctx.getString(R.string.error_settings_dialog_min_pin_non_rispettato, configuration.getMinPinLenght(), configuration.getMaxPinLenght());
			}
			else {
				String confirmPIN = ripetiPin.getText().toString();
				if (!newPIN.equals(confirmPIN)) {
					error = true;
					msg = ctx.getString(R.string.error_settings_dialog_nuovoPIN_e_ripetPIN_diversi);
				}
			}
			if (!error) {
				cryptSP.putString(K_PIN_VALUE, newPIN, Vars.DEFAULT_MASTERKEY);
				updateCryptedItems();
			}
			Tools.traceUI(ctx, msg);
		}
		super.onDialogClosed(positiveResult || error);
	}

	private void updateCryptedItems() {
		K_USERNAME = ctx.getString(R.string.settings_key_username);
		K_PASSWORD = ctx.getString(R.string.settings_key_password);

		// Username and password are read passing currPin as second argument, which is the old PIN
		// or Vars.DEFAULT_MASTERKEY when none was set. They are then written back with the
		// one-argument putString.
		String username = cryptSP.getString(K_USERNAME, currPin);
		String password = cryptSP.getString(K_PASSWORD, currPin);

		cryptSP.putString(K_USERNAME, username);
		cryptSP.putString(K_PASSWORD, password);
	}
}
