// Stand-in for the IDE platform's NamedConfigurable: the details page of one entry of a master-details page,
// with the entry's name (editable when asked) above its options panel.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class NamedConfigurable<T> implements Configurable {
    private final boolean nameEditable;
    private final Runnable updateTree;
    private JPanel component;

    protected NamedConfigurable(boolean isNameEditable, Runnable updateTree) {
        this.nameEditable = isNameEditable;
        this.updateTree = updateTree;
    }

    public abstract void setDisplayName(String name);

    public abstract T getEditableObject();

    public abstract String getBannerSlogan();

    public abstract JComponent createOptionsPanel();

    @Override
    public JComponent createComponent() {
        if (component == null) {
            component = new JPanel(new BorderLayout());
            JPanel top = new JPanel(new BorderLayout());
            if (nameEditable) {
                JTextField name = new JTextField(getDisplayName());
                // The new name is taken only when Enter is pressed, unlike the platform's page,
                // which applies it as the field changes.
                name.addActionListener(e -> {
                    setDisplayName(name.getText());
                    if (updateTree != null) updateTree.run();
                });
                top.add(new JLabel("Name: "), BorderLayout.WEST);
                top.add(name, BorderLayout.CENTER);
            } else {
                top.add(new JLabel(getBannerSlogan()), BorderLayout.CENTER);
            }
            component.add(top, BorderLayout.NORTH);
            component.add(createOptionsPanel(), BorderLayout.CENTER);
        }
        return component;
    }

    @Override
    public void disposeUIResources() {
        component = null;
    }
}
