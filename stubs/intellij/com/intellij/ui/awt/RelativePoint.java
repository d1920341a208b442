// Stand-in for the IntelliJ Platform: RelativePoint, a point relative to a component, convertible to screen coordinates, written from the plug-in's call sites.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(Component component, Point point) {
        this.component = component;
        this.point = new Point(point);
    }

    public RelativePoint(MouseEvent event) {
        this(event.getComponent(), event.getPoint());
    }

    /** A point given in screen coordinates. */
    public RelativePoint(Point screenPoint) {
        this(null, screenPoint);
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return new Point(point);
    }

    public Point getPoint(Component target) {
        if (component == null) {
            Point p = new Point(point);
            if (target != null && target.isShowing()) SwingUtilities.convertPointFromScreen(p, target);
            return p;
        }
        return SwingUtilities.convertPoint(component, point, target);
    }

    public Point getScreenPoint() {
        Point p = new Point(point);
        if (component != null && component.isShowing()) {
            SwingUtilities.convertPointToScreen(p, component);
        }
        return p;
    }

    @Override
    public String toString() {
        return "RelativePoint" + point + " in " + (component == null ? "screen" : component.getClass().getSimpleName());
    }
}
