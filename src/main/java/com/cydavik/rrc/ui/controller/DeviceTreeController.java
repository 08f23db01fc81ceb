package com.cydavik.rrc.ui.controller;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.DeviceUnavailableException;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import elmetia.utils.RRCLogger;

/**
 * The navigator: the tree of the device and its ports. Its selection is the selection of the
 * screen context, and the main screen shows the selected port. Ports with an open session are
 * shown in bold.
 */
public class DeviceTreeController {

	private static final Map<RRCScreenContext, DeviceTreeController> instances = new HashMap<RRCScreenContext, DeviceTreeController>();

	private final RRCScreenContext context;

	private final DefaultTreeModel model = new DefaultTreeModel(null);

	private final JTree tree = new JTree(model);

	private Device device;

	/**
	 * @return the navigator of the screen context
	 */
	public static synchronized DeviceTreeController getInstance(RRCScreenContext context) {
		DeviceTreeController controller = instances.get(context);
		if (controller == null) {
			controller = new DeviceTreeController(context);
			instances.put(context, controller);
		}
		return controller;
	}

	private DeviceTreeController(RRCScreenContext context) {
		this.context = context;
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				setFont(tree.getFont().deriveFont(o instanceof Port && ((Port) o).isConnected() ? Font.BOLD : Font.PLAIN));
				return this;
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				selectionChanged();
			}
		});
	}

	public JTree getTree() {
		return tree;
	}

	/**
	 * Shows the device and the ports it listed last.
	 */
	public void setDevice(Device device) {
		this.device = device;
		rebuild();
	}

	/**
	 * Asks the device for its ports again and shows them; the selected port stays selected while
	 * the device lists it. If the device can't be asked, the tree stays as it was.
	 */
	public void refreshTree() {
		try {
			device.loadPorts();
			rebuild();
		} catch (DeviceUnavailableException e) {
			RRCLogger.log(300, 1, e.getCause(), e.getMessage());
		}
	}

	/**
	 * Shows the ports that have an open session in bold.
	 */
	public void showBold() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		for (int i = 0; root != null && i < root.getChildCount(); i++) {
			model.nodeChanged(root.getChildAt(i));
		}
	}

	private void rebuild() {
		Port selected = context.getSelectedPort();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(device);
		DefaultMutableTreeNode select = null;
		for (Port port : device.getPorts()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(port);
			root.add(node);
			if (port == selected) {
				select = node;
			}
		}
		model.setRoot(root);
		if (select != null) {
			tree.setSelectionPath(new TreePath(select.getPath()));
		}
	}

	private void selectionChanged() {
		ArrayList<Device> selection = new ArrayList<Device>();
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			selection.add((Device) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
		}
		context.getSelectedDevicesObservable().setComponent(selection.isEmpty() ? null : selection);
		if (context.getMainScreenMediator() != null) {
			context.getMainScreenMediator().showSelection();
		}
	}
}
