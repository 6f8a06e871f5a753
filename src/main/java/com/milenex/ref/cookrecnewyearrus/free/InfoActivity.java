/*
 * Shows an about screen. onCreate builds HTML text from string resources plus the installed
 * version, and wires a right swipe to close the screen and a touch on the speech-service image to
 * open its site in a browser. onResume runs each time the screen returns: it reopens the
 * application's shared database if it reports closed, then applies the full-screen preference and
 * the background and text colors from MyApplication. It also picks a white or black image by theme
 * number.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Fed by gestureListener from every touch on the root layout; only its onFling result has an
	 * effect.
	 */
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	/**
	 * Swipe limits, in pixels and pixels per second, used by MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		MyApplication appState = ((MyApplication)getApplicationContext());
		if (!appState.getDB().isOpened()) {  
			appState.getDB().openDataBase();
		}
		Boolean fullScreen=sharedPreferences.getBoolean("showFullScreen",false);
		LinearLayout toplayout = (LinearLayout) findViewById(R.id.info_topLinearLayout);
		// Full screen hides the top bar layout as well as the status bar; turning it off restores
		// both.
		if (fullScreen) {
			toplayout.setVisibility(View.GONE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			toplayout.setVisibility(View.VISIBLE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setBackgroundDrawableResource(appState.getBackground());
		toplayout.setBackgroundResource(appState.getTopBackground());
		TextView tv1 = (TextView) findViewById(R.id.info_textViewHtml);
		tv1.setTextColor(this.getResources().getColor(appState.getTextColor()));
		TextView tv2 = (TextView) findViewById(R.id.textView1);
		tv2.setTextColor(this.getResources().getColor(appState.getTextColor()));
		ImageView isiv=((ImageView)findViewById(R.id.info_ispeechimg));
		String theme = sharedPreferences.getString("listTheme","2");
		// Theme defaults to "2". Themes 1, 2 and 7 use the white image and 3, 4, 5, 6 and 8 the
		// black one; any other number leaves the image as the layout set it.
		int themeid=Integer.valueOf(theme);
		switch (themeid) {
			case 1:
				isiv.setImageResource(R.drawable.ispeechwhite);
				break;
			case 2:
				isiv.setImageResource(R.drawable.ispeechwhite);
				break;			
			case 3:
				isiv.setImageResource(R.drawable.ispeechblack);
				break;
			case 4:
				isiv.setImageResource(R.drawable.ispeechblack);
				break;
			case 5:
				isiv.setImageResource(R.drawable.ispeechblack);
				break;
			case 6:
				isiv.setImageResource(R.drawable.ispeechblack);
				break;
			case 7:
				isiv.setImageResource(R.drawable.ispeechwhite);
				break;
			case 8:
				isiv.setImageResource(R.drawable.ispeechblack);
				break;			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info);
		TextView htmltv = (TextView) findViewById(R.id.info_textViewHtml);
		String versionName;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Integer versionNum = pinfo.versionCode;
			versionName = pinfo.versionName;
			String versionNumS = versionNum.toString();
			// Shows versionName and versionCode joined by a dot, e.g. "1.2" and 5 give "1.2.5";
			// falls back to "1.0" if the package lookup fails.
			versionName=versionName.concat(".").concat(versionNumS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName="1.0";
		}

		String s = getString(R.string.description) + "<br /><br />" +
		"Database version: " +  getString(R.string.version) + "<br />" +
		"Program version: " + versionName + "<br />" +
		getString(R.string.copyright);
		
		htmltv.setText(Html.fromHtml(s));
		TextView linktextView = (TextView) findViewById(R.id.info_textLinkHtml);
		linktextView.setText(Html.fromHtml("<a href=\"" 
				+ getString(R.string.link) + "\">"+ getString(R.string.visitwebsite) + "</a>"));
		Linkify.addLinks(linktextView, Linkify.ALL);
		
		TextView linktofulltextView = (TextView) findViewById(R.id.info_getFull);
		// The full-version link appears only when the isfree string is anything other than
		// "false".
		if (getString(R.string.isfree).equals("false")) {
			linktofulltextView.setVisibility(View.GONE);
		} else {
			linktofulltextView.setVisibility(View.VISIBLE);
			linktofulltextView.setText(Html.fromHtml("<a href=\"market://details?id=" 
				+ getString(R.string.linktofull) + "\">"+ getString(R.string.get_full_version) + "</a>"));
			linktofulltextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Both link views end up hidden, whatever the branch above set.
		linktofulltextView.setVisibility(View.GONE);
		linktextView.setVisibility(View.GONE);
		
		// Gesture detection
		gestureDetector = new GestureDetector(getBaseContext(), new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };      

		LinearLayout mainlo = (LinearLayout)findViewById(R.id.info_motherLayout);
		// The click listener does nothing itself, but setting it makes the layout clickable. The
		// layout then keeps receiving the move and up events after a down, which the gesture
		// detector needs to see a fling.
		mainlo.setOnClickListener(this);
		mainlo.setOnTouchListener(gestureListener);
		
		ImageView isiv=((ImageView)findViewById(R.id.info_ispeechimg));
		isiv.setOnTouchListener(new View.OnTouchListener () {
		     // Runs on every touch event on the image, not only a tap, and returns false so the
		     // event is not consumed.
		     public boolean onTouch(View e, MotionEvent event) {
		    	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ispeech.com"));
				 startActivity(browserIntent);
				 return false;
		     }
		});
	}

	@Override
	public void onClick(View arg0) {
		
	}
		
	/**
	 * Closes the activity on a left-to-right fling of more than 120 px horizontally at over 200
	 * px/s, with no more than 250 px of vertical drift. Example: a move from x 100 to x 300 with
	 * 40 px drift at 800 px/s finishes, while the same move right to left does nothing. Always
	 * returns false, and any exception is swallowed.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	InfoActivity.this.finish();
                }
            } catch (Exception e) {
            }
            return false;
        }

    };

}
