/*
 * Holds the state the screens share and turns the user's settings into drawables, colours and
 * article pages. onCreate makes one DataBaseHelper that getDB hands out. The parent id, list
 * position, id list, update flag and word to locate are plain fields that screens set and read.
 * Each theme getter indexes a set of parallel eight-entry arrays by the "listTheme" preference,
 * and prepareArticle wraps an article body in HTML styled from the same preferences.
 * setWordToLocate either returns the article for a word or keeps the word until getWordToLocate
 * reads and clears it.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class MyApplication extends Application {

	/**
	 * The five arrays are parallel. Entry i of each belongs to theme i+1 of the "listTheme"
	 * setting, so all of them must keep the same order and the same length of eight.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.mainbg_black, R.drawable.mainbg_blue, R.drawable.mainbg_green,
			R.drawable.mainbg_grey, R.drawable.mainbg_orange, R.drawable.mainbg_pink, R.drawable.mainbg_purple, R.drawable.mainbg_white };
	private static final int[] TOP_BACKGROUNDS = { R.drawable.topbg_black, R.drawable.topbg_blue, R.drawable.topbg_green,
			R.drawable.topbg_grey, R.drawable.topbg_orange, R.drawable.topbg_pink, R.drawable.topbg_purple, R.drawable.topbg_white };
	private static final int[] TEXT_COLORS = { R.color.blackword, R.color.blueword, R.color.greenword,
			R.color.greyword, R.color.orangeword, R.color.pinkword, R.color.purpleword, R.color.whiteword };
	private static final int[] DESCR_COLORS = { R.color.blackdescr, R.color.bluedescr, R.color.greendescr,
			R.color.greydescr, R.color.orangedescr, R.color.pinkdescr, R.color.purpledescr, R.color.whitedescr };
	private static final int[] BUTTON_COLORS = { R.color.blackbutton, R.color.bluebutton, R.color.greenbutton,
			R.color.greybutton, R.color.orangebutton, R.color.pinkbutton, R.color.purplebutton, R.color.whitebutton };
	// the fonts MainActivity copies from assets/fonts into the files folder
	private static final String[] EMBEDDED_FONTS = { "DroidSansFallback.ttf", "saleem.ttf", "arnamu.ttf", "mangal.ttf" };

	// passes the word under a tap in the article to the activity's "android" interface
	private static final String WORD_SEARCH_SCRIPT = "<script>document.onclick=function(e){"
			+ "var r=document.caretRangeFromPoint(e.clientX,e.clientY);if(!r)return;"
			+ "var t=r.startContainer.textContent||'',a=r.startOffset,b=a,l=/[\\w\\u0400-\\u04FF-]/;"
			+ "while(a>0&&l.test(t.charAt(a-1)))a--;while(b<t.length&&l.test(t.charAt(b)))b++;"
			+ "if(b>a)android.findword(t.substring(a,b));};</script>";

	/**
	 * Set only in onCreate, so it is null until the application has been created;
	 * getHasExtendedRefSearch and setWordToLocate dereference it.
	 */
	private DataBaseHelper db;
	private Integer parentID = 0;
	private Integer listPosition = -1;
	private ArrayList<Integer> dictIDs = new ArrayList<Integer>();
	private Boolean dbUpdateRequired = false;
	/**
	 * The empty string means that no word is waiting; haveWordToLocate tests exactly that.
	 */
	private String wordToLocate = "";

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DataBaseHelper(this);
	}

	public DataBaseHelper getDB() {
		return db;
	}

	public Boolean getIsReference() {
		return getString(R.string.isreference).equals("true");
	}

	public Boolean getHasExtendedRefSearch() {
		// Comparing against Boolean.TRUE turns any result other than true, including null, into
		// false.
		return Boolean.TRUE.equals(db.hasExtRefSearchTables());
	}

	public Integer getParentID() {
		return parentID;
	}

	public void setParentID(Integer id) {
		parentID = id;
	}

	public Integer getListPosition() {
		return listPosition;
	}

	public void setListPosition(Integer position) {
		listPosition = position;
	}

	public void setDictIDs(ArrayList<Integer> ids) {
		// Copies the caller's list, so changes the caller makes to it later do not reach these
		// ids.
		dictIDs = new ArrayList<Integer>(ids);
	}

	public int getDictIDCount() {
		return dictIDs.size();
	}

	public int getDictIDAtPos(int position) {
		// A position outside 0 to getDictIDCount()-1 throws IndexOutOfBoundsException.
		return dictIDs.get(position);
	}

	public Boolean getDBUpdateRequired() {
		return dbUpdateRequired;
	}

	public void setDBUpdateRequired(Boolean required) {
		dbUpdateRequired = required;
	}

	private int themeIndex() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting is stored as a string from "1" to "8", and subtracting 1 gives the array
		// index. The default "2" gives index 1, the blue entries; "8" gives 7, the white ones. A
		// non-numeric value throws NumberFormatException, and a number outside 1..8 throws on the
		// array access.
		return Integer.valueOf(sp.getString("listTheme", "2")) - 1;
	}

	public int getBackground() {
		return BACKGROUNDS[themeIndex()];
	}

	public int getTopBackground() {
		return TOP_BACKGROUNDS[themeIndex()];
	}

	public int getTextColor() {
		return TEXT_COLORS[themeIndex()];
	}

	public int getDescrColor() {
		return DESCR_COLORS[themeIndex()];
	}

	public int getButtonColor() {
		return BUTTON_COLORS[themeIndex()];
	}

	public String getVoiceType(Integer direction) {
		// Only direction 2 picks direction2locale, and every other value, 1 included, picks
		// direction1locale; a null direction throws.
		return getString(direction.equals(2) ? R.string.direction2locale : R.string.direction1locale);
	}

	// Returns the article of the word, or null and keeps the word for the main screen's search box
	public Word setWordToLocate(String w) {
		Word found = null;
		// The word is lower-cased for the case-insensitive lookup, and only the first row of the
		// result becomes the Word.
		Cursor cur = db.fetchDescrsByQueryNonCase(w.toLowerCase());
		if (cur != null) {
			if (cur.moveToFirst()) {
				found = new Word(cur.getString(cur.getColumnIndex("word")), cur.getString(cur.getColumnIndex("caseword")),
						cur.getString(cur.getColumnIndex("descr")), cur.getInt(cur.getColumnIndex("direction")),
						cur.getInt(cur.getColumnIndex("_id")));
			}
			cur.close();
		}
		// A found word clears any word still waiting. A word that is not found is kept for the
		// main screen.
		wordToLocate = (found == null) ? w : "";
		return found;
	}

	public boolean haveWordToLocate() {
		return !wordToLocate.equals("");
	}

	public String getWordToLocate() {
		String w = wordToLocate;
		// Read-once: the value is cleared before it is returned, so a second call gives "".
		wordToLocate = "";
		return w;
	}

	// Makes the page the article views show: theme colour, font size, embedded fonts and word search
	public String prepareArticle(String descr, Boolean withWordSearch) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// getColor returns ARGB. Masking with 0xFFFFFF drops the alpha, and %06X pads the rest to
		// six hex digits, so 0xFF212121 becomes "#212121".
		String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(getDescrColor()));
		// The font size is kept as a pixel string, default "20". The body rule is left open so the
		// font family can be added, and the "}" in the returned string closes it.
		StringBuilder style = new StringBuilder("body{color:" + color + ";font-size:" + sp.getString("fontsize", "20") + "px;");
		StringBuilder fonts = new StringBuilder();
		if (sp.getBoolean("useEmbFont", false)) {
			String families = "";
			for (String font : EMBEDDED_FONTS) {
				// The family name is the file name up to its first dot, so "saleem.ttf" becomes
				// "saleem", and the font is loaded by its path in the app's files folder.
				String family = font.substring(0, font.indexOf('.'));
				fonts.append("@font-face{font-family:'" + family + "';src:url('file://"
						+ getFileStreamPath(font).getPath() + "');}");
				// Each quoted name gets a trailing comma so that sans-serif ends the list:
				// 'DroidSansFallback','saleem','arnamu','mangal',sans-serif.
				families = families.concat("'" + family + "',");
			}
			style.append("font-family:" + families + "sans-serif;");
		}
		// The tap script is added only when the caller asks for it and the contextWordSearch
		// setting, true by default, is on.
		String script = (withWordSearch && sp.getBoolean("contextWordSearch", true)) ? WORD_SEARCH_SCRIPT : "";
		// The @font-face rules come before the body rule that uses their families.
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><style>" + fonts + style
				+ "}</style>" + script + "</head><body>" + descr + "</body></html>";
	}
}
