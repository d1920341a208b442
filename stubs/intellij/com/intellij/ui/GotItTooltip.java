// Stand-in for the IntelliJ Platform: GotItTooltip, a one-time hint window remembered as shown once the user clicks "Got it", written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.Disposer;
import kotlin.jvm.functions.Function2;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

public class GotItTooltip implements Disposable {
    public static final String PROPERTY_PREFIX = "got.it.tooltip";

    public static final Function2<Component, Balloon, Point> TOP_MIDDLE = (c, b) -> new Point(c.getWidth() / 2, 0);
    public static final Function2<Component, Balloon, Point> BOTTOM_MIDDLE = (c, b) -> new Point(c.getWidth() / 2, c.getHeight());
    public static final Function2<Component, Balloon, Point> LEFT_MIDDLE = (c, b) -> new Point(0, c.getHeight() / 2);
    public static final Function2<Component, Balloon, Point> RIGHT_MIDDLE = (c, b) -> new Point(c.getWidth(), c.getHeight() / 2);

    private final String id;
    private final String text;
    private String header;
    private Icon icon;
    private Balloon.Position position = Balloon.Position.below;
    private String linkText;
    private Runnable linkAction;
    private JWindow window;
    /** The ids of the tips on screen: as the platform, one already shown is not shown again. */
    private static final java.util.Set<String> onScreen = new java.util.HashSet<>();

    public GotItTooltip(String id, String text, Disposable parentDisposable) {
        this.id = id;
        this.text = text;
        if (parentDisposable != null) Disposer.register(parentDisposable, this);
    }

    public GotItTooltip(String id, String text) {
        this(id, text, null);
    }

    public String getId() { return id; }

    public Balloon.Position getPosition() { return position; }

    public void setPosition(Balloon.Position position) { this.position = position; }

    public GotItTooltip withPosition(Balloon.Position position) { this.position = position; return this; }

    public GotItTooltip withHeader(String header) { this.header = header; return this; }

    public GotItTooltip withIcon(Icon icon) { this.icon = icon; return this; }

    public GotItTooltip withLink(String linkLabel, Runnable action) {
        this.linkText = linkLabel;
        this.linkAction = action;
        return this;
    }

    public GotItTooltip withBrowserLink(String linkLabel, URL url) {
        this.linkText = linkLabel;
        this.linkAction = () -> BrowserUtil.browse(url.toString());
        return this;
    }

    private String key() { return PROPERTY_PREFIX + "." + id; }

    /** True while the user has not yet confirmed this tooltip. */
    public boolean canShow() {
        String v = PropertiesComponent.getInstance().getValue(key());
        return v == null || !"true".equals(v);
    }

    public void show(JComponent component, Function2<? super Component, ? super Balloon, ? extends Point> pointProvider) {
        if (!canShow() || component == null || !component.isShowing() || onScreen.contains(id)) return;
        hidePopup();
        // The balloon passed to the point provider is always null here, while the platform passes
        // the balloon it built, so a provider that reads the balloon fails in this stub.
        Point p = pointProvider.invoke(component, null);
        Window owner = SwingUtilities.getWindowAncestor(component);
        // A bare JWindow takes the place of the platform's balloon: it has no pointer toward the
        // component and none of the balloon's styling, and the code below does the placement
        // itself.
        JWindow w = new JWindow(owner);
        JPanel content = new JPanel(new BorderLayout(8, 6));
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(JBColor.border()), BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        if (icon != null) content.add(new JLabel(icon), BorderLayout.WEST);
        StringBuilder html = new StringBuilder("<html><body style='width:240px'>");
        if (header != null) html.append("<b>").append(header).append("</b><br>");
        html.append(text).append("</body></html>");
        content.add(new JLabel(html.toString()), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.setOpaque(false);
        JButton gotIt = new JButton("Got It");
        gotIt.addActionListener(e -> {
            PropertiesComponent.getInstance().setValue(key(), "true");
            hidePopup();
        });
        buttons.add(gotIt);
        if (linkText != null && linkAction != null) {
            HyperlinkLabel link = new HyperlinkLabel(linkText);
            link.addHyperlinkListener(e -> linkAction.run());
            buttons.add(link);
        }
        content.add(buttons, BorderLayout.SOUTH);
        w.getContentPane().add(content);
        w.pack();
        Point anchor = new Point(p);
        SwingUtilities.convertPointToScreen(anchor, component);
        Dimension size = w.getSize();
        // As the platform's balloon does, it keeps on screen: where the position asked for does not fit, the first other
        // one that fits is taken, and what still sticks out is moved in.
        Rectangle screen = component.getGraphicsConfiguration().getBounds();
        Rectangle bounds = place(anchor, size, position);
        for (Balloon.Position other : Balloon.Position.values()) {
            if (!screen.contains(bounds) && screen.contains(place(anchor, size, other))) bounds = place(anchor, size, other);
        }
        bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - size.width));
        bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - size.height));
        w.setLocation(bounds.getLocation());
        w.setAutoRequestFocus(false); // as the platform's tip, it leaves the keyboard focus where it is
        w.setVisible(true);
        window = w;
        onScreen.add(id);
        component.addHierarchyListener(e -> { // like the platform's balloon, it goes with its component
            if (window == w && !component.isShowing()) hidePopup();
        });
    }

    private static Rectangle place(Point anchor, Dimension size, Balloon.Position position) {
        Rectangle r = new Rectangle(anchor, size);
        if (position == Balloon.Position.above) {
            r.translate(-size.width / 2, -size.height);
        } else if (position == Balloon.Position.atLeft) {
            r.translate(-size.width, -size.height / 2);
        } else if (position == Balloon.Position.atRight) {
            r.translate(0, -size.height / 2);
        } else {
            r.translate(-size.width / 2, 0);
        }
        return r;
    }

    private void hidePopup() {
        if (window != null) {
            window.setVisible(false);
            window.dispose();
            window = null;
            onScreen.remove(id);
        }
    }

    @Override
    public void dispose() {
        SwingUtilities.invokeLater(this::hidePopup);
    }
}
