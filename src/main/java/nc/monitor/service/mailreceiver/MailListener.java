/*
 * Runs a POP mail receiver as a monitor server. startServer puts the POP host, the credentials and
 * the address from POP_REMOTECALL_EMAILADDR into a POPServerInfo, pairs it with an address-based
 * access rule and starts a MailReceiveSerivce. refreshEnv rebuilds that same rule object from the
 * semicolon-separated MAIL_ACCESS_RULE setting, and stopServer clears the receiver's running flag.
 */
package nc.monitor.service.mailreceiver;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import nc.monitor.connector.mail.MailAddrAccessRule;
import nc.monitor.connector.mail.MailConf;
import nc.monitor.connector.mail.POPServerInfo;
import nc.monitor.connector.pub.IAccessRule;
import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;

public class MailListener implements IServer {
	private MailReceiveSerivce receiver = null;
	private IAccessRule ar =null;
	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		System.setProperty("DelMail_OutOfRule",ServerEnv.getInstance().getProperty("DelMail_OutOfRule"));
		return null;
	}

	@Override
	public void refreshEnv() {
		// Before startServer has built the rule, ar is null and createAR does nothing.
		createAR(ar);
	}

	@Override
	public void startServer() {
		POPServerInfo pop = getPop();
		// Without a configured POP host no receiver is created, so a later stopServer has nothing
		// to stop.
		if (pop.getHost() == null)
			return;
		receiver = new MailReceiveSerivce(pop,getAccessRule());
		receiver.start();
	}

	private POPServerInfo getPop() {
		POPServerInfo popInfo = new POPServerInfo();
		
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(IConfigConst.MAILCONFIGFILE)) {
			prop
					.load(in);
		} catch (Exception e) {
		}
		popInfo.setUsername(MailConf.getInstance().getUsername());
		popInfo.setPassword(MailConf.getInstance().getPassword());
		String mailAddr = ServerEnv.getInstance().getProperty(
				"POP_REMOTECALL_EMAILADDR");
		popInfo.setMailAddr(mailAddr);
		popInfo.setHost(MailConf.getInstance().getPopServer());

		return popInfo;
	}

	@Override
	public void stopServer() {
		if (receiver!=null)
			receiver.setRunning(false);
	}

	private IAccessRule getAccessRule(){
		// The rule is built once and then reused, so refreshEnv rebuilds the object that was
		// handed to the receiver.
		if (ar==null){
			ar = new MailAddrAccessRule();
			createAR( ar);
		}
		
		return ar; 
	}
	public void createAR(IAccessRule rule){
		if (rule==null)
			return;
		((MailAddrAccessRule)rule).reset();
		String strrule = ServerEnv.getInstance().getProperty("MAIL_ACCESS_RULE");
		if (Toolkit.isEmpty(strrule))
			return;

		StringTokenizer st = new StringTokenizer(strrule, ";");
		while(st.hasMoreTokens()){
			((MailAddrAccessRule)rule).addRule(st.nextToken());
		}
	}
	

}
