/*
 * Runs log extraction jobs for the monitor UI. A button or action command picks a job type, and
 * each job runs on its own new thread so the event thread is not held while it waits. A job
 * usually opens a modal query dialog, resets the static counters and progress dialog, checks that
 * the chosen servers' clocks agree, and prepares the local LogDB target table. It then builds a
 * select statement from the dialog's where text and gives one LogQueryClient per server the
 * statement, table, text area and data processor. The clients are started together, and
 * checkFinish polls them once a second until all report finished.
 */
package nc.monitor.ui.loganalyze;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;
import nc.monitor.ui.logdb.LogDB;
import nc.monitor.ui.logdb.LogDBCfg;
import nc.monitor.ui.pub.DefaultEventHandler;
import nc.monitor.ui.pub.Domain;
import nc.monitor.ui.pub.IClientController;
import nc.monitor.ui.pub.ResourceManager;
import nc.monitor.ui.pub.Stat;
import nc.monitor.ui.pub.StatContext;
import nc.ui.pub.ButtonEvent;

public class LogEventhandler extends DefaultEventHandler {
	/**
	 * Static, so it is shared by every instance; each job calls resetAll and setVisible on it
	 * before posting its messages, so jobs running at the same time write into the same dialog.
	 */
	public static ProgressDlg prodlg = new ProgressDlg(null, "抽取日志进度条");
	/**
	 * Running total of the lengths returned by queryRes() for each client of the current job; each
	 * job sets it back to 0 before adding, so two servers returning arrays of 3 and 5 give 8.
	 */
	public static int allNum =0;
	/**
	 * Set back to 0 at the start of each job together with allNum; nothing in this class advances
	 * it.
	 */
	public static int tranNum=0;

	public LogEventhandler() {
		super();
	}

	/**
	 * 事件处理函数。
	 */
	public void actionPerformed(ActionEvent event) {
		// The action command string is the key execBtn matches on, so it must equal one of the
		// names checked there.
		String name =event.getActionCommand();
		execBtn(name);
		

	}
  
