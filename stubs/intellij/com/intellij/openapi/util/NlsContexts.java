// Stand-in for the IntelliJ Platform: NlsContexts (localization marker annotations), written from the plug-in's call sites.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * These markers carry no capitalization data, unlike the platform's, which are meta-annotated with
 * Nls.
 */
public interface NlsContexts {
    @Retention(RetentionPolicy.CLASS) @interface Label { }
    @Retention(RetentionPolicy.CLASS) @interface Button { }
    @Retention(RetentionPolicy.CLASS) @interface Tooltip { }
    @Retention(RetentionPolicy.CLASS) @interface DialogTitle { }
    @Retention(RetentionPolicy.CLASS) @interface DialogMessage { }
    @Retention(RetentionPolicy.CLASS) @interface NotificationTitle { }
    @Retention(RetentionPolicy.CLASS) @interface NotificationContent { }
    @Retention(RetentionPolicy.CLASS) @interface ProgressTitle { }
    @Retention(RetentionPolicy.CLASS) @interface StatusBarText { }
    @Retention(RetentionPolicy.CLASS) @interface ConfigurableName { }
    @Retention(RetentionPolicy.CLASS) @interface TabTitle { }
    @Retention(RetentionPolicy.CLASS) @interface Command { }
}
