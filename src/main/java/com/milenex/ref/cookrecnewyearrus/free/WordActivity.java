/*
 * Shows one dictionary entry: the word in a header text view and its article HTML in a WebView,
 * with buttons to speak it, toggle it in favorites and jump to a word picked inside the article.
 * onCreate reads the entry from intent extras and sets up ads, buttons and swipe detection.
 * onResume applies preferences (fullscreen, font size, zoom, colors) and loads the article, so the
 * page is redrawn on every return. The entry state lives in the fields descrhtml, word, caseword,
 * direction and dict_id, which swipes, the locate button and the favorites actions all read and
 * replace, while prevposition ties the entry to a position in the application's id list. The
 * shared database from MyApplication is closed in onPause and onDestroy and reopened in onResume
 * when it is not open.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

/**
 * Implements OnClickListener so several views can register the activity itself; its onClick does
 * nothing.
 */
public class WordActivity extends Activity implements View.OnClickListener{
	/**
	 * Raw article HTML for the current entry; readyhtml holds the result of
	 * appState.prepareArticle on it, and that is what the WebView loads.
	 */
	String descrhtml;
	String caseword;
	String word;
	/**
	 * direction selects the voice type and is stored with history and favorites; dict_id keys
	 * every favorite lookup, and a value of 0 makes the favorites button do nothing.
	 */
	Integer direction;
	Integer dict_id;
	Boolean cameFromWidget;
	/**
	 * Index of the current entry in the application's id list; -1 means there is no list position,
	 * which makes both swipe handlers do nothing.
	 */
	Integer prevposition=-1;
	String readyhtml;
	/**
	 * Last word sent from the article's script through JsInterface.findword, read by the locate
	 * button.
	 */
	String wordtolocate;
	Context _context;
	
	static final int OFFER_FULL_VERSION_TRANSLATIONS_COUNT = 100;
	
