/*
 * Logs in a bound user before each test and stops MainActivity after it, then checks the four tab
 * layouts against taps on TopBarGrid and the Back key. Tab i must show LAYOUTS[i] and hide the
 * other three. Back first closes an open calendar on tabs 1 and 2 with no dialog, and only then
 * asks to exit. That dialog is always cancelled.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The top bar's tabs and the Back key on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Ordered by top bar position 0 to 3; assertShown and the calendar test both index this array
	 * by tab.
	 */
	private static final int[] LAYOUTS = { R.id.layout_realtime, R.id.layout_trend, R.id.layout_statis, R.id.layout_more_set };

	private MainActivity mMain;

	@Before
	public void setUp() {
		// a bound user with Bluetooth off: MainActivity only asks to enable Bluetooth
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		mMain = Harness.login("Ann");
		Harness.idle();
	}

	@After
	public void tearDown() {
		Harness.stopMain(mMain);
	}

	@Test
	public void topBarTabsSwitchTheVisibleTab() {
		assertShown(0);
		// Ending on 0 checks that the first tab comes back after the others were shown.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			View item = tapTab(tab);
			assertShown(tab);
			// The selected background shows that the tapped item itself is marked, not only that
			// the layout switched.
			assertEquals(R.drawable.topbar_tab_background_selected,
					shadowOf(item.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void backClosesAnOpenCalendarBeforeAskingToExit() {
		for (int tab : new int[] { 1, 2 }) {
			tapTab(tab);
			View calendar = mMain.findViewById(LAYOUTS[tab]).findViewById(R.id.calendar);
			mMain.findViewById(LAYOUTS[tab]).findViewById(R.id.calendar_text).performClick();
			assertEquals(View.VISIBLE, calendar.getVisibility());
			back();
			assertEquals(View.INVISIBLE, calendar.getVisibility());
			// No dialog yet, since this Back was taken by the open calendar.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}

		back();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.are_you_sure_to_exit), shadowOf(ask).getMessage().toString());
		// never confirm: the exit path ends the JVM
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();
	}

	private View tapTab(int tab) {
		TopBarGrid grid = (TopBarGrid) mMain.findViewById(R.id.top_bar_grid);
		View item = grid.getChildAt(tab);
		// Position and id are both the tab index.
		grid.performItemClick(item, tab, tab);
		Harness.idle();
		return item;
	}

	private void back() {
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Harness.idle();
	}

	private void assertShown(int tab) {
		for (int i = 0; i < LAYOUTS.length; i++) {
			// Hidden tabs must be INVISIBLE, not GONE; the exact value is compared.
			assertEquals("tab " + i, i == tab ? View.VISIBLE : View.INVISIBLE, mMain.findViewById(LAYOUTS[i]).getVisibility());
		}
		// mActiveTab must agree with the visible layout.
		assertEquals(tab, mMain.mActiveTab.getCurrentTabId());
	}
}
