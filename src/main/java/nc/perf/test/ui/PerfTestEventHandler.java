/*
 * Runs the network test of the performance-test view. A click on the button named for it opens the
 * configuration dialog modally. If the user confirms, the handler makes the chosen number of
 * remote trafficTest calls to the perftest service, splitting the upload and download byte totals
 * across them. Server-time reads bracket each call, and procResult folds the per-call times into
 * max, min and average, which refresh appends as a row to the work pane's table.
 * setServiceResource sets the domain and the work pane that the calls and refresh depend on, so it
 * must run first.
 */
package nc.perf.test.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.HashVOTableModel;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.monitor.ui.pub.WorkTabbedPane;
import nc.perf.test.vo.NetworkTestVO;
import nc.ui.pub.ButtonEvent;
import nc.vo.pub.lang.UFDateTime;

public class PerfTestEventHandler extends DefaultEventHandler {
	private ServiceResource resource = null;

	private String domain = null;
	private WorkTabbedPane workPane;
	private NetworkTestConfDialog dialog = null;
	private HashVOTableModel tm = null;

	@Override
	public void buttonClicked(final ButtonEvent be) {
		String name = be.getButtonObject().getName();
		btnClick(name);
	}

	/**
	 * @param name
	 */
	private void btnClick(String name) {
		if(("网络测试").equals(name)){
			onNetwork();
		}
		
	}

