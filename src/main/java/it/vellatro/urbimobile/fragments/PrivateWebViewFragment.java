/*
 * WebViewFragment for pages that need a login. At start, if AppStatus is not logged in, it either
 * authenticates at once with the stored encrypted credentials (auto access on, PIN not used) or
 * shows a login dialog. Both paths run AuthenticationAsyncTask, which reports to the host
 * WebViewActivity's response callback. Before the page is posted, openPage sets a session cookie
 * holding the AppStatus token under the item's cookie field, plus every cookie-type parameter, on
 * the link's domain. Back navigation reloads the previous url taken from the history list.
 */
package it.vellatro.urbimobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.activities.WebViewActivity;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.engine.AuthenticationAsyncTask;
import it.vellatro.urbimobile.utils.CryptedSharedPreferences;
import it.vellatro.urbimobile.utils.Tools;
import it.vellatro.urbimobile.utils.Vars;

public class PrivateWebViewFragment extends WebViewFragment {	
	
	/**
	 * Preference keys read from string resources in onCreate; they must be set before
	 * onFragmentStarted, which runs from onCreateView, after onCreate.
	 */
	protected String K_AUTO_ACCESS, K_USERNAME, K_PASSWORD, K_PIN;
	
	protected WebViewActivity activity;
	protected SharedPreferences sp;
	protected CryptedSharedPreferences crypt;
	protected AppStatus status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Recupero gli oggetti globali
		status = AppStatus.getInstance();
		// The cast fails if the host is not a WebViewActivity, whose response callback receives
		// the authentication results.
		activity = (WebViewActivity) getActivity();
		sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		crypt = CryptedSharedPreferences.getInstance(ctx);
		
