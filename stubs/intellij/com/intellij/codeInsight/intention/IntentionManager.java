// Stand-in for the IntelliJ Platform: the intention actions registered in the IDE, written from the plug-in's call sites.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntentionManager {
    /** Intentions declared in plugin.xml ({@code intentionAction} with a {@code className}). */
    public static final ExtensionPointName<IntentionAction> EP_INTENTION_ACTIONS = ExtensionPointName.create("com.intellij.intentionAction");

    private static final IntentionManager INSTANCE = new IntentionManager();

    private final List<IntentionAction> actions = new CopyOnWriteArrayList<>();

    protected IntentionManager() {
    }

    public static IntentionManager getInstance() {
        return INSTANCE;
    }

    public void addAction(IntentionAction action) {
        actions.add(action);
    }

    public List<IntentionAction> getAvailableIntentions() {
        List<IntentionAction> all = new ArrayList<>(actions);
        try {
            all.addAll(EP_INTENTION_ACTIONS.getExtensionList());
        } catch (Throwable ignored) {
        }
        return all;
    }
}
