// Stand-in for the IntelliJ Platform: where code vision lenses are shown, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision;

public enum CodeVisionAnchorKind {
    Top, Default
}
