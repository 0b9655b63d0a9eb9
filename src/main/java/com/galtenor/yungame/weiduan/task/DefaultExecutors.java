/*
 * Supplies one shared Executor whose execute() runs each non-null Runnable as a RunnableTask on
 * the AsyncTask pool and ignores null.
 */
package com.galtenor.yungame.weiduan.task;

import java.util.concurrent.Executor;

public class DefaultExecutors {
    private static Executor executor = new DirectExecutor();

    public static Executor getExecutor() {
        return executor;
    }

    public static class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            if (r != null) AsyncTask.enqueueOnPool(r);
        }
    }
}
