// Stand-in for the IntelliJ Platform: MessageBus, written from the plug-in's call sites.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import kotlinx.coroutines.CoroutineScope;

public interface MessageBus extends Disposable {
    /** A proxy that calls every subscriber of the topic, synchronously on the calling thread. */
    <L> L syncPublisher(Topic<L> topic);

    MessageBusConnection connect();

    MessageBusConnection connect(Disposable parentDisposable);

    MessageBusConnection connect(CoroutineScope coroutineScope);

    MessageBus getParent();

    boolean isDisposed();

    boolean hasUndeliveredEvents(Topic<?> topic);
}
