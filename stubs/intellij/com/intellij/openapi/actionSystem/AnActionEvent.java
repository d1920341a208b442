// Stand-in for the IntelliJ Platform: the event an action is updated and performed with, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final InputEvent myInputEvent;
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;
  private final int myModifiers;

  /**
   * The actionManager argument is ignored here: getActionManager always returns the singleton,
   * whereas the IntelliJ Platform returns the manager passed to this constructor.
   */
  public AnActionEvent(InputEvent inputEvent,
                       DataContext dataContext,
                       String place,
                       Presentation presentation,
                       ActionManager actionManager,
                       int modifiers) {
    myInputEvent = inputEvent;
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
    myModifiers = modifiers;
  }

  public static AnActionEvent createFromDataContext(String place,
                                                             Presentation presentation,
                                                             DataContext dataContext) {
    return new AnActionEvent(null, dataContext, place, presentation != null ? presentation : new Presentation(), null, 0);
  }

  public static AnActionEvent createFromAnAction(AnAction action,
                                                          InputEvent event,
                                                          String place,
                                                          DataContext dataContext) {
    return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone(), null,
                             event == null ? 0 : event.getModifiersEx());
  }

  public InputEvent getInputEvent() {
    return myInputEvent;
  }

  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public <T> T getData(DataKey<T> key) {
    return myDataContext.getData(key);
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  public String getPlace() {
    return myPlace;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public int getModifiers() {
    return myModifiers;
  }

  public ActionManager getActionManager() {
    return ActionManager.getInstance();
  }

}
