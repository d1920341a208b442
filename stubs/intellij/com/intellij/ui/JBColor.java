// Stand-in for the IntelliJ Platform: JBColor, a colour with a light and a dark variant, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.PaintContext;
import java.util.function.Supplier;

public class JBColor extends Color {
    private static volatile boolean darkTheme = false;

    private final Color darkColor;
    private final Supplier<? extends Color> supplier;

    public JBColor(int rgb, int darkRgb) {
        this(new Color(rgb), new Color(darkRgb));
    }

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), (regular.getRGB() >>> 24) != 0xFF);
        this.darkColor = dark;
        this.supplier = null;
    }

    /** A colour looked up by its theme key, with a fallback when the look and feel does not define it. */
    public JBColor(String name, Color defaultColor) {
        // The key is read once, when the colour is built, and if the look and feel defines it,
        // that one colour serves as both variants; the platform's named colour looks the key up on
        // each use, so in this stub a later change of look and feel or setDark does not reach it.
        this(lookup(name, defaultColor), lookupDark(name, defaultColor));
    }

    public JBColor(Supplier<? extends Color> supplier) {
        super(supplier.get().getRGB(), true);
        this.darkColor = null;
        this.supplier = supplier;
    }

    private static Color lookup(String name, Color def) {
        Color c = UIManager.getColor(name);
        if (c != null) return c;
        return def != null ? def : Color.GRAY;
    }

    private static Color lookupDark(String name, Color def) {
        Color c = UIManager.getColor(name);
        if (c != null) return c;
        if (def instanceof JBColor) return ((JBColor) def).getDarkVariant();
        return def != null ? def : Color.GRAY;
    }

    public static void setDark(boolean dark) { darkTheme = dark; }

    private Color current() {
        if (supplier != null) {
            Color c = supplier.get();
            return c instanceof JBColor ? ((JBColor) c).current() : c;
        }
        if (darkTheme && darkColor != null) {
            return darkColor instanceof JBColor ? ((JBColor) darkColor).current() : darkColor;
        }
        return null;
    }

    public Color getDarkVariant() {
        return darkColor != null ? darkColor : this;
    }

    @Override public int getRed() { Color c = current(); return c == null ? super.getRed() : c.getRed(); }
    @Override public int getGreen() { Color c = current(); return c == null ? super.getGreen() : c.getGreen(); }
    @Override public int getBlue() { Color c = current(); return c == null ? super.getBlue() : c.getBlue(); }
    @Override public int getAlpha() { Color c = current(); return c == null ? super.getAlpha() : c.getAlpha(); }
    @Override public int getRGB() { Color c = current(); return c == null ? super.getRGB() : c.getRGB(); }
    @Override public Color brighter() { Color c = current(); return c == null ? super.brighter() : c.brighter(); }
    @Override public Color darker() { Color c = current(); return c == null ? super.darker() : c.darker(); }
    @Override public float[] getRGBComponents(float[] a) { Color c = current(); return c == null ? super.getRGBComponents(a) : c.getRGBComponents(a); }
    @Override public float[] getRGBColorComponents(float[] a) { Color c = current(); return c == null ? super.getRGBColorComponents(a) : c.getRGBColorComponents(a); }
    @Override public float[] getComponents(float[] a) { Color c = current(); return c == null ? super.getComponents(a) : c.getComponents(a); }
    @Override public float[] getColorComponents(float[] a) { Color c = current(); return c == null ? super.getColorComponents(a) : c.getColorComponents(a); }
    @Override public int getTransparency() { Color c = current(); return c == null ? super.getTransparency() : c.getTransparency(); }
    @Override public synchronized PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform xform, RenderingHints hints) {
        Color c = current();
        return c == null ? super.createContext(cm, r, r2d, xform, hints) : c.createContext(cm, r, r2d, xform, hints);
    }
    @Override public boolean equals(Object obj) { return obj instanceof Color && ((Color) obj).getRGB() == getRGB(); }
    @Override public int hashCode() { return getRGB(); }

    public static JBColor namedColor(String propertyName, Color defaultColor) {
        return new JBColor(propertyName, defaultColor);
    }

    public static JBColor namedColor(String propertyName, int defaultRgb) {
        return new JBColor(propertyName, new Color(defaultRgb));
    }

    public static JBColor namedColor(String propertyName) {
        return new JBColor(propertyName, Color.GRAY);
    }

    public static Color border() {
        return namedColor("Borders.color", new JBColor(Gray.xCD, Gray.x4D));
    }

    public static Color background() {
        return new JBColor(() -> lookup("Panel.background", new JBColor(0xF7F8FA, 0x2B2D30)));
    }

    public static Color foreground() {
        return new JBColor(() -> lookup("Label.foreground", new JBColor(0x000000, 0xDFE1E5)));
    }

    public static final JBColor GRAY = new JBColor(Gray._128, Gray._128);
    public static final JBColor LIGHT_GRAY = new JBColor(Gray._192, Gray._64);
    public static final JBColor BLUE = new JBColor(Color.blue, new Color(0x589DF6));
    public static final JBColor RED = new JBColor(Color.red, new Color(255, 100, 100));
    public static final JBColor WHITE = new JBColor(Color.white, new Color(0x3C3F41));
    public static final JBColor BLACK = new JBColor(Color.black, new Color(0xBBBBBB));
    public static final Color blue = BLUE;
    public static final JBColor PanelBackground = new JBColor(() -> lookup("Panel.background", new JBColor(0xF7F8FA, 0x2B2D30)));
}
