// Stand-in for the IntelliJ Platform: the answer codes of message dialogs, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MessageConstants {
  int OK = 0;
  int YES = 0;
  int NO = 1;
  int CANCEL = 2;

  /** Marks an int that is YES, NO or CANCEL. */
  @Retention(RetentionPolicy.SOURCE)
  @interface YesNoCancelResult {
  }

  @Retention(RetentionPolicy.SOURCE)
  @interface YesNoResult {
  }

  @Retention(RetentionPolicy.SOURCE)
  @interface OkCancelResult {
  }
}
