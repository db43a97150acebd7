/*
 * Shows one configured base URL in a web view fragment and routes the back, home and logout
 * actions through that fragment. The item is picked by the position extra from the intent, and the
 * same position goes into the fragment's arguments. Items with public access get a plain
 * WebViewFragment; all others get a PrivateWebViewFragment. For private items, a confirmed logout
 * starts a LogoutAsyncTask, and returning to the foreground starts a ValidationAsyncTask. Both
 * report to the shared callback, which updates the login flag and token in the AppStatus singleton
 * and finishes the activity on logout or on failure.
 */
package it.vellatro.urbimobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.beans.Baseurl;
import it.vellatro.urbimobile.beans.BasicResult;
import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.engine.LogoutAsyncTask;
import it.vellatro.urbimobile.engine.ValidationAsyncTask;
import it.vellatro.urbimobile.engine.callbacks.ResponseCallback;
import it.vellatro.urbimobile.engine.callbacks.ResponseType;
import it.vellatro.urbimobile.fragments.PrivateWebViewFragment;
import it.vellatro.urbimobile.fragments.WebViewFragment;
import it.vellatro.urbimobile.utils.Tools;

public class WebViewActivity extends AbstractActivity {

	protected ActionBar actionBar;
	protected WebViewFragment fragment;

	protected AppConfiguration config;
	protected Baseurl currItem;
	public static final String BASEURL_ITEM_POSITION = "BASEURL_ITEM_POSITION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives 0, the first configured base URL.
		int position = getIntent().getIntExtra(BASEURL_ITEM_POSITION, 0);

		config = AppConfiguration.getInstance(getApplicationContext());
		// get throws if the position is outside the configured list.
		currItem = config.getBaseUrls().get(position);

		// isPublicAccess is false for null or unknown access values, so those get the private
		// fragment.
		fragment = currItem.isPublicAccess() ? new WebViewFragment() : new PrivateWebViewFragment();

		Bundle b = new Bundle();
		b.putInt(BASEURL_ITEM_POSITION, position);
		
		fragment.setArguments(b);
		
		// After a rotation the system has restored the fragment: it is kept, and no second one added.
		if (savedInstanceState == null)
			inflateFragment(fragment);
		else
			fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(container.getId());
		actionBar = getSupportActionBar();
		actionBar.setTitle(currItem.description);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

	}

	/**
	 * The field initializer runs before onCreate. The callback fetches the singleton again if this
	 * is ever null.
	 */
	protected AppStatus status = AppStatus.getInstance();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case android.R.id.home: {
			// The action bar's up arrow behaves exactly like the hardware back button.
			onBackPressed(); handled=true;
		}
		break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Back first walks the web history. Only on the home page does it leave: a private area goes
	 * through the logout flow, and a public one finishes at once.
	 */
	public void onBackPressed() {
		if (fragment.isHome()) {
			// on the home page of a private area, leaving means logging out
			if (fragment instanceof PrivateWebViewFragment) {
				onLogoutPressed();
			} else {
				finish();
			}
		} else {
			fragment.historyBack();
		}
	}

	/**
	 * Returns false when already on the home page, so the caller can apply its own handling.
	 */
	protected boolean onHomePressed() {
		boolean handled = false;

		if (!fragment.isHome()) {
			fragment.goHome();
			handled = true;
		}

		return handled;

	}

	/**
	 * Only the positive button starts the logout request. Any other button does nothing. The
	 * activity stays open until the callback reports a successful logout.
	 */
	protected DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String token = status.getToken();

				LogoutAsyncTask task = new LogoutAsyncTask(WebViewActivity.this, currItem, callback);
				task.execute(token);

				break;
			default:
				break;
			}

		}

	};

	@Override
	protected boolean onLogoutPressed() {

		String token = status.getToken();

		// With no token there is no session to close, so the activity finishes without asking.
		if (token != null) {

			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.attenzione)
					.setMessage(R.string.logout_dialog_message).setPositiveButton(R.string.conferma, dialogListener)
					.setNegativeButton(R.string.annulla, dialogListener).create();

			dialog.show();
		} else {
			finish();
		}
		
		return true;
	}

	@Override
	protected void onEnterForeground() {
		// Only private areas revalidate the stored token on return to the foreground. The outcome
		// arrives in the VALIDATION case of the callback.
		if (fragment instanceof PrivateWebViewFragment) {
			ValidationAsyncTask task = new ValidationAsyncTask(this, currItem, getResponseCallBack());
			task.execute(status.getToken());
		}
	}

	public ResponseCallback getResponseCallBack() {
		return callback;
	}

	protected ResponseCallback callback = new ResponseCallback() {

		public void onRequestCompleted(ResponseType rType, BasicResult result) {

			if(status == null) {
				status = AppStatus.getInstance();
			}

			String token = null;

			// The result must not be null. isCorrect is true only when the server's result field
			// is 1.
			final boolean success = result.isCorrect();

			switch (rType) {
			case AUTHENTICATION:

				// The login flag follows the outcome, so a failed login also marks the user as
				// logged out.
				status.setLogged(success);

				if (success) {
					status.setToken(result.token);
					updateLogoutVisibility(status);
					
					// The page is opened only after the new token is stored and the logout
					// visibility is refreshed.
					fragment.openPage();
				} else {
					Toast.makeText(WebViewActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
					finish();
				}

				break;
			case LOGOUT:
				if (success) 
				{
					status.setLogged(false);
					// A null token makes a later onLogoutPressed finish directly instead of
					// showing the dialog.
					status.setToken(null);

					updateLogoutVisibility(status);
					
					Tools.traceUI(getApplicationContext(), getString(R.string.logout_effettuato_con_successo));

					finish();
				} 
				else 
				{
					// A failed logout keeps the activity open and leaves the login flag and token
					// unchanged.
					Tools.traceUI(getApplicationContext(), result.error);
				}
				break;
			case VALIDATION:

				if (success) {
					token = result.token;
				}

				// On failure token is still null here, so a rejected validation clears the stored
				// token before finishing.
				status.setToken(token);
				updateLogoutVisibility(status);

				if (!success) {

					Tools.traceUI(getApplicationContext(), result.error);
					finish();
				}

				break;

			// Any other response type is ignored.
			default:
				break;
			}
		}
	};

}
