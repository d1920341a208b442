// Stand-in for the IntelliJ Platform: SimpleMessageBusConnection, written from the plug-in's call sites.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface SimpleMessageBusConnection extends Disposable {
    <L> void subscribe(Topic<L> topic, L handler);

    void disconnect();
}
