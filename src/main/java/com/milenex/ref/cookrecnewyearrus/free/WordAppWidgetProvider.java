/*
 * Shows one randomly chosen dictionary entry in a home-screen widget, read from an SQLite file
 * whose folder is stored in the default shared preferences. Each update opens the database
 * read-only and draws random ids until it has collected entries in the preferred direction. It
 * then displays the entry with the longest description and makes a tap on the article open that
 * entry in WordActivity. The next button broadcasts back to this provider, and onReceive turns
 * that broadcast into a fresh update. The database handle lives only for the length of one update.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import java.util.Random;

public class WordAppWidgetProvider extends AppWidgetProvider {
    /**
     * Action set on the intent that opens WordActivity for the displayed entry.
     */
    public static String OPEN_WORD = "OpenWord";
    /**
     * Action the next button broadcasts to this provider so that onReceive reruns onUpdate.
     */
    public static String NEXT_BUTTON_CLICK = "NextButtonClick";

    /**
     * Set by openDataBase and released by closeDataBase within a single onUpdate call.
     */
    private SQLiteDatabase myDataBase;
    /**
     * Size of the sample arrays; the loop fills only the first qtyToLook-1 slots, which is 29
     * here.
     */
    private int qtyToLook = 30;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.word_appwidget);

        Intent intent = new Intent(context, WordAppWidgetProvider.class);
        intent.setAction(NEXT_BUTTON_CLICK);
        // Targets this provider, so a press comes back through onReceive rather than opening a
        // screen.
        PendingIntent  pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetNextButton, pending);

        // Defaults shown when the database can't be opened or has no entries, and also when an
        // exception skips the assignments below.
        String readyhtml = "Error while opening database. Please run the dictionary application and check if the dictionary installed.";
        String caseword = "Error";
        Integer randint = 0;
        try {

            if (openDataBase(context)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // Cached highest id; 0 means it has not been computed yet.
                int totalWordsCount = settings.getInt("dbwordscount", 0);

                String settingsDirection = settings.getString("widgetDirection", context.getString(R.string.direction1));
                // Direction 1 when the setting equals the direction1 string, otherwise 2; only
                // rows whose direction column matches are kept.
                int setDir = (settingsDirection.equals(context.getString(R.string.direction1)))? 1 : 2;

                  if (totalWordsCount==0) {
                      // Acquire full word amount
                      Cursor lp_cursor = myDataBase.rawQuery("SELECT MAX(_id) AS cnt FROM dictionary", null);
                      if (lp_cursor.moveToFirst()) {
                          int columnIndex = lp_cursor.getColumnIndex("cnt");
                          totalWordsCount = lp_cursor.getInt(columnIndex) ;
                          SharedPreferences.Editor editor = settings.edit();
                          // Stored so later updates skip the MAX query; this code recomputes it
                          // only while the preference is 0.
                          editor.putInt("dbwordscount", totalWordsCount);
                          editor.commit();
                      }
                      lp_cursor.close();
                  };
                  int k=0;
                  if (totalWordsCount>0) {
                      int [] wordsFoundIDs = new int[qtyToLook];
                      Integer [] wordsFoundDirs = new Integer[qtyToLook];
                      String [] wordsFoundCasewords = new String[qtyToLook];
                      String [] wordsFoundWords = new String[qtyToLook];
                      String [] wordsFoundDescrs = new String[qtyToLook];

                      // k advances only on a matching row, so draws that hit a missing id or the
                      // other direction are retried, and the same id can be collected more than
                      // once.
                      while (k<(qtyToLook-1)) {
                          // generate ID of the WORD
                          Random random = new Random();
                          // nextInt(n)+1 spans 1..n, so with a maximum id of 500 any id from 1 to
                          // 500 can be drawn.
                          randint = random.nextInt(totalWordsCount) + 1;
                          Cursor lp_cursor = myDataBase.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id=?", new String[] { randint.toString() });
                          if (lp_cursor.moveToFirst()) {
                              int lc_direction = lp_cursor.getColumnIndex("direction");
                              int lc_dict_id = lp_cursor.getColumnIndex("_id");
                              int lc_word = lp_cursor.getColumnIndex("word");
                              int lc_caseword = lp_cursor.getColumnIndex("caseword");
                              int lc_descr = lp_cursor.getColumnIndex("descr");
                              Integer direction;
                              Integer dict_id;
                              String word;
                              String caseword1;
                              String descr;
                              direction = lp_cursor.getInt(lc_direction) ;
                              dict_id = lp_cursor.getInt(lc_dict_id) ;
                              word = lp_cursor.getString(lc_word);
                              caseword1 = lp_cursor.getString(lc_caseword);
                              descr = lp_cursor.getString(lc_descr);
                              if (direction==setDir) {
                                  wordsFoundIDs[k] = dict_id;
                                  wordsFoundWords[k] = word;
                                  wordsFoundCasewords[k] = caseword1;
                                  wordsFoundDescrs[k] = descr;
                                  wordsFoundDirs[k] = direction;
                                  k = k + 1;
                              }
                          }
                          lp_cursor.close();
                      }
                      int kmax = 0;
                      for (k=0; k<qtyToLook-1; k++) {
                          // Strict comparison keeps the earlier index on ties, so description
                          // lengths 10, 40, 40 select index 1.
                          if (wordsFoundDescrs[k].length()>wordsFoundDescrs[kmax].length()) {
                              kmax = k;
                          }
                      }
                      Integer dict_id = wordsFoundIDs[kmax];
                      Integer direction = wordsFoundDirs[kmax];
                      String word = wordsFoundWords[kmax];
                      caseword = wordsFoundCasewords[kmax];
                      readyhtml = wordsFoundDescrs[kmax];

                      Bundle b = new Bundle();
                      b.putString("descrhtml", readyhtml);
                      b.putString("word", word);
                      b.putString("caseword", caseword);
                      b.putInt("direction", direction);
                      b.putInt("dictid", dict_id);
                      // Marks the launch as coming from the widget in the extras passed to
                      // WordActivity.
                      b.putBoolean("camefromwidget", true);

                      intent = new Intent(context, WordActivity.class);
                      intent.putExtras(b);
                      intent.setAction(OPEN_WORD);
                      // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                      // the same request code, so a tap opens the entry now shown rather than an
                      // earlier one.
                      pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                      views.setOnClickPendingIntent(R.id.widgetArticle, pending);
                  }
                  closeDataBase(context);
            }
        } catch (Exception e) {
            // Any failure while opening or querying still releases the handle before the default
            // texts are shown.
            closeDataBase(context);
        }

        views.setTextViewText(R.id.widgetWord, caseword);
        // Descriptions are stored as HTML and rendered through Html.fromHtml; the plain error text
        // passes through as is.
        views.setTextViewText(R.id.widgetArticle, Html.fromHtml(readyhtml));
        // Every instance in appWidgetIds receives the same entry and the same click targets.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts, such as dispatching update
        // broadcasts to onUpdate.
        super.onReceive(context, intent);

        if (intent.getAction().equals(NEXT_BUTTON_CLICK))
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WordAppWidgetProvider.class.getName());
            // Collects the ids of every placed instance of this widget so that a single press
            // refreshes all of them.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    private void closeDataBase(Context context) {
        // Guards against the case where openDataBase never assigned a handle.
        if(myDataBase != null)
            myDataBase.close();
    }

    private boolean openDataBase(Context context) throws SQLException {
        // Returns true only when the dbpath preference is non-empty and opening dict.db inside
        // that folder did not throw; any failure leaves it false, and onUpdate then shows the
        // error text.
        boolean res = false;
        try {
            String myPath;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            myPath = settings.getString("dbpath", "");
            if (!myPath.equals("")) {

                myDataBase = SQLiteDatabase.openDatabase(myPath + "/dict.db", null,
                        SQLiteDatabase.OPEN_READONLY);

                res = true;
            }
        } catch (Exception e) {
        }
        return res;

    }

}
