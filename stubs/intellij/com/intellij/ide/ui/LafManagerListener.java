// Stand-in for the IntelliJ Platform: LafManagerListener, notified when the look and feel changes, written from the plug-in's call sites.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = Topic.create("LookAndFeel", LafManagerListener.class);

    void lookAndFeelChanged(LafManager source);
}
