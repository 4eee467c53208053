/*
 * Shared constants for page styles, message codes and style types, plus two helpers. One shortens
 * text with an ellipsis, and the other maps a numeric font id to a typeface loaded from the app's
 * assets.
 */
package com.cyveno.notebooks.pro;

import android.content.Context;
import android.graphics.Typeface;

public class Constants {
    public static final int PAGE_STYLE_LINES = 1;
    public static final int PAGE_STYLE_NO_LINES = 2;

    public static final int MSG_PAGE_DELETED = 12;
    public static final int MSG_PAGE_UPDATED = 13;

    public static boolean SHOW_INTERSTITIAL_AD = true;

    public static final int STYLE_TYPE_TEXT = 1;
    public static final int STYLE_TYPE_COLOR = 2;
    public static final int STYLE_TYPE_BG_COLOR = 3;

    public static final String DRAWING_CACHE_DIR = "notebook";


    /**
     * Cuts content to length characters and appends "...", so "notebook" with length 4 gives
     * "note..."; text of length or fewer characters is returned as is, and content must not be
     * null.
     */
    public static String trimString(String content, int length){
        if(content.length() > length)
            content = content.substring(0, length) + "...";

        return content;
    }

    /**
     * Ids 1 to 12 each load one bundled font file from assets, anew on every call; any other id,
     * including 0, returns Typeface.DEFAULT. Book.mFontID defaults to 1, the Roboto Light file.
     */
    public static Typeface getFontTypeface(Context context, int id){
        Typeface tf = Typeface.DEFAULT;
        switch (id){
            case 1:
                tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
                break;
            case 2:
                tf = Typeface.createFromAsset(context.getAssets(), "times.ttf");
                break;
            case 3:
                tf = Typeface.createFromAsset(context.getAssets(), "ComicRelief.ttf");
                break;
            case 4:
                tf = Typeface.createFromAsset(context.getAssets(), "Blokletters-Balpen.ttf");
                break;
            case 5:
                tf = Typeface.createFromAsset(context.getAssets(), "Architects Daughter.ttf");
                break;
            case 6:
                tf = Typeface.createFromAsset(context.getAssets(), "Pacifico.ttf");
                break;
            case 7:
                tf = Typeface.createFromAsset(context.getAssets(), "ShortStack-Regular.otf");
                break;
            case 8:
                tf = Typeface.createFromAsset(context.getAssets(), "Lintel-Regular.otf");
                break;
            case 9:
                tf = Typeface.createFromAsset(context.getAssets(), "NotoSans-Regular.ttf");
                break;
            case 10:
                tf = Typeface.createFromAsset(context.getAssets(), "NotoSerif-Regular.ttf");
                break;
            case 11:
                tf = Typeface.createFromAsset(context.getAssets(), "Belligerent.ttf");
                break;
            case 12:
                tf = Typeface.createFromAsset(context.getAssets(), "AlexBrush-Regular.ttf");
        }

        return tf;
    }
}
