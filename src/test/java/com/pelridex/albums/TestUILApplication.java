package com.pelridex.albums;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as the tests start it (robolectric.properties): each test is a new process on a device,
 * but in one JVM the statics of WorkManager and FileProvider would still hold the previous test's
 * app, so they start anew here; and each test starts with an empty Firestore stand-in.
 */
public class TestUILApplication extends UILApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Configuration configuration = getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseFirestore.clearStore();
    }
}
