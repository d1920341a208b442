// Stand-in for the IntelliJ Platform: fluent builders for yes/no, ok/cancel and yes/no/cancel questions, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.Icon;
import java.awt.Component;

public abstract class MessageDialogBuilder<T extends MessageDialogBuilder<T>> {
  protected final String myTitle;
  protected final String myMessage;
  protected String myYesText;
  protected String myNoText;
  protected String myCancelText;
  protected Icon myIcon;
  protected DoNotAskOption myDoNotAskOption;

  protected MessageDialogBuilder(String title, String message) {
    myTitle = title;
    myMessage = message;
  }

  public static YesNo yesNo(String title, String message) {
    return new YesNo(title, message).icon(Messages.getQuestionIcon());
  }

  public static OkCancelDialogBuilder okCancel(String title, String message) {
    return new OkCancelDialogBuilder(title, message).icon(Messages.getQuestionIcon());
  }

  public static YesNoCancel yesNoCancel(String title, String message) {
    return new YesNoCancel(title, message).icon(Messages.getQuestionIcon());
  }

  protected abstract T getThis();

  public T yesText(String yesText) {
    myYesText = yesText;
    return getThis();
  }

  public T noText(String noText) {
    myNoText = noText;
    return getThis();
  }

  public T icon(Icon icon) {
    myIcon = icon;
    return getThis();
  }

  public T asWarning() {
    myIcon = Messages.getWarningIcon();
    return getThis();
  }

  public T doNotAsk(DoNotAskOption doNotAskOption) {
    myDoNotAskOption = doNotAskOption;
    return getThis();
  }

  protected int show(Component parent, String [] options) {
    // Always shows the dialog through Messages.showOptions, a Swing JOptionPane with the first
    // option as default, where the IntelliJ Platform shows its own message dialog.
    return Messages.showOptions(parent, myMessage, myTitle, options, 0, myIcon, myDoNotAskOption);
  }

  protected static Component parentOf(Project project) {
    return project == null ? WindowManager.getInstance().findVisibleFrame() : WindowManager.getInstance().suggestParentWindow(project);
  }

  public static final class YesNo extends MessageDialogBuilder<YesNo> {
    private YesNo(String title, String message) {
      super(title, message);
    }

    @Override
    protected YesNo getThis() {
      return this;
    }

    private String[] options() {
      return new String[]{myYesText != null ? myYesText : Messages.YES_BUTTON, myNoText != null ? myNoText : Messages.NO_BUTTON};
    }

    public boolean ask(Project project) {
      return show(parentOf(project), options()) == 0;
    }

    public boolean ask(Component parent) {
      return show(parent, options()) == 0;
    }

    public boolean guessWindowAndAsk() {
      return ask((Project)null);
    }

    public int show(Project project) {
      return ask(project) ? Messages.YES : Messages.NO;
    }
  }

  public static final class OkCancelDialogBuilder extends MessageDialogBuilder<OkCancelDialogBuilder> {
    private OkCancelDialogBuilder(String title, String message) {
      super(title, message);
    }

    @Override
    protected OkCancelDialogBuilder getThis() {
      return this;
    }

    private String[] options() {
      return new String[]{myYesText != null ? myYesText : Messages.OK_BUTTON, myNoText != null ? myNoText : Messages.CANCEL_BUTTON};
    }

    public boolean ask(Project project) {
      return show(parentOf(project), options()) == 0;
    }

    public boolean ask(Component parent) {
      return show(parent, options()) == 0;
    }

    public boolean guessWindowAndAsk() {
      return ask((Project)null);
    }
  }

  public static final class YesNoCancel extends MessageDialogBuilder<YesNoCancel> {
    private YesNoCancel(String title, String message) {
      super(title, message);
    }

    @Override
    protected YesNoCancel getThis() {
      return this;
    }

    public YesNoCancel cancelText(String cancelText) {
      myCancelText = cancelText;
      return this;
    }

    private int toResult(int index) {
      return index == 0 ? Messages.YES : index == 1 ? Messages.NO : Messages.CANCEL;
    }

    private String[] options() {
      return new String[]{myYesText != null ? myYesText : Messages.YES_BUTTON, myNoText != null ? myNoText : Messages.NO_BUTTON,
        myCancelText != null ? myCancelText : Messages.CANCEL_BUTTON};
    }

    @MessageConstants.YesNoCancelResult
    public int show(Project project) {
      return toResult(show(parentOf(project), options()));
    }

    @MessageConstants.YesNoCancelResult
    public int show(Component parent) {
      return toResult(show(parent, options()));
    }

    public int guessWindowAndAsk() {
      return show((Project)null);
    }
  }
}
