// Stand-in for the IntelliJ Platform: ColorPanel, a colour swatch with its hex value that opens a colour chooser, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ColorPanel extends JPanel {
    private final JTextField textField = new JTextField(7);
    private final List<ActionListener> listeners = new ArrayList<>();
    private Color selectedColor;

    public ColorPanel() {
        super(new BorderLayout());
        textField.setEditable(false);
        textField.setFocusable(false);
        textField.setHorizontalAlignment(JTextField.CENTER);
        textField.setBorder(BorderFactory.createLineBorder(JBColor.border()));
        add(textField, BorderLayout.CENTER);
        textField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) chooseColor();
            }
        });
        setPreferredSize(new Dimension(60, 22));
        update();
    }

    private void chooseColor() {
        // Swing's JColorChooser opens here, whereas the platform's panel opens its own colour
        // chooser, so the dialog looks different and offers different options.
        Color chosen = JColorChooser.showDialog(this, "Choose Color", selectedColor == null ? Color.GRAY : selectedColor);
        if (chosen != null) {
            setSelectedColor(chosen);
            ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorPanelChanged");
            for (ActionListener l : new ArrayList<>(listeners)) l.actionPerformed(event);
        }
    }

    private void update() {
        if (selectedColor == null) {
            textField.setText("");
            textField.setBackground(getBackground());
        } else {
            textField.setText(ColorUtil.toHex(selectedColor).toUpperCase());
            textField.setBackground(selectedColor);
            double lum = (0.299 * selectedColor.getRed() + 0.587 * selectedColor.getGreen() + 0.114 * selectedColor.getBlue()) / 255;
            textField.setForeground(lum > 0.5 ? Color.BLACK : Color.WHITE);
        }
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color color) {
        selectedColor = color;
        update();
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
    }
}
