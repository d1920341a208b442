// Stand-in for the IntelliJ Platform: holds the global editor color scheme, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.impl.SimpleColorsScheme;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public class EditorColorsManager {
    public static final Topic<EditorColorsListener> TOPIC = Topic.create("EditorColorsListener", EditorColorsListener.class);

    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    private volatile EditorColorsScheme globalScheme = new SimpleColorsScheme("Default");

    protected EditorColorsManager() {
    }

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return globalScheme;
    }

    /** Replaces the global scheme and tells the TOPIC's subscribers. */
    public void setGlobalScheme(EditorColorsScheme scheme) {
        globalScheme = scheme;
        try {
            ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).globalSchemeChange(scheme);
        } catch (Throwable ignored) {
        }
    }

}
