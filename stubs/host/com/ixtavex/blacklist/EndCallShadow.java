// Stand-in for the host's telecom service: Robolectric's own answers endCall() with false and keeps
// no record, so this one ends the ringing call and counts each call it ends.
package com.ixtavex.blacklist;

import android.content.Context;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class EndCallShadow extends ShadowTelecomManager {
	int mCallsEnded;

	/** The calls ended through the context's telecom service. */
	static int callsEnded(Context context) {
		EndCallShadow shadow = Shadow.extract(context.getSystemService(Context.TELECOM_SERVICE));
		return shadow.mCallsEnded;
	}

	@Implementation
	@Override
	public boolean endCall() {
		mCallsEnded++;
		// Returns true even when no call is ringing; the real service then returns false.
		return true;
	}
}
