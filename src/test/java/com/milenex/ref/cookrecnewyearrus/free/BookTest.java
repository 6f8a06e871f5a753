/*
 * Drives the sample cookbook through the real screens on a fresh install made before each test. A
 * test opens each screen from the intent the previous screen started, taps list rows by their
 * text, swipes with synthetic touch events, and checks titles, list rows, generated pages and
 * database tables. started reads the next activity an activity launched, and open builds it after
 * checking its class. page reads the HTML a WebView last loaded. history reads dict_id straight
 * from the database, so tests can check which articles were recorded and in what order.
 */
package com.milenex.ref.cookrecnewyearrus.free;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-10, 12 and 13 on the sample book as the install leaves it. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * The top-level rows of the sample book in display order; tests compare whole lists against
	 * it.
	 */
	private static final List<String> ROOT = asList("Салаты", "Горячие блюда", "Закуски", "Десерты и выпечка", "Напитки",
			"Новогоднее меню", "Как накрыть стол");

	private Context app;
	private File folder;

	@Before
	public void install() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The book's folder, used by tests that change dict.db on disk under a running screen.
		folder = Device.installSample();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checking the class first makes a wrong screen fail with a clear message instead of
		// building the wrong activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static ListView list(Activity screen, int id) {
		return screen.findViewById(id);
	}

	/** Taps the list's row that shows the text. */
	private static void tap(ListView list, String row) {
		// A row that is not shown fails with the row text as its message. The click passes no view
		// and uses the position as the id.
		int position = Device.items(list).indexOf(row);
		assertTrue(row, position >= 0);
		list.performItemClick(null, position, position);
	}

	private static String page(Activity screen, int id) {
		// Sees only pages loaded with loadDataWithBaseURL.
		return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** A horizontal swipe over the view, from x to x. */
	private static void fling(View view, float fromX, float toX) {
		// The events go straight to the view's own touch listener: down, a move to the midpoint
		// and up, 20 ms apart, all at y=100. From 40 to 300 is a rightward swipe; from 300 to 40
		// is leftward.
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		listener.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static void findword(Activity screen, int webView, String word) throws Exception {
		// The interface object the page calls as "android" is taken from the WebView shadow, and
		// findword is invoked by reflection. Idling the main looper afterwards lets the posted UI
		// work finish before the test asserts.
		Object android = shadowOf((WebView) screen.findViewById(webView)).getJavascriptInterface("android");
		java.lang.reflect.Method findword = android.getClass().getMethod("findword", String.class);
		findword.setAccessible(true);
		findword.invoke(android, word);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the list's row and picks the context menu's item. */
	private static void contextMenu(ListView list, int row, int item) {
		// A list has no child rows until it is measured and laid out, so it gets a fixed 480x800
		// layout before getChildAt(row) can return the row. The context menu then shows as the
		// latest dialog, an AlertDialog, whose item is clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Integer> history() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cur = ((MyApplication) app).getDB().FetchHistory();
		// Rows are taken in cursor order, which the tests expect to be newest first.
		while (cur.moveToNext()) {
			ids.add(cur.getInt(cur.getColumnIndex("dict_id")));
		}
		cur.close();
		return ids;
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static WordActivity article(MainActivity main, String title) {
		tap(list(main, R.id.main_listView), title);
		return open(WordActivity.class, started(main));
	}

	@Test
	public void browseOpensASectionWithItsPathAndSwipesBack() {
		MainActivity main = main();
		assertEquals(ROOT, Device.items(list(main, R.id.main_listView)));
		assertEquals(app.getString(R.string.shortname), text(main, R.id.main_topTextView));
		tap(list(main, R.id.main_listView), "Салаты");
		MainActivity salads = open(MainActivity.class, started(main));
		assertEquals(asList("Мясные салаты", "Рыбные салаты", "Винегрет"), Device.items(list(salads, R.id.main_listView)));
		assertEquals("Салаты", text(salads, R.id.main_topTextView));
		fling(salads.findViewById(R.id.main_mainLayout), 40, 300);
		assertTrue(salads.isFinishing());
	}

	@Test
	public void searchListsMatchesAndClearRestoresTheList() throws Exception {
		MainActivity main = main();
		EditText search = main.findViewById(R.id.main_searchEdit);
		search.setText("салат");
		assertEquals(asList("Мясные салаты", "Салаты", "Рыбные салаты", "Салат «Мимоза»", "Салат с копчёной курицей",
				"Салат с говядиной и черносливом"), Device.items(list(main, R.id.main_listView)));
		((Button) main.findViewById(R.id.main_ClearButton)).performClick();
		assertEquals("", search.getText().toString());
		assertEquals(ROOT, Device.items(list(main, R.id.main_listView)));
		search.setText("ябл !");
		assertEquals(asList("Утка с яблоками"), Device.items(list(main, R.id.main_listView)));
		search.setText("?");
		assertEquals(asList(), Device.items(list(main, R.id.main_listView)));
		search.setText("Холодец");
		assertEquals(asList("Холодец"), Device.items(list(main, R.id.main_listView)));

		// a database without the word index: the search by name
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder, "dict.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE words");
		db.close();
		search.setText("сал");
		assertEquals(asList("Салаты", "Салат «Мимоза»", "Салат с копчёной курицей", "Салат с говядиной и черносливом"),
				Device.items(list(main, R.id.main_listView)));
	}

	@Test
	public void articleOpensRecordedAndSwipesStepOverSections() {
		MainActivity main = main();
		WordActivity word = article(main, "Новогоднее меню");
		assertEquals("Новогоднее меню", text(word, R.id.word_wordtextView));
		String descr = word.getIntent().getStringExtra("descrhtml");
		assertTrue(descr, descr.contains("оливье"));
		assertEquals(((MyApplication) app).prepareArticle(descr, true), page(word, R.id.word_webViewHtml));
		assertEquals(asList(1), history());

		View pageView = word.findViewById(R.id.word_webViewHtml);
		fling(pageView, 300, 40);
		assertEquals("Как накрыть стол", text(word, R.id.word_wordtextView));
		fling(pageView, 300, 40);
		assertEquals("Новогоднее меню", text(word, R.id.word_wordtextView));
		fling(pageView, 40, 300);
		assertEquals("Как накрыть стол", text(word, R.id.word_wordtextView));
		assertEquals(asList(2, 1), history());
	}

	@Test
	public void swipeOnTheOnlyArticleAfterSectionsStaysOnIt() throws Exception {
		MainActivity main = main();
		tap(list(main, R.id.main_listView), "Салаты");
		WordActivity word = article(open(MainActivity.class, started(main)), "Винегрет");
		View page = word.findViewById(R.id.word_webViewHtml);
		Thread swipe = new Thread(() -> fling(page, 300, 40));
		swipe.setDaemon(true);
		swipe.start();
		swipe.join(10000);
		assertFalse("the swipe never returned", swipe.isAlive());
		assertEquals("Винегрет", text(word, R.id.word_wordtextView));
	}

	@Test
	public void articleNearListShowsInTheMainScreenAndSwipes() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticleNearList", true).commit();
		MainActivity main = main();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_rightLinearLayout).getVisibility());
		tap(list(main, R.id.main_listView), "Новогоднее меню");
		assertNull(started(main));
		assertEquals("Новогоднее меню", text(main, R.id.main_wordtextView));
		assertTrue(page(main, R.id.main_webViewHtml).contains("оливье"));
		fling(main.findViewById(R.id.main_mainLayout), 300, 40);
		assertEquals("Как накрыть стол", text(main, R.id.main_wordtextView));
		assertEquals(asList(2, 1), history());
	}

	@Test
	public void starInThePaneActsOnTheShownArticleAfterASearchOrAResume() {
		// the search and each screen's resume rebuild the list under the shown article
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showArticleNearList", true).commit();
		DataBaseHelper db = ((MyApplication) app).getDB();
		MainActivity main = main();
		tap(list(main, R.id.main_listView), "Новогоднее меню");
		((Button) main.findViewById(R.id.main_AddFavButton)).performClick();
		tap(list(main, R.id.main_listView), "Как накрыть стол");
		((EditText) main.findViewById(R.id.main_searchEdit)).setText("салат");
		((Button) main.findViewById(R.id.main_AddFavButton)).performClick();
		// The star still acts on the shown article, id 2, after the search has rebuilt the list.
		assertTrue(db.IsInFavorites(2));

		ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class).setup();
		tap(list(favorites.get(), R.id.fav_listView), "Как накрыть стол");
		favorites.pause().resume();
		((Button) favorites.get().findViewById(R.id.fav_AddFavButton)).performClick();
		// After the tap and a pause and resume, the favourites star removes only id 2. The history
		// screen below then adds it back without touching id 1.
		assertFalse(db.IsInFavorites(2));
		assertTrue(db.IsInFavorites(1));

		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
		tap(list(history.get(), R.id.hist_listView), "Как накрыть стол");
		history.pause().resume();
		((Button) history.get().findViewById(R.id.hist_AddFavButton)).performClick();
		assertTrue(db.IsInFavorites(2));
		assertTrue(db.IsInFavorites(1));
	}

	@Test
	public void starAddsAndRemovesFavouritesThatTheFavouritesScreenLists() {
		MainActivity main = main();
		WordActivity word = article(main, "Новогоднее меню");
		Button star = word.findViewById(R.id.word_AddFavButton);
		star.performClick();
		// The toast and the star's drawable both follow the favourite state. The menu item toggles
		// it the same way as the star.
		assertEquals(app.getString(R.string.addedtofav), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.favorites, shadowOf(star.getBackground()).getCreatedFromResId());
		shadowOf(word).clickMenuItem(R.id.word_submenu_addtofav);
		assertEquals(app.getString(R.string.removedfromfav), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.favoritesgrey, shadowOf(star.getBackground()).getCreatedFromResId());
		star.performClick();
		word = article(main, "Как накрыть стол");
		((Button) word.findViewById(R.id.word_AddFavButton)).performClick();

		((Button) main.findViewById(R.id.main_FavButton)).performClick();
		FavoritesActivity favorites = open(FavoritesActivity.class, started(main));
		ListView list = list(favorites, R.id.fav_listView);
		// Favourites list newest first. Context item 0 removes the pressed row, which is id 2;
		// item 1 clears the list.
		assertEquals(asList("Как накрыть стол", "Новогоднее меню"), Device.items(list));
		tap(list, "Новогоднее меню");
		assertEquals("Новогоднее меню", started(favorites).getStringExtra("caseword"));
		contextMenu(list, 0, 0);
		assertEquals(asList("Новогоднее меню"), Device.items(list));
		assertFalse(((MyApplication) app).getDB().IsInFavorites(2));
		contextMenu(list, 0, 1);
		assertEquals(app.getString(R.string.favoritescleared), ShadowToast.getTextOfLatestToast());
		assertTrue(Device.items(list).isEmpty());
		assertFalse(((MyApplication) app).getDB().IsInFavorites(1));
	}

	@Test
	public void historyListsOpenedArticlesNewestFirstAndRemovesOrClears() throws Exception {
		MainActivity main = main();
		article(main, "Новогоднее меню");
		// Keeps the two openings apart in time before the newest-first check.
		Thread.sleep(5);
		article(main, "Как накрыть стол");
		((Button) main.findViewById(R.id.main_HistButton)).performClick();
		HistoryActivity history = open(HistoryActivity.class, started(main));
		ListView list = list(history, R.id.hist_listView);
		assertEquals(asList("Как накрыть стол", "Новогоднее меню"), Device.items(list));
		tap(list, "Новогоднее меню");
		assertEquals("Новогоднее меню", started(history).getStringExtra("caseword"));
		// Opening an article from history moves its id to the front.
		assertEquals(asList(1, 2), history());
		contextMenu(list, 0, 0);
		assertEquals(asList("Новогоднее меню"), Device.items(list));
		assertEquals(asList(1), history());
		contextMenu(list, 0, 1);
		assertEquals(app.getString(R.string.historycleared), ShadowToast.getTextOfLatestToast());
		assertTrue(Device.items(list).isEmpty());
		assertTrue(history().isEmpty());
	}

	@Test
	public void speechButtonSpeaksTheTitleAndNeedsTheNetwork() {
		WordActivity word = article(main(), "Новогоднее меню");
		Button speech = word.findViewById(R.id.word_SpeechButton);
		assertEquals(View.VISIBLE, speech.getVisibility());
		speech.performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("новогоднее меню", shadowOf(tts).getLastSpokenText());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		speech.performClick();
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedWordIsLocatedOrGoesToTheSearchBox() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WordActivity word = article(controller.get(), "Новогоднее меню");
		assertTrue(page(word, R.id.word_webViewHtml).contains("android.findword("));
		// "Оливье" has its own article, so Locate opens it in the same screen and history records
		// id 3.
		findword(word, R.id.word_webViewHtml, "Оливье");
		assertEquals(View.VISIBLE, word.findViewById(R.id.word_wordtopbar).getVisibility());
		assertEquals("Оливье", text(word, R.id.word_wordSrch));
		((Button) word.findViewById(R.id.word_LocateButton)).performClick();
		assertEquals("Оливье", text(word, R.id.word_wordtextView));
		assertEquals(3, (int) history().get(0));

		// "стол" has no article of its own, so Locate finishes the screen. On resume the main
		// screen puts the word in the search box and lists its matches.
		findword(word, R.id.word_webViewHtml, "стол");
		((Button) word.findViewById(R.id.word_LocateButton)).performClick();
		assertTrue(word.isFinishing());
		controller.pause().resume();
		assertEquals("стол", ((EditText) controller.get().findViewById(R.id.main_searchEdit)).getText().toString());
		assertEquals(asList("Как накрыть стол"), Device.items(list(controller.get(), R.id.main_listView)));
	}

	@Test
	public void settingsAreAppliedByTheScreensOnResume() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(main).clickMenuItem(R.id.main_submenu_settings);
		PreferenceActivity settings = open(Preferences.class, started(main));
		for (String key : asList("fontsize", "listTheme", "showArticleNearList", "showButtons", "showFullScreen",
				"webviewZoom", "useEmbFont", "contextWordSearch")) {
			// All eight setting keys must exist on the settings screen.
			assertNotNull(key, settings.findPreference(key));
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fontsize", "28").putString("listTheme", "8")
				.putBoolean("showButtons", false).putBoolean("showArticleNearList", true).putBoolean("showFullScreen", true)
				.putBoolean("webviewZoom", false).putBoolean("useEmbFont", true).putBoolean("contextWordSearch", false).commit();
		// The settings take effect on resume. listTheme "8" picks the last, white, entries, and
		// the page shows their description colour as #212121.
		controller.pause().resume();

		ListView list = list(main, R.id.main_listView);
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals(28f, row.getTextSize(), 0.01f);
		assertEquals(app.getResources().getColor(R.color.whitetext), row.getCurrentTextColor());
		assertEquals(View.GONE, main.findViewById(R.id.main_buttonLinearLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_rightLinearLayout).getVisibility());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(((WebView) main.findViewById(R.id.main_webViewHtml)).getSettings().getBuiltInZoomControls());
		String page = page(main, R.id.main_webViewHtml);
		assertTrue(page, page.contains("font-size:28px") && page.contains("#212121") && page.contains("@font-face"));
		assertFalse(page, page.contains("findword"));
	}

	@Test
	public void infoShowsDescriptionVersionsAndCopyright() {
		MainActivity main = main();
		shadowOf(main).clickMenuItem(R.id.main_submenu_viewinfo);
		String info = text(open(InfoActivity.class, started(main)), R.id.info_textViewHtml);
		assertTrue(info, info.startsWith(app.getString(R.string.description)));
		assertTrue(info, info.contains("Database version: 1") && info.contains("Program version: 1.0.1"));
		assertTrue(info, info.endsWith(app.getString(R.string.copyright)));
	}

	@Test
	public void widgetShowsAnArticleNextRedrawsItAndTapOpensIt() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WordAppWidgetProvider.class, R.layout.word_appwidget);
		View widget = shadowOf(manager).getViewFor(id);
		assertFalse(text(widget, R.id.widgetWord).isEmpty());
		assertTrue(text(widget, R.id.widgetArticle).contains("Приготовление:"));

		RemoteViews blank = new RemoteViews(app.getPackageName(), R.layout.word_appwidget);
		blank.setTextViewText(R.id.widgetWord, "");
		// The title is blanked first, so a non-empty title after Next proves the widget was
		// redrawn.
		manager.updateAppWidget(id, blank);
		widget.findViewById(R.id.widgetNextButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		widget = shadowOf(manager).getViewFor(id);
		String title = text(widget, R.id.widgetWord);

		widget.findViewById(R.id.widgetArticle).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(title, text(open(WordActivity.class, open), R.id.word_wordtextView));
		// The tapped widget passes the article id as "dictid"; its caseword matches the widget
		// title, and opening it records that id in history.
		int dictId = open.getIntExtra("dictid", 0);
		Cursor article = ((MyApplication) app).getDB().fetchDescrsByQuery(dictId);
		assertTrue(article.moveToFirst());
		assertEquals(title, article.getString(article.getColumnIndex("caseword")));
		article.close();
		assertEquals(asList(dictId), history());
	}

	@Test
	public void freeEditionShowsTheAdStandInAndOffersTheFullVersion() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ViewGroup ads = main.findViewById(R.id.main_AdLinearLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, ads.getVisibility());
		main.onReceiveAd((AdView) ads.getChildAt(0));
		controller.pause().resume();
		assertEquals(1, ads.getChildCount());
		((Button) main.findViewById(R.id.main_ButtonGetFull)).performClick();
		Intent market = started(main);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getString(R.string.linktofull), market.getDataString());

		WordActivity word = article(main, "Новогоднее меню");
		ads = word.findViewById(R.id.word_AdLinearLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ads.getVisibility());
		((Button) word.findViewById(R.id.word_ButtonGetFull)).performClick();
		assertEquals(market.getDataString(), started(word).getDataString());
		for (Activity list : asList(Robolectric.buildActivity(FavoritesActivity.class).setup().get(),
				Robolectric.buildActivity(HistoryActivity.class).setup().get())) {
			ViewGroup layout = list.findViewById(list instanceof FavoritesActivity ? R.id.fav_AdLinearLayout : R.id.hist_AdLinearLayout);
			assertTrue(layout.getChildAt(0) instanceof AdView);
		}
	}
}
