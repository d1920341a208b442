// Stand-in for the IntelliJ Platform: IconLoader (loads icons from the classpath; SVGs become blank placeholders of their size), written from the plug-in's call sites.
package com.intellij.openapi.util;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IconLoader {
    private static final Map<String, Icon> cache = new ConcurrentHashMap<>();

    private IconLoader() {
    }

    public static Icon getIcon(String path, Class<?> aClass) {
        return cache.computeIfAbsent(aClass.getName() + "|" + path, k -> load(path, aClass.getClassLoader(), aClass));
    }

    public static Icon getIcon(String path, ClassLoader classLoader) {
        return cache.computeIfAbsent("cl|" + path, k -> load(path, classLoader, null));
    }

    public static Icon getDisabledIcon(Icon icon) {
        // Returns the same icon unchanged, unlike the platform's getDisabledIcon, which gives a
        // greyed-out copy.
        return icon;
    }

    private static Icon load(String path, ClassLoader loader, Class<?> aClass) {
        URL url = aClass != null ? aClass.getResource(path) : null;
        if (url == null && loader != null) url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null) return new ImageBasedIcon(null, 16, 16, 1f);
        try (InputStream in = url.openStream()) {
            byte[] bytes = in.readAllBytes();
            // An SVG is never rendered here: only its width and height (else the viewBox size,
            // else 16) are read, giving a blank icon of that size, while the platform's loader
            // draws the SVG itself.
            if (path.endsWith(".svg")) {
                int[] size = svgSize(new String(bytes, StandardCharsets.UTF_8));
                return new ImageBasedIcon(null, size[0], size[1], 1f);
            }
            BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (image == null) return new ImageBasedIcon(null, 16, 16, 1f);
            return new ImageBasedIcon(image, image.getWidth(), image.getHeight(), 1f);
        } catch (Exception e) {
            return new ImageBasedIcon(null, 16, 16, 1f);
        }
    }

    private static int[] svgSize(String svg) {
        int w = attr(svg, "width");
        int h = attr(svg, "height");
        if (w <= 0 || h <= 0) {
            Matcher m = Pattern.compile("viewBox\\s*=\\s*\"\\s*[-\\d.]+[\\s,]+[-\\d.]+[\\s,]+([\\d.]+)[\\s,]+([\\d.]+)").matcher(svg);
            if (m.find()) {
                w = (int) Math.round(Double.parseDouble(m.group(1)));
                h = (int) Math.round(Double.parseDouble(m.group(2)));
            }
        }
        if (w <= 0) w = 16;
        if (h <= 0) h = 16;
        return new int[]{w, h};
    }

    private static int attr(String svg, String name) {
        Matcher m = Pattern.compile("<svg[^>]*\\s" + name + "\\s*=\\s*\"([\\d.]+)").matcher(svg);
        return m.find() ? (int) Math.round(Double.parseDouble(m.group(1))) : -1;
    }

    /** An icon painting a raster image, or nothing (a placeholder) when there is no image. */
    static final class ImageBasedIcon implements ScalableIcon {
        private final Image image;
        private final int width;
        private final int height;
        private final float scale;

        ImageBasedIcon(Image image, int width, int height, float scale) {
            this.image = image;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (image == null) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(image, x, y, getIconWidth(), getIconHeight(), c);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return Math.max(1, Math.round(width * scale));
        }

        @Override
        public int getIconHeight() {
            return Math.max(1, Math.round(height * scale));
        }

        @Override
        public float getScale() {
            return scale;
        }

        @Override
        public Icon scale(float scaleFactor) {
            return new ImageBasedIcon(image, width, height, scale * scaleFactor);
        }
    }
}
