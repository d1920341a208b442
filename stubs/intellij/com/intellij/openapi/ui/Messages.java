// Stand-in for the IntelliJ Platform: message, question and input dialogs shown with JOptionPane, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Dialogs are JOptionPanes; the return value is the index of the chosen option (YES/OK = 0, NO = 1, CANCEL = 2) or -1
 * when closed. Without a display, or when a test answerer is set (setTestAnswerer), no window is shown.
 */
public class Messages {
  private static final Logger LOG = Logger.getLogger(Messages.class.getName());
  public static final int OK = 0;
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  public static final String OK_BUTTON = "OK";
  public static final String YES_BUTTON = "Yes";
  public static final String NO_BUTTON = "No";
  public static final String CANCEL_BUTTON = "Cancel";

  /** Answers dialogs in tests: gets the message and option texts, returns the chosen index (or input text for input dialogs via toString). */
  public interface TestAnswerer {
    Object answer(String title, String message, String [] options);
  }

  private static volatile TestAnswerer ourTestAnswerer;

  public static void setTestAnswerer(TestAnswerer answerer) {
    ourTestAnswerer = answerer;
  }

  // ---- icons ----

  public static Icon getErrorIcon() {
    // Takes the Swing look-and-feel icon, where the IntelliJ Platform returns its own dialog
    // icons.
    return UIManager.getIcon("OptionPane.errorIcon");
  }

  public static Icon getInformationIcon() {
    return UIManager.getIcon("OptionPane.informationIcon");
  }

