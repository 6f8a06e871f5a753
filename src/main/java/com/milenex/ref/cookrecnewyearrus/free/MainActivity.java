/*
 * Runs the main search and browse screen of a dictionary or reference app, chosen at run time by
 * the application object's reference flag. Typing in the search box runs a database query through
 * setListFromDB. The results fill the parallel names/dictids lists behind the list view. Tapping
 * an entry either opens a nested copy of this activity for a folder, shows the article in the side
 * WebView, or hands it to WordActivity. The current article lives in shared fields (dict_id, word,
 * caseword, direction, descrhtml), which the favorites, speech, swipe and history handlers all
 * read. The database is opened in onCreate and onResume and closed in onPause and onDestroy, so
 * every query here relies on that order.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

/**
 * Implements AdListener so the ad view can report load results back to it. The OnClickListener
 * method is empty, so views registered with this listener get no click behaviour from it.
 */
@SuppressLint("NewApi") public class MainActivity extends Activity implements AdListener, View.OnClickListener  { 

    Context _context;
    /**
     * Text size in sp for list rows, the title and the search box. onResume reloads it from the
     * "fontsize" preference before the adapter draws rows.
     */
    Float fontSize = 20f;  
    /**
     * Colour scheme index for list rows, parsed from the "listTheme" preference in onResume. 0
     * keeps the layout's own colour, and 1 to 8 pick a colour resource in MyCustomAdapter.getView.
     */
    Integer themeid = 2;
    /**
     * Time in milliseconds of the last failed ad load, or 0 after a successful one.
     * PayedAndFreeWorkout uses it to hold off rebuilding the ad for 60 seconds after a failure.
     */
    Long OfferFullBannerOpenTime = 0l;
    MyCustomAdapter namesAA;
    String dir1locale = "";
    String dir2locale = "";
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    static final int DIALOG_LICENSE = 1;
    static final int DIALOG_UPDATEDB = 2;
    /**
     * Raw article body of the current entry. It is passed through appState.prepareArticle before
     * being loaded into the WebView.
     */
    String descrhtml = "";
    String word = "";
    /**
     * Direction value read from the article row, used to choose a voice type for speech and stored
     * with history and favorites entries.
     */
    Integer direction = 0;
    /**
     * Id of the current article, where 0 means none is selected, so the favorite toggles do
     * nothing while it is 0. It is taken from dictids on a list tap, so it can briefly hold an
     * encoded folder id before the folder branch opens a new activity.
     */
    Integer dict_id = 0;
    Integer parent_id = 0;
    /**
     * Display form of the current entry, shown in the title TextView and truncated there when
     * longer than 80 characters.
     */
    String caseword = "";
    
    Handler mHandler;
    SpeechSynthesis synthesis;   
    /**
     * Index in dictids of the entry last opened from the list, or -1 before any tap. setNextWord
     * and setPrevWord step from it, so it must point into the current list.
     */
    Integer prevposition = -1;    
    /**
     * Visible labels for the list. They are kept index-aligned with dictids, so both are always
     * cleared and appended together.
     */
    ArrayList<String> names;     
	/**
	 * Ids parallel to names. Folder entries of the reference tree are stored as their id plus
	 * 100000000 and articles as their raw id, which is how taps and swipes tell the two apart. For
	 * example, folder 7 is stored as 100000007.
	 */
	ArrayList<Integer> dictids;
	private AdView adView;  
	/**
	 * Search direction filter passed to fetchWordsByQuery: 0 for both directions, 1 or 2 for one
	 * direction. It is loaded from and saved to the "dictdirection" preference.
	 */
	Integer dictdirection = 0;
	/**
	 * Reference folder this activity instance lists, copied from the application object in
	 * onCreate. 0 is the top level, and a value above 0 lets a left-to-right swipe close this
	 * nested instance.
	 */
	Integer currentparentid = 0;
	/**
	 * Article HTML after prepareArticle, as last loaded into the WebView.
	 */
	String readyhtml;
	/**
	 * Word most recently sent from page script through findword. The locate button looks it up.
	 */
	String wordtolocate;
	/**
	 * Cached "showArticleNearList" preference. When true, articles open in the side panel and
	 * swipes page through the list. When false, taps open WordActivity.
	 */
	Boolean showArticleNear;
	
	String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * File names deleted from the "dbpath" directory when the user confirms a database update.
	 */
	private static String DB_NAME = "dict.db";
	private static String FAV_DB_NAME = "fav.db";
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Fling thresholds in pixels and pixels per second. A fling counts only if it moves more than
	 * 120 horizontally, drifts at most 250 vertically, and has horizontal speed above 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Bridge object exposed to the article page's JavaScript under the name "android". WebView
	 * calls its methods on a background thread, so any UI change is posted to the main thread.
	 */
	private class JsInterface {
		/**
		 * Stores the requested word in a field so the posted Runnable can read it. It then fills
		 * the locate bar's text and slides the bar into view. The lookup itself waits for the
		 * locate button.
		 */
		public void findword(String msg) {
			wordtolocate = msg;
			runOnUiThread(new Runnable() {
				public void run() {
					TextView wordtextview=(TextView) findViewById(R.id.main_wordSrch);
					wordtextview.setText(wordtolocate);
				
					FrameLayout wordfind = (FrameLayout) findViewById(R.id.main_wordtopbar);					      
					Animation slideDown = AnimationUtils.loadAnimation(_context,R.anim.slide_down_in);
				    wordfind.startAnimation(slideDown);
					wordfind.setVisibility(View.VISIBLE);
					
				}
			});			
		}
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	appState.getDB().close();
    	appState.setParentID(0);
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {        
    	// Opens the database before any query below, because setReferenceList may run later in
    	// this method.
    	super.onCreate(savedInstanceState);  
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	appState.getDB().openDataBase();    	
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        _context = this.getBaseContext();
		setContentView(R.layout.main);
		
		// A folder tap in a parent instance stores the folder id before starting this activity, so
		// this is the folder to list.
		currentparentid = appState.getParentID();
		// Copies each bundled font from the assets "fonts/" folder into private app storage once.
		// A later launch finds the file already present and skips the copy.
		String fileName = "DroidSansFallback.ttf";
		File file = _context.getFileStreamPath(fileName);	
	    if(!file.exists()){	    	
	    	copyFile(_context, fileName);
	    }      	  	      		
	    fileName = "saleem.ttf";
		file = _context.getFileStreamPath(fileName);	
	    if(!file.exists()){	    	
	    	copyFile(_context, fileName);
	    }      	  	      		
	    fileName = "arnamu.ttf";
		file = _context.getFileStreamPath(fileName);	
	    if(!file.exists()){	    	
	    	copyFile(_context, fileName);
	    }	  	 
	    fileName = "mangal.ttf";		
		file = _context.getFileStreamPath(fileName);	
	    if(!file.exists()){	    	
	    	copyFile(_context, fileName);
	    }      	  	      		
	    
		// The offer and word-locate bars start hidden. The locate bar appears only when page
		// script calls findword.
		LinearLayout getfulllayout = (LinearLayout) findViewById(R.id.main_OfferFullVer);
		getfulllayout.setVisibility(View.GONE);
		

		FrameLayout wordfind = (FrameLayout) findViewById(R.id.main_wordtopbar);					      		
		wordfind.setVisibility(View.GONE);
		dir2locale = getString(R.string.direction2locale);
		dir1locale = getString(R.string.direction1locale);		
		// Builds or hides the ad banner depending on whether this build is the free one.
		PayedAndFreeWorkout2();
		


		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
	    showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
		
		ListView namesListView = (ListView)findViewById(R.id.main_listView);
		final EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
		final Button favbutton = (Button) findViewById(R.id.main_FavButton);
		final Button histbutton = (Button) findViewById(R.id.main_HistButton);
		final Button clearbutton = (Button) findViewById(R.id.main_ClearButton);		
		FrameLayout searchframe = (FrameLayout) findViewById(R.id.main_searchFrame);		
		final Button speechbutton = (Button) findViewById(R.id.main_SpeechButton);
		// Speech and add-to-favorites stay hidden until an article is shown in the side panel.
		speechbutton.setVisibility(View.GONE);
		final Button addfavbutton = (Button) findViewById(R.id.main_AddFavButton);
		addfavbutton.setVisibility(View.GONE);
		
		
		names = new ArrayList<String>();        
        dictids = new ArrayList<Integer>();
        // The adapter shares the names list itself, so later clear/add calls plus
        // notifyDataSetChanged refresh the rows without a new adapter.
        namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);
        namesListView.setAdapter(namesAA);
        
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		dictdirection = sp.getInt("dictdirection", 0);
		
