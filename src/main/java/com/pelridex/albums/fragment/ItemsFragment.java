/*
 * Fills one two-column RecyclerView from a source chosen by the int listType in the fragment
 * arguments: synchronous AlbumStore reads, paged Firestore queries, a Flickr photoset fetched on
 * an AsyncTask, or one image's comments. Each loader hands a batch to setItems. setItems drops the
 * old load-more row, may append a new one, may interleave native-ad rows, appends to the items
 * list shared with FeedAdapter and notifies the inserted range. onLoadMore, the callback the
 * adapter holds as loadMoreListener, reruns loadContent, and each pager resumes after the last row
 * of its own kind. Taps arrive through the two onItemClick overloads and may be held back when
 * InterstitialAdManager.registerClick returns true, to be replayed from onResume. They then open
 * sub-lists, share, save or favorite images, download GIFs, or report and delete comments. Local
 * broadcasts registered in onStart and a DownloadManager receiver registered in onResume keep rows
 * in step with work done elsewhere.
 */
package com.pelridex.albums.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.pelridex.albums.AppFlags;
import com.pelridex.albums.CommentsActivity;
import com.pelridex.albums.R;
import com.pelridex.albums.StartupActivity;
import com.pelridex.albums.adapter.FeedAdapter;
import com.pelridex.albums.ads.InterstitialAdManager;
import com.pelridex.albums.ads.NativeAdsLoader;
import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.CommentHelpModel;
import com.pelridex.albums.data.CommentModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.GifModel;
import com.pelridex.albums.data.GifTitleModel;
import com.pelridex.albums.data.GridImageModel;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.data.LoadMoreModel;
import com.pelridex.albums.data.NativeAdsModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.SupportUsModel;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.data.UserModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.db.ImageUsesTransaction;
import com.pelridex.albums.db.ImpressionCounter;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.callbacks.LoadMoreListener;
import com.pelridex.albums.network.HttpClient;
import com.pelridex.albums.util.AnalyticsTracker;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;
import com.pelridex.albums.util.ImageHelper;
import com.pelridex.albums.util.ProfilePrefs;
import com.pelridex.albums.util.ToastUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the click listener and the load-more listener of its FeedAdapter; onCreate wires
 * both, so every row tap and every end-of-list signal comes back into this class.
 */
