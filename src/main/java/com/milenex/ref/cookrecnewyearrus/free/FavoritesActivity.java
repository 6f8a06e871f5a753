/*
 * Shows the user's favorite dictionary entries as a list and opens a chosen entry either in a pane
 * beside the list or in WordActivity, depending on the showArticleNearList preference. onResume
 * reloads the favorites from the database into the index-aligned names and dictids lists that feed
 * the adapter. The fields under "variables to save state" hold the article now on screen, and the
 * list click, the locate button, the swipe handlers and the favorite toggles all rewrite them. The
 * database is reopened in onResume and closed in onPause and onDestroy, so the handlers query it
 * while it is open. Page JavaScript can pass a word to findword, the locate button then looks it
 * up through the application object, and horizontal flings step through the list when the side
 * pane is on.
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
import android.widget.AdapterView.OnItemClickListener;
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

/**
 * Registered as the click listener of the two layouts, but its onClick is empty, so on those views
 * only the touch listener feeding the gesture detector has an effect.
 */
public class FavoritesActivity extends Activity implements OnClickListener{
	
	ListView namesListView;
	SpeechSynthesis synthesis;
	private AdView adView;
    /**
     * Captions of the favorites, kept index-aligned with dictids: every add, remove and clear
     * touches both lists, so row i of the list view maps to dictids.get(i).
     */
    ArrayList<String> names; 
    /**
     * Word handed over by page JavaScript through findword and looked up when the locate button is
     * pressed.
     */
    String wordtolocate;
    ArrayList<Integer> dictids;
    MyCustomAdapter namesAA;
    /**
     * Text size for list rows and the title, read from the fontsize preference in onResume; row
     * padding is derived from it.
     */
    Float fontSize=20.0f;
    /**
     * List colour scheme read from listTheme; getView knows values 1 to 8 and leaves any other
     * value with the row layout's own colour.
     */
    Integer themeid=2;
    /**
     * Index of the entry last opened from the list; it stays -1 until a row is clicked, and while
     * it is -1 setNextWord and setPrevWord do nothing.
     */
    Integer prevposition=-1;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	Context _context;
	/**
	 * True when the article is shown in the pane beside the list instead of in WordActivity; read
	 * in onCreate and again in every onResume.
	 */
	Boolean showArticleNear;
	
	
	/* variables to save state */
	String descrhtml="";
	/**
	 * HTML produced by appState.prepareArticle from descrhtml, rebuilt whenever the shown article
	 * changes.
	 */
	String readyhtml;
	String word="";
	/**
	 * Direction of the current entry; it selects the voice type used for speech.
	 */
	Integer direction=0;
	/**
	 * Id of the article on screen; 0 means none, and the favorite toggles and the options item do
	 * nothing or stay hidden while it is 0.
	 */
	Integer dict_id=0;
	/**
	 * Only filled in reference mode, where it is also pushed into the application object.
	 */
	Integer parent_id=0;
	String caseword="";
	/**
	 * Set to 1 once onCreateContextMenu has built the list's menu; onContextItemSelected acts only
	 * when it is 1.
	 */
	Integer currentContextMenu=0;
	
	
    private static final String TAG = "Tavola dictionary";
    /**
     * Fling thresholds: a swipe must travel more than 120 pixels horizontally, drift at most 250
     * pixels vertically, and move faster than 200 pixels per second horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView for them to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorites);
        _context = this.getBaseContext();
   	 
        // The word-locate bar stays hidden until findword slides it in.
        FrameLayout wordfind = (FrameLayout)findViewById(R.id.fav_wordtopbar);
        wordfind.setVisibility(View.GONE);
        
  		/* set AdMob to the View */
        boolean isinroaming = isRoaming(getBaseContext());
        // Ads load only when the isfree string is anything but "false" and the active network is
        // not roaming; otherwise the ad area is hidden.
        if (!getString(R.string.isfree).equals("false") && !isinroaming){ 
    			AdSize banner_size = AdSize.BANNER;
    			// Size checks run in order, so an xlarge screen gets a leaderboard, a large screen
    			// gets the IAB banner, and normal or small screens keep the plain banner.
    			if((getResources().getConfiguration().screenLayout &
    			        Configuration.SCREENLAYOUT_SIZE_MASK) ==
    			        Configuration.SCREENLAYOUT_SIZE_XLARGE){
    				banner_size = AdSize.IAB_LEADERBOARD;
    			}      				
    			if((getResources().getConfiguration().screenLayout &
    			        Configuration.SCREENLAYOUT_SIZE_MASK) ==
    			        Configuration.SCREENLAYOUT_SIZE_LARGE){
    				banner_size = AdSize.IAB_BANNER;
    			}      				
        					
    			String MY_AD_UNIT_ID = getString(R.string.admob_publisher_id);
    			// Create the adView
    			adView = new AdView(this, banner_size, MY_AD_UNIT_ID);
    			LinearLayout adlayout = (LinearLayout) findViewById(R.id.fav_AdLinearLayout);
    			adlayout.setVisibility(View.VISIBLE);
    			// Add the adView to it
    			adlayout.addView(adView);
    			// Initiate a generic request to load it with an ad
    			AdRequest adRequest = new AdRequest();
    			adView.loadAd(adRequest);
    		}
        else {
			LinearLayout adlayout = (LinearLayout) findViewById(R.id.fav_AdLinearLayout);
			adlayout.setVisibility(View.GONE);
		}


