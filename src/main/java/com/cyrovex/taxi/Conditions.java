/*
 * Lets the user toggle five ride options and hands them back as an int array in the "options"
 * extra, with 1 meaning on. The incoming array sets the initial checkmarks. The done button writes
 * the checkmarks into the same array and returns it with RESULT_OK. Back, from the title bar or
 * the hardware key, closes without setting a result.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

public class Conditions extends Activity implements OnClickListener {

	private int[] options;
	private Button done;
	private CheckedTextView[] parent;
	private CheckBox[] checks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conditions);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.options));
		
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		if(getIntent().getIntArrayExtra("options") != null){
			options = getIntent().getIntArrayExtra("options");
		} else{
			options = new int[5];
		}
		
		parent = new CheckedTextView[]{
				(CheckedTextView) findViewById(R.id.check1),
				(CheckedTextView) findViewById(R.id.check2),
				(CheckedTextView) findViewById(R.id.check3),
				(CheckedTextView) findViewById(R.id.check4),
				(CheckedTextView) findViewById(R.id.check5)};
		
		checks = new CheckBox[parent.length];
		for(int i = 0; i < parent.length; ++i){
			parent[i].setOnClickListener(this);
			// Only the value 1 counts as checked; 0, 2 or -1 all show unchecked.
			parent[i].setChecked(options[i] == 1 ? true : false);
		}
		
		done = (Button) findViewById(R.id.opt_ok);
		done.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(int i = 0; i < parent.length; ++i){
					// Each entry is reset to exactly 0 or 1 in the same array object. Entries past
					// index 4 in a longer array are left unchanged.
					options[i] = parent[i].isChecked() ? 1 : 0;
				}
				setResult(Activity.RESULT_OK, new Intent().putExtra("options", options));
				finish();
				overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}

	@Override
	public void onClick(View v) {
		// Every view other than back that reaches this listener is one of the five
		// CheckedTextViews, so each tap just flips its check.
		if(v.getId() != R.id.back){
			((CheckedTextView) v).setChecked(!((CheckedTextView) v).isChecked());
		} else{
			onBackPressed();
		}
	}
}
