/*
 * A Swing panel that sends monitoring commands to a client over TCP and passes each text reply to
 * a ClientOnlineEventHandler. The connect button stores the host and port, checks them with a
 * probe socket, then runs a thread summary; the OK button and connect(...) also end in cmd. cmd
 * maps the selected label to a protocol command, opens a new socket, and reshapes the reply
 * according to the combo box selection at reply time. The host and port fields are shared state:
 * cmd uses only what the last connect stored, not what is currently typed in the fields.
 */
package nc.monitor.ui.clientonline;

import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nc.monitor.pub.Toolkit;
import nc.monitor.ui.pub.ExceptionHandler;

@SuppressWarnings("all")
public class ClientMonitorPanel extends JPanel {
	
	/**
	 * Last socket created by the connect probe or by cmd; connect(...) reads it to report success.
	 */
	private Socket socket=null;
	/**
	 * Host used by cmd; stays null until the connect button stores the host field's text.
	 */
	private String strHost=null;
	/**
	 * Port used by cmd; replaced only when the connect button parses the port field without error.
	 */
	private int iPort=8231;
	
	private static final long serialVersionUID = 1L;
	private JPanel jPanelcommand = null;
	private JLabel jLabel = null;
	private JComboBox jComboBoxCMD = null;
	private JTextField jTextFieldDetail = null;
	private JButton jButtonOK = null;
	
	private ClientOnlineEventHandler eh = null;
	private JLabel jLabel1 = null;
	private JTextField jTextFieldHost = null;
	private JLabel jLabel2Port = null;
	private JTextField jTextFieldPort = null;
	private JButton jButtonConnector = null;
	private JCheckBox jCheckBox = null;
	/**
	 * Placeholder for the detail field; cmd compares the field against it to decide that no thread
	 * was named.
	 */
	private final String THREADDEMO="线程id或者线程名称(只是用于线程堆栈)";
	/**
	 * Every reply from cmd goes to eh.updateMsg, so the handler passed here decides where results
	 * are shown.
	 */
	public ClientMonitorPanel(ClientOnlineEventHandler eh) {
		initialize();
		this.eh = eh;
	}

	private void initialize() {
		jLabel2Port = new JLabel();
		jLabel2Port.setBounds(new Rectangle(235, 10, 43, 18));
		jLabel2Port.setText("端口：");
		jLabel1 = new JLabel();
		jLabel1.setBounds(new Rectangle(12, 6, 78, 24));
		jLabel1.setText("客户端地址：");
		jLabel = new JLabel();
		jLabel.setBounds(new Rectangle(50, 49, 41, 18));
		jLabel.setText("命令：");
		this.setSize(950, 91);
		// With a null layout each component is placed only by its setBounds rectangle, so moving
		// one means editing its Rectangle.
		this.setLayout(null);
		this.add(getJPanelcommand(), null);
		this.add(jLabel, null);
		this.add(getJComboBoxCMD(), null);
		this.add(getJTextFieldDetail(), null);
		this.add(getJButtonOK(), null);
		this.add(jLabel1, null);
		this.add(getJTextFieldHost(), null);
		this.add(jLabel2Port, null);
		this.add(getJTextFieldPort(), null);
		this.add(getJButtonConnector(), null);
		this.add(getJCheckBox(), null);
	}

	private JPanel getJPanelcommand() {
		if (this.jPanelcommand == null) {
			this.jPanelcommand = new JPanel();
			this.jPanelcommand.setLayout(new GridBagLayout());
			// Zero-size bounds: this panel is added but takes no visible area.
			this.jPanelcommand.setBounds(new Rectangle(0, 0, 0, 0));
		}
		return this.jPanelcommand;
	}

	private JComboBox getJComboBoxCMD() {
		if (this.jComboBoxCMD == null) {
			this.jComboBoxCMD = new JComboBox(new String[]{
					"线程列表(runable)","线程列表(all)","线程堆栈","内存","环境","缓存"});
			// Index 0 is the runnable-only thread list, so the thread summary sent on connect is
			// filtered to RUNNABLE lines unless another item is chosen first.
			this.jComboBoxCMD.setSelectedIndex(0);
			this.jComboBoxCMD.setBounds(new Rectangle(98, 44, 144, 27));
		}
		return this.jComboBoxCMD;
	}

