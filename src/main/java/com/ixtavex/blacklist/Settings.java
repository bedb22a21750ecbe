/*
 * Shows the app's preference screen from the settings XML; PREF_FILENAME names the preferences
 * file that PhoneStateReceiver reads its blocking switches from.
 */
package com.ixtavex.blacklist;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {
	
	static final String PREF_FILENAME = "com.ixtavex.blacklist_preferences";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Allow the horizontal scroll bar
        getListView().setHorizontalScrollBarEnabled(true);
        addPreferencesFromResource(R.xml.settings);
	}
	
	

}
