// Stand-in for the IntelliJ Platform: a counter whose increments ask visible action buttons to update, written from the plug-in's call sites.
package com.intellij.ide;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivityTracker {
  private static final ActivityTracker ourInstance = new ActivityTracker();
  private final AtomicInteger myCount = new AtomicInteger();
  private final List<Runnable> myListeners = new CopyOnWriteArrayList<>();

  public static ActivityTracker getInstance() {
    return ourInstance;
  }

  public int getCount() {
    return myCount.get();
  }

  public void inc() {
    myCount.incrementAndGet();
    for (Runnable listener : myListeners) listener.run();
  }

  /** Runs the listener after each inc(); used by the stand-in action buttons. */
  public void addListener(Runnable listener) {
    myListeners.add(listener);
  }
}
