/*
 * Opens two SQLite files from a directory stored under the "dbpath" preference: a read-only
 * dictionary holding articles, a category tree and optional word indexes, and a read-write file
 * holding favorites and history. Every query method first checks the dbOpened flag and, if it is
 * false, calls openDataBase. When that open fails, the method returns null, false or nothing, so
 * callers can call any method first without opening explicitly. Prefix searches use a range from
 * the lowercased text up to that text plus the highest char value. The multi-word searches nest
 * one subquery per word, so a row must match every word. Favorites and history entries for
 * reference articles store a category path in caseword, built by getPathString.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.StringTokenizer;

public class DataBaseHelper extends SQLiteOpenHelper{
 
	/**
	 * Used only to read the default shared preferences when openDataBase looks up the directory.
	 */
	Context _context;
	/**
	 * Serves both as the name passed to the helper's constructor and as the dictionary file name
	 * that openDataBase appends to the preference directory.
	 */
	private static String DB_NAME = "dict.db"; 
	private static String FAV_DB_NAME="fav.db";
	/**
	 * The dictionary handle is read-only and the favorites/history handle is read-write; both are
	 * null until the first openDataBase call.
	 */
	private SQLiteDatabase myDataBase,myFavDataBase; 
	/**
	 * Cached open state checked by every query method; set by openDataBase and close, and
	 * recomputed from the real handles by isOpened.
	 */
	private boolean dbOpened = false;
 
	/**
	 * Constructor
	 * Keeps a reference of the passed context in order to read the database path from the preferences.
	 * @param context
	 */
	public DataBaseHelper(Context context) {
		// Version 1 with empty onCreate and onUpgrade: the files are opened directly by path in
		// openDataBase, and the helper neither creates nor migrates them.
		super(context, DB_NAME, null, 1);
		_context = context;		
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 

	}
 
	/**
	 * Closes both files before the helper's own close and clears dbOpened, so the next query
	 * reopens them; any exception is swallowed.
	 */
	@Override
	public synchronized void close() {
 
	    try{
	    	if(myDataBase != null) {
	    		myDataBase.close();
	    	}
	    	if(myFavDataBase != null) {
	    		myFavDataBase.close();
	    	}
	    	dbOpened=false;
	    	super.close();
    	}catch (Exception e)
    	{
 
    	}
 
	}
	
	/**
	 * Opens the favorites file first, read-write, then the dictionary read-only, both under the
	 * directory read from the "dbpath" preference, which defaults to an empty string. Returns true
	 * only if both opens succeed.
	 */
	public boolean openDataBase() throws SQLException{
 
    	//Open the database
    	boolean opened=true;
    	try {
	    	String myPath = PreferenceManager.getDefaultSharedPreferences(_context).getString("dbpath","");
	    	myFavDataBase = SQLiteDatabase.openDatabase(myPath + "/" + FAV_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	    	myDataBase = SQLiteDatabase.openDatabase(myPath + "/" + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	    	dbOpened=true;
    	} catch (Exception e)
    	{
    		// If the dictionary open fails after the favorites file opened, the favorites handle
    		// is closed so the failed call does not leave one file open; dbOpened stays false and
    		// the next query retries.
    		if (!dbOpened && myFavDataBase != null) myFavDataBase.close();
    		opened=false;
    	}
    	
    	return opened;

	}
	
	//Returns a Cursor over the dictionary words starting with the given query
	public Cursor fetchWordsByQuery(String query, Integer direction) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		query=query.toLowerCase();
		char max_c=65535;
		
		if (direction==0) {
			mCursor = myDataBase.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, " +
					"dictionary.direction FROM dictionary " +
					"WHERE (dictionary.word >= ?) AND (dictionary.word < ?) " +
					"ORDER BY dictionary.word LIMIT 100", new String[] {query,query + max_c});
		} else {
			mCursor = myDataBase.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, " +
					"dictionary.direction FROM dictionary " +
					"WHERE (dictionary.word >= ?) AND (dictionary.word < ?) " +
					"AND (dictionary.direction = ?) ORDER BY dictionary.word LIMIT 100", new String[] {query,query + max_c,direction.toString()});
		}
		
 
		return mCursor;
 
	}

	//Returns a Cursor over the dictionary entry whose word equals the query
	public Cursor fetchDescrsByQueryNonCase(String query) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		mCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE word = ? LIMIT 1", new String[] {query});	
 
		return mCursor;
 
	}
	
	/**
	 * Loads one full entry by its _id; the cursor is empty if no row has that id.
	 */
	public Cursor fetchDescrsByQuery(Integer id) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		mCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});	
 
		return mCursor;
 
	}

	/**
	 * Same lookup as fetchDescrsByQuery, but it also returns parentid, the structure row the
	 * article belongs to.
	 */
	public Cursor fetchReferenceDescrsByQuery(Integer id) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		mCursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});	
 
		return mCursor;
	}

	/**
	 * Adds or refreshes a favorite keyed by dict_id. An existing row only gets updatetime set to
	 * now. For a new row, when isreference is true (it must be non-null), caseword is first
	 * prefixed with the article's category path before the insert.
	 */
	public void SetFavoriteItemByQuery(String word,String caseword,Integer direction, Integer dict_id, Boolean isreference) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		Integer id;
		Cursor cur = myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[] {dict_id.toString()});
		Long currdt = System.currentTimeMillis();
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex("_id");
            id = cur.getInt(idColumn);
			myFavDataBase.execSQL("UPDATE favorites SET updatetime=? WHERE _id=?", new Object[] {currdt,id});
		} else {
			if (isreference) {
				Cursor cur2 = myDataBase.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {dict_id.toString()});
				if (cur2.moveToFirst()) {
					int parentidColumn = cur2.getColumnIndex("parentid");
		            Integer parentid = cur2.getInt(parentidColumn);
		            String path;
		            // Example: getPathString returns "Salads" and caseword is "Olivier", so the
		            // stored caseword becomes "Salads / Olivier"; with an empty path it stays
		            // "Olivier".
		            path=getPathString(parentid);
		            if (!path.equals("")) {
		            	path=path.concat(" / ");
		            }
		            path=path.concat(caseword);
		            caseword=path;
				}
				cur2.close();
			}
			myFavDataBase.execSQL("INSERT INTO favorites (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dict_id, currdt});
		}
		cur.close();
		return;
	}
	
	/**
	 * Deletes every history row for this dictionary id; has no effect if none exists.
	 */
	public void RemoveWordFromHistory(Integer id) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		myFavDataBase.execSQL("DELETE FROM history WHERE dict_id = ?", new Object[] {id.toString()});
		return;
	}

	/**
	 * True when at least one favorites row has this dict_id; false as well when the files cannot
	 * be opened.
	 */
	public Boolean IsInFavorites(Integer id) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return false;
			}
		}
		
		Cursor cur = myFavDataBase.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[] {id.toString()});
		Boolean found = cur.moveToFirst();
		cur.close();
		if (found) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes all favorites rows with this dict_id, the same key SetFavoriteItemByQuery and
	 * IsInFavorites use.
	 */
	public void RemoveWordFromFavorite(Integer id){
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		myFavDataBase.execSQL("DELETE FROM favorites WHERE dict_id = ?", new String[] {id.toString()});
		return;
	}

	/**
	 * Same add-or-refresh logic as SetFavoriteItemByQuery, but on the history table; here the
	 * refresh updates every history row with this dict_id rather than one row by _id.
	 */
	public void SetHistoryItemByQuery(String word,String caseword,Integer direction, Integer dict_id,Boolean isreference) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		Cursor cur = myFavDataBase.rawQuery("SELECT _id FROM history WHERE dict_id = ? ORDER BY caseword LIMIT 1", new String[] {dict_id.toString()});
		Long currdt = System.currentTimeMillis();
		if (cur.moveToFirst()) {
			myFavDataBase.execSQL("UPDATE history SET updatetime = ? WHERE dict_id = ?", new Object[] {currdt,dict_id});
		} else {
			if (isreference) {
				Cursor cur2 = myDataBase.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {dict_id.toString()});
				if (cur2.moveToFirst()) {
					int parentidColumn = cur2.getColumnIndex("parentid");
		            Integer parentid = cur2.getInt(parentidColumn);
		            String path;
		            path=getPathString(parentid);
		            if (!path.equals("")) {
		            	path=path.concat(" / ");
		            }
		            path=path.concat(caseword);
		            caseword=path;
				}
				cur2.close();
			}
			myFavDataBase.execSQL("INSERT INTO history (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dict_id, currdt});
		}
		cur.close();
		return;
	}

	public Cursor FetchHistory() {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		// Newest first by updatetime, capped at 300 rows.
		mCursor = myFavDataBase.rawQuery("SELECT * FROM history ORDER BY updatetime DESC LIMIT 300", null);	
		return mCursor;
	}
	
	public Cursor FetchFavorites(){
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		// Sorted alphabetically by word rather than by time, capped at 300 rows.
		mCursor = myFavDataBase.rawQuery("SELECT * FROM favorites ORDER BY word ASC LIMIT 300", null);
		return mCursor;
	}

	public void ClearHistory(){
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		myFavDataBase.execSQL("DELETE FROM history");
		// VACUUM after the delete rebuilds the file so the freed pages are released and the file
		// shrinks.
		myFavDataBase.execSQL("VACUUM");
		return;
	}
	
	public void ClearFavorites(){
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return;
			}
		}
		myFavDataBase.execSQL("DELETE FROM favorites");
		myFavDataBase.execSQL("VACUUM");
		return;
	}
	
	/**
	 * Recomputes dbOpened from the actual handles: true only if both exist and both report open.
	 * Query methods trust the cached flag, so calling this after a file was closed elsewhere makes
	 * the next query reopen.
	 */
	public boolean isOpened () {
		if ((myDataBase != null) && (myFavDataBase != null)) {
			if (myDataBase.isOpen() && myFavDataBase.isOpen()) {
				dbOpened=true;
			} else {
				dbOpened=false;
			}
		} else {
			dbOpened=false;
		}
		return dbOpened;
	}
	
	/**
	 * Lists up to 300 child categories, ordered by ordernum then name. A parent_id of 0 means the
	 * top level: the row whose parentid is 0 is looked up first and its children are returned, so
	 * that root row itself is never listed. Expects such a row to exist.
	 */
	public Cursor fetchReferenceStructQuery(Integer parent_id) {
		Cursor mCursor;
		if (!dbOpened) {
			if (!openDataBase()) {
				return null;
			}
		}

		if (parent_id==0) {
			Cursor cur = myDataBase.rawQuery("SELECT _id FROM structure WHERE parentid=0", null);
			cur.moveToFirst();
			int idColumn = cur.getColumnIndex("_id");
            Integer id = cur.getInt(idColumn);
            cur.close();
			mCursor = myDataBase.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 300", new String[] {id.toString()});
		} else {
			mCursor = myDataBase.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 300", new String[] {parent_id.toString()});
		}
		return mCursor;		
	}
	
	/**
	 * Same root handling as fetchReferenceStructQuery, but lists the articles in the dictionary
	 * table filed under the category.
	 */
	public Cursor fetchReferenceArticlesQuery(Integer parent_id) {
		Cursor mCursor;
		if (!dbOpened) {
			if (!openDataBase()) {
				return null;
			}
		}

		if (parent_id==0) {
			Cursor cur = myDataBase.rawQuery("SELECT _id FROM structure WHERE parentid=0", null);
			cur.moveToFirst();
			int idColumn = cur.getColumnIndex("_id");
            Integer id = cur.getInt(idColumn);
            cur.close();
			mCursor = myDataBase.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 300", new String[] {id.toString()});
		} else {
			mCursor = myDataBase.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 300", new String[] {parent_id.toString()});
		}
		return mCursor;		
	}
	
	/**
	 * Prefix search on the lowercased name over category names, limited to rows whose searchable
	 * is '1'.
	 */
	public Cursor fetchReferenceStructureByName(String name) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		name=name.toLowerCase();
		char max_c=65535;
		mCursor = myDataBase.rawQuery("SELECT * FROM structure " +
				"WHERE (structure.name >= ?) AND (structure.name < ?) " +
				"AND (structure.searchable='1') ORDER BY ordernum, name ASC LIMIT 100", new String[] {name,name + max_c});
		return mCursor;
	}

	/**
	 * Same prefix search on article words, limited to searchable '1' and ordered by ordernum then
	 * word.
	 */
	public Cursor fetchReferenceArticlesByName(String name) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor mCursor;
		name=name.toLowerCase();
		char max_c=65535;
		
		mCursor = myDataBase.rawQuery("SELECT * FROM dictionary " +
				"WHERE (dictionary.word >= ?) AND (dictionary.word < ?) " +
				"AND (dictionary.searchable='1') ORDER BY ordernum, word ASC LIMIT 100", new String[] {name,name + max_c});

		return mCursor;
	}

	/**
	 * Builds a category path by walking up the structure table from parentid for at most two
	 * steps, nearest category first. A node's casename is added only when that node has a non-zero
	 * parent, so the top-level root is left out. Example: node 7 (casename "Salads", parentid 3)
	 * then node 3 (parentid 0) gives "Salads". Returns "" when parentid is 0 and null if the files
	 * cannot be opened.
	 */
	public String getPathString(Integer parentid) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor cur;		
		String path="";
		Integer level=0;
		// The level cap bounds the walk to two queries even if a row is missing or the chain
		// loops.
		while ((parentid!=0) && (level<2)) {
			cur = myDataBase.rawQuery("SELECT _id, casename, parentid FROM structure " +
					"WHERE (_id = ?) LIMIT 1", new String[] {parentid.toString()});
			
			if (cur.moveToFirst()) {
				int casenameColumn = cur.getColumnIndex("casename");
				int parentidColumn = cur.getColumnIndex("parentid");
				parentid = cur.getInt(parentidColumn);
				if (parentid!=0) {
					if (!path.equals("")) {
		            	path=path.concat(" / ");
		            }
		            path=path.concat(cur.getString(casenameColumn));	            
 		        }
			}
			cur.close();
			level++;
		}
		return path;
	}

	/**
	 * Full-word category search. The text is split on spaces, and each token is lowercased and
	 * stripped to letters, digits, '-' and '\''. Each non-empty token adds one nested SELECT
	 * DISTINCT layer that keeps only structure rows linked through structwordsindex to a
	 * structwords entry with that prefix, so results match every token. Returns null when no token
	 * survives stripping.
	 */
	public Cursor fetchReferenceStructBySrchQuery(String searchqry) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		char max_c=65535;

		StringTokenizer tokens = new StringTokenizer(searchqry," ");
		StringBuilder left_qry = new StringBuilder(500);
		StringBuilder right_qry=new StringBuilder(500);
		// Two slots per token: the prefix at word_qty and its upper bound at word_qty+1. A token
		// stripped to nothing does not advance word_qty, so its slot is reused, and Arrays.copyOf
		// below trims the unused tail.
		String[] wrd=new String[tokens.countTokens()*2];
		Character c;
		Integer word_qty=0;
		Integer i;
		while (tokens.hasMoreTokens()) {
			StringBuilder newwrd=new StringBuilder(100);
			wrd[word_qty]=tokens.nextToken().toLowerCase();
		
			//removing extra characters - not alphabetic-digit-dash, and single quote
			for (i=0;i<wrd[word_qty].length();i++) {
				c=wrd[word_qty].charAt(i);
				if (Character.isLetter(c) || Character.isDigit(c) || (c=='-') || (c=='\'')) { 
					newwrd.append(c);
				}
			}
			wrd[word_qty]=newwrd.toString();
			if (!wrd[word_qty].equals("")) {
				newwrd.append(max_c);
				wrd[word_qty+1]=newwrd.toString();
				// Left parts stack as "SELECT DISTINCT structure.* FROM (" and right parts close
				// in the same order. The first token's WHERE is therefore innermost and also first
				// in the SQL text, matching the parameter order in wrd.
				left_qry.append("SELECT DISTINCT structure.* FROM (");
				right_qry.append(") AS structure INNER JOIN structwords ON (structure._id = structwordsindex.structid) " +
								"INNER JOIN structwordsindex ON (structwords._id = structwordsindex.wordid) " +
								"WHERE ((structwords.word >= ?) AND (structwords.word < ?)) " +
								" ORDER BY structure.ordernum, structure.name ASC LIMIT 100");
								
				word_qty+=2;
			}
		}
		if (word_qty==0) {
			return null;
		}
		// Example: "Salad, new!" yields tokens "salad" and "new" and parameters salad,
		// salad+max_c, new, new+max_c. The SQL has two layers wrapped around the bare table name
		// structure.
		String s = left_qry.toString().concat("structure").concat(right_qry.toString());
		Cursor mCursor = myDataBase.rawQuery(s, Arrays.copyOf(wrd, word_qty));
		return mCursor;
	}

	/**
	 * Same nested prefix search as fetchReferenceStructBySrchQuery, applied to articles through
	 * the words and wordsindex tables.
	 */
	public Cursor fetchReferenceArticlesBySrchQuery(String searchqry) {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		char max_c=65535;

		StringTokenizer tokens = new StringTokenizer(searchqry," ");
		StringBuilder left_qry = new StringBuilder(500);
		StringBuilder right_qry=new StringBuilder(500);
		String[] wrd=new String[tokens.countTokens()*2];
		Character c;
		Integer word_qty=0;
		Integer i;
		while (tokens.hasMoreTokens()) {
			StringBuilder newwrd=new StringBuilder(100);
			wrd[word_qty]=tokens.nextToken().toLowerCase();
		
			//removing extra characters - not alphabetic-digit-dash, and single quote
			for (i=0;i<wrd[word_qty].length();i++) {
				c=wrd[word_qty].charAt(i);
				if (Character.isLetter(c) || Character.isDigit(c) || (c=='-') || (c=='\'')) { 
					newwrd.append(c);
				}
			}
			wrd[word_qty]=newwrd.toString();
			if (!wrd[word_qty].equals("")) {
				newwrd.append(max_c);
				wrd[word_qty+1]=newwrd.toString();
				left_qry.append("SELECT DISTINCT dictionary.* FROM (");
				right_qry.append(") AS dictionary INNER JOIN words ON (dictionary._id = wordsindex.articleid) " +
								"INNER JOIN wordsindex ON (words._id = wordsindex.wordid) " +
								"WHERE ((words.word >= ?) AND (words.word < ?)) " +
								" ORDER BY dictionary.ordernum, dictionary.word ASC LIMIT 100");
								
				word_qty+=2;
			}
		}
		if (word_qty==0) {
			return null;
		}
		String s = left_qry.toString().concat("dictionary").concat(right_qry.toString());
		Cursor mCursor = myDataBase.rawQuery(s, Arrays.copyOf(wrd, word_qty));
		return mCursor;
	}

	/**
	 * Reports whether the dictionary file has an object named words, the table the article
	 * full-word search joins; returns null, not false, if the files cannot be opened.
	 */
	public Boolean hasExtRefSearchTables() {
		if (!(dbOpened)) {
			if (!(openDataBase())) {
				return null;
			}
		}
		Cursor cursor = myDataBase.rawQuery("SELECT DISTINCT name FROM sqlite_master WHERE name = 'words'",null);
		if (cursor != null ) {
		    if  (cursor.getCount() > 0) {
		    	cursor.close();
		        return true;
		    }
		    cursor.close();
		}
		return false;
	}
}