		final JsInterface jsInterface = new JsInterface();

		// The searchable flag is a string resource, so only the exact text "true" enables it.
		String showSearchS = getString(R.string.issearchable);
		Boolean showSearch = false;
		if (showSearchS.equals("true")) showSearch = true;
		
		
		// if reference version then show word search top line only when search function is available
		// for dictionary it always needed to find any word in article
		if (appState.getIsReference()) {
			if (showSearch)	searchframe.setVisibility(View.VISIBLE);
			else searchframe.setVisibility(View.GONE);
		}
		else
			searchframe.setVisibility(View.VISIBLE);	
		
		
		
		WebView webtv=(WebView) findViewById(R.id.main_webViewHtml);
        // JavaScript must be on for article pages to call the "android" bridge registered below.
        webtv.getSettings().setJavaScriptEnabled(true);
        webtv.addJavascriptInterface(jsInterface, "android");
        
        
        // Reference builds show the current folder's contents straight away. Dictionary builds
        // start with an empty list until the user types.
        if (appState.getIsReference()) {
        	setReferenceList(currentparentid);
		}
        
        
        // Every registered view sends touches to one detector, so a horizontal fling anywhere on
        // these views pages articles or leaves the folder.
        gestureDetector = new GestureDetector(_context, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	return gestureDetector.onTouchEvent(event);
		    }
		};        
        
		LinearLayout mainlo      = (LinearLayout) findViewById(R.id.main_motherLayout);
		mainlo.setOnClickListener(this);
		mainlo.setOnTouchListener(gestureListener);
		LinearLayout mainmainlo  = (LinearLayout) findViewById(R.id.main_mainLayout);
		mainmainlo.setOnClickListener(this);
		mainmainlo.setOnTouchListener(gestureListener);
		      		        	  
