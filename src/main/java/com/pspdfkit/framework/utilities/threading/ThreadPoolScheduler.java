/*
 * Runs RxJava actions on a fixed pool of threads that all take work from one shared priority
 * queue. Each scheduler from createScheduler carries one priority, and its workers wrap every
 * action in a PriorityTask with that priority before adding it to the queue. The pool threads loop
 * forever, each taking the highest-priority task, until interrupted. Cancelling a task that is
 * still waiting removes it from the queue, and unsubscribing a worker cancels all of its tasks
 * without stopping the pool.
 */
package com.pspdfkit.framework.utilities.threading;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/** A scheduler to schedule tasks in threads pool with priorities. */
public final class ThreadPoolScheduler {

  //region Types.

  static final class PriorityTask implements Comparable, Action0 {
    private final Action0 action;
    private final int priority;

    private PriorityTask(final Action0 action, final int priority) {
      this.action = action;
      this.priority = priority;
    }

    @Override
    public final int compareTo(@NonNull final Object o) {
      // Reversed subtraction puts higher priorities at the head of the queue: for priorities 5 and
      // 1, the task with 5 compared to the one with 1 gives 1 - 5 = -4, so it runs first.
      // PriorityBlockingQueue keeps no order among equal priorities.
      return ((PriorityTask) o).priority - priority;
    }

    @Override
    public final void call() {
      action.call();
    }
  }

  static final class PriorityWorker extends Scheduler.Worker {
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private final PriorityBlockingQueue<PriorityTask> queue;
    private final int priority;

    public PriorityWorker(
        final PriorityBlockingQueue<PriorityTask> queue, final int priority) {
      this.queue = queue;
      this.priority = priority;
    }

    @Override
    public final Subscription schedule(final Action0 action) {
      return schedule(action, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public final Subscription schedule(final Action0 action, final long delayTime,
                                       final TimeUnit unit) {
      final ScheduledAction scheduledAction = new ScheduledAction(action);
      // The pool thread runs the scheduled action, which leaves the worker's set when done and
      // hands a thrown error to the error handler, so the thread's loop goes on.
      final PriorityTask priorityTask = new PriorityTask(new Action0() {
        @Override
        public final void call() {
          scheduledAction.run();
        }
      }, priority);
      scheduledAction.add(Subscriptions.create(new Action0() {
        @Override
        public final void call() {
          // Cancelling before a pool thread takes the task drops it from the queue. Once taken,
          // remove finds nothing and the run goes on.
          queue.remove(priorityTask);
        }
      }));

      // Linking both ways lets a finished action leave the worker's set, and lets the worker's
      // unsubscribe cancel every action still pending.
      scheduledAction.addParent(subscriptions);
      subscriptions.add(scheduledAction);
      // The queue is unbounded, so offer never blocks and returns at once. A delayed task joins
      // the queue once its delay has passed.
      if (delayTime <= 0) {
        queue.offer(priorityTask);
      } else {
        // The timer's subscription belongs to the scheduled action, so cancelling during the delay
        // also stops the timer and the task never enters the queue.
        scheduledAction.add(Observable.timer(delayTime, unit).subscribe(new Action1<Long>() {
          @Override
          public final void call(final Long tick) {
            queue.offer(priorityTask);
          }
        }));
      }
      return scheduledAction;
    }

    @Override
    public final void unsubscribe() {
      // Ends only this worker's actions. The shared queue, the pool threads and other workers keep
      // running.
      subscriptions.unsubscribe();
    }

    @Override
    public final boolean isUnsubscribed() {
      return subscriptions.isUnsubscribed();
    }
  }

  /**
   * An inner class, not static, so its workers reach the enclosing instance's taskQueue.
   */
  final class PriorityScheduler extends Scheduler {
    private final int priority;

    public PriorityScheduler(final int priority) {
      this.priority = priority;
    }

    @Override
    public final Scheduler.Worker createWorker() {
      return new PriorityWorker(taskQueue, priority);
    }
  }

  //endregion

  final PriorityBlockingQueue<PriorityTask> taskQueue = new PriorityBlockingQueue<>();

  /**
   * Every pool thread gets the same name. newFixedThreadPool throws IllegalArgumentException when
   * threads is zero or less.
   */
  public ThreadPoolScheduler(final String name, final int threads) {
    final ExecutorService executorService =
        Executors.newFixedThreadPool(threads, new ThreadFactory() {
      @Override
      public final Thread newThread(@NonNull final Runnable runnable) {
        return new Thread(runnable, name);
      }
    });

    // Start a long running task for each thread that is going to handle the execution of tasks.
    for (int i = 0; i < threads; ++i) {
      executorService.submit(new Runnable() {
        @Override
        public final void run() {
            try {
              while (true) {
                // take blocks the thread until a task is queued.
                taskQueue.take().call();
              }
            } catch (final InterruptedException iex) {
              // Restores the interrupt flag and leaves the loop, so this thread stops taking
              // tasks.
              Thread.currentThread().interrupt();
            }
        }
      });
    }
  }

  /**
   * Schedulers made with the same priority share the one queue and compete equally.
   */
  public final Scheduler createScheduler(final int priority) {
    return new PriorityScheduler(priority);
  }
}
