// Stand-in for the IDE platform's Configurable: one page of the settings dialog.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
