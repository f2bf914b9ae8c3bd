package nc.ui.pub;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import nc.monitor.Exception.RemoteException;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;

/**
 * Stand-in for the NC platform's long-task runner: makes the remote call on a worker thread while a
 * modal wait dialog shows the message, and returns when the call is over. A RemoteException reply
 * is thrown.
 */
public class LongTimeTask {
	public static Object procclongTime(Component parent, String waitMessage, String serviceName,
			String methodName, Class<?>[] paramTypes, Object[] params, Domain domain)
			throws RemoteException {
		final RequestInfo request = new RequestInfo();
		request.setDomain(domain);
		request.setServiceName(serviceName);
		request.setMethodName(methodName);
		request.setParametertypes(paramTypes);
		request.setParameter(params);
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "请等待",
				JDialog.DEFAULT_MODALITY_TYPE);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		dialog.getContentPane().add(new JLabel(waitMessage), BorderLayout.NORTH);
		dialog.getContentPane().add(bar, BorderLayout.CENTER);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		final Object[] result = new Object[1];
		final boolean[] done = new boolean[1];
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				if (done[0])
					dialog.dispose();
			}
		});
		new Thread(() -> {
			result[0] = URLCommuniatcor.remoteCall(request, domain.getRequestURL());
			SwingUtilities.invokeLater(() -> {
				done[0] = true;
				dialog.dispose();
			});
		}).start();
		dialog.setVisible(true);
		if (result[0] instanceof RemoteException)
			throw (RemoteException) result[0];
		return result[0];
	}
}
