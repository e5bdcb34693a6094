// Stand-in for the IDE platform's FileEditor: the editor of one file in an editor tab.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends Disposable, UserDataHolder {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    /**
     * Always null in this stub, unlike the platform, whose default reads the file from the
     * editor's user data.
     */
    default VirtualFile getFile() {
        return null;
    }

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    default ActionGroup getTabActions() {
        return null;
    }
}
