// Stand-in for the IDE platform's MasterDetailsComponent: a settings page with a tree of entries on the left
// (each node holding a NamedConfigurable), add/remove buttons above it, and the selected entry's details on the
// right.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.AnActionKt;
import com.intellij.openapi.options.Configurable;
import com.intellij.ui.treeStructure.Tree;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class MasterDetailsComponent implements Configurable {
    protected final MyNode myRoot = new MyNode(null);
    protected final Tree myTree = new Tree(new DefaultTreeModel(myRoot));
    protected final Runnable TREE_UPDATER = () -> ((DefaultTreeModel) myTree.getModel()).reload();
    private final JPanel details = new JPanel(new BorderLayout());
    private JSplitPane component;
    private NamedConfigurable<?> shown;

    protected void initTree() {
        myTree.setRootVisible(false);
        myTree.setShowsRootHandles(false);
        myTree.addTreeSelectionListener(e -> updateSelection(selectedConfigurable()));
    }

    public String getComponentStateKey() {
        return getClass().getName();
    }

    public MasterDetailsStateService getStateService() {
        return null;
    }

    public String getEmptySelectionString() {
        return "";
    }

    protected List<AnAction> createActions(boolean fromPopup) {
        return Collections.emptyList();
    }

    protected void onItemDeleted(Object item) {
    }

    @Override
    public JComponent createComponent() {
        if (component == null) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            List<AnAction> actions = createActions(false);
            for (AnAction action : actions) {
                String text = action.getTemplatePresentation().getText();
                // Text and icon are read once from the template presentation, and the button is
                // never disabled here, unlike the platform's toolbar, which calls update and
                // refreshes both.
                JButton button = new JButton(text == null ? "" : text, action.getTemplatePresentation().getIcon());
                button.addActionListener(e -> AnActionKt.performFrom(action, null, button, e, Collections.emptyMap()));
                buttons.add(button);
            }
            JPanel master = new JPanel(new BorderLayout());
            master.add(buttons, BorderLayout.NORTH);
            master.add(new JScrollPane(myTree), BorderLayout.CENTER);
            component = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, master, details);
            component.setResizeWeight(0.3);
            updateSelection(selectedConfigurable());
        }
        return component;
    }

    public Object getSelectedObject() {
        NamedConfigurable<?> configurable = selectedConfigurable();
        return configurable == null ? null : configurable.getEditableObject();
    }

    private NamedConfigurable<?> selectedConfigurable() {
        TreePath path = myTree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof MyNode node)) return null;
        return node.getConfigurable();
    }

    /** Selects [node], or the first entry when null. */
    protected void selectNodeInTree(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode target = node;
        if (target == null && myRoot.getChildCount() > 0) target = (DefaultMutableTreeNode) myRoot.getChildAt(0);
        if (target == null) {
            updateSelection(null);
            return;
        }
        TreePath path = new TreePath(target.getPath());
        myTree.setSelectionPath(path);
        myTree.scrollPathToVisible(path);
        updateSelection(selectedConfigurable());
    }

    public void updateSelection(NamedConfigurable<?> configurable) {
        shown = configurable;
        details.removeAll();
        details.add(configurable == null ? new JLabel(getEmptySelectionString(), JLabel.CENTER) : configurable.createComponent(), BorderLayout.CENTER);
        details.revalidate();
        details.repaint();
    }

    /**
     * Only the root's direct children are searched here, unlike the platform's version, which
     * walks the whole subtree below root.
     */
    public static MyNode findNodeByObject(TreeNode root, Object editableObject) {
        if (editableObject == null) return null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof MyNode node && node.getConfigurable() != null
                && editableObject.equals(node.getConfigurable().getEditableObject())) return node;
        }
        return null;
    }

    protected static Predicate<Object[]> forAll(Predicate<Object> condition) {
        return objects -> objects.length > 0 && Arrays.stream(objects).allMatch(condition);
    }

    private List<MyNode> entries() {
        List<MyNode> nodes = new ArrayList<>();
        for (int i = 0; i < myRoot.getChildCount(); i++) nodes.add((MyNode) myRoot.getChildAt(i));
        return nodes;
    }

    @Override
    public boolean isModified() {
        // Deleting an entry leaves this false here, because only the remaining entries are asked,
        // unlike the platform, which also counts deletions as a modification.
        return entries().stream().anyMatch(node -> node.getConfigurable() != null && node.getConfigurable().isModified());
    }

    @Override
    public void apply() {
        for (MyNode node : entries()) if (node.getConfigurable() != null) node.getConfigurable().apply();
    }

    @Override
    public void reset() {
        for (MyNode node : entries()) if (node.getConfigurable() != null) node.getConfigurable().reset();
    }

    @Override
    public void disposeUIResources() {
        for (MyNode node : entries()) if (node.getConfigurable() != null) node.getConfigurable().disposeUIResources();
        component = null;
    }

    public static class MyNode extends DefaultMutableTreeNode {
        public MyNode(NamedConfigurable<?> configurable) {
            super(configurable);
        }

        public NamedConfigurable<?> getConfigurable() {
            return (NamedConfigurable<?>) getUserObject();
        }

        public String getLocationString() {
            return null;
        }

        @Override
        public String toString() {
            NamedConfigurable<?> configurable = getConfigurable();
            if (configurable == null) return "";
            String location = getLocationString();
            return location == null ? configurable.getDisplayName() : configurable.getDisplayName() + "  " + location;
        }
    }

    /** Removes the selected entries when [available] holds for their editable objects. */
    public class MyDeleteAction extends AnAction {
        private final Predicate<Object[]> available;

        public MyDeleteAction(Predicate<Object[]> available) {
            super("Remove", null, null);
            this.available = available;
        }

        @Override
        public void update(AnActionEvent e) {
            e.getPresentation().setEnabled(available.test(selectedNodes()));
        }

        private Object[] selectedNodes() {
            TreePath[] paths = myTree.getSelectionPaths();
            if (paths == null) return new Object[0];
            return Arrays.stream(paths).map(TreePath::getLastPathComponent).toArray();
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            for (Object selected : selectedNodes()) {
                if (!(selected instanceof MyNode node)) continue;
                Object item = node.getConfigurable() == null ? null : node.getConfigurable().getEditableObject();
                myRoot.remove(node);
                onItemDeleted(item);
            }
            TREE_UPDATER.run();
            selectNodeInTree(null);
        }
    }
}
