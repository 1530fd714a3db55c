/*
 * Non-cancelable dialog whose layout comes from setView. The OK, call-order and cancel buttons are
 * each optional, and all of them share one click handler. Every click closes the dialog first. OK
 * then starts CopyOfPickService for a result with request code 0, call-order opens About, and
 * cancel does nothing more.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MyDialog extends Dialog implements android.view.View.OnClickListener{
	private int view;
	private Context context;

	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	/**
	 * Must be called before the dialog is first shown, because onCreate inflates this resource id;
	 * left unset it stays 0.
	 */
	protected void setView(int view) {
		this.view = view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(view);
		setCancelable(false);
		// get OK button
		Button ok_button = (Button) findViewById(R.id.ok_btn);
		// A layout may hold any subset of the three buttons; missing ones are skipped.
		if(ok_button != null)
			ok_button.setOnClickListener(this);
		// get call order button
		Button call_order_button = (Button)findViewById(R.id.call_order_btn);
		if(call_order_button != null)
			call_order_button.setOnClickListener(this);
		// get cancel button
		Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
		if(cancel_btn != null){
			cancel_btn.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// cancel dialog window
		cancel();
		switch(v.getId()){
			case R.id.ok_btn:
				((Activity) context).startActivityForResult(new Intent(context, CopyOfPickService.class), 0); 
				break;
			case R.id.call_order_btn:
				context.startActivity(new Intent(context, About.class));
				break;
		}
	}

}
