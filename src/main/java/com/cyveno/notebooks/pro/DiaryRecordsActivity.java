/*
 * Shows the records of one book in a list and narrows them by a spinner choice. The records are
 * loaded once at creation and sorted by their natural order into allRecords, which then stays
 * fixed. filteredRecords is the list that changes: applyFilter rebuilds it from allRecords in
 * place and tells the adapter. applyFilter needs filterSpinner and adapter to exist, so it runs
 * only after setupViews has created both.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;

public class DiaryRecordsActivity extends Activity implements View.OnClickListener {

  private ListView listView;

  private ArrayList<DiaryRecord> allRecords = new ArrayList<DiaryRecord>();  

  private RecordsAdapter adapter;

  ArrayList<DiaryRecord> filteredRecords = new ArrayList<DiaryRecord>();
  
  private long bookId;
  
  private Spinner filterSpinner;

  private void setupViews() {

    // Without the extra the book id is 0, and that value goes to the loader as it is.
    bookId = getIntent().getLongExtra("bookId", 0);

    // Runs before setContentView because loading needs only bookId, not the views.
    loadRecords();

    setContentView(R.layout.records_listview_layout);

    findViewById(R.id.diary_list_view_search).setOnClickListener(this);

    listView = findViewById(R.id.diary_all_records_listview);

    adapter = new RecordsAdapter(DiaryRecordsActivity.this);
    
    filterSpinner = findViewById(R.id.entries_filter_spinner);
       
    filterSpinner.setOnItemSelectedListener(new FilterSelectedListener(this));  

    listView.setOnItemClickListener(new RecordClickListener(this));   
    
    // Filled before setAdapter, so the list shows the current filter's records as soon as it is
    // attached.
    applyFilter();

    listView.setAdapter(adapter);
  }

  private void loadRecords() {
    RecordsLoader loader = new RecordsLoader(this);

    allRecords  = loader.getRecords(bookId);

    Collections.sort(allRecords);

  }
    
  /**
   * Spinner positions: 0 keeps all records, 1 the marked ones, 2 those with a non-empty
   * primaryAttachment, 3 those with a non-empty secondaryAttachment. Any other position leaves
   * filteredRecords and the adapter untouched. The list is cleared and refilled rather than
   * replaced, so every holder of this list sees the new contents.
   */
  final void applyFilter() {    
	  int selectedPosition = filterSpinner.getSelectedItemPosition(); 
	  
	  if(selectedPosition == 0) {
		  filteredRecords.clear();
		  filteredRecords.addAll(allRecords);
		  adapter.notifyDataSetChanged();
	  }
	  else  if(selectedPosition == 1) {			 
		
		  filteredRecords.clear();
		  for(DiaryRecord record: allRecords) {
			  if(record.marked) {				
				  filteredRecords.add(record);
			  }
		  }
		  adapter.notifyDataSetChanged();
	  }
	  else if(selectedPosition == 2) {
		  
		  filteredRecords.clear();
		  for(DiaryRecord record: allRecords) {
			  if(!TextUtils.isEmpty(record.primaryAttachment)) {					
				  filteredRecords.add(record);
			  }
		  }
		  adapter.notifyDataSetChanged();
	  }
	  else if(selectedPosition == 3) {
		  filteredRecords.clear();
		  for(DiaryRecord record: allRecords) {
			  if(!TextUtils.isEmpty(record.secondaryAttachment)) {					 
				  filteredRecords.add(record);
			  }
		  }
		  adapter.notifyDataSetChanged();			  
	  }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.diary_list_view_search:
        onSearchRequested();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupViews();
  }

}
