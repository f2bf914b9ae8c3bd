/*
 * Holds one work tab's state and lets StatContext merge partial updates into it through
 * refreshStat, where only non-null fields overwrite. The controller is built lazily from the class
 * name in the resource's service description, and the event handler comes from it. setHelpMsg
 * mirrors the text to the shared help bar only while this stat belongs to the selected tab.
 */
package nc.monitor.ui.pub;

import nc.monitor.service.center.ServiceResource;

/**
 * 一个工作页签的状态：标题、资源、监控域、模块控制类、命令、提示信息和刷新器
 */
public class Stat {
	private String title;
	private ServiceResource resource;
	private String domain;
	private IClientController controller;
	private String command;
	private String helpMsg;
	private Refresher refresher;

	/**
	 * 把另一状态中非空的值并入本状态
	 */
	public void refreshStat(Stat other) {
		if (other.title != null)
			title = other.title;
		if (other.resource != null)
			resource = other.resource;
		if (other.domain != null)
			domain = other.domain;
		if (other.controller != null)
			controller = other.controller;
		if (other.command != null)
			command = other.command;
		if (other.helpMsg != null)
			setHelpMsg(other.helpMsg);
		if (other.refresher != null)
			refresher = other.refresher;
	}

	/**
	 * 模块控制类；没有指定时按资源所属服务的配置建立
	 */
	public IClientController getController() {
		// Needs loadResource to have cached the service's description; if none is cached or the
		// class cannot be loaded or built, the error goes to ExceptionHandler, controller stays
		// null and the next call tries again.
		if (controller == null && resource != null) {
			try {
				String cls = ResourceManager.getInstance().getResourceCfg(resource.getServiceName())
						.getController();
				// The class must have an accessible no-argument constructor and implement
				// IClientController, or this step falls into the catch.
				controller = (IClientController) Class.forName(cls).getDeclaredConstructor()
						.newInstance();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		return controller;
	}

	public DefaultEventHandler getEventHandler() {
		// Null when no controller can be had, which callers such as the table click listener check
		// before use.
		return getController() == null ? null : getController().getEventHandler();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ServiceResource getResource() {
		return resource;
	}

	public void setResource(ServiceResource resource) {
		this.resource = resource;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setController(IClientController controller) {
		this.controller = controller;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getHelpMsg() {
		return helpMsg;
	}

	/**
	 * 当前页签的提示信息同时显示在提示栏
	 */
	public void setHelpMsg(String helpMsg) {
		this.helpMsg = helpMsg;
		if (StatContext.getInstance().getCurStat() == this)
			StatContext.getInstance().getHelpMsgPanel().setText(helpMsg);
	}

	public Refresher getRefresher() {
		return refresher;
	}

	public void setRefresher(Refresher refresher) {
		this.refresher = refresher;
	}
}
