/*
 * Shows the attachments of one book page in a grid and hands the edited list back to the caller.
 * onCreate reads the book id and page number from the launching intent, wires tap (open the pager)
 * and long press (delete popup), then starts AttachmentUpdater. Its background step loads the
 * stored attachment string and drawing file from DiaryStore and runs validateAttachments. That
 * copies outside files into the internal attachments folder, rewrites stored values and leaves
 * mAttachments holding bare file names. Its main-thread step attaches the adapter, and finish()
 * returns the list, a change flag and result code 120.
 */
package com.cyveno.notebooks.pro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AttachmentActivity extends BaseActivity {
    /**
     * Filled on the background thread, then read by the adapter and edited by the delete popup.
     * After validation each entry is a file name inside mAttachmentFolder.
     */
    ArrayList<String> mAttachments = new ArrayList<>();
    File mAttachmentFolder;
    GridView gridView;
    ImageAdapter mAdapter;
    int mSelectedItem = -1;
    /**
     * Set after loading and validation, so only user removals count. Removal is the only change
     * made here, so a size difference is enough for finish() to report a change once loading is
     * done.
     */
    int mInitialAttachmentsSize = 0;
    /**
     * Drawing path or name stored for the page. When it is null or empty, validateAttachments
     * skips the drawing.
     */
    String mDrawing;
    long mBookId = 0;
    int mPageNumber = 0;
    private LinearLayout mAdHolder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_layout);
        Intent intent = getIntent();

        // Every grid item and every copied file is resolved against this folder under the app's
        // internal files directory.
        mAttachmentFolder = new File(getFilesDir(), "attachments");
        if(mAttachments.size() > 0){
            mInitialAttachmentsSize = mAttachments.size();
            Toast.makeText(this, "Press & Hold on an attachment to delete", Toast.LENGTH_SHORT).show();
            findViewById(R.id.no_attachments_text).setVisibility(View.GONE);
        }
        // Both ids default to 0 when the extras are absent, and that 0 is passed on to every
        // DiaryStore lookup.
        mBookId = intent.getLongExtra("bookid",0);
        mPageNumber = intent.getIntExtra("pagenumber",0);
        gridView = findViewById(R.id.attachment_gridview);
        // This adapter is not attached to the grid here. onPostExecute replaces it with the one
        // the grid uses, and the delete popup notifies whichever instance is current.
        mAdapter = new ImageAdapter(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                showAttachment(position);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                onShowContextMenu(position,view);
                return true;
            }
        });
        // Loading runs off the main thread, so the grid stays empty and adapter-less until
        // onPostExecute.
        AttachmentUpdater attachmentUpdater = new AttachmentUpdater();
        attachmentUpdater.execute();

    }

    void showAttachment(int position){
        // The pager receives the whole list and the tapped index, so both must come from the same
        // list state.
        Intent intent = new Intent(this, AttachmentpagerActivity.class);
        intent.putExtra("position",position);
        intent.putExtra("attachments",mAttachments);
        startActivity(intent);
    }

    @Override
    public void finish() {
        // Until onPostExecute gives the grid its adapter the list is still being filled and the
        // user has removed nothing.
        if(gridView.getAdapter() != null && mInitialAttachmentsSize != mAttachments.size()){
            getIntent().putExtra("isChanged",true);
        }else{
            getIntent().putExtra("isChanged",false);
        }
        // The list is returned whether or not it changed, so the caller always gets the current
        // entries.
        getIntent().putStringArrayListExtra("attachments", mAttachments);
        // 120 is the result code the caller receives together with the isChanged and attachments
        // extras.
        setResult(120, getIntent());
        super.finish();
    }

    class AttachmentUpdater extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DiaryStore diaryStore = new DiaryStore(AttachmentActivity.this);
            String attachments = diaryStore.getAttachment(mPageNumber, mBookId);
            // Utils.getAttachments turns the stored string into entries, each either a full path
            // or a bare file name.
            mAttachments.addAll(Utils.getAttachments(attachments));
            mDrawing = diaryStore.getPageDrawingFile(mPageNumber,mBookId );
            Utils.Log("Book : "+mBookId+" Page number : "+mPageNumber);
            Utils.Log("Attachments : "+attachments);
            Utils.Log("Drawing : "+mDrawing);

            // Runs on the background thread and may replace mAttachments, copy files and write to
            // DiaryStore before the UI sees the list.
            validateAttachments();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // While mPaused is set the grid gets no adapter, so finish() later reports no change.
            if(!mPaused){
                mAdapter = new ImageAdapter(AttachmentActivity.this);
               gridView.setAdapter(mAdapter);
                if(mAttachments.size() >0){
                    mInitialAttachmentsSize = mAttachments.size();
                    Toast.makeText(AttachmentActivity.this, "Press & Hold on an attachment to delete", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.no_attachments_text).setVisibility(View.GONE);
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Normalises mAttachments and the stored values. It first drops duplicates, then takes one of
     * two branches: it copies files into mAttachmentFolder only when WRITE_EXTERNAL_STORAGE is
     * granted. Example with permission: entry /sdcard/Pictures/a.jpg, no a.jpg in the folder,
     * source present. The file is copied to attachments/a.jpg, the stored string gets a.jpg and
     * the grid shows a.jpg.
     */
    void validateAttachments(){
        // The duplicate check is done first so the list is only rebuilt when needed.
        // removeDuplicates keeps each first occurrence in its original order.
        if(hasDuplicates(mAttachments)){
           mAttachments = removeDuplicates(mAttachments);
        }
        List<String> oldAttachmentsList = new ArrayList<>();
        List<String> newAttachmentsList = new ArrayList<>();
        // The iterator is taken after the possible replacement, so it walks the deduplicated list.
        Iterator<String> itr = mAttachments.iterator();

        DiaryStore diaryStore = new DiaryStore(this);

        if(hasPermissions()){
            boolean updateDb = false;
            boolean updateDrawing = false;
            ArrayList<String> attachments = new ArrayList<>();
            while (itr.hasNext()){
                String path = itr.next();
                File oldFile = new File(path);
                File newFile = new File(mAttachmentFolder, oldFile.getName());

                Utils.Log("path : "+oldFile.getAbsolutePath() +" parent : "+oldFile.getParent());

                // A file of that name already in the folder wins over the recorded path. This
                // alone does not set updateDb, so the stored string keeps the path unless another
                // entry triggers a rewrite.
                if(newFile.exists()){
                    newAttachmentsList.add(newFile.getName());
                    attachments.add(newFile.getName());
                }else{
                    if(!TextUtils.isEmpty(oldFile.getParent())){
                        if(oldFile.exists()){
                            String parent = oldFile.getParent();
                            // A file already in the folder is not copied, but its name is still
                            // recorded and updateDb set, so a full path becomes a bare name.
                            if(!TextUtils.equals(mAttachmentFolder.getAbsolutePath(), parent)){
                                // The name is free at this point (checked above), so the copy
                                // keeps oldFile's name, which is the name recorded below. The
                                // source file is kept. If the copy fails, the original path stays
                                // in the stored string, as for a missing file, and is not shown.
                                if(copyFileToInternalFolder(oldFile) == null){
                                    attachments.add(path);
                                    continue;
                                }
                                Runtime.getRuntime().totalMemory();
                                Runtime.getRuntime().freeMemory();
                            }
                            attachments.add(oldFile.getName());
                            newAttachmentsList.add(oldFile.getName());
                            updateDb = true;
                        }else{
                            Utils.Log("Source file missing");
                            attachments.add(path);
                        }

                    }else{
                        // A bare name with no file in the folder is dropped from both lists. If
                        // the string is rewritten, the entry disappears from storage.
                        Utils.Log("In Valid : "+newFile.getAbsolutePath());
                    }
                }
            }
            // The stored string is rewritten only when at least one existing source file was
            // copied or found inside the folder by full path.
            if(updateDb){
                String attachmentString = getAttachmentString(attachments);
                diaryStore.replaceAttachment(mPageNumber, mBookId, attachmentString);
            }
            // The drawing file is handled like an attachment and also appears in the grid. Unlike
            // attachments, an external source file is deleted after it is copied, and the copy's
            // name is recorded: another name when oldFile's is taken in the folder.
            if(!TextUtils.isEmpty(mDrawing)){
                File oldFile = new File(mDrawing);
                File newFile = new File(mAttachmentFolder, oldFile.getName());

                if(!TextUtils.isEmpty(oldFile.getParent())){

                    // A source that still exists is handled below.
                    if(newFile.exists() && !oldFile.exists()){
                        // The source is gone but a file with its name is in the folder, so that
                        // name is saved as the drawing below.
                        newAttachmentsList.add(oldFile.getName());
                        updateDrawing = true;
                    }
                    if(oldFile.exists()){
                        String parent = oldFile.getParent();
                        if(!TextUtils.equals(mAttachmentFolder.getAbsolutePath(), parent)){
                            // If the copy fails, the source and its stored path are kept.
                            newFile = copyFileToInternalFolder(oldFile);
                            if(newFile != null){
                                oldFile.delete();
                            }
                        }else{
                            Utils.Log("Drawing file in internal folder - nothign to move");
                        }
                        if(newFile != null){
                            newAttachmentsList.add(newFile.getName());
                            updateDrawing = true;
                        }
                    }else{
                        Utils.Log("Source drawing file missing");
                    }

                }else{
                    // A bare drawing name is shown only if its file exists in the folder, and the
                    // stored value is left as it is.
                    if(newFile.exists()){
                        Utils.Log("drawing file Valid : "+newFile.getAbsolutePath());
                        newAttachmentsList.add(newFile.getName());
                    }else{
                        Utils.Log("In Valid : "+newFile.getAbsolutePath());
                    }

                }
                // newFile is non-null here: updateDrawing is set only when newFile already exists,
                // after a successful copy, or for a source already inside the folder.
                if(updateDrawing){
                    diaryStore.savePageDrawing(mPageNumber, mBookId, newFile.getName());
                }
            }


            // The grid list is replaced by names that resolve inside mAttachmentFolder, with the
            // drawing's name included when found.
            mAttachments.clear();
            mAttachments.addAll(newAttachmentsList);

        }else{
            // Without the permission nothing is copied. Entries are only shortened to names whose
            // file already exists in the folder.
            ArrayList<String> attachments = new ArrayList<>();
            Utils.Log("No write permission...");
            boolean updateDb = false;
                while (itr.hasNext()){
                    String path = itr.next();
                    File oldFile = new File(path);
                    File newFile = new File(mAttachmentFolder, oldFile.getName());
                    // Bare names go back into the stored string unchanged, whether or not their
                    // file exists.
                    if(TextUtils.isEmpty(oldFile.getParent())){
                        attachments.add(path);
                    }else{
                        // A full path whose file name is already in the folder is stored as that
                        // name, and the string is rewritten.
                        if(newFile.exists()){
                            attachments.add(newFile.getName());
                            updateDb = true;
                        }else{
                            attachments.add(path);
                        }
                    }

                    Utils.Log("old path : "+path);
                    Utils.Log("new file exists : "+newFile.exists());
                    // The grid shows only entries whose file exists in the folder.
                    if(newFile.exists()){
                        if(newFile.exists()){
                            newAttachmentsList.add(newFile.getName());
                        }
                    }

                }
                if(updateDb){
                    String attachmentString  = getAttachmentString(attachments);
                    diaryStore.replaceAttachment(mPageNumber, mBookId, attachmentString);
                }

            mAttachments.clear();
            mAttachments.addAll(newAttachmentsList);


                if(!TextUtils.isEmpty(mDrawing)){
                    File oldDrawing = new File(mDrawing);
                    File newDrawing = new File(mAttachmentFolder, oldDrawing.getName());

                    if(!TextUtils.isEmpty(oldDrawing.getParent())){
                        if(newDrawing.exists()){
                            attachments.add(newDrawing.getName());
                            // The drawing is re-saved by name only when a file with its name is in
                            // the folder.
                            diaryStore.savePageDrawing(mPageNumber, mBookId, newDrawing.getName());
                        }else {
                            attachments.add(mDrawing);
                        }
                    }

                    // Added after the clear, so a found drawing is the last item in the grid.
                    if(newDrawing.exists()){
                        mAttachments.add(newDrawing.getName());
                    }

                }
        }

        Utils.Log("Valid files : "+newAttachmentsList.size());
    }

    /**
     * Copies the file into mAttachmentFolder; it never moves it. If the name is already taken,
     * DiaryActivity.getUniqueFileName picks the target. Returns the copy, or null after an
     * IOException, when what was written of the copy is deleted.
     */
    private File copyFileToInternalFolder(File oldFile){
        File newFile = new File(mAttachmentFolder, oldFile.getName());
        Utils.Log("parent : "+newFile.getParent());
        if(newFile.exists()){
            // The target then comes from DiaryActivity.getUniqueFileName and need not share the
            // source's name.
            newFile = DiaryActivity.getUniqueFileName(mAttachmentFolder);
        }
        // A null result means the original bytes are copied; otherwise the resized temp file is
        // copied and then deleted. In both cases EXIF data is read from the original file.
        File temp = Utils.resizeImage(oldFile, AttachmentActivity.this);
        if(temp == null){
            try {
                Utils.copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath());
                Utils.copyExif(new ExifInterface(oldFile), new ExifInterface(newFile));
                Utils.Log("copying original file");
            }catch (IOException e) {
                e.printStackTrace();
                newFile.delete();
                newFile = null;
            }
        }else{
            try {
                Utils.copyFile(temp.getAbsolutePath(), newFile.getAbsolutePath());
                Utils.copyExif(new ExifInterface(oldFile), new ExifInterface(newFile));
                temp.delete();
                Utils.Log("copying compressed file");
            }catch (IOException e) {
                e.printStackTrace();
                newFile.delete();
                newFile = null;
            }
        }
        Runtime.getRuntime().gc();
        return newFile;
    }

    /**
     * Joins entries with |, for example [a.jpg, /sd/b.jpg] gives a.jpg|/sd/b.jpg. An empty list
     * gives an empty string, and empty entries are skipped while the result is still empty.
     */
    String getAttachmentString(ArrayList<String> attachments){
        String str = "";
        for(String attachment : attachments){
            if(str.equals("")){
                str = attachment;
            }else{
                str = str+"|"+attachment;
            }
        }
        return str;
    }

    /**
     * Compares every pair and returns at the first match; TextUtils.equals also counts two nulls
     * as equal. An empty or single-item list gives false.
     */
    boolean hasDuplicates(ArrayList<String> attachments){
        int i,j;
        for(i=0; i < attachments.size(); i++){
            for(j=i+1; j < attachments.size(); j++){
                if(TextUtils.equals(attachments.get(i), attachments.get(j))){
                    return true;
                }
            }
        }
        return false;
    }

    ArrayList<String> removeDuplicates(ArrayList<String> list){
        // Create a new ArrayList
        ArrayList<String> newList = new ArrayList<String>();
        Set<String> seen = new HashSet<>();

        // Traverse through the first list
        for (String element : list) {

            // If this element has not been seen yet
            // then add it
            if (!seen.contains(element)) {

                newList.add(element);
                seen.add(element);
            }
        }
        // return the new list
        return newList;
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. The result picks the copying or the non-copying
     * branch of validateAttachments.
     */
    private boolean hasPermissions() {
        if (ContextCompat.checkSelfPermission(this ,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //granted
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads mAttachments directly on each call, so notifyDataSetChanged is enough after an edit.
     * getItem and getItemId return fixed values because the click handlers work from the position
     * alone.
     */
    public class ImageAdapter extends BaseAdapter {
        Context mContext;
        ImageAdapter(Context context){
            mContext = context;
        }

        @Override
        public int getCount() {
            return mAttachments.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Recycled item views are reused; a new one is inflated only when none is passed
                // in.
                view = getLayoutInflater().inflate(R.layout.attachment_grid_item, null);
            }

            ImageView imageView = view.findViewById(R.id.attachment_item);

            // Each entry is resolved as a name inside mAttachmentFolder, which holds once
            // validation has reduced the list to names.
            File file = new File(mAttachmentFolder, mAttachments.get(i));
            Log.d("DiaryActivity","PATH: "+file.getAbsolutePath());

            // Glide first shows a thumbnail at 0.1 of full size, then loads the full image into
            // the item.
            Glide.with(AttachmentActivity.this).load("file://"+file).thumbnail(0.1f).into(imageView);

            return view;
        }
    }

    /**
     * The delete action removes the entry only from mAttachments. Files on disk and DiaryStore are
     * not touched here, and finish() reports the removal through isChanged.
     */
    private void onShowContextMenu(final int position, View view) {
        PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() != R.id.popup_delete) {
                    return false;
                }
                // Removes by the index captured when the popup opened, then refreshes the grid
                // through the current adapter.
                mAttachments.remove(position);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });

        popup.inflate(R.menu.attachment_pop_up);

        popup.show();
    }
}
