/*
 * Adapts a Runnable to AsyncTask: call() runs it and the result data is null.
 */
package com.galtenor.yungame.weiduan.task;

public class RunnableTask extends AsyncTask<Object> {
  private Runnable runnable;

  public RunnableTask(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public Runnable call() {
    runnable.run();
    return null;
  }
}
