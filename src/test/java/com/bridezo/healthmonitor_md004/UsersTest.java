/*
 * Robolectric tests for adding users and logging in, running LoginActivity, PopUpNewUser and
 * PopUpPassword against the user rows that UserListDataBaseHelper keeps. Users are seeded with
 * Harness.addUser. Each screen that a tap opens is built from the intent Robolectric recorded with
 * getNextStartedActivity, and its result is handed back by hand with receiveResult. After login,
 * the chosen row is read from GlobalInfo.mServerInformation.mUser. The private helpers fill the
 * new-user form and read or tap rows of the login list's adapter.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding a user and logging in, with the rules of the user store, the form and the list. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
	/**
	 * Set only by the test that builds MainActivity; tearDown stops it through Harness.stopMain
	 * and does nothing while it is still null.
	 */
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void addedUserAppearsInTheLoginList() {
		// Bob is stored first and without a password, so Ann lands at position 1 and Bob's row at
		// position 0 keeps the plain icon checked at the end.
		Harness.addUser("Bob", null, Harness.DEVICE_ID, "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_new_user).performClick();
		// The click only records the intent; the form is built from that same intent so that it
		// can be matched again in receiveResult below.
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(PopUpNewUser.class.getName(), open.getComponent().getClassName());

		PopUpNewUser form = Robolectric.buildActivity(PopUpNewUser.class, open).setup().get();
		// The female button is what makes the stored sex 1 below.
		form.findViewById(R.id.popup_new_user_radio_female).performClick();
		// The device id is typed in mixed case and read back in lower case, and the non-empty
		// password is what later gives Ann the lock icon.
		fill(form, "Ann", "secret", "35", "ann@example.com", "ABCDEFGH1234mnop");
		form.findViewById(R.id.popup_new_user_new_button).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		DataProtocol.UserItem ann = UserListDataBaseHelper.getUserListFromDB(login)[1];
		assertEquals("secret", ann.password);
		assertEquals(1, ann.sex);
		assertEquals(35, ann.age);
		assertEquals("ann@example.com", ann.email);
		assertEquals("abcdefgh1234mnop", ann.deviceid);
		assertEquals("", ann.boundaddr);

		// The form's RESULT_OK is delivered to the login screen by hand, after which its list
		// holds both users.
		shadowOf(login).receiveResult(open, Activity.RESULT_OK, null);
		ListView list = (ListView) login.findViewById(R.id.user_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Ann", text(row, R.id.user_list_user_name));
		// A 16-character id shows its first four and last four characters around " *** ", so
		// abcdefgh1234mnop becomes abcd *** mnop.
		assertEquals("[ID : abcd *** mnop]", text(row, R.id.user_list_user_device_id));
		assertEquals(R.drawable.user_lock_icon, icon(row));
		assertEquals(R.drawable.user_icon, icon(list.getAdapter().getView(0, null, list)));
	}

	@Test
	public void newUserFormRejectsMissingOrWrongEntries() {
		// Bob is stored so that the last entry can hit the name-taken check.
		Harness.addUser("Bob", null, Harness.DEVICE_ID, "");
		PopUpNewUser form = Robolectric.buildActivity(PopUpNewUser.class).setup().get();
		View add = form.findViewById(R.id.popup_new_user_new_button);

		// Each case refills all five fields and breaks one of them, so the toast names that check;
		// here a name of only spaces counts as missing.
		fill(form, "  ", "", "35", "", Harness.DEVICE_ID);
		add.performClick();
		assertEquals(form.getString(R.string.new_user_error_name), ShadowToast.getTextOfLatestToast());

		// An age of a single space is refused as missing.
		fill(form, "Ann", "", " ", "", Harness.DEVICE_ID);
		add.performClick();
		assertEquals(form.getString(R.string.new_user_error_age), ShadowToast.getTextOfLatestToast());

		// This id has 15 characters and is refused.
		fill(form, "Ann", "", "35", "", "0123456789abcde");
		add.performClick();
		assertEquals(form.getString(R.string.new_user_error_deviceid), ShadowToast.getTextOfLatestToast());

		// " Bob " still clashes with the stored Bob, so spaces around a name are ignored when
		// looking for a duplicate.
		fill(form, " Bob ", "", "35", "", Harness.DEVICE_ID);
		add.performClick();
		assertEquals(form.getString(R.string.new_user_error_name_exists), ShadowToast.getTextOfLatestToast());

		// One toast per click; the form stays open and the store still holds only Bob.
		assertEquals(4, ShadowToast.shownToastCount());
		assertFalse(form.isFinishing());
		assertEquals(1, UserListDataBaseHelper.getUserListFromDB(form).length);
	}

	@Test
	public void loginListMasksTheMiddleOfLongIds() {
		Harness.addUser("Four", null, "abcd", "");
		Harness.addUser("Six", null, "abcdef", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ListView list = (ListView) login.findViewById(R.id.user_list);
		// Four characters are shown whole, but six already take the masked form, with the first
		// and last four overlapping: abcdef gives abcd *** cdef.
		assertEquals("[ID : abcd]", text(list.getAdapter().getView(0, null, list), R.id.user_list_user_device_id));
		assertEquals("[ID : abcd *** cdef]", text(list.getAdapter().getView(1, null, list), R.id.user_list_user_device_id));
	}

	@Test
	public void userWithoutPasswordLogsInAtOnce() {
		// Ann has a password and sits at position 0; Bob, with none and a bound monitor address,
		// is tapped at position 1.
		Harness.addUser("Ann", "secret", Harness.DEVICE_ID, "");
		Harness.addUser("Bob", null, "fedcba9876543210", Harness.MONITOR_ADDRESS);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, 1);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Without a password there is no prompt: MainActivity is started at once and the login
		// screen finishes.
		assertTrue(login.isFinishing());
		mMain = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		DataProtocol.UserItem user = GlobalInfo.mServerInformation.mUser;
		assertEquals("Bob", user.name);
		// No age is passed to Harness.addUser, so the 40 comes from what that helper stores.
		assertEquals(40, user.age);
		assertEquals("fedcba9876543210", user.deviceid);
		assertEquals(Harness.MONITOR_ADDRESS, user.boundaddr);
	}

	@Test
	public void passwordUserLogsInOnlyWithTheRightPassword() {
		Harness.addUser("Bob", null, Harness.DEVICE_ID, "");
		Harness.addUser("Ann", "secret", "fedcba9876543210", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Tapping Ann at position 1 opens the password prompt and leaves the login screen open.
		tap(login, 1);

		Intent ask = shadowOf(login).getNextStartedActivity();
		assertEquals(PopUpPassword.class.getName(), ask.getComponent().getClassName());
		assertFalse(login.isFinishing());
		PopUpPassword popup = Robolectric.buildActivity(PopUpPassword.class, ask).setup().get();
		EditText input = (EditText) popup.findViewById(R.id.popup_password_input);
		// This differs from the stored password only in case and is still refused, so the
		// comparison is case-sensitive and the prompt stays open.
		input.setText("Secret");
		popup.findViewById(R.id.popup_password_ok).performClick();
		assertEquals(popup.getString(R.string.popup_password_wrong_password), ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());

		input.setText("secret");
		popup.findViewById(R.id.popup_password_ok).performClick();
		assertTrue(popup.isFinishing());
		// The prompt's result code and intent are copied to the login screen, which then starts
		// MainActivity and makes Ann the current user; MainActivity is not built here, so mMain
		// stays null.
		shadowOf(login).receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Ann", GlobalInfo.mServerInformation.mUser.name);
		assertEquals("fedcba9876543210", GlobalInfo.mServerInformation.mUser.deviceid);
	}

	@Test
	public void storeRejectsADuplicateName() {
		// This test uses the instance methods insert, find and get, next to the static
		// getUserListFromDB used by the other tests.
		UserListDataBaseHelper db = new UserListDataBaseHelper(RuntimeEnvironment.getApplication());
		Harness.addUser("Ann", "secret", Harness.DEVICE_ID, "");
		DataProtocol.UserItem again = new DataProtocol.UserItem();
		again.name = "Ann";
		again.deviceid = "fedcba9876543210";
		// A second row with a name that is already taken gives -1, and the first row keeps its
		// device id.
		assertEquals(-1, db.insert(again));
		assertEquals(1, db.find("Ann"));
		assertEquals(Harness.DEVICE_ID, db.get()[0].deviceid);
	}

	@Test
	public void restoreUserInfoUpdatesByNameAndKeepsEmptyFields() {
		DataProtocol.UserItem ann = new DataProtocol.UserItem();
		ann.name = "Ann";
		ann.password = "secret";
		ann.email = "ann@example.com";
		ann.deviceid = Harness.DEVICE_ID;
		ann.boundaddr = Harness.MONITOR_ADDRESS;
		new UserListDataBaseHelper(RuntimeEnvironment.getApplication()).insert(ann);
		DataProtocol.UserItem change = new DataProtocol.UserItem();
		change.name = "Ann";
		// Empty password, email and device id keep the stored values, but a null boundaddr is not
		// kept: it is set to "" in the passed item and stored, which clears the monitor address.
		change.password = "";
		change.email = "";
		change.deviceid = "";
		change.boundaddr = null;
		change.sex = 1;
		change.age = 41;
		// Returns 1 when a row with that name was updated; sex and age are replaced outright.
		assertEquals(1, UserListDataBaseHelper.restoreUserInfo(RuntimeEnvironment.getApplication(), change));
		assertEquals("", change.boundaddr);

		DataProtocol.UserItem stored = UserListDataBaseHelper.getUserListFromDB(RuntimeEnvironment.getApplication())[0];
		assertEquals("secret", stored.password);
		assertEquals("ann@example.com", stored.email);
		assertEquals(Harness.DEVICE_ID, stored.deviceid);
		assertEquals("", stored.boundaddr);
		assertEquals(1, stored.sex);
		assertEquals(41, stored.age);

		change.name = "Nobody";
		// An unknown name and an empty name both give 0.
		assertEquals(0, UserListDataBaseHelper.restoreUserInfo(RuntimeEnvironment.getApplication(), change));
		change.name = "";
		assertEquals(0, UserListDataBaseHelper.restoreUserInfo(RuntimeEnvironment.getApplication(), change));
	}

	/**
	 * Sets all five fields every time, so no text from an earlier case is left in the form.
	 */
	private static void fill(Activity form, String name, String password, String age, String email, String deviceId) {
		((EditText) form.findViewById(R.id.popup_new_user_name)).setText(name);
		((EditText) form.findViewById(R.id.popup_new_user_password)).setText(password);
		((EditText) form.findViewById(R.id.popup_new_user_age)).setText(age);
		((EditText) form.findViewById(R.id.popup_new_user_email)).setText(email);
		((EditText) form.findViewById(R.id.popup_new_user_device_id)).setText(deviceId);
	}

	/**
	 * Makes a fresh row view for the position and passes the position as the id as well.
	 */
	private static void tap(LoginActivity login, int position) {
		ListView list = (ListView) login.findViewById(R.id.user_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id they were created from, which the Robolectric shadow
	 * records.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.user_list_head_icon)).getDrawable()).getCreatedFromResId();
	}
}
