/*
 * Checks that an AsyncTask whose call throws an Error, here StackOverflowError, still yields a
 * Response, and that the Response is not a success.
 */
package com.galtenor.yungame.weiduan.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.galtenor.yungame.weiduan.request.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The SDK's requests and probes run as AsyncTasks; each one's caller waits for its result. */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    @Test
    public void aTaskThatThrowsAnErrorEndsInAFailure() throws Exception {
        AsyncTask<String> task = new AsyncTask<String>() {
            @Override
            public String call() {
                throw new StackOverflowError();
            }
        }.execute();
        AtomicReference<Response<String>> result = new AtomicReference<>();
        // getResult runs on a daemon thread that is joined for at most 5 seconds. A result that
        // never comes leaves null and fails the assertion instead of hanging the run.
        Thread caller = new Thread(() -> result.set(task.getResult()));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertNotNull(result.get());
        assertFalse(result.get().isSuccess());
    }
}
