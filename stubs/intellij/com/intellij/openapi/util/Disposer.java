// Stand-in for the IntelliJ Platform: Disposer (a parent/child tree of Disposables), written from the plug-in's call sites.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
    private static final Logger LOG = Logger.getInstance(Disposer.class);
    private static final Object lock = new Object();
    private static final Map<Disposable, Set<Disposable>> children = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
    private static final Set<Disposable> disposed = Collections.newSetFromMap(new IdentityHashMap<>());

    private Disposer() {
    }

    public static Disposable newDisposable() {
        return newDisposable("newDisposable");
    }

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return debugName;
            }
        };
    }

    public static Disposable newDisposable(Disposable parent, String debugName) {
        Disposable d = newDisposable(debugName);
        register(parent, d);
        return d;
    }

    public static CheckedDisposable newCheckedDisposable() {
        return new CheckedDisposable() {
            private volatile boolean isDisposed;

            @Override
            public boolean isDisposed() {
                return isDisposed;
            }

            @Override
            public void dispose() {
                isDisposed = true;
            }
        };
    }

    public static CheckedDisposable newCheckedDisposable(Disposable parent) {
        CheckedDisposable d = newCheckedDisposable();
        register(parent, d);
        return d;
    }

    /** Registers child under parent: disposing the parent disposes the child first. */
    public static void register(Disposable parent, Disposable child) {
        // A null argument or a child equal to its parent is silently ignored here, while the
        // platform's Disposer rejects registering a disposable to itself with an exception.
        if (parent == null || child == null || parent == child) return;
        boolean disposeNow;
        synchronized (lock) {
            disposeNow = disposed.contains(parent);
            if (!disposeNow) {
                Disposable oldParent = parents.put(child, parent);
                if (oldParent != null && oldParent != parent) {
                    Set<Disposable> old = children.get(oldParent);
                    if (old != null) old.remove(child);
                }
                children.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(child);
            }
        }
        // Registering under a parent that is already disposed disposes the child at once in this
        // stub, whereas the platform's register throws in that case and leaves tryRegister as the
        // non-throwing path.
        if (disposeNow) {
            dispose(child);
        }
    }

    public static boolean tryRegister(Disposable parent, Disposable child) {
        synchronized (lock) {
            if (disposed.contains(parent)) return false;
        }
        register(parent, child);
        return true;
    }

    public static boolean isDisposed(Disposable disposable) {
        synchronized (lock) {
            return disposed.contains(disposable);
        }
    }

    public static Disposable getParent(Disposable disposable) {
        synchronized (lock) {
            return parents.get(disposable);
        }
    }

    /** Disposes the children (last registered first), then the disposable itself, and unlinks it from its parent. */
    public static void dispose(Disposable disposable) {
        if (disposable == null) return;
        List<Disposable> kids;
        synchronized (lock) {
            if (disposed.contains(disposable)) return;
            disposed.add(disposable);
            Set<Disposable> set = children.remove(disposable);
            kids = set == null ? new ArrayList<>() : new ArrayList<>(set);
            Disposable parent = parents.remove(disposable);
            if (parent != null) {
                Set<Disposable> siblings = children.get(parent);
                if (siblings != null) siblings.remove(disposable);
            }
        }
        if (disposable instanceof Disposable.Parent) {
            try {
                ((Disposable.Parent) disposable).beforeTreeDispose();
            } catch (Throwable t) {
                LOG.warn("beforeTreeDispose failed", t);
            }
        }
        Collections.reverse(kids);
        for (Disposable kid : kids) {
            dispose(kid);
        }
        try {
            disposable.dispose();
        } catch (Throwable t) {
            LOG.warn("dispose failed for " + disposable, t);
        }
    }
}
