// Stand-in for the IntelliJ Platform: DialogPanel, the panel built by the Kotlin UI DSL; it runs the validations registered on its cells, written from the plug-in's call sites.
package com.intellij.openapi.ui;

import javax.swing.JPanel;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class DialogPanel extends JPanel {
    private final List<Supplier<ValidationInfo>> validationsOnApply = new ArrayList<>();

    public DialogPanel() {
        super();
    }

    public DialogPanel(LayoutManager layout) {
        super(layout);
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

    // Hooks through which the UI DSL registers validations.

    public void registerValidationOnApply(Supplier<ValidationInfo> validation) {
        validationsOnApply.add(validation);
    }
}
