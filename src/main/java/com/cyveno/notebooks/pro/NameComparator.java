/*
 * Sorts books by title from A to Z, ignoring case; a null book or an empty title counts as equal
 * to anything.
 */
package com.cyveno.notebooks.pro;

import android.text.TextUtils;

import java.util.Comparator;

public class NameComparator implements Comparator<Book> {

	@Override
	public int compare(Book one, Book another) {
		if(one!=null&&another!=null){
			if(!TextUtils.isEmpty(one.mTitle)&&!TextUtils.isEmpty(another.mTitle)){
				return one.mTitle.compareToIgnoreCase(another.mTitle);
			}
		}
		return 0;
	}

}
