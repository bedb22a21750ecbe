/*
 * Checks how the app reacts to phone-state broadcasts. Each test stores settings, broadcasts a
 * state with an optional incoming number, and runs the main looper so the receiver acts. It then
 * reads how many calls EndCallShadow ended and the text of the blocked-call notification. Alice
 * (555-0101) is stored as blocked and Bob (555-0102) is not.
 */
package com.ixtavex.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EndCallShadow.class)
public class PhoneStateReceiverTest {
	private Application mApp;
	private ShadowNotificationManager mNotifications;

	@Before
	public void addContacts() {
		mApp = RuntimeEnvironment.getApplication();
		mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		ContactsProvider contacts = ContactsProvider.register();
		contacts.add("Alice", "555-0101", true, null);
		contacts.add("Bob", "555-0102", false, null);
	}

	private void settings(int... keys) {
		for (int key : keys) {
			// Only ever turns keys on, and each call adds to earlier ones, which the second half
			// of unknownNumberIsEndedAndNotifiedOnlyWhenAsked relies on.
			mApp.getSharedPreferences(Settings.PREF_FILENAME, 0).edit().putBoolean(mApp.getString(key), true).commit();
		}
	}

	private void ring(String state, String number) {
		mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// The broadcast is only delivered when the main looper runs, so this idle makes the
		// receiver act before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String notified() {
		Notification notification = mNotifications.getNotification(PhoneStateReceiver.BLOCKED_NOTIFICATION);
		// Null when nothing is posted under the blocked-call id, or when it was cancelled.
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void privateCallerIsEndedAndNotified() {
		settings(R.string.settings_key_block_private, R.string.settings_key_notify_blocked);
		// A private caller is one with no incoming-number extra at all.
		ring(TelephonyManager.EXTRA_STATE_RINGING, null);
		assertEquals(1, EndCallShadow.callsEnded(mApp));
		Notification notification = mNotifications.getNotification(PhoneStateReceiver.BLOCKED_NOTIFICATION);
		assertEquals(R.drawable.ic_blocked, notification.icon);
		assertEquals("Call blocked", notification.tickerText.toString());
		assertEquals("BlackList", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Blocked a call from a private number", notified());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public void unknownNumberIsEndedAndNotifiedOnlyWhenAsked() {
		settings(R.string.settings_key_block_numbers);
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-9999");
		assertEquals(1, EndCallShadow.callsEnded(mApp));
		// Block-numbers alone ends a call from a number that is not in the contacts, but posts
		// nothing without the notify setting.
		assertNull(notified());

		settings(R.string.settings_key_notify_blocked);
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-9999");
		// The count is never reset, so the second ended call makes it 2.
		assertEquals(2, EndCallShadow.callsEnded(mApp));
		assertEquals("Blocked a call from 555-9999", notified());
	}

	@Test
	public void blockedContactIsNotifiedButNotEnded() {
		settings(R.string.settings_key_block_private, R.string.settings_key_block_numbers,
				R.string.settings_key_notify_blocked);
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-0102");
		// Bob is a stored contact and not blocked, so even with both blocking settings on his call
		// is left alone.
		assertNull(notified());
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-0101");
		assertEquals("Blocked a call from Alice", notified());
		// Alice is marked blocked: the receiver names her in the notification but ends no call
		// itself, so the count stays 0.
		assertEquals(0, EndCallShadow.callsEnded(mApp));
	}

	@Test
	public void tappingTheNotificationOpensTheListWhichCancelsIt() {
		settings(R.string.settings_key_block_private, R.string.settings_key_notify_blocked);
		ring(TelephonyManager.EXTRA_STATE_RINGING, null);
		Intent intent = shadowOf(mNotifications.getNotification(PhoneStateReceiver.BLOCKED_NOTIFICATION)
				.contentIntent).getSavedIntent();
		assertEquals(BlackListActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(BlackListActivity.class, intent).setup();
		// Opening the list from the notification's intent cancels that notification.
		assertNull(notified());
	}

	@Test
	public void otherStatesAndDefaultSettingsDoNothing() {
		ring(TelephonyManager.EXTRA_STATE_RINGING, null);
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-9999");
		// With every setting at its default, none of the three callers is ended or notified.
		ring(TelephonyManager.EXTRA_STATE_RINGING, "555-0101");
		settings(R.string.settings_key_block_private, R.string.settings_key_block_numbers,
				R.string.settings_key_notify_blocked);
		ring(TelephonyManager.EXTRA_STATE_IDLE, null);
		// With all settings on, only the ringing state counts: idle and off-hook broadcasts end
		// nothing, even for an unknown number.
		ring(TelephonyManager.EXTRA_STATE_OFFHOOK, "555-9999");
		assertEquals(0, EndCallShadow.callsEnded(mApp));
		assertNull(notified());
	}
}
