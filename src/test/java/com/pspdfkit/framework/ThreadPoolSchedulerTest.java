/*
 * Checks two guarantees of a one-thread `ThreadPoolScheduler` through an RxJava worker. A task
 * that throws must not stop later tasks on the same worker. A delayed task must wait out its delay
 * while a task scheduled after it, with no delay, runs first. Latches with a 10-second limit keep
 * a failing pool from hanging the test.
 */
package com.pspdfkit.framework;

import com.pspdfkit.framework.utilities.threading.ThreadPoolScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pools that run renders, searches and disk writes, each here with one thread. */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolSchedulerTest {

    @Test
    public void aFailingTaskLeavesThePoolRunningLaterTasks() throws InterruptedException {
        Scheduler.Worker worker = new ThreadPoolScheduler("failing", 1).createScheduler(1).createWorker();
        CountDownLatch ran = new CountDownLatch(1);
        // If this exception ended the only thread, the next task would never run and the await
        // would time out.
        worker.schedule(() -> { throw new IllegalStateException("a failing task"); });
        worker.schedule(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aDelayedTaskRunsOnceItsDelayHasPassed() throws InterruptedException {
        Scheduler.Worker worker = new ThreadPoolScheduler("delayed", 1).createScheduler(1).createWorker();
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch ran = new CountDownLatch(2);
        long start = System.nanoTime();
        // 300,000,000 ns is the 300 ms delay, so the recorded flag is true only if the task ran no
        // earlier than its delay.
        worker.schedule(() -> { order.add("delayed after " + (System.nanoTime() - start >= 300_000_000L)); ran.countDown(); },
                300, TimeUnit.MILLISECONDS);
        worker.schedule(() -> { order.add("at once"); ran.countDown(); });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The expected order shows that the delay did not hold up the task scheduled after it, and
        // that the delayed task still ran once its time had passed.
        assertEquals("[at once, delayed after true]", order.toString());
    }
}
