/*
 * Builds a ColorStateList for list items: red when selected, magenta when pressed, and otherwise
 * one of eleven resource colors chosen by the value AppPrefs.incrementCounter returns.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.pelridex.albums.R;

public final class ItemColorStates {

    public static ColorStateList createColorStates(Context context) {

        // The index nColor-1 requires nColor from 1 to 11; any other value throws
        // ArrayIndexOutOfBoundsException.
        int nColor = AppPrefs.incrementCounter("current_color", 11);

        // ColorStateList takes the first matching state set, and the empty set matches everything,
        // so it comes last, after selected and pressed.
        int [][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[] { android.R.attr.state_pressed},
                new int[] {}
        };

        int[] colorsList = {
                R.color.item_color1,
                R.color.item_color2,
                R.color.item_color3,
                R.color.item_color4,
                R.color.item_color5,
                R.color.item_color6,
                R.color.item_color7,
                R.color.item_color8,
                R.color.item_color9,
                R.color.item_color10,
                R.color.item_color11};
        int defaultColor = ContextCompat.getColor(context, colorsList[nColor-1]);

        // Colors line up by position with states: selected, pressed, then default.
        int[] colors = new int[]{Color.RED, Color.MAGENTA, defaultColor};

        return new ColorStateList(states, colors);
    }

}
