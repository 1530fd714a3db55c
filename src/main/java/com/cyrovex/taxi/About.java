/*
 * Shows details of the chosen taxi service, read as strings from the "data_info" shared
 * preferences that CopyOfPickService.saveData writes. The screen shows the name and city, plus one
 * call button for each stored key whose name contains "phone". All four support buttons and every
 * phone button share this activity as their click listener, and onClick routes on the view id.
 * Phone buttons have no matching case, so they fall to the default branch, which dials the
 * button's own text. Each action first logs a Parse analytics event.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class About extends Activity implements OnClickListener {

	private String[] number;
	private Map<String, String> service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		// init must run before any service.get call below, since service stays null until it does.
		init();
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.info));
		
		TextView serviceName = (TextView) findViewById(R.id.taxi_name);
		serviceName.setText(service.get("name"));
		
		TextView serviceCity = (TextView) findViewById(R.id.city);
		serviceCity.setText(service.get("city"));
		
		Button[] supportBtns = new Button[]{
				(Button) findViewById(R.id.send_email),
				(Button) findViewById(R.id.redirect),
				(Button) findViewById(R.id.rate),
				(Button) findViewById(R.id.support)};
		
		for(Button b : supportBtns){
			b.setOnClickListener(this);
		}
		
		LinearLayout container = (LinearLayout) findViewById(R.id.phone_container);
		
		Set<String> set = service.keySet();
		for(String key : set){
			// This is a substring test, so keys such as "phone" and "phone2" each add a button, in
			// whatever order the map's key set yields them.
			if(key.contains("phone")){
				LinearLayout v = (LinearLayout) View.inflate(this, R.layout.phone_view, null);
				// Relies on the phone_view layout keeping a Button as its first child; any other
				// view there makes this cast throw.
				Button b = (Button) v.getChildAt(0);
				b.setText(service.get(key));
				// These inflated buttons carry none of the four support ids, so their clicks reach
				// the default branch of onClick.
				b.setOnClickListener(this);
				container.addView(v);
			}
		}
		
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.send_email:
			// If the stored service has no email key, the click does nothing, and nothing is
			// logged.
			if(service.containsKey("email")){
				Map<String, String> dimen = new HashMap<String, String>();
				dimen.put("email", service.get("email"));
				ParseAnalytics.trackEventInBackground("INFO_EMAIL_TAXI", dimen);
				startMailActivity(intent, service.get("email"));
			}
			break;

		case R.id.redirect:
			if(service.containsKey("website")){
				Map<String, String> dimen = new HashMap<String, String>();
				dimen.put("website", service.get("website"));
				ParseAnalytics.trackEventInBackground("INFO_WEBSITE_TAXI", dimen);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(service.get("website")));
				startActivity(intent);
			}
			break;
		
		case R.id.rate:
			ParseAnalytics.trackEventInBackground("INFO_RATE");
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyrovex.taxi"));
			startActivity(intent);
			break;
			
		case R.id.support:
			ParseAnalytics.trackEventInBackground("INFO_EMAIL_SUPPORT");
			startMailActivity(intent, "support@taxi.example");
			break;
			
		// Only phone buttons reach this branch, so v is taken to be a Button. Its text is used
		// both as the analytics value and as the number: text "5551234" becomes the URI
		// "tel:5551234". ACTION_CALL dials straight away rather than opening the dialer.
		default:
			Map<String, String> dimen = new HashMap<String, String>();
			dimen.put("phone", ((Button) v).getText().toString());
			ParseAnalytics.trackEventInBackground("INFO_CALL_PHONE", dimen);
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ((Button) v).getText().toString()));
			startActivity(intent);
			break;
		}
	}

	/**
	 * A fresh ACTION_SENDTO mailto intent replaces the intent argument, so whatever the caller
	 * passes is ignored. The data string becomes the recipient address.
	 */
	private void startMailActivity(Intent intent, String data) {
		// This intent ONLY deal with email activities:
		 intent = new Intent(Intent.ACTION_SENDTO, 
		  Uri.fromParts( "mailto", data, null));
		 
		 // We do set an "optional":  Title
		 intent.putExtra(Intent.EXTRA_SUBJECT,"EXTRA_SUBJECT");
		 
		 // We do here a direct check: is there any activities pending to handle
		 // this Intent? If NO, nothing is started:
		 PackageManager packageManager = getPackageManager();
		 List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		 
		 // Without at least one matching app, startActivity would throw ActivityNotFoundException,
		 // so the click is dropped silently instead.
		 if(activities.size()>0)
		     startActivity(intent);
	}
	
	private void init() {
		SharedPreferences sp = getSharedPreferences("data_info", MODE_PRIVATE);
		// getAll returns values of any stored type; this cast assumes every entry is a String,
		// which holds because saveData writes each one with putString.
		service = (Map<String, String>) sp.getAll();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}
}
