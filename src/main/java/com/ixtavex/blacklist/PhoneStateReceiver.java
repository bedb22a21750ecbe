/*
 * Reacts to phone-state broadcasts: when the state is ringing, it reads the incoming number and
 * uses three boolean preferences to decide whether to end the call and post a notification. A
 * missing number counts as a private caller, and a number with no matching contact counts as
 * unrecognized. onReceive stores mContext and mTelephonyManager on every broadcast, and
 * endCallIfNeeded, endCall and notify then read them, so these helpers only work after onReceive
 * has set them.
 */
package com.ixtavex.blacklist;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
	/**
	 * This is a fixed notification id, so each new blocked-call notification replaces the previous
	 * one instead of adding another.
	 */
	static final int BLOCKED_NOTIFICATION = 1; 
	private TelephonyManager mTelephonyManager = null;
	private Context mContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is replaced on every broadcast, so the helpers always use the one from the
		// current broadcast.
		mContext = context;
		mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		
		// Only the ringing state is handled; any other state leaves the call alone.
		if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			endCallIfNeeded(number);
		}			
		
	}
	
	private void endCallIfNeeded(String number) {
		
		// Without the fields set by onReceive, neither the lookup nor ending the call can run.
		if(mTelephonyManager == null || mContext == null) {
			return;
		}
		
		Resources res = this.mContext.getResources();
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.PREF_FILENAME, Context.MODE_PRIVATE);
		
		// Each switch defaults to false when its key was never saved, so nothing is blocked or
		// notified until the user turns it on.
		boolean blockPrivateCallers = prefs.getBoolean(
				res.getString(R.string.settings_key_block_private), Boolean.FALSE);
		boolean blockUnrecognizedNumbers = prefs.getBoolean(
				res.getString(R.string.settings_key_block_numbers), Boolean.FALSE);
		boolean notificationWanted = prefs.getBoolean(
				res.getString(R.string.settings_key_notify_blocked), Boolean.FALSE);
		
		
		// A null number means a private caller; with private blocking off it matches neither
		// branch, and the call rings through.
		if(blockPrivateCallers && number == null) {
			endCall();
			
			if(notificationWanted) {
				notify(res.getString(R.string.private_num));
			}
		}
		
		else if(number != null) {
			String[] PHONES_PROJECTION = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME, 
				ContactsContract.Contacts.SEND_TO_VOICEMAIL	};				
			
			Cursor contacts = null;
		
			try{
				// The number is URI-encoded before it is appended, so characters such as + or #
				// stay inside the lookup path.
				contacts = mContext.getContentResolver().query(
							Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
								     Uri.encode(number)), 
								     PHONES_PROJECTION, null, null, null);
					
				 if(contacts != null) {
					 //No contact -> number not in list
					if(contacts.getCount() == 0) {
						// A number that matches a contact is never ended here, even when
						// unrecognized-number blocking is on.
						if(blockUnrecognizedNumbers) { 
							endCall();
							if(notificationWanted) {
								notify(number);
							}
							
						}
					}		
					
					else if(notificationWanted) {
						//Known contact: notify if it is sent to voicemail
						contacts.moveToFirst();
						if(contacts.getInt(contacts.getColumnIndex(
								ContactsContract.Contacts.SEND_TO_VOICEMAIL)) == 1) {
							notify(contacts.getString(contacts.getColumnIndex(
									ContactsContract.Contacts.DISPLAY_NAME)));
						}
					}
					 
				 } //if contacts != null
				}//try
			
			finally {
				// Closing in finally releases the cursor even when reading a column throws.
				if(contacts != null) {
					contacts.close();
				}
			}
				
		}//else
	}
	
	
	/*	End the ringing call through the host's TelecomManager.
	 */
	private void endCall() {
		TelecomManager telecomManager =
				(TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
		// The call is ended through the telecom service, and the boolean it returns is ignored.
		telecomManager.endCall();
	}
	
	private void notify(String id) {
		NotificationManager notificationManager = 
				(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Resources res = mContext.getResources();
		Notification notification = new Notification(R.drawable.ic_blocked, 
					res.getString(R.string.blocked_ticker), System.currentTimeMillis());
		
		//Open the main activity when the notification is tapped
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setComponent(new ComponentName(mContext, BlackListActivity.class));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                	Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                	Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
		// each notification.
		PendingIntent intentContent = PendingIntent.getActivity(
				mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The blocked_content string is a format with one placeholder, filled with the number, the
		// contact name or the private-caller label.
		notification.setLatestEventInfo(mContext, res.getString(R.string.app_name), 
				String.format(res.getString(R.string.blocked_content), id), intentContent);
		
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |=  Notification.FLAG_AUTO_CANCEL;
		
		notificationManager.notify(BLOCKED_NOTIFICATION, notification);
	}

}
