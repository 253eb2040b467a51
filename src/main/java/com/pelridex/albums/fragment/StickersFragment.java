/*
 * Shows a RecyclerView of sticker packs chosen by the list type argument. Types 3 and 11 fetch
 * server lists, and type 8 reads personal packs from storage. Every result goes through addItems
 * into the shared items list that HomeListAdapter renders. The adapter's load-more callback calls
 * reload again, which sends the last pack's identifier as the id of the next request. Clicking a
 * downloadable pack runs PackDownloadTask, which saves the zip to a cache file, unzips it into the
 * pack folder and updates the row's status.
 */
package com.pelridex.albums.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.R;
import com.pelridex.albums.StartupActivity;
import com.pelridex.albums.adapter.HomeListAdapter;
import com.pelridex.albums.ads.StickersInterstitialAdManager;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.callbacks.LoadMoreListener;
import com.pelridex.albums.network.HttpClient;
import com.pelridex.albums.data.LoadMoreModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.StickerPack;
import com.pelridex.albums.data.StickersPackModel;
import com.pelridex.albums.data.SupportUsModel;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.StickerPackParser;
import com.pelridex.albums.util.Constants;
import com.pelridex.albums.util.ToastUtil;
import com.pelridex.albums.util.Unzipper;
import com.pelridex.albums.wa.AddStickerPackActivity;
import com.pelridex.albums.wa.BaseActivity;
import com.pelridex.albums.wa.ContentFileParser;
import com.pelridex.albums.wa.StickerPackDetailsActivity;
import com.pelridex.albums.wa.StickerPackLoader;
import com.pelridex.albums.wa.StickerPackValidator;
import com.pelridex.albums.wa.StickersMakerActivity;
import com.pelridex.albums.wa.WhitelistCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself in onCreate as the adapter's click listener and load-more listener, so every
 * row click and page request comes back to the methods below.
 */
public class StickersFragment extends Fragment implements ItemClickListener, LoadMoreListener {

    public static final String TAG = "d";

    RecyclerView recyclerView;
    ProgressBar loadingBar;
    /**
     * Created in onCreate before any view exists, so the first load can fill items before
     * onCreateView attaches the adapter to the RecyclerView.
     */
    HomeListAdapter adapter;
    TextView emptyText;
    SwipeRefreshLayout swipeRefresh;

    /**
     * The list type from the arguments. It selects the loader in reload, the menu, whether a
     * load-more row is appended, which broadcasts are received, whether pull-to-refresh works, and
     * whether download-complete events are handled.
     */
    int category;
    int loadCount;

    private String title;
    private String subtitle;

    private FirebaseAnalytics analytics;

    /**
     * Replaced by a new StickerBroadcastReceiver on every onStart. onStop must unregister this
     * same instance.
     */
    private BroadcastReceiver statusReceiver;

    /**
     * Built by the first PackDownloadTask that runs while the fragment is active, then reused by
     * later downloads.
     */
    AlertDialog progressDialog;

