/*
 * Edits a pickup address made of a street and a house number, and returns it to the caller as the
 * "where" string array. An incoming "where" array [street, house] prefills the form; an empty
 * house hides the house row and marks the address as not a street. Tapping the street row opens
 * StreetChoicer with request 1 when a Wi‑Fi or mobile network is up. Done copies non-empty options
 * into rec, puts the house text in rec[1] and returns rec. Delete resets the form to the
 * placeholder street.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class Where extends Activity implements android.view.View.OnClickListener{

	private TableRow row_house, where;
	private Button done, del;
	private EditText house;
	private TextView street_where;
	/**
	 * Prefill values [street, house]; cleared when the chooser opens or on delete, so only
	 * untouched prefill reaches rec.
	 */
	private String[] options;
	/**
	 * Result array, with the street at index 0 and the house at index 1.
	 */
	private String[] rec;
	private StreetChoicer choicer;
	/**
	 * False when the chosen place takes no house number, so validation passes with an empty house.
	 */
	private boolean isStreet = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.where);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.additional_title_bar);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.where));
		// set back button
		TextView back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		
		options = new String[]{
				"",
				""
		};
		rec = new String[3];
		
		street_where = (TextView)findViewById(R.id.text_where);
		where = (TableRow)findViewById(R.id.row1_where);
		house = (EditText)findViewById(R.id.house_where);
		row_house = (TableRow)findViewById(R.id.row_house_where);
		if(getIntent().getStringArrayExtra("where") != null){
			options = getIntent().getStringArrayExtra("where");
			street_where.setText(options[0]);
			house.setText(options[1]);
			// Requires the incoming extra to have at least two elements.
			if(options[1].length() == 0){
				isStreet = false;
				row_house.setVisibility(View.GONE);
			}else{
				isStreet = true;
				row_house.setVisibility(View.VISIBLE);
			}
		}
		
		
		// start new Activity for choice street from server
		where.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check connection 
				if(hasInetConnection()){
					startActivityForResult(new Intent(Where.this, StreetChoicer.class), 1);
					overridePendingTransition(R.anim.enter, R.anim.exit);
					// keep the street shown, for when the chooser returns none
					rec[0] = street_where.getText().toString();
					for(int i = 0; i < options.length; i++)
						options[i] = "";
				}else{
					Toast.makeText(Where.this, 
							getResources().getString(R.string.connection), 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		done = (Button)findViewById(R.id.where_done);
		del = (Button)findViewById(R.id.delete_where);
		
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(validate()){
					// The placeholder text means no street was chosen, so an empty street is
					// returned.
					if(street_where.getText().toString().equals(
							getResources().getString(R.string.street)))
						rec[0] = "";
					if(options != null)
						for(int i = 0; i < options.length; i++){
							// Only non-empty prefill values override rec, so a street from the
							// chooser is kept once options were cleared.
							if(options[i].length() > 0)
								rec[i] = options[i];
						}
					// The house field always supplies index 1, overriding any prefill.
					rec[1] = house.getText().toString();
					setResult(RESULT_OK , new Intent().putExtra("where", rec));
					finish();
					overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
				}else{
					Toast.makeText(Where.this, 
							getResources().getString(R.string.house_num_error), 
							Toast.LENGTH_LONG).show();
				}
			
			}
		});

		
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				street_where.setText(getResources().getString(R.string.street));
				house.setText("");
				row_house.setVisibility(View.VISIBLE);
				isStreet = true;
				for(int i = 0; i < options.length; i++)
					options[i] = "";
			}
		});
	}
	
	
	
	
	protected void streetChoiceDialog(){
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Keeps the house field, and with it the keyboard, from taking focus whenever the screen
		// returns.
		house.clearFocus();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the chooser was left with back, since it sets no result; the form then
		// stays unchanged.
		if(data != null){
			String[] street = data.getStringArrayExtra("street");
			// Boolean.valueOf is true only for "true", ignoring case, so an empty or null isStreet
			// hides the row; "false" also hides the row and clears the house.
			if(!Boolean.valueOf(street[1])){
				row_house.setVisibility(View.GONE);
				house.setText("");
				isStreet = false;
			}else{
				row_house.setVisibility(View.VISIBLE);
				isStreet = true;
			}
			// show the chosen street name if it is not empty
			if(!street[0].equals("")){
				street_where.setText(street[0]);
			}
			// set data to result array
			rec[0] = street[0];
		}
	}
	
	/**
	 * Passes, among its checks, when the house number is non-empty or isStreet is false.
	 */
	private boolean validate(){
		return street_where.getText().equals(getResources().getString(R.string.street)) 
				|| house.getText().length() != 0
				|| !isStreet;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
	}
	// check internet connection
 	private boolean hasInetConnection(){
 		ConnectivityManager connect = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
 		NetworkInfo net = connect.getActiveNetworkInfo();
 		// Only Wi‑Fi and mobile connections count; other connected types return false.
 		return net != null && net.isConnected() && 
 				(net.getTypeName().equalsIgnoreCase("wifi") ||
 						net.getTypeName().equalsIgnoreCase("mobile"));
 	}




	@Override
	public void onClick(View v) {
		// The title bar's back view is the only view given this listener, so any click here goes
		// back.
		onBackPressed();
	}
}
