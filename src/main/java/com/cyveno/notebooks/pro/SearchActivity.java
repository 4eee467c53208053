/*
 * Runs one case-insensitive text search over the pages of the current book and lists the hits.
 * onCreate reads the query from an ACTION_SEARCH intent, findPages fills mResults, and
 * ResultAdapter draws that same list. A tap broadcasts the chosen page number locally to
 * DiaryActivity and closes the screen. mResults is filled once, before the adapter is set, and is
 * not changed afterwards.
 */
package com.cyveno.notebooks.pro;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The searchable screen: lists the pages of the open book (DiaryStore.mCurrentBookID) whose title
 * or text holds the query, and on a tap tells DiaryActivity which page to show.
 */
public class SearchActivity extends BaseActivity {
	ArrayList<Page> mResults = new ArrayList<Page>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);

		String query = getIntent().getStringExtra(SearchManager.QUERY);
		// Both checks must hold; otherwise the screen opens with no hits and with the no-results
		// view shown.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && !TextUtils.isEmpty(query)) {
			// The query is trimmed and lower-cased once here, so contains only lower-cases the
			// page text. A query of spaces trims to empty, and findPages returns at once.
			findPages(query.trim().toLowerCase(Locale.getDefault()));
		}

		((TextView) findViewById(R.id.search_title)).setText(getString(R.string.search_results, query == null ? "" : query));
		findViewById(R.id.search_no_results).setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);

		ListView list = findViewById(R.id.search_result_list);
		list.setAdapter(new ResultAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DiaryActivity.SEARCH_RESULT_ACTION);
				// Receivers read the page number under the key id. The position indexes mResults,
				// the list the adapter shows.
				intent.putExtra("id", mResults.get(position).mPageNumber);
				LocalBroadcastManager.getInstance(SearchActivity.this).sendBroadcast(intent);
				finish();
			}
		});
	}

	private void findPages(String query) {
		if (query.length() == 0)
			return;
		for (Page page : new DiaryStore(this).getAllPages(DiaryStore.mCurrentBookID)) {
			if (contains(page.mContent, query) || contains(page.mTitle, query)) {
				mResults.add(page);
			}
		}
		// Page's own compareTo decides the order of the hits.
		Collections.sort(mResults);
	}

	private static boolean contains(String text, String query) {
		// A null title or text counts as no match. The page text uses the same default locale as
		// the query, so case folding agrees.
		return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
	}

	class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public Object getItem(int position) {
			return mResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mResults.get(position).mPageNumber;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = getLayoutInflater().inflate(R.layout.index_list_item, null);
			Page page = mResults.get(position);
			((TextView) convertView.findViewById(R.id.index_count)).setText("" + (page.mPageNumber + 1));
			String content = page.mContent == null ? "" : page.mContent;
			((TextView) convertView.findViewById(R.id.index_content)).setText(
					TextUtils.isEmpty(page.mTitle) ? content : page.mTitle + ": " + content);
			return convertView;
		}
	}
}
