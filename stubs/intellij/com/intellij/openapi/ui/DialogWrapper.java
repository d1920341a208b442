// Stand-in for the IntelliJ Platform: a dialog built from the centre panel and actions a subclass supplies, shown as a JDialog, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.WindowManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;

/**
 * The dialog's state (title, size, modality) is kept here and the JDialog is created by show(). When there is no
 * display, show() answers with the test hook (see setTestExitCodeProvider) or closes with CANCEL_EXIT_CODE.
 */
public abstract class DialogWrapper {
  private static final Logger LOG = Logger.getLogger(DialogWrapper.class.getName());
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  public static final int NEXT_USER_EXIT_CODE = 2;
  public static final String DEFAULT_ACTION = "DefaultAction";
  public static final String FOCUSED_ACTION = "FocusedAction";

  private static volatile ToIntFunction<DialogWrapper> ourTestExitCodeProvider;

  private final Project myProject;
  private final Component myParent;
  protected final Action myOKAction;
  protected final Action myCancelAction;
  protected JComponent myPreferredFocusedComponent;

  private final Disposable myDisposable = () -> { };
  private String myTitle = "";
  private boolean myModal = true;
  private boolean myResizable = true;
  private Dimension mySize;
  private int myExitCode = CANCEL_EXIT_CODE;
  private boolean myDisposed;
  private boolean myInitialized;
  private JPanel myRootPanel;
  private JComponent myCenterPanel;
  private final JLabel myErrorLabel = new JLabel();
  private JDialog myDialog;

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  /**
   * canBeParent is ignored in this stub; the platform uses it to decide whether other windows may
   * take this dialog as their parent.
   */
  protected DialogWrapper(Project project, boolean canBeParent) {
    myProject = project;
    myParent = null;
    myOKAction = new OkAction();
    myCancelAction = new CancelAction();
  }

  protected DialogWrapper(boolean canBeParent) {
    this((Project)null, canBeParent);
  }

  protected DialogWrapper(@NotNull Component parent, boolean canBeParent) {
    myProject = null;
    myParent = parent;
    myOKAction = new OkAction();
    myCancelAction = new CancelAction();
  }

  /** For tests and headless runs: decides the exit code of every shown dialog instead of a user. */
  public static void setTestExitCodeProvider(ToIntFunction<DialogWrapper> provider) {
    ourTestExitCodeProvider = provider;
  }

  // ---- to be supplied by subclasses ----

  protected abstract JComponent createCenterPanel();

  protected JComponent createNorthPanel() {
    return null;
  }

  protected Action [] createActions() {
    return new Action[]{getOKAction(), getCancelAction()};
  }

  protected Action [] createLeftSideActions() {
    return new Action[0];
  }

  protected ValidationInfo doValidate() {
    return null;
  }

  public JComponent getPreferredFocusedComponent() {
    return myPreferredFocusedComponent;
  }

  protected Border createContentPaneBorder() {
    return BorderFactory.createEmptyBorder(12, 12, 8, 12);
  }

  // ---- building ----

  /** Builds the content: north, centre and south panels. Subclasses call it at the end of their constructor. */
  protected void init() {
    if (myInitialized) return;
    myInitialized = true;
    myRootPanel = new JPanel(new BorderLayout(0, 8));
    Border border = createContentPaneBorder();
    if (border != null) myRootPanel.setBorder(border);
    JComponent north = createNorthPanel();
    if (north != null) myRootPanel.add(north, BorderLayout.NORTH);
    myCenterPanel = createCenterPanel();
    if (myCenterPanel != null) myRootPanel.add(myCenterPanel, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout());
    south.setOpaque(false);
    myErrorLabel.setForeground(new Color(0xC7, 0x22, 0x2D));
    myErrorLabel.setVisible(false);
    south.add(myErrorLabel, BorderLayout.NORTH);
    JComponent buttons = createSouthPanel();
    if (buttons != null) south.add(buttons, BorderLayout.CENTER);
    myRootPanel.add(south, BorderLayout.SOUTH);
  }

