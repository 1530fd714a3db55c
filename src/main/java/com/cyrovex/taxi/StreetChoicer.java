/*
 * Street picker that queries an autocomplete web service as the user types and returns the picked
 * street to its caller. Each edit of two or more characters runs a GET on a worker thread through
 * getConnection. The reply holds one suggestion per line; it becomes an adapter and is passed back
 * to the UI thread through the handler, which shows the drop-down or the error layout. Picking an
 * item sends a second request, and the typed text is returned with that reply's isStreet field
 * under the "street" extra. Network failures are only printed, so the screen stays as it was.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StreetChoicer extends Activity implements TextWatcher, AdapterView.OnItemClickListener, android.view.View.OnClickListener{
	
	private String url = "http://widget.evos.in.ua/Handlers/AutoComplete.ashx";
	/**
	 * Sent as the Referer header on every request; it embeds MainActivity.dispatchingId as read
	 * when this activity is constructed.
	 */
	private String referer = "http://widget.evos.in.ua/?dispatchingID=" + MainActivity.dispatchingId;
	private AutoCompleteTextView complete;
	private ArrayAdapter<String> adapter;
	/**
	 * Recreated on each text change on the UI thread, so it is bound to the main looper; worker
	 * threads post their results to it.
	 */
	private Handler handler;
	/**
	 * isStreet holds the raw isStreet string from the second reply, or null until a reply has been
	 * parsed.
	 */
	private String streetName, isStreet;
	// add error layout
	private LinearLayout error;
	// - constants
	private final int ERROR = 0, RESULT_OK = 1, CHECKED = 2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.choicer_theme);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// set title
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.street));
		// set back button
		TextView back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		complete = (AutoCompleteTextView)findViewById(R.id.complete);
		complete.addTextChangedListener(this);
		complete.setOnItemClickListener(this);
		error = (LinearLayout)findViewById(R.id.error);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
		final String query = String.valueOf(s);
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case ERROR:
						error.setVisibility(View.VISIBLE);
						break;
					// Runs on the UI thread, so the adapter built by the worker thread is attached
					// here rather than where it was created.
					case RESULT_OK:
						if(error.getVisibility() == View.VISIBLE)
							error.setVisibility(View.INVISIBLE);
						complete.setAdapter(adapter);
						complete.showDropDown();
						break;
					case CHECKED:
						// The result is [typed text, isStreet]; Where reads element 1 as a boolean
						// string.
						String[] streetData = new String[]{complete.getText().toString(), isStreet};
						setResult(RESULT_OK, new Intent().putExtra("street", streetData));
						// hide keyboard
						try{
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}catch(Exception e){
							
						}
						finish();
						overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
				}
			}
		};
		
		// One character sends no request: typing "K" waits, and "Ki" queries.
		if(query.length() > 1){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Map<String, String> data = new HashMap<String, String>();
					data.put("limit", "100");
					data.put("timestamp", "1384528468837");
					data.put("dispatchingID", MainActivity.dispatchingId);
					data.put("q", query);
					getConnection(data, 0);
				}
			}).start();
		}
	}
	
	
	/**
	 * code selects the reply parser, 0 for suggestions and anything else for the street check.
	 * Parameters are appended unencoded in HashMap iteration order, with "&" only between pairs,
	 * so four entries give three separators.
	 */
	private void getConnection(Map<String, String> data, int code){
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(url).append("?");
		int index = 0;
		for(String key : data.keySet()){
			stringBuilder.append(String.format("%s=%s", key, data.get(key)));
			if(index < data.size() - 1)
				stringBuilder.append("&");
			index++;
		}
		OkHttpClient okHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
			.url(new String(stringBuilder.toString().getBytes(Charset.forName("utf-8"))))
			.addHeader("Referer", referer)
			.build();
		try {
			// execute blocks, which is why callers run this on a worker thread; on IOException
			// nothing is sent to the handler.
			Response response = okHttpClient.newCall(request).execute();
			String result = response.body().string();
			if(code == 0){
				setCompleteList(result);
			}else{
				setCheckStreet(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Splits the body into lines. A reply that is exactly one line equal to the R.string.error
	 * text shows the error layout instead. Any other reply, including an empty one, becomes the
	 * new adapter.
	 */
	private void setCompleteList(String string){
		ArrayList<String> strings = new ArrayList<String>();
		Scanner reader = new Scanner(string);
		while(reader.hasNextLine()){
			String str = reader.nextLine();
			strings.add(str);
		}
		
		if(strings.size() == 1 && strings.get(0).equals(getResources().getString(R.string.error))){
			handler.sendEmptyMessage(ERROR);
			strings.remove(0);
		}else{
			adapter = new ArrayAdapter<String>(this, R.layout.drop_down, R.id.item, strings);
			handler.sendEmptyMessage(RESULT_OK);
		}
	}

	private void setCheckStreet(String string) {
		try {
			JSONObject object = new JSONObject(string);
			// optString gives an empty string when the key is missing; if parsing throws, isStreet
			// keeps its previous value.
			isStreet = object.optString("isStreet");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// CHECKED is sent even after a parse error, so the activity still returns a result and
		// finishes.
		handler.sendEmptyMessage(CHECKED);
	}
	
	/**
	 *  method for the second request to control address find success or fail
	 */
	private void setResult() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("lpIndex", "0");
				data.put("streetName", complete.getText().toString());
				getConnection(data, 1);
			}
		}).start();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// if find return result
		setResult();
	}
	
	
	/**
	 * super.onBackPressed already finishes; the reverse slide transition follows. No result is
	 * set, so the caller receives null data.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}
	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
