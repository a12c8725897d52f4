/*
 * Holds shared executors: two static thread-pool schedulers, one for rendering and one for I/O,
 * created once when ThreadPools is first used, plus an executor that hands runnables to the main
 * thread.
 */
package com.pspdfkit.framework.utilities;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.pspdfkit.framework.utilities.threading.ThreadPoolScheduler;

import java.util.concurrent.Executor;

public final class ExecutorHolder {

    /**
     * Provides background thread pools.
     */
    public static final class ThreadPools {
        private static final ThreadPoolScheduler renderExecutor = new ThreadPoolScheduler("pspdfkit-render", 1);
        private static final ThreadPoolScheduler ioExecutor = new ThreadPoolScheduler("pspdfkit-io", 2);

        public static ThreadPoolScheduler getRenderExecutor() {
            return renderExecutor;
        }

        public static ThreadPoolScheduler getIoExecutor() {
            return ioExecutor;
        }
    }

    /**
     * Each holder gets its own MainThreadExecutor, but all of them post through the single static
     * handler.
     */
    final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    /**
     * An executor which executes things on the UI thread.
     */
    static final class MainThreadExecutor implements Executor {

        private final static Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(@NonNull java.lang.Runnable runnable) {
            // Posting queues the runnable, so it runs later even when called from the main thread.
            mainHandler.post(runnable);
        }
    }

}
