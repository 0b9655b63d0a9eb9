/*
 * Runs a worker loop that calls processFrame repeatedly, waits on its own monitor while paused,
 * and ends when destruction is requested or a frame call returns false. The owner starts the
 * thread, calls resumeDecoding to begin work and calls destroyAndWait to stop it. The three flags
 * are written under the thread's monitor, and finished is how the loop tells a blocked caller that
 * it has exited.
 */
package com.galtenor.yungame.utils;

import android.util.Log;

/**
 * Worker loop that waits while paused is true and calls processFrame otherwise. paused starts
 * true, so the thread waits until resumeDecoding is called.
 */
public class DecodeThread extends Thread {
  protected boolean paused;
  protected boolean destroyRequested;
  protected boolean finished;
  private String threadName;

  public DecodeThread() {
    paused = true;
    destroyRequested = false;
    finished = false;
  }

  private String getThreadName() {
    if (threadName == null) {
      threadName = getClass().getName();
    }
    return threadName;
  }

  /**
   * Clears paused and wakes the loop so it goes back to processing frames.
   */
  public void resumeDecoding() {
    synchronized (this) {
      paused = false;
      notifyAll();
    }
  }

  /**
   * Blocks the caller until run has set finished, and a second call throws even if the first has
   * already returned.
   */
  public void destroyAndWait() {
    synchronized (this) {
      if (destroyRequested) {
        throw new IllegalStateException("call DecodeThread.destroyThread twice");
      }
      destroyRequested = true;
      notifyAll();
      while (!finished) {
        try {
          wait();
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  @Override
  public void run() {
    setName(getThreadName());
    while (true) {
      // Checked first on every pass, so a wake-up from destroyAndWait ends the loop even while
      // paused.
      if (destroyRequested) {
        Log.i("VideoDecodeThreadBase", getThreadName() + " destroy requested, exit");
        synchronized (this) {
          finished = true;
          notifyAll();
        }
        return;
      }
      synchronized (this) {
        if (paused) {
          Log.i("VideoDecodeThreadBase", getThreadName() + " stopped, waiting");
          notifyAll();
          try {
            wait();
          } catch (InterruptedException ex) {
          }
          if (!paused) {
            Log.i("VideoDecodeThreadBase", getThreadName() + " resumed");
          }
          notifyAll();
          continue;
        }
      }
      // A false result ends the thread and sets finished, so a later destroyAndWait returns
      // without blocking.
      if (!processFrame()) {
        synchronized (this) {
          finished = true;
          notifyAll();
        }
        return;
      }
    }
  }

  public boolean processFrame() {
    throw null;
  }
}
