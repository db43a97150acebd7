/*
 * Shows the app's preference screen for stored credentials, automatic access and the PIN, keeping
 * each item's summary in sync and guarding the checkboxes with confirmation dialogs. onCreate
 * resolves the preference keys and stores, then setup binds the items and sets the first
 * summaries; while the screen is resumed, spListener reacts to each change. Values are read
 * through CryptedSharedPreferences, the PIN with the default master key, while the listener
 * watches the default shared preferences. All dialogs share one click listener, which dispatches
 * by comparing the clicked dialog with the stored dialog fields. Leaving by back or by the up
 * button goes through onExit, which blocks the exit while an enabled option lacks its data.
 */
package it.vellatro.urbimobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

public class SettingsActivity extends SherlockPreferenceActivity {
	// Members
	private String K_USERNAME;
	private String K_PASSWORD;
	private String K_AUTO_ACCESS;
	private String K_PIN;
	private String K_PIN_VALUE;
	
	private SharedPreferences prefs;
	private CryptedSharedPreferences cryptPrefs;
	private PreferenceScreen pScreen;
	private EditTextPreference usernameItem, passwordItem;
	private CheckBoxPreference autoAccessItem, pinItem;
	private DialogPreference pinDialogItem;
	
	private AppConfiguration config;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.menu_settings);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		// The keys come from string resources and are used both to find the preference items and
		// to read the stored values, so they must match the keys in the preferences XML.
		K_USERNAME = getString(R.string.settings_key_username);
		K_PASSWORD = getString(R.string.settings_key_password);
		K_AUTO_ACCESS = getString(R.string.settings_key_auto_access);
		K_PIN = getString(R.string.settings_key_pin_enabled);
		K_PIN_VALUE = getString(R.string.settings_key_pin_value);

		addPreferencesFromResource(R.xml.preferences);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		cryptPrefs = CryptedSharedPreferences.getInstance(this.getApplicationContext());
		
		pScreen = getPreferenceScreen();
		
		config = AppConfiguration.getInstance(getApplicationContext());
		
		setup();
	}
	
	private void setup() {
		usernameItem = (EditTextPreference) pScreen.findPreference(K_USERNAME);
		passwordItem = (EditTextPreference) pScreen.findPreference(K_PASSWORD);
		autoAccessItem = (CheckBoxPreference) pScreen.findPreference(K_AUTO_ACCESS);
		pinItem = (CheckBoxPreference) pScreen.findPreference(K_PIN);
		pinDialogItem = (DialogPreference) pScreen.findPreference(K_PIN_VALUE);

		// When the configuration disallows the PIN, its checkbox is forced off and locked, so the
		// user cannot turn it on here.
		if (!config.IsPINEnabled()) {
			pinItem.setChecked(false);
			pinItem.setEnabled(false);
		}

		String usernameValue = cryptPrefs.getString(K_USERNAME);
		String passwordValue = cryptPrefs.getString(K_PASSWORD);
		// The PIN is read with the default master key, as everywhere in this class; the summary
		// then depends only on whether the result is null.
		String pinValue = cryptPrefs.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
		
		// setup tests only for null, whereas spListener also treats an empty string as unset.
		int usernameSummaryResId = usernameValue == null ?
									R.string.settings_username_unsetted :
									R.string.settings_username_setted;
		usernameItem.setSummary(usernameSummaryResId);
		
		int passwordSummaryResId = passwordValue == null ?
									R.string.settings_password_unsetted :
									R.string.settings_password_setted;		
		passwordItem.setSummary(passwordSummaryResId);
		
		int pinSummaryResId = pinValue == null ?
								R.string.settings_pin_unsetted :
								R.string.settings_pin_setted;
		pinDialogItem.setSummary(pinSummaryResId);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		
		switch (item.getItemId()) {
		// The up button runs the same exit checks as back, so neither path skips them.
		case android.R.id.home:
			onExit();
			break;
		default:
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}
	
	/**
	 * Registered in onResume and removed in onPause; the field keeps a strong reference, which is
	 * needed because the framework holds such listeners weakly.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals(K_USERNAME)) {
				String s = cryptPrefs.getString(key);

				String message = s == null || s.isEmpty() ?
									getString(R.string.settings_username_unsetted) :
									getString(R.string.settings_username_setted);

				usernameItem.setSummary(message);
			} else if (key.equals(K_PASSWORD)) {
				String s = cryptPrefs.getString(key);
				
				String message = s == null || s.isEmpty() ?
									getString(R.string.settings_password_unsetted) :
									getString(R.string.settings_password_setted);
				
				passwordItem.setSummary(message);
			} else if (key.equals(K_PIN_VALUE)) {
				String s = cryptPrefs.getString(key, Vars.DEFAULT_MASTERKEY);

				String pinSummary = s == null || s.isEmpty() ?
									getString(R.string.settings_pin_unsetted) :
									getString(R.string.settings_pin_setted);
									
								   
				pinDialogItem.setSummary(pinSummary);
			} else if (key.equals(K_AUTO_ACCESS)) {
				// Turning automatic access off while either credential is stored asks for
				// confirmation; turning it on needs no dialog. The default of true applies only
				// when the key is absent.
				boolean isChecked = sharedPreferences.getBoolean(key, true);
				String currUsername = cryptPrefs.getString(K_USERNAME);
				String currPassword = cryptPrefs.getString(K_PASSWORD);
					
				if (!isChecked && (currUsername != null || currPassword != null))
					openResetAutoAccessDialog();
			} else if (key.equals(K_PIN)) {
				boolean isChecked = sharedPreferences.getBoolean(key, true);
				String currPin = cryptPrefs.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
				
				// Unchecking the PIN while one is stored opens a dialog that asks for that PIN
				// before removing it.
				if (!isChecked && currPin != null) 
					openResetPinDialog();
			}
		}
	};
	
	@Override
	protected void onPause() {
		prefs.unregisterOnSharedPreferenceChangeListener(spListener);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(spListener);
	}
	
	@Override
	public void onBackPressed() {
		onExit();
	}
	
	private void onExit() {
		// Both checks run so that each missing item raises its own alert, and the screen closes
		// only when neither check fails. For example, with the PIN checked and no stored PIN, the
		// PIN alert appears and the screen stays open.
		boolean isAllOk = true;

		if (pinItem.isChecked()) {
			String currPin = cryptPrefs.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
			if (currPin == null || currPin.isEmpty()) {
				openAlertPinDialog();
				isAllOk = false;
			}
		}
		
		if (autoAccessItem.isChecked()) {
			String currUsername = cryptPrefs.getString(K_USERNAME);
			String currPassword = cryptPrefs.getString(K_PASSWORD);
			
			if (currUsername == null || currPassword == null || currUsername.isEmpty() || currPassword.isEmpty()) {
				openAlertAutoAccessDialog();
				isAllOk = false;
			}				
		}
		
		if (isAllOk)
			super.onBackPressed();
	}
	
	private void openAlertPinDialog() {
		// Positive unchecks the PIN option so the user can leave; negative only closes the dialog,
		// leaving the checkbox on so the user can set a PIN.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
											   		.setTitle(R.string.attenzione)
											   		.setMessage(R.string.settings_dialog_PINassente)
											   		.setPositiveButton(R.string.disabilita, listener)
											   		.setNegativeButton(R.string.indietro, listener);
			
		currPINDialog = builder.create();
		currPINDialog.show();		
	}
	
	private void openAlertAutoAccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
														   .setTitle(R.string.attenzione)
														   .setMessage(R.string.settings_dialog_USER_PASS_assente)
														   .setPositiveButton(R.string.disabilita, listener)
														   .setNegativeButton(R.string.indietro, listener);
		
		currAUTOACCESSDialog = builder.create();
		currAUTOACCESSDialog.show();
	}
	
	private void openResetAutoAccessDialog() {
		// Not cancelable, so the user must confirm or cancel, and the click handler then either
		// restores the checkbox or clears the credentials.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
											   		.setTitle(R.string.attenzione)
											   		.setCancelable(false)
													.setPositiveButton(R.string.conferma, listener)
													.setNegativeButton(R.string.annulla, listener);
														   
		// With the PIN on, the dialog includes a field for the PIN, which
		// onResetAutoAccessDialog_clicked compares with the stored one; otherwise the dialog shows
		// only a message.
		if (pinItem.isChecked()) {
			View v = View.inflate(getApplicationContext(), R.layout.dialog_disable_pin, null);
			((TextView)v.findViewById(R.id.message)).setText(R.string.settings_dialog_AUTOACCESS_disabled_PIN_on);
			resetAutoAccessDialog_edittext = (EditText)v.findViewById(R.id.pin);
	
			builder.setView(v);
		} else 
			builder.setMessage(R.string.settings_dialog_AUTOACCESS_disabled_PIN_off);
			
		currResetAutoAccessDialog = builder.create();		
		currResetAutoAccessDialog.show();			
	}
	
	private void openResetPinDialog() {
		View v = View.inflate(getApplicationContext(), R.layout.dialog_disable_pin, null);
		((TextView)v.findViewById(R.id.message)).setText(R.string.settings_dialog_PIN_disabled);
		resetPinDialog_edittext = (EditText)v.findViewById(R.id.pin);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
														   .setTitle(R.string.attenzione)
														   .setView(v)
														   .setCancelable(false)
														   .setPositiveButton(R.string.conferma, listener)
														   .setNegativeButton(R.string.annulla, listener);
		
		resetPinDialog = builder.create();
		resetPinDialog.show();
	}
	
	/* Listener per le finestre di dialogo */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		// Dialogs are identified by reference, so each open method must assign its field before
		// the user can click; a dialog that matches none of the fields is ignored.
		public void onClick(DialogInterface dialog, int which) {
			if (dialog == currPINDialog)
				onCurrPINDialog_clicked(dialog, which);
			else if (dialog == currAUTOACCESSDialog)
				onCurrAUTOACCESSDialog_clicked(dialog, which);
			else if (dialog == currResetAutoAccessDialog)
				onResetAutoAccessDialog_clicked(dialog, which);
			else if (dialog == resetPinDialog)
				onResetPinDialog_clicked(dialog, which);
		}
	};
	
	private void onCurrPINDialog_clicked(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			pinItem.setChecked(false);
	}
	
	private void onCurrAUTOACCESSDialog_clicked(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			autoAccessItem.setChecked(false);
	}
	
	private void onResetAutoAccessDialog_clicked(DialogInterface dialog, int which) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String currPIN = cryptPrefs.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY); 
		boolean isPINEnabled = pinItem.isChecked(); 
		
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// With the PIN on, confirming needs the typed text to equal the stored PIN; a missing
			// field or a missing stored PIN counts as a mismatch, and the checkbox is turned back
			// on.
			if (isPINEnabled && (resetAutoAccessDialog_edittext == null || 
								 currPIN == null ||
								 !currPIN.equals(resetAutoAccessDialog_edittext.getText().toString()))) {
				Tools.traceUI(getApplicationContext(), getString(R.string.settings_reset_pin_errato));
				autoAccessItem.setChecked(true);
			} else {
				usernameItem.setText(null);
				passwordItem.setText(null);

				// The PIN entry is committed away before its checkbox is unchecked, because
				// unchecking triggers the K_PIN branch of spListener, which opens the reset-PIN
				// dialog only while a PIN is still read back.
				if (pinItem.isChecked()) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putString(K_PIN_VALUE, null);
					edit.commit();
					pinItem.setChecked(false);
				}
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE)
			autoAccessItem.setChecked(true);
	}

	/**
	 * Kept as fields so the shared listener can tell the dialogs apart and the click handlers can
	 * read the PIN typed into them.
	 */
	AlertDialog currAUTOACCESSDialog, currPINDialog;
	EditText resetAutoAccessDialog_edittext, resetPinDialog_edittext;
	AlertDialog currResetAutoAccessDialog;
	AlertDialog resetPinDialog;

	private void onResetPinDialog_clicked(DialogInterface dialog, int which) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = sp.edit();
		String currPIN = cryptPrefs.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);
		
		// The typed PIN is checked before the button is, so a wrong PIN restores the checkbox even
		// on cancel. For example, with a stored PIN of 1234 and 1243 typed, the error message is
		// traced and the PIN stays on.
		if (resetPinDialog_edittext == null || 
			currPIN == null || 
			!currPIN.equals(resetPinDialog_edittext.getText().toString())) {
			Tools.traceUI(getApplicationContext(), getString(R.string.settings_reset_pin_errato));
			pinItem.setChecked(true);
		} else {	
			// currPIN was read before the removal, so it can still serve as the old key for
			// re-encoding.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				edit.putString(K_PIN_VALUE, null);
				edit.commit();
				
				// After the PIN is removed, the username and password are re-encoded from the old
				// PIN to the default master key.
				updateUsernamePasswordEncode(currPIN, Vars.DEFAULT_MASTERKEY);
			} else if (which == DialogInterface.BUTTON_NEGATIVE)
				pinItem.setChecked(true);
		}
	}
	
	/**
	 * Both values are read with the old key before either is written with the new one; a null read
	 * is passed to putString unchanged.
	 */
	private void updateUsernamePasswordEncode(String oldPin, String newPin) {
		String username = cryptPrefs.getString(K_USERNAME, oldPin);
		String password = cryptPrefs.getString(K_PASSWORD, oldPin);
		
		cryptPrefs.putString(K_USERNAME, username, newPin);
		cryptPrefs.putString(K_PASSWORD, password, newPin);
	}
}
