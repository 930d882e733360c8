package dev.garsator.music;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A named worker thread running posted tasks one at a time, in order. It starts itself and is
 * ready to take tasks when the constructor returns.
 */
public class DispatchQueue extends Thread {
    /**
     * Volatile, since it is set on the queue thread and read by the threads that post.
     */
    private volatile Handler handler;
    private final CountDownLatch ready = new CountDownLatch(1);

    public DispatchQueue(String name) {
        super(name);
        // A daemon, so an idle queue does not keep the process alive.
        setDaemon(true);
        start();
        try {
            // Waits until run() has created the handler, so postRunnable works as soon as this
            // returns.
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Drops the task if it has not started yet.
     */
    public void cancelRunnable(Runnable runnable) {
        // Removes every pending post of this same Runnable object.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        ready.countDown();
        Looper.loop();
    }
}
