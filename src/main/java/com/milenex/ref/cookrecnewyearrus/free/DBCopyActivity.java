/*
 * Installs a dictionary database on either phone memory or the external card. It downloads a
 * zipped copy from a URL held in a string resource, unpacks it, and then opens MainActivity.
 * onResume first checks the stored path, or the default card path. If dict.db there passes the
 * size and open checks, it restores fav.db from assets when needed and goes straight on; otherwise
 * dbCreatePrepare measures free space and offers the locations. The install button starts
 * CopyDatabaseTask, which runs DownloadFromUrl (progress 0–50) and unzip (50–100) off the UI
 * thread, then records dbpath and basewascreated in the default shared preferences.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBCopyActivity extends Activity {
	/**
	 * File names are resolved inside whichever directory is chosen, as path + "/" + name.
	 */
	private static String DB_NAME = "dict.db"; // Database name
	private static String FAV_DB_NAME = "fav.db";
	/**
	 * Card location is the external storage root + this prefix + package name; phone location is
	 * PHONE_MEM_PATH_PREFIX + package name + PHONE_MEM_PATH_POSTFIX.
	 */
	private static  String SD_PATH_PREFIX = "/Android/data/";
	private static String  PHONE_MEM_PATH_PREFIX = "/data/data/";
	private static String PHONE_MEM_PATH_POSTFIX = "/databases";
	
	/**
	 * The running task; DownloadFromUrl and unzip poll cdt.isCancelled() and report through
	 * cdt.updateProgress, so they must only run after cdt is assigned.
	 */
	CopyDatabaseTask cdt;
		
	boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    
    /**
     * Byte counts: free space from StatFs, and expected database, zip and images sizes parsed from
     * string resources.
     */
    Long cardFreeSpace = 0L;
	Long memFreeSpace = 0L;
	Long dbFileVolume = 0L;
	Long  dbsize = 0L;
	Long zipDbSize = 0L;
	Long imagesFolderSize = 0L;
	
	/**
	 * Candidate directories set by dbCreatePrepare; an empty string means that location is
	 * unusable, and the click handler and onPostExecute test for it.
	 */
	String dbpath = "";
	String dbpath_mem = "";
	String dbpath_card = "";
	
	/**
	 * Bytes transferred in the current download or unzip loop, reset at the start of each loop and
	 * used for progress.
	 */
	Double cb = 0.0;
	/**
	 * Length of a partial zip already on disk when a download starts, used as the resume offset.
	 */
	int downloaded = 0;
	
	/**
	 * Diagnostics appended by the check methods, cleared at each onResume check and shown by
	 * dbCreatePrepare.
	 */
	String problemMessage = "";
	
	Boolean isDownloading = false;
	/**
	 * Set by checkFavDataBase; tells the task whether to copy fav.db from assets after unpacking.
	 */
	Boolean CopyFavDB = true;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling makes the transfer loops stop at their next isCancelled() check; clearing
		// isDownloading lets onResume rerun the checks and rebuild the controls when the user
		// returns.
		if(cdt != null) {
			cdt.cancel(true);
			isDownloading = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(cdt != null) {
			cdt.cancel(true);
			isDownloading = false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dbcopy);
		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
		TextView statusText = (TextView) findViewById(R.id.dbc_status);
		statusText.setText("");
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
		progressBar.setVisibility(View.GONE);
		// Starts a copy into the checked location only when dbCreatePrepare found that location
		// usable; controls are disabled first so a second tap cannot start a second task.
		installbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
				RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
				Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
				TextView statusText = (TextView) findViewById(R.id.dbc_status);
				if(rb_card.isChecked() && !dbpath_card.equals("")) {
					 rb_card.setEnabled(false);
					 rb_mem.setEnabled(false);
					 installbutton.setEnabled(false);
					 progressBar.setVisibility(View.VISIBLE);
					 statusText.setText(getString(R.string.downloading));
					 cdt = new CopyDatabaseTask();
					 cdt.execute(dbpath_card);
				} else if(rb_mem.isChecked() && !dbpath_mem.equals("")) {
					rb_card.setEnabled(false);
					 rb_mem.setEnabled(false);
					 installbutton.setEnabled(false);
					 progressBar.setVisibility(View.VISIBLE);
					 statusText.setText(getString(R.string.downloading));
					 cdt = new CopyDatabaseTask();
					 cdt.execute(dbpath_mem);	
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// Skipped while a download runs, so coming back to the screen does not reset the controls
		// mid-task.
		if(!isDownloading)  {
			problemMessage = "";
			// Check external and local databases
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
			dbpath = sharedPreferences.getString("dbpath", "");
			Boolean basewascreated = sharedPreferences.getBoolean("basewascreated", false);
					
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
			progressBar.setVisibility(View.GONE);
			
			TextView statusText = (TextView) findViewById(R.id.dbc_status);
			
			// Only informs the user; the install button is still governed by free space.
			if(!checkInternetConnection(getBaseContext())) {
				statusText.setText(getString(R.string.no_internet_connection));
			} else {
				statusText.setText("");
			}
			
			// A previous install exists: re-verify the stored path, and drop to the install screen
			// on any failure.
			if(basewascreated.equals(true)) {
				if(!dbpath.equals("")) {
					boolean dbExist = checkDataBase(dbpath);
					boolean dbFavExist = checkFavDataBase(dbpath);
					if (dbExist) {
						try {
							// copyFavDataBase throws IOException on failure; the catch below sends
							// the user to the install screen instead of MainActivity.
							if(!dbFavExist) copyFavDataBase(dbpath);
							Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
							startActivity(myIntent);
							// finish() removes this screen so Back from MainActivity does not
							// return here.
							finish();
						}catch (Exception e) {
							dbCreatePrepare();
						}				
					} else {
						dbCreatePrepare();					
					}	
				} else {
					dbCreatePrepare();
				}	
			} else { // Try the default location on the SD card
				// First run: look for an existing database in the default card directory and, if
				// valid, adopt it as the installed location.
				String s = Environment.getExternalStorageDirectory().getPath();
				s = s + SD_PATH_PREFIX + this.getPackageName();
				dbpath = s;
				
				boolean dbExist = checkDataBase(s);
				boolean dbFavExist = checkFavDataBase(s);
				if (dbExist) {		
					try {
						if(!dbFavExist) copyFavDataBase(s);
						SharedPreferences.Editor editor = sharedPreferences.edit();
		   			 	editor.putString("dbpath", s);
		   			 	editor.putBoolean("basewascreated", true);
		   			 	editor.commit(); 
						Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
						startActivity(myIntent);
						finish();
					}catch (Exception e) {
						dbCreatePrepare();	
					}
				} else {
					dbCreatePrepare();
				}
			} 	
		}
	}

	/**
	 * Computes both candidate directories, enables the matching radio buttons and writes a
	 * free-space summary. Memory is checked before the card, so when both qualify the card ends up
	 * selected, because checking one button in a RadioGroup unchecks the other.
	 */
	private void dbCreatePrepare() {
		RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
		RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
		RadioGroup rb_grp = (RadioGroup) findViewById(R.id.dbc_RadioGroup);
		TextView comment;
		
		rb_grp.clearCheck();
		
		String s = "";
		
		comment = (TextView) findViewById(R.id.dbc_commenttext);
		
		TextView statusTextView = (TextView) findViewById(R.id.dbc_status);

		// Check availability of phone memory for copy
		dbpath_mem = assumeMemoryCopy();
		if(dbpath_mem.equals("")) {					
			rb_mem.setEnabled(false);
			rb_mem.setChecked(false);
			s = s + getString(R.string.phonememnotavailable) + "\n";
		} else { 
			rb_mem.setEnabled(true);
			rb_mem.setChecked(true);
			
			float freeSpace = (float) memFreeSpace;
			
		    // Bytes to MB with two decimals: 1,572,864 bytes → 157,286,400 / 1024 / 1024 = 150 →
		    // 150 / 100 = 1.5.
		    Float memFreeSpaceMB = Math.round(freeSpace*100.0f/1024.0f/1024.0f)/100.0f;
		    
			s = s + getString(R.string.phonememavailable) + " " + memFreeSpaceMB.toString() + getString(R.string.mbfree) + "\n"; 
		}		
		
		// Check availability of sd card memory for copy
		dbpath_card = assumeCardCopy();
		if(dbpath_card.equals("")) { 	    
			rb_card.setEnabled(false);
			rb_card.setChecked(false);
			s = s + getString(R.string.cardmemnotavailable) + "\n";
		} else { 
			rb_card.setEnabled(true);
			rb_card.setChecked(true);	
						
			float freeSpace = (float) cardFreeSpace;
			
			Float cardFreeSpaceMB = Math.round(freeSpace*100.0f/1024.0f/1024.0f)/100.0f;
			
			s = s + getString(R.string.cardmemavailable) + " " + cardFreeSpaceMB.toString() + getString(R.string.mbfree) + "\n"; 
		}
		
		// Same total the assume methods test against: database + zip + images + an 8 KiB margin,
		// since the zip and its unpacked contents coexist until extraction ends.
		float dbsizeM = (float) dbsize + (float)zipDbSize + (float)imagesFolderSize + 8*1024;
		Float dbsizeMB = Math.round(dbsizeM*100.0f/1024.0f/1024.0f)/100.0f;	
		
		Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
		
		// No storage with enough free space - disable install button
		if(dbpath_card.equals("") && dbpath_mem.equals("")) {
			installbutton.setEnabled(false);
			s = getString(R.string.nomemavailable) + " " + dbsizeMB.toString() + getString(R.string.mbrequired) + "\n";
		} else {
			installbutton.setEnabled(true);
			s = s + dbsizeMB.toString() + getString(R.string.mbrequired) + "\n";
		}
		comment.setText(s);
		statusTextView.setText(problemMessage);
	}

	/**
	 * Returns the card install directory, creating it, or "" when storage is not mounted writable
	 * or lacks room. The size resources are parsed with Integer.parseInt, which throws
	 * NumberFormatException on non-numeric text.
	 */
	private String assumeCardCopy() {
		String state = Environment.getExternalStorageState();
		String s = "";
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		  mExternalStorageWriteable = true;
		  mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
		  mExternalStorageWriteable = false;
		  mExternalStorageAvailable = false;
		}
		
		if(mExternalStorageAvailable && mExternalStorageWriteable) {
			s = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(s);
			// Both factors are cast to long before multiplying, so 4096-byte blocks × 1,000,000
			// free blocks gives 4,096,000,000 instead of overflowing int.
			cardFreeSpace = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
			
			dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
			zipDbSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
			imagesFolderSize = (long) Integer.parseInt(getString(R.string.imagessize));
			
			dbsize = dbFileVolume;
			
			// Example: database 8,000,000 + zip 3,000,000 + images 2,000,000 + 8192 = 13,008,192
			// bytes; any smaller free space rejects the card.
			if( (dbFileVolume + zipDbSize + imagesFolderSize + 8*1024) > cardFreeSpace) {
				s = "";
			} else {
				s = s + SD_PATH_PREFIX + this.getPackageName();
				File storeDirectory = new File(s);
				storeDirectory.mkdirs();
			}
		} 
		
		return s;
	}
	
