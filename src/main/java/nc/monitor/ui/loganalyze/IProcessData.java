/*
 * Receives the records pulled from one log file of one resource. Because query threads share one
 * instance, implementations must tolerate concurrent processData calls.
 */
package nc.monitor.ui.loganalyze;

import nc.monitor.pub.HashVO;
import nc.monitor.service.center.ServiceResource;

/**
 * 日志抽取结果的处理：把从一个资源的一个日志文件查到的记录写入本地日志表。各查询线程共用一个实例
 */
public interface IProcessData {
	/**
	 * 附加参数（NC日志为汇总表名）
	 */
	void setObject(Object obj);

	void processData(ServiceResource resource, String tableName, String file, HashVO[] vos)
			throws Exception;
}
