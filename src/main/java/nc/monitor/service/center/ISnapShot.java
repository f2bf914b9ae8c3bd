/*
 * A single method that returns a dump of one resource; the result type is left to the
 * implementation.
 */
package nc.monitor.service.center;

/**
 * 能对资源做快照的服务
 */
public interface ISnapShot {
	Object dump(ServiceResource resource);
}
