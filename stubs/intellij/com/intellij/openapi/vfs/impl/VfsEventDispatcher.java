// Stand-in for the IntelliJ Platform: delivery of VFS events to async listeners and to the VFS_CHANGES topic, written from the plug-in's call sites.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class VfsEventDispatcher {
    private static final List<AsyncFileListener> asyncListeners = new CopyOnWriteArrayList<>();
    /** Async listeners declared in plugin.xml ({@code vfs.asyncListener}). */
    private static final com.intellij.openapi.extensions.ExtensionPointName<AsyncFileListener> ASYNC_LISTENER_EP =
        com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.vfs.asyncListener");
    /** In-process observers run after every batch (the document manager reloads changed files here). */
    private static final List<Consumer<List<? extends VFileEvent>>> afterObservers = new CopyOnWriteArrayList<>();

    private VfsEventDispatcher() {
    }

    public static void addAsyncListener(AsyncFileListener listener, Disposable parent) {
        asyncListeners.add(listener);
        if (parent != null) {
            com.intellij.openapi.util.Disposer.register(parent, () -> asyncListeners.remove(listener));
        }
    }

    public static void addAfterObserver(Consumer<List<? extends VFileEvent>> observer) {
        afterObservers.add(observer);
    }

    /** Sends "before" notifications, applies the change, then sends "after" notifications. */
    public static void fire(List<? extends VFileEvent> events, Runnable change) {
        List<AsyncFileListener.ChangeApplier> appliers = new ArrayList<>();
        List<AsyncFileListener> listeners = new ArrayList<>(asyncListeners);
        try {
            listeners.addAll(ASYNC_LISTENER_EP.getExtensionList());
        } catch (Throwable ignored) {
        }
        for (AsyncFileListener listener : listeners) {
            try {
                AsyncFileListener.ChangeApplier applier = listener.prepareChange(events);
                if (applier != null) appliers.add(applier);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        for (AsyncFileListener.ChangeApplier applier : appliers) {
            try {
                applier.beforeVfsChange();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        BulkFileListener publisher = publisher();
        if (publisher != null) {
            try {
                publisher.before(events);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (change != null) change.run();
        for (Consumer<List<? extends VFileEvent>> observer : afterObservers) {
            try {
                observer.accept(events);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (publisher != null) {
            try {
                publisher.after(events);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        for (AsyncFileListener.ChangeApplier applier : appliers) {
            try {
                applier.afterVfsChange();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private static BulkFileListener publisher() {
        try {
            var application = ApplicationManager.getApplication();
            if (application == null) return null;
            return application.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
        } catch (Throwable t) {
            return null;
        }
    }
}
