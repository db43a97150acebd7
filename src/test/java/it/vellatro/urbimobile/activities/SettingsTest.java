/*
 * Exercises the preferences of SettingsActivity. Credentials typed there are stored encrypted, and
 * the PIN checkbox follows the configuration's usepin setting. A PIN change checks length and
 * repetition, then re-encrypts the credentials under the new PIN. Leaving with values missing
 * raises alerts, and unchecking auto access or the PIN asks for confirmation or for the PIN before
 * data is cleared or re-encrypted. store() builds the encrypted state directly, and the asserts
 * decrypt it with the same keys.
 */
package it.vellatro.urbimobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.TestSupport;
import it.vellatro.urbimobile.beans.GlobalSettings;
import it.vellatro.urbimobile.beans.JsonConfig;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.utils.CryptUtils;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Master key used for the credentials when no PIN is set, and always for the PIN value itself.
	 */
	private static final String DEFAULT_KEY = "02082013";

	private Context app;
	private SharedPreferences prefs;
	private CryptedSharedPreferences crypt;
	/**
	 * The preference keys are read from the same string resources the activity uses, so they
	 * always match.
	 */
	private String kUser, kPassword, kAuto, kPin, kPinValue;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		crypt = CryptedSharedPreferences.getInstance(app);
		kUser = app.getString(R.string.settings_key_username);
		kPassword = app.getString(R.string.settings_key_password);
		kAuto = app.getString(R.string.settings_key_auto_access);
		kPin = app.getString(R.string.settings_key_pin_enabled);
		kPinValue = app.getString(R.string.settings_key_pin_value);
	}

	@SuppressWarnings("deprecation")
	private <T> T pref(String key) {
		// The cast is unchecked: the type the caller declares decides the preference class, so a
		// wrong type fails at the assignment.
		return (T) settings.findPreference(key);
	}

	private void open() {
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private void store(String pin, boolean autoAccess) {
		// The credentials are keyed by the PIN when one is given and by the default key otherwise,
		// matching the state the app expects.
		String key = pin == null ? DEFAULT_KEY : pin;
		if (pin != null)
			crypt.putString(kPinValue, pin, DEFAULT_KEY);
		crypt.putString(kUser, "mario.rossi", key);
		crypt.putString(kPassword, "segreta1", key);
		// The PIN flag is on exactly when a PIN was stored.
		prefs.edit().putBoolean(kPin, pin != null).putBoolean(kAuto, autoAccess).commit();
	}

	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		TestSupport.idle();
	}

	/** Unchecks the option, types the PIN in the dialog that asks for it and confirms. */
	private static void uncheckAndConfirmWithPin(CheckBoxPreference option, String pin) {
		option.setChecked(false);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.pin)).setText(pin);
		click(ask, DialogInterface.BUTTON_POSITIVE);
	}

	private String changePin(String oldPin, String newPin, String repeat) throws Exception {
		DialogPreference pinPref = pref(kPinValue);
		// DialogPreference.onClick is protected, so it is invoked by reflection to open the PIN
		// dialog as a tap would.
		Method onClick = DialogPreference.class.getDeclaredMethod("onClick");
		onClick.setAccessible(true);
		onClick.invoke(pinPref);
		Dialog dialog = pinPref.getDialog();
		EditText old = (EditText) dialog.findViewById(R.id.vecchioPin);
		// The old PIN field is shown only when a PIN already exists.
		assertEquals(oldPin == null ? View.GONE : View.VISIBLE, old.getVisibility());
		assertEquals("Nuovo PIN (da 4 a 6 cifre)", ((TextView) dialog.findViewById(R.id.nuovoPIN)).getHint().toString());
		if (oldPin != null)
			old.setText(oldPin);
		((EditText) dialog.findViewById(R.id.nuovoPIN)).setText(newPin);
		((EditText) dialog.findViewById(R.id.ripetiPIN)).setText(repeat);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The latest toast holds the outcome, either a success or an error message.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensFromMenuAndStoresCredentialsEncrypted() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Item 1002 of the main menu starts SettingsActivity.
		shadowOf(main).clickMenuItem(1002);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		open();
		EditTextPreference user = pref(kUser);
		EditTextPreference password = pref(kPassword);
		assertEquals(app.getString(R.string.settings_username_unsetted), user.getSummary().toString());
		// setText persists the value through the activity, which stores it encrypted rather than
		// as typed.
		user.setText("mario.rossi");
		password.setText("segreta1");

		assertNotEquals("mario.rossi", prefs.getString(kUser, null));
		// Decrypting the raw preference with the default key gives back the text, since no PIN is
		// set.
		assertEquals("mario.rossi", CryptUtils.decrypt(DEFAULT_KEY, prefs.getString(kUser, null)));
		assertEquals("segreta1", CryptUtils.decrypt(DEFAULT_KEY, prefs.getString(kPassword, null)));
		assertEquals(app.getString(R.string.settings_username_setted), user.getSummary().toString());
		assertEquals(app.getString(R.string.settings_password_setted), password.getSummary().toString());
		assertTrue(((CheckBoxPreference) pref(kPin)).isEnabled());
	}

	@Test
	public void pinCheckboxOffAndDisabledWhenUsepinIsOff() throws Exception {
		// The parsed configuration is held in a private field, so its usepin flag is switched off
		// by reflection before the activity opens.
		Field json = AppConfiguration.class.getDeclaredField("json");
		json.setAccessible(true);
		GlobalSettings.Usepin usepin = ((JsonConfig) json.get(AppConfiguration.getInstance(app))).padapp.globalsettings.usepin;
		usepin.enabled = "n";
		// Even with the flag stored as on, the checkbox ends up unchecked and disabled.
		prefs.edit().putBoolean(kPin, true).commit();
		open();
		CheckBoxPreference pin = pref(kPin);
		assertFalse(pin.isChecked());
		assertFalse(pin.isEnabled());
	}

	@Test
	public void pinChangeChecksOldPinLengthAndRepetitionThenReEncrypts() throws Exception {
		store(null, true);
		open();
		// Lengths 2 and 7 fall outside the 4 to 6 range and are rejected, and so are differing
		// repetitions. No PIN is stored until a change is valid.
		assertEquals(app.getString(R.string.error_settings_dialog_min_pin_non_rispettato, 4, 6), changePin(null, "12", "12"));
		assertEquals(app.getString(R.string.error_settings_dialog_min_pin_non_rispettato, 4, 6), changePin(null, "1234567", "1234567"));
		assertEquals(app.getString(R.string.error_settings_dialog_nuovoPIN_e_ripetPIN_diversi), changePin(null, "1234", "1235"));
		assertNull(prefs.getString(kPinValue, null));

		assertEquals(app.getString(R.string.settings_dialog_pinModificato), changePin(null, "1234", "1234"));
		// After the change, the PIN is stored under the default key and both credentials under the
		// PIN.
		assertEquals("1234", crypt.getString(kPinValue, DEFAULT_KEY));
		assertEquals("mario.rossi", crypt.getString(kUser, "1234"));
		assertEquals("segreta1", crypt.getString(kPassword, "1234"));

		// A wrong old PIN leaves the stored PIN unchanged.
		assertEquals(app.getString(R.string.error_settings_dialog_vecchioPIN_errato), changePin("0000", "5678", "5678"));
		assertEquals("1234", crypt.getString(kPinValue, DEFAULT_KEY));

		assertEquals(app.getString(R.string.settings_dialog_pinModificato), changePin("1234", "5678", "5678"));
		assertEquals("mario.rossi", crypt.getString(kUser, "5678"));
		// getString without a key also returns the plain password after the change.
		assertEquals("segreta1", crypt.getString(kPassword));
	}

	@Test
	public void leavingWithMissingValuesShowsTheAlerts() {
		prefs.edit().putBoolean(kPin, true).putBoolean(kAuto, true).commit();
		open();
		settings.onBackPressed();
		// Back with both flags on and nothing stored raises two alerts: the PIN alert first, then
		// the credentials alert.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		AlertDialog pinAlert = (AlertDialog) shown.get(0), autoAlert = (AlertDialog) shown.get(1);
		assertEquals(app.getString(R.string.settings_dialog_PINassente), shadowOf(pinAlert).getMessage().toString());
		assertEquals(app.getString(R.string.settings_dialog_USER_PASS_assente), shadowOf(autoAlert).getMessage().toString());

		// Declining the credentials alert keeps auto access, accepting the PIN alert turns the PIN
		// off, and the activity stays open.
		click(autoAlert, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(((CheckBoxPreference) pref(kAuto)).isChecked());
		click(pinAlert, DialogInterface.BUTTON_POSITIVE);
		assertFalse(((CheckBoxPreference) pref(kPin)).isChecked());
		assertFalse(settings.isFinishing());

		settings.onBackPressed();
		// A second back raises the credentials alert, and accepting it turns auto access off. With
		// nothing missing any more, the third back closes the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(((CheckBoxPreference) pref(kAuto)).isChecked());
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void uncheckingAutoAccessAsksThenClearsCredentials() {
		store(null, true);
		open();
		CheckBoxPreference auto = pref(kAuto);
		// Unchecking asks for confirmation. Declining restores the check and keeps the
		// credentials.
		auto.setChecked(false);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.settings_dialog_AUTOACCESS_disabled_PIN_off), shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(auto.isChecked());
		assertEquals("mario.rossi", crypt.getString(kUser));

		auto.setChecked(false);
		// Confirming clears both credentials, and the username summary falls back to the unset
		// text.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(auto.isChecked());
		assertNull(crypt.getString(kUser));
		assertNull(crypt.getString(kPassword));
		assertEquals(app.getString(R.string.settings_username_unsetted), ((EditTextPreference) pref(kUser)).getSummary().toString());
	}

	@Test
	public void uncheckingAutoAccessWithPinAsksThePin() {
		store("1234", true);
		open();
		CheckBoxPreference auto = pref(kAuto);
		// With a PIN set, unchecking asks for it. A wrong PIN shows an error and keeps both the
		// option and the data.
		uncheckAndConfirmWithPin(auto, "0000");
		assertTrue(auto.isChecked());
		assertEquals(app.getString(R.string.settings_reset_pin_errato), ShadowToast.getTextOfLatestToast());
		assertEquals("mario.rossi", crypt.getString(kUser));

		uncheckAndConfirmWithPin(auto, "1234");
		assertFalse(auto.isChecked());
		// The correct PIN clears the credentials, the stored PIN and the PIN flag.
		assertNull(prefs.getString(kUser, null));
		assertNull(prefs.getString(kPinValue, null));
		assertFalse(((CheckBoxPreference) pref(kPin)).isChecked());
	}

	@Test
	public void uncheckingPinAsksItThenReEncodesUnderTheDefaultKey() {
		store("1234", false);
		open();
		CheckBoxPreference pin = pref(kPin);
		// A wrong PIN keeps the PIN option checked and the stored PIN unchanged.
		uncheckAndConfirmWithPin(pin, "0000");
		assertTrue(pin.isChecked());
		assertEquals(app.getString(R.string.settings_reset_pin_errato), ShadowToast.getTextOfLatestToast());
		assertEquals("1234", crypt.getString(kPinValue, DEFAULT_KEY));

		uncheckAndConfirmWithPin(pin, "1234");
		assertFalse(pin.isChecked());
		// The correct PIN removes the stored PIN and re-encrypts the credentials under the default
		// key.
		assertNull(prefs.getString(kPinValue, null));
		assertEquals("mario.rossi", CryptUtils.decrypt(DEFAULT_KEY, prefs.getString(kUser, null)));
		assertEquals("segreta1", crypt.getString(kPassword));
	}
}
