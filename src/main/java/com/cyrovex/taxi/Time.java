/*
 * Lets the user choose a pickup time on two cyclic wheels, hours 0–23 and minutes 0–59, preset
 * about ten minutes ahead of now. The chosen time goes back to the caller under the "time" extra.
 * Done returns the wheels formatted as hours:minutes, Soon returns an empty string, and back sets
 * no result. The scroll listeners share the wheelScrolled flag, so updateStatus runs once when a
 * drag ends rather than on every intermediate change.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import dies.support.lib.NumericWheelAdapter;
import dies.support.lib.OnWheelChangedListener;
import dies.support.lib.OnWheelScrollListener;
import dies.support.lib.WheelView;

import java.util.Calendar;

public class Time extends Activity implements android.view.View.OnClickListener{

	private Button soon, done;
	private WheelView[] timePicker;
	/**
	 * True while a wheel is being dragged; it suppresses updateStatus in the change listener.
	 */
	private boolean wheelScrolled = false;
	private boolean isRound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.time);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// set title
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.time));
		// set back button
		TextView back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(this);
		// get time wheels
		timePicker = new WheelView[]{
			getWheel(R.id.tab1),
			getWheel(R.id.tab2)
		};
		
		// Index 0 becomes the hour wheel and index 1 the minute wheel; see initWheel.
		for(int i = 0; i < timePicker.length; i++){
			initWheel(timePicker[i], i);
		}
		
		// These must run after initWheel, which first sets each wheel to its own index.
		setHour();
		setMinute();
		// set buttons
		soon = (Button)findViewById(R.id.soon);
		soon.setOnClickListener(this);
		done = (Button)findViewById(R.id.time_set);
		done.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				// exit activity
				onBackPressed();
				break;
			case R.id.soon:
				// Returns an empty time string instead of a formatted one.
				setResult(RESULT_OK, new Intent().putExtra("time", ""));
				finish();
				overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
				break;
			case R.id.time_set:
				setResult(RESULT_OK, new Intent().putExtra("time", getTime()));
				finish();
				overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
				break;
		}
	}
	
	private String getTime(){
		// The hour is unpadded and the minute is padded to two digits: 9 and 5 give "9:05".
		return String.format("%d:%02d", getHour(), getMinute());
	}
	
	private int getHour(){
		return timePicker[0].getCurrentItem();
	}
	private int getMinute(){
		return timePicker[1].getCurrentItem();
	}
	
	private void setHour(){
		// Rolls over to the next hour when the current minute is 50 or more, matching the
		// ten-minute offset in setMinute; at 14:35 the wheels show 14 and 45.
		timePicker[0].setCurrentItem(Calendar.getInstance().get(Calendar.MINUTE) >= 50 
				? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1 
				:Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	}
	private void setMinute(){
		timePicker[1].setCurrentItem(Calendar.getInstance().get(Calendar.MINUTE) + 10);
	}
	
	private void initWheel(final WheelView wheel, int item){
		// Even indexes get the 0–23 range and odd ones 0–59.
		int maxValue = item % 2 == 0 ? 23 : 59;
		wheel.setViewAdapter(new NumericWheelAdapter(this, 0, maxValue));
		wheel.setCurrentItem(item);
		wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changes during a drag are ignored; onScrollingFinished calls updateStatus once
				// at the end.
				if(!Time.this.wheelScrolled)
					updateStatus();
			}
		});
		
		wheel.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolled = true;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolled = false;
				updateStatus();
			}
		});
		
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	
	/**
	 * Empty hook called when a wheel settles; a subclass may override it.
	 */
	protected void updateStatus(){}
	
	private WheelView getWheel(int id){
		return (WheelView)findViewById(id);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}
}
