/*
 * Each thread works on one resource. call wraps a remote loganalyze request, queryRes caches the
 * list of log files, and run queries each file in turn, hands its rows to the shared processor and
 * updates the shared progress counters in LogEventhandler. Every setter must be called before
 * start, since run reads all the fields.
 */
package nc.monitor.ui.loganalyze;

import javax.swing.JTextArea;

import nc.monitor.pub.HashVO;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.StatContext;

/**
 * 一个资源的日志抽取线程：向资源所在节点的日志分析服务查询涉及的日志文件（queryRes），再逐个文件查询记录，
 * 交给处理类写入本地表，并更新进度（LogEventhandler的tranNum/allNum）和页签文本
 */
public class LogQueryClient extends Thread {
	/**
	 * Resolved at construction, so a client belongs to the domain that was current when it was
	 * created, even if the current Stat changes later.
	 */
	private Domain domain = ResourceManager.getInstance().getDomain(
			StatContext.getInstance().getCurStat().getDomain());

	private ServiceResource resource;

	private String sql;

	private String tableName;

	private JTextArea workTextArea;

	private IProcessData dataProcessor;

	private String[] res;

	private volatile boolean finish = false;

	private Object call(String method, Class<?>[] types, Object[] params) {
		RequestInfo info = new RequestInfo();
		info.setDomain(domain);
		info.setServiceName("loganalyze");
		info.setMethodName(method);
		info.setParametertypes(types);
		info.setParameter(params);
		info.setResource(resource);
		return URLCommuniatcor.remoteCall(info, resource.getRequestUrl());
	}

	private static String getMsg(Object o) {
		return o instanceof Throwable ? ((Throwable) o).getMessage() : String.valueOf(o);
	}

	/**
	 * 查询涉及的日志文件，出错时为空数组
	 */
	public synchronized String[] queryRes() {
		// Cached under the lock, so repeated calls from any thread make one remote request. A
		// failure is logged once and yields an empty array, which makes run do nothing.
		if (res == null) {
			Object o = call("queryRes", new Class[] { String.class }, new Object[] { sql });
			res = o instanceof String[] ? (String[]) o : new String[0];
			if (!(o instanceof String[]))
				workTextArea.append("host[" + resource.getDisplayName() + "] " + getMsg(o) + "\n");
		}
		return res;
	}

	public void run() {
		try {
			String[] files = queryRes();
			for (int i = 0; i < files.length; i++) {
				String msg = "host[" + resource.getDisplayName() + "] " + files[i];
				boolean error = false;
				try {
					Object o = call("query", new Class[] { String.class, String.class },
							new Object[] { sql, files[i] });
					// Any reply other than a HashVO array fails this file only; the loop moves on
					// to the next file.
					if (!(o instanceof HashVO[]))
						throw new Exception(getMsg(o));
					dataProcessor.processData(resource, tableName, files[i], (HashVO[]) o);
					msg += " 抽取记录数：" + ((HashVO[]) o).length;
				} catch (Exception e) {
					msg += " 出错：" + e.getMessage();
					error = true;
				}
				int percent;
				synchronized (LogEventhandler.class) {
					// The counter is shared by all clients and updated under the LogEventhandler
					// class lock; allNum is floored at 1 to avoid dividing by zero. For example,
					// the 3rd of 4 files gives 75%.
					percent = ++LogEventhandler.tranNum * 100 / Math.max(1, LogEventhandler.allNum);
				}
				// Capped at 99, so no client marks the bar complete. The message is added as info
				// on success and as an error otherwise.
				LogEventhandler.prodlg.updateProgInfo(Math.min(percent, 99), msg, error ? null : msg,
						error ? msg : null);
				workTextArea.append(msg + "\n");
			}
		} finally {
			// Set in finally, so isFinish turns true even if a step throws.
			finish = true;
		}
	}

	public boolean isFinish() {
		return finish;
	}

	public void setResource(ServiceResource resource) {
		this.resource = resource;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setWorkTextArea(JTextArea workTextArea) {
		this.workTextArea = workTextArea;
	}

	public void setDataProcessor(IProcessData dataProcessor) {
		this.dataProcessor = dataProcessor;
	}
}
