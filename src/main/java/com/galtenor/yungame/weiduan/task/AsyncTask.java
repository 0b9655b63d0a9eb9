/*
 * Runs a subclass's call() on an executor through a FutureTask, wraps its return value or
 * exception in a Response, stores it, passes it to an optional ResultCallback and wakes threads
 * blocked in getResult(). A task moves from created to pending, running and finished, and
 * executeOn() accepts it only while created. The executed flag lets only one of two paths finish
 * the task: the worker, which claims it before computing, or the FutureTask's done(), which claims
 * it when a cancel came first.
 */
package com.galtenor.yungame.weiduan.task;

import android.os.Binder;
import android.os.ConditionVariable;
import android.util.Log;

import com.galtenor.yungame.weiduan.config.Settings;
import com.galtenor.yungame.weiduan.http.exception.HttpException;
import com.galtenor.yungame.weiduan.request.Response;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTask<Result> implements Callable<Result> {
  /**
   * Shared by every task and by SerialExecutor. A SynchronousQueue holds nothing, so each
   * submission goes to an idle thread or to a new one up to MAX_POOL_SIZE; beyond that the default
   * policy rejects it with RejectedExecutionException.
   */
  public static final ThreadPoolExecutor THREAD_POOL;
  public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 processors this gives 80 core threads and a maximum of 201.
   */
  private static final int CORE_POOL_SIZE = Math.max(2, 20 * CPU_COUNT);
  private static final int MAX_POOL_SIZE = (50 * CPU_COUNT + 1);

  private static final BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();
  private static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "Task#" + threadNumber.getAndIncrement());
    }
  };

  static {
    ThreadPoolExecutor pool = new ThreadPoolExecutor(
        CORE_POOL_SIZE,
        MAX_POOL_SIZE,
        30,
        TimeUnit.SECONDS,
        workQueue,
        threadFactory);
    Log.d("lbclda:Task", "ThreadPool core:" + CORE_POOL_SIZE + " max:" + MAX_POOL_SIZE);
    // Lets even core threads end after 30 seconds idle, so the large core size keeps no threads
    // alive while the pool is quiet.
    pool.allowCoreThreadTimeOut(true);
    THREAD_POOL = pool;
  }

  /**
   * Opened once in finish() and never closed, so getResult() calls after that return at once.
   */
  private final ConditionVariable finishedSignal = new ConditionVariable();
  private final Callable<Response<Result>> worker;
  private final FutureTask<Response<Result>> future;
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final AtomicBoolean executed = new AtomicBoolean();
  private volatile int status = STATUS_CREATED;
  private volatile Response<Result> taskResult;
  private ResultCallback<Result> callback;

  public AsyncTask() {
    this.worker = new WorkerCallable();
    this.future = new FutureTask<Response<Result>>(worker) {
      @Override protected void done() {
        try {
          postResult(get());
        } catch (InterruptedException e) {
          Log.w("lbclda:Task", e.toString());
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
          // A cancel arrived before the worker claimed executed, so the task is finished here with
          // no result data.
          postResult(null);
        }
      }
    };
  }

  public static RunnableTask enqueue(Executor executor, Runnable runnable) {
    RunnableTask task = new RunnableTask(runnable);
    task.executeOn(executor);
    return task;
  }

  public static RunnableTask enqueueOnPool(Runnable runnable) {
    return enqueue(THREAD_POOL, runnable);
  }

  private void postResult(Response<Result> result) {
    if (executed.compareAndSet(false, true)) {
      finish(result);
    }
  }

  private void finish(Response<Result> result) {
    if (Settings.enabled) {
      Log.d("lbclda:Task", "task finish : " + result);
    }
    Response<Result> maybeRes;
    // When cancelled, the outcome is read back from the future instead of being taken from result.
    if (isCancelled()) {
      try {
        future.get();
        maybeRes = null;
      } catch (InterruptedException e) {
        maybeRes = null;
      } catch (CancellationException e) {
        // A task cancelled while running keeps the data its compute() returned inside the
        // cancelled Response; one cancelled before it ran arrives with null and gets
        // Response.cancelled(null).
        Result cancelData = result == null ? null : result.getData();
        maybeRes = Response.cancelled(cancelData);
      } catch (ExecutionException e) {
        maybeRes = Response.fromThrowable(e.getCause());
      }
    } else {
        maybeRes = result;
    }
    // Result and status are written before the callback runs and before the signal opens, so the
    // callback and every waiter see the final Response.
    taskResult = maybeRes;
    status = STATUS_FINISHED;
    onFinish(taskResult);
    finishedSignal.open();
  }

  public Result call() {
      // Subclasses override this; the base version throws NullPointerException, which compute()
      // turns into a failure Response.
      throw null;
  }

  public final boolean isCancelled() {
    return cancelled.get();
  }

  public final boolean cancel(boolean mayInterruptIfRunning) {
    // The flag is set before the future is cancelled so that done() and finish(), which run after
    // the cancel, already see the task as cancelled.
    cancelled.set(true);
    return future.cancel(mayInterruptIfRunning);
  }

  public final Response<Result> getResult() {
    // Blocks the caller until finish() has run; for a task that is never executed it blocks
    // indefinitely.
    finishedSignal.block();
    return taskResult;
  }

  public final AsyncTask<Result> execute() {
    return executeOn(THREAD_POOL);
  }

  public final AsyncTask<Result> executeOn(Executor executor) {
    // Only a created task may start; any later state throws, so each task runs at most once.
    if (status != STATUS_CREATED) {
      if (status == STATUS_PENDING)
        throw new IllegalStateException("Cannot execute task: the task is already enqueued.");
      if (status == STATUS_RUNNING)
        throw new IllegalStateException("Cannot execute task: the task is already running.");
      if (status == STATUS_FINISHED)
        throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
    }
    status = STATUS_PENDING;
    executor.execute(future);
    return this;
  }

  public AsyncTask<Result> setCallback(ResultCallback<Result> callback) {
    this.callback = callback;
    return this;
  }

    /**
     * If {@link ResultCallback} was set, notifies it about task computation finish.
     */
    @SuppressWarnings("WeakerAccess")
    protected void onFinish(Response<Result> result) {
      // An exception from the callback is logged and swallowed, so finish() still opens the signal
      // afterwards.
      if (callback != null) {
        try {
          callback.onResult(result);
        } catch (Exception e) {
          Log.e("lbclda:Task", "onFinish error:" + e.toString());
        }
      }
    }

    /**
     * Throws no Exception: call()'s return value, even null, goes into Response.success, and any
     * Exception goes into Response.fromThrowable.
     */
    public Response<Result> compute() {
      Result result;
      try {
        result = this.call();
      } catch (Exception e) {
        Response<Result> response = Response.fromThrowable(e);
        if (e instanceof HttpException) {
          Log.w("lbclda:Task", "task waring :" + e.toString());
        } else {
          Log.e("lbclda:Task", "task error:" + e.toString());
        }
        return response;
      }
      return Response.success(result);
    }

  private static final int STATUS_CREATED = 0;
  private static final int STATUS_PENDING = 1;
  private static final int STATUS_RUNNING = 2;
  private static final int STATUS_FINISHED = 3;

  private class WorkerCallable implements Callable<Response<Result>> {
    final AsyncTask<Result> owner;

    private WorkerCallable() {
      owner = AsyncTask.this;
    }

    @Override
    public Response<Result> call() {
      Response<Result> result = null;
      // Set before computing so that done() does not finish the task a second time; a cancel that
      // came first has already finished it there.
      if (!owner.executed.compareAndSet(false, true)) {
        return null;
      }
      owner.status = STATUS_RUNNING;
      try {
        result = owner.compute();
        // Sends any Binder commands left queued on this pool thread to the kernel driver now,
        // since the thread may not touch Binder again for a long time.
        Binder.flushPendingCommands();
      } catch (Throwable t) {
        // Only non-Exception throwables reach here, since compute() catches Exception. The task
        // then ends in a failure Response, as an Exception would.
        result = Response.fromThrowable(t);
        Log.e("lbclda:Task", "call error:" + t.toString());
      } finally {
        owner.finish(result);
      }
      return result;
    }
  }
}
