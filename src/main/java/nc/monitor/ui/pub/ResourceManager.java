/*
 * Keeps the client's monitoring domains, read from DOMAIN_CONFIG_FILE on first use and rewritten
 * whole on every add or remove, together with two caches filled by loadResource: each domain's
 * resources, and each service's description by service name. getInstance creates the single
 * instance lazily. loadResource must run for a domain before the lookup methods return anything
 * for it.
 */
package nc.monitor.ui.pub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.IConfigConst;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;

/**
 * 客户端配置的监控域（保存在监控域列表文件），以及各监控域的服务中心发布的资源
 */
public class ResourceManager {
	private static ResourceManager m_inst = null;

	/**
	 * Insertion order is kept, so getDomainNames and the saved file list domains in the order read
	 * or added; re-adding an existing name replaces its value but keeps its place.
	 */
	private LinkedHashMap<String, Domain> domains = new LinkedHashMap<String, Domain>();

	/**
	 * Per-domain cache from loadResource; removeDomain drops the entry, and a domain never loaded
	 * gives empty lookups.
	 */
	private Map<String, ServiceResource[]> resources = new HashMap<String, ServiceResource[]>();

	/**
	 * Keyed by service name alone, so loading a second domain overwrites descriptions of
	 * same-named services; removeDomain does not clear it.
	 */
	private Map<String, ServiceDesc> cfgs = new HashMap<String, ServiceDesc>();

	public static synchronized ResourceManager getInstance() {
		if (m_inst == null)
			m_inst = new ResourceManager();
		return m_inst;
	}

	private ResourceManager() {
		// No file means an empty domain list; the first addDomain writes one through save.
		if (!new File(IConfigConst.DOMAIN_CONFIG_FILE).exists())
			return;
		try {
			// A later entry with a duplicate name replaces the earlier one; a read failure keeps
			// whatever entries were put before it.
			for (HashVO vo : Xml2HashVO.convertToVO(IConfigConst.DOMAIN_CONFIG_FILE, "domain"))
				domains.put(vo.getStringValue("name"), new Domain(vo.getStringValue("name"),
						vo.getStringValue("url"), vo.getStringValue("user"), vo.getStringValue("password")));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public Domain getDomain(String domainName) {
		return domainName == null ? null : domains.get(domainName);
	}

	public String[] getDomainNames() {
		return domains.keySet().toArray(new String[domains.size()]);
	}

	public void addDomain(Domain domain) {
		domains.put(domain.getName(), domain);
		save();
	}

	public void removeDomain(String domainName) {
		domains.remove(domainName);
		resources.remove(domainName);
		save();
	}

	/**
	 * Writes every domain, not only the changed one, so the file always mirrors the map.
	 */
	private void save() {
		List<HashVO> vos = new ArrayList<HashVO>();
		for (Domain d : domains.values()) {
			HashVO vo = new HashVO();
			vo.setAttributeValue("name", d.getName());
			vo.setAttributeValue("url", d.getRequestURL());
			vo.setAttributeValue("user", d.getUser());
			vo.setAttributeValue("password", d.getPassword());
			vos.add(vo);
		}
		HashVO2XML.writeToXmlFile(IConfigConst.DOMAIN_CONFIG_FILE, vos.toArray(new HashVO[vos.size()]),
				"domain");
	}

	/**
	 * 向监控域的服务中心取所有服务的资源
	 */
	public ServiceResource[] loadResource(String domainName) throws RemoteException {
		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domainName));
		request.setServiceName("serviceregister");
		request.setMethodName("getAllResource");
		// remoteCall hands a server-side RemoteException back as its return value, so it is
		// rethrown here; any other result is taken to be the resource array.
		Object res = URLCommuniatcor.remoteCall(request, getDomain(domainName).getRequestURL());
		if (res instanceof RemoteException)
			throw (RemoteException) res;
		ServiceResource[] all = (ServiceResource[]) res;
		// The whole cached array is replaced, so a reload drops resources the server no longer
		// publishes.
		resources.put(domainName, all);
		for (ServiceResource r : all)
			cfgs.put(r.getServiceName(), r.getServiceDesc());
		return all;
	}

	public ServiceResource[] getResourcesByService(String domainName, String serviceName) {
		List<ServiceResource> list = new ArrayList<ServiceResource>();
		// An unknown or unloaded domain gives an empty array, never null; matching on service name
		// is exact.
		ServiceResource[] all = domainName == null ? null : resources.get(domainName);
		for (int i = 0; all != null && i < all.length; i++)
			if (all[i].getServiceName().equals(serviceName))
				list.add(all[i]);
		return list.toArray(new ServiceResource[list.size()]);
	}

	public ServiceResource getResourceByDispName(String domainName, String serviceName,
			String displayName) {
		for (ServiceResource r : getResourcesByService(domainName, serviceName))
			if (r.getDisplayName().equals(displayName))
				return r;
		return null;
	}

	public ServiceDesc getResourceCfg(String serviceName) {
		return cfgs.get(serviceName);
	}
}