  public static Icon getWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }

  // ---- core ----

  private static Component parentFor(Project project) {
    Component active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (active != null) return active;
    return project != null ? WindowManager.getInstance().suggestParentWindow(project) : WindowManager.getInstance().findVisibleFrame();
  }

  private static <T> T onEdt(Supplier<T> supplier) {
    if (SwingUtilities.isEventDispatchThread()) return supplier.get();
    AtomicReference<T> result = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return result.get();
  }

  static int showOptions(Component parent, String message, String title, String [] options,
                         int defaultOptionIndex, Icon icon, DoNotAskOption doNotAsk) {
    String safeTitle = title == null ? "" : title;
    String safeMessage = message == null ? "" : message;
    if (doNotAsk != null && doNotAsk.canBeHidden() && !doNotAsk.isToBeShown()) {
      return defaultOptionIndex;
    }
    TestAnswerer answerer = ourTestAnswerer;
    if (answerer != null) {
      Object answer = answerer.answer(safeTitle, safeMessage, options);
      return answer instanceof Number n ? n.intValue() : -1;
    }
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info("No display: message '" + safeTitle + "' (" + safeMessage + ") answered with -1");
      return -1;
    }
    return onEdt(() -> {
      Object content = toHtml(safeMessage);
      JCheckBox checkBox = null;
      if (doNotAsk != null && doNotAsk.canBeHidden()) {
        checkBox = new JCheckBox(doNotAsk.getDoNotShowMessage());
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new javax.swing.JLabel(toHtml(safeMessage)), BorderLayout.CENTER);
        panel.add(checkBox, BorderLayout.SOUTH);
        content = panel;
      }
      // A JOptionPane run on the event dispatch thread, where the IntelliJ Platform shows its own
      // message dialog.
      int result = JOptionPane.showOptionDialog(parent, content, safeTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                                                icon, options, options.length > 0 && defaultOptionIndex >= 0 && defaultOptionIndex < options.length
                                                               ? options[defaultOptionIndex] : null);
      if (doNotAsk != null && checkBox != null) {
        boolean cancelled = result < 0 || result == options.length - 1 && options.length > 1;
        if (!cancelled || doNotAsk.shouldSaveOptionsOnCancel()) {
          doNotAsk.setToBeShown(!checkBox.isSelected(), result);
        }
      }
      return result;
    });
  }

  private static String toHtml(String message) {
    if (message.startsWith("<html>")) return message;
    return message.contains("\n") ? "<html>" + message.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>" : message;
  }

  /** Maps a three-button answer index to YES/NO/CANCEL. */
  private static int yesNoCancel(int index) {
    return switch (index) {
      case 0 -> YES;
      case 1 -> NO;
      default -> CANCEL;
    };
  }

  private static int yesNo(int index) {
    return index == 0 ? YES : NO;
  }

  // ---- message dialogs ----

  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
    showOptions(parentFor(project), message, title, new String[]{OK_BUTTON}, 0, icon, null);
  }

  public static void showMessageDialog(@NotNull Component parent, String message, String title, Icon icon) {
    showOptions(parent, message, title, new String[]{OK_BUTTON}, 0, icon, null);
  }

  public static void showMessageDialog(String message, String title, Icon icon) {
    showOptions(parentFor(null), message, title, new String[]{OK_BUTTON}, 0, icon, null);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    showMessageDialog(project, message, title, getErrorIcon());
  }

  public static void showErrorDialog(@NotNull Component parent, String message, String title) {
    showMessageDialog(parent, message, title, getErrorIcon());
  }

  public static void showErrorDialog(String message, String title) {
    showMessageDialog(message, title, getErrorIcon());
  }

  public static void showWarningDialog(Project project, String message, String title) {
    showMessageDialog(project, message, title, getWarningIcon());
  }

  public static void showWarningDialog(@NotNull Component parent, String message, String title) {
    showMessageDialog(parent, message, title, getWarningIcon());
  }

  public static void showWarningDialog(String message, String title) {
    showMessageDialog(message, title, getWarningIcon());
  }

  public static void showInfoMessage(Project project, String message, String title) {
    showMessageDialog(project, message, title, getInformationIcon());
  }

  public static void showInfoMessage(@NotNull Component parent, String message, String title) {
    showMessageDialog(parent, message, title, getInformationIcon());
  }

  public static void showInfoMessage(String message, String title) {
    showMessageDialog(message, title, getInformationIcon());
  }

  // ---- choice dialogs ----

  public static int showDialog(Project project, String message, String title, String [] options,
                               int defaultOptionIndex, Icon icon) {
    return showOptions(parentFor(project), message, title, options, defaultOptionIndex, icon, null);
  }

  public static int showDialog(@NotNull Component parent, String message, String title, String [] options,
                               int defaultOptionIndex, Icon icon) {
    return showOptions(parent, message, title, options, defaultOptionIndex, icon, null);
  }

  public static int showDialog(String message, String title, String [] options,
                               int defaultOptionIndex, Icon icon) {
    return showOptions(parentFor(null), message, title, options, defaultOptionIndex, icon, null);
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    return yesNo(showOptions(parentFor(project), message, title, new String[]{YES_BUTTON, NO_BUTTON}, 0, icon, null));
  }

  public static int showYesNoDialog(@NotNull Component parent, String message, String title, Icon icon) {
    return yesNo(showOptions(parent, message, title, new String[]{YES_BUTTON, NO_BUTTON}, 0, icon, null));
  }

  public static int showYesNoDialog(String message, String title, Icon icon) {
    return yesNo(showOptions(parentFor(null), message, title, new String[]{YES_BUTTON, NO_BUTTON}, 0, icon, null));
  }

  public static int showYesNoDialog(Project project, String message, String title,
                                    String yesText, String noText, Icon icon) {
    return yesNo(showOptions(parentFor(project), message, title, new String[]{yesText, noText}, 0, icon, null));
  }

  public static int showYesNoDialog(String message, String title, String yesText, String noText,
                                    Icon icon) {
    return yesNo(showOptions(parentFor(null), message, title, new String[]{yesText, noText}, 0, icon, null));
  }

  public static int showYesNoCancelDialog(Project project, String message, String title,
                                          String yes, String no, String cancel, Icon icon) {
    return yesNoCancel(showOptions(parentFor(project), message, title, new String[]{yes, no, cancel}, 0, icon, null));
  }

  public static int showYesNoCancelDialog(String message, String title,
                                          String yes, String no, String cancel, Icon icon) {
    return yesNoCancel(showOptions(parentFor(null), message, title, new String[]{yes, no, cancel}, 0, icon, null));
  }

  public static int showYesNoCancelDialog(Project project, String message, String title, Icon icon) {
    return showYesNoCancelDialog(project, message, title, YES_BUTTON, NO_BUTTON, CANCEL_BUTTON, icon);
  }

  public static int showOkCancelDialog(Project project, String message, String title,
                                       String okText, String cancelText, Icon icon) {
    int index = showOptions(parentFor(project), message, title, new String[]{okText, cancelText}, 0, icon, null);
    return index == 0 ? OK : CANCEL;
  }

  public static int showOkCancelDialog(String message, String title,
                                       String okText, String cancelText, Icon icon) {
    return showOkCancelDialog(null, message, title, okText, cancelText, icon);
  }

  // ---- input dialogs ----

  public static String showInputDialog(Project project, String message, String title, Icon icon) {
    return showInputDialog(project, message, title, icon, null, null);
  }

  public static String showInputDialog(@NotNull Component parent, String message, String title, Icon icon) {
    return showInput(parent, message, title, icon, null, null);
  }

  public static String showInputDialog(String message, String title, Icon icon) {
    return showInput(parentFor(null), message, title, icon, null, null);
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon,
                                                 String initialValue, InputValidator validator) {
    return showInput(parentFor(project), message, title, icon, initialValue, validator);
  }

  public static String showInputDialog(@NotNull Component parent, String message, String title, Icon icon,
                                                 String initialValue, InputValidator validator) {
    return showInput(parent, message, title, icon, initialValue, validator);
  }

  public static String showInputDialog(String message, String title, Icon icon,
                                                 String initialValue, InputValidator validator) {
    return showInput(parentFor(null), message, title, icon, initialValue, validator);
  }

  private static String showInput(Component parent, String message, String title, Icon icon,
                                            String initialValue, InputValidator validator) {
    String safeTitle = title == null ? "" : title;
    String safeMessage = message == null ? "" : message;
    TestAnswerer answerer = ourTestAnswerer;
    if (answerer != null) {
      Object answer = answerer.answer(safeTitle, safeMessage, new String[]{OK_BUTTON, CANCEL_BUTTON});
      String text = answer == null ? null : answer.toString();
      if (text != null && validator != null && !(validator.checkInput(text) && validator.canClose(text))) return null;
      return text;
    }
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info("No display: input dialog '" + safeTitle + "' cancelled");
      return null;
    }
    return onEdt(() -> {
      JTextField field = new JTextField(initialValue == null ? "" : initialValue, 30);
      while (true) {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new javax.swing.JLabel(toHtml(safeMessage)), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icon) {
          @Override
          public void selectInitialValue() {
            super.selectInitialValue(); // makes OK the default button, so Enter in the field presses it
            field.requestFocusInWindow();
          }
        };
        JDialog dialog = pane.createDialog(parent, safeTitle);
        dialog.setVisible(true);
        dialog.dispose();
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) return null;
        String text = field.getText();
        // A rejected text shows the dialog again with the same field, where the IntelliJ
        // Platform's input dialog keeps OK disabled while checkInput fails.
        if (validator == null || (validator.checkInput(text) && validator.canClose(text))) return text;
      }
    });
  }
}
