/*
 * Manages a photo attachment on a page: a small clip icon, a large clip panel with replace, view
 * and delete options, and a holder whose children are the attachments. toggleLargeClip switches
 * between the large panel and the small clip. The panel opens only when a tap listener is set, and
 * that listener hears onPhotoOptionsShown first. Each option click tells the listener, if any, and
 * then toggles, closing the panel and bringing the small clip back.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PagePhotoLayout extends RelativeLayout implements View.OnClickListener {

  private PhotoTapListener tapListener;

  public PagePhotoLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Sets a new click listener on the large panel on every call, replacing the previous one. If the
   * panel is hidden and no tap listener is set, nothing changes on screen.
   */
  final void toggleLargeClip() {

    final RelativeLayout view = findViewById(R.id.diary_page_image_clip_large);

    view.setOnClickListener(new ClipLargeClickListener(this, view));

    if (view.getVisibility() == View.VISIBLE) {
      view.setVisibility(View.GONE);
      showSmallClip();
    } else if (tapListener != null) {
      tapListener.onPhotoOptionsShown();
      view.setVisibility(View.VISIBLE);
      showPhotoOptions();
    }
  }

  private void showPhotoOptions() {

    RelativeLayout optionsLayout = findViewById(R.id.diary_photo_options);

    // The options layout takes clicks too, but onClick has no case for its id, so a tap on its
    // background does nothing.
    optionsLayout.setOnClickListener(this);

    optionsLayout.setVisibility(View.VISIBLE);

    findViewById(R.id.diary_replace_photo).setOnClickListener(this);

    findViewById(R.id.diary_view_photo).setOnClickListener(this);

    findViewById(R.id.diary_delete_photo).setOnClickListener(this);

  }

  public void removeAttachment() {

    final RelativeLayout attachment = findViewById(R.id.diary_page_attachment_holder);

    if (attachment.getChildCount() > 0) {
      // Only the last child is removed; an empty holder is left as it is.
      attachment.removeViewAt(attachment.getChildCount() - 1);
    }
  }

  public boolean hasAttachment() {

    boolean hasAttachment = false;

    final RelativeLayout attachment = findViewById(R.id.diary_page_attachment_holder);

    // Any child at all counts as an attachment.
    if (attachment.getChildCount() != 0) {
      hasAttachment = true;
    }

    return hasAttachment;

  }

  public void showSmallClip() {

    final ImageView smallClip = findViewById(R.id.diary_page_image_clip_small);

    smallClip.setVisibility(View.VISIBLE);

    // A new listener is built with this clip on every call.
    smallClip.setOnClickListener(new ClipSmallClickListener(this, smallClip));
  }

  public void hideSmallClip() {
    final ImageView v = findViewById(R.id.diary_page_image_clip_small);
    v.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.diary_replace_photo:
        if (tapListener != null) {
          tapListener.onReplacePhoto();
        }
        // The tap listener hears the choice before the panel is toggled.
        toggleLargeClip();
        break;

      case R.id.diary_view_photo:
        if (tapListener != null) {
          tapListener.onViewPhoto();
        }
        toggleLargeClip();
        break;

      case R.id.diary_delete_photo:
        if (tapListener != null) {
          tapListener.onDeletePhoto();
        }
        toggleLargeClip();
        break;
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  public void setOnTapListener(PhotoTapListener tapListener) {
    this.tapListener = tapListener;
  }
}
