/*
 * STAND-IN: a replacement of ActionBarSherlock 4.4.0's android.support.v4.app.Watson, written for
 * support-v4 23.x. The served class reads FragmentActivity's mFragments.mAdded, which 23.x no longer
 * has; this one reaches the added fragments through FragmentManagerImpl.mAdded instead. It only
 * bridges ActionBarSherlock's options-menu callbacks to the activity and its fragments.
 */
package android.support.v4.app;

import android.view.View;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class Watson extends FragmentActivity
		implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {

	/** Fragments that add items to the options menu. */
	public interface OnCreateOptionsMenuListener {
		void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	}

	/** Fragments that update the options menu before it shows. */
	public interface OnPrepareOptionsMenuListener {
		void onPrepareOptionsMenu(Menu menu);
	}

	/** Fragments that handle a selected options item. */
	public interface OnOptionsItemSelectedListener {
		boolean onOptionsItemSelected(MenuItem item);
	}

	/** Fragments whose menu items were created last time, told when they no longer take part. */
	private List<Fragment> menuFragments = new ArrayList<Fragment>();

	public abstract boolean onCreateOptionsMenu(Menu menu);

	public abstract boolean onPrepareOptionsMenu(Menu menu);

	public abstract boolean onOptionsItemSelected(MenuItem item);

	public abstract MenuInflater getSupportMenuInflater();

	/** The added, visible fragments that have a menu, in the order they were added. */
	private List<Fragment> fragmentsWithMenu() {
		List<Fragment> result = new ArrayList<Fragment>();
		FragmentManager manager = getSupportFragmentManager();
		if (manager instanceof FragmentManagerImpl && ((FragmentManagerImpl) manager).mAdded != null) {
			for (Fragment f : ((FragmentManagerImpl) manager).mAdded) {
				if (f != null && !f.mHidden && f.mHasMenu && f.mMenuVisible)
					result.add(f);
			}
		}
		return result;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;

		boolean show = onCreateOptionsMenu(menu);
		List<Fragment> created = new ArrayList<Fragment>();
		for (Fragment f : fragmentsWithMenu()) {
			if (f instanceof OnCreateOptionsMenuListener) {
				((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, getSupportMenuInflater());
				created.add(f);
				show = true;
			}
		}
		for (Fragment f : menuFragments) {
			if (!created.contains(f))
				f.onDestroyOptionsMenu();
		}
		menuFragments = created;
		return show;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;

		boolean show = onPrepareOptionsMenu(menu);
		for (Fragment f : fragmentsWithMenu()) {
			if (f instanceof OnPrepareOptionsMenuListener) {
				((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
				show = true;
			}
		}
		return show && menu.hasVisibleItems();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return false;
		if (onOptionsItemSelected(item))
			return true;

		for (Fragment f : fragmentsWithMenu()) {
			if (f instanceof OnOptionsItemSelectedListener && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item))
				return true;
		}
		return false;
	}
}
