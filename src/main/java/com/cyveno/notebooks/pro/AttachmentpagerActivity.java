/*
 * Reads the attachment list and the start index from the launching intent, gives a ViewPager one
 * ImageView per entry and keeps an "n / total" counter in step with the selected page. The adapter
 * and the counter both read mAttachments, which is set once in onCreate and is never null after
 * it. getFile resolves each entry against the attachments folder before Glide loads it.
 */
package com.cyveno.notebooks.pro;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a page's attachments full screen, one at a time, starting at the extra "position"; a
 * swipe moves to the next or previous one. The extra "attachments" holds bare names in
 * filesDir/attachments (a full path is used as it is).
 */
public class AttachmentpagerActivity extends BaseActivity {
    ArrayList<String> mAttachments;
    File mAttachmentFolder;
    ViewPager mPager;
    TextView mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_pager_layout);

        mAttachmentFolder = new File(getFilesDir(), "attachments");
        mAttachments = getIntent().getStringArrayListExtra("attachments");
        // A missing extra gives an empty list, so the adapter reports zero pages instead of
        // failing on null.
        if (mAttachments == null) {
            mAttachments = new ArrayList<>();
        }

        mCount = findViewById(R.id.attachment_pager_count);
        mPager = findViewById(R.id.attachment_pager);
        mPager.setAdapter(new AttachmentPagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCount(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        // ViewPager clamps an out-of-range position to the adapter's range, which is why the
        // counter below reads getCurrentItem rather than the extra.
        mPager.setCurrentItem(position, false);
        // Called directly because selecting the item the pager already shows, such as 0, fires no
        // page-selected event.
        showCount(mPager.getCurrentItem());
    }

    void showCount(int position) {
        // With no attachments the counter is left as the layout set it.
        if (mAttachments.size() > 0) {
            mCount.setText((position + 1) + " / " + mAttachments.size());
        }
    }

    /**
     * A bare name has no parent directory, so it is looked up in filesDir/attachments: "a.jpg"
     * becomes filesDir/attachments/a.jpg, while "/sdcard/a.jpg" is kept as it is.
     */
    File getFile(String attachment) {
        File file = new File(attachment);
        if (TextUtils.isEmpty(file.getParent())) {
            file = new File(mAttachmentFolder, attachment);
        }
        return file;
    }

    class AttachmentPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mAttachments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's view itself as its key, so a view matches its key
            // only by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AttachmentpagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            File file = getFile(mAttachments.get(position));
            imageView.setContentDescription(file.getName());
            // Glide loads in the background and is tied to this activity's lifecycle, so swiping
            // is not held up by decoding.
            Glide.with(AttachmentpagerActivity.this).load(file).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView added in instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
