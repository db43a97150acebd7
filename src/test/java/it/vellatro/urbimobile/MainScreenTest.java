/*
 * Checks under Robolectric what the main screen shows once it is built through setup: the action
 * bar title, the description placed in the upper container, one button per entry in the lower
 * container, and the options menu it inflates. Each test first clears the app's singletons, so
 * configuration and status built by an earlier test are not reused.
 */
package it.vellatro.urbimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import it.vellatro.urbimobile.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		// Without this reset, an AppConfiguration or AppStatus instance left over from an earlier
		// test in the same JVM would be reused.
		TestSupport.resetSingletons();
	}

	@Test
	public void showsTitleDescriptionAndOneButtonPerEntry() {
		// setup() drives create, start, post-create, resume and visible, so the layout and the
		// buttons exist before the asserts run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("UrbiMobile", activity.getSupportActionBar().getTitle().toString());

		// extra.text.position is "before": the description above, the buttons below
		ViewGroup up = (ViewGroup) activity.findViewById(R.id.containerUp);
		ViewGroup down = (ViewGroup) activity.findViewById(R.id.containerDown);
		TextView description = (TextView) activity.findViewById(R.id.description);
		assertEquals(up, description.getParent());
		assertEquals("Servizi online del Comune: scegli una voce.", description.getText().toString());

		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.buttonsContainer);
		assertEquals(down, buttons.getParent());
		String[] expected = { "Albo pretorio", "Segnalazioni", "Area riservata" };
		// Counting children first makes an extra or a missing button fail here rather than inside
		// the loop. Order matters: the i-th button must carry the i-th label.
		assertEquals(expected.length, buttons.getChildCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((Button) buttons.getChildAt(i)).getText().toString());
	}

	@Test
	public void menuHoldsSettingsAndHiddenLogoutButNoHome() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(activity);
		// onCreatePanelMenu is called directly on a fresh MenuBuilder, so the items can be read
		// back by id without opening the panel. It must return true for the menu to be shown.
		assertTrue(activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu));

		MenuItem settings = menu.findItem(1002);
		MenuItem logout = menu.findItem(1003);
		assertEquals(activity.getString(R.string.menu_settings), settings.getTitle().toString());
		assertTrue(settings.isVisible());
		assertEquals(activity.getString(R.string.menu_logout), logout.getTitle().toString());
		// Logout exists but is hidden because no login has happened since the reset, while item
		// 1001 must not exist at all.
		assertFalse(logout.isVisible());
		assertNull(menu.findItem(1001));
	}
}
