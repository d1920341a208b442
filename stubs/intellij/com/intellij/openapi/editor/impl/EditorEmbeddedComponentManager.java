// Stand-in for the IntelliJ Platform: places Swing components in an editor as block inlays, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

public class EditorEmbeddedComponentManager {
    private static final EditorEmbeddedComponentManager INSTANCE = new EditorEmbeddedComponentManager();

    public static EditorEmbeddedComponentManager getInstance() {
        return INSTANCE;
    }

    /** Adds the component below (or above) the line of {@code properties.offset}; disposing the returned inlay removes it. */
    public Inlay<?> addComponent(EditorEx editor, JComponent component, Properties properties) {
        ComponentRenderer renderer = new ComponentRenderer(component, properties);
        Inlay<?> inlay = editor.getInlayModel().addBlockElement(properties.offset, properties.relatesToPrecedingText, properties.showAbove,
                                                                properties.priority, renderer);
        if (inlay == null) return null;
        renderer.inlay = inlay;
        editor.getContentComponent().add(component);
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int height = component.getPreferredSize().height;
                if (renderer.lastHeight != height && inlay.isValid()) {
                    renderer.lastHeight = height;
                    inlay.update();
                }
            }
        });
        SwingUtilities.invokeLater(inlay::update);
        return inlay;
    }

    /** The renderer of an embedded component: the component's own size, the component itself placed at the inlay. */
    public static final class ComponentRenderer implements EditorCustomElementRenderer {
        private final JComponent component;
        private final Properties properties;
        private Inlay<?> inlay;
        private int lastHeight = -1;

        ComponentRenderer(JComponent component, Properties properties) {
            this.component = component;
            this.properties = properties;
        }

        public JComponent getComponent() {
            return component;
        }

        @Override
        public int calcWidthInPixels(Inlay<?> inlay) {
            int width = inlay.getEditor().getContentComponent().getWidth();
            return Math.max(width, component.getPreferredSize().width);
        }

        @Override
        public int calcHeightInPixels(Inlay<?> inlay) {
            Dimension preferred = component.getPreferredSize();
            lastHeight = preferred.height;
            return preferred.height;
        }

        @Override
        public void paint(Inlay<?> inlay, Graphics2D g, Rectangle2D targetRegion, TextAttributes textAttributes) {
            if (properties.renderer != null) properties.renderer.paint(inlay, g, targetRegion, textAttributes);
        }

        void place(EditorImpl editor, Rectangle bounds) {
            if (bounds == null) {
                component.setVisible(false);
                return;
            }
            if (!component.isVisible()) component.setVisible(true);
            if (!bounds.equals(component.getBounds())) {
                component.setBounds(bounds);
                component.validate();
            }
        }

        void removed(EditorImpl editor) {
            JComponent content = editor.getContentComponent();
            content.remove(component);
            content.repaint();
        }
    }

    public static final class Properties {
        /**
         * The resize policy is stored but never read in this stub, so an embedded component cannot
         * be resized with the mouse; on the platform, a resizable policy lets the user drag to
         * change the component's size.
         */
        final ResizePolicy resizePolicy;
        final EditorCustomElementRenderer renderer;
        final boolean relatesToPrecedingText;
        final boolean showAbove;
        final int priority;
        final int offset;

        public Properties(ResizePolicy resizePolicy, EditorCustomElementRenderer rendererFactory,
                          boolean relatesToPrecedingText, boolean showAbove, int priority, int offset) {
            this.resizePolicy = resizePolicy;
            this.renderer = rendererFactory;
            this.relatesToPrecedingText = relatesToPrecedingText;
            this.showAbove = showAbove;
            this.priority = priority;
            this.offset = offset;
        }
    }

    public static final class ResizePolicy {
        private static final ResizePolicy NONE = new ResizePolicy(false);
        private static final ResizePolicy ANY = new ResizePolicy(true);
        private final boolean resizable;

        private ResizePolicy(boolean resizable) {
            this.resizable = resizable;
        }

        public static ResizePolicy none() {
            return NONE;
        }

        public static ResizePolicy any() {
            return ANY;
        }

        public boolean isResizable() {
            return resizable;
        }
    }
}
