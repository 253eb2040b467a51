/*
 * Rebuilds the tab strip that the base TabLayout creates for a ViewPager. Each tab gets a custom
 * view inflated from new_tab, with an icon chosen by position and a line view. Icon tint follows a
 * ColorStateList keyed on the focused, selected and pressed states. In debug builds each tab takes
 * its own entry from a color table; otherwise every tab uses colorPrimary. The base setup runs
 * first, so the pager link and the default tabs exist before those tabs are swapped out.
 */
package com.pelridex.albums.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.R;

public class CustomTabLayout extends TabLayout {

    /**
     * Kept from the constructor for the asset and color lookups in setupWithViewPager.
     */
    private final Context context;

    /**
     * The two-argument form is the one used when the view is inflated from XML.
     */
    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        // The superclass call must come first: it links the pager and creates default tabs, which
        // the code below removes and replaces.
        super.setupWithViewPager(viewPager);

        Typeface fontNormal = Typeface.createFromAsset(context.getAssets(), "fonts/font2.otf");

        // Tabs are rebuilt only when createFromAsset hands back a typeface; otherwise the default
        // tabs from the base call stay as they are.
        if(fontNormal != null) {
            // Clears the default tabs so the custom ones below aren't appended after them.
            removeAllTabs();

            PagerAdapter pagerAdapter = viewPager.getAdapter();


            // Per-position colors for the debug path; tab i reads color[i], so tab 2 gets
            // tab_color3.
            int[] color = {
                    ContextCompat.getColor(context, R.color.tab_color1),
                    ContextCompat.getColor(context, R.color.tab_color2),
                    ContextCompat.getColor(context, R.color.tab_color3),
                    ContextCompat.getColor(context, R.color.tab_color4),
                    ContextCompat.getColor(context, R.color.tab_color5),
                    ContextCompat.getColor(context, R.color.tab_color5)
            };

            // Every tab gets a custom view: an icon tinted by selection state plus a colored line
            int tabCount = pagerAdapter.getCount();
            // One tab per adapter page, added in page order, so each tab's position matches its
            // pager position.
            for (int i = 0; i < tabCount; i++) {

                TabLayout.Tab tab = newTab();
                // Passing this as parent supplies layout params, and false keeps the view
                // unattached; the tab takes it via setCustomView.
                ConstraintLayout item = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.new_tab, this, false);
                ImageView tabIcon = item.findViewById(R.id.tab_icon);

                // Positions 0 to 4 have fixed icons; any later position keeps whatever icon
                // new_tab declares.
                switch (i) {

                    case 0:
                        tabIcon.setImageResource(R.drawable.emoticon_wink);
                        break;

                    case 1:
                        tabIcon.setImageResource(R.drawable.ic_star);
                        break;

                    case 2:
                        tabIcon.setImageResource(R.drawable.ic_new);
                        break;

                    case 3:
                        tabIcon.setImageResource(R.drawable.folder_multiple_image);
                        break;

                    case 4:
                        tabIcon.setImageResource(R.drawable.home_outline);
                        break;

                }


                // Only the last tab shows its line view; on every other tab the line keeps the
                // visibility set in new_tab.
                if (i == pagerAdapter.getCount() - 1) {
                    item.findViewById(R.id.tab_line).setVisibility(View.VISIBLE);
                }

                if (AppFlags.IS_DEBUG) {
                    // Rows are matched top to bottom and the first match wins. The pressed row
                    // matches any pressed state, and the other four rows cover each
                    // focused/selected pair when not pressed, so every state maps to a color.
                    // Example: an unfocused, selected tab skips rows 1 and 2 and takes row 3,
                    // color[i]. A focused, selected tab takes app_color21.
                    ColorStateList csl = new ColorStateList(new int[][]{
                            new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},  // unfocused and unselected and not pressed
                            new int[]{android.R.attr.state_pressed},  // pressed
                            new int[]{-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed},  // unfocused and selected and not pressed
                            new int[]{android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, // focused and unselected and not pressed
                            new int[]{android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed}  // focused and selected and not pressed
                    }, new int[]{
                            ContextCompat.getColor(getContext(), R.color.app_color21),  // unfocused and unselected
                            color[i],  // pressed
                            color[i],  // unfocused but selected
                            ContextCompat.getColor(getContext(), R.color.app_color21),  // focused and unselected
                            ContextCompat.getColor(getContext(), R.color.app_color21)  // focused and selected
                    });
                    // The line uses the same per-tab color as the selected icon.
                    item.findViewById(R.id.tab_line).setBackgroundColor(color[i]);
                    ImageViewCompat.setImageTintList(tabIcon, csl);
                }
                else {
                    // Same state rows as the debug list, with colorPrimary in place of the per-tab
                    // color.
                    ColorStateList csl = new ColorStateList(new int[][]{
                            new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},  // unfocused and unselected and not pressed
                            new int[]{android.R.attr.state_pressed},  // pressed
                            new int[]{-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed},  // unfocused and selected and not pressed
                            new int[]{android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},  // focused and unselected and not pressed
                            new int[]{android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed}  // focused and selected and not pressed
                    }, new int[]{
                            ContextCompat.getColor(getContext(), R.color.app_color21),  // unfocused and unselected
                            ContextCompat.getColor(getContext(), R.color.colorPrimary),  // pressed
                            ContextCompat.getColor(getContext(), R.color.colorPrimary),  // unfocused but selected
                            ContextCompat.getColor(getContext(), R.color.app_color21),  // focused and unselected
                            ContextCompat.getColor(getContext(), R.color.app_color21)  // focused and selected
                    });
                    item.findViewById(R.id.tab_line).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ImageViewCompat.setImageTintList(tabIcon, csl);

                }
                tab.setCustomView(item);
               // addTab appends at the end, so the loop order fixes each tab's position.
               addTab(tab);
            }
        }

    }
}
