/*
 * Monitors middleware servers by sending RequestEntry commands over HTTP to each server's
 * /service/monitorservlet. getServerResouce publishes one resource per server that MonitorEnv
 * knows, plus an "ALL" entry when there are several. mwCall maps a display name back to a server.
 * The thread from startServer uses the CHECK entry and interval that loadCfg sets, so loadCfg must
 * run first, and it checks nothing until resources are published.
 */
package nc.monitor.service.mw;

import java.util.ArrayList;

import nc.bs.framework.mx.thread.RequestEntry;
import nc.bs.framework.mx.thread.ThreadEntry;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ISnapShot;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.message.MessageEntry;
import nc.monitor.service.message.MsgSender;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.URLCommuniatcor;

/**
 * 中间件监控
 *
 */
public class MwMonitor  extends Thread implements IServer,ISnapShot{
	/**
	 * getServerResouce writes this and the checking thread reads it, hence volatile. Once set, it
	 * is returned unchanged on later calls.
	 */
	private volatile ServiceResource[] resources = null;
	private RequestEntry requestentry = null;
	private int interval =120000;
	private volatile boolean isRunning = false;
	public MwMonitor(){}
	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		if (resources!=null)
			return resources;
		Object monitorServer = ServiceHolder.getInstance().getServer("processmonitor");
		if (monitorServer==null)
			return null;
		boolean isInited = false;
		// Blocks until MonitorEnv reports itself initialised, polling once a second. It sleeps
		// after each check, so even an environment that is already initialised costs one second.
		while(!isInited){
			isInited = MonitorEnv.getInstance().isInited();
			try{
				Thread.sleep(1000);
			}catch(Exception e){
			}
		}
		MwServerInfo[] servers =MonitorEnv.getInstance().getAllServerInfo();
		if (Toolkit.isEmpty(servers))
			return null;
		// The extra slot holds "ALL": 3 servers give 4 resources, while a single server gives 1
		// and no "ALL".
		int length = servers.length >1?servers.length+1:servers.length ;
		// Filled before it is published, so the check loop never sees empty slots.
		ServiceResource[] resources = new ServiceResource[length];
		for (int i=0;i< servers.length;i++){
			resources[i] = new ServiceResource();
			resources[i].setDisplayName(servers[i].getServerName());
			// Every resource points at this host and its local URL. Only the display name
			// identifies the middleware server, which mwCall looks up again.
			resources[i].setHost(ServerEnv.getHostName());
			resources[i].setPort(ServerEnv.getInstance().getLocalSocket().getPort());
			String url = ServerEnv.getInstance().getLocalUrl();
			resources[i].setRequestUrl(url);
			resources[i].setServiceDesc(serviceDesc);
			resources[i].setServiceName(serviceDesc.getServiceName());
		}
		if (length >1){
			resources[resources.length -1]  = new ServiceResource();
			resources[resources.length -1].setDisplayName("ALL");
			resources[resources.length -1].setHost(ServerEnv.getHostName());
			resources[resources.length -1].setPort(ServerEnv.getInstance().getLocalSocket().getPort());
			String url = ServerEnv.getInstance().getLocalUrl();
			resources[resources.length -1].setRequestUrl(url);
			resources[resources.length -1].setServiceDesc(serviceDesc);
			resources[resources.length -1].setServiceName(serviceDesc.getServiceName());
		}
		this.resources = resources;
		return resources;
	}

	@Override
	public void startServer() {
		loadCfg();
		isRunning = true;
			// Thread.start may run only once per Thread, so a second startServer throws
			// IllegalThreadStateException.
			start();
	}
	public void loadCfg(){
		String value = ServerEnv.getInstance().getProperty("MW_THREAD_CHECK_INTERVAL");
		// These settings are in seconds and are scaled to milliseconds, e.g.
		// MW_THREAD_CHECK_INTERVAL=60 gives 60000. The SQL count is used unscaled. A non-numeric
		// value makes the parse throw out of loadCfg.
		interval = (value==null)?120000:Integer.parseInt(value)*1000;
		System.out.println("##mw thread check interal="+interval+"ms");
		value = ServerEnv.getInstance().getProperty("MW_THREAD_CHECK_MAXCOSTTIME");
		long maxCosttime = (value==null)?180000:Long.parseLong(value)*1000;
		System.out.println("##mw thread check maxCosttime="+maxCosttime+"ms");
		value = ServerEnv.getInstance().getProperty("MW_THREAD_CHECK_MAXCOUNTOFSQL");
		long maxCountSql = (value==null)?1000:Long.parseLong(value);
		System.out.println("##mw thread check maxcountofSql="+maxCountSql);
		value = ServerEnv.getInstance().getProperty("MW_THREAD_CHECK_MAXCOSTOFONESQL");
		long maxCostSql = (value==null)?120000:Long.parseLong(value)*1000;
		System.out.println("##mw thread check maxcosttime of one Sql="+maxCostSql+"ms");
		
		// Each call builds a new CHECK entry carrying the three limits, and refreshEnv calls this
		// again to reload them.
		requestentry = new RequestEntry();
		requestentry.setCheckCosttime(maxCosttime);
		requestentry.setCheckMaxCostSql(maxCostSql);
		requestentry.setCheckMaxCountofSql(maxCountSql);
		requestentry.setCmd("CHECK");
	}
	@Override
	public void stopServer() {
		// The loop exits only after its current sleep ends, up to interval milliseconds later.
		isRunning = false;
	}
	public Object mwCall(String serverName,RequestEntry entry){
		if (serverName == null)
			return null;
		// "ALL", in any case, fans the call out to every known server. It returns an ArrayList of
		// the non-empty replies, which may be empty.
		if (serverName.equalsIgnoreCase("ALL")){
			MwServerInfo[] servers = MonitorEnv.getInstance().getAllServerInfo();
			ArrayList<Object> al = new ArrayList<Object>();
			for (int i=0;i< servers.length;i++){
				Object res =mwCall(servers[i].getServerName(), entry);
				if (!Toolkit.isEmpty(res))
					al.add(res);
			}
			return al;
		}
		
		MwServerInfo serverinfo =MonitorEnv.getInstance().getServerInfo(serverName);
		if (serverinfo==null)
			return null;
		// Only servers whose status is 1 are called. Unknown servers, or servers with another
		// status, yield null.
		if (serverinfo.getStatus()!=1)
			return null;
		String url = "http://" + serverinfo.getHost() + ":"
		+ serverinfo.getPort() + "/service/monitorservlet";
		return URLCommuniatcor.remoteCall(entry, url);
	}
	public Object mwCallWeb(String serverName,RequestEntry entry){
		if (serverName == null)
			return null;
		if (serverName.equalsIgnoreCase("ALL")){
			MwServerInfo[] servers = MonitorEnv.getInstance().getAllServerInfo();
			ArrayList<Object> al = new ArrayList<Object>();
			for (int i=0;i< servers.length;i++){
				Object res =mwCall(servers[i].getServerName(), entry);
				// Unlike mwCall, this passes each thread list through filtWeb before collecting
				// it.
				if (!Toolkit.isEmpty(res) && res instanceof ThreadEntry[]){
					res = filtWeb((ThreadEntry[]) res);
				}
				if (!Toolkit.isEmpty(res))
					al.add(res);
			}
			return al;
		}
		
		MwServerInfo serverinfo =MonitorEnv.getInstance().getServerInfo(serverName);
		if (serverinfo==null)
			return null;
		if (serverinfo.getStatus()!=1)
			return null;
		String url = "http://" + serverinfo.getHost() + ":"
		+ serverinfo.getPort() + "/service/monitorservlet";
		Object result = URLCommuniatcor.remoteCall(entry, url);
		if (!Toolkit.isEmpty(result) && result instanceof ThreadEntry[])
			return filtWeb((ThreadEntry[]) result);
		return result;
	}
	public ThreadEntry[] filtWeb(ThreadEntry[] entrys){
		if (Toolkit.isEmpty(entrys))
			return null;
		ArrayList<ThreadEntry> al = new ArrayList<ThreadEntry>();
		for (int i=0;i< entrys.length;i++){
			// Keeps only entries that are not service threads: from 5 entries with 2 service
			// threads, 3 are returned.
			if (!entrys[i].isService())
				al.add(entrys[i]);
		}
		return al.toArray(new ThreadEntry[al.size()]);
	}
	public Object masterCall(RequestEntry entry){
		String serverName = MonitorEnv.getInstance().getMaster().getServerName();
		return mwCall(serverName,entry);
	}
	/**
	 * Sends QUERY to the resource's server and returns one HashVO per thread that is not a service
	 * thread or is in debug, with "msg" set to the thread's toString. For "ALL" the reply is an
	 * ArrayList, not a ThreadEntry[], so the result is an empty array.
	 */
	@Override
	public Object dump(ServiceResource resource) {
		RequestEntry entry = new RequestEntry();
		entry.setCmd("QUERY");
		Object result = mwCall(resource.getDisplayName(),entry);
		if (result ==null)
			return null;
		HashVO voThread = null;
		ArrayList<HashVO> al = new ArrayList<HashVO>();
		if (result instanceof ThreadEntry[]){
			ThreadEntry[] entrys = (ThreadEntry[])result;
			for (int i=0;i< entrys.length;i++){
				if (!entrys[i].isService() || entrys[i].isDebug()){
					voThread = new HashVO();
					voThread.setAttributeValue("msg", entrys[i].toString());
					al.add(voThread);
				}
			}
		}
		return al.toArray(new HashVO[al.size()]);
	}
	@Override
	public void run() {
		while(isRunning){
			if (!Toolkit.isEmpty(resources)){
				for(int i=0;i< resources.length;i++){
					// "ALL" is skipped because the per-server resources already cover every
					// server, and calling it would check each one twice.
					if (!resources[i].getDisplayName().equalsIgnoreCase("ALL")){
						Object  oRes = mwCall(resources[i].getDisplayName(), requestentry);
						// Only a non-empty String reply raises a message; other reply types are
						// ignored.
						if (!Toolkit.isEmpty(oRes) && oRes instanceof String)
							MsgSender.send(getMsg(resources[i],(String)oRes));	
					}
				}
			}
			// Interruption is swallowed, so only stopServer ends the loop.
			try{
				Thread.sleep(interval);
			}catch(Exception e){
				
			}
		}
	}
	/**
	 * Messages built here ask for a dump and carry the current time. The result is null when there
	 * is no resource or no text.
	 */
	private MessageEntry getMsg(ServiceResource resource,String msg){
		if (resource ==null|| Toolkit.isEmpty(msg))
			return null;
		MessageEntry entry = new MessageEntry();
		entry.setMsg(msg);
		entry.setMsgResource(resource);
		entry.setNeedDump(true);
		entry.setTs(Toolkit.getCurTime());
		return entry;
	}
	@Override
	public void refreshEnv() {
		loadCfg();
	}

}
