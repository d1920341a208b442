// Stand-in for the IntelliJ Platform: the text, icon and enabled/visible state of an action, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public final class Presentation implements Cloneable {
  public static final String PROP_TEXT = "text";
  public static final String PROP_DESCRIPTION = "description";
  public static final String PROP_ICON = "icon";
  public static final String PROP_ENABLED = "enabled";
  public static final String PROP_VISIBLE = "visible";

  private PropertyChangeSupport myChangeSupport;
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private Icon myDisabledIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;
  private Map<Object, Object> myClientProperties = new HashMap<>();

  public Presentation() {
  }

  public Presentation(String text) {
    myText = text;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    if (myChangeSupport == null) myChangeSupport = new PropertyChangeSupport(this);
    myChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (myChangeSupport != null) myChangeSupport.removePropertyChangeListener(listener);
  }

  private void fire(String name, Object oldValue, Object newValue) {
    if (myChangeSupport != null) myChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  public String getText() {
    return myText;
  }

  /**
   * The text is stored exactly as given, while the IntelliJ Platform parses a mnemonic marker out
   * of it.
   */
  public void setText(String text) {
    String old = myText;
    myText = text;
    fire(PROP_TEXT, old, text);
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    String old = myDescription;
    myDescription = description;
    fire(PROP_DESCRIPTION, old, description);
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    Icon old = myIcon;
    myIcon = icon;
    fire(PROP_ICON, old, icon);
  }

  public Icon getDisabledIcon() {
    return myDisabledIcon;
  }

  /**
   * Unlike the IntelliJ Platform, this stub fires no property change event when the disabled icon
   * changes.
   */
  public void setDisabledIcon(Icon icon) {
    myDisabledIcon = icon;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    boolean old = myEnabled;
    myEnabled = enabled;
    fire(PROP_ENABLED, old, enabled);
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    boolean old = myVisible;
    myVisible = visible;
    fire(PROP_VISIBLE, old, visible);
  }

  public boolean isEnabledAndVisible() {
    return myEnabled && myVisible;
  }

  public void setEnabledAndVisible(boolean enabled) {
    setEnabled(enabled);
    setVisible(enabled);
  }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) {
    return (T) myClientProperties.get(key);
  }

  public <T> void putClientProperty(Key<T> key, T value) {
    Object old = value == null ? myClientProperties.remove(key) : myClientProperties.put(key, value);
    fire(String.valueOf(key), old, value);
  }

  public Object getClientProperty(String key) {
    return myClientProperties.get(key);
  }

  public void putClientProperty(String key, Object value) {
    Object old = value == null ? myClientProperties.remove(key) : myClientProperties.put(key, value);
    fire(key, old, value);
  }

  /** Copies text, description, icons, state and client properties from another presentation. */
  public void copyFrom(Presentation other) {
    setText(other.myText);
    setDescription(other.myDescription);
    setIcon(other.myIcon);
    setDisabledIcon(other.myDisabledIcon);
    setEnabled(other.myEnabled);
    setVisible(other.myVisible);
    myClientProperties.putAll(other.myClientProperties);
  }

  @Override
  public Presentation clone() {
    try {
      Presentation copy = (Presentation)super.clone();
      copy.myChangeSupport = null;
      copy.myClientProperties = new HashMap<>(myClientProperties);
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return "Presentation(" + myText + ", enabled=" + myEnabled + ", visible=" + myVisible + ")";
  }
}
