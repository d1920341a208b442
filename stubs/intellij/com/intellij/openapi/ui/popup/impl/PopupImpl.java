// Stand-in for the IntelliJ Platform: a popup shown as an undecorated Swing window next to a point, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopupImpl implements JBPopup {
  protected final JComponent myContent;
  protected final JPanel myRoot = new JPanel(new BorderLayout());
  private final JComponent myPreferredFocus;
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();

  String myTitle;
  boolean myFocusable = true;
  boolean myRequestFocus = true;
  boolean myResizable;
  /**
   * The stub stores this flag but never reads it, so no popup here can be dragged; a movable
   * IntelliJ popup can be moved by its header.
   */
  boolean myMovable;
  boolean myCancelOnClickOutside = true;
  boolean myCancelOnWindowDeactivation = true;
  /**
   * The stub never reads this flag, so opening another window does not cancel the popup here, as
   * it does in IntelliJ when the flag is set.
   */
  boolean myCancelOnOtherWindowOpen;
  boolean myCancelKeyEnabled = true;
  boolean myShowBorder = true;
  Dimension myMinSize;
  IconButton myCancelButton;

  private Window myWindow;
  private AWTEventListener myOutsideClickListener;
  private boolean myVisible;
  private boolean myDisposed;
  private Point myLocation;
  private Dimension mySize;

  public PopupImpl(JComponent content, JComponent preferredFocus) {
    myContent = content;
    myPreferredFocus = preferredFocus;
  }

  private void buildRoot() {
    myRoot.removeAll();
    if (myShowBorder) myRoot.setBorder(BorderFactory.createLineBorder(new Color(0xB0, 0xB0, 0xB0)));
    if (myTitle != null || myCancelButton != null) {
      JPanel header = new JPanel(new BorderLayout());
      header.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 2));
      header.add(new JLabel(myTitle == null ? "" : myTitle), BorderLayout.CENTER);
      if (myCancelButton != null) {
        JButton close = new JButton(myCancelButton.getIcon());
        if (myCancelButton.getIcon() == null) close.setText("x");
        close.setToolTipText(myCancelButton.getTooltip());
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.addActionListener(e -> cancel());
        header.add(close, BorderLayout.EAST);
      }
      myRoot.add(header, BorderLayout.NORTH);
    }
    myRoot.add(myContent, BorderLayout.CENTER);
    if (myCancelKeyEnabled) {
      myRoot.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
  }

  // ---- showing ----

  @Override
  public void show(RelativePoint point) {
    showAt(point.getScreenPoint(), null);
  }

  @Override
  public void showInScreenCoordinates(Component owner, Point point) {
    showAt(point, owner);
  }

  @Override
  public void showInBestPositionFor(Editor editor) {
    // Only a content component that is a JTextComponent puts the popup under the caret here; any
    // other component gets a point a third of the way into its visible area. IntelliJ finds the
    // caret position through the editor itself.
    JComponent component = editor.getContentComponent();
    Point point;
    if (component instanceof JTextComponent text) {
      try {
        Rectangle r = text.modelToView2D(text.getCaretPosition()).getBounds();
        point = new Point(r.x, r.y + r.height);
      }
      catch (Exception e) {
        point = null;
      }
    }
    else {
      point = null;
    }
    if (point == null) {
      Rectangle visible = component.getVisibleRect();
      point = new Point(visible.x + visible.width / 3, visible.y + visible.height / 3);
    }
    showAt(toScreen(component, point), component);
  }

  @Override
  public void showInBestPositionFor(DataContext dataContext) {
    Editor editor = dataContext.getData(CommonDataKeys.EDITOR);
    if (editor != null) {
      showInBestPositionFor(editor);
      return;
    }
    Component component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT);
    if (component != null) showUnderneathOf(component);
    else showInFocusCenter();
  }

  @Override
  public void showUnderneathOf(Component component) {
    showAt(toScreen(component, new Point(0, component.getHeight())), component);
  }

  @Override
  public void showInCenterOf(Component component) {
    Dimension size = myRoot.getPreferredSize();
    showAt(toScreen(component, new Point((component.getWidth() - size.width) / 2, (component.getHeight() - size.height) / 2)), component);
  }

  @Override
  public void showInFocusCenter() {
    Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focus != null) showInCenterOf(focus);
    else showAt(new Point(100, 100), null);
  }

  @Override
  public void showCenteredInCurrentWindow(Project project) {
    Window window = WindowManager.getInstance().suggestParentWindow(project);
    if (window != null) showInCenterOf(window);
    else showInFocusCenter();
  }

  private static Point toScreen(Component component, Point point) {
    Point result = new Point(point);
    try {
      if (component.isShowing()) SwingUtilities.convertPointToScreen(result, component);
    }
    catch (RuntimeException ignored) {
    }
    return result;
  }

  protected void showAt(Point screenPoint, Component owner) {
    if (myDisposed || myVisible) return;
    buildRoot();
    myLocation = new Point(screenPoint);
    if (GraphicsEnvironment.isHeadless()) {
      mySize = applyMin(myRoot.getPreferredSize());
      myVisible = true;
      fire(true, false);
      return;
    }
    Window ownerWindow = owner == null ? null : owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner);
    if (ownerWindow == null) ownerWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    if (ownerWindow == null) ownerWindow = WindowManager.getInstance().findVisibleFrame();
    Window window;
    // A popup not asked to take the focus is a window that never takes it.
    if (myFocusable && myRequestFocus) {
      JDialog dialog = new JDialog(ownerWindow);
      dialog.setUndecorated(true);
      dialog.setModal(false);
      dialog.setResizable(myResizable);
      window = dialog;
    }
    else {
      // In IntelliJ, a focusable popup that did not ask for the focus at showing can still take it
      // when clicked. This window never takes it.
      JWindow jWindow = new JWindow(ownerWindow);
      jWindow.setFocusableWindowState(false);
      window = jWindow;
    }
    ((RootPaneContainer)window).setContentPane(myRoot);
    window.pack();
    window.setSize(applyMin(window.getSize()));
    window.setLocation(myLocation);
    myWindow = window;
    fire(true, false);
    if (myDisposed) return;
    if (myCancelOnWindowDeactivation && window instanceof JDialog) {
      window.addWindowListener(new WindowAdapter() {
        @Override
        public void windowDeactivated(WindowEvent e) {
          Window opposite = e.getOppositeWindow();
          if (opposite == null || !isOwnedBy(opposite, myWindow)) cancel();
        }
      });
    }
    if (myCancelOnClickOutside) {
      myOutsideClickListener = event -> {
        if (event.getID() != MouseEvent.MOUSE_PRESSED || !(event.getSource() instanceof Component source)) return;
        Window sourceWindow = source instanceof Window w ? w : SwingUtilities.getWindowAncestor(source);
        if (sourceWindow != null && !isOwnedBy(sourceWindow, myWindow)) SwingUtilities.invokeLater(this::cancel);
      };
      Toolkit.getDefaultToolkit().addAWTEventListener(myOutsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
    }
    window.setVisible(true);
    myVisible = true;
    if (myRequestFocus && myFocusable) {
      Component focus = myPreferredFocus != null ? myPreferredFocus : myContent;
      // A preferred focus component that takes no keys itself (a panel) passes the focus to its first focusable descendant.
      Component first = myPreferredFocus == null ? null : new LayoutFocusTraversalPolicy().getFirstComponent(myPreferredFocus);
      if (first != null) focus = first;
      SwingUtilities.invokeLater(focus::requestFocusInWindow);
    }
  }

  private static boolean isOwnedBy(Window window, Window owner) {
    for (Window w = window; w != null; w = w.getOwner()) {
      if (w == owner) return true;
    }
    return false;
  }

  private Dimension applyMin(Dimension size) {
    if (myMinSize == null) return size;
    return new Dimension(Math.max(size.width, myMinSize.width), Math.max(size.height, myMinSize.height));
  }

  private void fire(boolean shown, boolean ok) {
    LightweightWindowEvent event = new LightweightWindowEvent(this, ok);
    for (JBPopupListener listener : myListeners) {
      if (shown) listener.beforeShown(event);
      else listener.onClosed(event);
    }
  }

  // ---- closing ----

  @Override
  public void cancel() {
    close(false);
  }

  @Override
  public void closeOk(InputEvent e) {
    close(true);
  }

  private void close(boolean ok) {
    if (myDisposed) return;
    boolean wasVisible = myVisible;
    myVisible = false;
    dispose();
    if (wasVisible) fire(false, ok);
  }

  @Override
  public boolean canClose() {
    // This stub always returns true. In IntelliJ, a cancel callback given to the builder can
    // refuse the close.
    return true;
  }

  @Override
  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    myVisible = false;
    if (myOutsideClickListener != null) {
      Toolkit.getDefaultToolkit().removeAWTEventListener(myOutsideClickListener);
      myOutsideClickListener = null;
    }
    if (myWindow != null) {
      Window window = myWindow;
      if (SwingUtilities.isEventDispatchThread()) window.dispose();
      else SwingUtilities.invokeLater(window::dispose);
    }
  }

  // ---- state ----

  @Override
  public boolean isVisible() {
    return myVisible && !myDisposed;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public boolean isFocused() {
    return myWindow != null && myWindow.isFocused();
  }

  @Override
  public JComponent getContent() {
    return myRoot;
  }

  /** The popup's size while it is shown, null before. */
  @Override
  public Dimension getSize() {
    if (myWindow != null) return myWindow.getSize();
    return mySize == null ? null : new Dimension(mySize);
  }

  @Override
  public void setSize(Dimension size) {
    mySize = new Dimension(size);
    if (myWindow != null) {
      myWindow.setSize(applyMin(size));
      myWindow.validate();
    }
  }

  @Override
  public Point getLocationOnScreen() {
    if (myWindow != null && myWindow.isShowing()) return myWindow.getLocationOnScreen();
    return myLocation == null ? new Point() : new Point(myLocation);
  }

  @Override
  public void setLocation(Point screenPoint) {
    myLocation = new Point(screenPoint);
    if (myWindow != null) myWindow.setLocation(screenPoint);
  }

  @Override
  public void setMinimumSize(Dimension size) {
    myMinSize = size;
  }

  @Override
  public void setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
  }

  @Override
  public void pack(boolean width, boolean height) {
    if (myWindow == null) return;
    Dimension preferred = applyMin(myWindow.getPreferredSize());
    Dimension current = myWindow.getSize();
    myWindow.setSize(width ? preferred.width : current.width, height ? preferred.height : current.height);
    myWindow.validate();
  }

  @Override
  public void moveToFitScreen() {
    if (myWindow == null) return;
    Rectangle screen = myWindow.getGraphicsConfiguration().getBounds();
    Rectangle bounds = myWindow.getBounds();
    bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
    bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
    myWindow.setBounds(bounds);
  }

  @Override
  public void addListener(JBPopupListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeListener(JBPopupListener listener) {
    myListeners.remove(listener);
  }

  protected JRootPane getRootPane() {
    return myWindow instanceof RootPaneContainer container ? container.getRootPane() : null;
  }
}
