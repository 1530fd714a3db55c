/*
 * Splash screen that plays a scale animation on the logo and reveals the app name when it ends.
 * After three seconds it opens MainActivity.
 */
package com.cyrovex.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class Title extends Activity implements Animation.AnimationListener{
	
	private TextView appName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.title);
		appName = (TextView)findViewById(R.id.app_name);
		// add animation on application logo
		ImageView logo = (ImageView)findViewById(R.id.logo);
		// The 3000 ms timer runs apart from the animation, so MainActivity opens on schedule
		// whether or not the animation has ended.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.logo_scale);
		animation.setAnimationListener(this);
		logo.startAnimation(animation);
		// delay time for starting activity
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startActivity(new Intent(Title.this, MainActivity.class));
				// finish removes the splash from the back stack, so back from MainActivity does
				// not return here.
				finish();
			}
		}, 3000);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The name is made visible only once the logo animation finishes.
		appName.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
}