	private JTextField getJTextFieldDetail() {
		if (this.jTextFieldDetail == null) {
			this.jTextFieldDetail = new JTextField(THREADDEMO);
			this.jTextFieldDetail.setBounds(new Rectangle(249, 44, 227, 28));
			this.jTextFieldDetail.setText(THREADDEMO);			
			// Clears the placeholder when the mouse enters and restores it on exit if the field
			// was left empty.
			this.jTextFieldDetail.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseExited(MouseEvent e) {
					if(Toolkit.isEmpty(jTextFieldDetail.getText())){
						jTextFieldDetail.setText(THREADDEMO);
					}
				}
				@Override
				public void mouseEntered(MouseEvent e){
					if(Toolkit.isEqual(jTextFieldDetail.getText(), THREADDEMO)){
						jTextFieldDetail.setText("");
					}	
				}});
		}
		return this.jTextFieldDetail;
	}

	private JButton getJButtonOK() {
		if (this.jButtonOK == null) {
			this.jButtonOK = new JButton();
			this.jButtonOK.setBounds(new Rectangle(488, 44, 79, 26));
			this.jButtonOK.setText(" 确 定 ");
			this.jButtonOK.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					System.out.println(getJComboBoxCMD().getSelectedItem().toString());
					// Passes the displayed label; cmd translates it into the wire command.
					cmd(getJComboBoxCMD().getSelectedItem().toString());
				}
			});
		}
		return this.jButtonOK;
	}

	private JTextField getJTextFieldHost() {
		if (this.jTextFieldHost == null) {
			this.jTextFieldHost = new JTextField();
			this.jTextFieldHost.setText("127.0.0.1");
			this.jTextFieldHost.setBounds(new Rectangle(100, 7, 123, 22));
		}
		return this.jTextFieldHost;
	}

	private JTextField getJTextFieldPort() {
		if (this.jTextFieldPort == null) {
			this.jTextFieldPort = new JTextField();
			this.jTextFieldPort.setText("8231");
			this.jTextFieldPort.setBounds(new Rectangle(287, 7, 44, 22));
		}
		return this.jTextFieldPort;
	}

	private JButton getJButtonConnector() {
		if (this.jButtonConnector == null) {
			this.jButtonConnector = new JButton();
			this.jButtonConnector.setText(" 连 接 ");
			this.jButtonConnector.setBounds(new Rectangle(343, 5, 73, 25));
			this.jButtonConnector.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The host is stored before validation, so even a rejected attempt overwrites
					// the host that cmd will use.
					strHost=getJTextFieldHost().getText();
					if(Toolkit.isEmpty(strHost)||Toolkit.isEmpty(getJTextFieldPort().getText())){
						ExceptionHandler.handleException(new Exception("客户端地址和端口不能为空！"));
						return;
					}
					try{
						 // A non-numeric port throws here and is reported with the same
						 // network-failure message.
						 iPort=Integer.parseInt(getJTextFieldPort().getText());
						 // Opening and closing this socket only proves the address is reachable;
						 // the summary below uses its own connection.
						 socket = new Socket(strHost,iPort);
						 socket.close();
						 cmd("thread summary");
					}catch(Exception ex){
						ExceptionHandler.handleException(new Exception("网络连接失败，请检查地址和端口！！"));
					}
				}
			});
		}
		return this.jButtonConnector;
	}
	
	


  /**
   * 执行命令cmd
   * @param cmd
   */
  public void cmd(String cmd)  {
	   
	   // Labels become wire commands; both thread-list labels send "thread summary" and differ
	   // only in later filtering. Any other string, such as "thread summary" from the connect
	   // button, is sent unchanged.
	   if(cmd.equals("内存")){
		   
		   cmd="memory";
	  }else if(cmd.equals("线程列表(all)")||cmd.equals("线程列表(runable)")){
		   
		   cmd="thread summary";
	  }else if(cmd.equals("环境")){

		   cmd="env";
	  }else if(cmd.equals("线程堆栈")){
		  
		  String detail=this.getJTextFieldDetail().getText();
		  if(Toolkit.isEqual(detail, THREADDEMO)){
			  cmd="thread all";  
		  }else{
			  // For example, detail "main" sends "thread main"; an emptied field sends "thread "
			  // with nothing after it.
			  cmd = "thread " + detail;
		  }
	  }else if("缓存".equals(cmd)){
		  cmd="listcache";
	  }
	   
	  DataOutputStream os=null;
	  DataInputStream ois=null;
	  try {
		
		// Every command opens its own connection to the host and port stored by the connect
		// button. Each exchange is one writeUTF request and one readUTF reply, so the peer must
		// answer in the DataOutput length-prefixed modified UTF-8 format, within 10 seconds.
		socket = new Socket(this.strHost,this.iPort);
		socket.setSoTimeout(10000);
		os = new DataOutputStream(socket.getOutputStream());
		// writeUTF and readUTF limit the encoded text to 65535 bytes, so a longer command or reply
		// fails with an exception.
		os.writeUTF(cmd);
		ois = new DataInputStream(socket.getInputStream());
		String s =ois.readUTF();
		// 判断结果是否显示
		String selCombo=getJComboBoxCMD().getSelectedItem().toString();
		if(Toolkit.isEqual("线程列表(runable)", selCombo)){
			s=filter(s);
		}else if("缓存".equals(selCombo)){
			s = handleFileCache(s);
		}		
		// When checked, the result is printed to standard output, which the client's start sends
		// to ./logs/system/, with a Toolkit.getCurTime() prefix.
		if(this.getJCheckBox().isSelected()){
			System.out.println(Toolkit.getCurTime()+":\t"+s);
		}
		this.eh.updateMsg(s);
	    // The streams are closed only on success; closing the socket in finally also closes both
	    // streams.
	    ois.close();
	    os.close();
	  }catch (Exception e) {
		// On any failure, including the 10-second read timeout, the error is reported and eh is
		// not updated.
		ExceptionHandler.handleException(e);	
	  }finally{
		  try{
			  // Close errors are discarded so they never replace an error already reported.
			  socket.close();
		  }catch(Exception e){
			  
		  }
	  }
  }		

  
  
  /**
   * Keeps the first two lines as headers and sorts the remaining lines in natural String order,
   * for example "h1\nh2\nz\ny" becomes "h1\nh2\ny\nz\n". A reply of two lines or fewer is returned
   * unchanged; otherwise every line ends with a newline.
   */
  private  String handleFileCache(String s){ 
		String[] ss = s.split("\n");
		if(ss.length>2){
			String[] ss1 = new String[ss.length-2];
			for (int i = 2; i < ss.length; i++) {
				ss1[i-2] = ss[i];
			}
			Arrays.sort(ss1);
			StringBuffer sb = new StringBuffer();
			sb.append(ss[0]).append("\n");
			sb.append(ss[1]).append("\n");
			for (String sss : ss1) {
				sb.append(sss).append("\n");
			}
			return sb.toString();
		}else{
			return s;
		}
  }
  
  
  /**
   * Keeps only lines containing "RUNNABLE", each ending with a newline, so header lines usually
   * drop out. StringTokenizer skips empty lines, and the result is empty if no line matches.
   */
  private  String  filter(String threadlist){
	  
	  StringTokenizer st = new StringTokenizer(threadlist,"\n");
	  StringBuffer sb = new StringBuffer();
	  
	  while(st.hasMoreTokens()){
		  String line = st.nextToken();
		  if(line.indexOf("RUNNABLE")>-1){
			 sb.append(line+"\n");
		  }
	  }
	  return sb.toString();
  }

  public void handleThread(String msg){
	  
  }

  /**
   * 同连接按钮：按地址和端口连接，命令选为command（按它处理结果）；连接上时为true
   */
  public boolean connect(String host, String port, String command) {
	  // Fills the fields and selects command, which then drives the reply processing in cmd;
	  // doClick runs the connect listener synchronously, so socket is set before the return.
	  getJTextFieldHost().setText(host);
	  getJTextFieldPort().setText(port);
	  getJComboBoxCMD().setSelectedItem(command);
	  getJButtonConnector().doClick(0);
	  // On a new panel socket stays null unless the probe socket opened.
	  return socket != null;
  }
	
	private JCheckBox getJCheckBox() {
		if (this.jCheckBox == null) {
			this.jCheckBox = new JCheckBox();
			this.jCheckBox.setBounds(new Rectangle(577, 48, 228, 21));
			// Only the result printed by cmd goes to standard output; eh still receives it either
			// way.
			this.jCheckBox.setText("结果同时写到文件(./logs/system/)");
		}
		return this.jCheckBox;
	}

			
}
