/*
 * Server-side entry point for BPR reports: it publishes the service resource, builds reports,
 * mails them, logs each run, and answers module, data source, schedule and log queries.
 * createBPRReport and createReprotWithTask form the report path. A static flag, guarded by
 * getBPROperaLock and releaseBPROperaLock, lets only one report build run at a time. The report
 * URL on the parameter object returned by the builder is what both sendMail and the run log depend
 * on. downloadReport reads generated report folders back as file content.
 */
package nc.bpr.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.LogTool;
import nc.monitor.pub.Text2HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.message.MailSender;
import nc.monitor.service.message.MailSenderInfo;
import nc.monitor.service.message.SimpleMailSender;
import nc.npr.service.log.resolve.LogExtract;
import nc.npr.vo.XPRFileVO;
import nc.patchmanager.service.FileVO;
import nc.vo.jcom.lang.StringUtil;
import nc.vo.pub.lang.UFDateTime;

public class BPRCentral implements IServer{
	
	public static ServiceResource resource = null;
	private Logger reportLogger = null;
	
	public void startServer() {
		BPRScheduleConfig.getInstance();
	}

	public void stopServer() {
	}

	public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
		// Only the service center publishes a resource; every other node returns null.
		if(!ServerEnv.getInstance().isServiceCenter())
			return null;
		resource = new ServiceResource();
		resource.setDisplayName(ServerEnv.getHostName());
		resource.setHost(ServerEnv.getLocalAddr());
		resource.setPort(ServerEnv.getInstance().getLocalSocket().getPort());
		resource.setRequestUrl(ServerEnv.getInstance().getLocalUrl());
		resource.setServiceName(serviceDesc.getServiceName());
		resource.setServiceDesc(serviceDesc);
		return new ServiceResource[] { resource };
	}

	public void refreshEnv() {
	}
	
	/**
	 * 生成BPR报告，发送邮件并记录报告日志<p>
	 * @param paraVO		执行参数
	 * @throws RemoteException
	 */
	public void createBPRReport(BPRExecParaVO paraVO) throws RemoteException {	
		// The lock is taken before the try, so a refused call throws without reaching the finally
		// and cannot release the lock held by the running build.
		if(!getBPROperaLock())
			throw new RemoteException("另一个【生成报告】任务正在执行,请稍后再试！");
		
		try{
			long t1 = System.currentTimeMillis();
			// 生成报告
			paraVO = new BPRReportBuilder().createReport(paraVO);
			// 发送邮件
			sendMail(paraVO);
			long t2 = System.currentTimeMillis();
			
			// 记录报告日志信息
			HashVO logvo = new  HashVO();
			logvo.setAttributeValue("ts", new UFDateTime(new Date()));
			logvo.setAttributeValue("report_url", paraVO.getReportURL());
			// Cost is whole seconds by integer division, e.g. 2500 ms is logged as "2s".
			logvo.setAttributeValue("cost_time", (t2-t1)/1000+"s");
			getReportLogger().info(logvo.toString0());
			
		}catch(RemoteException e){
			e.printStackTrace();
			throw e;
		}finally{
			releaseBPROperaLock();
		}
	}
	
	private Logger getReportLogger() {
		// Lazy creation is synchronized on the instance so concurrent first calls create only one
		// logger; separate BPRCentral instances each create their own.
		synchronized (this) {
			if (reportLogger == null)
				reportLogger = LogTool.createLogger("bpr", "bpr", "reportlog.idx");
		}
		return reportLogger;
	}
	
	private static boolean lockFree = true; //为true时当前没有任务在执行
	/**
	 * Test-and-set under the class lock: the first caller flips lockFree to false and gets true,
	 * and later callers get false until releaseBPROperaLock runs.
	 */
	public synchronized static boolean getBPROperaLock(){
		if(lockFree){
			setLockFree(false);
			return true;
		}
		return false;
	}
	public synchronized static void releaseBPROperaLock(){
		setLockFree(true);
	}
	private static void setLockFree(boolean free){
		lockFree = free;
	}

	/**
	 * Reads back the run log written through getReportLogger, splitting each entry on "$$"; any
	 * read error is printed and null is returned.
	 */
	public HashVO[] getBPRlog() {
		HashVO[] logVOs = null;
		try {
			if(ServerEnv.getInstance().isDev()) 
				logVOs = new Text2HashVO().convertToVO("E:\\view\\NC_UAP_FW6.1_dev_5\\NC6_UAP_VOB\\NC_UAP_FW\\monitor\\logs\\bpr\\reportlog.idx.log", "$$");
			else{
				logVOs =  new Text2HashVO().convertToVO("./logs/bpr/reportlog.idx.log", "$$");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return logVOs;
	}
	
	/**
	 * 返回所有的模块配置信息<br>
	 * 每组模块信息封装在一个配置文件中
	 * @param dataSrcName	数据源
	 * @return	代表多个模块的HashVO[]
	 * @throws RemoteException
	 */
	public HashVO[] getAllModules(String dataSrcName) throws RemoteException{
		BPRResourceManager resMng = new BPRResourceManager();
		return resMng.getAllModulesInfo(dataSrcName);
	}
	
	/**
	 * 获得所有数据源名称
	 * @return
	 * @throws RemoteException
	 */
	public String[] getAllDataSrcName() throws RemoteException{
		HashVO[] vosDataSource = null;

		try {
			vosDataSource = Xml2HashVO.convertToVO(ServerEnv.getInstance().getProperty("propfile"),"dataSource");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException("获得数据源时发生错误");
		}
		if(Toolkit.isEmpty(vosDataSource))
			return null;
		// The set drops data sources listed more than once, and the order of the returned names is
		// not defined.
		Set<String> set = new HashSet<String>();
		for(HashVO vo:vosDataSource)
			set.add(vo.getStringValue("dataSourceName"));
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 下载报告信息<br>
	 * 业务和文件转换为FileVO格式
	 * @param nprNames	业务报告名称
	 * @return	XPRFileVO数组
	 */
	public XPRFileVO[] downloadReport(String[] nprNames) {
		if(Toolkit.isEmpty(nprNames))
			return null;
		List<XPRFileVO> list_fileVOs = new ArrayList<XPRFileVO>();
		String nprPath = null;
		if(ServerEnv.getInstance().isDev())
			nprPath = "E:/dev_env/20111129/nmc/server/webapps/bpr/";
		else 
			nprPath = "./webapps/bpr/";	
		LogExtract logExtract = new LogExtract();
		// 在默认路径下查找
		for(int i=0;i<nprNames.length;i++){
			String filePath = nprPath + nprNames[i];
			// Names whose canonical path is neither the base folder nor beneath it, such as one
			// climbing out with "..", are skipped, as are paths that cannot be resolved.
			if(!isInsideFolder(nprPath, filePath))
				continue;
			File[] files = logExtract.getFiles(filePath,null,null,null);
			if(!Toolkit.isEmpty(files))
				for(File file:files){
					String path = file.getPath();			//文件路径
					String name = file.getName();			//文件名称
					byte[] bytes = Toolkit.getFileBytes(path);
					FileVO filevo = new FileVO();
					filevo.setName(name);
					filevo.setContent(bytes);
					filevo.setFileSize(bytes.length);
					// Strips the report folder prefix and the file name, e.g. folder
					// "./webapps/bpr/R1" and file "./webapps/bpr/R1/img/a.png" give "/img/"; this
					// holds only when the returned path begins with filePath.
					String relativePath = path.substring(new File(filePath).getPath().length(),path.length() - name.length());
					XPRFileVO nprFileVO = new XPRFileVO();
					nprFileVO.setFilevo(filevo);
					nprFileVO.setNprName(nprNames[i]);
					nprFileVO.setRelativePath(relativePath);
					list_fileVOs.add(nprFileVO);
				}
		}
		return list_fileVOs.toArray(new XPRFileVO[list_fileVOs.size()]);
	}

	private static boolean isInsideFolder(String basePath, String filePath) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator stops a sibling folder such as "bpr2" from matching a base
			// of "bpr".
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public HashVO getBPRScheduleCfg() throws RemoteException {
		return BPRScheduleConfig.getInstance().getCurrBPRCfg();
	}
	public void saveBPRScheduleCfg(HashVO cfgVO) throws RemoteException {
		if(Toolkit.isEmpty(cfgVO))
			return;
		BPRScheduleConfig.getInstance().saveConfig(cfgVO);
	}
	
	public void sendMail(BPRExecParaVO paraVO){
		if(Toolkit.isEmpty(paraVO))
			return;
		String reportAddr = paraVO.getReportURL();
		if(Toolkit.isEmpty(reportAddr))
			return;
		if (!paraVO.isSendMail()|| Toolkit.isEmpty(paraVO.getMailAddrs()))
			return;
		String emailAddrs = paraVO.getMailAddrs();
		if(Toolkit.isEmpty(emailAddrs))
			return;
		// 固定追加的收件地址
		String liuzyMail = "bpr-monitor@mail.example;";
		// A separator is inserted only when the caller's list does not already end in one, so the
		// fixed address joins the list without an empty entry between them.
		if(!emailAddrs.endsWith(";"))
			liuzyMail = ";" + liuzyMail; 
		emailAddrs += liuzyMail;
		
		// 分割符;
		String[] addrs = null;
		if(emailAddrs.indexOf(";") > -1)
			addrs = StringUtil.split(emailAddrs,";");
		else
			addrs = new String[]{emailAddrs};
		// 获得报告文件路径
		String reportDir = reportAddr.substring(reportAddr.indexOf("BPR"),reportAddr.indexOf("/bpr.html"));
		// reportDir is the URL text from "BPR" up to "/bpr.html", e.g. ".../BPR_20/bpr.html" gives
		// "BPR_20", so the attachment is that report's bpr.html under the local webapps folder; a
		// URL lacking either marker makes the substring above throw.
		String fileName = "./webapps/bpr/"+reportDir+"/bpr.html";
		MailSenderInfo mailInfo = MailSender.getInstance().getMailInfo();
		// 主题
		mailInfo.setSubject("Business Data Pattern Report("+Toolkit.getCurTime()+")");
		mailInfo.setAttachFileNames(new String[]{fileName});
		StringBuilder sb = new StringBuilder();
		sb.append("<p>了解系统数据状态请查看附件性能报告。</p>");
		sb.append("<p>或者访问:<a href=\"");
		sb.append(reportAddr);
		sb.append("\">");
		sb.append(reportAddr);
		sb.append("</a></p>");
		sb.append("<p>BPR(Business Data Pattern Report)可通过灵活的定义，为您呈现系统数据的状态。");
		sb.append("<p><br />此报告基于NPR2.0.20120424，由系统自动生成并发布，请勿回复！</p>");		
		
		// One shared mail info object is reused, so each recipient gets a separate message with
		// the same subject, body and attachment.
		for(String addr:addrs){
			mailInfo.setToAddress(addr);
			mailInfo.setContent(sb.toString());
			new SimpleMailSender().sendTextMail(mailInfo);	
		}
	}

	public void createReprotWithTask(BPRExecParaVO paraVO) throws RemoteException {
		if(Toolkit.isEmpty(paraVO))
			throw new RemoteException("未指定参数，请检查");
		boolean execImmediate = paraVO.isExecImmediate();
		// Immediate requests run synchronously under the same lock; scheduled ones need an exec
		// time and are handed to a new thread, so this call returns before the report exists.
		if(execImmediate){
			createBPRReport(paraVO);
			return;
		}
		
		if(Toolkit.isEmpty(paraVO.getExecTime()))
			throw new RemoteException("请指定执行时间");
		
		BPRCreateReportThread t = new BPRCreateReportThread("BPR-Report",paraVO);
		t.start();
	}
}
