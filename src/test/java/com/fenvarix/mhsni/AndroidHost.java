package com.fenvarix.mhsni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for AudioCacheService under Robolectric, which records the services that
 * code starts but runs none: it starts each with its intent, lets the main looper, the services'
 * worker threads and AsyncTasks finish, and so delivers the local broadcasts, until nothing is
 * left. It records every AudioCache broadcast.
 */
final class AndroidHost {
    static final String BROADCAST = "com.fenvarix.mhsni.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    private int startId;
    // AsyncTasks started and not yet finished
    private final AtomicInteger asyncTasks = new AtomicInteger();

    AndroidHost() {
        // a new process: no broadcast manager and no registered caches left by an earlier test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        start();
    }

    // create a new instance of the service
    AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        return service;
    }

    // an intent to the service with action com.fenvarix.mhsni.AudioCache.action.NAME
    static Intent command(String name) {
        return new Intent("com.fenvarix.mhsni.AudioCache.action." + name);
    }

    // send the service a command and run what follows
    void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        run();
    }

    // start the requested services one by one, until the loopers and workers are idle
    void run() {
        boolean settled = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                runService(next);
                settled = false;
            } else if (asyncTasks.get() > 0) {
                sleep();
                settled = false;
            } else if (settled) {
                return;
            } else {
                settled = true;
            }
        }
    }

    // run one of the helper services, all IntentServices, for its intent
    void runService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(
                intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> started =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
            shadowOf(worker).idle();
            started.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // the AudioCache broadcasts with action com.fenvarix.mhsni.AudioCache.broadcast.NAME
    List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
