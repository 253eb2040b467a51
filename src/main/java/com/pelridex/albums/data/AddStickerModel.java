/*
 * Row item holding a picked image's bitmap and Uri: setBitmap stores both together, and isShow_add
 * reports true until a non-null bitmap has been stored.
 */
package com.pelridex.albums.data;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

public class AddStickerModel implements RecyclerItem {
    public Uri path;
    Bitmap bitmap = null;
    boolean show_add = true;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap, Uri uri) {
        this.bitmap = bitmap;
        this.path = uri;
    }

    public boolean isShow_add() {
        return bitmap == null;
    }

    public void setShow_add(boolean show_add) {
        this.show_add = show_add;
    }

    @Override
    public List<Integer> getGenreIds() {
        return null;
    }
}
