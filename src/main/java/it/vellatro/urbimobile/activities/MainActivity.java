package it.vellatro.urbimobile.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.actionbarsherlock.app.ActionBar;

import it.vellatro.urbimobile.engine.AppConfiguration;
import it.vellatro.urbimobile.fragments.MainFragment;

public class MainActivity extends AbstractActivity {
	private MainFragment fragment;
	private ActionBar actionBar;
	private AppConfiguration config;		// Configuration

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = AppConfiguration.getInstance(getApplicationContext());
		actionBar = getSupportActionBar();
		// getSupportActionBar is used without a null check, so the activity theme has to provide
		// an action bar.
		actionBar.setTitle(config.getAppTitle());

		fragment = new MainFragment();
		// The field keeps the fragment so permission results below can be forwarded to it; after a
		// rotation that is the fragment the system restored, and no second one is added.
		if (savedInstanceState == null)
			inflateFragment(fragment);
		else
			fragment = (MainFragment) getSupportFragmentManager().findFragmentById(container.getId());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards permission results to the fragment; the null check covers a result arriving
		// before onCreate assigned it.
		if(fragment != null) fragment.onRequestPermissionsResultProcessed(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() { super.onDestroy(); }
}
