/*
 * Configures the inherited top-10 report to group and count records by remote call method, with
 * sum, average and time-range columns on and call ids hidden.
 */
package nc.npr.service.plugin;

public class RequestMasterTop10 extends DefaultTop10PluginImpl {
  public RequestMasterTop10()
  {
    setGroupColName("remoteCallMethod", true);
    setCountByGroup(true);

    setBusiActionColName("方法名称", "remoteCallMethod", true);
    setCountColName("远程调用次数");

    setDealMaster(true);
    setSum(true);
    setShowCallid(false);
    setAvgColName("平均(次/分)");
    setDealServers(false);

    setShowTimeRange(true);
  }
}
