/*
 * A daemon thread that polls a POP3 inbox every five seconds and turns each mail from an allowed
 * sender into a service call. receive walks the inbox. answer builds a RequestInfo from the
 * subject and body, dispatches it through MonitorServlet and mails the result back. Calling
 * setRunning(false) ends the loop after the current cycle.
 */
package nc.monitor.service.mailreceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Store;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import nc.monitor.connector.mail.POPServerInfo;
import nc.monitor.connector.pub.IAccessRule;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.message.MailSender;
import nc.monitor.service.message.MailSenderInfo;
import nc.monitor.service.message.MessageProcessor;
import nc.monitor.service.message.SimpleMailSender;
import nc.monitor.servlet.MonitorServlet;
import nc.monitor.servlet.RequestInfo;

/**
 * 邮件远程调用：定时收POP3邮箱。规则允许的发信人的邮件是对服务中心的一次调用（主题为 服务名.方法名，
 * 正文每行一个字符串参数），结果以邮件回复发信人，随后删除该邮件；其它邮件在DelMail_OutOfRule为true时删除
 */
public class MailReceiveSerivce extends Thread {
	/** 收信间隔（毫秒） */
	private static final long INTERVAL = 5000;

	private POPServerInfo pop;
	private IAccessRule rule;
	private volatile boolean running = true;

	public MailReceiveSerivce(POPServerInfo pop, IAccessRule rule) {
		super("mail-receiver");
		setDaemon(true);
		this.pop = pop;
		this.rule = rule;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void run() {
		while (running) {
			try {
				receive();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sleep(INTERVAL);
			} catch (InterruptedException e) {
			}
		}
	}

	private void receive() throws Exception {
		// A new session and store are opened on every poll, configured from the JVM system
		// properties.
		Store store = Session.getInstance(System.getProperties()).getStore("pop3");
		store.connect(pop.getHost(), pop.getUsername(), pop.getPassword());
		try {
			Folder inbox = store.getFolder("INBOX");
			// READ_WRITE is needed to set the DELETED flag; close(true) then expunges the flagged
			// mails. The finally closes the store even if a step throws.
			inbox.open(Folder.READ_WRITE);
			for (Message m : inbox.getMessages()) {
				String from = ((InternetAddress) m.getFrom()[0]).getAddress();
				if (rule.isAllowed(from)) {
					try {
						answer(m, from);
					} catch (Exception e) {
						// A failed call is only printed; the mail still reaches setFlag below and
						// is deleted, not retried.
						e.printStackTrace();
					}
				} else if (!Boolean.getBoolean("DelMail_OutOfRule"))
					continue;
				// Reached for allowed senders, and for other senders only when the JVM system
				// property DelMail_OutOfRule is true, since Boolean.getBoolean reads system
				// properties rather than ServerEnv.
				m.setFlag(Flags.Flag.DELETED, true);
			}
			inbox.close(true);
		} finally {
			store.close();
		}
	}

	private void answer(Message m, String from) throws Exception {
		String subject = String.valueOf(m.getSubject()).trim();
		int dot = subject.indexOf('.');
		Object content = m.getContent();
		// Only the first body part of a multipart mail is read.
		if (content instanceof Multipart)
			content = ((Multipart) content).getBodyPart(0).getContent();
		List<String> params = new ArrayList<String>();
		// Blank lines are skipped and the rest trimmed; each becomes one String argument.
		for (String line : String.valueOf(content).split("\r?\n"))
			if (!Toolkit.isEmpty(line))
				params.add(line.trim());
		Class<?>[] types = new Class<?>[params.size()];
		Arrays.fill(types, String.class);
		RequestInfo request = new RequestInfo();
		// The subject splits at its first dot, so svc.get.x calls method get.x of svc. A subject
		// without a dot uses the whole text as both service and method name.
		request.setServiceName(dot < 0 ? subject : subject.substring(0, dot));
		request.setMethodName(subject.substring(dot + 1));
		request.setParametertypes(types);
		request.setParameter(params.toArray());
		// 发信人已由访问规则认可，与监控节点之间的调用一样不再检查权限
		request.setServer2Server(true);
		Object result = new MonitorServlet(true).dispatch(request);
		MailSenderInfo info = MailSender.getInstance().getMailInfo();
		info.setToAddress(from);
		info.setSubject("Re: " + subject);
		info.setContent(MessageProcessor.toText(result));
		new SimpleMailSender().sendTextMail(info);
	}
}