	/**
	 * Fling thresholds in pixels and pixels per second: a swipe needs more than 120 px of
	 * horizontal travel, more than 200 px/s of horizontal speed and at most 250 px of vertical
	 * drift.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	View.OnTouchListener gestureListener;
	private GestureDetector gestureDetector;
	
    private AdView adView;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//retrieve intent and context
    	super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.word);
        
        //get contex
 		_context = getApplicationContext();
        
 		//switch searchword off
 		FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
		// The locate bar starts hidden; JsInterface.findword slides it in when the page reports a
		// word.
		wordfind.setVisibility(View.GONE);
      
		//AdMob
		//get adviewlayout
		LinearLayout adlayout = (LinearLayout)findViewById(R.id.word_AdLinearLayout);
		//hide it
		if (CountTranslationsAndOfferFull()) {
			//counteroff
			adlayout.setVisibility(LinearLayout.GONE);	
		} else {
			// Ads are shown only when the isfree string is anything other than "false" and the
			// active network is not roaming; with no active network isRoaming returns false, so
			// ads are still requested.
			if (!(getString(R.string.isfree).equals("false")) && !isRoaming(_context)) {
		        //create banner for admob
		        adlayout.setVisibility(LinearLayout.VISIBLE);
		        AdSize banner_size = AdSize.BANNER;
		        // Masking screenLayout isolates the size class: xlarge gets a leaderboard, large
		        // an IAB banner, and every other size keeps the standard banner.
		        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		        	banner_size=AdSize.IAB_LEADERBOARD;
		        }
		        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		        	banner_size=AdSize.IAB_BANNER;
		        }
		        //create banner
		        adView = new AdView(this, banner_size, getString(R.string.admob_publisher_id));
		        //add to layout
		        adlayout.addView(adView);
		        //request ad
		        AdRequest adRequest = new AdRequest();
		        adView.loadAd(adRequest);
	        } else {
	        	adlayout.setVisibility(LinearLayout.GONE);	
	        }
			
		}
		
        //getting context
        MyApplication appState = ((MyApplication)getApplicationContext());
        //get data
        Bundle b = getIntent().getExtras();
        //retrieve data
        descrhtml = b.get("descrhtml").toString();
        // The three string extras must be present, since Bundle.get returns null for a missing key
        // and toString would then throw; the int and boolean extras default to 0 and false.
        caseword = b.get("caseword").toString();
        word = b.get("word").toString();
        direction  = b.getInt("direction");
        dict_id = b.getInt("dictid");
        cameFromWidget =b.getBoolean("camefromwidget");
        
        //setting prevposition
        prevposition = appState.getListPosition();
        //adding to history if being used as widget
        if (cameFromWidget) {
        	// Opening from the widget bypasses the list screen, so the entry is recorded in
        	// history here; swipes are also ignored for this case in MyGestureDetector.
        	appState.getDB().SetHistoryItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());
        }
        
        
        //Voice
        //check voice and hide
        String voiceType = appState.getVoiceType(direction);
        Button speechbutton = (Button) findViewById(R.id.word_SpeechButton);
        // A voice type of "none" for the current direction hides the speak button; the same check
        // repeats wherever the entry changes.
        if(voiceType.equals("none")){
        	speechbutton.setVisibility(Button.GONE);
        } else {
        	speechbutton.setVisibility(Button.VISIBLE);
        }
        
        //get textviews
        TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);
    	//adjust size of word
        if (caseword.length()>80) {
	        // Captions longer than 80 characters are cut to the first 70 plus an ellipsis, so a
	        // 95-character caseword shows 73 characters, while one of exactly 80 shows in full.
	        wordtv.setText(caseword.substring(0,70).concat("..."));
        } else {
        	wordtv.setText(caseword);
        }
       
        //check and setfavorite
  		Button addtofavbutton = (Button) findViewById(R.id.word_AddFavButton);
  		// The favorite icon reflects the database state for dict_id at creation; each later entry
  		// change queries it again.
  		if (appState.getDB().IsInFavorites(dict_id).equals(true)){
			addtofavbutton.setBackgroundResource(R.drawable.favorites);
		} else{
			addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		}
  		
     	
        //get webviewtv
        JsInterface jsInterface = new JsInterface();
        WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
        webtv.getSettings().setJavaScriptEnabled(true);
	    // Page scripts reach JsInterface through the global name android, which only works because
	    // JavaScript is enabled on the line above.
	    webtv.addJavascriptInterface(jsInterface, "android");
        
        // Gesture detection
        gestureDetector = new GestureDetector(_context,new MyGestureDetector());
        // Returns true only when the detector reports the event consumed; onFling returns false on
        // every path, so a swipe does not mark the event as handled.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
        		
        LinearLayout mainlo = (LinearLayout) findViewById(R.id.word_motherLayout);
      
        // These views all register the activity's empty onClick and the gesture listener, so a
        // swipe is detected wherever it starts; setOnClickListener replaces earlier listeners, so
        // the speech and favorite buttons get their own handlers below.
        mainlo.setOnClickListener(this);
        mainlo.setOnTouchListener(gestureListener);
        addtofavbutton.setOnClickListener(this);
        addtofavbutton.setOnTouchListener(gestureListener);
        speechbutton.setOnClickListener(this);
        speechbutton.setOnTouchListener(gestureListener);
        webtv.setOnClickListener(this);
        webtv.setOnTouchListener(gestureListener);
             
        
        //setonclick for speaker
        speechbutton.setOnClickListener(new Button.OnClickListener() {
        	// Speaking needs a live network check first; the engine is built again on each tap
        	// with the voice type for the current direction.
        	public void onClick(View v) {
        		//check internet connection
    	        if (checkInternetConnection(_context)) {
        			//get context
        	        MyApplication appState = ((MyApplication)getApplicationContext());
        			//get speechsynthesis fields
        	        String voiceType = appState.getVoiceType(direction);
        	        // prepareTTSEngine returns null when the API key is rejected, after already
        	        // showing its own error toast.
        	        SpeechSynthesis synth = prepareTTSEngine(voiceType);
        	        
        	        if (synth!=null){
	        	        
	        	        try {
							// Speaks word, not caseword; a busy engine or a lost connection is
							// reported by toast instead of ending the tap with an exception.
							synth.speak(word);
						} catch (BusyException e) {
							e.printStackTrace();
							Toast.makeText(_context,getString(R.string.err_sdkbusy),Toast.LENGTH_LONG).show();
						} catch (NoNetworkException e) {
							Toast.makeText(_context,getString(R.string.no_internet_connection),Toast.LENGTH_LONG).show();
						}
        	        }
	        	        else  Toast.makeText(_context,getString(R.string.ttsnotinit),Toast.LENGTH_LONG).show();
		        } else {
		        	Toast.makeText(_context,getString(R.string.no_internet_connection),Toast.LENGTH_LONG).show();    	        	
		        }
        	}
        });
        
        //setonclick for addtofavorites button
        addtofavbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Entries with dict_id 0 are never toggled; otherwise the button flips membership
				// and swaps the icon and toast to match the new state.
				if (!dict_id.equals(0)) {
					MyApplication appState = ((MyApplication)getApplicationContext());
					Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					if (isinfav.equals(true)){
						//removing from favorites
						appState.getDB().RemoveWordFromFavorite(dict_id);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav),
								  Toast.LENGTH_SHORT).show();
						addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					} else{
						appState.getDB().SetFavoriteItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());
						  Toast.makeText(getApplicationContext(), getText(R.string.addedtofav),
								  Toast.LENGTH_SHORT).show();
						  addtofavbutton.setBackgroundResource(R.drawable.favorites);
					}
				}
			}
		});
        
        //open market page of the full version
        Button getfullbutton = (Button) findViewById(R.id.word_ButtonGetFull);
		getfullbutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
		        // Opens the store page for the package named by the linktofull string through a
		        // market: URI.
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
			            Uri.parse("market://details?id="+getString(R.string.linktofull)));
		        startActivity(browserIntent);
			}
		});
        
        //FindWordButton action
        Button wordlocatebutton = (Button) findViewById(R.id.word_LocateButton);
    	wordlocatebutton.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			MyApplication appState = ((MyApplication)getApplicationContext());
    		    // setWordToLocate resolves the word last sent by the page; a null result closes
    		    // the activity instead of showing the current entry.
    		    Word wordfound = appState.setWordToLocate(wordtolocate);
    		    if (wordfound!=null){
    		        descrhtml = wordfound.getDescr();
    		        // Replaces every entry field from the found Word, so later favorites, history,
    		        // speech and swipes act on the located entry.
    		        readyhtml = appState.prepareArticle(descrhtml,true);
    		        word = wordfound.getWord();
    		    	caseword = wordfound.getCaseWord();
    		    	direction = wordfound.getDir();
    		    	dict_id = wordfound.getID();
    		        
    		    	//redraw webview
    		        WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
    		        // A null base URL with about:blank as the history URL loads the prepared HTML
    		        // as inline UTF-8 content.
    		        webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8", "about:blank");
    		    	//redraw textview
    		        
    		        TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);
    		    	//adjust size of word
    		        if (caseword.length()>80) {
    			        wordtv.setText(caseword.substring(0,70).concat("..."));
    		        } else {
    		        	wordtv.setText(caseword);
    		        }
    		       
    		        //check and setfavorite
    		  		if (appState.getDB().IsInFavorites(dict_id).equals(true)){
    					addtofavbutton.setBackgroundResource(R.drawable.favorites);
    				} else{
    					addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
    				}
    		  		//add to history
    		  		appState.getDB().SetHistoryItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());
    		  		 //switch searchword off
    		 		FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
    				// The located word was recorded in history just above; the locate bar is
    				// hidden again until the page sends another word.
    				wordfind.setVisibility(View.GONE);
    				//check voice and hide
    				String voiceType = appState.getVoiceType(direction);
    		        if(voiceType.equals("none")){
    		        	speechbutton.setVisibility(Button.GONE);
    		        } else {
    		        	speechbutton.setVisibility(Button.VISIBLE);
    		        }
    		    } else finish();
    		}
    	});
 		
        
	}
    @Override
	protected void onDestroy() {
		// Closes the shared database and resets the parent id in the application state to 0 when
		// the activity ends.
		super.onDestroy();
		MyApplication appState = ((MyApplication)getApplicationContext()); 
		appState.getDB().close();
		appState.setParentID(0);  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the options menu from the context_menu_word resource; onPrepareOptionsMenu
		// expects the favorites item at index 2 of it.
		inflater.inflate(R.layout.context_menu_word, menu);
		return true;
	} 
   
    @Override
	public void onPause(){
		super.onPause();
		MyApplication appState=((MyApplication)getApplicationContext()); 
		// The database is closed whenever the activity leaves the foreground; onResume reopens it
		// before its own queries.
		appState.getDB().close();
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update favorites item
	 	MenuItem addfavmenuitem = menu.getItem(2);
		// Runs before each display of the menu, so the third item's icon and title follow the
		// current favorite state of dict_id; this depends on the menu resource placing that item
		// at index 2.
		MyApplication appState=((MyApplication)getApplicationContext()); 
  		if (appState.getDB().IsInFavorites(dict_id).equals(true)){
			addfavmenuitem.setIcon(R.drawable.favoritesbig);
			addfavmenuitem.setTitle(R.string.removefromfav);
		} else {
			addfavmenuitem.setIcon(R.drawable.favoritesbiggrey);
			addfavmenuitem.setTitle(R.string.addtofav);
  		}
        return true;
	}
    
    @Override
	public void onResume(){
		super.onResume();
	    MyApplication appState=((MyApplication)getApplicationContext()); 
        // Needed because onPause closes the database; the queries below and in the handlers run
        // against this connection.
        if (!(appState.getDB().isOpened())){
        	appState.getDB().openDataBase();
        }
        
	//getting preferences
  		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			//fullscreen
			Boolean fullScreen=sharedPreferences.getBoolean("showFullScreen", false);
			
	
			LinearLayout toplayout = (LinearLayout) findViewById(R.id.word_topLinearLayout);
			TextView toptextview = (TextView) findViewById(R.id.word_TitleTextView);
			// In reference mode the title shows the path for the current parent id, falling back
			// to the shortname string when empty, at size 11 when longer than 30 characters and 20
			// otherwise; outside reference mode the top bar is hidden in fullscreen and shown
			// otherwise.
			if (fullScreen){
				if (appState.getIsReference()) {
					//show current path as title
					 String dictname = appState.getDB().getPathString(appState.getParentID());
		        	 if (dictname.equals("")) dictname = getString(R.string.shortname);
		        	 toptextview.setText(dictname);
			            if (dictname.length()>30) {
			            	toptextview.setTextSize(11);
			            } else {
			            	toptextview.setTextSize(20);
			            }
				} else toplayout.setVisibility(LinearLayout.GONE);
				//full screen
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {			
				if (appState.getIsReference()) {
					//show current path as title
					 String dictname = appState.getDB().getPathString(appState.getParentID());
		        	 if (dictname.equals("")) dictname = getString(R.string.shortname);
		        	 toptextview.setText(dictname);
			            if (dictname.length()>30) {
			            	toptextview.setTextSize(11);
			            } else {
			            	toptextview.setTextSize(20);
			            }
			         
				} else toplayout.setVisibility(LinearLayout.VISIBLE);
				//not full screen
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			//get textviews
			TextView word = (TextView) findViewById(R.id.word_wordtextView);
			// These locals shadow the fields word and wordtolocate for the rest of the method;
			// caseword and descrhtml below still read the fields.
			TextView wordtolocate = (TextView) findViewById(R.id.word_wordSrch);
        	//font size
			Float fontSize = Float.valueOf(sharedPreferences.getString("fontsize", "20"));
			// fontsize is stored as a string preference and parsed to a float, defaulting to 20.
			wordtolocate.setTextSize(fontSize);
			//get webview
			WebView webtv = (WebView) findViewById(R.id.word_webViewHtml);
	        // Zoom is configured only in reference mode: zoom support is on there, pinch zoom
	        // follows the webviewZoom preference, and the on-screen zoom buttons are hidden on API
	        // 11 and later, where setDisplayZoomControls exists.
	        if (appState.getIsReference()) {
	 			//getpreferences
	            Boolean webviewZoom=sharedPreferences.getBoolean("webviewZoom", true);       	        
	 			//Zoom web view if is ref
	            webtv.getSettings().setSupportZoom(true);
	            if (webviewZoom){
		        	webtv.getSettings().setBuiltInZoomControls(true);
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webtv.getSettings().setDisplayZoomControls(false);
	            }else {
	            	webtv.getSettings().setBuiltInZoomControls(false);
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) webtv.getSettings().setDisplayZoomControls(false);	
	            }
	        }
	        //format them
			getWindow().setBackgroundDrawableResource(appState.getBackground());
			toplayout.setBackgroundResource(appState.getTopBackground());
			  //set colors
			word.setTextColor(getResources().getColor(appState.getTextColor()));
			wordtolocate.setTextColor(getResources().getColor(appState.getDescrColor()));
			// Long captions use the base font size and short ones 2 sp more, e.g. 20 versus 22
			// with the default setting.
			if (caseword.length()>80) {
				    word.setText(caseword.substring(0,70).concat("..."));
	            	word.setTextSize(fontSize);
			} else {
				word.setText(caseword);
	            word.setTextSize(fontSize+2);
			}
			
			// The article is prepared and loaded here rather than in onCreate, so it is rebuilt
			// with the current settings on every resume; the transparent background lets the
			// window background show through.
			readyhtml = appState.prepareArticle(descrhtml,true);
		    webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8", "about:blank");
		    webtv.setBackgroundColor(Color.TRANSPARENT);
	}
	@Override
  	   public boolean onOptionsItemSelected(MenuItem item) {
  	      // Handle item selection
  	      switch (item.getItemId()) {
  	         case R.id.word_submenu_settings:
  	        	 // Settings and info start with request code 0; preference changes take effect
  	        	 // when onResume runs on return.
  	        	 startActivityForResult(new Intent(getBaseContext(), Preferences.class), 0);
  	            return true;
	         case R.id.word_submenu_viewinfo:
	        	 Intent i = new Intent(getBaseContext(), InfoActivity.class);
	        	 startActivityForResult(i, 0);
	        	 return true;
	         case R.id.word_submenu_addtofav:            	
	        		Button addtofavbutton = (Button) findViewById(R.id.word_AddFavButton);
	        		MyApplication appState = ((MyApplication)getApplicationContext());
	        		// Same toggle as the favorites button; it also updates that button's icon so
	        		// the menu item and the button agree.
	        		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
	        		if (isinfav.equals(true)){
	        			//removing from favorites
	        			appState.getDB().RemoveWordFromFavorite(dict_id);
	        			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav),
	        					  Toast.LENGTH_SHORT).show();
	        				addtofavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	        		} else{
	        			appState.getDB().SetFavoriteItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());
	        			Toast.makeText(getApplicationContext(), getText(R.string.addedtofav),
	        					  Toast.LENGTH_SHORT).show();
	        			addtofavbutton.setBackgroundResource(R.drawable.favorites);
	        		}

	        		return true;
  	      }
  	      return super.onOptionsItemSelected(item);
  	   }
	  public static boolean checkInternetConnection(Context context) {
		    
		    ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    
		    // Returns true only when an active network exists and reports itself both available
		    // and connected; with no active network it returns false.
		    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
		        return true;
		    } else {
		        return false;
		    }    
		}
  	public boolean CountTranslationsAndOfferFull(){
 		// In the paid build the full-version offer is hidden and nothing is counted. In the free
 		// build the persisted TranslationsMade counter is incremented and written back, e.g. 4
 		// becomes 5, and the offer is hidden as well. Both paths return false, which onCreate
 		// reads as "do not hide the ad area".
 		if (getString(R.string.isfree).equals("false")){
 			LinearLayout getfulllayout = (LinearLayout)findViewById(R.id.word_OfferFullVer); 	        
 	        getfulllayout.setVisibility(LinearLayout.GONE);
 			return false;
 			} else {
 		//if free
 		
 		  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
 		  Integer translationsMade = sharedPreferences.getInt("TranslationsMade", 0);
		    	        
		        //hide the full version offer
		        LinearLayout getfulllayout = (LinearLayout)findViewById(R.id.word_OfferFullVer);
		        getfulllayout.setVisibility(LinearLayout.GONE);
		        //update translations counter
		        translationsMade++;
		        SharedPreferences.Editor editsp = sharedPreferences.edit();
	            editsp.putInt("TranslationsMade", translationsMade);
	            // commit writes synchronously, so the new count is stored before the method
	            // returns.
	            editsp.commit();
	            return false;
 		}
 	  }
  	//check roaming state
  	public static boolean isRoaming(Context context) {
 		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
 		// With no active network this reports false, that is, not roaming.
 		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isRoaming())
 			return true;
 		else return false;
     }
  	@Override
  	public void onClick(View v) {
  	}
	
  	/**
  	 * Bridge object exposed to page script; findword is called on the WebView's script thread, not
  	 * the UI thread, so its view changes are posted with runOnUiThread.
  	 */
  	private class JsInterface {
 		 public void findword(String msg) {
 			// Stored in the field before posting, so both the Runnable and the locate button read
 			// the same word.
 			wordtolocate=msg;
 			//find textviewweb
 			runOnUiThread(new Runnable() {    				
				@Override
				public void run() {
					
					TextView wordtextview = (TextView) findViewById(R.id.word_wordSrch);
					wordtextview.setText(wordtolocate);
					//enable textviewweb
					FrameLayout wordfind = (FrameLayout)findViewById(R.id.word_wordtopbar);
					// Starts the slide_down_in animation on the locate bar, then makes it visible
					// so it stays shown after the animation ends.
					Animation slideDown = AnimationUtils.loadAnimation(_context,R.anim.slide_down_in); 
					wordfind.startAnimation(slideDown);
					wordfind.setVisibility(View.VISIBLE);
				}
			});
 			
 			}
   
 		
 	}
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
	            // Word Activity came as widget
	    	if (cameFromWidget){
                // Swipes are ignored when the activity was opened from the widget.
                return false;
            } else {
	        try {
	            // Too much vertical drift cancels the swipe. Example: a fling from x=400 to x=250
	            // at -800 px/s with 30 px of vertical drift travels 150 px leftward and passes
	            // both thresholds, so it moves to the next word; the mirrored fling moves to the
	            // previous one.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	                return false;
	            }
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	setNextWord();
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	setPrevWord();
	            }
	        } catch (Exception e) {
				// ignored
	        }
	        // Returns false on every path; any exception thrown while switching words is swallowed
	        // here.
	        return false;
	        }
	    }

	    
	}
	/**
	 * Moves forward through the application's id list with wraparound, skipping ids above
	 * 100000000. Example: with 5 ids, prevposition 1 and the ids at positions 2 and 3 above the
	 * limit, nextposition goes 2, 3, 4 and stops at 4; if every other position is skipped, the
	 * loop returns to prevposition and nothing changes.
	 */
	public void setNextWord(){
		MyApplication appState=((MyApplication)getApplicationContext()); 
        if (prevposition != -1){
    		//getting next ID, increase listposition
        	//check end 
        	Integer nextposition = prevposition+1;
			// From the last position the next one wraps to 0 instead of running past the end.
			if (prevposition == appState.getDictIDCount()-1) {
				nextposition = 0;
			}
        	//skip past records
			while (appState.getDictIDAtPos(nextposition) > 100000000 
        			&& (!prevposition.equals(nextposition))) {
        		// Wrapping at the count keeps the index inside the list while the loop scans.
        		++nextposition;
        		if (nextposition == appState.getDictIDCount()) {
        			nextposition = 0;
        		}
        	}
        	if (!prevposition.equals(nextposition)){ 
			// dict_id and prevposition change before the lookup; if the cursor has no rows, word,
			// caseword, direction and descrhtml keep the previous entry's values.
			dict_id = appState.getDictIDAtPos(nextposition);
			prevposition = nextposition;
			Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
			if (cur.moveToFirst()) {
				int descrColumnIndex = cur.getColumnIndex("descr");
				int wordColumnIndex = cur.getColumnIndex("word");
				int casewordColumnIndex = cur.getColumnIndex("caseword");
				int directionColumnIndex = cur.getColumnIndex("direction");
					
				descrhtml = cur.getString(descrColumnIndex);
				word = cur.getString(wordColumnIndex);
				caseword = cur.getString(casewordColumnIndex);
				direction = cur.getInt(directionColumnIndex);
			}
			// The cursor is closed once its first row has been copied into the fields.
			cur.close();
			
			//add to history
            appState.getDB().SetHistoryItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());
			
			readyhtml = appState.prepareArticle(descrhtml,true);
			//Redraw everything
		    //redraw webview
	        WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
		    //redraw word
	        TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);
	    	//redraw textviews
	        if (caseword.length()>80) {
		        wordtv.setText(caseword.substring(0,70).concat("..."));
            } else {
            	wordtv.setText(caseword);
            }
            //redraw webview
	        webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8", "about:blank");
	        webtv.setBackgroundColor(Color.TRANSPARENT);
     		
		    //unhide add to fav button
  			Button addfavbutton = (Button) findViewById(R.id.word_AddFavButton);
  			// The favorite button is made visible, then its icon follows the new entry's favorite
  			// state.
  			addfavbutton.setVisibility(View.VISIBLE);
	        //add if it in favorites
	        Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
			if (isinfav.equals(true)){
				addfavbutton.setBackgroundResource(R.drawable.favorites);
			} else{
				addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
			}
      		//show hide voice button
			String voiceType = appState.getVoiceType(direction);
      		Button speechbutton = (Button) findViewById(R.id.word_SpeechButton);
      		if(voiceType.equals("none")){
      			speechbutton.setVisibility(Button.GONE);
      		} else {
      			speechbutton.setVisibility(Button.VISIBLE);
      		}
            // Each swiped entry counts as a translation for the free-build counter.
            CountTranslationsAndOfferFull();
        	}
        } 
	}
	/**
	 * Mirror of setNextWord that steps backward, wrapping from position 0 to the last index before
	 * the loop and from -1 to the last index inside it. Example: with 5 ids and prevposition 0,
	 * nextposition starts at 4.
	 */
	public void setPrevWord() {
		MyApplication appState=((MyApplication)getApplicationContext()); 
		if (prevposition != -1){
			//getting id listposition-1
			Integer nextposition = prevposition-1;
			//check if at start set to last
			if (prevposition == 0) {
				nextposition = appState.getDictIDCount()-1;
			}
			//skip past records
			while (appState.getDictIDAtPos(nextposition) > 100000000 
					&& (!prevposition.equals(nextposition))) {
				--nextposition;
				if (nextposition == -1) {
					nextposition = appState.getDictIDCount()-1;
				}
			}
			if (!prevposition.equals(nextposition)){ 
				dict_id = appState.getDictIDAtPos(nextposition);
				prevposition = nextposition;
		
				// Same row copy as in setNextWord; an empty cursor leaves the text fields from the
				// previous entry.
				Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
				
				if (cur.moveToFirst()) {
					   int descrColumnIndex = cur.getColumnIndex("descr");
					   int wordColumnIndex = cur.getColumnIndex("word");
					   int casewordColumnIndex = cur.getColumnIndex("caseword");
					   int directionColumnIndex = cur.getColumnIndex("direction");
		    			   descrhtml = cur.getString(descrColumnIndex);
		    			   word = cur.getString(wordColumnIndex);
		    			   caseword = cur.getString(casewordColumnIndex);
		    			   direction = cur.getInt(directionColumnIndex);
				}
				cur.close();

				//add to history
				appState.getDB().SetHistoryItemByQuery(word,caseword,direction,dict_id,appState.getIsReference());


				readyhtml = appState.prepareArticle(descrhtml,true);

				//Redraw everything
				//redraw webview
				WebView webtv = (WebView)findViewById(R.id.word_webViewHtml);
				//redraw word
				TextView wordtv = (TextView) findViewById(R.id.word_wordtextView);
				//redraw textviews
				if (caseword.length()>80) {
					wordtv.setText(caseword.substring(0,70).concat("..."));
				} else {
					wordtv.setText(caseword);
				}
				//redraw webview
				webtv.loadDataWithBaseURL(null,readyhtml,"text/html","utf-8", "about:blank");
				webtv.setBackgroundColor(Color.TRANSPARENT);
				//unhide add to fav button
				Button addfavbutton = (Button) findViewById(R.id.word_AddFavButton);
				addfavbutton.setVisibility(View.VISIBLE);
				//add if its in favorites
				Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
				if (isinfav.equals(true)){
					addfavbutton.setBackgroundResource(R.drawable.favorites);
				} else{
					addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				}
				//show hide voice button
				String voiceType = appState.getVoiceType(direction);
				Button speechbutton = (Button) findViewById(R.id.word_SpeechButton);
				if(voiceType.equals("none")){
					speechbutton.setVisibility(Button.GONE);
				} else {
					speechbutton.setVisibility(Button.VISIBLE);
				}
			
				// Counts this entry for the free-build counter, as a forward swipe does.
				CountTranslationsAndOfferFull();
			}
		} 
	}
	/**
	 * Builds the speech engine for a voice type and attaches a listener whose only action is
	 * printing playback failures; returns null, after a toast, when the API key is rejected.
	 */
	private SpeechSynthesis prepareTTSEngine(String voice) {
		SpeechSynthesis synth = null;
		
		try {
			// getInstance is called on every tap, and the voice is set each time because direction
			// can change between taps.
			synth = SpeechSynthesis.getInstance(this);
			synth.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
			
				@Override
				public void onPlayCanceled() {
				}
	
				@Override
				public void onPlayFailed(Exception e) {
					e.printStackTrace();
				}
	
				@Override
				public void onPlayStart() {
				}
	
				@Override
				public void onPlayStopped() {
				}
	
				@Override
				public void onPlaySuccessful() {
				}
			});
			synth.setVoiceType(voice);
		} catch (InvalidApiKeyException e) {
			Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
			synth = null;
		}
		
		return synth;
	}
}
