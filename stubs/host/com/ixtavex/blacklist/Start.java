// The start: runs the app in Robolectric, the host here, as the README's start command does:
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
//       [-Dcontacts=FILE] [-Dsettings=KEY,KEY...] [-Dring=NUMBER|private]
// It fills the contacts stand-in from FILE (stubs/contacts.txt by default; a line a contact:
// name;number;blocked 0 or 1;photo file, number and photo may be empty), stores the named
// settings as if ticked on the Settings screen, opens the launcher activity and prints its rows,
// then, with -Dring, rings the app and prints what came of it.
package com.ixtavex.blacklist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EndCallShadow.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor settings = context.getSharedPreferences(Settings.PREF_FILENAME, 0).edit();
		for (String key : System.getProperty("settings", "").split(",")) {
			if (!key.isEmpty()) settings.putBoolean(key, true);
		}
		settings.commit();

		ContactsProvider contacts = ContactsProvider.register();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))) {
			String[] field = line.split(";", -1);
			if (field.length < 3) continue;
			byte[] photo = field.length > 3 && !field[3].isEmpty() ? Files.readAllBytes(Paths.get(field[3])) : null;
			contacts.add(field[0], field[1].isEmpty() ? null : field[1], field[2].equals("1"), photo);
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.main_list_view);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean blocked = row.findViewById(R.id.contact_list_item_blocked_text).getVisibility() == View.VISIBLE;
			System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText() + (blocked ? "  [blocked]" : ""));
		}

		String ring = System.getProperty("ring");
		if (ring == null) return;
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		if (!ring.equals("private")) ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, ring);
		context.sendBroadcast(ringing);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(EndCallShadow.callsEnded(context) > 0 ? "The call was ended." : "The call was not ended.");
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(PhoneStateReceiver.BLOCKED_NOTIFICATION);
		System.out.println(notification == null ? "No notification was posted."
				: "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
