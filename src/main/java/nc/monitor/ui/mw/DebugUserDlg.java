/*
 * Dialog for picking one operator from the sm_user table of a remote database. When the combo box
 * is built, it loads the current stat's "dbmonitor" resources into a combo box headed by a prompt
 * item, and every control is placed at a fixed position. The 全部 and 查询 buttons build a WHERE
 * fragment and pass it to loadData, which sends the SQL through a remote "exec" call and shows the
 * returned rows in the table. After the dialog closes, a caller reads isOK and getSelectOperator
 * to get the chosen cuserid.
 */
package nc.monitor.ui.mw;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.StatContext;

/**
 * 可以直接查询所有用户,也可以输入条件查询部分用户
 */
public class DebugUserDlg extends javax.swing.JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanel = null;
	private JComboBox jComboBoxDataSource = null;
	private JScrollPane jScrollPane = null;
	private JTable jTable = null;
	private JButton jButtonOK = null;
	private JButton jButtonCancel = null;
	/**
	 * Set true only by the OK button; Cancel and closing the window leave it as it is.
	 */
	private boolean isOK = false;
	/**
	 * Filled by loadDataSource when the combo is first built; combo index i (i ≥ 1) corresponds to
	 * resources[i-1] because index 0 holds the prompt item.
	 */
	private nc.monitor.service.center.ServiceResource[] resources=null;
	private JButton jButtonAll = null;
	private JTextField jTextUser = null;
	private JButton jButtonFilter = null;

	public DebugUserDlg(Frame owner) {
		super(owner);
		initialize();
	}

	public DebugUserDlg(JFrame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(514, 360);
		this.setContentPane(getJContentPane());
		this.setLocation(230, 160);
		this.setTitle("选择用户对话框");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			// Null layout: each child is placed by the setBounds call in its own getter, so moving
			// a control means editing those rectangles.
			jPanel.setLayout(null);
			jPanel.add(getJComboBoxDataSource(), null);
			jPanel.add(getJScrollPane(), null);
			jPanel.add(getJButtonOK(), null);
			jPanel.add(getJButtonCancel(), null);
			jPanel.add(getJButtonAll(), null);
			jPanel.add(getJTextUser(), null);
			jPanel.add(getJButtonFilter(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jComboBoxDataSource	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboBoxDataSource() {
		if (jComboBoxDataSource == null) {
			jComboBoxDataSource = new JComboBox();
			jComboBoxDataSource.setBounds(new java.awt.Rectangle(27,10,151,26));
			// loadDataSource calls getJComboBoxDataSource again; that returns the field assigned
			// just above, so the field must be set before this call or the getter would keep
			// creating combos.
			loadDataSource();
			jComboBoxDataSource.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
				}
			});
		}
		return jComboBoxDataSource;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setBounds(new java.awt.Rectangle(24,41,457,237));
			jScrollPane.setViewportView(getJTable());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
		}
		return jTable;
	}

	/**
	 * This method initializes jButtonOK	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setBounds(new java.awt.Rectangle(155,287,74,27));
			jButtonOK.setName("OK");
			jButtonOK.setText("确定");
			jButtonOK.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hides the dialog and marks it confirmed; the selected row stays in the table
					// for getSelectOperator to read.
					setVisible(false);
					isOK = true;
				}
			});
		}
		return jButtonOK;
	}

	/**
	 * This method initializes jButtonCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setBounds(new java.awt.Rectangle(254,287,73,27));
			jButtonCancel.setText("取消");
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Only hides the dialog; isOK keeps its current value.
					setVisible(false);					
				}
			});
		}
		return jButtonCancel;
	}
     /**
      * Returns the cuserid of the selected row, or null when no row is selected; before any
      * loadData the table holds its default empty model, so no row can be selected and the cast to
      * HashVOTableModel is not reached.
      */
     public String  getSelectOperator(){
    	int iSelRow=this.getJTable().getSelectedRow();
     	if(iSelRow<0)
      		return null;
      	HashVO vo=((HashVOTableModel)getJTable().getModel()).getVoByrow(iSelRow);
      	return vo.getStringValue("cuserid");
    }
	/**
	 * wherePart is appended verbatim after "where", so it must be a complete condition such as "
	 * 1=1 ". Shows a message and leaves the table unchanged when no resources exist or the call
	 * returns a RemoteException; otherwise it replaces the table model with the returned rows.
	 */
	public void loadData(String wherePart){
		 ServiceResource resource=null;
		 if(Toolkit.isEmpty(resources)){
			 JOptionPane.showMessageDialog(this, "没有查询数据库的权限！");
			 return;
		 }
		 // Example: with three resources the combo holds four items, and selecting item 2 queries
		 // resources[1]. The prompt item (0) or no selection (-1) falls back to resources[0], and
		 // so does any index when only one resource exists.
		 int idx=getJComboBoxDataSource().getSelectedIndex();
		 if((resources!=null&&resources.length==1) || idx<1)
		 	resource=resources[0];
		 else
			resource=resources[idx-1];
		 RequestInfo request=new RequestInfo();
	     // The target domain comes from the current stat context, the same one loadDataSource used
	     // to find the resources.
	     Domain domain=nc.monitor.ui.pub.ResourceManager.getInstance().getDomain(StatContext.getInstance().getCurStat().getDomain());
	     request.setDomain(domain);
	     request.setMethodName("exec");
	     // The server identifies the datasource by its display name, the same text shown in the
	     // combo.
	     String datasource=resource.getDisplayName();
	     String sql = "select user_code,user_name,cuserid from sm_user where "+wherePart;
		 request.setParameter(new Object[]{datasource,sql});
		 request.setParametertypes(new Class[]{String.class, String.class});
	     request.setServiceName("dbmonitor");
	     Object result=URLCommuniatcor.remoteCall(request, domain.getRequestURL());
	     // Server-side failures arrive as a RemoteException value rather than a thrown exception;
	     // any other result is cast to a HashVO array.
	     if(result instanceof RemoteException){
	    	 JOptionPane.showMessageDialog(this, result.toString());
	    	 return;
	     }
	     HashVOTableModel tm=new HashVOTableModel((HashVO[])result);
	     this.getJTable().setModel(tm);
	}

	/**
	 * When the current domain has no dbmonitor resources, the combo stays empty and loadData later
	 * reports the missing permission.
	 */
	private void loadDataSource() {
		   String domain=nc.monitor.ui.pub.StatContext.getInstance().getCurStat().getDomain();
	       resources=nc.monitor.ui.pub.ResourceManager.getInstance().getResourcesByService(domain,"dbmonitor");
	       if(Toolkit.isEmpty(resources))
	    	   return;
	       // The prompt item takes index 0, which is why loadData subtracts one from the selected
	       // index.
	       getJComboBoxDataSource().addItem("选择数据源...");
            for(int i=0;i<resources.length;i++){
                getJComboBoxDataSource().addItem(resources[i].getDisplayName());
            }
	}

	/**
	 * @return the isOK
	 */
	public boolean isOK() {
		return isOK;
	}

	/**
	 * This method initializes jButtonAll	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonAll() {
		if (jButtonAll == null) {
			jButtonAll = new JButton();
			jButtonAll.setBounds(new java.awt.Rectangle(189,12,65,24));
			jButtonAll.setText("全部");
			jButtonAll.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// " 1=1 " matches every row, so all users are listed.
					loadData(" 1=1 ");	
				}
			});
		}
		return jButtonAll;
	}

	/**
	 * This method initializes jTextUser	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextUser() {
		if (jTextUser == null) {
			jTextUser = new JTextField();
			jTextUser.setBounds(new java.awt.Rectangle(264,12,132,24));
			// The prompt text acts as a placeholder; the filter button treats this exact text as
			// no filter.
			jTextUser.setText("用户编码或者用户名称");
			jTextUser.addFocusListener(new java.awt.event.FocusAdapter() {
				public void focusLost(java.awt.event.FocusEvent e) {
					// Restores the prompt when the user leaves the field empty.
					if(Toolkit.isEmpty(jTextUser.getText())){
						jTextUser.setText("用户编码或者用户名称");
					}
				}
				public void focusGained(FocusEvent e) {
					// Clears the field on every focus gain, including text the user typed earlier.
					jTextUser.setText("");
				}
				
			});
		}
		return jTextUser;
	}

	/**
	 * This method initializes jButtonFilter	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonFilter() {
		if (jButtonFilter == null) {
			jButtonFilter = new JButton();
			jButtonFilter.setBounds(new java.awt.Rectangle(398,12,72,24));
			jButtonFilter.setText("查询");
			jButtonFilter.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String user = getJTextUser().getText();
					// Example: typing "adm" yields "1=1 and (user_code like '%adm%' or user_name
					// like '%adm%') ", which matches codes or names containing adm. An empty field
					// or the prompt text leaves "1=1" and lists every user.
					String wherepart= "1=1";
					if(!Toolkit.isEmpty(user) && !user.equals("用户编码或者用户名称")){
						// 转义单引号,防止拼接进SQL时被注入
						String escaped = user.replace("'", "''");
						wherepart += " and (user_code like '%"+escaped+"%' or user_name like '%"+escaped+"%') ";
					}
					loadData(wherepart);
				}
			});
		}
		return jButtonFilter;
	}

}