        names = new ArrayList<String>(); 
	    dictids = new ArrayList<Integer>();
	    // The adapter wraps the names list itself, so changing names and calling
	    // notifyDataSetChanged redraws the list; it starts empty and onResume fills it.
	    namesAA = new MyCustomAdapter(getApplicationContext(), R.layout.row, names);
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showArticleNear=sharedPreferences.getBoolean("showArticleNearList", false);
		Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
   		// The favorite and speech buttons stay hidden until an article is shown in the side pane.
   		addfavbutton.setVisibility(View.GONE);
   		Button speechbutton = (Button) findViewById(R.id.fav_SpeechButton);
   		speechbutton.setVisibility(View.GONE);

   		namesListView = (ListView) findViewById(R.id.fav_listView);
        // Long-pressing a row then calls onCreateContextMenu with this list as the view.
        registerForContextMenu(namesListView);
        namesListView.setAdapter(namesAA);
          
        JsInterface jsInterface = new JsInterface();
	    WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
	    // JavaScript is enabled and this object is exposed as "android", so script in the article
	    // page can call findword.
	    webtv.getSettings().setJavaScriptEnabled(true);
	    webtv.addJavascriptInterface(jsInterface, "android");
        
   	    // Gesture detection
        gestureDetector = new GestureDetector(_context,new MyGestureDetector());
        // Forwards every touch to the gesture detector; onFling returns false, so the touch is not
        // consumed and the views still receive it.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return gestureDetector.onTouchEvent(event);
            }
        };

        // Both layouts take the gesture listener, so a fling over the screen area steps through
        // entries or closes the activity.
        LinearLayout mainlo = (LinearLayout) findViewById(R.id.fav_motherLayout);
        mainlo.setOnClickListener(this);
        mainlo.setOnTouchListener(gestureListener);

        LinearLayout mainmainlo = (LinearLayout) findViewById(R.id.fav_mainLayout);
        mainmainlo.setOnClickListener(this);
        mainmainlo.setOnTouchListener(gestureListener);

        // A view keeps only one click listener, so the anonymous listeners set below replace these
        // two; the touch listeners stay.
        addfavbutton.setOnClickListener(this);
        addfavbutton.setOnTouchListener(gestureListener);
        speechbutton.setOnClickListener(this);
        speechbutton.setOnTouchListener(gestureListener);

        speechbutton.setOnClickListener(new OnClickListener() {
     	   public void onClick(View v) {
   	    	   // Speech needs a network connection, so that is checked first and a toast reports
   	    	   // its absence.
   	    	   boolean isinetconnected = checkInternetConnection(getBaseContext());
   	    	   if (isinetconnected) {
   		    	   MyApplication appState = ((MyApplication)getApplicationContext());
   		    	   String voiceType =  appState.getVoiceType(direction);
            	   // A null engine means the API key was rejected; the user then sees the
            	   // not-initialised toast.
            	   SpeechSynthesis synthesis = prepareTTSEngine(voiceType);
        		   if (synthesis!=null){
        		        try {
	    					// A busy engine or a lost connection is reported with a toast instead
	    					// of failing the click.
	    					synthesis.speak(word);
	    				} catch (BusyException e) {
	    					e.printStackTrace();
	    					Toast.makeText(_context, getString(R.string.err_sdkbusy), Toast.LENGTH_LONG).show();
	    				} catch (NoNetworkException e) {
	    					Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
	    				}
        			} else Toast.makeText(_context, getString(R.string.ttsnotinit), Toast.LENGTH_LONG).show();
   	    	   } else Toast.makeText(_context, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
     	   }	
        });

		
        addfavbutton.setOnClickListener(new OnClickListener() {  
        	public void onClick(View v) {
         	   // Nothing happens until an article has been loaded, since dict_id starts at 0.
         	   if (!dict_id.equals(0)) {
         		   MyApplication appState = ((MyApplication)getApplicationContext());
         		   Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
		         		// Toggles the current article: a favorite is removed from the database and
		         		// the list, anything else is added to both.
		         		if (isinfav.equals(true)) {
		         			appState.getDB().RemoveWordFromFavorite(dict_id);
		         			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
		         			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		         			// The caption is removed first, at the index of the id, and then the
		         			// id itself; removing the id first would make the second indexOf
		         			// return a different index or -1.
		         			names.remove(dictids.indexOf(dict_id)); 
		         			dictids.remove(dictids.indexOf(dict_id));
		         			namesAA.notifyDataSetChanged();
		         		} else {
		         			appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
		         			Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
		         			addfavbutton.setBackgroundResource(R.drawable.favorites);
		         			// New favorites go to the top of both lists at index 0, keeping them
		         			// aligned.
		         			names.add(0, caseword); 
		         			dictids.add(0, dict_id);
		         			namesAA.notifyDataSetChanged();
		         		}
        	      }	
        		}	 
        	});

        // listener for article click on list
     	namesListView.setOnItemClickListener(new OnItemClickListener() {
     		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    			Cursor cur;
    			// Remembered so that swipes can step to the neighbouring entries of this row.
    			prevposition = position;
    		
    	   	   Bundle b = new Bundle();
	           // The row position maps straight to dictids because the two lists are
	           // index-aligned.
	           dict_id = dictids.get(position);
	           MyApplication appState = ((MyApplication)getApplicationContext());
			   // Reference mode reads from its own query and also carries a parent id.
			   if (appState.getIsReference()){	
				   cur=appState.getDB().fetchReferenceDescrsByQuery(dict_id);
				} else cur=appState.getDB().fetchDescrsByQuery(dict_id);
				// If the cursor is empty the fields keep the previous article's values, and those
				// are what gets written to history below.
				if (cur.moveToFirst()) {
					int descrColumn = cur.getColumnIndex("descr");
					int wordColumn = cur.getColumnIndex("word");
					int casewordColumn = cur.getColumnIndex("caseword");
					int directionColumn = cur.getColumnIndex("direction");
					
					descrhtml=cur.getString(descrColumn);
					word=cur.getString(wordColumn);
					caseword=cur.getString(casewordColumn);
					direction=cur.getInt(directionColumn);
					
					if (appState.getIsReference()){	
						int parentidColumn = cur.getColumnIndex("parentid");
						parent_id=cur.getInt(parentidColumn);
						// The application object keeps the parent id; onDestroy resets it to 0.
						appState.setParentID(parent_id);
					}
				}	
	        cur.close();

			// The opened entry goes into history in both display modes.
			appState.getDB().SetHistoryItemByQuery(word, caseword, direction, dict_id, appState.getIsReference());
	        
    		if (showArticleNear) {
    		   		
    		        // parse html article   		   
        		    readyhtml = appState.prepareArticle(descrhtml, true);
           		    WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
           		    TextView wordtv = (TextView)findViewById(R.id.fav_wordtextView);
           		    // Long titles are cut: a 95-character title shows its first 70 characters plus
           		    // "...", while one of exactly 80 characters is shown whole.
           		    if (caseword.length()>80) {
           		    	wordtv.setText(caseword.substring(0, 70).concat("..."));
           		    } else wordtv.setText(caseword);		
           		    // A null base URL with "about:blank" as history URL shows the prepared HTML as
           		    // a standalone page.
           		    webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
           		    webtv.setBackgroundColor(Color.TRANSPARENT);
        		   	   		   		    
        		   	Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
        		   	addfavbutton.setVisibility(View.VISIBLE);
        		    // The button's icon shows whether the entry is already a favorite.
        		    Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
        		    if (isinfav.equals(true)) {
        		    	addfavbutton.setBackgroundResource(R.drawable.favorites);
        		    } else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
        		        		
        		    String voiceType =  appState.getVoiceType(direction);
        		    Button speechbutton = (Button) findViewById(R.id.fav_SpeechButton);
        		    // A voice type of "none" means no speech for this direction, so the button is
        		    // hidden.
        		    if (voiceType.equals("none"))speechbutton.setVisibility(View.GONE);
        		    else speechbutton.setVisibility(View.VISIBLE);

    		} else { 
	    	   // Without the side pane the article is sent to WordActivity in a bundle.
	    	   b.putString("descrhtml", descrhtml);
	           b.putString("word", word);
	           b.putString("caseword", caseword);
	           b.putInt("direction", direction);
	           b.putInt("dictid", dict_id);
	           b.putBoolean("camefromwidget", false);

	       	   // The list position and the id list travel through the application object rather
	       	   // than the bundle.
	       	   appState.setListPosition(position);
	       	   appState.setDictIDs(dictids);
	           
	    	   Intent myIntent = new Intent(getBaseContext(), WordActivity.class);
	           myIntent.putExtras(b);
	           startActivityForResult(myIntent, 0);    	   		           	
    		}
     		
     		}  
         });    
	     	
        Button wordlocatebutton = (Button) findViewById(R.id.fav_LocateButton);
        wordlocatebutton.setOnClickListener(new OnClickListener() {
	     	public void onClick(View v) {
		     	MyApplication appState = ((MyApplication)getApplicationContext());
		     	// setWordToLocate returns the matching entry or null; on null the activity closes.
		     	Word wordfound = appState.setWordToLocate(wordtolocate);
		     
		     	if (wordfound!=null) {
		    	 		descrhtml = wordfound.getDescr();
		    	 		// The found entry replaces all current article state and is rendered in
		    	 		// the side pane.
		    	 		readyhtml = appState.prepareArticle(descrhtml, true);
		         	 	word = wordfound.getWord();
		         	 	caseword = wordfound.getCaseWord();
		         	 	direction = wordfound.getDir();
		         	 	dict_id = wordfound.getID();
	         	 		WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
	         	 		TextView wordtv = (TextView)findViewById(R.id.fav_wordtextView);
	         		    webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
	         		    webtv.setBackgroundColor(Color.TRANSPARENT);
	
	         		    if (caseword.length()>80) {
	         		    	wordtv.setText(caseword.substring(0, 70).concat("..."));
	         		    } else wordtv.setText(caseword);	
	         	 		
	         	 		// Uses the favorite button found in onCreate to show the found entry's
	         	 		// favorite status.
	         	 		if (!dict_id.equals(0)) {
	         		   		 Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
	         		         if (isinfav.equals(true)) {
	         		        	 addfavbutton.setBackgroundResource(R.drawable.favorites);
	         		         } else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	         		   	}
	         	 
	         		    // The located entry is recorded in history and the locate bar is hidden
	         		    // again.
	         		    appState.getDB().SetHistoryItemByQuery(word, caseword, direction,dict_id,appState.getIsReference());
	         		    FrameLayout wordfind = (FrameLayout) findViewById(R.id.fav_wordtopbar);
	         		    wordfind.setVisibility(View.GONE);
	         		    String voiceType =  appState.getVoiceType(direction);
	         		    Button speechbutton = (Button) findViewById(R.id.fav_SpeechButton);
	         		    if (voiceType.equals("none"))speechbutton.setVisibility(View.GONE);
	             				    else speechbutton.setVisibility(View.VISIBLE);
		     		} else  finish();
		     
	     	}	
        });

         
	}
        
    @Override
    protected void onDestroy() {
        // Closes the shared database and resets the parent id kept in the application object to 0.
        super.onDestroy();
   		MyApplication appState = ((MyApplication)getApplicationContext());
        appState.getDB().close();
        appState.setParentID(0);
    }

    /* Handles context menu item selection */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
     // The menu info gives the position of the long-pressed row in names and dictids.
     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
     Integer menuItemIndex = item.getItemId();
     Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
     // Only menus built by onCreateContextMenu for the list are handled; item 0 removes the
     // long-pressed entry and any other item clears every favorite.
     if (currentContextMenu.equals(1)) {
    	 if (menuItemIndex.equals(0)) {
    		 // caseword and dict_id are set to the removed entry before it is deleted from the
    		 // database and both lists.
    		 caseword = names.get(info.position);
    		 dict_id = dictids.get(info.position);
	    	 MyApplication appState = ((MyApplication)getApplicationContext());
	    	 appState.getDB().RemoveWordFromFavorite(dict_id);
	         names.remove(info.position);
	         dictids.remove(info.position);
	         namesAA.notifyDataSetChanged();
	         addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	         Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
    	 } else {
	    	 MyApplication appState = ((MyApplication)getApplicationContext());
	         // Clears the database table and both lists so the adapter shows an empty list.
	         appState.getDB().ClearFavorites();
	         names.clear();
	         dictids.clear();
	         namesAA.notifyDataSetChanged();
       	 	 addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
	         Toast.makeText(getApplicationContext(), getText(R.string.favoritescleared), Toast.LENGTH_SHORT).show();
    	 }
     }
     
    // Returns true for every item, so selection never passes to the superclass.
    return true;

    }

    /*
     ** Method called when context menu is creating
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
	    // Only the favorites list gets a context menu, titled with the pressed entry's caption.
	    if (v.getId()==R.id.fav_listView) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	menu.setHeaderTitle(names.get(info.position));
	    	String[] menuItems = getResources().getStringArray(R.array.favcontextmenu);
	    	// Item ids equal the array indices, so the first string of favcontextmenu gets id 0,
	    	// the remove action.
	    	for (int i = 0; i<menuItems.length; i++) {
	   		      menu.add(Menu.NONE, i, i, menuItems[i]);
	    	}
	    	currentContextMenu=1;
	    }  
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { 
    	// Requires the inflated menu to have at least three items; the third is the favorite
    	// toggle.
    	MenuItem addfavmenuitem = menu.getItem(2);
    	// The preference is read again here instead of using the field.
    	Boolean showArticleNear=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArticleNearList", false);
        // The toggle is shown only when an article is loaded and shown in the side pane; its title
        // and icon follow the entry's favorite status.
        if (!dict_id.equals(0) && showArticleNear.equals(true)) {
    			addfavmenuitem.setVisible(true);
	    		MyApplication appState = ((MyApplication)getApplicationContext());
	      		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
	      		if (isinfav.equals(true)) {
	      			addfavmenuitem.setTitle(R.string.removefromfav);
	      			addfavmenuitem.setIcon(R.drawable.favoritesbig);
	      		} else {
					addfavmenuitem.setTitle(R.string.addtofav);
	      			addfavmenuitem.setIcon(R.drawable.favoritesbiggrey);
	      		}
	      } else addfavmenuitem.setVisible(false);	    
     
		return true;
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The options menu comes from the context_menu_fav resource.
        inflater.inflate(R.layout.context_menu_fav, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    // Settings and info open their own activities; the favorite item toggles the current article
    // like the button does.
    switch (item.getItemId()) {  
       case R.id.fav_submenu_settings:
            // Launch settings activity
            Intent myIntent1 = new Intent(getBaseContext(), Preferences.class);
            startActivityForResult(myIntent1, 0);
            return true;
       case R.id.fav_submenu_viewinfo:
            // Launch info activity
            Intent myIntent2 = new Intent(getBaseContext(), InfoActivity.class);
            startActivityForResult(myIntent2, 0);
            return true;
       case R.id.fav_submenu_addtofav:
      	   // Same toggle as the favorite button: removal looks up the list index by id before each
      	   // removal, addition inserts at index 0 of both lists.
      	   if (!dict_id.equals(0)) {
		       		Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
		       		MyApplication appState = ((MyApplication)getApplicationContext());
		       		Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
		       		if (isinfav.equals(true)) {
		       			appState.getDB().RemoveWordFromFavorite(dict_id);
		       			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
		       			addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		       			names.remove(dictids.indexOf(dict_id)); 
		       			dictids.remove(dictids.indexOf(dict_id));
		       			namesAA.notifyDataSetChanged();
		       		} else {
		       			appState.getDB().SetFavoriteItemByQuery(word, caseword, direction, dict_id,appState.getIsReference());
		       			Toast.makeText(getApplicationContext(), getText(R.string.addedtofav), Toast.LENGTH_SHORT).show();
		       			addfavbutton.setBackgroundResource(R.drawable.favorites);
		       			names.add(0, caseword); 
		       			dictids.add(0, dict_id);
		       			namesAA.notifyDataSetChanged();
		       		}
      	   }	
            return true;

       } 
       // Ids not handled above go to the default handling.
       return super.onOptionsItemSelected(item);
    }

    /**
     ** special ListView Adapter to manage colors
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId,
                ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
         }

        @Override    
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and fills it from the names field, which is the same
            // list the adapter wraps.
            View row = getLayoutInflater().inflate(R.layout.row, parent, false);
            TextView label = (TextView) row.findViewById(R.id.listrowlabel);
            label.setText(names.get(position));
            label.setTextSize(fontSize);
            // Padding on all sides is half the font size, truncated to whole pixels: size 20 gives
            // 10, size 15 gives 7.
            label.setPadding((int)(fontSize/2), (int)(fontSize/2), (int)(fontSize/2), (int)(fontSize/2));
            // Theme ids 1 to 8 pick a text colour resource; other ids keep the layout's colour.
            switch (themeid) {
	            case 1: label.setTextColor(getResources().getColor(R.color.blacktext));break;
	            case 2: label.setTextColor(getResources().getColor(R.color.bluetext));break;
	            case 3: label.setTextColor(getResources().getColor(R.color.greentext));break;
	            case 4: label.setTextColor(getResources().getColor(R.color.greytext));break;
	            case 5: label.setTextColor(getResources().getColor(R.color.orangetext));break;
	            case 6: label.setTextColor(getResources().getColor(R.color.pinktext));break;
	            case 7: label.setTextColor(getResources().getColor(R.color.purpletext));break;
	            case 8: label.setTextColor(getResources().getColor(R.color.whitetext));break;
           }
 
            return row;
        }
    }

    @Override
    public void onResume() {
		super.onResume();
		MyApplication appState = ((MyApplication)getApplicationContext());
		
		DataBaseHelper db = appState.getDB();
		// onPause closed the database, so it is reopened before any query here.
		if (!db.isOpened()){ 
			db.openDataBase();
		}
		
		// finish() does not return from this method, so the rest of onResume still runs.
		if (appState.haveWordToLocate()) this.finish();
	    
		namesListView = (ListView) findViewById(R.id.fav_listView);
        registerForContextMenu(namesListView);

		// Favorites are reloaded on every resume, so entries changed elsewhere appear when
		// returning.
		Cursor cur=appState.getDB().FetchFavorites();
	    // These locals shadow the fields, so loading the list does not touch the article on
	    // screen.
	    String word; 
	    Integer dict_id;
	    // Both lists are cleared before refilling so repeated resumes do not duplicate rows.
	    names.clear();
	    dictids.clear();
	    
       if (cur.moveToFirst()) {
    	   int casewordColumn = cur.getColumnIndex("caseword");
    	   // Captions come from the caseword column and ids from dict_id.
    	   int idColumn = cur.getColumnIndex("dict_id");
    	   do {
    		   word=cur.getString(casewordColumn);
    		   dict_id=cur.getInt(idColumn);
    		   names.add(word); 
    		   dictids.add(dict_id);
    	   } while(cur.moveToNext());
       }
       cur.close();
       namesAA.notifyDataSetChanged(); 
       SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
       WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
	   // Zoom settings are applied only in reference mode; the webviewZoom preference decides
	   // whether built-in zoom is enabled.
	   if (appState.getIsReference()){	
			Boolean webviewZoom =sharedPreferences.getBoolean("webviewZoom", true);
    	    webtv.getSettings().setSupportZoom(true);	
    	    if (webviewZoom) {
    	    	webtv.getSettings().setBuiltInZoomControls(true);
    	    	// On-screen zoom buttons are hidden from Honeycomb on, where that setting exists,
    	    	// leaving pinch zoom only.
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    		webtv.getSettings().setDisplayZoomControls(false);
    	    	}
    	    } else {
    	    	webtv.getSettings().setBuiltInZoomControls(false);
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	    		webtv.getSettings().setDisplayZoomControls(false);
    	    	}

    	    }
	   }
       
       String fsize = sharedPreferences.getString("fontsize", "20");
       // The preference is a string, so "20" becomes 20.0; the default is also "20".
       fontSize = Float.valueOf(fsize);
       Boolean fullScreen = sharedPreferences.getBoolean("showFullScreen", false);
       // Fullscreen is applied or removed on every resume so a changed setting takes effect at
       // once.
       if (fullScreen)	{ 
       		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       } else  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 
   		showArticleNear=sharedPreferences.getBoolean("showArticleNearList", false);
		LinearLayout right_lo = (LinearLayout)findViewById(R.id.fav_rightLinearLayout);
   		// The side pane is shown only when articles open beside the list.
   		if (showArticleNear) {
   			right_lo.setVisibility(View.VISIBLE);
   		} else  right_lo.setVisibility(View.GONE);
   		
	   LinearLayout toplayout = (LinearLayout)findViewById(R.id.fav_topLinearLayout);
	   String theme = sharedPreferences.getString("listTheme", "2");
	   // listTheme is a string such as "2", converted here to the id getView switches on.
	   themeid = Integer.valueOf(theme);
       TextView wordtextview = (TextView) findViewById(R.id.fav_wordtextView);

   		// Short titles are drawn 2 larger than the list font, so font size 20 gives a 22 title;
   		// long titles are cut and use the plain size.
   		if (caseword.length()>80) {
   			wordtextview.setText(caseword.substring(0, 70).concat("..."));
   			wordtextview.setTextSize(fontSize);
   		} else {
   			wordtextview.setText(caseword);
   			wordtextview.setTextSize(fontSize+2);
   		}
		
   		// Re-renders the article held in the state fields, which are empty until one is opened.
   		readyhtml = appState.prepareArticle(descrhtml, true);
   		webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
	    webtv.setBackgroundColor(Color.TRANSPARENT);
 
   		// Window, top bar and title colours come from the application object.
   		getWindow().setBackgroundDrawableResource(appState.getBackground());
   		toplayout.setBackgroundResource(appState.getTopBackground());
   		wordtextview.setTextColor(getResources().getColor(appState.getTextColor()));		
			
	}
	
    
	@Override
    public void onPause() {
		super.onPause();
		MyApplication appState = ((MyApplication)getApplicationContext());
        // Paired with the reopen in onResume.
        appState.getDB().close();
    }
	    /*
	     * Method to check internet connection 
	     */
   		 public static boolean checkInternetConnection(Context context) {  
               // True only when an active network exists and reports itself both available and
               // connected.
               ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                  // ARE WE CONNECTED TO THE NET
                  if (conMgr.getActiveNetworkInfo() != null
                	      && conMgr.getActiveNetworkInfo().isAvailable()
                	      && conMgr.getActiveNetworkInfo().isConnected()) {
                	            return true;
                	        } else {
                	            return false;
                	        }
   		           }

	    /*
	     *  Is roaming checking method
	     */
	     public static boolean isRoaming(Context context)
	    	{
	    	    // With no active network this reports false, so ads are then allowed by the
	    	    // roaming check.
	    	    ConnectivityManager conman = (ConnectivityManager) context
	    	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    	    if (conman.getActiveNetworkInfo() != null
	    	            ) {
	    	    	return conman.getActiveNetworkInfo().isRoaming();
	    	    } else {
	    	    	return false;
	    	    }
	    	}
	    
			/*
		   	 ** function to init TTS engine
		   	 */
		   	private SpeechSynthesis prepareTTSEngine(String voice) {
		   		SpeechSynthesis instance;
		           try {
		           	// On a rejected API key the catch below reports it and the method returns
		           	// null.
		           	instance = SpeechSynthesis.getInstance(this);
		               // Playback events are only logged; failures print their stack trace.
		               instance.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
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

		                // The voice type comes from the caller, which derives it from the entry's
		                // direction.
		                instance.setVoiceType(voice);
		           } catch (InvalidApiKeyException e) {
		        	   // The invalid key is logged and shown as a toast, and null tells the caller
		        	   // not to speak.
		        	   Log.e(TAG, "Invalid API key\n" + e.getStackTrace());
		        	   Toast.makeText(_context, "ERROR: Invalid API key", Toast.LENGTH_LONG).show();
		               instance = null;
		           }
		           return instance;
		          
		   	}
	            
	            /**
	             * Exposed to the article page as "android" in onCreate.
	             */
	            private class JsInterface {

	               /**
	                * Stores the word for the locate button, then shows it in the locate bar.
	                */
	               public void findword(final String msg) {
     			    	wordtolocate=msg;
	            		// The WebView calls interface methods on its own background thread, so
	            		// view changes are posted to the UI thread.
	            		FavoritesActivity.this.runOnUiThread(new Runnable() {
	            			public void run() {
	     			            TextView wordtextview = (TextView) findViewById(R.id.fav_wordSrch);
	     			            wordtextview.setText(wordtolocate);
	     			    	    FrameLayout wordfind = (FrameLayout)findViewById(R.id.fav_wordtopbar);
						        Animation slideDown = AnimationUtils.loadAnimation(_context, R.anim.slide_down_in);
						        wordfind.startAnimation(slideDown);
						        wordfind.setVisibility(View.VISIBLE);
	            			}
	            		});
	               }
	            }
		 
		    /**
		     * Empty handler required by OnClickListener.
		     */
		    public void onClick(View v) {
		    }   

			 /**
			  * Opens the next entry after prevposition in the side pane, wrapping from the last
			  * row to the first.
			  */
			 public void setNextWord() {
		    	 if (prevposition!=-1) {
		    	 Integer nextposition = prevposition + 1;
		       		 // Example: with 3 entries and prevposition 2, the next position wraps to 0.
		       		 if (prevposition==dictids.size()-1)	nextposition = 0;
		       		 // Ids above 100000000 are skipped; the loop stops when it comes back to
		       		 // prevposition, for example when every other id is above that value.
		       		 while (dictids.get(nextposition)>100000000 && !prevposition.equals(nextposition)) {
		       			 nextposition+=1;
		       			if (nextposition==dictids.size())	nextposition = 0;
		       		 }
		       		 // Landing back on prevposition means there is no other entry to open, so
		       		 // nothing changes.
		       		 if (!prevposition.equals(nextposition)) {
		       			dict_id = dictids.get(nextposition);
		       			prevposition = nextposition;
		       			MyApplication appState = ((MyApplication)getApplicationContext());
		       			// The article is read with fetchDescrsByQuery in both modes.
		       			Cursor cur=appState.getDB().fetchDescrsByQuery(dict_id);
		       			if (cur.moveToFirst()) {
		       				int descrColumn = cur.getColumnIndex("descr");
		       				int wordColumn = cur.getColumnIndex("word");
		       				int casewordColumn = cur.getColumnIndex("caseword");
		       				int directionColumn = cur.getColumnIndex("direction");
		       				descrhtml=cur.getString(descrColumn);
		       				word=cur.getString(wordColumn);
		       				caseword=cur.getString(casewordColumn);
		       				direction=cur.getInt(directionColumn);
		       			}	
		       			cur.close();
		       			// Each entry reached by swiping is added to history like a clicked one.
		       			appState.getDB().SetHistoryItemByQuery(word, caseword, direction,dict_id,appState.getIsReference());
		       			readyhtml = appState.prepareArticle(descrhtml, true);
		       			WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
		       		    TextView wordtv = (TextView)findViewById(R.id.fav_wordtextView);
		       		    if (caseword.length()>80) {
		       		    	wordtv.setText(caseword.substring(0, 70).concat("..."));
		       		    } else wordtv.setText(caseword);		
		       		    webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
		       		    webtv.setBackgroundColor(Color.TRANSPARENT);
		     		   	Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
		    		   	addfavbutton.setVisibility(View.VISIBLE);
		    		    Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
		    		    if (isinfav.equals(true)) {
		    		    	addfavbutton.setBackgroundResource(R.drawable.favorites);
		    		    } else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		    		           				    
		     		    String voiceType =  appState.getVoiceType(direction);
			    	    Button speechbutton = (Button) findViewById(R.id.fav_SpeechButton);
		    	 		if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
		     			else speechbutton.setVisibility(View.VISIBLE);
		    		    
		       		 }
			    		    
		    	 }
		    }	 
		    
		 /**
		  * Mirror of setNextWord that walks backwards: from position 0 it wraps to the last row.
		  */
		 public void setPrevWord() {
		    	 if (prevposition!=-1) {
		    	 Integer nextposition = prevposition - 1;
		       		 if (prevposition==0)	nextposition = dictids.size()-1;
		       		 while (dictids.get(nextposition)>100000000 && !prevposition.equals(nextposition)) {
		       			 nextposition-=1;
		       			// Stepping past index 0 wraps to the last index so the scan can go round
		       			// the whole list.
		       			if (nextposition==-1)	nextposition = dictids.size()-1;
		       		 }
		       		 // Returning to prevposition means no other entry qualifies, so the article
		       		 // stays as it is.
		       		 if (!prevposition.equals(nextposition)) {
		       			dict_id = dictids.get(nextposition);
		       			prevposition = nextposition;
		       			MyApplication appState = ((MyApplication)getApplicationContext());
		       			Cursor cur=appState.getDB().fetchDescrsByQuery(dict_id);
		       			if (cur.moveToFirst()) {
		       				int descrColumn = cur.getColumnIndex("descr");
		       				int wordColumn = cur.getColumnIndex("word");
		       				int casewordColumn = cur.getColumnIndex("caseword");
		       				int directionColumn = cur.getColumnIndex("direction");
		       				descrhtml=cur.getString(descrColumn);
		       				word=cur.getString(wordColumn);
		       				caseword=cur.getString(casewordColumn);
		       				direction=cur.getInt(directionColumn);
		       			}	
		       			cur.close();
		       			appState.getDB().SetHistoryItemByQuery(word, caseword, direction,dict_id,appState.getIsReference());
		       			readyhtml = appState.prepareArticle(descrhtml, true);
		       			WebView webtv = (WebView) findViewById(R.id.fav_webViewHtml);
		       		    TextView wordtv = (TextView)findViewById(R.id.fav_wordtextView);
		       		    if (caseword.length()>80) {
		       		    	wordtv.setText(caseword.substring(0, 70).concat("..."));
		       		    } else wordtv.setText(caseword);		
		       		    webtv.loadDataWithBaseURL(null, readyhtml, "text/html", "utf-8", "about:blank");
		       		    webtv.setBackgroundColor(Color.TRANSPARENT);
		     		   	Button addfavbutton = (Button) findViewById(R.id.fav_AddFavButton);
		    		   	addfavbutton.setVisibility(View.VISIBLE);
		    		    Boolean isinfav = appState.getDB().IsInFavorites(dict_id);
		    		    if (isinfav.equals(true)) {
		    		    	addfavbutton.setBackgroundResource(R.drawable.favorites);
		    		    } else addfavbutton.setBackgroundResource(R.drawable.favoritesgrey);
		    		           				    
		     		    String voiceType =  appState.getVoiceType(direction);
			    	    Button speechbutton = (Button) findViewById(R.id.fav_SpeechButton);
		    	 		if (voiceType.equals("none")) speechbutton.setVisibility(View.GONE);
		     			else speechbutton.setVisibility(View.VISIBLE);
		    		    
		       		 }
			    		    
		    	 }
		    }		 
		    
	    /**
	     * Turns horizontal flings into navigation between entries or closing the screen.
	     */
	    class MyGestureDetector extends SimpleOnGestureListener {
	    		
	    		@Override
	            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	                try {
	                    // Flings that drift more than 250 pixels vertically are ignored.
	                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){ 
	                    	// dont do anything this swipe is wrong
	                    } else
	                      // right to left swipe
	                     if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                    	   // A right-to-left fling opens the next entry, but only in side-pane
	                    	   // mode.
	                    	   if(showArticleNear) {
	                    	   		setNextWord();
	                    	   } 
	                    // left to right swipe
	                     } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    	   
                    	   // A left-to-right fling opens the previous entry in side-pane mode and
                    	   // otherwise closes the activity.
                    	   if(showArticleNear) {
                    	   		setPrevWord();
                    	   } else FavoritesActivity.this.finish();
	                    }
	                } catch (Exception e) {
	                    // nothing
	                }
	                // Any exception during the checks is swallowed, and false is returned in every
	                // case so the touch is never consumed here.
	                return false;
	            }
	    }

}
