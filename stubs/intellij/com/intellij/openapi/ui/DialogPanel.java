// Stand-in for the IntelliJ Platform: DialogPanel, the panel built by the Kotlin UI DSL; it applies, resets and checks its bound values, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class DialogPanel extends JPanel {
    private final List<Runnable> applyCallbacks = new ArrayList<>();
    private final List<Runnable> resetCallbacks = new ArrayList<>();
    private final List<BooleanSupplier> isModifiedCallbacks = new ArrayList<>();
    private final List<Supplier<ValidationInfo>> validationsOnApply = new ArrayList<>();

    public DialogPanel() {
        super();
    }

    public DialogPanel(LayoutManager layout) {
        super(layout);
    }

    /** Writes every bound component value back to its property. */
    public void apply() {
        for (Runnable r : new ArrayList<>(applyCallbacks)) r.run();
    }

    /** Reads every bound property into its component. */
    public void reset() {
        for (Runnable r : new ArrayList<>(resetCallbacks)) r.run();
    }

    /** True when some bound component shows a value that differs from its property. */
    public boolean isModified() {
        for (BooleanSupplier s : new ArrayList<>(isModifiedCallbacks)) {
            if (s.getAsBoolean()) return true;
        }
        return false;
    }

    /** Runs the validations registered with validationOnApply and returns the problems found. */
    public List<ValidationInfo> validateAll() {
        List<ValidationInfo> result = new ArrayList<>();
        for (Supplier<ValidationInfo> v : new ArrayList<>(validationsOnApply)) {
            ValidationInfo info = v.get();
            if (info != null) result.add(info);
        }
        return result;
    }

    // Hooks through which the UI DSL registers bindings and validations.

    public void registerApplyCallback(Runnable callback) {
        applyCallbacks.add(callback);
    }

    public void registerResetCallback(Runnable callback) {
        resetCallbacks.add(callback);
    }

    public void registerIsModifiedCallback(BooleanSupplier callback) {
        isModifiedCallbacks.add(callback);
    }

    public void registerValidationOnApply(Supplier<ValidationInfo> validation) {
        validationsOnApply.add(validation);
    }
}
