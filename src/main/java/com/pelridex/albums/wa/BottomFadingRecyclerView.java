/*
 * A RecyclerView whose top fading-edge strength is fixed at zero, leaving the bottom strength to
 * the superclass; its constructors pass straight through.
 */
package com.pelridex.albums.wa;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class BottomFadingRecyclerView extends RecyclerView {
    public BottomFadingRecyclerView(Context context) {
        super(context);
    }

    public BottomFadingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomFadingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Only the bottom edge fades
    @Override
    protected float getTopFadingEdgeStrength() {
        return 0.0f;
    }
}
