/*
 * Creates portals by class name through reflection, from one lazily created shared factory.
 */
package nc.monitor.ui.chartdirector.portal;

public class PortalFactory {
	private static PortalFactory instance = null;

	public static PortalFactory getInstance() {
		if (instance == null) {
			instance = new PortalFactory();
		}
		return instance;
	}

	private PortalFactory() {
	}

	public IMonitorPortal getPortal(String portalName) {
		IMonitorPortal portal = null;
		try {
			// The class needs a public no-argument constructor and must implement IMonitorPortal;
			// any failure is printed and yields null.
			Class<?> clazz = Class.forName(portalName);
			portal = (IMonitorPortal) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return portal;
	}
}
