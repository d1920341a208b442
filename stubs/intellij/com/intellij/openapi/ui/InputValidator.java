// Stand-in for the IntelliJ Platform: validates the text of an input dialog, written from the plug-in's call sites.
package com.intellij.openapi.ui;


public interface InputValidator {
  boolean checkInput(String inputString);

  boolean canClose(String inputString);
}
