package com.tordazo.android.radioplayerkidsfm;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task on a handler's thread and waits until it has run, so that the HTTP server's threads
 * can hand back what the UI thread computed.
 */
public class SynchronousHandler {

    public static void postAndWait(final Handler handler, final Runnable runnable) {
        // Already on the handler's thread: waiting for its queue would wait forever.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
