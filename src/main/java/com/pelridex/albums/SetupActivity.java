/*
 * Lets the user choose at least three topics from a two-column grid, then saves the choice. In
 * setup mode 1, the default, it first runs a category-creation worker. When that succeeds, it
 * fills the grid and runs an image-creation worker whose success sets the appReady preference.
 * Confirming before appReady is set shows a non-cancelable progress dialog, and pollRunnable
 * rechecks the flag every second. Once the flag is set, the selected and deselected topic ids go
 * to AlbumStore. In mode 1 the ad components are also started and StartupActivity is opened before
 * this activity finishes. selectedIds, deselectedIds and selectedCount are shared by list loading,
 * item toggling and the three confirm paths.
 */
package com.pelridex.albums;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelridex.albums.adapter.FeedAdapter;
import com.pelridex.albums.ads.InterstitialAdManager;
import com.pelridex.albums.ads.NativeAdsLoader;
import com.pelridex.albums.ads.StickersInterstitialAdManager;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.TopicModel;
import com.pelridex.albums.db.AlbumStore;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;
import com.pelridex.albums.util.ToastUtil;
import com.pelridex.albums.wrk.CreateCatsWorker;
import com.pelridex.albums.wrk.CreateImagesWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SetupActivity extends AppCompatActivity implements ItemClickListener {

    TextView titleText;
    RecyclerView itemsList;
    ImageView confirmButton;
    /**
     * Number of topics currently selected. It counts preselected topics from loadCatsList and
     * changes by one on each toggle, and every confirm path requires it to be at least 3.
     */
    int selectedCount;
    FeedAdapter adapter;
    AlertDialog progressDialog;
    private FirebaseAnalytics analytics = null;
    /**
     * Replaced in onCreate by the intent extra. Only the value 1 runs the workers and starts
     * StartupActivity after confirming.
     */
    int setupMode = 1;
    /**
     * A toggle moves a topic id between this list and deselectedIds. Both lists are handed to
     * AlbumStore.updateCatVisibility when setup completes.
     */
    List<String> selectedIds = new ArrayList<>();
    List<String> deselectedIds = new ArrayList<>();
    boolean busy = false;

    /**
     * Backing list of the adapter, filled only by loadCatsList. Positions passed to onItemClick
     * index into it.
     */
    List<RecyclerItem> items  = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup2);

        titleText = findViewById(R.id.textView);

        confirmButton = findViewById(R.id.choose_cats_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below three selections the tap only shows a hint.
                if (selectedCount<3) {
                    ToastUtil.showNormalToast(getString(R.string.choose_cats_hint));
                    return;
                }
                // appReady stays false until the image worker reports success. In that case the
                // tap waits instead of saving.
                if (!AppPrefs.getBoolean(Constants.PrefKeys.appReady, false)) {
                    if (!isFinishing()) {
                        // The dialog is built once and reused on later taps.
                        if (progressDialog == null) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SetupActivity.this, R.style.Theme_ThemeDark_Dialog_Alert);
                            builder.setView(R.layout.dialog_download_progress);
                            progressDialog = builder.create();
                        }

                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        TextView progressText = progressDialog.findViewById(R.id.progress_text);
                        if (progressText != null) {
                            progressText.setText(getString(R.string.init_wait_text));
                            progressText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font2.otf"));
                        }
                    }
                    // Removing before posting keeps repeated taps from queuing several pollers.
                    handler.removeCallbacks(pollRunnable);
                    handler.postDelayed(pollRunnable, 1000L);
                    return;
                }

                // Selection is saved before any navigation. In a mode other than 1 the activity
                // just finishes afterwards.
                AlbumStore.updateCatVisibility(selectedIds, deselectedIds);
                if (setupMode == 1) {
                    AdSettings.addTestDevice("c32927b5-6ba9-4db3-8768-7ea5917c0173");
                    AdSettings.addTestDevice("92f5df2a6bd36f5f10fcdd2699dbe535");
                    AdSettings.addTestDevice("c592b3551ece22d4290b34378c668f1f");
                    AdSettings.addTestDevice("1a99ee89c71835ee3da0407ac42e7442");
                    AdSettings.addTestDevice("558041899d0f8536034c216749d28d39");
                    AdSettings.addTestDevice("afc3f99dce3ab83862bfc17714c99f36");
                    AdSettings.addTestDevice("1d1fb11f1839eb828894be211c2e4a98");
                    AdSettings.addTestDevice("8a9c6327e5d4fc928ef38020b03b166f");
                    AdSettings.addTestDevice("54c23b56-6891-4419-9218-17f31746013a");
                    NativeAdsLoader.getInstance().start(getApplicationContext());
                    StickersInterstitialAdManager.getInstance().init(getApplicationContext());
                    InterstitialAdManager.getInstance().init(getApplicationContext());
                    startActivity(new Intent(SetupActivity.this, StartupActivity.class));
                }
                finish(); // no need to return back
            }
        });
        // Same flow as the confirm image. This control is visible only while selectedCount is at
        // least 3.
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCount<3) {
                    ToastUtil.showNormalToast(getString(R.string.choose_cats_hint));
                    return;
                }
                if (!AppPrefs.getBoolean(Constants.PrefKeys.appReady, false)) {
                    if (!isFinishing()) {
                        if (progressDialog == null) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SetupActivity.this, R.style.Theme_ThemeDark_Dialog_Alert);
                            builder.setView(R.layout.dialog_download_progress);
                            progressDialog = builder.create();
                        }

                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        TextView progressText = progressDialog.findViewById(R.id.progress_text);
                        if (progressText != null) {
                            progressText.setText(getString(R.string.init_wait_text));
                            progressText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font2.otf"));
                        }
                    }
                    handler.removeCallbacks(pollRunnable);
                    handler.postDelayed(pollRunnable, 1000L);
                    return;
                }

                AlbumStore.updateCatVisibility(selectedIds, deselectedIds);
                if (setupMode == 1) {
                    AdSettings.addTestDevice("c32927b5-6ba9-4db3-8768-7ea5917c0173");
                    AdSettings.addTestDevice("92f5df2a6bd36f5f10fcdd2699dbe535");
                    AdSettings.addTestDevice("c592b3551ece22d4290b34378c668f1f");
                    AdSettings.addTestDevice("1a99ee89c71835ee3da0407ac42e7442");
                    AdSettings.addTestDevice("558041899d0f8536034c216749d28d39");
                    AdSettings.addTestDevice("afc3f99dce3ab83862bfc17714c99f36");
                    AdSettings.addTestDevice("1d1fb11f1839eb828894be211c2e4a98");
                    AdSettings.addTestDevice("8a9c6327e5d4fc928ef38020b03b166f");
                    AdSettings.addTestDevice("54c23b56-6891-4419-9218-17f31746013a");
                    NativeAdsLoader.getInstance().start(getApplicationContext());
                    StickersInterstitialAdManager.getInstance().init(getApplicationContext());
                    InterstitialAdManager.getInstance().init(getApplicationContext());
                    startActivity(new Intent(SetupActivity.this, StartupActivity.class));
                }
                finish(); // no need to return back
            }
        });
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is enabled, but the bar is then hidden, so no up control is shown.
            actionBar.hide();
        }

        String title2 = String.format(getString(R.string.selected_cats), selectedCount);

        // Get the widgets reference from XML layout
        itemsList = findViewById(R.id.items_list);
        this.analytics = FirebaseAnalytics.getInstance(this);
        // Lay out the topics in a two-column grid
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
        itemsList.setLayoutManager(layoutManager);

        // Read from the extra keyed by Constants.PrefKeys.setupMode, with 1 when absent. Modes
        // other than 1 load topics straight from the store without running either worker.
        setupMode = getIntent().getIntExtra(Constants.PrefKeys.setupMode, 1);
        if (setupMode==1) {
            UUID createCatsRequest = CreateCatsWorker.enqueueCreateCats();
            // The observer is bound to this activity's lifecycle, so it stops receiving updates
            // once the activity is destroyed.
            WorkManager.getInstance()
                    .getWorkInfoByIdLiveData(createCatsRequest)
                    .observe(this, this::onCatsWorkChanged);
        } else {
            loadCatsList();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending polls so the runnable does not dismiss dialogs, save or start activities
        // after destruction.
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable runs on
     * that thread.
     */
    Handler handler = new Handler();
    // Checks every second whether the background setup is ready
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself each second with no attempt limit until the flag becomes true.
            if (!AppPrefs.getBoolean(Constants.PrefKeys.appReady, false)) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 1000L);
            } else {
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // Repeats the confirm completion steps with the selection as it stood when polling
                // ended.
                AlbumStore.updateCatVisibility(selectedIds, deselectedIds);
                if (setupMode == 1) {
                    AdSettings.addTestDevice("c32927b5-6ba9-4db3-8768-7ea5917c0173");
                    AdSettings.addTestDevice("92f5df2a6bd36f5f10fcdd2699dbe535");
                    AdSettings.addTestDevice("c592b3551ece22d4290b34378c668f1f");
                    AdSettings.addTestDevice("1a99ee89c71835ee3da0407ac42e7442");
                    AdSettings.addTestDevice("558041899d0f8536034c216749d28d39");
                    AdSettings.addTestDevice("afc3f99dce3ab83862bfc17714c99f36");
                    AdSettings.addTestDevice("1d1fb11f1839eb828894be211c2e4a98");
                    AdSettings.addTestDevice("8a9c6327e5d4fc928ef38020b03b166f");
                    AdSettings.addTestDevice("54c23b56-6891-4419-9218-17f31746013a");
                    NativeAdsLoader.getInstance().start(getApplicationContext());
                    StickersInterstitialAdManager.getInstance().init(getApplicationContext());
                    InterstitialAdManager.getInstance().init(getApplicationContext());
                    startActivity(new Intent(SetupActivity.this, StartupActivity.class));
                }
                finish(); // no need to return back
            }
        }
    };

    private void onCatsWorkChanged(WorkInfo catsInfo) {
        // isFinished is true for succeeded, failed and cancelled work. Output without a
        // workerStatus reads as 0, which here does nothing.
        if (catsInfo != null && catsInfo.getState().isFinished()) {
            int status = catsInfo.getOutputData().getInt(Constants.PrefKeys.workerStatus, 0);
            if (status == 1) {
                // isDestroyed exists only from API 17, so older devices skip this guard. On newer
                // ones it stops before touching views of a destroyed activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
                loadCatsList();
                // Image creation is queued only after categories succeed and the grid is loaded.
                UUID createImagesRequest = CreateImagesWorker.enqueueCreateImages();
                WorkManager.getInstance()
                        .getWorkInfoByIdLiveData(createImagesRequest)
                        .observe(this, this::onImagesWorkChanged);
            }
        }
    }

    private void onImagesWorkChanged(WorkInfo imagesInfo) {
        if (imagesInfo != null && imagesInfo.getState().isFinished()) {
            int status = imagesInfo.getOutputData().getInt(Constants.PrefKeys.workerStatus, 0);
            if (status == 1) {
                AppLogger.log("Create Images", "DONE");
                // The flag pollRunnable and the confirm paths wait for.
                AppPrefs.putBoolean(Constants.PrefKeys.appReady, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isDestroyed()) {
                        return;
                    }
                }
            } else {
                // Any status other than 1 clears the flag, shows the worker's "alert" text and
                // closes setup.
                AppPrefs.putBoolean(Constants.PrefKeys.appReady, false);
                ToastUtil.showNormalToast(imagesInfo.getOutputData().getString("alert"));
                finish();
            }
        }
    }

    @Override
    public void onItemClick(int position, int actionReq) {

    }

    @Override
    public void onItemClick(int position, int actionReq, String data) {
        // Only action code 23 toggles a topic. Other codes are ignored.
        if (actionReq == 23) {
            try {
                // The cast expects every item to be a TopicModel. A ClassCastException or a bad
                // position is caught and only printed.
                TopicModel topic = (TopicModel) items.get(position);
                topic.selected = !topic.selected;
                // The topic is passed as the change payload to the adapter.
                adapter.notifyItemChanged(position, topic);
                // For example, toggling a preselected topic off removes its id from selectedIds,
                // adds it to deselectedIds and lowers the count.
                if (topic.selected) {
                    selectedIds.add(topic.topic_id);
                    deselectedIds.remove(topic.topic_id);
                    selectedCount++;
                } else {
                    deselectedIds.add(topic.topic_id);
                    selectedIds.remove(topic.topic_id);
                    selectedCount--;
                }
                // With the count at 3, for example, one deselection drops it to 2 and hides
                // button4.
                findViewById(R.id.button4).setVisibility(selectedCount>=3 ? View.VISIBLE : View.GONE);
                String title2 = String.format(getString(R.string.selected_cats), selectedCount);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadCatsList() {
        AppLogger.log("showCatsList");

        // Preselected topics join selectedIds and the count, but unselected ones are not added to
        // deselectedIds. That list fills only through toggles.
        for (RecyclerItem item : AlbumStore.getTopics()) {
            if (((TopicModel) item).selected) {
                selectedIds.add(((TopicModel) item).topic_id);
                selectedCount++;
            }
            items.add(item);
        }
        int color = androidx.core.content.ContextCompat.getColor(this, R.color.app_color28);
        // The confirm image is tinted with MULTIPLY: app_color8 below three selections,
        // app_color28 otherwise. The tint is set only here, when the list loads.
        confirmButton.getDrawable().setColorFilter(selectedCount<3 ? androidx.core.content.ContextCompat.getColor(this, R.color.app_color8)
                : color, PorterDuff.Mode.MULTIPLY);
        findViewById(R.id.button4).setVisibility(selectedCount>=3 ? View.VISIBLE : View.GONE);
        // The adapter reads the shared items list, and this activity receives its clicks.
        adapter = new FeedAdapter(items, this);
        adapter.clickListener = this;
        itemsList.setAdapter(adapter);

    }

}
