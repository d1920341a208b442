// Stand-in for the IntelliJ Platform: PresentableEnum, an enum constant with a display text, written from the plug-in's call sites.
package com.intellij.util.ui;

public interface PresentableEnum {
    String getPresentableText();
}
