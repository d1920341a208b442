// Stand-in for the IntelliJ Platform: registry of a project's dock containers; a drop is offered to the first container whose accept area holds the point, written from the plug-in's call sites.
package com.intellij.ui.docking;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DockManager {
  private static final Map<Project, DockManager> ourManagers = new WeakHashMap<>();
  private final List<DockContainer> myContainers = new CopyOnWriteArrayList<>();

  public static DockManager getInstance(Project project) {
    synchronized (ourManagers) {
      return ourManagers.computeIfAbsent(project, p -> new DockManager());
    }
  }

  public void register(DockContainer container, Disposable parentDisposable) {
    myContainers.add(container);
    Disposer.register(parentDisposable, () -> myContainers.remove(container));
  }

  public List<DockContainer> getContainers() {
    return new ArrayList<>(myContainers);
  }

  /** Offers content dropped at a screen point to the containers; returns whether one accepted it. */
  public boolean drop(DockableContent<?> content, Point screenPoint) {
    RelativePoint point = new RelativePoint(screenPoint);
    for (DockContainer container : myContainers) {
      if (!container.getContainerComponent().isShowing()) continue;
      java.awt.Rectangle area;
      try {
        area = container.getAcceptArea().getScreenRectangle();
      }
      catch (RuntimeException e) {
        continue;
      }
      if (area == null || !area.contains(screenPoint)) continue;
      if (container.getContentResponse(content, point).canAccept()) {
        container.add(content, point);
        return true;
      }
    }
    return false;
  }

}
