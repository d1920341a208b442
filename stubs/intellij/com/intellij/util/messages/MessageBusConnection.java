// Stand-in for the IntelliJ Platform: MessageBusConnection, written from the plug-in's call sites.
package com.intellij.util.messages;

public interface MessageBusConnection extends SimpleMessageBusConnection {
    <L> void subscribe(Topic<L> topic);

    void setDefaultHandler(Object handler);

    void deliverImmediately();
}
