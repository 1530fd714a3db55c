/*
 * Loads the enabled TaxiService records from Parse, sorted by city and then name, and shows them
 * as a fully expanded list grouped by city. The service whose dispatchingId matches the intent
 * extra is preselected. Picking a different entry logs an event, replaces all of "data_info" in
 * shared preferences with that entry's fields, and closes the screen. Indices into the cities list
 * and allData line up, so group i in the list is city i.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyOfPickService extends Activity implements OnClickListener {

	/**
	 * One inner list per city, in the same order as cities; each map holds one service's fields as
	 * strings plus "itemType".
	 */
	private ArrayList<ArrayList<Map<String, String>>> allData;
	private ArrayList<Map<String, String>> data;
	private ArrayList<Map<String, String>> cities;
	private ExpandableListView services;
	private ProgressBar loader;
	/**
	 * -1 means no service is preselected; set() tests currentItem against this.
	 */
	private int currentCity = -1;
	private int currentItem = -1;
	private String itemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pick_service_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.services_title));
		
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		loader = (ProgressBar) findViewById(R.id.loader);
		loader.setVisibility(View.VISIBLE);
		itemId = getIntent().getStringExtra("dispatchingId");
		allData = new ArrayList<ArrayList<Map<String, String>>>();
		data = new ArrayList<Map<String, String>>();
		cities = new ArrayList<Map<String, String>>();
		services = (ExpandableListView) findViewById(R.id.service_list);
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		ParseQuery<ParseObject> query = ParseQuery.getQuery("TaxiService");
		query.whereEqualTo("enabled", true);
		query.orderByAscending("city");
		query.addAscendingOrder("name");
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// On a query error no adapter is set, so the list stays empty, but the loader is
				// still hidden.
				if(e == null){
					parse(objects);
					set();
					
				}
				loader.setVisibility(View.GONE);
			}
		});
	}
	
	protected void parse(List<ParseObject> objects){
		Map<String, String> citySet = new HashMap<String, String>();
		for(ParseObject p : objects){
			Set<String> set = p.keySet();
			String city = p.getString("city");
			Map<String, String> m = new HashMap<String, String>();
			for(String s : set){
				m.put(s, p.get(s).toString());
			}
			
			// services arrive sorted by city, so a new city starts a new group
			if(citySet.size() == 0 || !citySet.get("name").equals(city)){
				citySet = new HashMap<String, String>();
				citySet.put("name", city);
				cities.add(citySet);
				if(data.size() > 0){
					allData.add(data);
				}
				data = new ArrayList<Map<String, String>>();
			}
			
			m.put("itemType", "item");
			data.add(m);
		}
		// Adds the last group, which the loop never reaches because no later city follows it.
		allData.add(data);
		
		for(int i = 0; i < allData.size(); ++i){
			for(int j = 0; j < allData.get(i).size(); ++j){
				// If several entries match the dispatchingId from the intent, the last one is
				// used. An entry without a dispatchingId matches none.
				if(itemId != null && itemId.equals(allData.get(i).get(j).get("dispatchingId"))){
					currentCity = i;
					currentItem = j;
				}
			}
		}
	}
	
	private void set(){
		// The cities maps feed the group headers and the allData lists feed the children; both
		// bind their "name" value to R.id.text.
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
				this, 
				cities, 
				R.layout.list_item_header,
				new String[] { "name" }, 
				new int[] { R.id.text },
				allData,
				R.layout.list_item,
				new String[] { "name" }, 
				new int[] { R.id.text });
		
		services.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				selectItem(groupPosition, childPosition);
				return true;
			}
		});
		
		services.setAdapter(adapter);
		
		for(int i = 0; i < adapter.getGroupCount(); ++i){
			services.expandGroup(i);
		}
		
		// Returning true consumes group clicks, so the groups expanded above can never be
		// collapsed.
		services.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		
		// Runs after setAdapter so that flat list positions exist for selectItem.
		if(currentItem >= 0){
			selectItem(currentCity, currentItem);
		}
	}
	
	protected void selectItem(int group, int child) {
		if (group != Long.MIN_VALUE && child != Long.MIN_VALUE) {
			// Turns a (group, child) pair into the flat row index that setItemChecked needs.
			int index = services.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
			services.expandGroup(group);
			services.setItemChecked(index, true);
		} 
		// The preselection call from set passes the stored indices, so it only highlights the row.
		// A tap on a different entry, for example (1, 0) while (0, 2) is stored, saves
		// allData[1][0] and leaves. A tap on the already selected entry does nothing more.
		if(child != currentItem || group != currentCity){
			currentItem = child;
			currentCity = group;
			saveData(allData.get(currentCity).get(currentItem));
			onBackPressed();
		}
	}

	private void saveData(Map<String, String> service) {
		Map<String, String> dimen = new HashMap<String, String>();
		dimen.put("name", service.get("name"));
		dimen.put("city", service.get("city"));
		ParseAnalytics.trackEventInBackground("CHOOSE_TAXI", dimen);
		SharedPreferences sp = getSharedPreferences("data_info", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Clearing first removes keys from the previous service, so About shows no stale "phone"
		// or "email" entries.
		ed.clear();
		Set<String> set = service.keySet();
		for(String s : set){
			ed.putString(s, service.get(s));
		}
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// About reads the new values.
		ed.apply();
	}

	@Override
	public void onBackPressed() {
		// Every exit reports RESULT_OK with an empty intent, whether or not a service was picked.
		setResult(Activity.RESULT_OK, new Intent());
		super.onBackPressed();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
