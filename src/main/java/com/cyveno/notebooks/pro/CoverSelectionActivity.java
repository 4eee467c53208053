/*
 * Grid screen for picking a notebook cover. Each cell shows one of ten cover drawables, taken from
 * the new or the old set according to the stored shelf theme. Tapping a cell returns its position
 * as the "position" extra with RESULT_OK and closes the screen. getCoverDrawable is static and
 * also used by the shelf tiles, so both screens map cover ids to images the same way.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class CoverSelectionActivity extends Activity {

    /**
     * Both arrays hold ten entries in matching order, so a cover id picks the same slot in either
     * set.
     */
    public static final int COVER_IMAGES[] = new int[]{
            R.drawable.book1,
            R.drawable.book2,
            R.drawable.book3,
            R.drawable.book4,
            R.drawable.book5,
            R.drawable.book6,
            R.drawable.book7,
            R.drawable.book8,
            R.drawable.book9,
            R.drawable.book10
    };

    public static final int COVER_IMAGES_OLD[] = new int[]{
            R.drawable.book_old_1,
            R.drawable.book_old_2,
            R.drawable.book_old_3,
            R.drawable.book_old_4,
            R.drawable.book_old_5,
            R.drawable.book_old_6,
            R.drawable.book_old_7,
            R.drawable.book_old_8,
            R.drawable.book_old_9,
            R.drawable.book_old_10
    };

    GridView mCoverGrid;
    int mShelfTheme = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.cover_selection);
        setupViews();
        super.onCreate(savedInstanceState);

        // Theme 0 selects the new cover set; any other value selects the old one.
        mShelfTheme = getSharedPreferences("notebooks", MODE_PRIVATE).getInt("theme", 0);

    }

    private void setupViews() {
        mCoverGrid = findViewById(R.id.cover_grid);
        mCoverGrid.setAdapter(new CoverAdapter());
        mCoverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position is the cover id the caller receives, and it matches the array
                // index used by getCoverDrawable.
                setResult(RESULT_OK, new Intent().putExtra("position", i));
                finish();
            }
        });

    }

    class CoverAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return COVER_IMAGES.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            // Recycled cells are reused as they are; only their image is replaced.
            if(v == null)
                v = getLayoutInflater().inflate(R.layout.cover_item, null);

            ImageView img = v.findViewById(R.id.cover_item);
            img.setImageResource(getCoverDrawable(i, mShelfTheme));
            return v;
        }
    }

    public static int getCoverDrawable(int coverID, int theme){
        // Ids at or past the array length fall back to the last cover, so an id of 12 shows index
        // 9.
        if(coverID >= COVER_IMAGES.length)
            coverID = 9;

        if(theme == 0)
            return COVER_IMAGES[coverID];

        return COVER_IMAGES_OLD[coverID];
    }
}
