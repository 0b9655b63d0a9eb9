package com.galtenor.yungame.weiduan.task;

import com.galtenor.yungame.weiduan.request.Response;

/**
 * Runs on the thread that finished the task. Exceptions thrown here are logged, not rethrown.
 */
public interface ResultCallback<T> {
  /**
   * Called when task execution has finished.
   *
   * @param response Result of the task execution.
   */
  void onResult(Response<T> response);
}
