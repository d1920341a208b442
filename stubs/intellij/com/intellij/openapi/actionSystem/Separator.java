// Stand-in for the IntelliJ Platform: a separator between actions in a group, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  public Separator() {
  }

  public Separator(String text) {
    super(text);
  }

  public static Separator getInstance() {
    return ourInstance;
  }

  public static Separator create() {
    return ourInstance;
  }

  public static Separator create(String text) {
    return text == null || text.isEmpty() ? ourInstance : new Separator(text);
  }

  public String getText() {
    return getTemplateText();
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
