/*
 * Provides lock management. On the service center host it publishes a single "pklock-<host>"
 * resource, while listlock and releaselock send listlock or releaselock commands to the master
 * middleware server's monitorservlet. Start, stop and refreshEnv do nothing.
 */
package nc.monitor.service.pklock;

import nc.bs.framework.lock.FailInfo;
import nc.bs.framework.mx.thread.RequestEntry;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;
import nc.monitor.servlet.URLCommuniatcor;

/**
 * 锁管理服务
 *  
 */
public class PkLockMonitor  implements IServer{
	private ServiceResource[] resources = null;

	@Override
	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		// Only a non-null result is cached, so off the service center each call returns null and
		// checks again.
		if (resources==null){
			if (!ServerEnv.getInstance().isServiceCenter()) 
				return null;			
			
			ServiceResource clientresource  = new ServiceResource();
			clientresource.setDisplayName("pklock-"+ServerEnv.getHostName());
			// Unlike the display name, the host is set to the local address rather than the host
			// name.
			clientresource.setHost(ServerEnv.getLocalAddr());
			clientresource.setPort(ServerEnv.getInstance().getLocalSocket().getPort());			
			clientresource.setRequestUrl(ServerEnv.getInstance().getLocalUrl());
			clientresource.setServiceName(serviceDesc.getServiceName());
			clientresource.setServiceDesc(serviceDesc);
			resources = new ServiceResource[]{clientresource};
		}
		return resources;
	}

	@Override
	public void refreshEnv() {
	}

	@Override
	public void startServer() {
	}
	public void releaselock(String userid){
		if (userid == null)
			return;
		RequestEntry entry = new RequestEntry();
		entry.setCmd("releaselock");
		entry.setParameter(userid);
		// The remote reply is discarded, so the caller cannot tell whether any lock was released.
		mwCall(entry);
	}
	@Override
	public void stopServer() {
	}
	public FailInfo[] listlock(){
		RequestEntry entry = new RequestEntry();
		entry.setCmd("listlock");
		Object result = mwCall(entry);
		if (result ==null)
			return null;
		// Any non-null reply is cast to FailInfo[], and a reply of another type makes the cast
		// throw ClassCastException.
		return (FailInfo[])result;
	}
	public Object mwCall(RequestEntry entry){		
		MwServerInfo serverinfo =MonitorEnv.getInstance().getMaster();
		if (serverinfo==null)
			return null;
		// Only a master with status 1 is called. Otherwise the result is null, which listlock
		// passes on.
		if (serverinfo.getStatus()!=1)
			return null;
		String url = "http://" + serverinfo.getHost() + ":"
		+ serverinfo.getPort() + "/service/monitorservlet";
		return URLCommuniatcor.remoteCall(entry, url);
	}
}
