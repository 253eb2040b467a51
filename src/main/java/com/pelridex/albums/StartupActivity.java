/*
 * onCreate builds the tab pager and hides or shows the overlay container as lists are pushed and
 * popped. It then registers the local-broadcast receiver, which onDestroy unregisters. Only on a
 * fresh start does it select the feed tab, start the three services and the ad managers, and act
 * on the launch intent. Lists from the menu and from notification actions go through showList onto
 * the fragment back stack. The back-stack listener keeps the container's visibility and the title
 * in step with that stack.
 */
package com.pelridex.albums;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.pelridex.albums.ads.InterstitialAdManager;
import com.pelridex.albums.ads.NativeAdsLoader;
import com.pelridex.albums.ads.StickersInterstitialAdManager;
import com.pelridex.albums.fragment.ItemsFragment;
import com.pelridex.albums.fragment.StickersFragment;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;
import com.pelridex.albums.util.ToastUtil;
import com.pelridex.albums.views.CustomTabLayout;
import com.pelridex.albums.wrk.UpdateNowWorker;

/**
 * The main screen: five tabs (stickers, top, new, categories, random feed), lists opened on top of
 * them in R.id.container, the banner, and the menu_default actions. Started with ACTION_PICK or
 * ACTION_GET_CONTENT it is an image picker: the image cards then show their pick button.
 */
public class StartupActivity extends AppCompatActivity {

    /**
     * Holds the five tab fragments; onCreate and handleAction switch its page by index.
     */
    ViewPager pager;
    /**
     * Overlay for lists opened by showList; visible only while the back stack has entries.
     */
    View container;

    /**
     * Toolbar title from the lists, and the answer of an "update now" request.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is on the left, so an intent with no action falls through every branch
            // instead of throwing.
            if ("APP_TITLE_CHANGE".equals(intent.getAction())) {
                setTitle(intent.getStringExtra("TITLE"));
            } else if ("UPDATE_SUCCESS".equals(intent.getAction())) {
                // new_images_added takes one integer; a broadcast without images_count shows 0.
                ToastUtil.showDefaultToast(String.format(getString(R.string.new_images_added),
                        intent.getIntExtra("images_count", 0)));
            } else if ("NO_UPDATE".equals(intent.getAction())) {
                ToastUtil.showNormalToast(getString(R.string.no_update));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        pager = findViewById(R.id.pager);
        container = findViewById(R.id.container);
        // With this behaviour, off-screen tabs stay at STARTED and only the visible tab's fragment
        // is resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // Must match the cases of getItem and the tab icons; position 4 is served by the
                // default branch.
                return 5;
            }

            // Same order as the icons of CustomTabLayout.
            @Override
            public Fragment getItem(int position) {
                // Positions map to list types as 1 → 11, 2 → 3, 3 → 1, and 4 → 2 through the
                // default branch; position 0 is the stickers fragment.
                switch (position) {
                    case 0:
                        return StickersFragment.newInstance("");
                    case 1:
                        return ItemsFragment.newInstance(11, "");
                    case 2:
                        return ItemsFragment.newInstance(3, "");
                    case 3:
                        return ItemsFragment.newInstance(1, "");
                    default:
                        return ItemsFragment.newInstance(2, "");
                }
            }
        });
        ((CustomTabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // A list opened on top of the tabs hides them until it is closed again.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means every list opened over the tabs has been popped, so the app
                // title returns.
                boolean open = fragmentManager.getBackStackEntryCount() > 0;
                container.setVisibility(open ? View.VISIBLE : View.GONE);
                if (!open) {
                    setTitle(R.string.app_name);
                }
            }
        });

        // Each action handled in onReceive must be added here, or its broadcasts never reach the
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("APP_TITLE_CHANGE");
        filter.addAction("UPDATE_SUCCESS");
        filter.addAction("NO_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Skipped on recreation, so a rotation neither restarts the services and ads nor shows the
        // notification dialog or list a second time.
        if (savedInstanceState == null) {
            // Opens on the random-feed tab.
            pager.setCurrentItem(4);
            startService(new Intent(this, AppStartupService.class));
            startService(new Intent(this, AppNetService.class));
            startService(new Intent(this, AppUpdateService.class));
            NativeAdsLoader.getInstance().start(this);
            InterstitialAdManager.getInstance().init(this);
            StickersInterstitialAdManager.getInstance().init(this);
            // Runs after the pager is set up, because ACTION_SHOW_NEW changes its page.
            handleAction(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver is a field so both calls use the
        // same instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The notification actions passed on by SplashActivity.
     */
    private void handleAction(Intent intent) {
        String action = intent.getAction();
        if ("ACTION_VIEW_MESSAGE".equals(action)) {
            // The pushed title and text in a dialog; OK has no listener and only dismisses it.
            new AlertDialog.Builder(this)
                    .setTitle(intent.getStringExtra(Intent.EXTRA_TITLE))
                    .setMessage(intent.getStringExtra(Intent.EXTRA_TEXT))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if ("ACTION_SHOW_NEW".equals(action)) {
            // Index 2 is the new-images tab.
            pager.setCurrentItem(2);
        } else if ("ACTION_SHOW_CATEGORY".equals(action)) {
            // List type 4 for the category id taken from the extra, shown over the tabs.
            showList(ItemsFragment.newInstance(4, intent.getStringExtra("cat_id")));
        }
    }

    /**
     * Opens a list over the tabs; Back closes it.
     */
    void showList(Fragment fragment) {
        // Each list gets a fresh tag and a back-stack entry; Back pops it, and the listener then
        // hides the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, AppPrefs.nextFragmentTag())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class).putExtra("stype", 1));
        } else if (id == R.id.action_favorites) {
            showList(ItemsFragment.newInstance(7, ""));
        } else if (id == R.id.action_my_stickers) {
            StickersFragment stickers = StickersFragment.newInstance("");
            // Relies on newInstance having set the arguments; type 8 is written before the commit,
            // so the fragment reads it when created.
            stickers.getArguments().putInt(Constants.PrefKeys.listType, 8);
            showList(stickers);
        } else if (id == R.id.action_gifs) {
            showList(ItemsFragment.newInstance(5, ""));
        } else if (id == R.id.action_update) {
            // The outcome comes back later as the UPDATE_SUCCESS or NO_UPDATE broadcast handled by
            // the receiver.
            UpdateNowWorker.enqueueUpdateNow();
        } else if (id == R.id.action_choose_cats) {
            startActivity(new Intent(this, SetupActivity.class).putExtra(Constants.PrefKeys.setupMode, 0));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every branch above is handled and returns true; other items go to the superclass.
        return true;
    }

    /**
     * "Contact us" of the rating card: a mail to the contact address with the device details.
     */
    public void onSupportUsAction() {
        // The stored contact_us_email preference wins over the string resource; SENDTO with a
        // mailto Uri targets mail apps only.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                + AppPrefs.getString("contact_us_email", getString(R.string.contact_us_email))));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, AppPrefs.buildDeviceInfo());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second entry point to the same mail action.
     */
    public void onSupportUsSelected() {
        onSupportUsAction();
    }
}
