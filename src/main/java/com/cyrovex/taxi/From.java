/*
 * Edits the pickup address and returns it as a four-string "from" extra: street, house, entrance
 * and comments. The street is picked in StreetChoicer, which opens only when a wifi or mobile
 * connection is up; onActivityResult then shows it and stores it in rec[0]. When the returned flag
 * says the place is not a street, the house and entrance rows are hidden. validate then drops the
 * house-number rule. The incoming extra, when present, supplies the initial street and house.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class From extends Activity implements OnClickListener {

	private Button done;
	private TableRow from;
	private EditText house, entrance, comments;
	/**
	 * options holds the incoming [street, house] pair and is blanked once the user edits the
	 * street; rec is the result array.
	 */
	private String[]  options, rec;
	private TextView street_from;
	private Button del;
	private boolean isStreet = true;
	private TableRow row_house, row_entrance_from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.from);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.from));
		
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		options = new String[]{"", ""};
		rec = new String[4];
		
		del = (Button) findViewById(R.id.delete);
		street_from = (TextView) findViewById(R.id.text_from);
		from = (TableRow) findViewById(R.id.row1_from);
		house = (EditText) findViewById(R.id.house_from);
		entrance = (EditText) findViewById(R.id.entrance_from);
		comments = (EditText) findViewById(R.id.comments);
		row_house = (TableRow) findViewById(R.id.row_house_from);
		row_entrance_from = (TableRow) findViewById(R.id.row_entrance_from);
		
		if(getIntent().getStringArrayExtra("from") != null){
			options = getIntent().getStringArrayExtra("from");
			street_from.setText(options[0]);
			house.setText(options[1]);
			
			// An empty house number marks the stored place as a non-street location, so its house
			// and entrance rows start hidden.
			if(options[1].length() == 0){
				isStreet = false;
				row_house.setVisibility(View.GONE);
				row_entrance_from.setVisibility(View.GONE);
			} else{
				isStreet = true;
				row_house.setVisibility(View.VISIBLE);
				row_entrance_from.setVisibility(View.VISIBLE);
			}
		}
		
		
		from.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(hasInetConnection()){
					// onActivityResult ignores this request code and the result code, so any
					// returned intent is read as a street result.
					startActivityForResult(new Intent(From.this, StreetChoicer.class), 1);
					overridePendingTransition(R.anim.enter, R.anim.exit);

					// Clears the old street and house so that done uses rec[0], which
					// onActivityResult sets, instead of stale values. rec[0] keeps the street
					// shown, for when the chooser returns none.
					rec[0] = street_from.getText().toString();
					for(int i = 0; i < options.length; ++i){
						options[i] = "";
					}
				} else{
					Toast.makeText(From.this, getResources().getString(R.string.connection), Toast.LENGTH_SHORT).show();
				}
				
					
			}
		});
		
		done = (Button) findViewById(R.id.from_done);
		done.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(validate()){
					// The label still shows the placeholder, so no street was chosen and an empty
					// street is returned.
					if(street_from.getText().toString().equals(getResources().getString(R.string.street))){
						rec[0] = "";	
					} 
					if(options != null){
						for(int i = 0; i < options.length; ++i){
							// Non-empty incoming values override rec. After the chooser opens,
							// options is blank, so the chooser's rec[0] survives. rec[1] is then
							// overwritten from the house field anyway.
							if(options[i].length() > 0){
								rec[i] = options[i];
							}
						}
					}
					// House, entrance and comments always come from the fields, so they may be
					// empty strings.
					rec[1] = house.getText().toString();
					rec[2] = entrance.getText().toString();
					rec[3] = comments.getText().toString();
					setResult(Activity.RESULT_OK, new Intent().putExtra("from", rec));
					finish();
					overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
				} else{
					Toast.makeText(From.this, getResources().getString(R.string.house_num_error), Toast.LENGTH_LONG).show();
				}
			}
		});

		del.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets to the placeholder in street mode, with both rows shown, and blanks
				// options so that stale incoming values can't be returned.
				street_from.setText(getResources().getString(R.string.street));
				house.setText("");
				entrance.setText("");
				comments.setText("");
				
				
				row_house.setVisibility(View.VISIBLE);
				row_entrance_from.setVisibility(View.VISIBLE);
				
				isStreet = true;
				for(int i = 0; i < options.length; ++i){
					options[i] = "";
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Leaves none of the three fields focused whenever the screen comes back, including after
		// the street chooser closes.
		house.clearFocus();
		entrance.clearFocus();
		comments.clearFocus();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			// The array is [name, isStreet flag]. Boolean.valueOf treats anything but "true" (any
			// case) as false, so "false" or a null flag hides the house rows and clears them.
			String[] street = data.getStringArrayExtra("street");
			
			if(!Boolean.valueOf(street[1])){

				isStreet = false;
				house.setText("");
				entrance.setText("");

				row_house.setVisibility(View.GONE);
				row_entrance_from.setVisibility(View.GONE);
			} else {
				
				isStreet = true;
				row_house.setVisibility(View.VISIBLE);
				row_entrance_from.setVisibility(View.VISIBLE);
			}
			// An empty name leaves the label unchanged, but rec[0] still takes the empty value.
			if(!street[0].equals("")){
				street_from.setText(street[0]);
			}
			
			rec[0] = street[0];
		}
	}
	
	private boolean validate(){
		// Passes when the label text equals the placeholder, when a house number is typed, or when
		// the place is not a street. For example, a street with an empty house field fails and
		// shows the error toast.
		return (street_from.getText().equals(getResources().getString(R.string.street)) 
				||  (house.getText().length() != 0 || !isStreet))
				? true : false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}
	
	private boolean hasInetConnection(){
		ConnectivityManager connect = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connect.getActiveNetworkInfo();
		// Only connected networks typed "wifi" or "mobile" count; any other type returns false.
		return net != null && net.isConnected() && (net.getTypeName().equalsIgnoreCase("wifi") || net.getTypeName().equalsIgnoreCase("mobile"));
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
