/*
 * Checks DiaryRecordsActivity: its list order, the spinner filters, the upgrade from store version
 * 7, search, and what happens when a row is tapped. keepRecords stores three records from early
 * 2025 and bookmarks one page for BOOK before every test. Each test starts the screen with a
 * bookId extra and reads the rows through shown. filter selects a spinner position and idles the
 * main looper so the selection listener has rebuilt the list. SearchableFromManifest supplies the
 * searchable configuration the search button needs under Robolectric.
 */
package com.cyveno.notebooks.pro;

import static com.cyveno.notebooks.pro.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DiaryRecordsActivity, started directly with a bookId, over records kept in DailyRecord. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * The book whose bookmark the marked filter follows; BOOK + 1 has no bookmark at all.
	 */
	private static final long BOOK = 5;

	@Before
	public void keepRecords() {
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		// content, day of month, day of week, month (0-based), year, day of year, attachment
		store.persist(new DiaryRecord("Snow", 10, 6, 0, 2025, 10, "|snow.jpg|snow.mp4"));
		store.persist(new DiaryRecord("Skating", 9, 1, 1, 2025, 40, "|rink.jpg"));
		// DiaryActivity.saveRecord stores a record without attachment as "|null".
		store.persist(new DiaryRecord("Spring", 11, 3, 2, 2025, 70, "|null"));
		// Page 39 is Skating's page: the tap test shows that the row with day of year 40 opens
		// page 39. So the bookmark marks Skating, and only in BOOK.
		store.toggleBookmark(39, BOOK, true);
	}

	private static DiaryRecordsActivity start(long bookId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiaryRecordsActivity.class).putExtra("bookId", bookId);
		return Robolectric.buildActivity(DiaryRecordsActivity.class, intent).setup().get();
	}

	/** What the list shows, row by row (its content line). */
	private static List<String> shown(DiaryRecordsActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.diary_all_records_listview);
		ArrayList<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString());
		return out;
	}

	private static List<String> filter(DiaryRecordsActivity screen, int position) {
		Spinner spinner = (Spinner) screen.findViewById(R.id.entries_filter_spinner);
		spinner.setSelection(position);
		// The spinner's selection callback is posted, so the looper must run before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(screen);
	}

	@Test
	public void listsRecordsNewestFirstAndFiltersThem() {
		// Harvest falls on a later day of year but in 2024, and it is listed last, so the year
		// counts before the day of year.
		new DiaryStore(RuntimeEnvironment.getApplication()).persist(new DiaryRecord("Harvest", 2, 4, 9, 2024, 276, "|null"));
		DiaryRecordsActivity screen = start(BOOK);
		assertEquals(Arrays.asList("Spring", "Skating", "Snow", "Harvest"), shown(screen));
		// Position 1 keeps the marked record. Position 2 keeps records with attachments, so
		// "|null" counts as none. Position 3 keeps only Snow, the one record with an .mp4.
		assertEquals(Arrays.asList("Skating"), filter(screen, 1));
		assertEquals(Arrays.asList("Skating", "Snow"), filter(screen, 2));
		assertEquals(Arrays.asList("Snow"), filter(screen, 3));
		assertEquals(Arrays.asList("Spring", "Skating", "Snow", "Harvest"), filter(screen, 0));
	}

	@Test
	public void theMarkedFilterFollowsTheBookAndANullAttachmentIsNone() {
		DiaryRecordsActivity screen = start(BOOK + 1);
		// Under another book the marked filter is empty, while the attachment filter still shows
		// both records.
		assertEquals(Arrays.asList(), filter(screen, 1));
		assertEquals(Arrays.asList("Skating", "Snow"), filter(screen, 2));
	}

	@Test
	public void aStoreFromVersion7GetsTheRecordsTable() {
		DiaryStore store = new DiaryStore(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = store.getWritableDatabase();
		// Dropping the table and setting the version back to 7 makes the next DiaryStore run its
		// upgrade path, which has to recreate DailyRecord before persist can succeed.
		db.execSQL("DROP TABLE DailyRecord");
		db.setVersion(7);
		store.close();
		new DiaryStore(RuntimeEnvironment.getApplication()).persist(new DiaryRecord("Rain", 1, 4, 4, 2025, 121, "|null"));
		// Rain, dated May 2025, is the newest record, so it is the first row.
		assertEquals("Rain", shown(start(BOOK)).get(0));
	}

	@Test
	@Config(shadows = SearchableFromManifest.class)
	public void searchOpensSearch() {
		DiaryRecordsActivity screen = start(BOOK);
		screen.findViewById(R.id.diary_list_view_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Submitting the query, with the second argument true, must start SearchActivity with
		// ACTION_SEARCH and the query text.
		find(dialog.getWindow().getDecorView(), SearchView.class).setQuery("Snow", true);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Snow", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void tappingARecordOpensItsDayInTheDiary() {
		// A one-element array lets the anonymous receiver hand back the page it got.
		final int[] page = {-1};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				page[0] = intent.getIntExtra("id", -1);
			}
		}, new IntentFilter(DiaryActivity.SEARCH_RESULT_ACTION));
		DiaryRecordsActivity screen = start(BOOK);
		ListView list = (ListView) screen.findViewById(R.id.diary_all_records_listview);
		// Position 1 is Skating in the newest-first list; the broadcast must carry page 39, and
		// the screen then finishes.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(39, page[0]);
		assertTrue(screen.isFinishing());
	}

	/**
	 * The platform's search service, which Robolectric leaves out: it finds an activity's
	 * searchable configuration through its default_searchable meta-data, as the platform does.
	 */
	@Implements(SearchManager.class)
	public static class SearchableFromManifest extends ShadowSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			try {
				Context app = RuntimeEnvironment.getApplication();
				PackageManager pm = app.getPackageManager();
				ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
				String name = info.metaData.getString("android.app.default_searchable");
				ActivityInfo target = pm.getActivityInfo(new ComponentName(app, app.getPackageName() + name), PackageManager.GET_META_DATA);
				return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class)
						.invoke(null, app, target, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
