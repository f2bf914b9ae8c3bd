/*
 * Lifecycle contract driven by ServiceHolder: startServer, stopServer and refreshEnv run for all
 * services, and getServerResouce is called once per service.
 */
package nc.monitor.service.center;

/**
 * 服务中心上的服务：发布可监控的资源，随服务中心启动和停止，配置改变时刷新
 */
public interface IServer {
	/**
	 * 本服务发布给客户端的资源，不发布时为null
	 */
	ServiceResource[] getServerResouce(ServiceDesc serviceDesc);

	void refreshEnv();

	void startServer();

	void stopServer();
}