	/**
	 * 包装了的buttonClicked方法。
	 * 
	 * @param be
	 *            按钮事件
	 */
	public void buttonClicked(ButtonEvent be) {
		// Buttons are routed by their object name rather than an action command, through the same
		// dispatcher as actionPerformed.
		String name =be.getButtonObject().getName();
		execBtn(name);
	}
	/**
	 * Matches the name exactly and case-sensitively. The six extraction names each start a fresh
	 * thread and return, the clear name runs inline, and any other name does nothing. A new thread
	 * is needed because every job ends in checkFinish, which blocks in a sleep loop until the
	 * queries finish.
	 */
	private void execBtn(String name){
		if(name.equals("NCLOG")){
			Thread t =new Thread() {
				public void run(){
					doNCLog();
				}
			};
			t.start();
			return;
		}
		if(name.equals("CPU")){
			Thread t =new Thread() {
				public void run(){
					doCPU();
				}
			};
			t.start();
			return;
		}
		if( name.equals("MEMORY")){
			Thread t =new Thread() {
				public void run(){
					doMemory();
				}
			};
			t.start();
			return;
		}
		if( name.equals("JVM")){
			Thread t =new Thread() {
				public void run(){
					doJVM();
				}
			};
			t.start();
			return;
		}
		if( name.equals("ONLINEUSER")){
			Thread t =new Thread() {
				public void run(){
					doOnLineUser();
				}
			};
			t.start();
			return;
		}
		if( name.equals("CLIENT")){
			Thread t =new Thread() {
				public void run(){
					doClient();
				}
			};
			t.start();
			return;
		}
		// Clearing runs on the caller's thread and passes null to the current text index of the
		// work pane.
		if(name.equals("清空")){
			StatContext.getInstance().getWorkPane().updateTextCurIdx(null);
			return;
		}
	}
	private void doMemory(){
		this.doOSQuery("memory");
	}
  /**
   * Extracts JVM records from the domain's processmonitor service into a freshly recreated jvmlog
   * table; the domain comes from the current Stat that setServiceResource registers.
   */
  private void doJVM(){
  	String domainName = StatContext.getInstance().getCurStat().getDomain();
  	
  	ServiceResource[] resource =ResourceManager.getInstance().getResourcesByService(domainName,"processmonitor");
  	
   	// Only resource[0] is queried.
   	if(Toolkit.isEmpty(resource)) {
   		JOptionPane.showMessageDialog(this.mf,"process service is not started!");
   		return;
   	}
  
   	//弹出对话框
   	JVMQueryDlg dlg = new JVMQueryDlg(this.mf);
   	// Modal, so setVisible blocks this worker thread until the user closes the dialog, after which
   	// isOK can be read.
   	dlg.setModal(true);
   	dlg.setVisible(true);
   	
   	if(!dlg.isOK()){
   		return;
   	}
   	// These are static fields written through this; the reset makes allNum count only this job's
   	// results.
   	this.allNum=0;
   	this.tranNum=0;
   	this.prodlg.resetAll();
   	this.prodlg.setVisible(true);
   	
   	LogDB db = getLogDB();
   	String tableName = "jvmlog";
   	// Existence is checked before the try so an old jvmlog is dropped and recreated from the
   	// configured DDL, leaving it empty before new rows arrive; if either statement fails, the user
   	// sees the message and no query runs.
   	boolean isExistDetail = isTableExist(tableName);
   	try{
   		if(isExistDetail){
   			db.exec("drop table jvmlog");
   		}
   		
   		String ddl = LogDBCfg.getInstance().getDdlJVM(tableName);
   		System.out.println(ddl);
   		db.exec(ddl);
   		
   	}catch(Exception e){
   		e.printStackTrace();
   		JOptionPane.showMessageDialog(mf,e.getMessage());
   		return;
   	}
   	
   	this.prodlg.updateProgInfo(-1,"jvmlog成功创建.","jvmlog成功创建.",null);
   	
    StringBuffer sb = new StringBuffer();
    // Selects from the remote jvm source, appending the dialog's where text verbatim only when it
    // is non-empty, so where text a=1 yields select record from jvm where a=1.
    sb.append("select record from ").append("jvm");
    if(!Toolkit.isEmpty(dlg.getWherePart())) sb.append(" where ").append(dlg.getWherePart());
    	
    String sql = sb.toString();
    
    StatContext.getInstance().getWorkPane().appendTextCurIdx("日志抽取开始......");
    StatContext.getInstance().getWorkPane().appendTextCurIdx("query String:"+sql);
    this.prodlg.updateProgInfo(-1,"日志抽取开始......","日志抽取开始......",null);
    this.prodlg.updateProgInfo(-1,"查询："+sql,"查询："+sql,null );
    JTextArea jText = StatContext.getInstance().getWorkPane().getEditor().getJTextArea();
    LogQueryClient queryclient = new LogQueryClient();
    queryclient.setResource(resource[0]);
    queryclient.setSql(sql);
    queryclient.setTableName(tableName);
    queryclient.setWorkTextArea(jText);
    queryclient.setDataProcessor(new JVMProcessData());
    // queryRes is called before start, and the length of its result is added to allNum.
    this.allNum=this.allNum + queryclient.queryRes().length;
    queryclient.start();
    // Blocks this worker thread until the single client reports finished.
    this.checkFinish(new LogQueryClient[]{queryclient});
  }
  /**
   * Same sequence as doJVM, but against the clientmonitor service, the onlineuserlog table and the
   * onlineuser source, with the dialog built through its two-argument constructor.
   */
  private void doOnLineUser(){
  	String domainName = StatContext.getInstance().getCurStat().getDomain();
  	
  	ServiceResource[] resource =ResourceManager.getInstance().getResourcesByService(domainName,"clientmonitor");
  	
   	if(Toolkit.isEmpty(resource)) {
   		JOptionPane.showMessageDialog(this.mf,"clientmonitor service is not started!");
   		return;
   	}
   	
   	//弹出对话框
   	JVMQueryDlg dlg = new JVMQueryDlg(this.mf,true);
   	dlg.setModal(true);
   	dlg.setVisible(true);
   	
   	if(!dlg.isOK()){
   		return;
   	}
   	
   	this.allNum=0;
   	this.tranNum=0;
   	this.prodlg.resetAll();
   	this.prodlg.setVisible(true);
   	
   	LogDB db = getLogDB();
   	String tableName = "onlineuserlog";
   	boolean isExistDetail = isTableExist(tableName);
   	try{
   		if(isExistDetail){
   			db.exec("drop table onlineuserlog");
   		}
   		
   		String ddl = LogDBCfg.getInstance().getDdlONLINEUSER(tableName);
   		System.out.println(ddl);
   		db.exec(ddl);
   		
   	}catch(Exception e){
   		e.printStackTrace();
   		JOptionPane.showMessageDialog(mf,e.getMessage());
   		return;
   	}
   	
   	this.prodlg.updateProgInfo(-1,"onlineuserlog成功创建.","onlineuserlog成功创建.",null);
   	
    StringBuffer sb = new StringBuffer();
    sb.append("select record from ").append("onlineuser");
    if(!Toolkit.isEmpty(dlg.getWherePart())) sb.append(" where ").append(dlg.getWherePart());
    	
    String sql = sb.toString();
    
    StatContext.getInstance().getWorkPane().appendTextCurIdx("日志抽取开始......");
    StatContext.getInstance().getWorkPane().appendTextCurIdx("query String:"+sql);
    this.prodlg.updateProgInfo(-1,"日志抽取开始......","日志抽取开始......",null);
    this.prodlg.updateProgInfo(-1,"查询："+sql,"查询："+sql,null );
    JTextArea jText = StatContext.getInstance().getWorkPane().getEditor().getJTextArea();
    LogQueryClient queryclient = new LogQueryClient();
    queryclient.setResource(resource[0]);
    queryclient.setSql(sql);
    queryclient.setTableName(tableName);
    queryclient.setWorkTextArea(jText);
    queryclient.setDataProcessor(new OnlineUserProcessData());
    this.allNum=this.allNum + queryclient.queryRes().length;
    queryclient.start();
    this.checkFinish(new LogQueryClient[]{queryclient});
  }
  /**
   * Unlike the other single-server jobs, this one has no dialog and no where clause: it always
   * recreates clientlog and copies every record from the client source.
   */
  private void doClient(){
  	String domainName = StatContext.getInstance().getCurStat().getDomain();
  	
  	ServiceResource[] resource =ResourceManager.getInstance().getResourcesByService(domainName,"clientmonitor");
  	
   	if(Toolkit.isEmpty(resource)) {
   		JOptionPane.showMessageDialog(this.mf,"clientmonitor service is not started!");
   		return;
   	}
   	
   	this.allNum=0;
   	this.tranNum=0;
   	this.prodlg.resetAll();
   	this.prodlg.setVisible(true);
   	
   	LogDB db = getLogDB();
   	String tableName = "clientlog";
   	boolean isExistDetail = isTableExist(tableName);
   	try{
   		if(isExistDetail){
   			db.exec("drop table clientlog");
   		}
   		
   		String ddl = LogDBCfg.getInstance().getDdlCLIENT(tableName);
   		System.out.println(ddl);
   		db.exec(ddl);
   		
   	}catch(Exception e){
   		e.printStackTrace();
   		JOptionPane.showMessageDialog(mf,e.getMessage());
   		return;
   	}
   	
   	this.prodlg.updateProgInfo(-1,"clientlog成功创建.","clientlog成功创建.",null);
   	
    StringBuffer sb = new StringBuffer();
    sb.append("select record from ").append("client");
    	
    String sql = sb.toString();
    
    StatContext.getInstance().getWorkPane().appendTextCurIdx("日志抽取开始......");
    StatContext.getInstance().getWorkPane().appendTextCurIdx("query String:"+sql);
    this.prodlg.updateProgInfo(-1,"日志抽取开始......","日志抽取开始......",null);
    this.prodlg.updateProgInfo(-1,"查询："+sql,"查询："+sql,null );
    JTextArea jText = StatContext.getInstance().getWorkPane().getEditor().getJTextArea();
    LogQueryClient queryclient = new LogQueryClient();
    queryclient.setResource(resource[0]);
    queryclient.setSql(sql);
    queryclient.setTableName(tableName);
    queryclient.setWorkTextArea(jText);
    queryclient.setDataProcessor(new ClientProcessData());
    this.allNum=this.allNum + queryclient.queryRes().length;
    queryclient.start();
    this.checkFinish(new LogQueryClient[]{queryclient});
  }
	private void doCPU(){
		this.doOSQuery("cpu");
	}
	/**
	 * Shared by the CPU and memory buttons. Any type other than cpu maps to the memorylog table
	 * and memory DDL, while the processor is MemoryProcessData only for exactly memory, so cpu
	 * gets cpulog with CPUProcessData. The servers come from the dialog's selection and may be
	 * several.
	 */
	private void doOSQuery(String type){
		String tablename = type.equals("cpu")?"cpulog":"memorylog";
	  //弹出日志抽取对话框
	 	OSQueryDlg dlg = new OSQueryDlg(this.mf);
	 	dlg.setModal(true);
	 	dlg.setVisible(true);
	 	
	 	if(!dlg.isOK()){
	 		return;
	 	}
	 	this.allNum=0;
	 	this.tranNum=0;
	 	this.prodlg.resetAll();
	 	this.prodlg.setVisible(true);
	 	//得到选中的服务
	 	ServiceResource[] resources = dlg.getSeleResource();
	 	if(Toolkit.isEmpty(resources)){
	 		return;
	 	}
	 	
	 	this.prodlg.updateProgInfo(-1, "开始检查服务器时间是否同步......","开始检查服务器时间是否同步......",null);
	 	// A non-null result is the mismatch message; it goes to both the progress dialog and the
	 	// work pane, and the job stops before any table is touched.
	 	String res = checkTimeSync(resources);
	 	if(res != null){
	 		this.prodlg.updateProgInfo(-1,res,null,res);
	 		this.prodlg.updateProgInfo(-1,"请先调整服务器时间!",null,"请先调整服务器时间!");
	 		StatContext.getInstance().getWorkPane().appendTextCurIdx(res);
	 		StatContext.getInstance().getWorkPane().appendTextCurIdx("请调整服务器时间！");
	 		return;
	 	}
	 	this.prodlg.updateProgInfo(-1, "检查服务器时间同步完成.","检查服务器时间同步完成.",null);
	 	
	 	//检查需要抽取的数据库表是否存在，存在则先删除再重建
	 	LogDB db = getLogDB();
	 	
	 	boolean isExistDetail = isTableExist(tablename);
	 	try{
	 		if(isExistDetail){
	 			db.exec("drop table "+tablename);
	 		}
	 		
	 		String ddl = type.equals("cpu")?LogDBCfg.getInstance().getDdlCPU(tablename):LogDBCfg.getInstance().getDdlMEMORY(tablename);
	 		System.out.println(ddl);
	 		db.exec(ddl);
	 		
	 	}catch(Exception e){
	 		e.printStackTrace();
	 		JOptionPane.showMessageDialog(mf,e.getMessage());
	 		return;
	 	}
	 	this.prodlg.updateProgInfo(-1,tablename+"成功创建.",tablename+"成功创建.",null);
	 	
	 	//最后执行查询
	 	StringBuffer sb = new StringBuffer();
	 	sb.append("select record from ").append(type);
	 	if(!Toolkit.isEmpty(dlg.getWherePart())) sb.append(" where ").append(dlg.getWherePart());
	 		
	 	String sql = sb.toString();
	 	
	 	StatContext.getInstance().getWorkPane().appendTextCurIdx("日志抽取开始......");
	 	StatContext.getInstance().getWorkPane().appendTextCurIdx("query String:"+sql);
	 	this.prodlg.updateProgInfo(-1,"日志抽取开始......","日志抽取开始......",null);
	 	this.prodlg.updateProgInfo(-1,"查询："+sql,"查询："+sql,null );
	 	JTextArea jText = StatContext.getInstance().getWorkPane().getEditor().getJTextArea();
	 	// One client per selected server, all given the same SQL and table and a single shared
	 	// processor instance.
	 	LogQueryClient[] threads = new LogQueryClient[resources.length];
	 	IProcessData processor = type.equals("memory") ? new MemoryProcessData():new CPUProcessData();
	 	for(int i=0;i<threads.length;i++){
	 		threads[i] = new LogQueryClient();
	 		threads[i].setResource(resources[i]);
	 		threads[i].setSql(sql);
	 		threads[i].setTableName(tablename);
	 		threads[i].setWorkTextArea(jText);
	 		threads[i].setDataProcessor(processor);
	 		this.allNum=this.allNum + threads[i].queryRes().length;
	 	}
	 	// Every client is configured and counted before any is started, so allNum holds the full
	 	// total when the first one runs.
	 	this.prodlg.updateProgInfo(-1,"正在抽取日志...");
	 	for(int i=0;i<threads.length;i++){
	 		threads[i].start();
	 	}
	 	//等待检查是否抽取完毕
	 	this.checkFinish(threads);
	}
	/**
	 * Polls each client once a second until all report finished. The sleep also runs on the pass
	 * that finds all finished, and an interrupted sleep is ignored so the loop carries on. For an
	 * empty array it returns at once, without posting the final 100 progress message.
	 */
	private void checkFinish(LogQueryClient clients[]){
		if(Toolkit.isEmpty(clients)){
			return;
		}
		boolean isFinish = false;
		while(!isFinish){
			isFinish = true;
			for(int i=0;i<clients.length;i++){
				if(!clients[i].isFinish()){
					isFinish = false;
					break;
				}
			}
			try{
				Thread.sleep(1000);
			}catch(Exception e){
				
			}
		}
		this.prodlg.updateProgInfo(100,"全部查询结束!","全部查询结束!",null);
		StatContext.getInstance().getWorkPane().appendTextCurIdx("全部查询结束!");
	}
	/**
	 * Unlike the other jobs, existing tables are kept and added to unless recover mode is chosen;
	 * the detail and summary table names come from the dialog.
	 */
	private void doNCLog(){
		 //弹出NC日志抽取对话框
		 	NCLogQueryDlg dlg = new NCLogQueryDlg(this.mf);
		 	dlg.setModal(true);
		 	dlg.setVisible(true);
		 	
		 	if(!dlg.isCloseOK()){
		 		return;
		 	}
		 	this.allNum=0;
		 	this.tranNum=0;
		 	this.prodlg.resetAll();
		 	this.prodlg.setVisible(true);
		 	//得到NCLOG服务
		 	ServiceResource[] resources = dlg.getSeleResource();
		 	if(Toolkit.isEmpty(resources)){
		 		return;
		 	}
		 	
		 	this.prodlg.updateProgInfo(-1, "开始检查服务器时间是否同步......","开始检查服务器时间是否同步......",null);
		 	String res = checkTimeSync(resources);
		 	if(res != null){
		 		this.prodlg.updateProgInfo(-1,res,null,res);
		 		this.prodlg.updateProgInfo(-1,"请先调整服务器时间!",null,"请先调整服务器时间!");
		 		StatContext.getInstance().getWorkPane().appendTextCurIdx(res);
		 		StatContext.getInstance().getWorkPane().appendTextCurIdx("请调整服务器时间！");
		 		return;
		 	}
		 	this.prodlg.updateProgInfo(-1, "检查服务器时间同步完成.","检查服务器时间同步完成.",null);
		 	
		 	//检查需要抽取的数据库表是否存在，不存在则创建；重建模式下删除后重建
		 	LogDB db = getLogDB();
		 	String tableName = dlg.getDetailTableName();
		 	boolean isExistDetail = isTableExist(tableName);
		 	// A missing table is created; a failure is only printed, and the job goes on.
		 	if(!isExistDetail){
		 		try{
		 			this.prodlg.updateProgInfo(-1,tableName+" 不存在,创建表.....",tableName+" 不存在,创建表.....",null);
		 			String ddl = LogDBCfg.getInstance().getDdlLogDetailOfNCLOG(tableName);
		 			System.out.println(ddl);
		 			db.exec(ddl);
		 			this.prodlg.updateProgInfo(-1,tableName+"成功创建.",tableName+"成功创建.",null);
		 		}catch(Exception e){
		 			e.printStackTrace();
		 		}
		 	}
		 	
		 	boolean isExistsum = isTableExist(dlg.getSumTableName());
		 	if(!isExistsum){
		 		try{
		 			this.prodlg.updateProgInfo(-1,dlg.getSumTableName()+" 不存在,创建表.....",dlg.getSumTableName()+" 不存在,创建表.....",null);
		 			String ddl = LogDBCfg.getInstance().getDdlsummaryOfNCLOG(dlg.getSumTableName());
		 			System.out.println(ddl);
		 			db.exec(ddl);
		 			this.prodlg.updateProgInfo(-1,dlg.getSumTableName()+"成功创建.",dlg.getSumTableName()+"成功创建.",null);
		 		}catch(Exception e){
		 			e.printStackTrace();
		 		}
		 	}
		 	// Recover mode drops and recreates only tables that existed before this call, because
		 	// a table created just above is already empty; isExistDetail and isExistsum still hold
		 	// those earlier answers.
		 	boolean isRecover = dlg.isRecoverMode();
		 	if(isRecover){
		 		try{
		 			if(isExistDetail){
		 				this.prodlg.updateProgInfo(-1,dlg.getDetailTableName()+"重建此表.....",dlg.getDetailTableName()+"重建此表.....",null);
		 				db.exec("drop table "+dlg.getDetailTableName());
		 				db.exec(LogDBCfg.getInstance().getDdlLogDetailOfNCLOG(tableName));
		 			}
		 			if(isExistsum){
		 				this.prodlg.updateProgInfo(-1,dlg.getSumTableName()+"重建此表.....",dlg.getSumTableName()+"重建此表.....",null);
		 				db.exec("drop table "+dlg.getSumTableName());
		 				db.exec(LogDBCfg.getInstance().getDdlsummaryOfNCLOG(dlg.getSumTableName()));
		 			}
		 		}catch(Exception e){
		 			e.printStackTrace();
		 		}
		 		this.prodlg.updateProgInfo(-1,"表重新生成完毕.","表重新生成完毕.",null);
		 	}
		 	
		 	//最后执行查询
		 	LogQueryClient[] threads = new LogQueryClient[resources.length];
		 	String filenamelike = dlg.getFileNameLike();
		 	// The column list falls back to record when the dialog's file name text is empty, so
		 	// blank text with where text x gives select record from nclogs where x.
		 	filenamelike = Toolkit.isEmpty(filenamelike) ? "record":filenamelike;
		 	JTextArea jText = StatContext.getInstance().getWorkPane().getEditor().getJTextArea();
		 	StringBuffer sb = new StringBuffer();
		 	sb.append("select ").append(filenamelike).append(" from nclogs");
		 	if(!Toolkit.isEmpty(dlg.getWherePart())) sb.append(" where ").append(dlg.getWherePart());
		 	String sql = sb.toString();
		 	
		 	StatContext.getInstance().getWorkPane().appendTextCurIdx("日志抽取开始......");
		 	StatContext.getInstance().getWorkPane().appendTextCurIdx("query String:"+sql);
		 	this.prodlg.updateProgInfo(-1,"日志抽取开始......","日志抽取开始......",null);
		 	this.prodlg.updateProgInfo(-1,"查询："+sql,"查询："+sql,null );
		 	this.prodlg.updateProgInfo(-1,"进行日志抽取的线程数为 "+ threads.length,"进行日志抽取的线程数为 "+ threads.length,null);
		 	IProcessData processor = new NCLogProcessData();
		 	// The processor is given the summary table name and is shared by all clients of this
		 	// job.
		 	processor.setObject(dlg.getSumTableName());
		 	
		 	// This message comes before the loop below, in which each client's queryRes is called
		 	// one server at a time before any client starts.
		 	this.prodlg.updateProgInfo(-1,"正在查询文件个数，如果日志数较多可能需很长时间，请耐心等待...");
		 	for(int i=0;i<threads.length;i++){
		 		threads[i] = new LogQueryClient();
		 		threads[i].setResource(resources[i]);
		 		threads[i].setSql(sql);
		 		threads[i].setTableName(tableName);
		 		threads[i].setWorkTextArea(jText);
		 		threads[i].setDataProcessor(processor);
		 		this.allNum=this.allNum + threads[i].queryRes().length;
		 	}
		 	this.prodlg.updateProgInfo(-1,"正在抽取日志...");
		 	for(int i=0;i<threads.length;i++){
		 		threads[i].start();
		 	}
		 	//等待检查是否抽取完毕
		 	this.checkFinish(threads);
	}
	