		// Only one click listener is kept per view. The anonymous listeners set further down
		// replace this activity on the speech, favorites, history and add-favorite buttons.
		addfavbutton.setOnClickListener(this);
		addfavbutton.setOnTouchListener(gestureListener);		
		histbutton.setOnClickListener(this);
		histbutton.setOnTouchListener(gestureListener);
		favbutton.setOnClickListener(this);
		favbutton.setOnTouchListener(gestureListener);
		speechbutton.setOnClickListener(this);
		speechbutton.setOnTouchListener(gestureListener);		
		
		
		// Speaks the current word with the voice configured for its direction. An active network
		// connection is checked first and a toast is shown otherwise. A busy engine, a missing
		// network, or an engine that could not be prepared each produce their own toast.
		speechbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean isinetconnected = checkInternetConnection(getBaseContext());
	    		if (isinetconnected) {
	            	MyApplication appState = ((MyApplication)getApplicationContext());
	                String voiceType = appState.getVoiceType(direction);
	        		SpeechSynthesis synthesis = prepareTTSEngine(voiceType);
	        		if (synthesis != null)
	        			try {
	        				synthesis.speak(word);
	        			} catch (BusyException e) {
	        				e.printStackTrace();
	        				Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
	        			} catch (NoNetworkException e) {
	        				Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
	        			}
	        		else Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
	            }
	    		else Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show(); 
            }
	    });
		
		// Toggles the current article in favorites and swaps the button image to match. It does
		// nothing while dict_id is 0, that is, with no article selected.
		addfavbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (!dict_id.equals(0)) {
	                MyApplication appState = ((MyApplication)getApplicationContext());
	                Boolean isinfav = appState.getDB().IsInFavorites(dict_id);	                
	                if (isinfav.equals(true)) {
	                	appState.getDB().RemoveWordFromFavorite(dict_id);
	                	Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
	                	addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	                }
	                else {
	                	appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
	                	Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
	                	addfavbutton.setBackgroundResource(R.drawable.favorites);
	                }
            	}
            }
		});		
		
		final Button wordlocatebutton = (Button) findViewById(R.id.main_LocateButton);
		// Every edit re-runs the search. This includes setText calls made by code, such as the
		// clear button and the restore in onResume.
		editfield.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				setListFromDB(s);	     
			}
			public void  beforeTextChanged (CharSequence s, int start, int count, int after) {    	    	 
			}
			public void  onTextChanged (CharSequence s, int start, int before, int count) {    	     
			}
		});
		
		
		// Looks up the word last sent by page script. If found, it becomes the current article:
		// rendered, added to history, its favorite and speech buttons updated, and the locate bar
		// hidden. If not found, the previously stored locate word is put back into the search box,
		// when one exists.
		wordlocatebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	MyApplication appState  = ((MyApplication)getApplicationContext());
            	Word wordfound = appState.setWordToLocate(wordtolocate);
            	if (wordfound!=null) {
            		descrhtml   = wordfound.getDescr();
                	readyhtml   = appState.prepareArticle(descrhtml, true);
            		word        = wordfound.getWord();
            		caseword    = wordfound.getCaseWord();
            		direction   = wordfound.getDir();
            		dict_id     = wordfound.getID();
            		
            		WebView webtv = (WebView) findViewById(R.id.main_webViewHtml);
                    TextView wordtv = (TextView) findViewById(R.id.main_wordtextView);
            		webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");  
                    webtv.setBackgroundColor(Color.TRANSPARENT);
                    // Long titles are cut to 70 characters plus "...". For example, a 95-character
                    // caseword shows as 73 characters, while 71 to 80 characters show unchanged.
                    if (caseword.length()>80) {
                    	wordtv.setText(caseword.substring(0, 70).concat("..."));
            		}
                    else {
                    	wordtv.setText(caseword);
            		}            		
                    
                    
                    if (!dict_id.equals(0)) {
    	                MyApplication appState2 = ((MyApplication)getApplicationContext());
    	                Boolean isinfav = appState2.getDB().IsInFavorites(dict_id);    	                
    	                if (isinfav.equals(true)) {
    	                	addfavbutton.setBackgroundResource(R.drawable.favorites);
    	                }
    	                else {
    	                	addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);    	                	
    	                }         	                    	                
                    }
                    appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
                    FrameLayout wordfind = (FrameLayout) findViewById(R.id.main_wordtopbar);					      		
            		wordfind.setVisibility(View.GONE);
            		String voiceType = appState.getVoiceType(direction);            		
            		if (voiceType.equals("none"))            		
            			speechbutton.setVisibility(View.GONE);
            		else
            			speechbutton.setVisibility(View.VISIBLE);
            	}
            	else { // if no any word found restore previous value 
            		EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
            		String wordtolocate = appState.getWordToLocate();
            		if (!wordtolocate.equals(""))
            			editfield.setText(wordtolocate);            		
            	}
            }
		});
		
		// Decides what a tapped row means from its encoded id. Above 100000000 it is a folder: the
		// folder id is stored and a new instance of this activity is stacked to list it. Otherwise
		// the article row is fetched, logged to history, and shown in the side panel or passed to
		// WordActivity.
		namesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	             
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Recorded before branching so swipe paging continues from the tapped row.
				prevposition = position;
				
				Bundle b = new Bundle();				
				Cursor cur;
				dict_id = dictids.get(position);
				MyApplication appState = ((MyApplication)getApplicationContext());

				// Decodes a folder id. For example, 100000007 stores parent 7, which the new
				// instance reads in onCreate.
				if (dict_id>100000000) {
					appState.setParentID(dict_id - 100000000);
					
					Intent myIntent = new Intent(MainActivity.this.getBaseContext(), MainActivity.class);
					startActivityForResult(myIntent, 0);					
				}				
				else {
					
					if (appState.getIsReference()) {
						// Reference and dictionary articles come from different queries but share
						// the descr, word, caseword and direction columns read below.
						cur = appState.getDB().fetchReferenceDescrsByQuery(dict_id);
					}
					else cur = appState.getDB().fetchDescrsByQuery(dict_id);
					if (cur.moveToFirst()) {
			     		int descrColumn = cur.getColumnIndex("descr");
			     		int wordColumn = cur.getColumnIndex("word");
			     		int casewordColumn = cur.getColumnIndex("caseword");				     		
			     		int directionColumn = cur.getColumnIndex("direction");				     		

			     		descrhtml = cur.getString(descrColumn);
			     		word = cur.getString(wordColumn);
			     		caseword = cur.getString(casewordColumn);				     		
			     		direction = cur.getInt(directionColumn);					     		

			     		// In reference mode the article's own parent folder becomes the stored
			     		// parent id.
			     		if (appState.getIsReference()) {
			     			int parentidColumn = cur.getColumnIndex("parentid");				     		
			     			parent_id = cur.getInt(parentidColumn);
			     			appState.setParentID(parent_id);
			     		}
					}
					// If the cursor is empty, the fields keep the previous article's values, and
					// those values are what gets logged and shown below.
					cur.close();

					appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());			
					// Re-read here because the preference may have changed in the settings screen
					// since onCreate.
					showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
					if (showArticleNear) {
						readyhtml = appState.prepareArticle(descrhtml, true);
						WebView webtv = (WebView) findViewById(R.id.main_webViewHtml);
				        TextView wordtv = (TextView) findViewById(R.id.main_wordtextView);
				        if (caseword.length()>80) 
			            	wordtv.setText(caseword.substring(0, 70).concat("..."));
				        else wordtv.setText(caseword);			            		
						webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");  
				        webtv.setBackgroundColor(Color.TRANSPARENT);
				        Button addfavbutton = (Button) findViewById(R.id.main_AddFavButton);
	            		addfavbutton.setVisibility(View.VISIBLE);
				        
				        Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
                		if (isinfav.equals(true))
                			addfavbutton.setBackgroundResource(R.drawable.favorites);
                		else
                			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);              
                		String voiceType = appState.getVoiceType(direction);
                		
                		if (voiceType.equals("none"))	            		
	            			speechbutton.setVisibility(View.GONE);	            			
	            		else
	            			speechbutton.setVisibility(View.VISIBLE);              		
                		
                		// Counts the view toward the free version's usage counter.
                		CountTranslationsAndOfferFull();
					}
					else {
						// The article travels to WordActivity as extras. The list position and id
						// list are stored on the application object instead of in the bundle.
						b.putString("descrhtml", descrhtml);
			            b.putString("word", word);
			            b.putString("caseword", caseword);
			            b.putInt("direction", direction);
			            b.putInt("dictid", dict_id);
			            b.putBoolean("camefromwidget", false);
			            appState.setListPosition(position);
			            appState.setDictIDs(dictids);
						Intent myIntent = new Intent(MainActivity.this.getBaseContext(), WordActivity.class);
			        	myIntent.putExtras(b);
			        	startActivityForResult(myIntent, 0);
					}
				}
			}		    
		});
		
		// Setting empty text fires the text watcher, but setListFromDB does nothing for an empty
		// dictionary query. So the dictionary list is cleared here, and reference mode reloads the
		// current folder.
		clearbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editfield.setText("");
            	MyApplication appState = ((MyApplication)getApplicationContext());
            	if (appState.getIsReference()) {
            		setReferenceList(currentparentid);
            	}
            	else {
            		names.clear();
        			dictids.clear();
        			namesAA.notifyDataSetChanged();           
            	}
            	
    			EditText ed = (EditText) findViewById(R.id.main_searchEdit);
    			if (!(appState.getIsReference()))
    				ed.requestFocus();
            }
		});
		
		// Hides the keyboard on any touch of the list. Returning false lets the list still scroll
		// and handle taps.
		namesListView.setOnTouchListener(
			     new View.OnTouchListener() { 
			       public boolean onTouch (View v, MotionEvent event) {
			    	     InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			             imm.hideSoftInputFromWindow(editfield.getWindowToken(), 0);
			         return false;
			       }
			     });
		
		Button getfullbutton = (Button) findViewById(R.id.main_ButtonGetFull);	  
		getfullbutton.setOnClickListener(new View.OnClickListener(){        	 
        	public void onClick(View v) {
        		// Opens the store page whose package id comes from the linktofull string resource.
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.linktofull)));
    			MainActivity.this.startActivity(browserIntent);    			
        		}        		        		
		});	
		
		histbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent myIntent = new Intent(MainActivity.this.getBaseContext(), HistoryActivity.class);
            	startActivityForResult(myIntent, 0);
            }
		});
		
		
		final LinearLayout adText = (LinearLayout) findViewById(R.id.main_bannerOfferFull);		
		adText.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.linktofull)));
    			MainActivity.this.startActivity(browserIntent);
            }
		});		
		
		
		favbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent myIntent = new Intent(MainActivity.this.getBaseContext(), FavoritesActivity.class);				
                startActivityForResult(myIntent, 0);
			}
		});
		
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Direction choices save to preferences, update the field, and re-run the current search,
    	// so results change without retyping.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	SharedPreferences.Editor editor = sp.edit();
    	
    	EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
    	
    	switch (item.getItemId()) {     	
	    	case R.id.main_submenu_leftdirection:
	    	    Toast.makeText(getApplicationContext(), getText(R.string.direction1), Toast.LENGTH_SHORT).show();
	    	    editor.putInt("dictdirection", 1);
	    	    dictdirection = 1;
	    	    editor.commit();
	    	    setListFromDB(editfield.getText());
	    	    return true;
	    	case R.id.main_submenu_rightdirection:
	    	    Toast.makeText(getApplicationContext(), getText(R.string.direction2), Toast.LENGTH_SHORT).show();
	    	    editor.putInt("dictdirection", 2);
	    	    dictdirection = 2;
	    	    editor.commit();
	    	    setListFromDB(editfield.getText());
	    	    return true;
	    	case R.id.main_submenu_bothdirections:
	    	    Toast.makeText(getApplicationContext(), getText(R.string.bothdirections), Toast.LENGTH_SHORT).show();
	    	    editor.putInt("dictdirection", 0);
	    	    dictdirection = 0;
	    	    editor.commit();
	    	    setListFromDB(editfield.getText());
	    	    return true;
	    	case R.id.main_submenu_settings:	    		
	            Intent settingsIntent = new Intent(getBaseContext(), Preferences.class);
	            startActivityForResult(settingsIntent, 0);
	    		return true;
	    	case R.id.main_submenu_viewinfo:	    		
	            Intent infoIntent = new Intent(getBaseContext(), InfoActivity.class);
	            startActivityForResult(infoIntent, 0);
	    		return true;
	    	case R.id.main_submenu_fav:
	            Intent favIntent = new Intent(getBaseContext(), FavoritesActivity.class);	            
	            startActivityForResult(favIntent, 0);					            
            	return true;
	    	case R.id.main_submenu_hist:
	            Intent histIntent = new Intent(getBaseContext(), HistoryActivity.class);
	            startActivityForResult(histIntent, 0);					            
            	return true;	    	
	    	case R.id.main_submenu_addtofav:
	            // Same toggle as the add-favorite button, reached from the menu.
	            if (!dict_id.equals(0)) {
		    		
		    		Button addfavbutton = (Button) findViewById(R.id.main_AddFavButton);
		    		MyApplication appState = ((MyApplication)getApplicationContext());
	                Boolean isinfav = appState.getDB().IsInFavorites(dict_id);	                
	                if (isinfav.equals(true)) {
	                	appState.getDB().RemoveWordFromFavorite(dict_id);
	                	Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
	                	addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	                }
	                else {
	                	appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
	                	Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
	                	addfavbutton.setBackgroundResource(R.drawable.favorites);
	                }
		    	}
            	return true;
            
	    	case R.id.main_submenu_updatedb:
	    		// Shows the confirmation dialog. The files are deleted only if the user accepts.
	    		showDialog(DIALOG_UPDATEDB);
	    		return true;

	    	default:
	    		return super.onOptionsItemSelected(item);	    		
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {   	 
    	
    	// Items are fetched by position, so this relies on the order in context_menu_main: indexes
    	// 0 to 2 are the directions, 7 is add-to-favorites and 8 is database update. The menu must
    	// have at least nine items.
    	MenuItem addfavmenuitem = menu.getItem(7);
    	MenuItem dir1 = menu.getItem(0);
    	MenuItem dir2 = menu.getItem(1);
    	MenuItem bothdir = menu.getItem(2);
    	MenuItem upd = menu.getItem(8);
    	
    	Boolean showArticleNear = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList", false);
    	
    	// The favorite item appears only when an article is selected and articles open in the side
    	// panel. Its icon and title then reflect whether the article is already a favorite.
    	if (!dict_id.equals(0) && showArticleNear.equals(true)) {
    		addfavmenuitem.setVisible(true);
    		MyApplication appState = ((MyApplication)getApplicationContext());
    		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
            if (isinfav.equals(true)) {
            	addfavmenuitem.setIcon(R.drawable.favoritesbig);
            	addfavmenuitem.setTitle(R.string.removefromfav);

            }
            else {            	
            	addfavmenuitem.setIcon(R.drawable.favoritesbiggrey);
            	addfavmenuitem.setTitle(R.string.addtofav);
            }    		
    	}
    	else addfavmenuitem.setVisible(false);
    	
    	// Direction choices are shown only for a two-direction dictionary build. The icon of the
    	// saved direction is drawn in colour and the other two in grey.
    	if (this.getString(R.string.showdirections).equals("true") && this.getString(R.string.isreference).equals("false")) { // if no two directions we don't show direction options (reference version)
    		
    		Integer direction = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("dictdirection", 0);
    		
    		if (direction.equals(1)) { // highlight the icon of the selected direction
    			dir1.setIcon(R.drawable.leftarrow);
    			dir2.setIcon(R.drawable.rightarrowgrey);
    			bothdir.setIcon(R.drawable.botharrowgrey);
    		}
    		else if (direction.equals(2)) {
    			dir1.setIcon(R.drawable.leftarrowgrey);
    			dir2.setIcon(R.drawable.rightarrow);
    			bothdir.setIcon(R.drawable.botharrowgrey);
    		}
    		else {
    			dir1.setIcon(R.drawable.leftarrowgrey);
    			dir2.setIcon(R.drawable.rightarrowgrey);
    			bothdir.setIcon(R.drawable.botharrow);    			
    		}
    		
    		dir1.setVisible(true);
    		dir2.setVisible(true);
    		bothdir.setVisible(true);
    	}
    	else {
    		dir1.setVisible(false);
    		dir2.setVisible(false);
    		bothdir.setVisible(false);    		
    	}
    	
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	
		// The update item is shown only when the application object reports that the database
		// needs updating.
		if (appState.getDBUpdateRequired()) upd.setVisible(true);
		else upd.setVisible(false);
    	
        return true;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  MenuInflater inflater = getMenuInflater();
		  // The menu resource is stored under the layout folder and inflated as a menu.
		  inflater.inflate(R.layout.context_menu_main, menu);
		return true;
	}
    

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// onPause closes the database, so it must be reopened before any query on return.
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	DataBaseHelper db = appState.getDB(); 
		
    	if (!db.isOpened())
    		db.openDataBase();
            
    	EditText editfield = (EditText) findViewById(R.id.main_searchEdit);
    	// Putting back a stored locate word also re-runs the search through the text watcher.
    	String wordtolocate = appState.getWordToLocate();
		if (!wordtolocate.equals(""))
			editfield.setText(wordtolocate);    	
		namesAA.notifyDataSetChanged();
		
		
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = sharedPreferences.getString("listTheme", "2");        
    	// Rebuilds the ad banner unless an ad failed less than a minute ago.
    	PayedAndFreeWorkout();
    	        
    	String fsize = sharedPreferences.getString("fontsize", "20");
        // The preference is stored as a string. For example, "20" yields 20f.
        fontSize = Float.valueOf(fsize);
        
        Boolean showButtons = sharedPreferences.getBoolean("showButtons", true);        
        final Button button = (Button) findViewById(R.id.main_HistButton);        
        Button button1 = (Button) findViewById(R.id.main_FavButton);
                
        Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
        LinearLayout toplayout = (LinearLayout) findViewById(R.id.main_topLinearLayout);
        TextView topTextView  =  (TextView) findViewById(R.id.main_topTextView);        
        LinearLayout lo = (LinearLayout) findViewById(R.id.main_buttonLinearLayout);
        Button bt2 = (Button) findViewById(R.id.main_HistButton);
        Button bt1 = (Button) findViewById(R.id.main_FavButton);        
        
        
        LinearLayout right_lo = (LinearLayout) findViewById(R.id.main_rightLinearLayout);
        
        
        
        showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
		// The side panel with the article view is shown only in article-near mode.
		if (showArticleNear) right_lo.setVisibility(View.VISIBLE);
		else right_lo.setVisibility(View.GONE);
		
		WebView webtv = (WebView) findViewById(R.id.main_webViewHtml);
        // Zoom support is always on for reference builds. The preference only decides whether
        // pinch zoom through the built-in controls is enabled, and the on-screen zoom buttons stay
        // hidden on API 11 and later.
        if (appState.getIsReference()) {
        	Boolean webviewZoom = sharedPreferences.getBoolean("webviewZoom", true);
        	webtv.getSettings().setSupportZoom(true);
        	if (webviewZoom) {
        		 webtv.getSettings().setBuiltInZoomControls(true);
        		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		      webtv.getSettings().setDisplayZoomControls(false);
        	}
        	else {
        		webtv.getSettings().setBuiltInZoomControls(false);
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      		      webtv.getSettings().setDisplayZoomControls(false);
        	}
        }
        
        
        if (showButtons)
        	lo.setVisibility(View.VISIBLE);
        else
        	lo.setVisibility(View.GONE);
        
        
        // Full screen hides the top bar in dictionary mode. Reference mode keeps it to show the
        // folder path.
        if (fullScreen) {
        	if (appState.getIsReference()) {
        		toplayout.setVisibility(View.VISIBLE);
        		// Shows the current folder's path, or the app's short name at the top level. A
        		// path over 30 characters is drawn at 11sp and a shorter one at 20sp.
        		String path = appState.getDB().getPathString(currentparentid);
        		if (path.equals("")) path = getString(R.string.shortname);
    			topTextView.setText(path);
    			 
    			if (path.length()>30) {
            		topTextView.setTextSize(11);             		
    			}
    			else {
    				topTextView.setTextSize(20);	        			
    			}
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		}    			    			
    		else {
    			toplayout.setVisibility(View.GONE);
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		}
        }
        else { // not full Screen
        	toplayout.setVisibility(View.VISIBLE);
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	if (appState.getIsReference()) {
    			String path = appState.getDB().getPathString(currentparentid);
    			if (path.equals("")) path = getString(R.string.shortname);
    			topTextView.setText(path);
    			
    			if (path.length()>30) {
            		topTextView.setTextSize(11);             		
    			}
    			else {
    				topTextView.setTextSize(20);	        			
    			}
        	}
        }
        
        EditText ed = (EditText) findViewById(R.id.main_searchEdit);
	    // The search box is 2sp larger than list text. For example, a font size of 20 gives 22sp.
	    // Above 30 the hint is removed.
	    ed.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize+2);
	    if (fontSize>30) ed.setHint("");
	    else ed.setHint(R.string.typewordhere);    
	    
        // Parsed after the list refresh above, but rows drawn later pick up the new theme.
        themeid = Integer.valueOf(theme);
        
        TextView wordtextview = (TextView) findViewById(R.id.main_wordtextView);
        if (caseword.length()>80) {
        	wordtextview.setText(caseword.substring(0, 70).concat("..."));
        	wordtextview.setTextSize(fontSize); 
		}
        else {
        	wordtextview.setText(caseword);
        	wordtextview.setTextSize(fontSize+2);            			
		}
        
    	// Re-renders the current article each resume so settings changes apply. With no article
    	// selected, descrhtml is empty.
    	readyhtml = appState.prepareArticle(descrhtml, true);
		
        webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");  
        webtv.setBackgroundColor(Color.TRANSPARENT);

	    editfield.setBackgroundResource(R.drawable.editbox_bg);
		
	    // Background, top bar, title colour and button tint all come from resource ids supplied by
	    // the application object. The buttons are tinted by multiplying their background with that
	    // colour.
	    getWindow().setBackgroundDrawableResource(appState.getBackground());	    
	    toplayout.setBackgroundResource(appState.getTopBackground());
	    wordtextview.setTextColor(getResources().getColor(appState.getTextColor()));
		bt2.getBackground().setColorFilter(getResources().getColor(appState.getButtonColor()), PorterDuff.Mode.MULTIPLY);
		bt1.getBackground().setColorFilter(getResources().getColor(appState.getButtonColor()), PorterDuff.Mode.MULTIPLY);		
		
		// In reference mode focus moves to the list and the keyboard is hidden, since browsing
		// rather than typing is the main action.
		if (appState.getIsReference()) {
    		ListView namesListView = (ListView)findViewById(R.id.main_listView);
    		namesListView.requestFocus();
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(editfield.getWindowToken(), 0);
    	}
		
	}	
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Paired with the reopen in onResume.
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	appState.getDB().close();
    }	
    
    /**
     * Builds the two dialogs shown through showDialog. Both are non-cancelable, so the user must
     * press a button.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_LICENSE:
            return new AlertDialog.Builder(this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(R.string.unlicensed_dialog_body)
            .setCancelable(false)
            .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(marketIntent);
                    finish();
                }
            })
            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
            
        case DIALOG_UPDATEDB:
            return new AlertDialog.Builder(this)
            .setTitle(R.string.updatedb)
            .setMessage(R.string.updatedbconfirm)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                // Deletes the favorites database and the main database from the stored "dbpath"
                // directory. It then starts DBCopyActivity and closes this screen so nothing keeps
                // using the deleted files. File.delete returns false on failure, and that result
                // is not checked.
                public void onClick(DialogInterface dialog, int which) {
                	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        			String dbpath = sharedPreferences.getString("dbpath", "");
        			
        			String outFileNameFav = dbpath + "/" + FAV_DB_NAME;
            		File filefav = new File(outFileNameFav);
            		filefav.delete();
        			
        			String outFileName = dbpath + "/" + DB_NAME;
            		File file = new File(outFileName);
            		file.delete();			
            		Intent myIntent = new Intent(MainActivity.this.getBaseContext(), DBCopyActivity.class);				
                	MainActivity.this.startActivity(myIntent);
                	MainActivity.this.finish();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();
        }
        return null;
    }   
    
    /**
     * True only when an active network exists and reports both available and connected.
     */
    public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
			&& conMgr.getActiveNetworkInfo().isAvailable()
			&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when an active network exists and is roaming. It is false with no active network.
	 */
	public static boolean isRoaming(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
			&& conMgr.getActiveNetworkInfo().isRoaming()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Combines both checks: connected and available, and not roaming.
	 */
	public static boolean isConnAvailAndNotRoaming(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
			&& conMgr.getActiveNetworkInfo().isAvailable()
			&& conMgr.getActiveNetworkInfo().isConnected()
			&& !conMgr.getActiveNetworkInfo().isRoaming()) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Refills the list for the typed text, ignoring surrounding spaces. In reference mode,
     * matching folders come first with encoded ids, followed by matching articles. The
     * extended-search flag selects which pair of queries runs, and empty text falls back to
     * listing the current folder. In dictionary mode, empty text leaves the list as it is, and a
     * null cursor also leaves the old results in place.
     */
    public void setListFromDB(Editable s) {   		
   		String trimmedStr = s.toString().trim();
		   
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	Cursor cur;
		if (appState.getIsReference()) {
   		
			if (trimmedStr.length()>=1) {
				
				if (appState.getHasExtendedRefSearch()) {
					cur = appState.getDB().fetchReferenceStructBySrchQuery(trimmedStr);					
				}
				else {
					cur = appState.getDB().fetchReferenceStructureByName(trimmedStr);
				}
				// Cleared before the null check, so a null cursor leaves no stale folder rows.
				names.clear();        
				dictids.clear();		     
			    if (cur!=null) {
			    	if (cur.moveToFirst()) {
			     		int casewordColumn = cur.getColumnIndex("casename");
			     		int idColumn       = cur.getColumnIndex("_id");
			     		do {  
				     		String word = cur.getString(casewordColumn);				     		
				     		// Folder ids are offset so a tap or swipe can tell them from article
				     		// ids.
				     		Integer dict_id = cur.getInt(idColumn)+100000000;				     				     			
				     		names.add(word);
				     		dictids.add(dict_id);
				     	} while (cur.moveToNext());				     	
			    	}			     	
			     	cur.close();
			    }			    

				if (appState.getHasExtendedRefSearch()) {
					cur = appState.getDB().fetchReferenceArticlesBySrchQuery(trimmedStr);
				}
				else {
					cur = appState.getDB().fetchReferenceArticlesByName(trimmedStr);
				}
				
				
				if (cur!=null) {
					if (cur.moveToFirst()) {
						int casewordColumn = cur.getColumnIndex("caseword");
						int idColumn       = cur.getColumnIndex("_id");
						do {
							String word = cur.getString(casewordColumn);
							Integer dict_id = cur.getInt(idColumn);					     		
							names.add(word);
							dictids.add(dict_id);
						} while (cur.moveToNext());
					}
					cur.close();
				}
				// One notify after both cursors, so folders and articles appear together.
				namesAA.notifyDataSetChanged();
			}
			else {		
				setReferenceList(currentparentid);
			}			
			
		}else {		
			
			if (trimmedStr.length()>=1) {
				// The saved direction filter narrows matches to one side of the dictionary or
				// allows both.
				cur = appState.getDB().fetchWordsByQuery(trimmedStr, dictdirection);
			
				if (cur!=null) {
					names.clear();        
					dictids.clear();

					if (cur.moveToFirst()) {  			
						int casewordColumn = cur.getColumnIndex("caseword");   	     		
						int idColumn = cur.getColumnIndex("_id");
						 do {  
							String word = cur.getString(casewordColumn);
							Integer dict_id = cur.getInt(idColumn);				     		
							names.add(word);
							dictids.add(dict_id);
						 } while (cur.moveToNext());
					}    	      
					namesAA.notifyDataSetChanged();
					cur.close();
				}
		    }				
		}	
	}
    
    /**
     * Lists the children of one folder: sub-folders first, with ids offset by 100000000, then
     * articles with raw ids. Either cursor may be null, and then its section is skipped.
     */
    public void setReferenceList(Integer parent_id) {
    	MyApplication appState = ((MyApplication)getApplicationContext());
    	Cursor cur = appState.getDB().fetchReferenceStructQuery(parent_id);	     		
    	names.clear();        
    	dictids.clear();
	     
	    if (cur!=null) {
	     	if (cur.moveToFirst()) {
	     		int casenameColumn = cur.getColumnIndex("casename");
	     		int idColumn       = cur.getColumnIndex("_id");
	     		do {
	     			String   name = cur.getString(casenameColumn);
	     			Integer id   = cur.getInt(idColumn);	     			 
		     		names.add(name);
		     		dictids.add(id+100000000);
		     	} while (cur.moveToNext());
	     	}	     	
	     	cur.close();
	    }
	    
	    cur = appState.getDB().fetchReferenceArticlesQuery(parent_id);
	    if (cur!=null) {
	     	if (cur.moveToFirst()) {
	    		int casewordColumn = cur.getColumnIndex("caseword");
	    		int idColumn       = cur.getColumnIndex("_id");
	    		do {
	    			String name = cur.getString(casewordColumn);
	    			Integer id   = cur.getInt(idColumn);	     			
		     		names.add(name);
		     		dictids.add(id);
		     	} while (cur.moveToNext());
		    }
	    	cur.close();
	    }	     
	    
	    namesAA.notifyDataSetChanged();		
    }

    /**
     * Returns the stored time of the last licence check in milliseconds. A stored value that is 0,
     * negative, or later than now is replaced by the current time and saved, so it then returns
     * now.
     */
    Long getLastLicenceCheckTime() {
	    Long seconds = System.currentTimeMillis();	        	
	    Long lastcheck = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getLong("lastlicensecheck", 0);
	    if ((lastcheck.equals(0l))||(lastcheck>seconds)||(lastcheck<0l)) {
	    	lastcheck = seconds;
	    	setLastLicenceCheckTime();
	    }	        	
	    return lastcheck;	
    }	    

    /**
     * Gets the speech engine instance, attaches a listener that only logs failed playback, and
     * sets the given voice. On an invalid key it shows a toast and returns null, which the speech
     * button checks.
     */
    private SpeechSynthesis prepareTTSEngine(String voice)
	{
		SpeechSynthesis instance = null;
		
		try {
			instance = SpeechSynthesis.getInstance(this);
			instance.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
				public void onPlaySuccessful() {
				}
				
				public void onPlayStopped() {
				}
				
				public void onPlayStart() {
				}
				
				public void onPlayFailed(Exception e) {
					e.printStackTrace();
				}
				
				public void onPlayCanceled() {
				}
			});
			instance.setVoiceType(voice);
		} catch (InvalidApiKeyException e) {
			Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
			instance = null;
		}
		
			return instance;
		}

    /**
     * Saves the current time in milliseconds as the last licence check.
     */
    void setLastLicenceCheckTime() {		        	
    	Long seconds = System.currentTimeMillis();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putLong("lastlicensecheck", seconds);
 	    editor.commit();	        	
    }    
    
    /**
     * True within 20 minutes of the last check. For example, a check 1,000,000 ms ago gives true,
     * and one 1,300,000 ms ago gives false. A missing or invalid stored time resets to now and
     * also gives true.
     */
    boolean checkLicenseByTime() {
    	Long seconds = System.currentTimeMillis();
	    Long lastcheck = getLastLicenceCheckTime();
	    Long licensepause = 1200000L; // 20 minutes
	    if (seconds-lastcheck<licensepause) return true;
	    else
	    	return false;
    }    
    
    /**
     * In the free build, adds one to the "TranslationsMade" preference counter and makes the ad
     * area visible. The offer layout is hidden in both builds, and the method always returns
     * false.
     */
    public boolean CountTranslationsAndOfferFull() {
        
    	if (this.getString(R.string.isfree).equals("false")) {	        	
        	LinearLayout getfulllayout = 	(LinearLayout) findViewById(R.id.main_OfferFullVer);            			            			
            getfulllayout.setVisibility(View.GONE);            			            
        }
        else { // this is free version
        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Integer translationsMade = sharedPreferences.getInt("TranslationsMade",0);
        	LinearLayout getfulllayout = 	(LinearLayout) findViewById(R.id.main_OfferFullVer);
        	getfulllayout.setVisibility(View.GONE);
        	
        	LinearLayout adlayout = 	(LinearLayout) findViewById(R.id.main_AdLinearLayout);
        	
        	adlayout.setVisibility(View.VISIBLE);

	        translationsMade++;
	        SharedPreferences.Editor editsp = sharedPreferences.edit();
	        editsp.putInt("TranslationsMade", translationsMade);	    	 
	        editsp.commit();
        }
    	return false;        	
    }
    
    /**
     * Hides the ad area and the offer banner, and records the failure time used by
     * PayedAndFreeWorkout's one-minute wait.
     */
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		LinearLayout adlayout = (LinearLayout) findViewById(R.id.main_AdLinearLayout);
		adlayout.setVisibility(View.GONE);
		
		final LinearLayout adText = (LinearLayout) findViewById(R.id.main_bannerOfferFull);		
		adText.setVisibility(View.GONE);
		OfferFullBannerOpenTime = System.currentTimeMillis();		
	}		   
    public void onReceiveAd(Ad ad) {
	   // A successful load clears the failure time, so the next resume rebuilds the ad without
	   // waiting.
	   OfferFullBannerOpenTime = 0l;  
	}
    public void onPresentScreen(Ad ad) {}
    public void onLeaveApplication(Ad ad) {}
    public void onDismissScreen(Ad ad) {}
      
    /**
     * Paid builds hide the ad area and the offer banner. Free builds create a new ad view sized to
     * the screen and start a request. Large screens get IAB_BANNER, extra-large screens get
     * IAB_LEADERBOARD, and all other sizes get BANNER.
     */
    public void PayedAndFreeWorkout2(){
    	final LinearLayout adText = (LinearLayout) findViewById(R.id.main_bannerOfferFull);		        	
    	
    	if (this.getString(R.string.isfree).equals("false")) {
    		adText.setVisibility(View.GONE);        			            			
        	LinearLayout adlayout = (LinearLayout) findViewById(R.id.main_AdLinearLayout);
        	adlayout.setVisibility(View.GONE);
        }
        else {
        	AdSize banner_size = AdSize.BANNER;
        	if	((getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_LARGE) {
        		banner_size = AdSize.IAB_BANNER;
        	}
        	if	((getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)== Configuration.SCREENLAYOUT_SIZE_XLARGE)
        	{
        		banner_size = AdSize.IAB_LEADERBOARD;
        	}    
        	String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id);
    		adView = new AdView(this, banner_size, MY_AD_UNIT_ID);
    		adView.setAdListener(this);
    		LinearLayout adlayout = (LinearLayout) findViewById(R.id.main_AdLinearLayout);
    		// Removes the ad view from the previous call, since this runs again on each resume and
    		// would otherwise stack banners.
    		adlayout.removeAllViews();
    		adlayout.setVisibility(View.VISIBLE);   		
    		adText.setVisibility(View.GONE);
    		adlayout.addView(adView);	
    		AdRequest adRequest = new AdRequest(); 		        		
       		adView.loadAd(adRequest);    	            			            			
        }    
    }
    
    /**
     * Rebuilds the ad unless the last load failed. After a failure it waits until 60000 ms have
     * passed. For example, a failure at time T is retried only on a resume after T + 60000.
     */
    public void PayedAndFreeWorkout(){    	
    	if (OfferFullBannerOpenTime>0l) {
    		Long curtime = System.currentTimeMillis();
    		if (curtime>OfferFullBannerOpenTime+60000l) {	    		
    			PayedAndFreeWorkout2();    			
    		}  		    		
    	}
    	else { 
    		PayedAndFreeWorkout2();
    	}
    }
    
    /**
     * Streams the asset "fonts/<fileName>" into a same-named private file in 1024-byte chunks
     * until read returns no more bytes. Any exception makes it return false.
     */
    private boolean copyFile(Context context, String fileName) {
    	try{
    		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    		String s = "fonts/"+fileName;        		
    		InputStream in = context.getAssets().open(s);
    		byte[] buf = new byte[1024];
    		int len;
    		while((len=in.read(buf))>0) {
    			out.write(buf,0, len);
    		}
    		out.close();
    		in.close();    		
    		return true;
    	}
    	catch(Exception e) {}

    	return false;        	
    }

	public void onClick(View v) {
		
	}	
	
	/**
	 * Moves to the next article in the list, wrapping from the last row to the first and skipping
	 * folder rows. If it circles back to the current row, nothing changes. For example, with
	 * dictids [100000005, 12, 100000007, 30] and current row 3, it wraps to 0, skips that folder,
	 * and shows id 12.
	 */
	public void setNextWord() {
		if (prevposition!=-1) {
			Integer nextposition = prevposition + 1;
			if (prevposition == dictids.size()-1) nextposition = 0;
			// we also need to check that no parentIDs from background should be shown in card alphabet mode
			// so if we have parentID larger than 100000000 then just skip it to the next  
			while ((dictids.get(nextposition)>100000000)&&(!prevposition.equals(nextposition))) {

				nextposition++;
				if (nextposition == dictids.size()) nextposition = 0;	
			}
			// Reached when every other row is a folder, or the list holds only the current row.
			if (prevposition.equals(nextposition)) return;
			dict_id = dictids.get(nextposition);
			prevposition = nextposition;
		
			MyApplication appState = ((MyApplication)getApplicationContext());				
			// Uses the dictionary article query even in reference mode, unlike the list-tap
			// handler.
			Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
			if (cur.moveToFirst()) {
	     		int descrColumn = cur.getColumnIndex("descr");
	     		int wordColumn = cur.getColumnIndex("word");
	     		int casewordColumn = cur.getColumnIndex("caseword");				     		
	     		int directionColumn = cur.getColumnIndex("direction");				     		

	     		descrhtml = cur.getString(descrColumn);
	     		word = cur.getString(wordColumn);
	     		caseword = cur.getString(casewordColumn);				     		
	     		direction = cur.getInt(directionColumn);					     				     		
			}
			cur.close();

			// Logs the visit to history and renders the article the same way as a list tap in
			// side-panel mode.
			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
			readyhtml = appState.prepareArticle(descrhtml, true);
			
			WebView webtv = (WebView) findViewById(R.id.main_webViewHtml);
			TextView wordtv = (TextView) findViewById(R.id.main_wordtextView);
			
			if (caseword.length()>80) wordtv.setText(caseword.substring(0, 70).concat("..."));	
	        else wordtv.setText(caseword);
			webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");  
	        webtv.setBackgroundColor(Color.TRANSPARENT);
	        Button addfavbutton = (Button) findViewById(R.id.main_AddFavButton);
    		addfavbutton.setVisibility(View.VISIBLE);
    		
    		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
    		if (isinfav.equals(true))
    			addfavbutton.setBackgroundResource(R.drawable.favorites);
    		else
    			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);              
    		String voiceType = appState.getVoiceType(direction);				    		
    		Button speechbutton = (Button) findViewById(R.id.main_SpeechButton);
    		if (voiceType.equals("none"))	            		
    			speechbutton.setVisibility(View.GONE);	            			
    		else
    			speechbutton.setVisibility(View.VISIBLE);              		
    		
    		CountTranslationsAndOfferFull();
			
		}
	}
	
	/**
	 * Mirror of setNextWord going backwards, wrapping from the first row to the last and skipping
	 * folder rows. For example, with dictids [12, 100000005, 30] and current row 2, it skips row 1
	 * and shows id 12.
	 */
	public void setPrevWord() {
		if (prevposition!=-1) {
			Integer nextposition = prevposition - 1;
			if (prevposition == 0) nextposition = dictids.size()-1;
			// we also need to check that no parentIDs from background should be shown in card alphabet mode
			// so if we have parentID larger than 100000000 then just skip it to the next
			while ((dictids.get(nextposition)>100000000)&&(!prevposition.equals(nextposition))) {				
				nextposition--;				
				if (nextposition == -1) nextposition = dictids.size()-1;
			}			
			if (prevposition.equals(nextposition)) return;
			
			dict_id = dictids.get(nextposition);
			prevposition = nextposition;
		
			MyApplication appState = ((MyApplication)getApplicationContext());				
			Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
			if (cur.moveToFirst()) {
	     		int descrColumn = cur.getColumnIndex("descr");
	     		int wordColumn = cur.getColumnIndex("word");
	     		int casewordColumn = cur.getColumnIndex("caseword");				     		
	     		int directionColumn = cur.getColumnIndex("direction");				     		

	     		descrhtml = cur.getString(descrColumn);
	     		word = cur.getString(wordColumn);
	     		caseword = cur.getString(casewordColumn);				     		
	     		direction = cur.getInt(directionColumn);					     				     		
			}
			cur.close();

			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
			readyhtml = appState.prepareArticle(descrhtml, true);
			
			WebView webtv = (WebView) findViewById(R.id.main_webViewHtml);
			TextView wordtv = (TextView) findViewById(R.id.main_wordtextView);
			
			if (caseword.length()>80) wordtv.setText(caseword.substring(0, 70).concat("..."));	
	        else wordtv.setText(caseword);
			webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");  
	        webtv.setBackgroundColor(Color.TRANSPARENT);
	        Button addfavbutton = (Button) findViewById(R.id.main_AddFavButton);
    		addfavbutton.setVisibility(View.VISIBLE);
    		
    		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
    		if (isinfav.equals(true))
    			addfavbutton.setBackgroundResource(R.drawable.favorites);
    		else
    			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);              
    		String voiceType = appState.getVoiceType(direction);				    		
    		Button speechbutton = (Button) findViewById(R.id.main_SpeechButton);
    		if (voiceType.equals("none"))	            		
    			speechbutton.setVisibility(View.GONE);	            			
    		else
    			speechbutton.setVisibility(View.VISIBLE);              		
    		
    		CountTranslationsAndOfferFull();			
		}
	}	

	/**
	 * Turns horizontal flings into navigation. A right-to-left fling shows the next article in
	 * side-panel mode. A left-to-right fling shows the previous one, or closes this nested folder
	 * screen when side-panel mode is off and a parent folder is set. For example, a fling from
	 * x=400 to x=250 at 300 px/s moves 150 px, above the 120 minimum, and counts as right-to-left.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Mostly vertical movements are left alone, so list scrolling still works.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                		if (showArticleNear) setNextWord();                		
                }  
                // left to right swipe
                else if  (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                		if (showArticleNear) setPrevWord();
                		else if (currentparentid>0) {
                			MainActivity.this.finish();
                			}
                }
                  
                
            } catch (Exception e) {
                // nothing
            }
            // Always returns false, so the fling is never reported as consumed. Any exception,
            // such as from a null start event, is ignored.
            return false;
        }
    }
	
	/**
	 * List adapter that styles each row with the current font size and theme colour.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		    
		public MyCustomAdapter(Context context, int textViewResourceId,   ArrayList<String> names) {
		    super(context, textViewResourceId, names);
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = getLayoutInflater();
		    // A new row is inflated on every call and convertView is not reused, so changes to
		    // fontSize or themeid apply to every row drawn.
		    View row = inflater.inflate(R.layout.row, parent, false);
		    TextView label = (TextView) row.findViewById(R.id.listrowlabel);
		    label.setTextSize(fontSize);			    
		    label.setText(names.get(position)); 

		    // padding scales with the font size
		    Integer padding = (int) (fontSize/2);
		    label.setPadding(padding, padding, padding, padding);
		    
		    // Theme 0, and any value outside 1 to 8, keeps the text colour from the row layout.
		    switch (themeid) 
		    {
		    case 0:
		    	break;
		    case 1: 		    
			    label.setTextColor(getResources().getColor(R.color.blacktext));
			    break;
		    case 2:
		    	label.setTextColor(getResources().getColor(R.color.bluetext));
		    	break;
		    case 3:
		    	label.setTextColor(getResources().getColor(R.color.greentext));
		    	break;
		    case 4:
		    	label.setTextColor(getResources().getColor(R.color.greytext));
		    	break;
		    case 5:
		    	label.setTextColor(getResources().getColor(R.color.orangetext));
		    	break;
		    case 6:
		    	label.setTextColor(getResources().getColor(R.color.pinktext));
		    	break;
		    case 7:
		    	label.setTextColor(getResources().getColor(R.color.purpletext));
		    	break;
		    case 8:
		    	label.setTextColor(getResources().getColor(R.color.whitetext));
		    	break;
		    }		    
			return row;
		}
	}   // end of ArrayAdapter  
	
	
	
	
} // end of class