		//Recupero le chiavi
		K_PIN = getString(R.string.settings_key_pin_enabled);
		K_USERNAME = getString(R.string.settings_key_username);
		K_PASSWORD = getString(R.string.settings_key_password);
		K_AUTO_ACCESS = getString(R.string.settings_key_auto_access);
	}

	@Override
	public void onFragmentStarted() {
		//Verifico se sono già loggato
		// Nothing happens when already logged in; the page is expected to open after
		// authentication elsewhere.
		if (!status.isLogged()){
			//Verifico se l'accesso automatico e' attivo
			boolean isAutoAccessEnabled = sp.getBoolean(K_AUTO_ACCESS, false);
			
			//Controllo se usare il PIN
			boolean isPINUsed = isPINUsed();
			
			// Auto access without a PIN sends the stored credentials directly; the PIN is null and
			// the save flag is "false" because the values are already stored.
			if (isAutoAccessEnabled && !isPINUsed){
				String usr = crypt.getString(K_USERNAME);
				String pwd = crypt.getString(K_PASSWORD);
				
				AuthenticationAsyncTask task = new AuthenticationAsyncTask(getActivity(), currItem, activity.getResponseCallBack());
				// Arguments are passed positionally as username, password, PIN and the save flag
				// as a string, the same order the dialog uses.
				task.execute(usr, pwd, null, Boolean.toString(false));
			} else {
				// In every other case the dialog is shown; with auto access on, it asks only for
				// the PIN.
				showLoginDialog(isAutoAccessEnabled, isPINUsed);
			}
		}
	}
	
	@Override
	public void openPage() {
		//Aggiorno i cookie
		String cookieField = currItem.link.cookiefield;
		// Becomes true only if at least one parameter is set as a cookie; the cookie field is
		// tracked separately for the sync below.
		boolean cookie = false;
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieField != null) {
			// The token comes from AppStatus and is URL-encoded into name=value by
			// buildSessionCookie.
			String sessionCookie = buildSessionCookie(cookieField, status.getToken());
			Tools.trace(cookieField);
			cookieManager.setCookie(this.getDomainFromLink(), sessionCookie);
		}
		// Cookie-type parameters are also set on the same domain, in addition to being handled by
		// the base url and post composition.
		for (Baseurl.Parameter param : currItem.parameters) {
			if (param.isCookie()) {
				cookieManager.setCookie(this.getDomainFromLink(), buildSessionCookie(param.name, param.value));
				cookie = true;
			}
		}
		
		// Before Lollipop, cookies are flushed through CookieSyncManager so the WebView sees them
		// before the post.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			this.useCookieSyncManager(cookie, cookieField);
		
		// The base class then posts the url and body built from currItem.
		super.openPage();
	}
	
	private void useCookieSyncManager(boolean cookie, String cookieField) {
		if (cookie || cookieField != null) {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ctx);
			cookieSyncManager.sync();
		}
	}
	
	/**
	 * The link is stored without a protocol (composeUrl adds it), so the text before the first '/'
	 * is the host; "example.org/app/login" gives "example.org", a link with no slash is returned
	 * whole, and a port such as "host:8080" stays in the result.
	 */
	private String getDomainFromLink() {
		String link = currItem.link.value;
		int pos = link.indexOf('/');
		if (pos >= 0) {
			link = link.substring(0, pos);
		}
		return link;
	}

	/**
	 * Builds the login dialog. The PIN field is shown only when a PIN is used, and with auto
	 * access the credentials come from encrypted storage instead of the fields.
	 */
	public void showLoginDialog(final boolean isAutoAccessEnabled, final boolean isPINEnabled){	
		//Ricevo il valore del PIN
		final String K_PIN_VALUE = getString(R.string.settings_key_pin_value);

		//Preraparazione della UI
		View v = View.inflate(ctx, R.layout.dialog_login, null);
		final EditText usernameField = (EditText) v.findViewById(R.id.username);
		final View passwordContainer = v.findViewById(R.id.passwordContainer);		
		final EditText passwordField = (EditText) v.findViewById(R.id.password);
		final CheckBox passwordSwitch = (CheckBox) v.findViewById(R.id.checkbox);		
		final EditText pinField = (EditText) v.findViewById(R.id.pin);
		final CheckBox saveValuesField = (CheckBox) v.findViewById(R.id.saveData);
		
		//Inizializzazione dei controlli
		//Controllo se usare PIN
		if (!isPINEnabled)
			pinField.setVisibility(View.GONE);
		else
			pinField.setVisibility(View.VISIBLE);
		
		//Controllo lo spegnimento/accensione della password
		passwordSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox switches the password between visible and hidden text; the
				// selection is then set so the cursor stays at the end of the text.
				passwordField.setInputType(isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				passwordField.setSelection(passwordField.getText().length());
			}
		});
		
		//Controllo se l'accesso automatico e' enabled
		if (isAutoAccessEnabled){
			// With auto access the stored credentials are used, so username, password and the save
			// option are hidden.
			usernameField.setVisibility(View.GONE);
			passwordContainer.setVisibility(View.GONE);
			saveValuesField.setVisibility(View.GONE);
		}
		
		//Layoutiamo la UI
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the dialog ends only through one of its two buttons.
		builder.setView(v)
		.setTitle(R.string.login_dialog_title)
		.setCancelable(false)
		.setPositiveButton(R.string.login_dialog_save_btn_ok, new DialogInterface.OnClickListener() {			
			//Handler del click sul pulsante
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Recupero username e password				
				String username = null;
				String password = null;
				String pin = null;
				
				if (isAutoAccessEnabled){
					username = crypt.getString(K_USERNAME);
				} else {
					username = usernameField.getText().toString();
				}
				
				if (isAutoAccessEnabled){
					password = crypt.getString(K_PASSWORD);
				}
				else
				{
					password = passwordField.getText().toString();
				}
				
				if (isPINEnabled){
					pin = pinField.getText().toString();
				}
				
				//Verifico se bisogna salvare i dati di accesso
				boolean needToSaveValues = false;
				// Values are saved only if the box is ticked and auto access is not already on;
				// with auto access on, the box is hidden anyway.
				if (saveValuesField.isChecked()){ //Se il box è selezionato
					if (!sp.getBoolean(K_AUTO_ACCESS, false)) //Se il salvataggio è attivo vuol dire che non c'è nulla da salvare
						needToSaveValues = true;
				}
				
				//Verifico il PIN prima di procedere con il login
				String storedPIN = crypt.getString(K_PIN_VALUE, Vars.DEFAULT_MASTERKEY);

				// pin is non-null whenever isPINEnabled is true. The stored PIN falls back to
				// Vars.DEFAULT_MASTERKEY when none is saved, and a mismatch closes the activity
				// without authenticating.
				if (isPINEnabled && !pin.equals(storedPIN)){
					Toast.makeText(ctx, R.string.error_login_pin_error, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
				else
				{
					// Same task as the auto-access path, but with the values entered and the
					// computed save flag.
					AuthenticationAsyncTask task = new AuthenticationAsyncTask(getActivity(), currItem, activity.getResponseCallBack());
					task.execute(username, password, pin, Boolean.toString(needToSaveValues));
				}				
			}
		})
		.setNegativeButton(R.string.login_dialog_save_btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ctx, R.string.error_login_cancel, Toast.LENGTH_SHORT).show();
				// Cancelling the login closes the whole activity, since the private page cannot
				// open without authentication.
				getActivity().finish();
			}
		});
		builder.create().show();
	}
	
	@Override
	public void historyBack() {
		// Drops the current entry and loads the entry that is now last, instead of using the
		// WebView's own back navigation as the base class does.
		history.removeLast();
		webview.loadUrl(history.getLast());
	}
	
	private boolean isPINUsed() {
		// The PIN is used only when the user preference and the app configuration both enable it.
		return sp.getBoolean(K_PIN, false) && AppConfiguration.getInstance(ctx).IsPINEnabled();
	}
}
