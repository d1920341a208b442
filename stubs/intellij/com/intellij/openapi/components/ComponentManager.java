// Stand-in for the IntelliJ Platform: ComponentManager (a service container with a message bus), written from the plug-in's call sites.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
    /** The service of that class, created on first use; null if there is no such service. */
    <T> T getService(Class<T> serviceClass);

    <T> T getServiceIfCreated(Class<T> serviceClass);

    MessageBus getMessageBus();

    boolean isDisposed();
}
