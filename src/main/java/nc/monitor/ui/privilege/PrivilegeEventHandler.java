/*
 * Manages administrator accounts through the remote "privilegemanager" service and shows them as a
 * tree. setServiceResource must run first: it stores the domain and resource that every remote
 * call uses, registers the panel and status, then builds the tree. The tree has a fixed root, one
 * child per user name and one leaf per granted resource, and is rebuilt from a fresh getAllUser
 * call after each add, edit or delete. Adding and editing both go through UserDlg, whose confirm
 * button sends the whole UserVO via addUser.
 */
package nc.monitor.ui.privilege;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.privilege.UserVO;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.ImageLoader;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonEvent;

public class PrivilegeEventHandler extends DefaultEventHandler{

	/**
	 * Set only by setServiceResource and read on every remote call.
	 */
	ServiceResource resource = null;
	String domain = null;
	/**
	 * Last map returned by getAllUser, replaced on every getUsers call; UserDlg reads it to find
	 * the user being edited.
	 */
	private Map<String, UserVO> users = null;
	private JPanel contentPnl = new JPanel();
	private JTree utree = null;
	/**
	 * Fetched once on the first successful call and reused after that; stays null while the server
	 * refuses, which keeps both dialogs from opening.
	 */
	private String[] allServices = null;

	@Override
	public void setServiceResource(String domain, ServiceResource resource, IClientController controller) {
		this.resource = resource;
		this.domain = domain;

		String title = StatContext.getInstance().getTitle("权限管理");
		StatContext.getInstance().getWorkPane().insertPanel(contentPnl, title, false, controller.getIcon());

		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);

