// Stand-in for the IntelliJ Platform: a status bar widget showing a state for the current file that opens a popup on click, written from the plug-in's call sites.
package com.intellij.openapi.wm.impl.status;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EditorBasedStatusBarPopup implements CustomStatusBarWidget {
  private static final Logger LOG = Logger.getLogger(EditorBasedStatusBarPopup.class.getName());

  private final Project myProject;
  private final boolean myWriteableFileRequired;
  private final JLabel myComponent = new JLabel();
  private boolean myActionEnabled;
  protected StatusBar myStatusBar;

  public EditorBasedStatusBarPopup(Project project, boolean isWriteableFileRequired) {
    myProject = project;
    myWriteableFileRequired = isWriteableFileRequired;
    myComponent.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    myComponent.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (myActionEnabled && SwingUtilities.isLeftMouseButton(e)) showPopup();
      }
    });
  }

  public final Project getProject() {
    return myProject;
  }

  @Override
  public void install(StatusBar statusBar) {
    myStatusBar = statusBar;
    update();
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  protected DataContext getContext() {
    return DataManager.getInstance().getDataContext(myComponent);
  }

  protected VirtualFile getSelectedFile() {
    return getContext().getData(CommonDataKeys.VIRTUAL_FILE);
  }

  protected abstract WidgetState getWidgetState(VirtualFile file);

  protected abstract ListPopup createPopup(DataContext context);

  protected abstract StatusBarWidget createInstance(Project project);

  public void update() {
    update(null);
  }

  /** Recomputes the widget state on the EDT and then runs finishUpdate. */
  public void update(Runnable finishUpdate) {
    Runnable run = () -> {
      try {
        WidgetState state = getWidgetState(getSelectedFile());
        myActionEnabled = state.isActionEnabled();
        // Only HIDDEN is handled specially here; NO_CHANGE and NO_CHANGE_MAKE_VISIBLE are shown as
        // a visible, empty label. The platform instead keeps the widget's current text for both,
        // and the second also makes the widget visible.
        if (state == WidgetState.HIDDEN) {
          myComponent.setVisible(false);
        }
        else {
          myComponent.setVisible(true);
          myComponent.setText(state.getText());
          myComponent.setIcon(state.getIcon());
          myComponent.setToolTipText(state.getToolTip());
          myComponent.setCursor(Cursor.getPredefinedCursor(state.isActionEnabled() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        }
      }
      catch (RuntimeException e) {
        LOG.log(Level.WARNING, "Status bar widget update failed", e);
      }
      if (finishUpdate != null) finishUpdate.run();
    };
    if (SwingUtilities.isEventDispatchThread()) run.run();
    else SwingUtilities.invokeLater(run);
  }

  private void showPopup() {
    ListPopup popup = createPopup(getContext());
    if (popup == null) return;
    Dimension size = popup.getContent().getPreferredSize();
    popup.show(new RelativePoint(myComponent, new Point(0, -size.height)));
  }

  @Override
  public void dispose() {
    myStatusBar = null;
  }

  public static class WidgetState {
    public static final WidgetState HIDDEN = new WidgetState("", "", false);
    public static final WidgetState NO_CHANGE = new WidgetState("", "", true);
    public static final WidgetState NO_CHANGE_MAKE_VISIBLE = new WidgetState("", "", true);

    private final String myToolTip;
    private final String myText;
    private final boolean myActionEnabled;
    private Icon myIcon;

    public WidgetState(String toolTip, String text, boolean actionEnabled) {
      myToolTip = toolTip;
      myText = text;
      myActionEnabled = actionEnabled;
    }

    public String getToolTip() {
      return myToolTip;
    }

    public String getText() {
      return myText;
    }

    public boolean isActionEnabled() {
      return myActionEnabled;
    }

    public Icon getIcon() {
      return myIcon;
    }

    public void setIcon(Icon icon) {
      myIcon = icon;
    }
  }
}
