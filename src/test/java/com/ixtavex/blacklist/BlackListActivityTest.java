/*
 * Drives the contact list activity in Robolectric against the stub contacts provider, which every
 * test fills with five named contacts and twenty fillers. Helpers act as a user would: open builds
 * and sets up the activity, tap and back dispatch raw touch and key events, and choose opens the
 * options menu and fires an item. After each step they advance the main looper so posted work can
 * run. Assertions read both the rows on screen, by colour and blocked label, and what stored()
 * finds marked send-to-voicemail in the provider.
 */
package com.ixtavex.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {
	private ContactsProvider mContacts;
	private ActivityController<BlackListActivity> mController;
	private BlackListActivity mActivity;
	private ListView mList;
	private SharedPreferences mPrefs;

	@Before
	public void addContacts() {
		mContacts = ContactsProvider.register();
		mContacts.add("Alice", "555-0101", true, null);
		mContacts.add("Bob", "555-0102", false, null);
		mContacts.add("Carol", "555-0103", false, null);
		mContacts.add("Dave", null, false, null);
		mContacts.add("Eve", "555-0104", true, null);
		// Twenty more contacts give the list rows to scroll through: i = 10 gives "Zed 10" with
		// number "555-0210", up to "Zed 29" with "555-0229".
		for (int i = 10; i < 30; i++) mContacts.add("Zed " + i, "555-02" + i, false, null);
		// The same preference file the activity and Settings use, so values that setting() writes
		// before open() are seen at start.
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREF_FILENAME, 0);
	}

	private void open() {
		mController = Robolectric.buildActivity(BlackListActivity.class).setup();
		mActivity = mController.get();
		mList = mActivity.findViewById(R.id.main_list_view);
		// Lets posted layout and row work finish before any test reads the rows.
		idle(1000);
	}

	private static void idle(long millis) {
		// The main looper does not run on its own here; idleFor moves its clock ahead and runs
		// every task due within that time, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void setting(int key, boolean on) {
		// The key is the string resource's text, and commit writes it at once so the next read
		// already sees it.
		mPrefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(key), on).commit();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Only rows currently laid out are children, so this gives what is on screen, not the
		// whole adapter.
		for (int i = 0; i < mList.getChildCount(); i++) names.add(name(mList.getChildAt(i)));
		return names;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	private View row(String name) {
		for (int i = 0; i < mList.getChildCount(); i++) {
			if (name.equals(name(mList.getChildAt(i)))) return mList.getChildAt(i);
		}
		// Fails the test for a name that is not on screen, including one scrolled out of view.
		throw new AssertionError(name + " is not listed");
	}

	/** Whether the row shows as blocked: its colours and the "blocked" text. */
	private boolean shownBlocked(String name) {
		View row = row(name);
		// Assumes the row background is a ColorDrawable; checking that colour and label agree
		// fails a row that shows only half of the blocked look.
		boolean colour = ((ColorDrawable) row.getBackground()).getColor()
				== mActivity.getResources().getColor(R.color.COLOR_BLOCKED);
		boolean text = row.findViewById(R.id.contact_list_item_blocked_text).getVisibility() == View.VISIBLE;
		assertEquals(colour, text);
		return colour;
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Touch at (10, 10) in the view's own coordinates, with down time and event time both now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private void tap(String name) {
		View row = row(name);
		touch(row, MotionEvent.ACTION_DOWN);
		// A down then an up with no time between is a click, not a long press; the idle afterwards
		// lets whatever the click posts run.
		touch(row, MotionEvent.ACTION_UP);
		idle(1000);
	}

	private Menu menu() {
		// Closing first makes each call build the menu afresh, so it reflects marks and settings
		// changed since the last call.
		mActivity.closeOptionsMenu();
		mActivity.openOptionsMenu();
		idle(10);
		return shadowOf(mActivity).getOptionsMenu();
	}

	private void choose(int id) {
		// Runs the item as if the user picked it; the following idle lets any list change it
		// starts complete.
		menu().performIdentifierAction(id, 0);
		idle(1000);
	}

	private void back() {
		// Both halves are sent because the activity's back handling acts on the key's release, not
		// on the press.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(1000);
	}

	/** The names stored as blocked in the provider. */
	private List<String> stored() {
		List<String> names = new ArrayList<String>();
		// Reads the provider directly, not the screen: rows with SEND_TO_VOICEMAIL = 1, ordered by
		// sort key, which the stub stores as the name.
		Cursor cursor = mActivity.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] {Contacts.DISPLAY_NAME}, Contacts.SEND_TO_VOICEMAIL + "=1", null, Contacts.SORT_KEY_PRIMARY);
		while (cursor.moveToNext()) names.add(cursor.getString(0));
		cursor.close();
		return names;
	}

	@Test
	public void opensListingContactsWithANumberBySortKey() {
		open();
		// Dave has no number and is not listed; the Zed rows follow Eve because "Z" sorts after
		// "E".
		assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Eve", "Zed 10"), names().subList(0, 5));
		assertTrue(shownBlocked("Alice"));
		assertFalse(shownBlocked("Bob"));
		assertTrue(shownBlocked("Eve"));
	}

	@Test
	public void tapMarksTheRowAndASecondTapDropsTheMark() {
		open();
		tap("Bob");
		assertTrue(shownBlocked("Bob"));
		tap("Alice");
		assertFalse(shownBlocked("Alice"));
		tap("Bob");
		assertFalse(shownBlocked("Bob"));
		// Taps change only the marks on screen: the provider still holds the starting Alice and
		// Eve even though Alice was unmarked.
		assertEquals(Arrays.asList("Alice", "Eve"), stored());
	}

	@Test
	public void backSavesTheMarksAndLeaves() {
		open();
		tap("Bob");
		tap("Alice");
		back();
		assertTrue(mActivity.isFinishing());
		// Back writes the marks, so Bob is added and Alice dropped; reopening reads them back from
		// the provider.
		assertEquals(Arrays.asList("Bob", "Eve"), stored());

		open();
		assertFalse(shownBlocked("Alice"));
		assertTrue(shownBlocked("Bob"));
	}

	@Test
	public void blockedListShowsWhoWillBeBlockedAndFlipsBack() {
		open();
		tap("Bob");
		tap("Alice");
		// Puts Eve, position 3 (after Alice, Bob and Carol), at the top, so the test can check the
		// position is kept across the flip.
		mList.setSelection(3);
		idle(100);
		choose(R.id.menu_blocked_list);
		assertEquals(Arrays.asList("Bob", "Eve"), names());
		assertTrue(shownBlocked("Bob"));
		assertTrue(shownBlocked("Eve"));
		// While the blocked list is shown, the same menu item offers the way back to all contacts.
		assertEquals(mActivity.getString(R.string.menu_all_contacts),
				menu().findItem(R.id.menu_blocked_list).getTitle().toString());

		choose(R.id.menu_blocked_list);
		assertEquals("Eve", names().get(0));
		// Back in the full list the earlier scroll position returns, so Eve at position 3 is the
		// first row again.
		assertEquals(3, mList.getFirstVisiblePosition());

		choose(R.id.menu_blocked_list);
		back();
		// Back from the blocked list only returns to the full list; the activity keeps running,
		// and the item's title turns back.
		assertFalse(mActivity.isFinishing());
		assertEquals(mActivity.getString(R.string.menu_blocked_list),
				menu().findItem(R.id.menu_blocked_list).getTitle().toString());
	}

	@Test
	public void tapInBlockedListUnmarksAndTheLastRowFlipsBack() {
		open();
		tap("Bob");
		choose(R.id.menu_blocked_list);
		tap("Bob");
		// In the blocked list a tap unmarks the contact and removes the row at once.
		assertEquals(Arrays.asList("Alice", "Eve"), names());
		tap("Alice");
		assertEquals(Arrays.asList("Eve"), names());
		tap("Eve");
		// Unmarking the last blocked row switches back to the full list, which starts again at
		// Alice.
		assertEquals("Alice", names().get(0));
		assertFalse(shownBlocked("Alice"));
		assertFalse(shownBlocked("Bob"));
		assertFalse(shownBlocked("Eve"));
		back();
		// The unmarks reach the provider on back, leaving nobody stored as blocked.
		assertEquals(Arrays.<String>asList(), stored());
	}

	@Test
	public void unblockAllClearsContactsSettingsAndMarks() {
		setting(R.string.settings_key_block_private, true);
		setting(R.string.settings_key_block_numbers, true);
		open();
		tap("Bob");
		choose(R.id.menu_blocked_list);
		choose(R.id.menu_unblock_all);
		// Unblock all writes to the provider at once, before any back, and also turns both
		// blocking settings off.
		assertEquals(Arrays.<String>asList(), stored());
		assertFalse(mPrefs.getBoolean(mActivity.getString(R.string.settings_key_block_private), true));
		assertFalse(mPrefs.getBoolean(mActivity.getString(R.string.settings_key_block_numbers), true));
		assertEquals("Alice", names().get(0));
		for (String name : names()) assertFalse(name, shownBlocked(name));
		back();
		assertEquals(Arrays.<String>asList(), stored());
	}

	@Test
	public void menuHidesBlockedListWhenNobodyWillBeBlocked() {
		open();
		assertTrue(menu().findItem(R.id.menu_blocked_list).isVisible());
		tap("Alice");
		assertTrue(menu().findItem(R.id.menu_blocked_list).isVisible());
		tap("Eve");
		// findItem gives null, so with no marks the two items are removed from the menu, not
		// merely hidden.
		assertNull(menu().findItem(R.id.menu_blocked_list));
		assertNull(menu().findItem(R.id.menu_unblock_all));
		tap("Bob");
		assertTrue(menu().findItem(R.id.menu_blocked_list).isVisible());
		assertTrue(menu().findItem(R.id.menu_unblock_all).isVisible());
		tap("Bob");
		setting(R.string.settings_key_block_numbers, true);
		assertNull(menu().findItem(R.id.menu_blocked_list));
		// With no marks but block-numbers on, the blocked list stays absent while unblock all is
		// offered again.
		assertTrue(menu().findItem(R.id.menu_unblock_all).isVisible());
	}

	@Test
	public void settingsSavesMarksAndStoresEachTickedBox() {
		open();
		tap("Bob");
		choose(R.id.menu_settings);
		// Opening settings saves the marks first, so tapped Bob is stored next to Alice and Eve.
		assertEquals(Arrays.asList("Alice", "Bob", "Eve"), stored());
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		ListView list = settings.getListView();
		// Clicks every row of the settings list once; each row's key must then read true, so every
		// row listed here must start unticked.
		for (int i = 0; i < list.getCount(); i++) list.performItemClick(null, i, i);
		for (int key : new int[] {R.string.settings_key_block_private, R.string.settings_key_block_numbers,
				R.string.settings_key_notify_blocked, R.string.settings_key_show_hint}) {
			assertTrue(mPrefs.getBoolean(mActivity.getString(key), false));
		}
	}

	@Test
	public void aboutSavesMarksAndShowsNameVersionAndCopyright() {
		open();
		tap("Alice");
		choose(R.id.menu_about);
		assertEquals(Arrays.asList("Eve"), stored());
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		List<String> texts = new ArrayList<String>();
		ViewGroup layout = about.findViewById(R.id.about_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView) texts.add(((TextView) layout.getChildAt(i)).getText().toString());
		}
		// Checks only direct TextView children of about_layout, and only that these three texts
		// are among them.
		assertTrue(texts.containsAll(Arrays.asList("BlackList", "Version 1.0", about.getString(R.string.about_copyright))));
	}

	@Test
	public void longPressShowsTheContact() {
		open();
		touch(row("Carol"), MotionEvent.ACTION_DOWN);
		// Holding the press for two seconds of looper time sets off the long press, which shows
		// the contact dialog.
		idle(2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Show contact", shadowOf(dialog).getAdapter().getItem(0).toString());
		shadowOf(dialog).clickOnItem(0);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The stub provider numbers contacts in the order added (Alice 1, Bob 2, Carol 3) and uses
		// the name as lookup key, hence id 3 and key "Carol".
		assertEquals(Contacts.getLookupUri(3, "Carol"), intent.getData());
		touch(row("Carol"), MotionEvent.ACTION_UP);
		// The release that ends a long press does not count as a tap, so Carol stays unmarked.
		assertFalse(shownBlocked("Carol"));
	}

	@Test
	public void photoReplacesThePlaceholderOnceLoaded() throws Exception {
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF1976D2);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Aaron sorts before Alice, so his row is on screen at open; the PNG goes into the stub's
		// data table and his photo id points to it.
		mContacts.add("Aaron", "555-0100", false, png.toByteArray());
		// Threads alive before open, so photoWorker can tell which thread the activity started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		open();
		awaitPhoto("Aaron");
		assertEquals(0xFF1976D2, pixel("Aaron"));
		// Bob has no photo, so his row keeps the placeholder's pixel.
		assertEquals(0xFF9E9E9E, pixel("Bob"));
		Thread worker = photoWorker(before);

		// The provider's query is synchronized, so the worker waits in its next photo query while
		// the full list's rows are queued and the two-row blocked list is shown. It must go on
		// loading photos afterwards, and end with the activity.
		synchronized (mContacts) {
			choose(R.id.menu_blocked_list);
			choose(R.id.menu_blocked_list);
			choose(R.id.menu_blocked_list);
		}
		// The fourth flip ends on the full list (blocked, full, blocked, full), so Aaron's row is
		// back and must get its photo once the lock is free.
		choose(R.id.menu_blocked_list);
		awaitPhoto("Aaron");
		assertEquals(0xFF1976D2, pixel("Aaron"));

		// After the activity is destroyed, the worker must finish within two seconds.
		mController.pause().stop().destroy();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	private void awaitPhoto(String name) throws InterruptedException {
		// Loads happen on another thread and reach the row through the main looper, so each round
		// sleeps in real time and then runs the looper; after about 100 rounds it gives up quietly
		// and the caller's assertion fails.
		for (int i = 0; i < 100 && pixel(name) != 0xFF1976D2; i++) {
			Thread.sleep(20);
			idle(20);
		}
	}

	/** The thread started since before that runs the adapter's photo loop. */
	private static Thread photoWorker(Set<Thread> before) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// Picked by a frame whose text contains "CustomAdapter.run", so the worker must be
			// inside that method when this is called.
			if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("CustomAdapter.run")) {
				return thread.getKey();
			}
		}
		throw new AssertionError("no photo worker");
	}

	/** The first pixel of the row's picture. */
	private int pixel(String name) {
		ImageView image = row(name).findViewById(R.id.contact_list_item_image);
		// Assumes the image is a BitmapDrawable; only the pixel at (0, 0) is compared.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void scrollHintShowsTheSecondVisibleNameWhileDraggingWhenOn() {
		setting(R.string.settings_key_show_hint, true);
		open();
		TextView hint = hint();
		drag();
		assertEquals(View.VISIBLE, hint.getVisibility());
		// The hint names the second visible row, child 1, not the top one.
		assertEquals(name(mList.getChildAt(1)), hint.getText().toString());
		touch(mList, MotionEvent.ACTION_UP);
		// After the finger lifts, five seconds of looper time are enough for the hint to be
		// hidden.
		idle(5000);
		assertEquals(View.INVISIBLE, hint.getVisibility());

		setting(R.string.settings_key_show_hint, false);
		// The setting change only shows in the activity after a pause and resume.
		mController.pause().resume();
		drag();
		assertEquals(View.INVISIBLE, hint.getVisibility());

		// The blocked list comes in mid-drag with one row, which has no second row to name.
		touch(mList, MotionEvent.ACTION_UP);
		setting(R.string.settings_key_show_hint, true);
		tap("Alice");
		mController.pause().resume();
		drag();
		choose(R.id.menu_blocked_list);
		// The drag above leaves a hint pending while the list shrinks to Eve alone, as Alice was
		// unmarked; the check is that the switch still completes.
		assertEquals(Arrays.asList("Eve"), names());
	}

	private TextView hint() {
		// The hint is its own window, so it is looked for among the views the window manager
		// holds, as the first TextView there.
		ShadowWindowManagerImpl windowManager = Shadow.extract(mActivity.getWindowManager());
		for (View view : windowManager.getViews()) {
			if (view instanceof TextView) return (TextView) view;
		}
		throw new AssertionError("no hint window");
	}

	private void drag() {
		long now = SystemClock.uptimeMillis();
		mList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
		// Starts at y 300 and moves up in 20-pixel steps: 280, 260 and so on to 120, nine moves,
		// with event times now+20 to now+180.
		for (int y = 280; y > 100; y -= 20) {
			mList.dispatchTouchEvent(MotionEvent.obtain(now, now + 300 - y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		idle(10);
	}

	@Test
	public void adBannerIsAddedBelowTheListAndStaysHidden() {
		open();
		ViewGroup parent = (ViewGroup) mList.getParent();
		// The banner is the last child of the list's parent; the stub AdView fails every load, and
		// the banner stays GONE.
		View banner = parent.getChildAt(parent.getChildCount() - 1);
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());
	}
}