		initPnl();
	}

	

	@Override
	public void buttonClicked(ButtonEvent be) {

		// Any button other than these three children is ignored.
		if (be.getButtonObject().getName().equals("增加")) {
			doAddUser();
			return;
		}
		if (be.getButtonObject().getName().equals("删除")) {
			doDelUser();
			return;
		}
		if (be.getButtonObject().getName().equals("修改")) {
			doModifyUser();
			return;
		}

	}

	private void initPnl() {

		contentPnl.setLayout(new FlowLayout(FlowLayout.LEFT));
		contentPnl.add(getJTree());
		
		getJTree().setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 122084908206092292L;

			@Override
			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {

				super.getTreeCellRendererComponent(tree, value, sel, expanded,
						leaf, row, hasFocus);

				// Resource leaves get the privilege icon and user nodes the user icon, while the
				// root keeps the default. A user with no resources has no children, so it counts
				// as a leaf and shows the privilege icon.
				if (leaf) {
					setIcon(ImageLoader.loadImage("privilege/privilege.png"));
				} else if (!value.equals(tree.getModel().getRoot())) {
					setIcon(ImageLoader.loadImage("privilege/user.png"));
				}

				setBackgroundSelectionColor(null);
				return this;
			}
		});

		updateData();
	}

	/**
	 * The result may be the root, a user or a resource leaf; null when nothing is selected.
	 */
	public DefaultMutableTreeNode getSelNode() {
		TreePath selPath = getJTree().getSelectionPath();
		if (selPath == null) {
			return null;
		}
		return (DefaultMutableTreeNode) selPath.getLastPathComponent();
	}

	private JTree getJTree() {
		if (utree == null) {
			// Starts with an empty model until updateData swaps in the real one.
			utree = new JTree(new DefaultTreeModel(null));
		}
		return utree;
	}

	@SuppressWarnings("unchecked")
	private Map<String, UserVO> getUsers() {

		String method = "getAllUser";
		@SuppressWarnings("rawtypes")
		Class[] paramTypes = new Class[0];
		Object[] params = new Object[0];
		Object oIn = callRemoteMethod(method, paramTypes, params);
		// A refused call yields an empty map, so the tree shows only the root.
		users = refused(oIn) ? new HashMap<String, UserVO>() : (Map<String, UserVO>) oIn;
		return users;
	}

	public void updateData() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("管理员");

		// getUsers() runs again for each user, so every lookup issues its own getAllUser call and
		// replaces the users field.
		for (String user : getUsers().keySet()) {
			DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode();
			treeNode.setUserObject(user);
			root.add(treeNode);

			Set<String> res = getUsers().get(user).getResources();
			for (String ser : res) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode();
				node.setUserObject(ser);
				treeNode.add(node);
			}
		}

		getJTree().setModel(new DefaultTreeModel(root));

	}

	private void doAddUser() {
		// UserDlg builds one check box per service, so it only opens once the service list is
		// available.
		if (getAllServices() == null)
			return;
		UserDlg dlg = new UserDlg(null);
		dlg.setVisible(true);
		dlg.pack();
	}
	private String[] getAllServices(){
		
		if (allServices == null) {
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[0];
			Object[] params = new Object[0];
			Object oIn = callRemoteMethod("getAllService", paramTypes, params);
			if (!refused(oIn))
				allServices = (String[]) oIn;
		}
		return allServices;
	}
	private void doDelUser() {
		
		DefaultMutableTreeNode selNode = getSelNode();
		if (selNode == null) {
			return;
		}
		// The node text is sent as the user name; the call's result is ignored and the tree
		// reloads either way.
		String user = selNode.toString();
		
		String method = "removeUser";
		@SuppressWarnings("rawtypes")
		Class[] paramTypes = new Class[]{String.class};
		Object[] params = new Object[]{user};
		
		callRemoteMethod(method, paramTypes, params);
		updateData();
	}

	private void doModifyUser() {

		DefaultMutableTreeNode selNode = getSelNode();
		if (selNode == null || getAllServices() == null) {
			return;
		}
		UserDlg dlg = new UserDlg(selNode.toString());
		dlg.setVisible(true);
		dlg.pack();
		
	}

	/**
	 * Targets the privilegemanager service in the domain and resource saved by setServiceResource
	 * and returns whatever remoteCall gives back; paramTypes and params must match in length and
	 * order.
	 */
	private Object callRemoteMethod(String method,@SuppressWarnings("rawtypes") Class[] paramTypes,Object[] params){
		RequestInfo request = new RequestInfo();
		request.setDomain(ResourceManager.getInstance().getDomain(domain));
		request.setServiceName("privilegemanager");
		request.setMethodName(method);
		request.setParameter(params);
		request.setParametertypes(paramTypes);
		request.setResource(resource);
		
		return URLCommuniatcor.remoteCall(request, getDomain(domain).getRequestURL());
		
	}
	
	/**
	 * A null user name opens an empty form for adding; otherwise the form is filled from the users
	 * map.
	 */
	class UserDlg extends JDialog{
		
		private static final long serialVersionUID = -5360882395777432681L;
		private JTextField userTx = null;
		private JPasswordField pwdTx = null;
		private UserVO vo = null;
		private List<JCheckBox> cbs = new ArrayList<JCheckBox>();
		
		public UserDlg(String user) {
			
			if (user != null) {
				// Uses a fresh getAllUser map, so vo stays null if the name is no longer in it and
				// the form then acts as an add.
				vo = getUsers().get(user);
			}
			
			
			this.setPreferredSize(new Dimension(530, 360));
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.setLocation(200,200);
			this.setLayout(new BorderLayout());
			// The panels must exist before initData, which fills the text fields and check boxes
			// they create.
			this.add(getCenBox(),BorderLayout.CENTER);
			this.add(getBtnPnl(),BorderLayout.SOUTH);
			initData();
			
		}
		
		private void initData(){
			
			if (vo != null) {
				userTx.setText(vo.getUser());
				// The stored password is loaded too, so confirming without touching it keeps it.
				pwdTx.setText(vo.getPassword());
				
				Set<String> res = vo.getResources();
				
				for (JCheckBox cb : cbs) {
					// A box is ticked when its service name is in the user's resource set;
					// resources outside the service list get no box.
					if (res.contains(cb.getText())) {
						cb.setSelected(true);
					}
				}
			}
			
		}
		
		private Box getCenBox(){
			
			Box box = Box.createVerticalBox();
			box.setBorder(BorderFactory.createTitledBorder(box.getBorder(), "管理员信息"));
			box.add(getUserPnl());
			box.add(getPwdPnl());
			box.add(getPriPnl());
			return box;
		}
		
		private JPanel getUserPnl() {
			JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnl.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			pnl.add(new JLabel("用户："));
			userTx = new JTextField(10);
			pnl.add(userTx);
			return pnl;
		}
		
		private JPanel getPwdPnl() {
			JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnl.add(new JLabel("密码："));
			pwdTx = new JPasswordField(18);
			pnl.add(pwdTx);
			return pnl;
		}
		
		private JPanel getPriPnl() {
			// Zero rows and three columns let the grid add rows as needed, e.g. 7 services give 3
			// rows.
			JPanel pnl = new JPanel(new GridLayout(0, 3));
			pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnl.setBorder(BorderFactory.createTitledBorder("权限"));
			for (String service : getAllServices()) {
				JCheckBox cb = new JCheckBox(service);
				cbs.add(cb);
				pnl.add(cb);
			}
			return pnl;
		}
		
		
		private JPanel getBtnPnl() {
			
			JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
			JButton confirmBtn = new JButton("确定");
			pnl.setAlignmentX(Component.LEFT_ALIGNMENT);
			confirmBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					
					String user = userTx.getText();
					String pwd = new String(pwdTx.getPassword());
					
					if (user == null || user.equals("")) {
						JOptionPane.showMessageDialog(mf, "用户名为空！");
						return;
					}
					if (pwd == null || pwd.equals("")) {
						JOptionPane.showMessageDialog(mf, "密码为空！");
						return;
					}
					
					if (vo == null) {
						vo = new UserVO(user,pwd);
						
					}else {
						// Editing reuses the loaded object: its resources are cleared so only
						// boxes ticked now remain, and the new name and password overwrite the old
						// ones.
						vo.getResources().clear();
						vo.setUser(user);
						vo.setPassword(pwd);
					}
					
					
					for (JCheckBox cb : cbs) {
						if (cb.isSelected()) {
							vo.addResource(cb.getText());
						}
					}
					
					String method = "addUser";
					@SuppressWarnings("rawtypes")
					Class[] paramTypes = new Class[]{UserVO.class};
					Object[] params = new Object[]{vo};
					
					// Sent for new and edited users alike; the result is not checked before the
					// tree reloads and the dialog closes.
					callRemoteMethod(method, paramTypes, params);
					
					updateData();
					
					UserDlg.this.dispose();
					
				}
			});
			JButton cancelBtn = new JButton("取消");
			cancelBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					UserDlg.this.dispose();
				}
			});
			JButton selectAllBtn = new JButton("全选");
			selectAllBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Select all and clear all only change the boxes; nothing is sent until
					// confirm.
					for (JCheckBox cb : cbs) {
						cb.setSelected(true);
					}
				}
			});
			JButton clearAllBtn = new JButton("全消");
			clearAllBtn.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					for (JCheckBox cb : cbs) {
						cb.setSelected(false);
					}
				}
			});
			
			pnl.add(confirmBtn);
			pnl.add(cancelBtn);
			pnl.add(selectAllBtn);
			pnl.add(clearAllBtn);
			return pnl;
		}
		
		
	}

	
	
}
