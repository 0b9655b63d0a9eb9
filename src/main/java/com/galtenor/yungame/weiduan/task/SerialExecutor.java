/*
 * Queues runnables and hands at most maxConcurrent of them at a time to the shared AsyncTask pool,
 * in submission order. When a runnable finishes it frees its slot and schedules the next queued
 * one.
 */
package com.galtenor.yungame.weiduan.task;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {
  AtomicInteger activeCount = new AtomicInteger();
  final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
  final int maxConcurrent;
  Runnable active;

  public SerialExecutor() {
    this(1);
  }

  public SerialExecutor(int maxConcurrent) {
    this.maxConcurrent = maxConcurrent;
  }

  public synchronized void execute(final Runnable runnable) {
    queue.offer(new Runnable() {
      public void run() {
        try {
          runnable.run();
        } finally {
          // Runs even if the runnable throws, so a failure still frees its slot.
          activeCount.decrementAndGet();
          scheduleNext();
        }
      }
    });
    if (active == null) {
      scheduleNext();
    }
  }

  protected synchronized void scheduleNext() {
    while (activeCount.get() < maxConcurrent) {
      if ((active = queue.poll()) != null) {
        activeCount.addAndGet(1);
        AsyncTask.THREAD_POOL.execute(active);
      } else {
        break;
      }
    }
  }
}
