// Stand-in for the IntelliJ Platform: the status bar as a Swing panel (info text on the left, widgets on the right), written from the plug-in's call sites.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

public class IdeStatusBarImpl extends JPanel implements StatusBar {
  private final Project myProject;
  private final JLabel myInfo = new JLabel(" ");
  private final JPanel myWidgetsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
  private final Map<String, StatusBarWidget> myWidgets = new LinkedHashMap<>();
  private final Map<String, JComponent> myWidgetComponents = new LinkedHashMap<>();

  public IdeStatusBarImpl(Project project) {
    super(new BorderLayout());
    myProject = project;
    setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    myWidgetsPanel.setOpaque(false);
    add(myInfo, BorderLayout.CENTER);
    add(myWidgetsPanel, BorderLayout.EAST);
  }

  @Override
  public void addWidget(StatusBarWidget widget) {
    String id = widget.ID();
    synchronized (myWidgets) {
      if (myWidgets.containsKey(id)) return;
      myWidgets.put(id, widget);
    }
    widget.install(this);
    // Only a CustomStatusBarWidget gets a component on the panel; any other widget is installed
    // and kept but never shown, while the platform renders its text or icon presentation.
    if (widget instanceof CustomStatusBarWidget custom) {
      JComponent component = custom.getComponent();
      myWidgetComponents.put(id, component);
      runOnEdt(() -> {
        myWidgetsPanel.add(component);
        myWidgetsPanel.revalidate();
        myWidgetsPanel.repaint();
      });
    }
  }

  @Override
  public void removeWidget(String id) {
    StatusBarWidget widget;
    synchronized (myWidgets) {
      widget = myWidgets.remove(id);
    }
    JComponent component = myWidgetComponents.remove(id);
    if (component != null) {
      runOnEdt(() -> {
        myWidgetsPanel.remove(component);
        myWidgetsPanel.revalidate();
        myWidgetsPanel.repaint();
      });
    }
    if (widget != null) widget.dispose();
  }

  @Override
  public StatusBarWidget getWidget(String id) {
    synchronized (myWidgets) {
      return myWidgets.get(id);
    }
  }

  @Override
  public void updateWidget(String id) {
    JComponent component = myWidgetComponents.get(id);
    if (component != null) {
      runOnEdt(() -> {
        component.revalidate();
        component.repaint();
      });
    }
  }

  @Override
  public void setInfo(String text) {
    runOnEdt(() -> myInfo.setText(text == null || text.isEmpty() ? " " : text));
  }

  @Override
  public String getInfo() {
    return myInfo.getText();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  private static void runOnEdt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }
}
