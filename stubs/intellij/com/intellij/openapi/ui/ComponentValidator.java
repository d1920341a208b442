// Stand-in for the IntelliJ Platform: shows a component's validation error inline (red border and tooltip), written from the plug-in's call sites.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import java.awt.Color;
import java.util.Optional;
import java.util.function.Supplier;

public class ComponentValidator {
  private static final String KEY = "ComponentValidator";

  private Supplier<? extends ValidationInfo> myValidator;
  private JComponent myComponent;
  private Border myOriginalBorder;
  private String myOriginalTooltip;
  private ValidationInfo myValidationInfo;
  private boolean myDisposed;

  public ComponentValidator(Disposable parentDisposable) {
    Disposer.register(parentDisposable, () -> {
      myDisposed = true;
      reset();
      if (myComponent != null) myComponent.putClientProperty(KEY, null);
    });
  }

  public ComponentValidator withValidator(Supplier<? extends ValidationInfo> validator) {
    myValidator = validator;
    return this;
  }

  public ComponentValidator installOn(JComponent component) {
    myComponent = component;
    myOriginalBorder = component.getBorder();
    myOriginalTooltip = component.getToolTipText();
    component.putClientProperty(KEY, this);
    return this;
  }

  public static Optional<ComponentValidator> getInstance(JComponent component) {
    Object validator = component.getClientProperty(KEY);
    return Optional.ofNullable(validator instanceof ComponentValidator ? (ComponentValidator)validator : null);
  }

  public void revalidate() {
    if (myDisposed || myValidator == null) return;
    updateInfo(myValidator.get());
  }

  public void updateInfo(ValidationInfo info) {
    myValidationInfo = info;
    if (myComponent == null) return;
    if (info == null) {
      reset();
    }
    else {
      // The platform marks the field through its look-and-feel outline and shows the message in a
      // popup; this stub wraps the border in a coloured line and sets the tooltip instead.
      Color color = info.warning ? new Color(0xE0, 0x9F, 0x1F) : new Color(0xC7, 0x22, 0x2D);
      Border line = BorderFactory.createLineBorder(color);
      myComponent.setBorder(myOriginalBorder == null ? line : BorderFactory.createCompoundBorder(line, myOriginalBorder));
      myComponent.setToolTipText(info.message);
    }
    myComponent.repaint();
  }

  public ValidationInfo getValidationInfo() {
    return myValidationInfo;
  }

  private void reset() {
    if (myComponent == null) return;
    myComponent.setBorder(myOriginalBorder);
    myComponent.setToolTipText(myOriginalTooltip);
  }
}
