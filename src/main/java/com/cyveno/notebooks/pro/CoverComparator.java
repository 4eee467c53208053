/*
 * Orders books by cover id, ascending; when either book is null the pair counts as equal.
 */
package com.cyveno.notebooks.pro;

import java.util.Comparator;

public class CoverComparator implements Comparator<Book> {

    @Override
    public int compare(Book o1, Book o2) {
        if(o1 != null && o2 != null){
            if(o1.mCoverID > o2.mCoverID)
                return 1;
            else if(o1.mCoverID < o2.mCoverID)
                return -1;
            else
                return 0;

        }
        return 0;
    }
}
