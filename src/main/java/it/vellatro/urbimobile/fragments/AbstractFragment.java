/*
 * Base fragment whose startActivity first sets startANewActivity on a host that is an
 * AbstractActivity, then starts the activity as usual; other hosts are left untouched.
 */
package it.vellatro.urbimobile.fragments;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;

import it.vellatro.urbimobile.activities.AbstractActivity;

public abstract class AbstractFragment extends SherlockFragment {
	@Override
	public void startActivity(Intent intent) {
		if (getActivity() instanceof AbstractActivity) {
			((AbstractActivity)getActivity()).startANewActivity = true;
		}

		super.startActivity(intent);
	}
}