public class ItemsFragment extends Fragment implements ItemClickListener, LoadMoreListener {
    public static final String TAG = "a";
    /**
     * Page cursor used only by the Flickr path. A value of 0 means the page count must be fetched
     * first; after that it holds the next page to fetch, counting down. Pull-to-refresh and reload
     * set it back to 0.
     */
    int nextPage;
    /**
     * Selects the loader in loadContent and also decides the menu, ad rows, load-more rows,
     * broadcast filters and background colour. It is read from the arguments in onCreate; the
     * value 0, the field default, matches no loader.
     */
    int listType;
    public RecyclerView recyclerView;
    FeedAdapter adapter;
    public ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView emptyText;
    private String searchText = "";
    private int imageWidth = 1024;
    private int imageHeight = 768;
    /**
     * The same list instance is handed to FeedAdapter in onCreate, so every add, remove or set on
     * it must be followed by the matching notify call, or the adapter's positions drift from the
     * data.
     */
    public List<RecyclerItem> items = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the fragment; here it only times
     * resetLoadingRunnable.
     */
    Handler handler = new Handler();
    /**
     * Clears the adapter's isLoadingMore flag. setItems cancels any pending post and reposts this
     * 1500 ms later, so the flag resets 1.5 s after the most recent batch.
     */
    Runnable resetLoadingRunnable = new Runnable() {
        @Override
        public final void run() {
            if (adapter != null) {
                adapter.isLoadingMore = false;
            }
        }
    };
    /**
     * Holds a click that was put off because an ad was due. onResume replays it while this is not
     * NO_POSITION, and an empty lastClickTag makes it replay through the two-argument overload.
     */
    int lastClickPosition = RecyclerView.NO_POSITION;
    String lastClickTag = "";
    int lastClickType = 1;
    /**
     * Its meaning depends on listType: the category for lists 4 and 8, the Flickr photoset id for
     * list 10 (taken from ExtraCatModel.ps), and the image whose comments list 12 shows.
     */
    private String categoryId;
    /**
     * Set only by the three-argument newInstance; in the shown code only the Flickr list reads it,
     * copying it into each photo's cat_title.
     */
    private String categoryTitle;
    /**
     * Registered only for listType 5, between onResume and onPause. It looks up the finished
     * download by its id and reads back the description that downloadGif stored. That description
     * picks the outcome: a saved toast, the file handed back as the activity result, or a share
     * chooser.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches no download, so moveToFirst fails and only
            // the cursor is closed.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloadManager = (DownloadManager) getActivity()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(new DownloadManager.Query()
                    .setFilterById(id));
            if (cursor.moveToFirst()) {
                String uri = cursor.getString(cursor
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String action = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                cursor.close();
                AppLogger.log("Action", action);
                // The comparison uses the same getSafeString texts that downloadGif stored, so the
                // two places must stay in step. The saved toast has its "$" replaced by the
                // configured directory name, falling back to the app name.
                if (action.equals(getSafeString(R.string.save))) {
                    if (isActivityAlive()) {
                        ToastUtil.showDefaultToast(getSafeString(R.string.image_saved).replace("$", AppPrefs.getString("directory_name", getSafeString(R.string.app_name))));
                    }
                } else {
                    // Pick mode returns the download's local URI to whichever activity started
                    // this one, then closes it.
                    if (action.equals(getSafeString(R.string.pick))) {
                        if (isActivityAlive()) {
                            Intent resultIntent = new Intent();
                            resultIntent.setData(Uri.parse(uri));
                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                            getActivity().finish();
                        }
                        return;
                    } else {
                        // Any other description builds a share intent whose stream is a
                        // FileProvider URI for the downloaded file. The authority string must
                        // match the FileProvider the app declares, or getUriForFile throws.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        shareIntent
                                .putExtra(
                                        Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(getContext(),
                                                "com.pelridex.albums.provider", new File(Uri.parse(uri).getPath())));
                        shareIntent.setType("image/gif");
                        // Only the share description opens the chooser. Any other text builds the
                        // intent and ends without starting anything, including the empty string
                        // getSafeString returns once the activity is finishing.
                        if (action.equals(getSafeString(R.string.share))) {
                            try {
                                startActivity(Intent.createChooser(shareIntent,
                                        "\u0645\u0634\u0627\u0631\u0643\u0629 \u0628\u0648\u0627\u0633\u0637\u0629"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                }
            }
            cursor.close();
        }
    };

    /**
     * Builds a list without a title; listType picks the source and catId is stored as the
     * category id.
     */
    public static ItemsFragment newInstance(int listType, String catId) {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.PrefKeys.listType, listType);
        args.putString(Constants.PrefKeys.catId, catId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument factory plus a title. The title becomes categoryTitle, which only
     * the Flickr list uses.
     */
    public static ItemsFragment newInstance(int listType, String catId, String catTitle) {
        ItemsFragment fragment = new ItemsFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.PrefKeys.listType, listType);
        args.putString(Constants.PrefKeys.catId, catId);
        args.putString(Constants.PrefKeys.listTitle, catTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the progress bar's message queue 100 ms later and acts only once items holds a row.
     * With items still empty the chain ends without hiding the bar. setItems calls this again
     * after it adds rows, and that call hides the bar.
     */
    public final void hideLoadingIndicator() {
        if (progressBar != null) {
            progressBar.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (items.size() > 0) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                            // keep checking until the indicator is visible and can be hidden
                            hideLoadingIndicator();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * By now onCreate has built the adapter, and the synchronous AlbumStore loaders have usually
     * filled items, so the list is attached with content ready. Firestore and Flickr pages arrive
     * later through setItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_items, container, false);
        recyclerView = view.findViewById(R.id.items_list);
        progressBar = view.findViewById(R.id.loading_item);
        emptyText = view.findViewById(R.id.items_text);
        // No off-screen view cache, so rows scrolled out and back in are rebound from the shared
        // pool each time.
        recyclerView.setItemViewCacheSize(0);
        // The grid has two columns. GridImageModel rows take one column each, so two in a row sit
        // side by side; every other row type spans both columns.
        GridLayoutManager semiAutoGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        semiAutoGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {
                if (items.get(position) instanceof GridImageModel) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.setLayoutManager(semiAutoGridLayoutManager);
        try {
            // Glide preloads images for upcoming rows: 5 ahead normally, or 3 on a low-RAM device.
            // It also uses 3 when RAM cannot be checked: no context, no ActivityManager, or below
            // KitKat, where isLowRamDevice does not exist. Any failure here is caught, and the
            // list then works without preloading.
            ViewPreloadSizeProvider<Object> sizeProvider = new ViewPreloadSizeProvider<>();
            RequestManager requestManager = Glide.with(this);
            ActivityManager activityManager;
            boolean lowRamDevice;
            if (getContext() != null
                    && (activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)) != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                lowRamDevice = activityManager.isLowRamDevice();
                AppLogger.log("isLowRamDevice", lowRamDevice);
            } else {
                lowRamDevice = true;
            }
            int preloadAmount = (lowRamDevice ? 3 : 5);
            RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(requestManager, adapter, sizeProvider, preloadAmount);
            // The adapter gets the same size provider the preloader reads, so sizes measured on
            // bound rows reach the preloader.
            adapter.sizeProvider = sizeProvider;
            recyclerView.addOnScrollListener(preloader);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // The GIF list (5) gets a dark grey background on both the swipe container and the list.
        if (listType == 5) {
            swipeRefreshLayout.setBackgroundColor(Color.DKGRAY);
            recyclerView.setBackgroundColor(Color.DKGRAY);
        }
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public final void onRefresh() {
                        // notifyItemRangeRemoved runs before clear so it still sees the old count;
                        // 30 rows gives (0, 30). nextPage returns to 0, so a Flickr list starts
                        // again from its last page. The swipe spinner stops at once, and the
                        // progress bar shows until new rows arrive.
                        nextPage = 0;
                        adapter.notifyItemRangeRemoved(0, items.size());
                        items.clear();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        loadContent();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
        hideLoadingIndicator();
        // The comments list (12) cannot be pulled to refresh.
        if (listType == 12) {
            swipeRefreshLayout.setEnabled(false);
        }
        // The screen name is "LIST " followed by the number, for example "LIST 5".
        AnalyticsTracker.trackScreen("LIST " + String.valueOf(listType));
        return view;
    }

    /**
     * Pairs with the registration in onStart, so updateReceiver only runs while the fragment is
     * started.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }
        super.onStop();
    }

    /**
     * A new receiver object is created on every onStart, and onStop unregisters the current one.
     */
    BroadcastReceiver updateReceiver;

    /**
     * Registration goes through LocalBroadcastManager, so only in-process broadcasts sent through
     * it arrive. The filter depends on listType: favorite-category updates only for list 7, full
     * reloads only for list 1, and per-image use counts for every list.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("ACTION_UPDATE_FAV_LIST_ITEM")) {
                        try {
                            // A favorite toggle in handleItemAction sends the image's category id.
                            // The matching CatModel row is swapped for a fresh copy from
                            // AlbumStore and repainted. itemPos counts every row, not only
                            // categories, so it stays a valid adapter position.
                            String catKey = intent
                                    .getStringExtra("ID");
                            int itemPos = 0;
                            for (RecyclerItem item : items) {
                                if (item instanceof CatModel) {
                                    if (((CatModel) item).id.equals(catKey)) {
                                        CatModel catItem = AlbumStore.getCatById(getContext(), catKey);
                                        items.set(itemPos, catItem);
                                        adapter.notifyItemChanged(itemPos, catItem);
                                        break;
                                    }
                                }
                                itemPos++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intent.getAction().equals(
                            "ACTION_ITEMS_UPDATED")) {
                        // reload clears and rebuilds the whole list on the UI thread.
                        reload();
                    } else if (intent.getAction().equals(
                            "ACTION_UPDATE_ITEM")) {
                        try {
                            // Only the uses count is copied into the first ImageModel with the
                            // same id; the row keeps its other fields, and the incoming model is
                            // passed as the change payload.
                            Bundle bundle = intent
                                    .getBundleExtra("item");
                            ImageModel itemModel = bundle
                                    .getParcelable("item");
                            if (itemModel != null) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i) instanceof ImageModel) {
                                        ImageModel loopItem = (ImageModel) items.get(i);
                                        if (itemModel.id.equals(loopItem.id)) {
                                            loopItem.uses = itemModel.uses;
                                            items.set(i, loopItem);
                                            adapter.notifyItemChanged(i, itemModel);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            if (listType == 7) {
                filter.addAction("ACTION_UPDATE_FAV_LIST_ITEM");
            }
            if (listType == 1) {
                filter.addAction("ACTION_ITEMS_UPDATED");
            }
            filter.addAction("ACTION_UPDATE_ITEM");
            filter.addAction("ACTION_REMOVE_ITEM");
            filter.addAction("ACTION_REMOVE_ITEM");
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(updateReceiver, filter);
        }
    }

    /**
     * Set in onActivityCreated. The click handlers and ShareTrackTask log through it, so they rely
     * on that callback having run.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * Request code 1 is the code every requestPermissions call here uses, each asking for write
     * storage and then read storage. The result only produces a toast; the action that needed
     * permission is not retried, so the user has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showDefaultToast(getSafeString(R.string.permission_granted));
                } else {
                    ToastUtil.showNormalToast(getSafeString(R.string.permission_error));
                }
                return;
            }
        }
    }

    /**
     * Reads the arguments, builds the adapter around the shared items list and starts loading
     * before any view exists. recyclerView is still null at this point, so loadContent skips its
     * layout check. The AlbumStore loaders fill items synchronously before onCreateView attaches
     * the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            listType = bundle.getInt(Constants.PrefKeys.listType);
            if (bundle.containsKey(Constants.PrefKeys.catId)) {
                categoryId = bundle.getString(Constants.PrefKeys.catId);
            }
            if (bundle.containsKey(Constants.PrefKeys.listTitle)) {
                categoryTitle = bundle.getString(Constants.PrefKeys.listTitle);
            }
        }
        adapter = new FeedAdapter(items, getContext(), AppPrefs.nextFragmentTag());
        adapter.clickListener = this;
        adapter.loadMoreListener = this;
        loadContent();
    }

    /**
     * Lists 4, 10, 7 and 8 end with an empty menu because it is cleared first. List 12 inflates
     * the comments menu and tints its profile icon. Every other list gets the default menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (listType != 4 && listType != 10) {
            switch (listType) {
                case 7:
                case 8:
                    break;
                case 12: {
                    inflater.inflate(R.menu.menu_comments, menu);
                    MenuItem actionItem = menu.findItem(R.id.profile_item);
                    if (actionItem != null && isActivityAlive() && getContext() != null) {
                        CommentsActivity.tintMenuIcon(getContext(), actionItem);
                    }
                    break;
                }
                default:
                    inflater.inflate(R.menu.menu_default, menu);
                    break;
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * RecyclerView throws if its adapter is notified while it computes a layout, so the whole call
     * is retried every 100 ms until that ends. After that the empty text is hidden and listType
     * picks a loader. Lists 1, 3, 7, 8, 4 and 2 read AlbumStore at once, while 11, 5, 12 and 10
     * add rows later from callbacks. An unlisted value such as 6 or 9 loads nothing.
     */
    private void loadContent() {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    loadContent();
                }
            }, 100);
            return;
        }
        hideEmptyText();
        switch (listType) {
            case 1: {
                loadCategories();
                return;
            }
            case 11: {
                loadImages();
                return;
            }
            case 3: {
                loadNewImages();
                return;
            }
            case 7: {
                loadFavoriteCategories();
                return;
            }
            case 8: {
                loadFavoriteImages();
                return;
            }
            case 4: {
                loadExtraImages();
                return;
            }
            case 10: {
                new FlickrPhotosTask().execute(new String[]{categoryId, categoryTitle});
                return;
            }
            case 2: {
                loadFeed();
                return;
            }
            case 5: {
                loadGifs();
                return;
            }
            case 12: {
                loadComments();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Does the tracking on a background thread so handleItemAction carries on at once. objects[0]
     * is the ImageModel and objects[1] the boxed int action passed by handleItemAction.
     */
    final class ShareTrackTask extends AsyncTask {
        private ShareTrackTask() {
        }

        @Override
        protected final Object doInBackground(Object... objects) {
            return this.trackShare(objects);
        }

        private Void trackShare(Object... objects) {
            ImageModel imageModel = (ImageModel) objects[0];
            int actionType = (int) objects[1];
            // Flickr photos (list 10) are never tracked.
            if (listType == 10) {
                return null;
            }
            // Only these seven action codes are tracked. Any other, such as 24 or 16, returns at
            // once.
            if (actionType != 2 &&
                    actionType != 4 &&
                    actionType != 20 &&
                    actionType != 25 &&
                    actionType != 6 &&
                    actionType != 7 &&
                    actionType != 8) {
                return null;
            }
            try {
                // Logs a Firebase share event with the image id, then an app event keyed by
                // category and action code, then updates the image's uses for that action. Any
                // exception is printed and the task simply ends.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, imageModel.id);
                analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
                new StringBuilder("LIST ").append(String.valueOf(listType));
                AnalyticsTracker.trackEvent(categoryId, String.valueOf(actionType), imageModel.id);
                ImageUsesTransaction.updateUses(imageModel, actionType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Loads one Flickr photoset page by page on a background thread, from the last page toward the
     * first. execute receives {photoset id, title}.
     */
    final class FlickrPhotosTask extends AsyncTask {
        String photosetId = "";

        private FlickrPhotosTask() {
        }

        @Override
        protected final Object doInBackground(Object... objects) {
            // The cast works because execute is handed the String[] itself as its varargs array,
            // so the array keeps its runtime type.
            return fetchPhotosBatch((String[]) objects);
        }

        /**
         * Runs back on the main thread. A null result from a failed request leaves the list as it
         * was. needsLoadMore is false for list 10, so the load-more row is added only here, and
         * only while nextPage is not 0, that is, while earlier pages remain.
         */
        @Override
        protected final void onPostExecute(Object result) {
            List<RecyclerItem> resultList = (List<RecyclerItem>) result;
            super.onPostExecute(resultList);
            if (resultList != null) {
                setItems(resultList);
                if (nextPage != 0) {
                    items.add(new LoadMoreModel());
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
        }

        /**
         * Requests page 1 at 50 per page only to read the page total from "photoset". Any network
         * or JSON failure returns 0.
         */
        private int fetchPageCount(String photosetId) {
            try {
                String response = HttpClient.get(("https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key="
                        + "YOUR_FLICKR_API_KEY"
                        + "&photoset_id=@id@&extras=url_z&format=json&nojsoncallback=1").replace("@id@", photosetId) + "&page=1&per_page=50");
                JSONObject pageInfo = new JSONObject(response).getJSONObject("photoset");
                int totalPages = pageInfo.getInt("pages");
                AppLogger.log("All Extra Images", pageInfo.getInt("total"));
                return totalPages;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * On the first load nextPage is 0, so it is replaced by the page count and the last page
         * is fetched. Example with 120 photos at 50 per page: there are 3 pages. Page 3 (20
         * photos) comes first and nextPage becomes 2, then page 2 leaves 1, then page 1 leaves 0,
         * which ends the load-more row.
         */
        private List<RecyclerItem> fetchPhotos(String... params) {
            String url;
            try {
                photosetId = params[0];
                if (nextPage == 0) {
                    nextPage = fetchPageCount(photosetId);
                }
                url = ("https://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key="
                        + "YOUR_FLICKR_API_KEY"
                        + "&photoset_id=@id@&extras=url_z&format=json&nojsoncallback=1").replace("@id@", photosetId);
                url = url + "&page=" + Integer.toString(nextPage) + "&per_page=50";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                String response = HttpClient.get(url);
                JSONObject jsonObject = new JSONObject(response);
                JSONObject jsonBuffer = new JSONObject();
                JSONObject photoset = null;
                try {
                    photoset = jsonObject.getJSONObject("photoset");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A response without "photoset" leaves photoset null, so this line throws and the
                // outer catch returns null.
                JSONArray photoArray = photoset.getJSONArray("photo");
                int pages = photoset.getInt("pages");
                int currentPage = photoset.getInt("page");
                int total = photoset.getInt("total");
                JSONArray dataArray = new JSONArray();
                List<RecyclerItem> flickrItems = new ArrayList<>();
                for (int j = 0; j < photoArray.length(); j++) {
                    JSONObject item = new JSONObject();
                    JSONObject photoItem = photoArray.getJSONObject(j);
                    // Each photo's image URL is filled in from its farm, server, id and secret
                    // fields.
                    String imageUrl = "http://farm@farm@.staticflickr.com/@server@/@id@_@secret@.jpg";
                    imageUrl = imageUrl.replace("@id@", photoItem.getString("id"));
                    imageUrl = imageUrl.replace("@secret@", photoItem.getString("secret"));
                    imageUrl = imageUrl.replace("@server@", photoItem.getString("server"));
                    imageUrl = imageUrl.replace("@farm@", Integer.toString(photoItem.getInt("farm")));
                    item.put("link", "link");
                    item.put("id", photoItem.getString("id"));
                    dataArray.put(item);
                    // Each photo becomes an ImageModel whose category id and title are the
                    // photoset's id and title.
                    ImageModel flickrModel = new ImageModel();
                    flickrModel.id = photoItem.getString("id");
                    flickrModel.url = imageUrl;
                    flickrModel.image_type = 7;
                    flickrModel.cat_title = params[1];
                    flickrModel.cat_id = photosetId;
                    flickrItems.add(flickrModel);
                }
                // pages are loaded from the last one backwards
                currentPage--;
                nextPage = currentPage;
                AppLogger.log("Pages", pages);
                AppLogger.log("Current Page", currentPage);
                AppLogger.log("Next Page", nextPage);
                jsonBuffer.put("data", dataArray);
                jsonBuffer.put("next_page", nextPage);
                jsonBuffer.put("url", url);
                jsonBuffer.put("total", total);
                return flickrItems;
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * If the first page holds fewer than 25 photos and pages remain, one more page is fetched
         * and appended. In the 120-photo example, the first load gets page 3 (20 photos) plus page
         * 2 (50 photos), 70 rows in all, leaving nextPage at 1. A failed second fetch keeps the
         * first batch.
         */
        private List<RecyclerItem> fetchPhotosBatch(String... params) {
            try {
                List<RecyclerItem> firstBatch = fetchPhotos(params);
                if (firstBatch != null) {
                    if (firstBatch.size() < 25 && nextPage > 0) {
                        List<RecyclerItem> secondBatch = fetchPhotos(params);
                        if (secondBatch != null) {
                            firstBatch.addAll(secondBatch);
                        }
                    }
                    AppLogger.log("Images from extra", firstBatch.size());
                }
                return firstBatch;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Pages the Firestore GifItems collection newest first by create_date, MAX_ITEMS_PER_PAGE at a
     * time. When offline it only shows the no-internet text.
     */
    private void loadGifs() {
        if (!AppPrefs.isNetworkAvailable()) {
            hideLoadingIndicator();
            showEmptyText(getSafeString(R.string.no_internet));
            return;
        }
        Query query = null;
        String lastGifId = null;
        // For a later page, the last GifModel's id is read as a document id in GifItems, and its
        // snapshot becomes the startAfter cursor. This costs one extra read; if that document no
        // longer exists, no page is loaded.
        if (items.size() > 0) {
            RecyclerItem lastItem = findLastGif();
            if (lastItem != null && lastItem instanceof GifModel) {
                GifModel gif = (GifModel) lastItem;
                lastGifId = gif.id;
                AppLogger.log("Get More", lastGifId);
            }
        }
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        if (lastGifId != null) {
            firestore.collection("GifItems")
                    .document(lastGifId).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public final void onSuccess(DocumentSnapshot snapshot) {
                            try {
                                if (snapshot.exists()) {
                                    Query query = firestore.collection("GifItems").orderBy("create_date", Query.Direction.DESCENDING).startAfter(snapshot).limit(AppFlags.MAX_ITEMS_PER_PAGE);
                                    loadGifQuery(query);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            try {
                query = firestore.collection("GifItems")
                        .orderBy("create_date", Query.Direction.DESCENDING)
                        .limit(AppFlags.MAX_ITEMS_PER_PAGE);
                loadGifQuery(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The user's own row and the help note, then the image's comments, newest first; offline it
     * only shows the no-internet text.
     */
    private void loadComments() {
        if (!AppPrefs.isNetworkAvailable()) {
            hideLoadingIndicator();
            showEmptyText(getSafeString(R.string.no_internet));
            return;
        }
        // This local list shadows the items field. The two header rows wait in it until the
        // comments arrive, so setItems adds them all in one batch.
        final List<RecyclerItem> items = new ArrayList<>();
        items.add(new UserModel());
        items.add(new CommentHelpModel());
        CommentsActivity.commentsOf(categoryId).orderBy("create_date", Query.Direction.DESCENDING).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public final void onSuccess(QuerySnapshot snapshots) {
                        for (DocumentSnapshot doc : snapshots.getDocuments()) {
                            CommentModel comment = new CommentModel();
                            comment.setData(doc.getData());
                            comment.item_id = doc.getId();
                            comment.image_id = categoryId;
                            // A comment is marked as mine only when a profile is set and the
                            // profile id equals the comment's user_id.
                            comment.isMine = ProfilePrefs.isProfileSet() && ProfilePrefs.getProfileId().equals(comment.user_id);
                            items.add(comment);
                        }
                        setItems(items);
                    }
                });
        // Runs before the query answers. With items empty at that point it ends without hiding the
        // bar, and the setItems call made when the comments arrive hides it.
        hideLoadingIndicator();
    }

    /**
     * INVISIBLE keeps the text's layout space. Both this and showEmptyText do nothing until
     * onCreateView has set emptyText, and that includes loads started from onCreate.
     */
    private void hideEmptyText() {
        if (emptyText != null) {
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    private void showEmptyText(String message) {
        if (emptyText != null) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(message);
        }
    }

    /**
     * Same paging scheme as loadGifs, over the ItemsFeed collection ordered by USES descending, so
     * the most used images come first.
     */
    private void loadImages() {
        if (!AppPrefs.isNetworkAvailable()) {
            hideLoadingIndicator();
            showEmptyText(getSafeString(R.string.no_internet));
            return;
        }
        List<RecyclerItem> imageItems = new ArrayList<>();
        Query query = null;
        String lastImageId = null;
        if (items.size() > 0) {
            RecyclerItem lastItem = findLastImage();
            if (lastItem != null && lastItem instanceof ImageModel) {
                ImageModel image = (ImageModel) lastItem;
                lastImageId = image.id;
                AppLogger.log("Get More", lastImageId);
            }
        }
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        if (lastImageId != null) {
            firestore.collection("ItemsFeed")
                    .document(lastImageId).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public final void onSuccess(DocumentSnapshot snapshot) {
                            try {
                                if (snapshot.exists()) {
                                    Query query = firestore.collection("ItemsFeed").orderBy("USES", Query.Direction.DESCENDING).startAfter(snapshot).limit(AppFlags.MAX_ITEMS_PER_PAGE);
                                    loadImageQuery(query);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            try {
                query = firestore.collection("ItemsFeed")
                        .orderBy("USES", Query.Direction.DESCENDING)
                        .limit(AppFlags.MAX_ITEMS_PER_PAGE);
                loadImageQuery(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each document becomes an ImageModel whose extra1 holds its use count as text, so 152 becomes
     * "152". The title row is prepended only while the list is still empty, which means only for
     * the first page. A failed query adds nothing.
     */
    private void loadImageQuery(Query query) {
        final List<RecyclerItem> finalItems = new ArrayList<>();
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public final void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                List<DocumentSnapshot> documents = queryDocumentSnapshots.getDocuments();
                for (DocumentSnapshot doc : documents) {
                    ImageModel model = new ImageModel();
                    Map<String, Object> data = doc.getData();
                    model.setData(data);
                    model.image_type = 4;
                    model.extra1 = String.valueOf(model.uses);
                    finalItems.add(model);
                }
                if (items.isEmpty()) {
                    finalItems.add(0, new TitleModel(getSafeString(R.string.top_title), getSafeString(R.string.top_text)));
                }
                setItems(finalItems);
            }
        });
    }

    /**
     * Works like loadImageQuery, but builds GifModel rows and puts a GifTitleModel header on the
     * first page.
     */
    private void loadGifQuery(Query query) {
        final List<RecyclerItem> finalItems = new ArrayList<>();
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public final void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                List<DocumentSnapshot> documents = queryDocumentSnapshots.getDocuments();
                for (DocumentSnapshot doc : documents) {
                    GifModel model = new GifModel();
                    Map<String, Object> data = doc.getData();
                    model.setData(data);
                    model.image_type = 9;
                    finalItems.add(model);
                }
                if (items.isEmpty()) {
                    finalItems.add(0, new GifTitleModel(getSafeString(R.string.top_title), getSafeString(R.string.top_text)));
                }
                setItems(finalItems);
            }
        });
    }

    /**
     * Pages the category's favorite images from AlbumStore 20 at a time, starting from "0" and
     * then from the last shown image's id. An empty page still reaches setItems, which removes the
     * load-more row and so ends paging. A non-empty page also broadcasts an app title built from
     * its first image's category title.
     */
    private void loadFavoriteImages() {
        List<RecyclerItem> imageList = new ArrayList<>();
        List<ImageModel> images;
        ImageModel lastImage = (ImageModel) findLastImage();
        if (lastImage == null) {
            images = AlbumStore.getFavoriteLinksPage(categoryId, "0", "20");
        } else {
            images = AlbumStore.getFavoriteLinksPage(categoryId, lastImage
                    .id, "20");
        }
        imageList.addAll(images);
        setItems(imageList);
        if (images.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("APP_TITLE_CHANGE");
            intent.putExtra("TITLE", images.get(0).cat_title + ": " + getSafeString(R.string.fav_title));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            AppLogger.log("Change Title Sent");
        }
    }

    /**
     * Returns "" once the context is gone or its activity is finishing, so texts built after that
     * come out empty rather than getString failing on a detached fragment.
     */
    private String getSafeString(int resId) {
        if (isActivityAlive()) {
            return getString(resId);
        } else {
            return "";
        }
    }

    /**
     * Loads every favorite category in one go. List 7 gets no load-more row, so the title row is
     * prepended without checking whether the list is empty.
     */
    private void loadFavoriteCategories() {
        List<RecyclerItem> catItems = new ArrayList<>();
        catItems.addAll(AlbumStore.getFavoriteCats(getContext()));
        catItems.add(0,
                new TitleModel(getSafeString(R.string.fav_title), getSafeString(R.string.fav_text)));
        setItems(catItems);
    }

    /**
     * Scans from the end, skipping ad, title and load-more rows, so the paging cursor is always
     * the last real image. Returns null for an empty list or one without images.
     */
    private RecyclerItem findLastImage() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof ImageModel) {
                return items.get(i);
            }
        }
        return null;
    }

    private RecyclerItem findLastGif() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof GifModel) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Same paging as loadFavoriteImages, but over all links of the category (list 4), and the
     * broadcast title is the category title alone.
     */
    private void loadExtraImages() {
        List<RecyclerItem> extraItems = new ArrayList<>();
        List<ImageModel> extraImages;
        ImageModel lastImage = (ImageModel) findLastImage();
        if (lastImage == null) {
            extraImages = AlbumStore.getLinksPage(categoryId, "0", "20");
        } else {
            extraImages = AlbumStore.getLinksPage(categoryId, lastImage.id, "20");
        }
        extraItems.addAll(extraImages);
        setItems(extraItems);
        if (extraImages.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("APP_TITLE_CHANGE");
            intent.putExtra("TITLE", extraImages.get(0).cat_title);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            AppLogger.log("Change Title Sent");
        }
    }

    /**
     * Loads all new images at once under a title row whose text reports their count, formatted
     * with an Arabic locale. With no new images the title row alone is added, reporting a count of
     * 0.
     */
    private void loadNewImages() {
        List<RecyclerItem> newItems = new ArrayList<>();
        List<ImageModel> newImages = AlbumStore.getNewImages();
        newItems.addAll(newImages);
        final String desc = String.format(new Locale("ar"), getSafeString(R.string.new_text), newImages.size());
        newItems.add(0,
                new TitleModel(getSafeString(R.string.new_title), desc));
        setItems(newItems);
    }

    /**
     * Builds, in order, the title row (first load only), the categories that have images, and
     * then, when any exist, a second title row followed by the extra categories, which open Flickr
     * lists.
     */
    private void loadCategories() {
        List<RecyclerItem> allItems = new ArrayList<>();
        List<CatModel> categories = AlbumStore.getCatsWithImages();
        if (items.isEmpty()) {
            allItems.add(0,
                    new TitleModel(getSafeString(R.string.cats), getSafeString(R.string.cats_text)));
        }
        allItems.addAll(categories);
        List<ExtraCatModel> extraCats = AlbumStore.getExtraCats();
        if (extraCats.size() > 0) {
            allItems.add(new TitleModel(getSafeString(R.string.extra_title), getSafeString(R.string.extra_text)));
            allItems.addAll(extraCats);
        }
        setItems(allItems);
    }

    /**
     * Waits one second, then loads the next page. If the RecyclerView is computing a layout at
     * that moment, it waits another second and checks again.
     */
    @Override
    public final void onLoadMore() {
        if (recyclerView != null) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (recyclerView.isComputingLayout()) {
                        onLoadMore();
                    } else {
                        loadContent();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Posted to the swipe layout so it runs on the UI thread after the current message. It empties
     * and reloads the list the same way a pull-to-refresh does, without the spinner. It does
     * nothing before onCreateView or once the activity is finishing.
     */
    public final void reload() {
        if (swipeRefreshLayout != null && isActivityAlive()) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public final void run() {
                    nextPage = 0;
                    adapter.notifyItemRangeRemoved(0, items.size());
                    items.clear();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    loadContent();
                }
            });
        }
    }

    /**
     * Removes only the last load-more row, scanning from the end, and notifies the adapter of that
     * position.
     */
    private void removeLoadMore() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof LoadMoreModel) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Takes 20 random images not yet seen. When none remain, the seen marks are reset and the draw
     * is repeated, so the feed starts over. On the first page the title row goes at the top, and a
     * support row goes above it once the show_support_us date has expired.
     */
    private void loadFeed() {
        List<RecyclerItem> feedItems = new ArrayList<>();
        List<ImageModel> images = AlbumStore.getRandomUnseenImages("20");
        if (images.size() == 0) {
            AlbumStore.resetSeen();
            images = AlbumStore.getRandomUnseenImages("20");
        }
        feedItems.addAll(images);
        if (items.isEmpty()) {
            feedItems.add(0,
                    new TitleModel(getSafeString(R.string.feed_title), getSafeString(R.string.feed_text)));
        }
        if (AppPrefs.isExpired("show_support_us") && items.isEmpty()) {
            feedItems.add(0, new SupportUsModel());
        }
        setItems(feedItems);
    }

    /**
     * The order of steps matters. The old load-more row is dropped first, so an empty batch ends
     * paging. For paged lists a new load-more row is appended to the batch before ads are
     * inserted, which keeps it last. Then the batch is appended and notified, the progress bar is
     * hidden, and resetLoadingRunnable is rearmed.
     */
    public final void setItems(List<RecyclerItem> newItems) {
        removeLoadMore();
        if (newItems.size() == 0) {
            return;
        }
        if (needsLoadMore()) {
            newItems.add(new LoadMoreModel());
        }
        int prevCount = items.size();
        if (usesAds()) {
            items.addAll(insertAds(newItems));
        } else {
            items.addAll(newItems);
        }
        // The second argument is the count added: 20 rows plus 10 new gives (20, 10).
        adapter.notifyItemRangeInserted(prevCount, items.size() - prevCount);
        AppLogger.log("setItems", "Finish");
        hideLoadingIndicator();
        handler.removeCallbacks(resetLoadingRunnable);
        handler.postDelayed(resetLoadingRunnable, 1500);
    }

    /**
     * The parameter shadows the items field, and ads go into this batch only. They land at
     * NATIVE_START_AT and then every ADS_INCREAMENT positions, bounded by the batch size before
     * any insertion. With defaults 4 and 9 and 21 rows (20 images plus load-more), ads land at 4
     * and 13; position 22 is past 21, so the batch grows to 23 with load-more still last. A batch
     * no longer than the start position gets no ads.
     */
    private List<RecyclerItem> insertAds(List<RecyclerItem> items) {
        int position = AppPrefs.getInt("NATIVE_START_AT", 4);
        int increment = AppPrefs.getInt("ADS_INCREAMENT", 9);
        if (!NativeAdsLoader.getInstance().hasAds()) {
            return items;
        }
        if (this.items.size() > 0 && !NativeAdsLoader.getInstance().hasAds()) {
            return items;
        }
        int maxPosition = items.size();
        if (position >= items.size()) {
            return items;
        }
        while (position < maxPosition) {
            try {
                items.add(position, new NativeAdsModel());
                position += increment;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return items;
    }

    /**
     * Lists 1, 3, 7, 12, 9 and 10 get no load-more row from setItems; list 10 adds its own in
     * FlickrPhotosTask.onPostExecute.
     */
    private boolean needsLoadMore() {
        switch (listType) {
            case 1:
            case 3:
            case 7:
            case 12:
            case 9:
            case 10:
                return false;
            default:
                return true;
        }
    }

    /**
     * The category, GIF and comments lists (1, 5 and 12) get no ad rows.
     */
    private boolean usesAds() {
        switch (listType) {
            case 1:
            case 5:
            case 12:
                return false;
            default:
                return true;
        }
    }

    /**
     * Casts the context to Activity, which holds for a fragment hosted in an activity.
     */
    private boolean isActivityAlive() {
        return getContext() != null && !((Activity) getContext()).isFinishing();
    }

    /**
     * Overload that carries a file path, and it acts only on image rows. When AppPrefs reports ads
     * blocked by hosts, every click stops with a toast. The click is stored before asking whether
     * an ad is due. If one is due, the method returns and onResume replays the click; otherwise
     * the stored click is cleared and handled now.
     */
    @Override
    public void onItemClick(int position, int action, String itemPath) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        try {
            if (AppPrefs.isAdsBlockedByHosts()) {
                if (isActivityAlive()) {
                    ToastUtil.showToastWithStyle(getSafeString(R.string.adblocker_enabled), 1);
                }
                return;
            }
            lastClickTag = itemPath;
            lastClickType = action;
            lastClickPosition = position;
            if (shouldShowAd()) return;
            lastClickPosition = RecyclerView.NO_POSITION;
            lastClickTag = "";
            // The list may have shrunk since the click was stored, so a position past its end is
            // dropped.
            if (position >= items.size()) return;
            if (items.get(position) instanceof ImageModel) {
                handleItemAction(position, action, itemPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns InterstitialAdManager's answer for this click. It returns false when the fragment is
     * detached or on any exception, so the click then goes ahead.
     */
    private boolean shouldShowAd() {
        try {
            if (getActivity() != null && isAdded()) {
                return InterstitialAdManager.getInstance().registerClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unregisters the download receiver for list 5, matching its registration in onResume. A
     * download that finishes while the fragment is paused is not handled here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listType == 5) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(downloadReceiver);
            }
        }
    }

    /**
     * Re-registers the download receiver for list 5. It also replays a click held back for an ad,
     * but only when the activity has a support action bar. For list 7 it broadcasts an empty app
     * title.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!isAdded()) return;
            if (listType == 5) {
                if (getActivity() != null) {
                    getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }
            if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                try {
                    // repeat the click that was postponed for an ad
                    if (lastClickPosition != RecyclerView.NO_POSITION && recyclerView != null) {
                        if (lastClickTag.isEmpty()) {
                            onItemClick(lastClickPosition, lastClickType);
                        } else {
                            onItemClick(lastClickPosition, lastClickType, lastClickTag);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listType == 7) {
                AppLogger.log("CAT FAV");
                try {
                    Intent intent = new Intent();
                    intent.setAction("APP_TITLE_CHANGE");
                    intent.putExtra("TITLE", "");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    AppLogger.log("Change Title Sent");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position, int action) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        try {
            if (AppPrefs.isAdsBlockedByHosts()) {
                if (isActivityAlive()) {
                    ToastUtil.showToastWithStyle(getSafeString(R.string.adblocker_enabled), 1);
                }
                return;
            }
            if (items.get(position) instanceof SupportUsModel) {
                switch (action) {
                    case 26:
                        AppPrefs.putDaysFromNow("show_support_us", 300);
                        ImpressionCounter.incrementImpression(1);
                        break;
                    case 27:
                        AppPrefs.putDaysFromNow("show_support_us", 7);
                        ImpressionCounter.incrementImpression(2);

                        break;
                    case 28:
                        AppPrefs.putDaysFromNow("show_support_us", 3);
                        ImpressionCounter.incrementImpression(3);

                        break;
                    case 29: {
                        removeItemAt(position);
                        break;
                    }
                    case 30: {
                        removeItemAt(position);
                        // The cast assumes the host activity is a StartupActivity; any other host
                        // throws here, and the outer catch prints the exception.
                        if (getActivity() != null) {
                            ((StartupActivity) getActivity()).onSupportUsAction();
                        }
                        break;
                    }
                    case 22: {
                        removeItemAt(position);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse("market://details?id=com.pelridex.albums"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                return;
            }
            // From here on the click is stored and may be held back for an ad, as in the
            // three-argument overload.
            lastClickType = action;
            lastClickPosition = position;
            if (shouldShowAd()) return;
            lastClickPosition = RecyclerView.NO_POSITION;
            if (position >= items.size()) return;
            // A category row opens a new ItemsFragment on top of this one, with a back-stack
            // entry. From the category list (1) it shows the category's images (list 4); from any
            // other list it shows the category's favorite images (list 8).
            if (items.get(position) instanceof CatModel) {
                if (isActivityAlive()) {
                    CatModel catModel = (CatModel) items.get(position);
                    ItemsFragment fragment = ItemsFragment
                            .newInstance((listType == 1 ?
                                            4 : 8
                                    ), catModel.id,
                                    catModel.title);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, catModel.id);
                    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                    try {
                        if (isActivityAlive()) {
                            FragmentTransaction transaction = getActivity()
                                    .getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.container, fragment, AppPrefs.nextFragmentTag());
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // All GIF actions need storage permission, and 2 and 20 also need a network. Each one
            // enqueues a download whose description downloadReceiver reads back: share for 2, pick
            // for 19, save for 20. Without permission the request is made and the click is
            // dropped.
            if (items.get(position) instanceof GifModel) {
                if (isActivityAlive()) {
                    GifModel gif = (GifModel) items.get(position);
                    try {
                        if (gif != null) {
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, gif.id);
                            analytics.logEvent("USE_GIF", params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (action == 2) {
                        if (hasStoragePermission()) {
                            ToastUtil.showDefaultToast(getSafeString(R.string.please_wait_share));
                            if (AppPrefs.isNetworkAvailable()) {
                                downloadGif(gif,
                                        action);
                            } else {
                                ToastUtil.showNormalToast(getSafeString(R.string.no_internet));
                            }
                        } else {
                            try {
                                requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                }, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                    switch (action) {
                        case 19:
                            if (hasStoragePermission()) {
                                ToastUtil.showDefaultToast(getSafeString(R.string.please_wait_share));
                                downloadGif(gif,
                                        action);
                            } else {
                                try {
                                    requestPermissions(new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            break;
                        case 20:
                            if (hasStoragePermission()) {
                                if (AppPrefs.isNetworkAvailable()) {
                                    ToastUtil.showStyledToast(getSafeString(R.string.please_wait_save), ToastUtil.ToastStyle.SOFT_MAINTENANCE);
                                    downloadGif(gif,
                                            action);
                                } else {
                                    ToastUtil.showNormalToast(getSafeString(R.string.no_internet));
                                }
                            } else {
                                try {
                                    requestPermissions(new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            break;
                    }
                }
                return;
            }
            // An extra category row opens the Flickr list (10) for the row's ps value and title,
            // then broadcasts that title.
            if (items.get(position) instanceof ExtraCatModel) {
                if (isActivityAlive()) {
                    ExtraCatModel catModel = (ExtraCatModel) items.get(position);
                    ItemsFragment fragment = ItemsFragment
                            .newInstance(10, catModel.ps,
                                    catModel.title);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, catModel.id);
                    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                    if (isActivityAlive()) {
                        FragmentTransaction transaction = getActivity()
                                .getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.container, fragment, AppPrefs.nextFragmentTag());
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    Intent intent = new Intent();
                    intent.setAction("APP_TITLE_CHANGE");
                    intent.putExtra("TITLE", catModel.title);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    AppLogger.log("Change Title Sent");
                }
                return;
            }
            if (items.get(position) instanceof UserModel) {
                if (isActivityAlive()) {
                    UserModel user = (UserModel) items.get(position);
                }
            } else if (items.get(position) instanceof ImageModel) {
                handleItemAction(position, action, "");
            } else if (items.get(position) instanceof CommentModel) {
                final CommentModel comment = (CommentModel) items.get(position);
                // Report (14) and delete (33) both ask for confirmation in a dialog. On yes they
                // broadcast the comment and its position under ACTION_REPORT_COMMENT or
                // ACTION_DELETE_COMMENT, then remove the row here at once.
                if (action == 14) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(),
                            R.style.Theme_ThemeDark_Dialog_Alert);
                    dialogBuilder.setIcon(VectorDrawableCompat.create(getResources(),
                            R.drawable.alert_octagon,
                            getContext().getTheme()));
                    dialogBuilder.setTitle(R.string.action_report);
                    dialogBuilder.setMessage(String.format(getSafeString(R.string.report_confirm), comment.item_text));
                    dialogBuilder.setNegativeButton(R.string.dialog_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog,
                                                          int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.setPositiveButton(getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog,
                                                          int which) {
                                    ToastUtil.showDefaultToast(getSafeString(R.string.item_report_sent));
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("item", comment);
                                    bundle.putInt("Pos", position);
                                    intent.putExtra("item", bundle);
                                    intent.setAction("ACTION_REPORT_COMMENT");
                                    LocalBroadcastManager.getInstance(getContext())
                                            .sendBroadcast(intent);
                                    if (position >= 0) {
                                        items.remove(position);
                                        adapter.notifyItemRemoved(position);
                                    }
                                    dialog.dismiss();
                                }
                            });
                    // The typeface is applied after show because the dialog's message view only
                    // exists once it has been shown.
                    Typeface typeface = Typeface.createFromAsset(getContext()
                            .getAssets(), "fonts/1_roman.ttf");
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setTypeface(typeface);
                } else if (action == 33) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(),
                            R.style.Theme_ThemeDark_Dialog_Alert);
                    dialogBuilder.setIcon(VectorDrawableCompat.create(getResources(),
                            R.drawable.trash_can,
                            getContext().getTheme()));
                    dialogBuilder.setTitle(R.string.action_delete);
                    dialogBuilder.setMessage(String.format(getSafeString(R.string.delete_confirm), comment.item_text));
                    dialogBuilder.setNegativeButton(R.string.dialog_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog,
                                                          int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.setPositiveButton(getString(R.string.dialog_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog,
                                                          int which) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("item", comment);
                                    bundle.putInt("Pos", position);
                                    intent.putExtra("item", bundle);
                                    intent.setAction("ACTION_DELETE_COMMENT");
                                    LocalBroadcastManager.getInstance(getContext())
                                            .sendBroadcast(intent);
                                    if (position >= 0) {
                                        items.remove(position);
                                        adapter.notifyItemRemoved(position);
                                    }
                                    dialog.dismiss();
                                }
                            });
                    Typeface typeface = Typeface.createFromAsset(getContext()
                            .getAssets(), "fonts/1_roman.ttf");
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setTypeface(typeface);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeItemAt(int position) {
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Downloads the GIF through DownloadManager to a file named with a SecureRandom int in the
     * configured directory. Only saves (20) appear in the downloads UI and keep a notification
     * after completion. The completion broadcast reaches downloadReceiver only while list 5 is
     * resumed.
     */
    private void downloadGif(GifModel gif,
                             int action) {
        if (!isActivityAlive()) {
            return;
        }
        String dirName = AppPrefs.getString("directory_name", getSafeString(R.string.app_name));
        String path = AppPrefs.buildImagePath(new SecureRandom().nextInt(), dirName, ".gif");
        File file = new File(path);
        DownloadManager downloadManager = (DownloadManager) getActivity()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(gif.url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(getSafeString(R.string.app_name) + " - " + getSafeString(R.string.gifs));
        // the description tells the download receiver what to do with the finished file
        if (action == 20) {
            request.setDescription(getSafeString(R.string.save));
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else if (action == 2) {
            request.setDescription(getSafeString(R.string.share));
        } else if (action == 19) {
            request.setDescription(getSafeString(R.string.pick));
        }
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.fromFile(file));
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
    }

    /**
     * Tracking starts first on ShareTrackTask, which ignores codes it does not track, and then the
     * action runs. Action 2 shares through any app; 25, 6 and 4 pass a package name so shareImage
     * targets one app; 20 saves. All of these need storage permission, and 2 and 20 also need a
     * network; without permission they only request it.
     */
    private void handleItemAction(int position, int action, String path) {
        if (!isActivityAlive()) return;
        final ImageModel image = (ImageModel) items.get(position);
        AppLogger.log(image.url);
        try {
            new ShareTrackTask().execute(image, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (action) {
            case 2: {
                if (hasStoragePermission()) {
                    if (AppPrefs.isNetworkAvailable()) {
                        ImageHelper.shareImage(ImageHelper
                                        .getCleanUrl(image), "",
                                getContext());
                    } else {
                        ToastUtil.showNormalToast(getSafeString(R.string.no_internet));
                    }
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Returns the given path as a file URI to the starting activity, then closes it.
            case 19: {
                if (hasStoragePermission()) {
                    if (isActivityAlive()) {
                        Intent resultIntent = new Intent();
                        File file = new File(path);
                        resultIntent.setData(Uri.fromFile(file));
                        AppLogger.log(path);
                        getActivity().setResult(Activity.RESULT_OK, resultIntent);
                        getActivity().finish();
                    }
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 25:
                if (hasStoragePermission()) {
                    ImageHelper.shareImage(ImageHelper
                                    .getCleanUrl(image), "com.facebook.orca",
                            getContext());
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 6: {
                if (hasStoragePermission()) {
                    ImageHelper.shareImage(ImageHelper
                                    .getCleanUrl(image), "com.facebook.katana",
                            getContext());
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 4: {
                if (hasStoragePermission()) {
                    ImageHelper.shareImage(ImageHelper
                                    .getCleanUrl(image), "com.whatsapp",
                            getContext());
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 20:
                if (hasStoragePermission()) {
                    if (AppPrefs.isNetworkAvailable()) {
                        ImageHelper.saveImage(image,
                                getContext());
                    } else {
                        ToastUtil.showNormalToast(getSafeString(R.string.no_internet));
                    }
                } else {
                    try {
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Opens the image's category (list 4) unless this list already shows that category, in
            // which case a toast appears instead. In list 10 nothing happens.
            case 24:
                if (listType == 4 && categoryId.equals(image.cat_id)) {
                    ToastUtil.showNormalToast("أنت في قائمة " + image.cat_title);
                } else if (listType != 10) {
                    ItemsFragment fragment = ItemsFragment
                            .newInstance(4,
                                    image.cat_id);
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, image.cat_id);
                    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.container, fragment, AppPrefs.nextFragmentTag());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                break;
            // Opens CommentsActivity with this image's id.
            case 16: {
                Intent intent = new Intent(getActivity(),
                        CommentsActivity.class);
                intent.putExtra("id", image.id);
                startActivity(intent);
                break;
            }
            case 7:
            case 8:
            // Toggles the favorite flag in the model and in AlbumStore. In the favorites list (8)
            // the row is removed; in other lists it is repainted. Either way the category id is
            // broadcast, so a favorite-category list (7) refreshes that category's row.
            case 17: {
                image.isFav = !image.isFav;
                AlbumStore.setFavorite(image.id, image.isFav ? 1 : 0);
                AlbumStore.updateUses(image);
                if (listType == 8) {
                    AppLogger.log("pre notifyItemRemoved");
                    items.remove(position);
                    adapter.notifyItemRemoved(position);
                    AppLogger.log("after notifyItemRemoved");
                } else {
                    AppLogger.log("pre notifyItemChanged");
                    adapter.notifyItemChanged(position, image);
                    AppLogger.log("after notifyItemChanged");
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_FAV_LIST_ITEM");
                intent.putExtra("ID", image.cat_id);
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(intent);
                break;
            }
        }
    }

    /**
     * True only when both write and read storage are granted, the same pair that every permission
     * request here asks for.
     */
    private boolean hasStoragePermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
