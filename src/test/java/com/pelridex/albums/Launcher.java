package com.pelridex.albums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.Constants;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the home screen would: the manifest's launcher activity, then each activity it starts. */
public final class Launcher {
    /** The main screen that firstRun last returned, to take it through pause, stop and restart. */
    static ActivityController<? extends Activity> mainScreen;

    /**
     * Only static helpers; never instantiated.
     */
    private Launcher() {
    }

    /** Launches the app and returns the activity left on the screen. */
    public static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Follows each started activity in turn until none is started, or until one is started by
        // an intent without a component.
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            // Starts made through the application context are recorded on the application's
            // shadow, not the activity's, so both are checked.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        // Null when the package has no launch intent.
        return activity;
    }

    /**
     * Goes through the first run as a new user: launches the app, waits for the topics, taps the
     * first three and confirms; returns the main screen once the image database is ready.
     */
    public static Activity firstRun() throws Exception {
        Activity setup = start();
        RecyclerView topics = setup.findViewById(R.id.items_list);
        // At least three topics must exist for the three taps below.
        waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() >= 3);
        for (int i = 0; i < 3; i++) {
            // Scrolling and laying out before each tap makes sure holder i exists.
            topics.scrollToPosition(i);
            topics.measure(0, 0);
            topics.layout(0, 0, 1000, 4000);
            topics.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        setup.findViewById(R.id.choose_cats_confirm).performClick();
        waitFor(() -> AppPrefs.getBoolean(Constants.PrefKeys.appReady, false));
        // Two more seconds of looper time let the delayed start of the main screen run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(setup).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The controller is kept so the main screen can later be taken through its lifecycle.
        mainScreen = Robolectric.buildActivity(type, next).setup();
        return mainScreen.get();
    }

    /** Runs the main looper until the condition holds, while background work (WorkManager) goes on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A real-time limit of 20 s; going past it fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            // Sleeping lets background threads get ahead, and the next idle runs what they posted
            // to the main thread.
            Thread.sleep(20);
        }
    }

    /** The texts of the visible text views under the given view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        visibleTexts(view, out);
        return out;
    }

    /** Collects the texts of the visible text views under the given view. */
    public static void visibleTexts(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, and text views with empty text are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; createBitmap throws IllegalArgumentException
        // for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
