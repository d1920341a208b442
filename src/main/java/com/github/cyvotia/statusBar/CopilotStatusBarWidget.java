/*
 * Provides a per-project status bar widget that shows the current status icon and a tooltip read
 * from CopilotStatusService. Clicking it opens an action-group popup, and the status picks which
 * action group is used. Static helpers find the project's widget on its status bar by WIDGET_ID,
 * then refresh it or show its popup centered in the project frame. If no status bar or widget is
 * present, those helpers do nothing.
 */
package com.github.cyvotia.statusBar;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JRootPane;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CopilotStatusBarWidget extends EditorBasedStatusBarPopup {
  private static final String WIDGET_ID = "com.github.cyvotia.status.widget";

  /**
   * Does nothing if the widget is not on the project's status bar. Otherwise it passes a callback
   * that asks the status bar to repaint the widget by its ID.
   */
  public static void update(@NotNull Project project) {
    final CopilotStatusBarWidget widget = findWidget(project);
    if (widget != null) {
      widget.update(() -> widget.myStatusBar.updateWidget(WIDGET_ID));
    }
  }

  public static void showStatusPopupAtCenter(@NotNull Project project) {
    final CopilotStatusBarWidget widget = findWidget(project);
    if (widget != null) {
      // Reuses the same popup logic as a click on the widget, so an Unsupported status or a
      // missing action group yields no popup.
      final ListPopup popup = widget.createPopup(widget.getContext());
      if (popup != null) {
        // Ties the popup's lifetime to the widget, so disposing the widget also disposes the
        // popup.
        Disposer.register(widget, popup);

        final Dimension dimension = popup.getContent().getPreferredSize();
        final JFrame frame = WindowManager.getInstance().getFrame(project);

        // Without a frame the popup is registered but never shown.
        if (frame != null) {
          final JRootPane component = frame.getRootPane();
          final Rectangle visibleRect = component.getVisibleRect();

          // Centers the popup in the visible area of the root pane. For example, a visible rect at
          // x=0 with width 1000 and a popup 300 wide gives x = 0 + 500 - 150 = 350.
          final int x = visibleRect.x + (visibleRect.width / 2) - (dimension.width / 2);
          final int y = visibleRect.y + (visibleRect.height / 2) - (dimension.height / 2);
          popup.show(new RelativePoint(component, new Point(x, y)));
        }
      }
    }
  }

  public CopilotStatusBarWidget(@NotNull Project project) {
    super(project, false);
  }

  @Override
  @NonNls
  public @NotNull String ID() {
    return WIDGET_ID;
  }

  @Override
  protected @NotNull WidgetState getWidgetState(@Nullable VirtualFile file) {
    final Pair<CopilotStatus, String> statusAndMessage = CopilotStatusService.getCurrentStatus();
    final CopilotStatus status = statusAndMessage.first;
    final String message = statusAndMessage.second;

    // the tooltip includes the status message when there is one
    final String toolTip = message == null
        ? CopilotBundle.get("statusBar.tooltipForError", status.getPresentableText())
        : CopilotBundle.get("statusBar.tooltipForErrorCustomMessage", status.getPresentableText(), message);
    // The text is empty, so the widget shows only the icon set below.
    final WidgetState state = new WidgetState(toolTip, "", true);

    state.setIcon(status.getIcon());
    return state;
  }

  /**
   * Returns null, meaning no popup, when the status is Unsupported or when the action registered
   * under the chosen ID is not an ActionGroup, which includes a missing action. The popup offers
   * speed search over its actions.
   */
  @Nullable
  protected ListPopup createPopup(DataContext context) {
    final CopilotStatus currentStatus = CopilotStatusService.getCurrentStatus().first;
    if (currentStatus == CopilotStatus.Unsupported)
      return null;

    final AnAction configuredGroup = ActionManager.getInstance().getAction(findPopupMenuId(currentStatus));
    if (!(configuredGroup instanceof ActionGroup)) {
      return null;
    }

    return JBPopupFactory.getInstance().createActionGroupPopup(
        CopilotBundle.get("statusBar.popup.title"),
        (ActionGroup) configuredGroup,
        context,
        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
        true);
  }

  /**
   * The Ready check comes first. A status that disables client requests gets the restart menu, and
   * every other status falls back to the error menu.
   */
  private @NotNull String findPopupMenuId(@NotNull CopilotStatus currentStatus) {
    if (currentStatus == CopilotStatus.Ready) {
      return "copilot.statusBarPopup";
    }
    if (currentStatus.isDisablingClientRequests()) {
      return "copilot.statusBarRestartPopup";
    }
    return "copilot.statusBarErrorPopup";
  }

  @Override
  protected @NotNull StatusBarWidget createInstance(@NotNull Project project) {
    // The platform uses this to create a fresh widget for each project.
    return new CopilotStatusBarWidget(project);
  }

  /**
   * Returns null when the virtual file has no PSI file. Otherwise it returns the per-language
   * setting for that file's language.
   */
  private @Nullable Boolean isCopilotEnabled(@NotNull VirtualFile file) {
    final PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
    if (psiFile == null) {
      return null;
    }

    return CopilotApplicationSettings.isCopilotEnabled(psiFile.getLanguage());
  }

  /**
   * Returns null when the project has no status bar or when the widget under WIDGET_ID is of
   * another type.
   */
  private static @Nullable CopilotStatusBarWidget findWidget(@NotNull Project project) {
    final StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
    if (statusBar != null) {
      final StatusBarWidget widget = statusBar.getWidget(WIDGET_ID);
      if (widget instanceof CopilotStatusBarWidget) {
        return (CopilotStatusBarWidget) widget;
      }
    }

    return null;
  }
}
