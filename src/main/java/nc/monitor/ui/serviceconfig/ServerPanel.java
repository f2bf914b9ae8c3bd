/*
 * Provides a panel with an absolute layout that shows editable host and port fields for a service
 * center, a local server, a manage port and a PQM server. The constructor reads the initial values
 * from a DataObject and places titled groups of labels and fields at fixed pixel positions. Each
 * component is created once by its own getter. Public getters hand the live text fields to
 * callers, which read the edited values from them.
 */
package nc.monitor.ui.serviceconfig;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ServerPanel extends JPanel {

	private static final long serialVersionUID = -7307244925726694256L;
	private JLabel jLabel4 = null;
	private JLabel jLabel5 = null;
	private JLabel jLabel6 = null;
	private JLabel titleLabel1 = null;
	private JLabel titleLabel2 = null;
	private JLabel jLabel3 = null;
	private JLabel jLabel = null;
	/**
	 * Each field is created by its private getter on first call, and the constructor makes that
	 * call, so after construction the public getters return the instances shown on screen.
	 */
	private JTextField cport = null;
	private JTextField chost = null;
	private JTextField host = null;
	private JTextField port = null;
	private JLabel mportLb = null;
	private JTextField mport = null;
	private JLabel pjLb = null;
	private JLabel pjhostLb = null;
	private JLabel pjportLb = null;
	private JTextField pjserver = null;
	public JTextField getPjserver() {
		return pjserver;
	}
	/**
	 * This replaces only the stored reference. The panel keeps showing the field the constructor
	 * added, while getPjserver then returns the new one; the same holds for setPjport and
	 * setMport.
	 */
	public void setPjserver(JTextField pjserver) {
		this.pjserver = pjserver;
	}
	public JTextField getPjport() {
		return pjport;
	}
	public void setPjport(JTextField pjport) {
		this.pjport = pjport;
	}
	private JTextField pjport = null;
	public JTextField getMport() {
		return mport;
	}
	public void setMport(JTextField mport) {
		this.mport = mport;
	}
	
	/**
	 * data, data.getServiceCenter() and data.getSocket() are all dereferenced here, so none of
	 * them may be null.
	 */
	public ServerPanel(DataObject data){
		// With no layout manager, every component has to carry its own bounds: titles get
		// setLocation and setSize, the other components get setBounds. Rows are 30 pixels apart,
		// for example 100 and 130 under the title at 60, and 190, 220 and 250 under the title at
		// 150.
		setLayout(null);
		add(this.getTitleLabel1());
		add(this.getJLabel());
		add(getJLabel3());
		add(getJTipLabel1());
		// getJTextField makes the service center port field at y 130, and getJTextField2 makes its
		// host field at y 100, above it.
		add(getJTextField(data.getServiceCenter().getPort()));
		add(getJTextField2(data.getServiceCenter().getHost()));
		add(getTitleLabel2());
		add(getJLabel4());
		add(getJLabel5());
		add(getJTextField3(data.getSocket().getHost()));
		add(getJTextField4(data.getSocket().getPort()));
		add(getJLabelMport());
		add(getJTextFieldMport(data.getMport()));
		add(getPjLb());
		add(getJLabelPqmserver());
		add(getJLabelPqmport());
		add(getPjserverTx(data.getPqmhost()));
		add(getPjportTx(data.getPqmport()));
		
	}
	private JLabel getTitleLabel1() {
		if (titleLabel1 == null) {
			titleLabel1 = new JLabel();
			titleLabel1.setText("Service Center");
			titleLabel1.setFont(new Font("Dialog", Font.BOLD, 14));
			titleLabel1.setLocation(150, 60);
			titleLabel1.setSize(new Dimension(150, 35));
		}
		return titleLabel1;
	}
	private JLabel getTitleLabel2() {
		if (titleLabel2 == null) {
			titleLabel2 = new JLabel();
			titleLabel2.setText("Local Server");
			titleLabel2.setFont(new Font("Dialog", Font.BOLD, 14));
			titleLabel2.setLocation(150, 150);
			titleLabel2.setSize(new Dimension(150, 35));
		}
		return titleLabel2;
	}
	private JLabel getPjLb() {
		if (pjLb == null) {
			pjLb = new JLabel();
			pjLb.setText("PQM Server");
			pjLb.setFont(new Font("Dialog", Font.BOLD, 14));
			pjLb.setLocation(150, 280);
			pjLb.setSize(new Dimension(150, 35));
		}
		return pjLb;
	}
	private JLabel getJLabel4() {
		if (jLabel4 == null) {
			jLabel4 = new JLabel();
			jLabel4.setText("Host：");
			jLabel4.setBounds(240, 190, 100, 22);
		}
		return jLabel4;
	}
	private JLabel getJLabel5() {
		if (jLabel5 == null) {
			jLabel5 = new JLabel();
			jLabel5.setText("Port：");
			jLabel5.setBounds(240, 220, 100, 22);
		}
		return jLabel5;
	}
	private JLabel getJLabelMport() {
		if (mportLb == null) {
			mportLb = new JLabel();
			mportLb.setText("Manage Port：");
			mportLb.setBounds(192, 250, 100, 22);
		}
		return mportLb;
	}
	private JLabel getJLabelPqmserver() {
		if (pjhostLb == null) {
			pjhostLb = new JLabel();
			pjhostLb.setText("PQM Host：");
			pjhostLb.setBounds(192, 310, 100, 22);
		}
		return pjhostLb;
	}
	private JLabel getJLabelPqmport() {
		if (pjportLb == null) {
			pjportLb = new JLabel();
			pjportLb.setText("PQM Port：");
			pjportLb.setBounds(192, 340, 100, 22);
		}
		return pjportLb;
	}
	/**
	 * The text argument is used only on the first call. Once host exists, later calls return it
	 * unchanged and ignore the argument.
	 */
	private JTextField getJTextField3(String text) {
		if (host == null) {
			host = new JTextField(text);
			host.setBounds(300, 190, 120, 22);
		}
		return host;
	}
	private JTextField getJTextField4(String text) {
		if (port == null) {
			port = new JTextField(text);
			port.setBounds(300, 220, 120, 22);
		}
		return port;
	}
	private JTextField getJTextFieldMport(String text) {
		if (mport == null) {
			mport = new JTextField(text);
			mport.setBounds(300, 250, 120, 22);
		}
		return mport;
	}
	/**
	 * The parameter named port shadows the port field inside this method. Only the cport field is
	 * created and returned here.
	 */
	private JTextField getJTextField(String port) {
		if (cport == null) {
			cport = new JTextField(port);
			cport.setBounds(300, 130, 120, 22);
		}
		return cport;
	}
	private JTextField getPjserverTx(String host) {
		if (pjserver == null) {
			pjserver = new JTextField(host);
			pjserver.setBounds(300, 310, 120, 22);
		}
		return pjserver;
	}
	private JTextField getPjportTx(String port) {
		if (pjport == null) {
			pjport = new JTextField(port);
			pjport.setBounds(300, 340, 120, 22);
		}
		return pjport;
	}
	private JTextField getJTextField2(String host) {
		if (chost == null) {
			chost = new JTextField(host);
			chost.setBounds(300, 100, 120, 22);
		}
		return chost;
	}
	/**
	 * This method initializes jLabel3		
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel3() {
		// The constructor text "host" is replaced right away by "host：".
		if (jLabel3 == null) {
			jLabel3 = new JLabel("host");
			jLabel3.setText("host：");
			jLabel3.setBounds(240, 100, 100, 22);
		}
		return jLabel3;
	}
	/**
	 * This method initializes jLabel6	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJTipLabel1() {
		// This label starts empty and sits to the right of the service center host field, at y
		// 100, with room for 280 pixels of text.
		if (jLabel6 == null) {
			jLabel6 = new JLabel();
			jLabel6.setText("");
			jLabel6.setBounds(420, 100, 280, 22);
		}
		return jLabel6;
	}
	private JLabel getJLabel() {
		if (jLabel == null) {
			jLabel = new JLabel("port");
			jLabel.setText("Port：");
			jLabel.setBounds(240, 130, 100, 22);
		}
		return jLabel;
	}
	public JTextField getCport() {
		return cport;
	}
	public JTextField getChost() {
		return chost;
	}
	public JTextField getHost() {
		return host;
	}
	public JTextField getPort() {
		return port;
	}
	
	
	
}