	public void doRefresh() {
	} 
	
	/**
	 * Opens a titled pane for this resource and registers a Stat carrying the domain. doJVM,
	 * doOnLineUser, doClient and checkTimeSync later read the domain from the current Stat.
	 */
	public void setServiceResource(String domain, ServiceResource resource,IClientController controller) {
		//某台机器日志抽取
		String title = resource.getDisplayName() + "-"
				+ "日志抽取";
		title = StatContext.getInstance().getTitle(title);//判断是否已有相同标题，如果有，后边在加序号
		StatContext.getInstance().getWorkPane().insertText(null, title, false,controller.getIcon());
		Stat stat = new Stat();
		stat.setTitle(title);
		stat.setResource(resource);
		stat.setController(controller);
		stat.setHelpMsg(title);
		stat.setDomain(domain);
		StatContext.getInstance().refreshStat(stat);
	}
	
	/**
	 * Runs the configured existence query and returns true when it yields at least one row; a
	 * query error is printed and treated as absent, which leads callers to try creating the table.
	 */
	public boolean isTableExist(String tableName){
		LogDB db = this.getLogDB();
		String sql = LogDBCfg.getInstance().getTableExistSql(tableName);
		HashVO[] vos =null;
		try{
			vos=db.queryVOBySql(sql);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		if(vos.length > 0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Static helper returning LogDB.getLogDB(); every table check and DDL statement in this class
	 * goes through it.
	 */
	public static LogDB getLogDB(){
		return LogDB.getLogDB();
	}
	
	/**
	 * Returns null when there is nothing to compare (no servers, or just one) or when all clocks
	 * agree; otherwise returns a message naming the first server and the first one found to
	 * differ.
	 */
	private String checkTimeSync(ServiceResource[] resources){
		if(Toolkit.isEmpty(resources)||resources.length==1){
			return null;
		}
		RequestInfo info = new RequestInfo();
		String domainName = StatContext.getInstance().getCurStat().getDomain();
		Domain domain = ResourceManager.getInstance().getDomain(domainName);
		info.setDomain(domain);
		info.setMethodName("getCurTs");
		info.setServiceName("loganalyze");
		// Each remote time is shifted back by the time elapsed since this point, so all readings
		// are compared as if they were taken at the start.
		long begints = System.currentTimeMillis();
		long endts = 0;
		
		long lastResourceTs = 0;
		
		long curResourceTs = 0;
		
		for(int i=0;i<resources.length;i++){
			// On the second pass this stores the first server's adjusted time; lastResourceTs then
			// stays fixed, so each later server is compared with the first one rather than with
			// its neighbour.
			if(lastResourceTs==0 && curResourceTs > 0){
				lastResourceTs = curResourceTs;
			}
			Object res = URLCommuniatcor.remoteCall(info, resources[i].getRequestUrl());
			// The remote call's result is cast to Long as epoch milliseconds, both here and again
			// below.
			String resTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long)res));
			StatContext.getInstance().getWorkPane().appendTextCurIdx("host["+resources[i].getHost()+"] current time="+resTime);
			endts = System.currentTimeMillis();
		
			// For example, a first server answering 1,000,500 after 100 ms is adjusted to
			// 1,000,400; a second answering 1,025,000 at 300 ms total is adjusted to 1,024,700, so
			// the difference is 24,300 ms and the check fails.
			curResourceTs = ((Long)res).longValue() - (endts-begints);
		
			if(lastResourceTs!=0){
				long diff = Math.abs(curResourceTs-lastResourceTs);
				// More than 20000 ms apart fails; exactly 20000 passes.
				if(diff > 20000){//允许相差20秒
					return resources[0].getDisplayName()+" 和 "+ resources[i].getDisplayName()+" 服务器时间相差"+diff +"ms";
				}
			}
		}
		
		return null;
	}


}
