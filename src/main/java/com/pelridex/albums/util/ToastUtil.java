/*
 * Shows long-duration toasts centered on screen, using the toast_item layout with its title set in
 * the font2.otf asset font. Style 1 swaps in the card_red background; any other value keeps the
 * layout's own background. The shared static context must be set through setContext before any
 * toast is shown.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelridex.albums.R;

public final class ToastUtil {

    private static Context context;
    public static void setContext(Context context) {
        ToastUtil.context = context;
    }

    /**
     * Same steps as showToastWithStyle, but the font is loaded inside the try, so a missing asset
     * is caught here rather than thrown to the caller.
     */
    public static void showStyledToast(String message, int style) {

        try {
            Typeface font1 = Typeface.createFromAsset(context.getAssets(), "fonts/font2.otf");

            Toast nToast = Toast.makeText(context, message,Toast.LENGTH_LONG);
            View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_item, null);


            TextView title = root.findViewById(R.id.item_title);
            title.setTypeface(font1);
            title.setText(message);


            nToast.setGravity(Gravity.CENTER, 0, 0);


            if (style == 1) {
                // setBackground needs API 16; below that, style 1 keeps the layout's own
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    root.setBackground(ContextCompat.getDrawable(context, R.drawable.card_red));
                }
            }

            nToast.setView(root);
            nToast.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * An enum with no constants, used only as a holder for style numbers.
     */
    public enum ToastStyle {
        ;

        /**
         * Not final, so the style showDefaultToast uses can be changed at runtime; it starts at 2,
         * which keeps the plain background.
         */
        public static int defaultStyle = 2;

        /**
         * Plain (not red) style for notices that are not errors.
         */
        public static final int SOFT_MAINTENANCE = 2;
    }

    public static void showToast(String message, int style) {

        showToastWithStyle(message, style);
    }

    /**
     * Passes style 1, so this toast gets the red card background.
     */
    public static void showNormalToast(String message) {
        showToastWithStyle(message, 1);
    }

    public static void showDefaultToast(String message) {
        showToastWithStyle(message, ToastStyle.defaultStyle);
    }

    public static void showToastWithStyle(String message, int style) {
        // Loaded before the try, so a failure here propagates to the caller, unlike failures in
        // the rest of the method.
        Typeface font1 = Typeface.createFromAsset(context.getAssets(), "fonts/font2.otf");
        try {
            Toast nToast = Toast.makeText(context, message,Toast.LENGTH_LONG);
            View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_item, null);

            TextView title = root.findViewById(R.id.item_title);
            title.setTypeface(font1);
            title.setText(message);
            
            nToast.setGravity(Gravity.CENTER, 0, 0);


            if (style == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    root.setBackground(ContextCompat.getDrawable(context, R.drawable.card_red));
                } 
            }

            nToast.setView(root);
            nToast.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


}
