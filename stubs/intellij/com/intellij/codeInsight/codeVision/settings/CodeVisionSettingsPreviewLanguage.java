// Stand-in for the IntelliJ Platform: the preview language of a code vision group in settings (a plugin.xml extension bean), written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision.settings;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class CodeVisionSettingsPreviewLanguage {
    public static final ExtensionPointName<CodeVisionSettingsPreviewLanguage> EP_NAME =
        ExtensionPointName.create("com.intellij.codeInsight.codeVisionSettingsPreviewLanguage");

    /** The group id (model id) the preview belongs to. */
    public String modelId;
    /** The id of the language the preview is written in. */
    public String language;

    public CodeVisionSettingsPreviewLanguage() {
    }

    public CodeVisionSettingsPreviewLanguage(String modelId, String language) {
        this.modelId = modelId;
        this.language = language;
    }

    public String getModelId() {
        return modelId;
    }

    public String getLanguage() {
        return language;
    }
}