/**
 * Same test for internal memory: free space is measured on the data partition, and the returned
 * directory is built from the fixed prefix and postfix.
 */
private String assumeMemoryCopy() {
	String s = Environment.getDataDirectory().getPath();
	
	StatFs stat = new StatFs(s);
		
	memFreeSpace = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
	dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
	zipDbSize = (long) Integer.parseInt(getString(R.string.dictdbzipsize));
	imagesFolderSize = (long) Integer.parseInt(getString(R.string.imagessize));
	
	dbsize = dbFileVolume;
	
	if( (dbFileVolume + zipDbSize + imagesFolderSize + 8*1024) > memFreeSpace) { // Some space should remain free!
		s = "";
	} else {
		s = PHONE_MEM_PATH_PREFIX + this.getPackageName() + PHONE_MEM_PATH_POSTFIX;
		File storeDirectory = new File(s);
		storeDirectory.mkdirs();
	}

	return s;
}
	
	/**
	 * Returns true only when dict.db exists, is non-empty, has one of the ten listed sizes and
	 * opens read-only as SQLite. It also sets the application's update-required flag whenever the
	 * length differs from the current dictdbsize.
	 */
	private boolean checkDataBase(String pathtocheck) {
		MyApplication appState = ((MyApplication)getApplicationContext());
		
		String outFileName = pathtocheck + "/" + DB_NAME;	
		File file = new File(outFileName);
		// File.length() is 0 for a missing file too, so existence is tested first to give the
		// right message.
		Long volume = file.length();
		
		boolean res = true;
		
		if(!file.exists()) {
			problemMessage = problemMessage.concat("Database file not found. Download required. ");
			res = false;
		} else if (volume.equals(0L)) {
			problemMessage = problemMessage.concat("Database has 0 bytes size. ");
			res = false;
		} else {
							
			// Check DB size
			try {
				dbFileVolume = (long) Integer.parseInt(getString(R.string.dictdbsize));
			} catch (Exception e) {
				dbFileVolume = -1L;
			}
			
			// Accepted older sizes; a missing or non-numeric resource leaves -1, which no file
			// reaching this branch (length > 0) can match.
			long dbFileVolume1 = -1;
			try {
				dbFileVolume1= (long) Integer.parseInt(getString(R.string.dictdbsize1));
			} catch (Exception e) {}
			
			long dbFileVolume2 = -1;
			try {
				dbFileVolume2= (long) Integer.parseInt(getString(R.string.dictdbsize2));
			} catch (Exception e) {}
			
			long dbFileVolume3 = -1;
			try {
				dbFileVolume3= (long) Integer.parseInt(getString(R.string.dictdbsize3));
			} catch (Exception e) {}
			
			long dbFileVolume4 = -1;
			try {
				dbFileVolume4= (long) Integer.parseInt(getString(R.string.dictdbsize4));
			} catch (Exception e) {}
			
			long dbFileVolume5 = -1;
			try {
				dbFileVolume5= (long) Integer.parseInt(getString(R.string.dictdbsize5));
			} catch (Exception e) {}
			
			long dbFileVolume6 = -1;
			try {
				dbFileVolume6= (long) Integer.parseInt(getString(R.string.dictdbsize6));
			} catch (Exception e) {}
			
			long dbFileVolume7 = -1;
			try {
				dbFileVolume7= (long) Integer.parseInt(getString(R.string.dictdbsize7));
			} catch (Exception e) {}
			
			long dbFileVolume8 = -1;
			try {
				dbFileVolume8= (long) Integer.parseInt(getString(R.string.dictdbsize8));
			} catch (Exception e) {}
			
			long dbFileVolume9 = -1;
			try {
				dbFileVolume9= (long) Integer.parseInt(getString(R.string.dictdbsize9));
			} catch (Exception e) {}
			
			// A database of an older accepted size still passes the check below but is flagged for
			// update.
			if(!volume.equals(dbFileVolume)) {
				appState.setDBUpdateRequired(true);
			} else {
				appState.setDBUpdateRequired(false);
			}
			
			// volume is a Long and each bound is autoboxed to Long, so equals compares values.
			if( !volume.equals(dbFileVolume) && 
					!volume.equals(dbFileVolume1) && 
					!volume.equals(dbFileVolume2) && 
					!volume.equals(dbFileVolume3) && 
					!volume.equals(dbFileVolume4) && 
					!volume.equals(dbFileVolume5) && 
					!volume.equals(dbFileVolume6) && 
					!volume.equals(dbFileVolume7) && 
					!volume.equals(dbFileVolume8) && 
					!volume.equals(dbFileVolume9) ) {
				problemMessage = problemMessage.concat("Wrong database size. Re-download required. ");
				res = false;
			} else {
		
				SQLiteDatabase checkDB = null;
			
				try {
					// Opened only to prove the file is readable SQLite, then closed at once.
					checkDB = SQLiteDatabase.openDatabase(outFileName, null,
							SQLiteDatabase.OPEN_READONLY);
				} catch (SQLiteException e) {
					problemMessage = problemMessage.concat("Error while database file opening. "); 
					return false;
				}
		
				if (checkDB != null) {
					checkDB.close();
				} else {
					problemMessage = problemMessage.concat("Error while database file opening (#2). ");
					res = false;
				}
			}
		}

		return res;
	}
	
	/**
	 * Compares fav.db with the bundled asset and sets CopyFavDB accordingly. Side effect: the
	 * shared dbFileVolume is overwritten with the asset's size, and the assume methods reload it
	 * later.
	 */
	private boolean checkFavDataBase(String pathtocheck) {		
		String outFileName = pathtocheck + "/" + FAV_DB_NAME;	
		File file = new File(outFileName);
		Long volume = file.length();
		
		try {
			InputStream myInput = getAssets().open(FAV_DB_NAME);
			// available() on the asset stream is taken as the asset's full length.
			dbFileVolume = (long)myInput.available();
			myInput.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			problemMessage = problemMessage.concat("Error while opening fav.db in assets. ");
			CopyFavDB = true;
			return false;
		}
			
		if(!file.exists()) {
			problemMessage = problemMessage.concat("Favorites file not found. ");
			CopyFavDB = true;
			return false;
		} else if (volume < dbFileVolume) {
			problemMessage = problemMessage.concat("Wrong fav.db file size. ");
			file.delete();
			CopyFavDB = true;
			return false;
		} else {							
			SQLiteDatabase checkDB = null;
		
			try {
				// Opened read-write, so a file that only opens read-only also counts as needing a
				// copy.
				checkDB = SQLiteDatabase.openDatabase(outFileName, null,
						SQLiteDatabase.OPEN_READWRITE);
				CopyFavDB = false;
	        } catch (SQLiteException e) {
	        	problemMessage = problemMessage.concat("Error while opening fav.db file. ");
				CopyFavDB = true;
	        }
	
	        // checkDB stays null when openDatabase threw above, so that path returns false here.
	        if (checkDB != null) {
	        	checkDB.close();
	        } else {
	        	problemMessage = problemMessage.concat("Error while opening fav.db file (2). ");
	        	return false;
	        }		
		}
		
		return true;
	}

	/**
	 * Replaces fav.db in the given directory with the asset copy in 1 KiB chunks; IOException
	 * propagates to the caller, and a normal return always yields true.
	 */
	private boolean copyFavDataBase(String pathtocopy) throws IOException{
		//Open your local db as the input stream
		InputStream myInput = getAssets().open(FAV_DB_NAME);
				
		String outFileName = pathtocopy + "/" + FAV_DB_NAME;
		
		File file = new File(outFileName);
		file.delete();
				
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
				
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
				
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
				
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		return true;
	}
	
    /**
     * Downloads to outFileName, resuming a partial file. Its length becomes the Range offset, and
     * equal to zipDbSize counts as already complete. A 206 reply appends, any other reply rewrites
     * from the start. On IOException a second plain request rewrites the file without Range.
     * Returns true only if the loop ended without cancellation.
     */
    public boolean DownloadFromUrl(String fileURL, String outFileName) {  // this is the downloader method
        try {
                isDownloading = true;
                URL url = new URL(fileURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                downloaded = 0; 
                File file = new File(outFileName);
                if(file.exists()) {
                	downloaded = (int) file.length();
                	// int downloaded is compared with the unboxed Long zipDbSize.
                	if(downloaded == zipDbSize) return true; // Already downloaded
                	connection.setRequestProperty("Range", "bytes="+(file.length())+"-");
                } else {
                	connection.setRequestProperty("Range", "bytes="+(downloaded)+"-");
                }
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.connect();
                OutputStream myOutput;
                // HTTP 206 means the server honoured the Range header, so bytes continue the
                // existing file; with offset 0 there is nothing to keep.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        //resume allowed
                	if(downloaded==0) myOutput = new FileOutputStream(outFileName,false);
                	else myOutput = new FileOutputStream(outFileName,true);
                }else{
                       // server does not support resuming -- download from beginning
                       myOutput = new FileOutputStream(outFileName,false);
                }
                InputStream bis = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream bufOutput = new BufferedOutputStream(myOutput);
               
                cb = 0.0;
                Double pr;
                Integer progress = 0;
                
                byte[] buffer = new byte[65536];
                int length;
                // Ends on end of stream or cancellation; a cancelled download leaves its partial
                // file for the next attempt to resume.
                while ((length = bis.read(buffer)) > 0 &&  cdt.isCancelled() != true) {
                        bufOutput.write(buffer, 0, length);
                        cb = cb + length;
                        // Maps bytes to 0–50: zip 10,000,000, downloaded 2,000,000, cb 3,000,000 →
                        // 10e6 / 5e6 = 2 → 50 / 2 = 25.
                        pr= (50.0 / ((double)zipDbSize / (cb + downloaded)));
                        progress = (int) Math.round(pr);
                        cdt.updateProgress(progress);
                }
                bufOutput.flush();
                bufOutput.close();
                myOutput.flush();
                myOutput.close();
                bis.close();
                
                return !cdt.isCancelled();
        } catch (IOException e) {
        	// Fallback: fresh connection with no Range, writing from the start of the file.
        	try {
                isDownloading = true;
                URL url = new URL(fileURL);
                URLConnection ucon = url.openConnection();

                //Define InputStreams to read from the URLConnection.
                InputStream bis = new BufferedInputStream(ucon.getInputStream());
                OutputStream myOutput = new FileOutputStream(outFileName);
                BufferedOutputStream bufOutput = new BufferedOutputStream(myOutput);
               
                cb = 0.0;
                
                Integer progress = 0;
                Double pr;
                
                byte[] buffer = new byte[65536];
                int length;
                while ((length = bis.read(buffer)) > 0 &&  cdt.isCancelled() != true) {
                       bufOutput.write(buffer, 0, length);
                       cb = cb + length;
                       // Same 0–50 mapping without a resume offset: cb 5,000,000 of a 10,000,000
                       // zip → 25.
                       pr = (50.0 / (((double)zipDbSize/(double)cb)));
                       progress = (int) Math.round(pr);
                       cdt.updateProgress(progress); 
                }
                bufOutput.flush();
                bufOutput.close();
                myOutput.flush();
                myOutput.close();
                bis.close();
                
                return !cdt.isCancelled();
            } catch (IOException e1) {
            	return false;
            }
        }
    }
    
    /**
     * Argument is the target directory. Results: 0 success, -1 fav.db copy failed, -2 download
     * failed, -3 extraction failed or the archive had no dict.db.
     */
    private class CopyDatabaseTask extends AsyncTask<String, Void, Integer> {
    	ProgressBar progressBar;

        @SuppressLint("Wakelock")
		@Override
        protected Integer doInBackground(String... dbpath) {  	
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        	// Keeps the device awake during the network transfer only; released right after the
        	// download, before extraction.
        	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Tavola Dictionary");
        	wl.acquire();
        	
            // Must be assigned before DownloadFromUrl runs, because updateProgress reads this
            // field.
            progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
    		    		    						
    		String outFileName = dbpath[0] + "/" + DB_NAME;	
    		File file = new File(outFileName);
    							       
            
            // The archive is saved next to the database as dict.db.zip.
            Boolean res = DownloadFromUrl(getString(R.string.dictweblocation), outFileName + ".zip");
            
            wl.release();
            
    		
    		if (res == false) { // Download Error		
    			return -2;
    		} else { // Successful download. Zip file downloaded		
    			// Removes the previous database before extraction, so only a dict.db from this
    			// archive can be left.
    			file.delete();
    			res = false;
    			if(!res) { // Unzip the downloaded archive
    				// unzip reports success only if the archive contained a dict.db entry.
    				res= unzip(outFileName + ".zip", outFileName, dbpath[0]);
    				
    				if(res == true) {
    					try {
        					// CopyFavDB holds the result of the last checkFavDataBase call in
        					// onResume, or its initial true.
        					if(CopyFavDB) {
        						copyFavDataBase(dbpath[0]);
    						}				 				
    					} catch (IOException e) { 						
    						e.printStackTrace();
    						return -1;
    					}
    					
    					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    					SharedPreferences.Editor editor = sharedPreferences.edit();
    		   			// Recording the path lets onResume take the installed branch on the next
    		   			// start.
    		   			editor.putString("dbpath", dbpath[0]);
    		   			editor.putBoolean("basewascreated", true);
    		   			editor.commit(); 
    		   			
    		   			return 0;
    				} else {
    					return -3;

    				}
    			}
    			       			
    		}
    		
			return 0;
			
        }
        
        @Override
        protected void onPostExecute(Integer res) {
        	progressBar = (ProgressBar) findViewById(R.id.dbc_progressBar);
        	if (res.equals(0)) {
        		progressBar.setVisibility(View.GONE);
    			isDownloading = false;
    			MyApplication appState = ((MyApplication)getApplicationContext());
    			appState.setDBUpdateRequired(false);
    			Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
    			startActivity(myIntent);
    			finish();		
        	} else {
        		progressBar.setVisibility(View.GONE);
        		TextView statusText = (TextView) findViewById(R.id.dbc_status);
    			statusText.setText(getString(R.string.copydberror));
    			
    			RadioButton rb_card = (RadioButton) findViewById(R.id.dbc_cardRadioButton);
    			RadioButton rb_mem = (RadioButton) findViewById(R.id.dbc_memRadioButton);
    			Button installbutton = (Button) findViewById(R.id.dbc_buttonInstall);
    			
    			if(dbpath_card.equals("")) {
   	    		 rb_card.setEnabled(false);
   	    		} else {
   	    		 rb_card.setEnabled(true);
   	    		}
   		     		     
    	    	if(dbpath_mem.equals("")) {
    	    		rb_mem.setEnabled(false);
    	    	} else {
    	    		rb_mem.setEnabled(true);
    	    	}
    	    	
    	    	if(dbpath_card.equals("") && dbpath_mem.equals("")) {
    				installbutton.setEnabled(false);
    			} else {
    				installbutton.setEnabled(true);
    			} 
        		isDownloading = false;
        	}
        }
        
        /**
         * Sets the bar from the calling thread, which for DownloadFromUrl and unzip is the task's
         * background thread.
         */
        protected final void updateProgress(Integer... progress) {
        	progressBar.setProgress(progress[0]);
    	}
	}
  
    /**
     * True only when an active network exists and reports both available and connected.
     */
    public static boolean checkInternetConnection(Context context) {
    	ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }   
    }
    
    /**
     * Extracts every entry under path and returns true only if an entry named dict.db was seen.
     * Each entry's canonical path must lie inside path, or an IOException is thrown; any exception
     * yields false. Progress runs from 50 to 100.
     */
    public boolean unzip(String zipFile, String outFileName, String path) {
        FileInputStream fin;
		try {
			fin = new FileInputStream(zipFile);
	     BufferedInputStream bfin = new BufferedInputStream(fin);
	     ZipInputStream zin = new ZipInputStream(bfin);
	     ZipEntry ze = null;
	     
	     Boolean dictdbfound = false;
	     
		Integer progress = 0;
	    Double pr;
	    cb = 0.0;
	    
	     byte[] buffer = new byte[65536];
	     int length;
	     
	      while ((ze = zin.getNextEntry()) != null &&  cdt.isCancelled() != true) {
	     	// Only an entry named exactly dict.db, at the archive root, counts.
	     	if(ze.getName().equals(DB_NAME)) dictdbfound = true;
	    	 if(ze.isDirectory()) {
	    		 String p = path + "/" + ze.getName();
                File storeDirectory = new File(p);
                if(!isInsideFolder(new File(path), storeDirectory)) {
                	throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
            	    if(!storeDirectory.exists()) {
            		    storeDirectory.mkdirs();
            	    }
	         } else {
	        	String pt = path + "/" + ze.getName();
	        	if(!isInsideFolder(new File(path), new File(pt))) {
	        		throw new IOException("Entry is outside of the target directory: " + ze.getName());
	        	}
	        	// Strips the file name to get its parent: ".../data/img/a.png" → ".../data/img". A
	        	// '/' is always found, because pt is built as path + "/" + name.
	        	Integer i = pt.length() - 1;
	        	while(pt.charAt(i) != '/') i--;
	        	pt = pt.substring(0,i);                        	
            	File storeDirectory = new File(pt);
        	    if(!storeDirectory.exists()) {
        		    storeDirectory.mkdirs();
        	    }
        	    FileOutputStream fout = new FileOutputStream(path + "/" + ze.getName());
	        	BufferedOutputStream bfout = new BufferedOutputStream(fout);
	        	
	     	     while ((length = zin.read(buffer)) > 0 &&  cdt.isCancelled() != true) {
	     	    	 
	                         bfout.write(buffer, 0, length);
	                         cb = cb + length;
	                         // cb accumulates across all entries: dbsize 8,000,000 + images
	                         // 2,000,000, cb 5,000,000 → 50 + 50 / 2 = 75.
	                         pr = (50.0 + 50.0 / (((double)(dbsize + imagesFolderSize)/(double)cb)));
	                         progress = (int) Math.round(pr);
	                         cdt.updateProgress(progress);
	                }
	         
	     	     bfout.flush();	
	     	     bfout.close();
	        	 fout.flush();
	        	 fout.close();
	         }      
	         
	         zin.closeEntry();
	         
	      }
	     
	     zin.close();
	     bfin.close();
	     fin.close();
	     
	     // A cancelled run keeps the zip, so a later download finds it at zipDbSize length and
	     // skips the transfer.
	     if(cdt.isCancelled() != true) {
	     	File file1 = new File(zipFile);
	     	file1.delete();
	     }
     		     
          return dictdbfound;
		} catch (Exception e) {
		}
		
        return false;

     }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator suffix stops "/a/bc" from
     * counting as inside "/a/b".
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
   
}
