/*
 * Runs tasks on a thread pool whose work queue orders them by their own compareTo, so the smallest
 * queued task runs next. execute, cancel and shutdown all lock the executor, so no task is
 * submitted or removed in the middle of a shutdown. After shutdown, execute drops tasks without an
 * error and cancel returns false.
 */
package com.weltazo.wflibrary.tiler;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor<T extends Comparable<T> & Runnable> {

  private static final String logTag = TaskExecutor.class.getSimpleName();

  private final ThreadPoolExecutor executor;

  private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

  @SuppressLint("NewApi")
  public TaskExecutor() {
    // 10 is only the initial capacity; PriorityBlockingQueue grows as needed.
    PriorityBlockingQueue queue =
        new PriorityBlockingQueue<>(10, new TaskComparator());

    ThreadFactory f = new PriorityThreadFactory();

    executor = new ThreadPoolExecutor(
        1,
        5,
        60,
        KEEP_ALIVE_UNIT,
        queue,
        f);

    // Lets even the single core thread end after 60 idle seconds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      executor.allowCoreThreadTimeOut(true);
    }
  }

  public final void execute(T runnable) {
    synchronized (executor) {
      if (!executor.isTerminating() && !executor.isTerminated()) {
        executor.execute(runnable);
      }
    }
  }

  /**
   * Returns whether the task was still queued, so that it will not run.
   */
  public final boolean cancel(T runnable) {
    synchronized (executor) {
      boolean removed = false;
      if (!executor.isTerminating() && !executor.isTerminated()) {
        removed = executor.remove(runnable);
        // purge also drops cancelled Future entries still sitting in the queue.
        executor.purge();
      }
      return removed;
    }
  }

  public final void shutdown() {
    synchronized (executor) {
      executor.shutdown();
    }
  }

  private final class TaskComparator implements Comparator<T> {

    @Override public final int compare(T o1, T o2) {
      return o1.compareTo(o2);
    }
  }

  private static final class PriorityThreadFactory implements ThreadFactory {
    @Override public final Thread newThread(@NonNull Runnable r) {
      return new Thread(r, logTag) {
        @Override public final void run() {
          // setThreadPriority changes the calling thread, so it is done inside run on the pool
          // thread itself.
          Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
          super.run();
        }
      };
    }
  }
}