	/**
	 * Calling setModal(true) before setVisible makes setVisible block until the dialog disposes
	 * itself, so isOK and the getters are read only after the user confirms or cancels.
	 */
	private void onNetwork() {
		dialog = getDialog();
		dialog.setModal(true);
		dialog.setVisible(true);
		if(dialog.isOK()){
			int uploadSize = dialog.getUploadSize();
			int downloadSize = dialog.getDownloadSize();
			int callTimes = dialog.getCallTimes();
			
			try {
				procTest(uploadSize,downloadSize,callTimes);
			} catch (RemoteException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mf, "测试出错");
			}
		}
		
	}

	/**
	 * @throws RemoteException 
	 */
	private void procTest(int uploadSize, int downloadSize, int callTimes) throws RemoteException {
		HashVO vo = new HashVO();
		vo.setAttributeValue("操作时间", new UFDateTime(System.currentTimeMillis()));
		vo.setAttributeValue("上行流量", uploadSize + "KB");
		vo.setAttributeValue("下行流量", downloadSize + "KB");
		vo.setAttributeValue("远程调用次数", callTimes + "次");
		
		// Converts KB to bytes. The dialog caps both sizes at Integer.MAX_VALUE / 1024, so the
		// product fits in an int.
		uploadSize = uploadSize * 1024;
		downloadSize = downloadSize * 1024;
		
		// Splits each total into callTimes equal chunks and sends the remainder on the last call.
		// Example: 10 KB up over 3 calls gives 10240 bytes, upMod 1 and perUpSize 3413, so the
		// calls send 3413, 3413 and 3414 bytes.
		int upMod = uploadSize % callTimes; //上行多余字节数
		int downMod = downloadSize % callTimes; //下行多余字节数
		int perUpSize = (uploadSize - upMod) / callTimes; //上行每次应该发送的字节数
		int perDownSize = (downloadSize - downMod) / callTimes; //下行每次应该接收的字节数
		
		NetworkTestVO testVO = null;
		List<NetworkTestVO> retVOList = new ArrayList<NetworkTestVO>();
		long begin = System.currentTimeMillis();
		// Each pass brackets one trafficTest call with server-time reads. The begin time goes on
		// the outgoing VO, and the end time goes on the VO the server returns, which replaces the
		// local one.
		for(int i =0;i<callTimes;i++){
			testVO = new NetworkTestVO();
			if(i == callTimes - 1)
				testVO.setPacketSize(perUpSize + upMod);
			else
				testVO.setPacketSize(perUpSize);
			testVO.setUpBeginTime(getServerTime());
			if(i == callTimes - 1)
				testVO = (NetworkTestVO) callRemoteMethod("trafficTest", new Object[] {testVO,perDownSize + downMod}, new Class[] {NetworkTestVO.class,int.class});
			else
				testVO = (NetworkTestVO) callRemoteMethod("trafficTest", new Object[] {testVO,perDownSize}, new Class[] {NetworkTestVO.class,int.class});
				
			testVO.setDownEndTime(getServerTime());
			
			retVOList.add(testVO);
		}
		// The total uses the client clock and spans every call, including the getServerTime round
		// trips.
		long end = System.currentTimeMillis();
		vo.setAttributeValue("总耗时", (end - begin) + "ms");
		procResult(vo,retVOList);
	}

	/**
	 * The first element replaces the Long.MIN_VALUE and Long.MAX_VALUE sentinels. The list is
	 * non-empty because the dialog only accepts a positive call count.
	 */
	private void procResult(HashVO vo, List<NetworkTestVO> retList) {
		long maxUploadTime = Long.MIN_VALUE;
		long maxDownloadTime = Long.MIN_VALUE;
		long minUploadTime = Long.MAX_VALUE;
		long minDownloadTime = Long.MAX_VALUE;
		long sumUploadTime = 0;
		long sumDownloadTime = 0;
		double avgUploadTime = 0;
		double avgDownloadTime = 0;
		for(NetworkTestVO testVO : retList){
			long upTime = testVO.getUpTime();
			long downTime = testVO.getDownTime();
			
			sumUploadTime += upTime;
			sumDownloadTime += downTime;
			if(upTime > maxUploadTime)
				maxUploadTime = upTime;
			if(downTime > maxDownloadTime)
				maxDownloadTime = downTime;
			if(upTime < minUploadTime)
				minUploadTime = upTime;
			if(downTime < minDownloadTime)
				minDownloadTime = downTime;
		}
		
		int callTimes = retList.size();
		// The cast to double keeps the fraction instead of truncating the average to whole
		// milliseconds.
		avgUploadTime = (double) sumUploadTime/callTimes;
		avgDownloadTime = (double) sumDownloadTime/callTimes;

		vo.setAttributeValue("最大上行耗时", maxUploadTime + "ms");
		vo.setAttributeValue("最大下行耗时", maxDownloadTime + "ms");
		vo.setAttributeValue("最小上行耗时", minUploadTime + "ms");
		vo.setAttributeValue("最小下行耗时", minDownloadTime + "ms");
		vo.setAttributeValue("平均上行耗时", avgUploadTime + "ms");
		vo.setAttributeValue("平均下行耗时", avgDownloadTime + "ms");
		
		refresh(vo);
	}

	/**
	 * @param vo 
	 */
	private void refresh(HashVO vo) {
		// When the table already has rows, their model data is copied into an array one element
		// longer and the new VO is placed last; otherwise the new row stands alone. Either way the
		// whole array goes to updateVosCurIdx.
		HashVO[] newVOs = null;
		int rowcount = workPane.getTable().getJTable().getRowCount();
		if(rowcount > 0){
			tm = getTm();
			HashVO[] vos = tm.getData();
			newVOs = new HashVO[vos.length + 1];
			System.arraycopy(vos, 0, newVOs, 0, vos.length);
			System.arraycopy(new HashVO[]{vo}, 0, newVOs, vos.length, 1);
		}else{
			newVOs = new HashVO[]{vo};
		}
		
		workPane.updateVosCurIdx(newVOs);
	}

	private HashVOTableModel getTm() {
		if(tm == null){
			// The model is looked up once and cached, on the assumption that the table's model is
			// a HashVOTableModel.
			tm = (HashVOTableModel)workPane.getTable().getJTable().getModel();
		}
		return tm;
	}

	private long getServerTime(){
		return (Long)callRemoteMethod("getServerTime", null, null);
	}

	/**
	 * Every call targets the perftest service at the current domain's request URL. Parameters and
	 * their types are attached only when non-empty, so getServerTime sends neither.
	 */
	private Object callRemoteMethod(String method, Object[] params, Class<?>[] paramClazzs) {

		RequestInfo request = new RequestInfo();
		request.setDomain(getDomain(domain));

		request.setMethodName(method);
		request.setServiceName("perftest");
		if(!Toolkit.isEmpty(params))
			request.setParameter(params);
		if(!Toolkit.isEmpty(paramClazzs))
			request.setParametertypes(paramClazzs);
		return URLCommuniatcor.remoteCall(request, getDomain(domain)
				.getRequestURL());
	}

	/**
	 * Must run before any test. It stores the domain used by callRemoteMethod, takes from
	 * StatContext the work pane that refresh writes into, inserts a table with no rows under the
	 * derived title, and registers a Stat carrying that title, resource, controller and domain.
	 */
	@Override
	public void setServiceResource(String domain, ServiceResource resource, IClientController controller) {
		this.domain = domain;
		this.setResource(resource);
		String title = resource.getDisplayName() + "-Test";
		
		title = StatContext.getInstance().getTitle(title);
		workPane = StatContext.getInstance().getWorkPane();
		/*
		 * init the work table.
		 */

		
		workPane.insertVOs(null, title, false, null, null);
		
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
	}

	/**
	 * @param resource
	 *            the resource to set
	 */
	public void setResource(ServiceResource resource) {
		this.resource = resource;
	}

	/**
	 * @return the dialog
	 */
	public NetworkTestConfDialog getDialog() {
		// The dialog is created once and reused, so each later test opens with the previous inputs
		// still in the fields.
		if(dialog == null){
			dialog = new NetworkTestConfDialog();
		}
		return dialog;
	}
	
}
