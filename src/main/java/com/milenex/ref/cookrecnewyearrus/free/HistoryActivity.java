/*
 * Shows the dictionary's history as a list and lets the user open, step through, favorite, hear
 * and delete its entries. onResume rebuilds two parallel lists, display names and dictionary ids,
 * from the database's history cursor, and the ListView adapter draws from the names list. Picking
 * an entry loads its article into the shared fields (word, caseword, descrhtml, direction,
 * dict_id) and records it in history again. Depending on the "showArticleNearList" preference, the
 * article is then shown in a side WebView or handed to WordActivity. The database is opened in
 * onResume and closed in onPause and onDestroy, so every database call here relies on running
 * between those callbacks.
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class HistoryActivity extends Activity implements OnClickListener {
    
	// Set ad view variable
	private AdView adView;
	// Used for speech synthesis
	private static final String TAG = "Tavola dictionary";
	// Color theme
	Integer themeid = 2;
	// Font size
	Float fontSize = 20f;
	// To manage text to speech synthesis
	SpeechSynthesis synthesis;
	// For JavaScript word lookup
	String wordtolocate;
	// Swipe gesture thresholds
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * A fling counts as a horizontal swipe only if it travels more than SWIPE_MIN_DISTANCE pixels
	 * sideways, drifts at most SWIPE_MAX_OFF_PATH pixels vertically and moves faster than this
	 * many pixels per second horizontally.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Base context, used for toasts, the gesture detector and the slide-down animation.
	 */
	Context _context;
	/**
	 * Read from the "showArticleNearList" preference. True shows articles in the side panel and
	 * lets swipes step between entries; false opens WordActivity and a right swipe closes this
	 * screen.
	 */
	Boolean showArticleNear;
	/**
	 * List index of the entry last opened or stepped to, where -1 means none yet. setNextWord and
	 * setPrevWord do nothing while it is -1.
	 */
	Integer prevposition = -1;
	
	/**
	 * names and dictids are parallel: index i in both refers to the same history entry. Every
	 * fill, remove and clear below touches both, so they keep the same length.
	 */
	ArrayList<String> names;  	
	/**
	 * Wraps the names list object itself, so changing names and then calling notifyDataSetChanged
	 * is enough to refresh the rows.
	 */
	MyCustomAdapter namesAA;
	
	ArrayList<Integer> dictids;
	
	ListView namesListView;
	
	/**
	 * Fields of the entry currently shown. A dict_id of 0 means no entry is loaded, and the
	 * favorite actions check for that before they act.
	 */
	String word = "";
	String descrhtml = ""; 	
	Integer direction = 0;
	Integer dict_id = 0;
	Integer parent_id = 0;
    String caseword = "";
    
    /**
     * Set to 1 once a context menu has been built for the history list; onContextItemSelected acts
     * only in that case.
     */
    Integer currentContextMenu = 0;
    
	/**
	 * Article HTML after appState.prepareArticle, as last loaded into the WebView.
	 */
	String readyhtml; 
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Must run before setContentView; Android rejects window features requested after content
    	// is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.history);
    	_context = getBaseContext();
    	
    	FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordtopbar);
    	// The word-locate bar stays hidden until page JavaScript calls JsInterface.findword.
    	wordfind.setVisibility(View.GONE);

		// An ad is created only when the isfree string is anything other than exactly "false" and
		// the active network is not roaming. Otherwise the ad container is collapsed.
		boolean isinroaming = (HistoryActivity.isRoaming(getBaseContext()));
		
		if (!getString(R.string.isfree).equals("false") && (!isinroaming))
		{
	        AdSize banner_size = AdSize.BANNER; 
	    	// Extra-large screens get a leaderboard and large screens an IAB banner; all other
	    	// sizes keep the standard banner. The two size classes are distinct, so at most one of
	    	// these lines changes the size.
	    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) { banner_size = AdSize.IAB_LEADERBOARD; }
	    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) { banner_size = AdSize.IAB_BANNER; }

	    	// Create the AdView and load a request.
	    	String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id); 
	    	adView = new AdView(this, banner_size, MY_AD_UNIT_ID);
	    	
	    	LinearLayout adlayout = (LinearLayout) findViewById(R.id.hist_AdLinearLayout);
	    	adlayout.setVisibility(View.VISIBLE);
	    	adlayout.addView(adView);
	    	
	        AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}
		else
		{
			LinearLayout adlayout = (LinearLayout) findViewById(R.id.hist_AdLinearLayout);
        	adlayout.setVisibility(View.GONE);
		}
		
		names = new ArrayList<String>();
		dictids = new ArrayList<Integer>();
		
		namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);
			   
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Read once here for the click handlers, and read again in onResume so a change made in
        // Preferences takes effect.
        showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);  
		
		Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
	    // Both action buttons stay hidden until an article is shown in the side panel.
	    addfavbutton.setVisibility(View.GONE);
	    
		Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
	    speechbutton.setVisibility(View.GONE);

		// Find the ListView resource. 
        namesListView = (ListView) findViewById(R.id.hist_listView);
     
    	// Register the ContextMenu with the ListView.
  		registerForContextMenu(namesListView);
  		
  	    // Set the ArrayAdapter as the ListView's adapter.
  		namesListView.setAdapter(namesAA);  		  
  		
        // JavaScript interface
        JsInterface jsInterface = new JsInterface();
        // Get page WebView 
        WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
        // JavaScript must be on for the article page to call findword on the object registered
        // under the name "android".
        webtv.getSettings().setJavaScriptEnabled(true);
	    // Add the Javascript interface
        webtv.addJavascriptInterface(jsInterface, "android");
	    
		// Instantiate GestureDetector and OnTouchListener, to detect user touch gesture such as swipe				
		gestureDetector = new GestureDetector(_context, new MyGestureDetector());
		// Passes every touch to the gesture detector, so swipes on the layouts and buttons reach
		// MyGestureDetector.onFling.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		LinearLayout mainlo = (LinearLayout) findViewById(R.id.hist_motherLayout);
		mainlo.setOnClickListener(this);
		mainlo.setOnTouchListener(gestureListener);

		LinearLayout mainmainlo = (LinearLayout) findViewById(R.id.hist_mainLayout);
		mainmainlo.setOnClickListener(this);
		mainmainlo.setOnTouchListener(gestureListener);
		// Both button click listeners set here are replaced by the dedicated listeners assigned
		// below.
		addfavbutton.setOnClickListener(this);
		addfavbutton.setOnTouchListener(gestureListener);
		speechbutton.setOnClickListener(this);
		speechbutton.setOnTouchListener(gestureListener);
		
		
		// Define listener to play word audio
		speechbutton.setOnClickListener(new View.OnClickListener() {
			// Speaks the current word with the voice chosen for its direction. A new engine is
			// prepared on every click, and nothing is spoken without a network connection or when
			// prepareTTSEngine returns null.
			public void onClick(View v) {
				boolean isinetconnected = HistoryActivity.checkInternetConnection(getBaseContext());
				if (isinetconnected)
				{
					MyApplication appState = (MyApplication) getApplicationContext();
					
					// Initialize speech synthesis engine 
					String voiceType = appState.getVoiceType(direction);
					SpeechSynthesis synthesis = prepareTTSEngine(voiceType);
					if (synthesis!=null) {
						try {
							// say the text
							synthesis.speak(word);
						} catch (BusyException e) {
							// Busy and no-network errors from the engine become toasts, so a
							// failed tap does not crash the activity.
							e.printStackTrace();
							Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
						} catch (NoNetworkException e) {
							Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
						}
					} else {
						// TTS engine is not ready
						Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
					}			
				}
				else Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
			}
		});
		Button wordlocatebutton = (Button) findViewById(R.id.hist_LocateButton);
		
		
		
		addfavbutton.setOnClickListener(new View.OnClickListener() {
			// Toggles the favorite state of the shown entry and sets the button icon to match the
			// new state: colored when added, grey when removed. Nothing happens while dict_id is
			// 0.
			public void onClick(View v) {
				
				if (!dict_id.equals(0))
				{
					MyApplication appState = (MyApplication) getApplicationContext();
					
					Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					
					if (isinfav.equals(true))
					{
						appState.getDB().RemoveWordFromFavorite(dict_id);
						Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();

						addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					}
					else
					{
						appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
						Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
                	
						addfavbutton.setBackgroundResource(R.drawable.favorites);
					}
				}
			}
		});
		
		
		// Setup listener
		namesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				 
			// Loads the tapped entry. The id comes from dictids at the same index as the tapped
			// name, and the position is saved so swipes can continue from it.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
	        	prevposition = position;
				Bundle b = new Bundle(); 
	        	dict_id = dictids.get(position);
	        	
    			MyApplication appState = (MyApplication) getApplicationContext();
	        	
	        	Cursor cur;
    			// Reference mode reads from the reference query and also stores the entry's
    			// parentid in application state. Other modes leave parent_id untouched.
    			if (appState.getIsReference())
    			{
    				cur = appState.getDB().fetchReferenceDescrsByQuery(dict_id);
    			}
    			else
    			{
    				cur = appState.getDB().fetchDescrsByQuery(dict_id);
    			}
    			
               	// If the cursor has no row, the fields keep the previous entry's values, and those
               	// are what get recorded and displayed below.
               	if (cur.moveToFirst()) {
    				int descrColumn = cur.getColumnIndex("descr");
    				int wordColumn = cur.getColumnIndex("word");
                	int casewordColumn = cur.getColumnIndex("caseword");
                	int directionColumn = cur.getColumnIndex("direction");
    				
                	descrhtml = cur.getString(descrColumn);
    				word = cur.getString(wordColumn);
                	caseword = cur.getString(casewordColumn);
                	direction = cur.getInt(directionColumn);
    					
    				if (appState.getIsReference())
    				{
    					int parentidColumn = cur.getColumnIndex("parentid");
                    	parent_id = cur.getInt(parentidColumn);
                    					
                    	appState.setParentID(parent_id);
    				}
    			}            			
    			cur.close();
    			
    			// Opening an entry records it in history again, so the list can change on the next
    			// onResume.
    			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
    			
    			if (showArticleNear)
    			{    				
    				readyhtml = appState.prepareArticle(descrhtml, true);
    				
    				WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
    				TextView wordtv = (TextView) findViewById(R.id.hist_wordtextView);
                	webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
                	webtv.setBackgroundColor(Color.TRANSPARENT);
                	
                	// Captions longer than 80 characters are cut to their first 70 plus "...". For
                	// example, an 85-character caseword shows as 73 characters, while a
                	// 75-character one is shown whole.
                	if (caseword.length() > 80) {
                		wordtv.setText(caseword.substring(0,70).concat("..."));
					} else {
						wordtv.setText(caseword);
					}
                	
                	Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
                	addfavbutton.setVisibility(View.VISIBLE);
					
					// The icon reflects the database's favorite state, so it is correct even if
					// the entry was toggled elsewhere.
					Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
					
					if (isinfav.equals(true)) { addfavbutton.setBackgroundResource(R.drawable.favorites); }
					else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
					
					String voiceType = appState.getVoiceType(direction);
					
					// A voice type of "none" means this direction has no speech voice, so the
					// speak button is hidden.
					if (voiceType.equals("none")) { speechbutton.setVisibility(View.GONE); }
					else speechbutton.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				// Pass the selected word to the word activity
	    	     	b.putString("descrhtml", descrhtml);
	    		   	// Without the side panel, the entry travels to WordActivity in the intent
	    		   	// extras. The list position and the full id list are stored in application
	    		   	// state alongside it.
	    		   	b.putString("word", word);
	    		   	b.putString("caseword", caseword);
	    		   	b.putInt("direction", direction);
	    		   	b.putInt("dictid", dict_id);
	    		   	b.putBoolean("camefromwidget", false);
	    	
	    		   	appState.setListPosition(position);
	    		   	appState.setDictIDs(dictids);
	    		   	
		    	    Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
		    	    myIntent.putExtras(b); 
		    	    
	    	     	startActivityForResult(myIntent, 0);
    			}
			}
  		});
		
		
		// Define process for JavaScript word locate
		wordlocatebutton.setOnClickListener(new View.OnClickListener() {
			// Looks up the word sent by page JavaScript. When appState finds it, that word becomes
			// the current entry; when the result is null, this activity is closed.
			public void onClick(View v) {
				MyApplication appState = (MyApplication) getApplicationContext();
				Word wordfound = appState.setWordToLocate(wordtolocate);

				if (wordfound != null)
				{
					descrhtml = wordfound.getDescr();
					readyhtml = appState.prepareArticle(descrhtml, true);
					
					word = wordfound.getWord();
					caseword = wordfound.getCaseWord();
					direction = wordfound.getDir();
					dict_id = wordfound.getID();
					
					WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
					TextView wordtv = (TextView) findViewById(R.id.hist_wordtextView);
					webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
					webtv.setBackgroundColor(Color.TRANSPARENT);
                	
                	if (caseword.length()>80) { wordtv.setText(caseword.substring(0,70).concat("...")); }
                	else { wordtv.setText(caseword); }
                	
					// The favorite icon is updated only for a nonzero id. The button's visibility
					// is left as it was.
					if (!dict_id.equals(0))
					{
						Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
    				
						if (isinfav.equals(true)) { addfavbutton.setBackgroundResource(R.drawable.favorites); }
						else { addfavbutton.setBackgroundResource(R.drawable.favoritesgrey); }					
					}
							
					appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
									
					FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordtopbar);
	    			// The locate bar is hidden once the word has been opened.
	    			wordfind.setVisibility(View.GONE);
					
					String voiceType = appState.getVoiceType(direction);
					
					if (voiceType.equals("none")) { speechbutton.setVisibility(View.GONE); }
					else{ speechbutton.setVisibility(View.VISIBLE); }
				} 
				else { finish(); } 
			}
		});    		
		
    }
    
	/**
	 * Closes the shared database and resets the stored parent id to 0, so a parent chosen here
	 * does not carry over to other screens.
	 */
	protected void onDestroy(){
        super.onDestroy();
        MyApplication appState = (MyApplication) getApplicationContext();
        appState.getDB().close();
    	appState.setParentID(0);
    }
    
    /**
     * Item ids are the indexes of R.array.histcontextmenu assigned in onCreateContextMenu. Id 0
     * deletes the long-pressed entry, and any other id clears the whole history. Both paths update
     * the database first, then both parallel lists, then the adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    	Integer menuItemIndex = item.getItemId();
    	if (currentContextMenu.equals(1))
    	{
    		if (menuItemIndex.equals(0))
			{
    			// The removed entry's name and id are copied into caseword and dict_id before
    			// deletion, so those current-entry fields now refer to the deleted entry.
    			caseword = names.get(info.position);
    			dict_id = dictids.get(info.position);
    			
	 			MyApplication appState = (MyApplication) getApplicationContext();
                appState.getDB().RemoveWordFromHistory(dict_id);
                
    			// Removing by int index keeps the two lists aligned. Because the argument is a
    			// primitive int, the Integer list also removes by position rather than by value.
    			names.remove(info.position);
    			dictids.remove(info.position);
    			namesAA.notifyDataSetChanged();
    			
                Toast.makeText(getApplicationContext(), getText(R.string.removedfromhist), Toast.LENGTH_SHORT).show();
			}
			else
			{
	 			MyApplication appState = (MyApplication) getApplicationContext();
                appState.getDB().ClearHistory();
                
    			names.clear();
    			dictids.clear();
    			namesAA.notifyDataSetChanged();
    			
                Toast.makeText(getApplicationContext(), getText(R.string.historycleared), Toast.LENGTH_SHORT).show();
			}
    	}
		return true; 	
    }   
	
    /**
     * Builds the long-press menu only for the history list. The header is the entry's name, and
     * each string of R.array.histcontextmenu becomes an item whose id and order equal its array
     * index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
  
    	if (v.getId()==R.id.hist_listView) {
    	  AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
    	  menu.setHeaderTitle(names.get(info.position));
    	  String[] menuItems = getResources().getStringArray(R.array.histcontextmenu);
    	  for (int i = 0; i<menuItems.length; i++) {
    	    menu.add(Menu.NONE, i, i, menuItems[i]);
    	  }
    	  
    	  currentContextMenu = 1;
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.context_menu_hist, menu);
		return true;
	}
	
    /**
     * The settings and info items open their activities. The favorites item performs the same
     * toggle as the favorites button, but only while an entry is loaded.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case R.id.hist_submenu_settings:
			// Launch settings activity
			Intent myIntent1 = new Intent(getBaseContext(), Preferences.class);
			startActivityForResult(myIntent1, 0);
			return true;
		case R.id.hist_submenu_viewinfo:
			// Launch Info activity
			Intent myIntent2 = new Intent(getBaseContext(), InfoActivity.class);
			startActivityForResult(myIntent2, 0);
			return true;
		case R.id.hist_submenu_addtofav:
			if (!dict_id.equals(0))
			{
				Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
    	    	
				MyApplication appState = (MyApplication) getApplicationContext();
				
				Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
	    		
				if (isinfav.equals(true))
				{
					appState.getDB().RemoveWordFromFavorite(dict_id);
					Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();

					addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				}
				else
				{
					appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
					Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
					addfavbutton.setBackgroundResource(R.drawable.favorites);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}   
    
	/**
	 * Assumes the favorites item sits at index 2 of the inflated menu. It is shown only when an
	 * entry is loaded and the side panel is enabled, with title and icon set by the database's
	 * favorite state. The preference is reread into a local that hides the field.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem addfavmenuitem = menu.getItem(2);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    Boolean showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);	    
	    
		if (!dict_id.equals(0) && (showArticleNear.equals(true))) {
			addfavmenuitem.setVisible(true);
			
			MyApplication appState = (MyApplication) getApplicationContext();

			Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
			
            if (isinfav.equals(true)) {
            	addfavmenuitem.setTitle(R.string.removefromfav);
                addfavmenuitem.setIcon(R.drawable.favoritesbig);
            } else {
            	addfavmenuitem.setTitle(R.string.addtofav);
                addfavmenuitem.setIcon(R.drawable.favoritesbiggrey);
            }	
		} else { addfavmenuitem.setVisible(false); }
		return true;
	}
    
	@Override
	public void onResume() {
		// Reopens the database closed by onPause before any query runs. When a word is waiting to
		// be located, finish() is requested, but the rest of this method still runs.
		super.onResume();
		
    	    MyApplication appState = (MyApplication) getApplicationContext();

    	    DataBaseHelper db = appState.getDB();
    	    if (db.isOpened()==false) {
    	        db.openDataBase();
    	    }
    	    
    	    if (appState.haveWordToLocate()) { finish(); } 
    	    
    	    namesListView = (ListView) findViewById(R.id.hist_listView);
           
            // Both lists are cleared before refilling, so repeated resumes do not duplicate
            // entries. Each cursor row adds its caseword and its dict_id at the same index.
            Cursor cur = appState.getDB().FetchHistory();
          
           	dictids.clear();

           	names.clear();
           	
           	if (cur.moveToFirst()) 
            {
    	    	int casewordColumn = cur.getColumnIndex("caseword");
    	    	int idColumn = cur.getColumnIndex("dict_id");
            	
            	
            	do {
            		String word = cur.getString(casewordColumn);
            		Integer dict_id = cur.getInt(idColumn);

            		names.add(word);
            		dictids.add(dict_id);
            	} while (cur.moveToNext());

            }
           	cur.close();
    		namesAA.notifyDataSetChanged();
			   
    		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    	    Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
    	    
    	    WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
    	    
    	    
    	    // Zoom settings apply only in reference mode. The webviewZoom preference switches the
    	    // built-in pinch zoom, and on Honeycomb and later the on-screen zoom buttons stay
    	    // hidden either way.
    	    if (appState.getIsReference()) {
        	    Boolean webviewZoom = sharedPreferences.getBoolean("webviewZoom", true);
          	    webtv.getSettings().setSupportZoom(true);
          	    if (webviewZoom) {
          	    	webtv.getSettings().setBuiltInZoomControls(true);
          	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { webtv.getSettings().setDisplayZoomControls(false); }
          	    } else {
          	    	webtv.getSettings().setBuiltInZoomControls(false);
          	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { webtv.getSettings().setDisplayZoomControls(false); }
          	    }
    	    }
    	    
    	    String fsize = sharedPreferences.getString("fontsize", "20");
    	    // The stored string is parsed directly; Float.valueOf throws NumberFormatException on
    	    // text that is not a number.
    	    fontSize = Float.valueOf(fsize);    	    
    	    
    	    if (fullScreen) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); } else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); }

    	    LinearLayout right_lo = (LinearLayout) findViewById(R.id.hist_rightLinearLayout);
    	    // Enable or disable Word Explain on tab
    	    showArticleNear = sharedPreferences.getBoolean("showArticleNearList", false);
    	    if (showArticleNear) {
    	    	right_lo.setVisibility(View.VISIBLE);
    	    } else {
    	    	right_lo.setVisibility(View.GONE);
    	    }
    	    
          	LinearLayout toplayout = (LinearLayout) findViewById(R.id.hist_topLinearLayout);

          	// set theme color
    	    String theme = sharedPreferences.getString("listTheme", "2");
    	    // Selects the row text color used by MyCustomAdapter.getView.
    	    themeid = Integer.valueOf(theme);  
    	    
          	TextView wordtextview = (TextView) findViewById(R.id.hist_wordtextView);
          	
    		// Long captions use the plain font size and short ones are two points larger. With the
    		// default "20", a short caption is set at 22.
    		if (caseword.length() > 80) {
    			wordtextview.setText(caseword.substring(0,70).concat("..."));
    			wordtextview.setTextSize(fontSize);
    		} else {
    			wordtextview.setText(caseword);
    			wordtextview.setTextSize(fontSize+2);
    		}
    				    	    
    	    // Re-renders the current article, which is empty until an entry has been opened.
    	    readyhtml = appState.prepareArticle(descrhtml, true);

			webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
    		webtv.setBackgroundColor(Color.TRANSPARENT);
    		
    		// Window background, top bar background and caption color all come from the theme
    		// resources held in application state.
    		getWindow().setBackgroundDrawableResource(appState.getBackground());
    		toplayout.setBackgroundResource(appState.getTopBackground());
    		wordtextview.setTextColor(getResources().getColor(appState.getTextColor()));
	}

	/**
	 * Closes the database whenever the activity leaves the foreground; onResume reopens it.
	 */
	@Override
	public void onPause() {
		super.onPause();
    	MyApplication appState = (MyApplication) getApplicationContext();
        appState.getDB().close();
	}
	
    // Custom Array Adapter
	public class MyCustomAdapter extends ArrayAdapter<String> {
        /**
         * Passes the caller's list to ArrayAdapter, so the adapter's count follows the names list.
         */
        public MyCustomAdapter(Context context, int textViewResourceId,   ArrayList<String> names) {
             super(context, textViewResourceId, names);
        }
        
        /**
         * Inflates a fresh row on every call instead of reusing convertView. Padding on each side
         * is fontSize/2 truncated, so 20 gives 10 and 25 gives 12. themeid values 1 to 8 pick a
         * text color, and any other value keeps the color from the row layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
	       LayoutInflater inflater = getLayoutInflater();	    	 
	       View row = inflater.inflate(R.layout.row, parent, false);
	       TextView label = (TextView) row.findViewById(R.id.listrowlabel);
	       label.setText(names.get(position));
	       label.setTextSize(fontSize);
	       Integer paddinglen = (int) (fontSize/2);
	       label.setPadding(paddinglen, paddinglen, paddinglen, paddinglen);
	       switch (themeid) {
		        case (1):label.setTextColor(getResources().getColor(R.color.blacktext));
		                 break;
		        case (2):label.setTextColor(getResources().getColor(R.color.bluetext));
		                 break;
		        case (3):label.setTextColor(getResources().getColor(R.color.greentext));
		                 break;
		        case (4):label.setTextColor(getResources().getColor(R.color.greytext));
		                 break;
		        case (5):label.setTextColor(getResources().getColor(R.color.orangetext));
		                 break;
		        case (6):label.setTextColor(getResources().getColor(R.color.pinktext));
		        		 break;
		        case (7):label.setTextColor(getResources().getColor(R.color.purpletext));
		        		 break;
		        case (8):label.setTextColor(getResources().getColor(R.color.whitetext));
		        		 break;
	    		}
	
	       return row;
	     }
	    }
    
	
	// Method to match back and swipe gestures
	class MyGestureDetector extends SimpleOnGestureListener {
	    /**
	     * The vertical-drift check runs first. A leftward swipe (start x minus end x over 120)
	     * steps to the next entry, but only in side-panel mode. A rightward swipe steps back in
	     * side-panel mode and otherwise closes the activity. Any exception is swallowed, and every
	     * path returns false.
	     */
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	if (showArticleNear) { setNextWord(); } 

	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	if (showArticleNear) { setPrevWord(); } else { finish(); } 
	            }
	        } catch (Exception e) {
	            // nothing
	        }
	        return false;
	    }
	}  
	
	/**
	 * Returns true only when there is an active network that reports both available and connected;
	 * no active network gives false.
	 */
	static public boolean checkInternetConnection(Context context) {
	    ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // ARE WE CONNECTED TO THE NET
	    if ( (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()))
	    { return true; } else { return false; }
	}
	
	/**
	 * Returns true only when an active network exists and reports roaming.
	 */
	static public boolean isRoaming(Context context) {
	    ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // IS THE ACTIVE NETWORK ROAMING
	    if ( (conMgr.getActiveNetworkInfo() != null) &&
	            conMgr.getActiveNetworkInfo().isRoaming())
	    { return true; } else { return false; }
	}	
	
	// Prepare the text to speech synthesis engine for the given voice
	private SpeechSynthesis prepareTTSEngine(String voice) {
		// Gets the engine instance, attaches callbacks that only log playback events, and selects
		// the given voice. An invalid API key is logged and toasted, and null is returned so
		// callers can tell the engine is not ready.
		SpeechSynthesis synthesis;
	
		try {
			synthesis = SpeechSynthesis.getInstance(this);
	
			synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
				public void onPlaySuccessful() {
					Log.i(TAG, "onPlaySuccessful");
				}
	
				public void onPlayStopped() {
					Log.i(TAG, "onPlayStopped");
				}
	
				public void onPlayFailed(Exception e) {
					Log.e(TAG, "onPlayFailed");
					e.printStackTrace();
				}
	
				public void onPlayStart() {
					Log.i(TAG, "onPlayStart");
				}
	
				public void onPlayCanceled() {
					Log.i(TAG, "onPlayCanceled");
				}
			});
	
			synthesis.setVoiceType(voice);
	
		} catch (InvalidApiKeyException e) {
			synthesis = null;
			Log.e(TAG, "Invalid API key\n" + e.getStackTrace());
	
			// Toast the error message
			Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
		}
		return synthesis;
	}
	
	
	/**
	 * Required by OnClickListener; clicks on the two layouts routed here do nothing.
	 */
	public void onClick(View v) { }
	
	
	/**
	 * Advances circularly from prevposition, skipping entries whose id exceeds 100000000. Example:
	 * 4 entries, prevposition 3, start at 0; if dictids[0] is 200000000 the loop moves to 1. If
	 * every other entry is skipped, the loop returns to prevposition and nothing changes; with a
	 * single entry the start already equals prevposition. Otherwise the found entry is loaded
	 * through fetchDescrsByQuery, recorded in history and shown in the side panel with its
	 * favorite and speech buttons.
	 */
	public void setNextWord() {
		if (!prevposition.equals(-1))
    	{
			Integer currentposition = prevposition + 1;
			if (prevposition.equals(dictids.size()-1)) { currentposition = 0; }    	
			while ((dictids.get(currentposition) > 100000000) && (!prevposition.equals(currentposition))) {
				currentposition++;
				if (currentposition.equals(dictids.size())) { currentposition = 0; }
			}
			
			if (!prevposition.equals(currentposition)) 
			{
				dict_id = dictids.get(currentposition);
				prevposition = currentposition;
				
				MyApplication appState = (MyApplication) getApplicationContext();
				Cursor cur = appState.getDB().fetchDescrsByQuery(dict_id);
               	// An empty cursor leaves the previous entry's text in place while dict_id already
               	// points at the new entry.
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
				
				WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
				TextView wordtv = (TextView) findViewById(R.id.hist_wordtextView);
                if (caseword.length() > 80) {
                	wordtv.setText(caseword.substring(0,70).concat("..."));
				} else {
					wordtv.setText(caseword);
				}
                
            	webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
            	webtv.setBackgroundColor(Color.TRANSPARENT);
                	
            	Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
            	addfavbutton.setVisibility(View.VISIBLE);
				
				Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
				
				if (isinfav.equals(true)) { addfavbutton.setBackgroundResource(R.drawable.favorites); }
				else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				
				String voiceType = appState.getVoiceType(direction);
				
				Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
				
				if (voiceType.equals("none")) { speechbutton.setVisibility(View.GONE); }
				else speechbutton.setVisibility(View.VISIBLE);
			}
    	}
	}

	
	/**
	 * Mirror of setNextWord, moving backwards. Position 0 wraps to the last index, and the same
	 * rule skips ids above 100000000. Example: 3 entries, prevposition 0, start at index 2; if
	 * only index 0 qualifies, the loop comes back to 0 and the shown entry does not change.
	 */
	public void setPrevWord() {
		if (!prevposition.equals(-1))
    	{
			Integer currentposition = prevposition - 1;
			if (prevposition.equals(0)) { currentposition = dictids.size()-1; }
			while ((dictids.get(currentposition) > 100000000) && (!prevposition.equals(currentposition))) {
				currentposition--;
				if (currentposition.equals(-1)) { currentposition = dictids.size()-1; }
			}
			
			if (!prevposition.equals(currentposition)) 
			{
				dict_id = dictids.get(currentposition);
				prevposition = currentposition;
				
				MyApplication appState = (MyApplication) getApplicationContext();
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
				
				WebView webtv = (WebView) findViewById(R.id.hist_webViewHtml);
				TextView wordtv = (TextView) findViewById(R.id.hist_wordtextView);
                if (caseword.length() > 80) {
                	wordtv.setText(caseword.substring(0,70).concat("..."));
				} else {
					wordtv.setText(caseword);
				}
                
            	webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
            	webtv.setBackgroundColor(Color.TRANSPARENT);
                	
            	Button addfavbutton = (Button) findViewById(R.id.hist_AddFavButton);
            	addfavbutton.setVisibility(View.VISIBLE);
				
				Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
				
				if (isinfav.equals(true)) { addfavbutton.setBackgroundResource(R.drawable.favorites); }
				else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
				
				String voiceType = appState.getVoiceType(direction);

				Button speechbutton = (Button) findViewById(R.id.hist_SpeechButton);
				
				if (voiceType.equals("none")) { speechbutton.setVisibility(View.GONE); }
				else speechbutton.setVisibility(View.VISIBLE);

			}
    	}
	}	
	
	// JavaScript interface for WebView
	private class JsInterface {
		 // since not in UI thread, can't show alert from here 
		 public void findword(String msg){
		  // Called by page JavaScript, which the WebView runs off the UI thread, so the view
		  // changes are posted with runOnUiThread. The stored word is later read by the locate
		  // button's listener.
		  wordtolocate = msg;
		  runOnUiThread(new Runnable() {
			   public void run() {
			    TextView wordtextview = (TextView) findViewById(R.id.hist_wordSrch);
		    	wordtextview.setText(wordtolocate);
		    	
		    	FrameLayout wordfind = (FrameLayout) findViewById(R.id.hist_wordtopbar);
		    	// Slides the locate bar down, showing the word, so the user can tap the locate
		    	// button to open it.
		    	Animation slideDown = AnimationUtils.loadAnimation(_context, R.anim.slide_down_in);
		    	wordfind.startAnimation(slideDown);
		    	wordfind.setVisibility(View.VISIBLE);
		   }
		  });
		 }  
	}
	
}
