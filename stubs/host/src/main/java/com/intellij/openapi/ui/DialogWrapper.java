// Stand-in for the IDE platform's DialogWrapper: a modal Swing dialog with the subclass's centre panel, an error
// line and OK/Cancel buttons; OK validates, then runs doOKAction.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private final JDialog dialog = new JDialog((java.awt.Frame) null, true);
    private final JLabel errors = new JLabel();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private int exitCode = CANCEL_EXIT_CODE;
    private final Action okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            List<ValidationInfo> problems = doValidateAll();
            setErrorInfoAll(problems);
            if (problems.isEmpty()) doOKAction();
        }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCancelAction();
        }
    };

    protected DialogWrapper(Project project, boolean canBeParent) {
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                doCancelAction();
            }
        });
        errors.setForeground(new Color(0xC0, 0x30, 0x30));
    }

    protected void init() {
        JPanel content = new JPanel(new BorderLayout());
        JComponent center = createCenterPanel();
        if (center != null) content.add(center, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(errors, BorderLayout.NORTH);
        // The buttons here are always OK and Cancel, unlike the platform, which builds them from
        // the overridable createActions().
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        okButton.setAction(okAction);
        cancelButton.setAction(cancelAction);
        buttons.add(okButton);
        buttons.add(cancelButton);
        south.add(buttons, BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
    }

    protected abstract JComponent createCenterPanel();

    /**
     * This returns no problems unless a subclass overrides it, unlike the platform's default,
     * which returns the result of doValidate when there is one.
     */
    protected List<ValidationInfo> doValidateAll() {
        return List.of();
    }

    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public String getTitle() {
        return dialog.getTitle();
    }

    public void pack() {
        dialog.pack();
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        dialog.setVisible(false);
        dispose();
    }

    public int getExitCode() {
        return exitCode;
    }

    public void dispose() {
        dialog.dispose();
    }

    /**
     * All messages go into one label joined by "; ", unlike the platform, which marks each problem
     * beside its component when the ValidationInfo names one.
     */
    public void setErrorInfoAll(List<ValidationInfo> problems) {
        errors.setText(problems.stream().map(ValidationInfo::getMessage).collect(Collectors.joining("; ")));
    }

    public void setOKActionEnabled(boolean enabled) {
        okAction.setEnabled(enabled);
    }

    public Action getOKAction() {
        return okAction;
    }

    public Action getCancelAction() {
        return cancelAction;
    }

    protected JButton getButton(Action action) {
        if (action == okAction) return okButton;
        if (action == cancelAction) return cancelButton;
        return null;
    }

    public JDialog getWindow() {
        return dialog;
    }

    /** Shows the dialog; returns once it is closed. */
    public void show() {
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    public boolean showAndGet() {
        show();
        return exitCode == OK_EXIT_CODE;
    }
}
