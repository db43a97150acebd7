/*
 * Stores and reads this edit-text preference's value through CryptedSharedPreferences under the
 * preference key, instead of the framework's default store. The two overrides are the hooks the
 * framework calls to save and load the text.
 */
package it.vellatro.urbimobile.customUI;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import it.vellatro.urbimobile.utils.CryptedSharedPreferences;

public class CryptEditTextPreference extends EditTextPreference {

    public CryptEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CryptEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CryptEditTextPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value){
        CryptedSharedPreferences cryptedSharedPreferences = CryptedSharedPreferences.getInstance(getContext());
        return cryptedSharedPreferences.putString(getKey(), value);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        CryptedSharedPreferences cryptedSharedPreferences = CryptedSharedPreferences.getInstance(getContext());
        // A null from the store means nothing is saved yet, so the framework's default value is
        // returned instead.
        String text = cryptedSharedPreferences.getString(getKey());
        return text == null ? defaultReturnValue : text;
    }
}