    /*
     *  This Variable Holds Items List which are Loaded on Recycler View
     * */
    List<RecyclerItem> items = new ArrayList<>();
    private String query = "";
    /**
     * The row whose details screen was opened with request code 200. onActivityResult reads it to
     * update that row; -1 means no row.
     */
    private int pendingPosition = -1;
    /**
     * The no-argument Handler binds to the thread that creates the fragment, the main thread, so
     * resetFlagRunnable touches the adapter there.
     */
    Handler handler = new Handler();
    /**
     * Clears the adapter's loadingMore flag. addItems schedules it 1500 ms after each non-empty
     * batch.
     */
    Runnable resetFlagRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.loadingMore = false;
            }
        }
    };
    private int pageOffset = 0;
    private int maxWidth = 1024;
    private int maxHeight = 768;
    private boolean canLoadMore = true;

    /**
     * Always sets list type 11, so fragments made here load the server list of type "i". catId is
     * stored under its key and later read back as the title.
     */
    public static StickersFragment newInstance(String catId) {
        StickersFragment fragment = new StickersFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.PrefKeys.listType, 11);
        args.putString(Constants.PrefKeys.catId, catId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles the return from StickerPackDetailsActivity. Any result other than cancelled sets the
     * pending row to status 3. A cancelled result either reports a validation error, which
     * full-app builds alone show as a toast and dialog, or shows the pack-not-added dialog when no
     * data came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // If pendingPosition is -1 or past the end, items.get throws and the catch only
                // logs it, so pendingPosition keeps its value.
                int position = pendingPosition;
                try {
                    if (items.get(position) instanceof StickersPackModel) {
                        updatePackStatus(position, 3);
                        pendingPosition = -1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                pendingPosition = -1;
                if (data != null) {
                    String error = data.getStringExtra("validation_error");
                    if (error != null) {
                        // Builds that are not the full app drop the validation error without
                        // logging or showing it.
                        if (!AppFlags.isFullApp) {
                            return;
                        }
                        AppLogger.log(error);
                        ToastUtil.showNormalToast(error);
                        DialogFragment messageDialogFragment = BaseActivity.MessageDialogFragment.newInstance(R.string.title_validation_error, error);
                        messageDialogFragment.show(getActivity().getSupportFragmentManager(), "validation error");
                    }
                } else {
                    if (isFragmentActive()) {
                        AddStickerPackActivity.StickerPackNotAddedMessageFragment fragment = new AddStickerPackActivity.StickerPackNotAddedMessageFragment();
                        fragment.show(getActivity().getSupportFragmentManager(), "sticker_pack_not_added");
                    }
                }
            }
        }
    }

    /**
     * Polls every 100 ms and hides the spinner once items exist. If the list is still empty it
     * stops without rescheduling, so an empty result leaves the spinner to StickersHideProgressRunnable or
     * the empty text.
     */
    public final void hideLoadingWhenReady() {
        if (loadingBar != null) {
            // Posted on the spinner, so the check runs 100 ms later on the main thread and sees
            // any rows added in the meantime. With an empty list the check does nothing and ends.
            loadingBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (items.size() > 0) {
                        if (loadingBar.getVisibility() == View.VISIBLE) {
                            loadingBar.setVisibility(View.GONE);
                        } else {
                            hideLoadingWhenReady();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Inflates the list screen and attaches the adapter already made in onCreate. The pull gesture
     * empties the list and loads again from the first page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stickers_items, container, false);

        recyclerView = view.findViewById(R.id.items_list);
        loadingBar = view.findViewById(R.id.loading_item);
        emptyText = view.findViewById(R.id.items_text);

        // A one-column GridLayoutManager, held in a LinearLayoutManager variable because
        // GridLayoutManager extends it.
        LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);


        recyclerView.setLayoutManager(layoutManager);

        // Set right after the layout manager is attached.
        layoutManager.setRecycleChildrenOnDetach(true);

        recyclerView.setAdapter(adapter);

        swipeRefresh = view.findViewById(R.id.swipeContainer);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same reset as refreshList, but it runs directly because the refresh listener is
                // already called on the main thread.
                loadCount = 0;

                // The removal is announced with the size read before clear empties the list, so
                // the count covers every old row.
                adapter.notifyItemRangeRemoved(0, items.size());
                items.clear();

                if (loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                reload();


                // reload only starts an asynchronous load, so the swipe indicator stops at once
                // and the loading bar shows the wait instead.
                swipeRefresh.setRefreshing(false);

            }
        });

        hideLoadingWhenReady();


        // Type 12 lists have pull-to-refresh turned off.
        if (category == 12) {
            swipeRefresh.setEnabled(false);
        }

        AnalyticsTracker.trackScreen("Stickers");
        // The add button opens StickersMakerActivity, and does nothing once the fragment is
        // detached or its activity is finishing.
        view.findViewById(R.id.add_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFragmentActive()) {
                    return;
                }
                Intent intent = new Intent(getContext(), StickersMakerActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Unregisters only while an activity is attached. It pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every list listens for ACTION_STICKERS_READY, which reloads and appends. Type 8 and type
        // 1 lists also get the action that makes the receiver clear and refresh the list, and type
        // 7 lists get ACTION_UPDATE_FAV_LIST_ITEM.
        if (getActivity() != null) {
            statusReceiver = new StickerBroadcastReceiver(this);

            IntentFilter intentFilter = new IntentFilter();
            if (category == 7)
                intentFilter.addAction("ACTION_UPDATE_FAV_LIST_ITEM");
            if (category == 8)
                intentFilter.addAction("ACTION_NEW_STICKERS_ADDED");
            if (category == 1)
                intentFilter.addAction("ACTION_ITEMS_UPDATED");
            intentFilter.addAction("ACTION_STICKERS_READY");
            intentFilter.addAction("ACTION_UPDATE_ITEM");
            intentFilter.addAction("ACTION_REMOVE_ITEM");
            intentFilter.addAction("ACTION_REMOVE_ITEM");

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * For request code 1, shows the permission error toast unless the first two results are both
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showNormalToast(getStringOrEmpty(R.string.permission_error));
                }
            }
        }
    }

    /**
     * Reads the list type, the title and the subtitle from the arguments, builds the adapter over
     * items and starts the first load, all before any view exists. reload and addItems check their
     * views for null, so they work this early.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {

            Bundle args = getArguments();
            category = args.getInt(Constants.PrefKeys.listType);
            if (args.containsKey(Constants.PrefKeys.catId))
                title = args.getString(Constants.PrefKeys.catId);
            if (args.containsKey(Constants.PrefKeys.listTitle))
                subtitle = args.getString(Constants.PrefKeys.listTitle);
        }


        adapter = new HomeListAdapter(items, getContext(), AppPrefs.nextFragmentTag());

        adapter.clickListener = this;
        adapter.loadMoreListener = this;


        reload();
    }

    /**
     * Types 4, 7, 8 and 10 show an empty menu, and every other type gets menu_default. Clearing
     * first drops whatever items the menu already held.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();

        switch (category) {
            case 4:
            case 7:
            case 8:
            case 10:
                break;

            default:
                inflater.inflate(R.menu.menu_default, menu);
                break;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the loader for the current list type, and types other than 3, 11 and 8 load nothing.
     * While the RecyclerView is computing a layout, it retries every 100 ms instead.
     */
    final void reload() {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            }, 100);
        } else {

            // The empty-state text is hidden before each load. loadLocalPacks shows it again when
            // offline.
            hideEmptyText();

            switch (category) {
                case 3: {
                    loadRemotePacks();
                    break;
                }
                case 11: {
                    loadLocalPacks();
                    break;
                }
                case 8: {
                    loadPersonalPacks();
                    break;
                }
            }
        }
    }

    private void hideEmptyText() {
        if (emptyText != null)
            emptyText.setVisibility(View.INVISIBLE);
    }

    private void showEmptyText(String message) {
        if (emptyText != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(message);
        }
    }

    /**
     * Requests server list "i" when a network is available. Offline, it shows the no-internet
     * message and starts no task, so the list stays as it was.
     */
    private void loadLocalPacks() {

        if (AppPrefs.isNetworkAvailable()) {

            new RemoteListTask().execute("i");

        } else {
            hideLoadingWhenReady();
            showEmptyText(getStringOrEmpty(R.string.no_internet));
        }


    }

    /**
     * Type 8 lists read PERSONAL packs from local storage on a background task.
     */
    private void loadPersonalPacks() {
        new PersonalPacksTask().execute(ContentFileParser.PACK_TYPE.PERSONAL);
    }

    /**
     * Returns an empty string once the fragment is detached or its activity is finishing, so late
     * callbacks do not call getString without a host.
     */
    private String getStringOrEmpty(int stringResId) {
        return isFragmentActive() ? getString(stringResId) : "";
    }

    /**
     * Type 3 lists request server list "n". Paging continues from the last pack row, as for list
     * "i".
     */
    private void loadRemotePacks() {

        new RemoteListTask().execute("n");
    }


    /**
     * Clears the list and reloads from the first page. The work is posted on the swipe layout, so
     * it runs on the main thread after the caller returns. Before onCreateView, or once the
     * fragment is inactive, it does nothing.
     */
    public final void refreshList() {
        if (swipeRefresh != null && isFragmentActive())
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    loadCount = 0;

                    adapter.notifyItemRangeRemoved(0, items.size());
                    items.clear();

                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                    reload();
                }
            });
    }

    /**
     * Appends one loaded page. It first removes the old load-more row, then handles a null or
     * empty result, and otherwise appends the rows together with a new load-more row for the list
     * types that page.
     */
    public final void addItems(List<RecyclerItem> result) {

        if (items.size() > 0) {
            // Searches from the end, where the load-more row was appended, and removes only the
            // first one it finds.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i) instanceof LoadMoreModel) {
                    items.remove(i);
                    adapter.notifyItemRemoved(i);
                    break;
                }
            }
        }

        // A null result comes from a failed fetch or a missing context. The existing rows stay,
        // and only the load-more row is gone.
        if (result == null) {
            return;
        }

        // An empty page adds no load-more row, so paging stops here. The spinner is hidden 100 ms
        // later, because hideLoadingWhenReady ignores an empty list.
        if (result.size() == 0) {
            if (loadingBar != null)
                loadingBar.postDelayed(new StickersHideProgressRunnable(this), 100);

            return;
        }

        // Only list types outside this set page. For example, a type 11 list gets a load-more row
        // after each non-empty batch, while a type 3 or type 8 list never does.
        boolean loadMore = true;

        switch (category) {
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
                loadMore = false;
        }

        if (loadMore) {
            // The load-more row goes into result itself, so the insert count below includes it.
            result.add(new LoadMoreModel());
        }

        // Insertion starts at the old size. With 10 rows and a batch of 5 packs plus load-more,
        // positions 10 to 15 are announced.
        int list_size = items.size();

        items.addAll(result);
        adapter.notifyItemRangeInserted(list_size, result.size());


        AppLogger.log("setItems", "Finish");

        hideLoadingWhenReady();

        // Removing before posting leaves a single pending reset, timed from the latest batch.
        handler.removeCallbacks(resetFlagRunnable);
        handler.postDelayed(resetFlagRunnable, 1500);
    }

    /**
     * True while attached to an activity that is not finishing. The cast relies on the context
     * being the host activity.
     */
    private boolean isFragmentActive() {
        return getActivity() != null && getContext() != null && !((Activity) getContext()).isFinishing();
    }

    /**
     * Called by the adapter for the load-more row. It waits one second and keeps waiting while a
     * layout is being computed, then calls reload, which for a type 11 list fetches the page after
     * the last pack shown.
     */
    @Override
    public final void onLoadMore() {

        if (recyclerView != null)
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.isComputingLayout()) {
                        onLoadMore();
                    } else {
                        reload();
                    }

                }
            }, 1000);

    }

    /**
     * Records the clicked url, type and position in the selected fields, after the same
     * ads-blocked check as the two-argument handler.
     */
    @Override
    public void onItemClick(int position, int type, String url) {
        if (position == RecyclerView.NO_POSITION)
            return;
        try {
            // While AppPrefs reports ads blocked by hosts, a click only shows a toast and returns.
            if (AppPrefs.isAdsBlockedByHosts()) {
                if (isFragmentActive())
                    ToastUtil.showToastWithStyle(getStringOrEmpty(R.string.adblocker_enabled), Toast.LENGTH_LONG);
                return;
            }


            selectedUrl = url;

            selectedType = type;
            selectedPosition = position;

            if (position < items.size()) {
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The details of the last click, written by the click handlers.
     */
    int selectedPosition = -1;
    String selectedUrl = "";
    int selectedType = 1;

    /**
     * Type 5 lists hold the download-complete receiver only between onResume and onPause.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (category == 5 && getActivity() != null)
            getActivity().unregisterReceiver(downloadReceiver);

    }

    @Override
    public void onResume() {

        super.onResume();
        try {
            if (!isAdded()) {
                return;
            }

            if (category == 5 && getActivity() != null)
                getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {


                // Type 7 lists send APP_TITLE_CHANGE with an empty TITLE through the local
                // broadcast manager, but only when the activity has a support action bar.
                if (category == 7) {
                    AppLogger.log("CAT FAV");
                    try {
                        Intent re_intent = new Intent();
                        re_intent.setAction("APP_TITLE_CHANGE");
                        re_intent.putExtra("TITLE", "");

                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(re_intent);
                        AppLogger.log("Change Title Sent");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches a row click by the row's model class and the action type from the adapter.
     * Support-us rows set a delay or remove themselves. Server packs download or open details.
     * Local packs open the maker, their details or a delete dialog. Title rows open their link.
     */
    @Override
    public void onItemClick(int position, int type) {
        if (position == RecyclerView.NO_POSITION)
            return;

        try {
            if (AppPrefs.isAdsBlockedByHosts()) {
                if (isFragmentActive())
                    ToastUtil.showToastWithStyle(getStringOrEmpty(R.string.adblocker_enabled), Toast.LENGTH_LONG);
                return;
            }

            if (items.get(position) instanceof SupportUsModel) {
                // Types 26, 27 and 28 store 300, 7 and 3 days from now under show_support_us.
                // Types 22, 30 and 29 remove the row first, then open the store page, call the
                // activity's support handler, or stop there.
                switch (type) {
                    case 26:
                        AppPrefs.putDaysFromNow("show_support_us", 300);
                        break;
                    case 27:
                        AppPrefs.putDaysFromNow("show_support_us", 7);
                        break;
                    case 28:
                        AppPrefs.putDaysFromNow("show_support_us", 3);
                        break;
                    case 22: {
                        removeItem(position);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.pelridex.albums"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 30: {
                        removeItem(position);
                        // The cast requires StartupActivity as the host. Any other host throws,
                        // and the outer catch logs it.
                        if (getActivity() != null) {
                            ((StartupActivity) getActivity()).onSupportUsSelected();
                        }
                        break;
                    }
                    case 29:
                        removeItem(position);
                        break;
                }
                return;
            }


            selectedType = type;
            selectedPosition = position;
            selectedPosition = -1;

            // A position at or past the end is ignored, for example a click that arrives after the
            // list was cleared.
            if (position >= items.size())
                return;

            if (items.get(position) instanceof StickersPackModel) {
                if (isFragmentActive()) {
                    StickersPackModel model = (StickersPackModel) items.get(position);
                    try {
                        switch (type) {
                            case 1: {
                                // Status 1 starts PackDownloadTask for this row. Statuses 2 and 3
                                // open details with request code 200 and remember the row for
                                // onActivityResult. Any other status, such as 4 during a download,
                                // does nothing.
                                switch (model.pack_status) {
                                    case 1:
                                        new StickersFragment.PackDownloadTask(getContext(), position).execute(model);
                                        AppLogger.log("identifier", model.identifier);
                                        AppLogger.log("name", model.name);
                                        break;
                                    case 2:
                                    case 3:
                                        pendingPosition = position;

                                        Intent mIntent = new Intent(getContext(), StickerPackDetailsActivity.class);
                                        mIntent.putExtra("show_up_button", true);
                                        mIntent.putExtra("sticker_pack_id", model.identifier);
                                        startActivityForResult(mIntent, 200);
                                        break;
                                }
                                break;
                            }

                            // Type 34 opens details in VIEW mode and passes the pack's download
                            // size and url along with its id.
                            case 34:
                                Intent mIntent = new Intent(getContext(), StickerPackDetailsActivity.class);
                                mIntent.putExtra("show_up_button", true);
                                mIntent.putExtra("sticker_pack_id", model.identifier);
                                mIntent.putExtra("sticker_pack_size", model.download_size);
                                mIntent.putExtra("sticker_pack_url", model.pack_url);
                                mIntent.putExtra("sticker_start_mode", StickerPackDetailsActivity.START_MODE.VIEW);

                                startActivity(mIntent);
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }


            if (items.get(position) instanceof StickerPack) {


                if (isFragmentActive()) {
                    StickerPack model = (StickerPack) items.get(position);
                    try {
                        // For a local pack, type 13 opens the maker on this pack, 34 opens its
                        // details, and 33 asks for confirmation before DeleteConfirmListener
                        // removes the pack's files and its row.
                        switch (type) {
                            case 13: {
                                Intent mIntent = new Intent(getContext(), StickersMakerActivity.class);
                                mIntent.putExtra("sticker_pack_id", model.identifier);
                                startActivity(mIntent);
                                break;
                            }

                            case 34:
                                Intent mIntent = new Intent(getContext(), StickerPackDetailsActivity.class);
                                mIntent.putExtra("show_up_button", true);
                                mIntent.putExtra("sticker_pack_id", model.identifier);
                                startActivity(mIntent);
                                break;

                            case 33:
                                // The listener keeps this position, so Yes removes whatever row
                                // sits at that index when it is pressed.
                                final String identifier = model.identifier;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_ThemeDark_Dialog_Alert);
                                builder.setIcon(VectorDrawableCompat.create(getResources(), R.drawable.trash_can, getContext().getTheme()));
                                builder.setTitle(R.string.action_delete);
                                builder.setMessage(getStringOrEmpty(R.string.delete_confirm));
                                builder.setNegativeButton(R.string.dialog_no, new DismissDialogListener(this));
                                builder.setPositiveButton(getString(R.string.dialog_yes), new DeleteConfirmListener(this, identifier, position)
                                );

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return;
            }

            if (items.get(position) instanceof TitleModel) {
                // A title row opens its action string as a VIEW intent in a new task. A bad or
                // unhandled URI throws, and the catch below only logs it.
                if (type == 1) {

                    try {
                        String action = ((TitleModel) items.get(position)).action;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(action));

                        getActivity().getPackageManager().queryIntentActivities(intent, 0);
                        intent.setData(Uri.parse(action));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a row and notifies the adapter. The index must be valid, because List.remove throws
     * otherwise.
     */
    private void removeItem(int position) {
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Handles finished downloads for type 5 lists. If the download's description equals the pick
     * string, it returns the local file as the host activity's result and finishes it. If it
     * equals the share string, it opens a chooser with a GIF share intent.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor c = manager.query(query);
            // An id with no download row leaves the cursor empty and nothing happens. The cursor
            // is closed after either branch.
            if (c.moveToFirst()) {
                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                AppLogger.log("Action", description);
                if (description.equals(getStringOrEmpty(R.string.pick))) {
                    if (isFragmentActive()) {
                        Intent intent_data = new Intent();
                        intent_data.setData(Uri.parse(filePath));
                        getActivity().setResult(Activity.RESULT_OK, intent_data);
                        getActivity().finish();
                    }
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // getPath drops the scheme from the local URI, so FileProvider can map the
                    // file to a content URI under the app's provider authority.
                    Uri photoURI = FileProvider.getUriForFile(getContext(),
                            "com.pelridex.albums.provider",
                            new File(Uri.parse(filePath).getPath()));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    shareIntent.setType("image/gif");
                    if (description.equals(getStringOrEmpty(R.string.share))) {
                        try {
                            StickersFragment.this.startActivity(Intent.createChooser(shareIntent, "مشاركة بواسطة"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            c.close();
        }
    };

    /**
     * Views inside progressDialog, found when it is first built. onProgressUpdate writes the
     * percentage to them.
     */
    ProgressBar dialogProgressBar = null;
    TextView dialogProgressText = null;

    /**
     * Returns stickerpacks/<identifier> under the app's files directory and creates it if needed.
     * It returns null when the identifier resolves outside stickerpacks, for example "../other",
     * or when an exception occurs.
     */
    public static File getPackDirectory(Context context, String identifier) {
        try {
            String path = context.getFilesDir().getAbsolutePath();
            path += "/stickerpacks";

            File base = new File(path);
            File dir = new File(base, identifier);
            if (!dir.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                AppLogger.log("Invalid pack identifier");
                return null;
            }
            // mkdirs also returns false for a folder that already exists, so this only logs and
            // the folder is still returned.
            if (!dir.mkdirs()) {
                AppLogger.log("Directory not created");
            }

            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Downloads one server pack for the row at position. onPreExecute marks the row and shows the
     * dialog, and doInBackground saves, unzips and checks the pack. onPostExecute sets the row
     * status and opens details on success. A null result means success, and any string is an error
     * message.
     */
    final class PackDownloadTask extends AsyncTask<StickersPackModel, Integer, String> {
        private PowerManager.WakeLock wakeLock;
        private int position = -1;
        /**
         * Set once the cache file exists. onPostExecute deletes it after a failure.
         */
        File tempFile = null;
        /**
         * Set at the start of doInBackground. onPostExecute uses it to open details for the pack.
         */
        String identifier = null;
        private Context context;

        public PackDownloadTask(Context context, int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        protected String doInBackground(StickersPackModel... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                identifier = params[0].identifier;
                AppLogger.log("Downloading", params[0].pack_url);
                URL url = new URL(params[0].pack_url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }


                // download the file
                input = connection.getInputStream();

                tempFile = createTempPackFile(context);
                if (null == tempFile)
                    return null;

                AppLogger.log(tempFile.getAbsolutePath());
                output = new FileOutputStream(tempFile);

                long total = 0;
                long size = params[0].download_size;
                byte data[] = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 stays exact for large files. Progress is a
                    // percentage of the pack's listed download_size, so 2048 of 8192 bytes
                    // publishes 25.
                    total += count;
                    // publishing the progress....
                    if (size > 0) // only if total length is known
                        publishProgress((int) (total * 100 / size));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                AppLogger.log("Error", e);
                // The exception text becomes the result, and the finally block still closes the
                // streams and the connection before it is returned.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();


                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // This runs only after finally has closed the output stream, so the whole zip is on
            // disk before it is unzipped.
            File dir = getPackDirectory(context, params[0].identifier);
            if (dir == null) {
                return "Error" + " ";
            }

            new Unzipper(tempFile.getAbsolutePath(), dir.getAbsolutePath()).extract();
            try {
                // A pack that does not load after unzipping becomes an error. An
                // IllegalStateException from the loader is only logged, and the download still
                // counts as success.
                if (StickerPackLoader.fetchStickerPack(context, params[0].identifier) == null) {
                    AppLogger.log(params[0].identifier, "Download Problem");
                    return "Error";
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Validation and the whitelist lookup run in a separate task, whose outcome does not
            // change this download's result.
            if (context != null)
                new PackFetchTask(context).execute(params[0].identifier);

            return null;
        }

        /**
         * Creates a uniquely named pack temp file in the cache directory. A null context or a
         * failure gives null.
         */
        private File createTempPackFile(Context context) {
            try {
                if (context != null)
                    return File.createTempFile("pack", null, context.getCacheDir());
                else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the main thread before the download. It loads an interstitial ad and takes a
         * partial wake lock that onPostExecute releases. It then marks the row and shows the
         * progress dialog reset to 0%.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            StickersInterstitialAdManager.getInstance().loadAd();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            // Status 4 is shown while the download runs. onPostExecute sets 2 when the download
            // succeeded and 1 again when it failed.
            updatePackStatus(position, 4);
            if (isFragmentActive()) {
                // The dialog and its views are built once and kept on the fragment, so each later
                // download only resets them to 0.
                if (progressDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    View view = getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
                    dialogProgressText = view.findViewById(R.id.progress_text);
                    dialogProgressBar = view.findViewById(R.id.progress_bar);
                    builder.setView(view);

                    if (dialogProgressBar != null) {
                        dialogProgressBar.setProgress(0);
                    }

                    if (dialogProgressText != null) {
                        dialogProgressText.setText("0%");
                    }

                    progressDialog = builder.create();

                }

                if (dialogProgressBar != null) {
                    dialogProgressBar.setProgress(0);
                }

                if (dialogProgressText != null) {
                    dialogProgressText.setText("0%");
                }

                progressDialog.show();
            }

            StickersInterstitialAdManager.getInstance().loadAd();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (dialogProgressBar != null) {
                dialogProgressBar.setProgress(progress[0]);
                dialogProgressText.setText(progress[0] + "%");
            }


        }

        @Override
        protected void onPostExecute(String result) {

            // The wake lock is released first, even when the fragment is no longer active and the
            // UI updates below are skipped.
            wakeLock.release();

            if (isFragmentActive()) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (result != null) {
                    AppLogger.log("Download error: " + result);
                    // A failed pack can be downloaded again; its partial zip goes.
                    if (tempFile != null)
                        tempFile.delete();
                }
                updatePackStatus(position, result == null ? 2 : 1);

                // Details open only for a pack that downloaded.
                if (identifier != null && result == null) {
                    Intent mIntent = new Intent(getContext(), StickerPackDetailsActivity.class);
                    mIntent.putExtra("show_up_button", true);
                    mIntent.putExtra("sticker_pack_id", identifier);
                    startActivity(mIntent);
                }
            }
        }
    }

    /**
     * Loads an unpacked pack in the background, runs StickerPackValidator on it and stores its
     * whitelist state on the loaded object. A validation failure is caught and becomes a pair that
     * holds the exception message.
     */
    final class PackFetchTask extends AsyncTask<String, Object, Pair<String, ArrayList<StickerPack>>> {
        Context context;

        @Override
        protected Pair<String, ArrayList<StickerPack>> doInBackground(String... params) {
            try {
                if (context != null) {
                    StickerPack pack = StickerPackLoader.fetchStickerPack(context, params[0]);
                    // A pack that cannot be loaded returns null rather than a pair.
                    if (pack == null) {
                        return null;
                    }

                    StickerPackValidator.verifyStickerPackValidity(context, pack);
                    pack.setIsWhitelisted(WhitelistCheck.isWhitelisted(getContext(), pack.identifier));
                    return new Pair<>("could not fetch sticker packs", null);

                } else
                    return new Pair<>("could not fetch sticker packs", null);


            } catch (Exception e) {
                AppLogger.log("Error", e);
                return new Pair<>(e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String, ArrayList<StickerPack>> result) {

        }


        public PackFetchTask(Context context) {
            this.context = context;

        }

    }

    /**
     * Fetches one page of server packs for the list letter passed to execute. onPostExecute puts a
     * title row with a help link in front of the first page, then hands the page to addItems.
     */
    final class RemoteListTask extends AsyncTask<String, Object, List<RecyclerItem>> {

        @Override
        protected List<RecyclerItem> doInBackground(String... params) {
            return fetchRemoteList(params);
        }

        @Override
        protected void onPostExecute(List<RecyclerItem> list) {
            super.onPostExecute(list);


            // The title row is added only while the list is empty and only when the fetch
            // succeeded.
            if (items.isEmpty()) {
                if (list != null)
                    list.add(0, new TitleModel(getStringOrEmpty(R.string.stickers_title),
                            getStringOrEmpty(R.string.stickers_text),
                            "https://faq.whatsapp.com/en/android/26000227/?category=5245251&lang=ar"));
            }

            addItems(list);
        }

        /**
         * Reads items to find the last StickersPackModel row and sends its identifier as id, or
         * "0" when there is none. The first call for list "i" requests type=i&id=0, and later
         * calls continue after the last pack shown.
         */
        private List<RecyclerItem> fetchRemoteList(String... params) {
            try {
                String last_id = "0";
                StickersPackModel result_pack = null;
                if (items.size() > 0) {
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i) instanceof StickersPackModel) {
                            result_pack = (StickersPackModel) items.get(i);
                            break;
                        }
                    }

                    if (result_pack != null && result_pack instanceof StickersPackModel) {
                        last_id = (result_pack).identifier;
                        AppLogger.log("Get More", last_id);
                    }
                }


                String url = "https://api.stickers.example/getList?type=" + params[0] + "&id=" + last_id;
                try {
                    // Appends the device language code, for example l=en.
                    url += "&l=" + Locale.getDefault().getLanguage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                List<StickersPackModel> packs = StickerPackParser.parsePacks(HttpClient.get(url));
                List<RecyclerItem> list = new ArrayList<>();

                list.addAll(packs);


                return list;
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or parse failure gives null, which addItems treats as no new rows.
                return null;
            }
        }
    }

    /**
     * Sets pack_status on the row at position and redraws it, passing the model as the change
     * payload. A row of another class, or a position past the end, is left alone. A negative
     * position such as -1 throws inside the try and is only logged.
     */
    private void updatePackStatus(int position, int status) {
        try {
            if (items.size() > 0 && position < items.size()) {
                if (items.get(position) instanceof StickersPackModel) {
                    StickersPackModel model = ((StickersPackModel) items.get(position));

                    model.pack_status = status;
                    items.set(position, model);
                    adapter.notifyItemChanged(position, model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads packs of the given type from local storage in the background and passes them to
     * addItems.
     */
    final class PersonalPacksTask extends AsyncTask<ContentFileParser.PACK_TYPE, Object, List<RecyclerItem>> {

        @Override
        protected List<RecyclerItem> doInBackground(ContentFileParser.PACK_TYPE... params) {
            return loadPacks(params);
        }

        @Override
        protected void onPostExecute(List<RecyclerItem> list) {
            super.onPostExecute(list);
            addItems(list);
        }

        private List<RecyclerItem> loadPacks(ContentFileParser.PACK_TYPE... params) {


            // Without a context it returns null, so addItems leaves the list unchanged.
            if (getContext() == null) return null;
            List<RecyclerItem> list = new ArrayList<>();


            try {

                List<StickerPack> localPackList = ContentFileParser.readAllPacks(getContext(), params[0]);
                for (StickerPack pack : localPackList) {

                    // Each listed pack is loaded again by identifier through StickerPackLoader
                    // before it is added.
                    StickerPack personalPack = StickerPackLoader.fetchStickerPack(getContext(), pack.identifier);
                    list.add(personalPack);

                    // Only NONPERSONAL reads stop at 50 packs. The PERSONAL reads started by
                    // loadPersonalPacks return every pack.
                    if (params[0] == ContentFileParser.PACK_TYPE.NONPERSONAL && list.size() >= 50) {
                        return list;
                    }

                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After an exception the partial list is dropped and null is returned.
            return null;
        }


    }

}
