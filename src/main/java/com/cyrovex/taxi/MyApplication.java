/*
 * Sets up the Parse backend for the whole process. It turns on the local datastore and initializes
 * the client, then registers this device's installation and the "android" push channel on first
 * launch only. Finally it enables automatic anonymous users with a publicly readable default ACL.
 * A boolean in the private "settings" preferences file marks that registration was started, so
 * later launches skip it.
 */
package com.cyrovex.taxi;

import android.app.Application;
import android.content.SharedPreferences;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;

public class MyApplication extends Application{
	private final String APP_ID = "YOUR_PARSE_APP_ID";
	private final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	private final String SERVER = "https://parseapi.back4app.com";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The local datastore has to be enabled before Parse.initialize, which is why it comes
		// first.
		Parse.enableLocalDatastore(this);
		// The server URL can be overridden through the parse.server system property; otherwise
		// SERVER is used.
		Parse.initialize(
				new Parse.Configuration.Builder(this)
			    .applicationId(APP_ID)
			    .clientKey(CLIENT_KEY)  
			    .server(System.getProperty("parse.server", SERVER))
			    .build());
		// The flag is written right after the background save and subscribe are started, without
		// waiting for them to finish.
		if(!isInstallationSaved()){
			ParseInstallation.getCurrentInstallation().saveInBackground();
			ParsePush.subscribeInBackground("android");
			saveInstallation();
		}
		// enable automatic anonymous user
		ParseUser.enableAutomaticUser();
		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		// The true argument also gives the current user read and write access on objects created
		// with this default.
		ParseACL.setDefaultACL(defaultACL, true);
	}
	
	private boolean isInstallationSaved(){
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		return sp.getBoolean("installation", false);
	}
	private void saveInstallation(){
		SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("installation", true);
		ed.apply();
	}
}
