/*
 * Base for the app's activities: it inflates a shared layout with a fragment container and footer,
 * detects when the user sends the app to the background and back, and builds the common action-bar
 * menu. Background detection pairs onUserLeaveHint with a flag set by startActivity, so leaving
 * for another of the app's own screens is not counted, and onStart then reports the return. Menu
 * selections are routed to overridable handlers for home, settings and logout.
 */
package it.vellatro.urbimobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;

import it.vellatro.urbimobile.R;
import it.vellatro.urbimobile.engine.AppStatus;
import it.vellatro.urbimobile.fragments.AbstractFragment;
import it.vellatro.urbimobile.utils.Tools;

public abstract class AbstractActivity extends SherlockFragmentActivity {
	// Members
	protected View container, footer;
	/**
	 * Set only when the user left without this activity starting another one; onStart clears it
	 * after onEnterForeground runs, so the hook fires once per return.
	 */
	protected boolean isInBackground = false;
	/**
	 * Raised by startActivity so that the onUserLeaveHint following this activity's own navigation
	 * is not read as going to the background; onStart and onStop lower it again.
	 */
	public boolean startANewActivity = false;
	private MenuItem logout;

	private final int HOME_ID = 1001;
	private final int SETTINGS_ID = 1002;
	private final int LOGOUT_ID = 1003;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress-spinner feature must be requested before setContentView, so it is decided
		// here, for WebViewActivity only.
		if(this instanceof WebViewActivity)
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_fragment_container);
		container = findViewById(R.id.container);
		footer = findViewById(R.id.footer);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(isInBackground) {
			onEnterForeground();
			isInBackground = false;
		}
		startANewActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		startANewActivity = false;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		if(!startANewActivity) {
			isInBackground = true;
			onEnterBackground();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		startANewActivity = true;
		super.startActivity(intent);
	}

	protected void onEnterBackground() { }

	protected void onEnterForeground() { }

	/**
	 * Adds the fragment to the container view; any exception from the transaction is logged and
	 * swallowed, which leaves the container empty.
	 */
	protected void inflateFragment(AbstractFragment fr) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(container.getId(), fr);
			transaction.commit();
		} catch(Exception ex) { Log.e("UrbiMobile", "Errore: ", ex); }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem it;

		// Home is an always-visible action, and needToShowHomeButton leaves it out on
		// MainActivity.
		if(needToShowHomeButton()) {
			it = menu.add(Menu.NONE, HOME_ID, Menu.NONE, R.string.menu_home);
			it.setIcon(R.drawable.ic_menu_home);
			it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		SubMenu sub = menu.addSubMenu(R.string.menu_default);
		sub.add(Menu.NONE, SETTINGS_ID, Menu.NONE, R.string.menu_settings);
		sub.add(Menu.NONE, LOGOUT_ID, Menu.NONE, R.string.menu_logout);
		// Index 1 is the logout item because it is the second entry added to the submenu, after
		// settings; reordering the adds would point this reference at the wrong item.
		logout = sub.getItem(1);
		updateLogoutVisibility(AppStatus.getInstance());

		MenuItem subItem = sub.getItem();
		subItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the logout item; after that, logout is
	 * shown only while the status reports a login.
	 */
	public void updateLogoutVisibility(AppStatus status) {
		if(logout != null)
			logout.setVisible(status.isLogged());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;

		// The ids are compile-time constants, so they can serve as case labels; unknown ids fall
		// through to the framework.
		switch(item.getItemId()) {
			case LOGOUT_ID:
				value = onLogoutPressed();
				break;
			case SETTINGS_ID:
				value = onSettingsPressed();
				break;
			case HOME_ID:
				value = onHomePressed();
				break;
			default:
				value =  super.onOptionsItemSelected(item);
		}

		return value;
	}

	protected boolean needToShowHomeButton() { return !(this instanceof MainActivity); }

	protected boolean onSettingsPressed() {
		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(i);

		return true;
	}

	protected boolean onLogoutPressed() {
		Tools.traceUI(getApplicationContext(), "Logout pressed!");

		return true;
	}

	protected boolean onHomePressed() {
		Tools.traceUI(getApplicationContext(), "Home pressed!");

		return true;
	}
}