  /** The button row built from createLeftSideActions() and createActions(). */
  protected JComponent createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    for (Action action : createLeftSideActions()) left.add(createJButtonForAction(action));
    for (Action action : createActions()) {
      JButton button = createJButtonForAction(action);
      right.add(button);
    }
    panel.add(left, BorderLayout.WEST);
    panel.add(right, BorderLayout.EAST);
    return panel;
  }

  protected JButton createJButtonForAction(Action action) {
    JButton button = new JButton(action);
    if (action.getValue(DEFAULT_ACTION) != null) button.putClientProperty(DEFAULT_ACTION, Boolean.TRUE);
    return button;
  }

  public JComponent getContentPanel() {
    if (myRootPanel == null) init();
    return myRootPanel;
  }

  public JComponent getContentPane() {
    return myRootPanel;
  }

  // ---- actions ----

  public Action getOKAction() {
    return myOKAction;
  }

  public Action getCancelAction() {
    return myCancelAction;
  }

  protected void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  protected void setCancelButtonText(String text) {
    myCancelAction.putValue(Action.NAME, text);
  }

  protected void setErrorText(String text) {
    myErrorLabel.setText(text);
    myErrorLabel.setVisible(text != null && !text.isEmpty());
    if (myDialog != null) {
      // laid out again, grown where the label needs room, so that it covers no field
      Dimension size = myDialog.getSize(), wanted = myDialog.getPreferredSize();
      myDialog.setSize(Math.max(size.width, wanted.width), Math.max(size.height, wanted.height));
      myDialog.validate();
    }
  }

  /** Validates and, when valid, closes with OK_EXIT_CODE. */
  protected void doOKAction() {
    // This stub closes without applying any DialogPanel's fields; the platform's doOKAction
    // applies the panels' fields before closing with OK_EXIT_CODE.
    if (!getOKAction().isEnabled()) return;
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    // This stub closes even when the Cancel action is disabled; the platform's doCancelAction
    // closes only while that action is enabled.
    close(CANCEL_EXIT_CODE);
  }

  /** Runs doValidate and the centre DSL panel's apply validations. */
  private java.util.List<ValidationInfo> validateAll() {
    java.util.List<ValidationInfo> infos = new java.util.ArrayList<>();
    ValidationInfo validated = doValidate();
    if (validated != null) infos.add(validated);
    if (myCenterPanel instanceof DialogPanel panel) infos.addAll(panel.validateAll());
    return infos;
  }

  /** The first problem of validateAll shows in the error label and its field takes the focus; OK goes on only without errors. */
  private void okPressed() {
    java.util.List<ValidationInfo> infos = validateAll();
    ValidationInfo info = infos.isEmpty() ? null : infos.get(0);
    setErrorText(info == null ? null : info.message);
    if (info != null) {
      if (info.component != null) {
        info.component.requestFocusInWindow();
        hideErrorWhenValid(info);
      }
      if (infos.stream().anyMatch(i -> !i.okEnabled)) return;
    }
    doOKAction();
  }

  /** Keeps the message until the field's input is valid (checked as keys are typed in it) or OK is pressed again. */
  private void hideErrorWhenValid(ValidationInfo info) {
    info.component.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        boolean shown = info.message.equals(myErrorLabel.getText());
        if (shown && validateAll().stream().anyMatch(i -> i.component == info.component)) return;
        info.component.removeKeyListener(this);
        if (shown) setErrorText(null);
      }
    });
  }

  public void close(int exitCode) {
    myExitCode = exitCode;
    dispose();
  }

  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    if (myDialog != null) {
      JDialog dialog = myDialog;
      if (SwingUtilities.isEventDispatchThread()) dialog.dispose();
      else SwingUtilities.invokeLater(dialog::dispose);
    }
    try {
      Disposer.dispose(myDisposable);
    }
    catch (RuntimeException ignored) {
    }
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public Disposable getDisposable() {
    return myDisposable;
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  // ---- window state ----

  public String getTitle() {
    return myTitle;
  }

  public void setTitle(String title) {
    myTitle = title == null ? "" : title;
    if (myDialog != null) myDialog.setTitle(myTitle);
  }

  public boolean isModal() {
    return myModal;
  }

  public void setModal(boolean modal) {
    myModal = modal;
  }

  public boolean isResizable() {
    return myResizable;
  }

  public void setResizable(boolean resizable) {
    myResizable = resizable;
    if (myDialog != null) myDialog.setResizable(resizable);
  }

  public void setSize(int width, int height) {
    mySize = new Dimension(width, height);
    if (myDialog != null) myDialog.setSize(mySize);
  }

  public Dimension getSize() {
    if (myDialog != null) return myDialog.getSize();
    if (mySize != null) return new Dimension(mySize);
    return myRootPanel != null ? myRootPanel.getPreferredSize() : new Dimension(0, 0);
  }

  public Window getWindow() {
    return myDialog;
  }

  public JRootPane getRootPane() {
    return myDialog == null ? null : myDialog.getRootPane();
  }

  public boolean isShowing() {
    return myDialog != null && myDialog.isShowing();
  }

  public void toFront() {
    if (myDialog != null) myDialog.toFront();
  }

  public void pack() {
    if (myDialog != null) myDialog.pack();
  }

  public Project getProject() {
    return myProject;
  }

  // ---- showing ----

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public void show() {
    if (!myInitialized) init();
    ToIntFunction<DialogWrapper> provider = ourTestExitCodeProvider;
    if (provider != null) {
      int code = provider.applyAsInt(this);
      if (code == OK_EXIT_CODE) okPressed();
      if (!myDisposed) close(code);
      return;
    }
    if (GraphicsEnvironment.isHeadless()) {
      LOG.info("No display: dialog '" + myTitle + "' closed with CANCEL_EXIT_CODE");
      close(CANCEL_EXIT_CODE);
      return;
    }
    // Called off the event dispatch thread, this stub re-runs show on that thread and waits for
    // it; the platform requires show to be called on the event dispatch thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(this::show);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
      return;
    }
    myDialog = new JDialog(findOwner(), myTitle);
    myDialog.setModal(myModal);
    myDialog.setResizable(myResizable);
    myDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    myDialog.setContentPane(myRootPanel);
    myDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancelAction();
      }
    });
    JRootPane rootPane = myDialog.getRootPane();
    rootPane.registerKeyboardAction(e -> doCancelAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
    for (JButton button : findButtons(myRootPanel)) {
      if (button.getAction() == myOKAction) rootPane.setDefaultButton(button);
    }
    myDialog.pack();
    if (mySize != null) {
      // never smaller than the packed (preferred) size of the content
      Dimension packed = myDialog.getSize();
      myDialog.setSize(Math.max(mySize.width, packed.width), Math.max(mySize.height, packed.height));
    }
    myDialog.setLocationRelativeTo(myDialog.getOwner());
    JComponent focus = getPreferredFocusedComponent();
    if (focus != null) SwingUtilities.invokeLater(focus::requestFocusInWindow);
    myDialog.setVisible(true);
  }

  private static java.util.List<JButton> findButtons(Component root) {
    java.util.List<JButton> result = new java.util.ArrayList<>();
    if (root instanceof JButton button) result.add(button);
    if (root instanceof java.awt.Container container) {
      for (Component child : container.getComponents()) result.addAll(findButtons(child));
    }
    return result;
  }

  private Window findOwner() {
    if (myParent != null) {
      Window window = myParent instanceof Window w ? w : SwingUtilities.getWindowAncestor(myParent);
      if (window != null) return window;
    }
    Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (active != null) return active;
    if (myProject != null) {
      Window frame = WindowManager.getInstance().suggestParentWindow(myProject);
      if (frame != null) return frame;
    }
    return WindowManager.getInstance().findVisibleFrame();
  }

  // ---- actions ----

  /** An action of a dialog button; subclasses implement doAction. */
  protected abstract class DialogWrapperAction extends AbstractAction {
    protected DialogWrapperAction(String name) {
      super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }

  /** Closes the dialog with the given exit code. */
  protected class DialogWrapperExitAction extends DialogWrapperAction {
    protected final int myExitCode;

    public DialogWrapperExitAction(String name, int exitCode) {
      super(name);
      myExitCode = exitCode;
    }

    @Override
    protected void doAction(ActionEvent e) {
      close(myExitCode);
    }
  }

  protected class OkAction extends DialogWrapperAction {
    protected OkAction() {
      super("OK");
      putValue(DEFAULT_ACTION, Boolean.TRUE);
    }

    @Override
    protected void doAction(ActionEvent e) {
      okPressed();
    }
  }

  protected class CancelAction extends DialogWrapperAction {
    protected CancelAction() {
      super("Cancel");
    }

    @Override
    protected void doAction(ActionEvent e) {
      doCancelAction();
    }
  }
}
