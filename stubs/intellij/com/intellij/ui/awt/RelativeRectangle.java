// Stand-in for the IntelliJ Platform: RelativeRectangle, a rectangle relative to a component, written from the plug-in's call sites.
package com.intellij.ui.awt;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class RelativeRectangle {
    private final RelativePoint point;
    private final Dimension dimension;

    public RelativeRectangle(RelativePoint point, Dimension dimension) {
        this.point = point;
        this.dimension = new Dimension(dimension);
    }

    public RelativeRectangle(JComponent component) {
        this(new RelativePoint(component, new Point(0, 0)), component.getSize());
    }

    public RelativeRectangle(Component component, Rectangle rectangle) {
        this(new RelativePoint(component, rectangle.getLocation()), rectangle.getSize());
    }

    public RelativePoint getPoint() {
        return point;
    }

    public Dimension getDimension() {
        return new Dimension(dimension);
    }

    public Rectangle getScreenRectangle() {
        return new Rectangle(point.getScreenPoint(), dimension);
    }

    public boolean contains(RelativePoint relativePoint) {
        return getScreenRectangle().contains(relativePoint.getScreenPoint());
    }
}
