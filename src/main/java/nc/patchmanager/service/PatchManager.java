/*
 * Exposes patch management for a monitoring node: uploading, applying, rolling back, deleting and
 * querying patches through RespositoryManager and PatchHandler, plus running deploy, login-jar and
 * restart scripts here and on remote nodes. Mutating operations take one class-wide try-lock and
 * release it in finally, so a concurrent second operation fails at once with SYNC_ERROR_MSG. A
 * script run goes createBat, then execCmd, then callBatch polls for a flag file and returns the
 * script's log as bytes. startServer loads settings through refreshEnv and, on the service center
 * only, starts the version-compare and patch-file threads that stopServer flags to stop.
 */
package nc.patchmanager.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.stream.Stream;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.center.IServer;
import nc.monitor.service.center.ServerEnv;
import nc.monitor.service.center.ServiceDesc;
import nc.monitor.service.center.ServiceHolder;
import nc.monitor.service.center.ServiceRegister;
import nc.monitor.service.center.ServiceResource;
import nc.monitor.service.loganalyze.Filter;
import nc.monitor.service.loganalyze.LogXmlFormater;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.servlet.RequestInfo;
import nc.monitor.servlet.URLCommuniatcor;

public class PatchManager implements IServer {

  /**
   * Message for a caller that loses the try-lock: another patch management operation is running,
   * try again later.
   */
  private static final String SYNC_ERROR_MSG = "其它补丁管理操作正在执行,请稍后";

  /**
   * Set by getServerResouce each time it runs on the service center; stays null on other nodes.
   */
  public static ServiceResource resource = null;
  private static Logger logger = null;
  /**
   * True while no locked operation runs; read and written only through the static synchronized
   * lock methods, so the class monitor guards it.
   */
  private static boolean lockFree = true;
  /**
   * Milliseconds, filled by refreshEnv; with the default of 3600 seconds it is 3,600,000.
   */
  public static long scriptTimeout;
  

  @Override
  public ServiceResource[] getServerResouce(ServiceDesc serviceDesc) {
    // Only the service center advertises a resource; other nodes return null rather than an empty
    // array.
    if (!ServerEnv.getInstance().isServiceCenter()) {
      return null;
    }

    resource = new ServiceResource();
    resource.setDisplayName(ServerEnv.getHostName());
    resource.setHost(ServerEnv.getLocalAddr());
    resource.setPort(ServerEnv.getInstance().getLocalSocket().getPort());
    resource.setRequestUrl(ServerEnv.getInstance().getLocalUrl());
    resource.setServiceName(serviceDesc.getServiceName());
    resource.setServiceDesc(serviceDesc);
    return new ServiceResource[] { resource };
  }

  @Override
  public void refreshEnv() {
    // The property is in minutes and is turned into milliseconds: the default 60 gives 60 * 60 *
    // 1000 = 3,600,000.
    CodeVersionCompare.sleepInterval =
        Long.parseLong(ServerEnv.getInstance().getProp().getProperty("VERSION_COMPARE_INTERVAL", "60")) * 60 * 1000;

    PatchHandler.applyNeedServerDown =
        Boolean.parseBoolean(ServerEnv.getInstance().getProp().getProperty("APPLYPATCH_NEED_SERVERDOWN", "false"));

    // Seconds that callBatch waits for a script to finish, "3600" by default.
    scriptTimeout = Long.parseLong(ServerEnv.getInstance().getProp().getProperty("PATCH_SCRIPT_TIMEOUT", "3600")) * 1000;
  }

  @Override
  public void startServer() {
    // Settings are loaded before the service-center check, so script timeouts and the apply
    // setting are set on every node, not just the center.
    refreshEnv();
    if (!ServerEnv.getInstance().isServiceCenter()) {
      return;
    }

    CodeVersionCompare.setRun(true);
    new CodeVersionCompare().start();

    PatchInfoFileProcess.setRun(true);
    new PatchInfoFileProcess("PatchFileProc").start();
  }

  @Override
  public void stopServer() {
    // Only clears the run flags; the threads are expected to see the flag and finish on their own,
    // and nothing here waits for them.
    CodeVersionCompare.setRun(false);
    PatchInfoFileProcess.setRun(false);
  }

  public boolean upload(FileVO patch) throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    // The catch only rethrows; the finally is what matters, releasing the lock on success and on
    // failure alike.
    try {
      return RespositoryManager.getInstance().upload(patch);
    } catch (RemoteException e) {
      throw e;
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  public FileVO downdload(String id, String filepath) {
    return RespositoryManager.getInstance().downdload(id, filepath);
  }

  public boolean delPatch(String id, String filepath) throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      return RespositoryManager.getInstance().delPatch(id, filepath);
    } catch (RemoteException e) {
      throw e;
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  public HashVO[] queryPatchInfo(Filter[] filters) {
    return RespositoryManager.getInstance().queryPatch(filters);
  }

  /**
   * Any exception from the query, not just RemoteException, is printed and replaced by a generic
   * error about querying patch records.
   */
  public HashVO[] queryPatchByCount(Filter[] filters, int count) throws RemoteException {
    try {
      return RespositoryManager.getInstance().queryPatch(filters, count);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RemoteException("查询补丁记录出错");
    }
  }

  public boolean applyPatch(String id, String filepath) throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      return PatchHandler.getInstance().applyPatch(id, filepath);
    } catch (RemoteException e) {
      throw e;
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  /**
   * Unlike the id-based overload, this one runs without taking the operation lock.
   */
  public void applyPatch(FileVO patch) throws RemoteException {
    PatchHandler.getInstance().applyPatch(patch);
  }

  public String rollback(String id, String fileName) throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      return PatchHandler.getInstance().rollback(id, fileName);
    } catch (RemoteException e) {
      throw e;
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  /**
   * Runs without the operation lock, unlike rollback(id, fileName).
   */
  public void rollback(List<String> patchFiles, FileVO backup) throws RemoteException {
    PatchHandler.getInstance().rollback(patchFiles, backup);
  }

  public HashVO[] queryOperLog(String beginTime, String endTime) {
    return RespositoryManager.getInstance().queryOperLog(beginTime, endTime);
  }

  /**
   * Launches the script that createBat wrote and returns without waiting for it; callBatch does
   * the waiting through the flag file.
   */
  private void execCmd() {
    try {
      String command = null;
      // OS type 0 is Windows
      if (MonitorEnv.getInstance().getOStype() == 0) {
        // "start /D" runs the batch with the temp directory as its working directory in a separate
        // window.
        command = "cmd /c start /D \"" + getCanonicalPath(Env.PATCH_TEMP_DIR) + "\" callforpatch.bat";
        Runtime.getRuntime().exec(command);
      } else {
        command = getCanonicalPath(Env.PATCH_TEMP_DIR) + "/callforpatch.sh";
        // The script is made executable and then run through sh; both are separate processes that
        // exec does not wait on.
        Runtime.getRuntime().exec("chmod 755 " + command);
        Runtime.getRuntime().exec("sh " + command);
      }
      // The command is logged after launching, so a failed exec skips the log entry and only
      // prints the stack trace.
      log(command);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deploys locally first, then, except on a WAS server, asks each remote node to run its own
   * deploy.
   */
  public Object[] deployAll() throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      // This is the log bytes from callBatch; a script timeout thrown there ends up as the generic
      // deployment error below.
      Object result = deploy();
      if (!MonitorEnv.getInstance().isWasServer()) {
        Object[] result1 = callRemoteNodes("deploy", new Class<?>[] {}, new Object[] {});
        // With two remote hosts the result is three entries: the local log at index 0, then each
        // remote result in the order getRemoteHost lists them. A null or empty remote result
        // leaves just the local one.
        if (!Toolkit.isEmpty(result1)) {
          Object[] results = new Object[result1.length + 1];
          results[0] = result;
          for (int i = 0; i < result1.length; i++) {
            results[i + 1] = result1[i];
          }
          return results;
        }
      }
      return new Object[] { result };
    } catch (Exception e) {
      throw new RemoteException("部署发生错误");
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  /**
   * Same shape as deployAll, but the remote nodes are called even on a WAS server.
   */
  public Object[] genLoginJarAll() throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      Object result1 = genLoginJar();
      Object[] result2 = callRemoteNodes("genLoginJar", new Class<?>[] {}, new Object[] {});
      if (!Toolkit.isEmpty(result2)) {
        Object[] results = new Object[result2.length + 1];
        results[0] = result1;
        for (int i = 0; i < result2.length; i++) {
          results[i + 1] = result2[i];
        }
        return results;
      }
      return new Object[] { result1 };
    } catch (Exception e) {
      throw new RemoteException("生成ncLogin.jar发生错误");
    }finally {
      releasePatchManagerOperaLock();
    }
  }

  public boolean restartAll() throws RemoteException {
    if (!getPatchManagerOperaLock()) {
      throw new RemoteException(SYNC_ERROR_MSG);
    }
    try {
      // This refusal is caught by the catch below, so the caller sees the generic restart error,
      // not this message.
      if (MonitorEnv.getInstance().isWasServer()) {
        throw new RemoteException("cann't restart was server!");
      }
      restart();
      // Remote restarts are fired after the local restart is launched; their results are ignored
      // and true is returned once all calls return.
      callRemoteNodes("restart", new Class<?>[] {}, new Object[] {});
    } catch (Exception e) {
      throw new RemoteException("重启发生错误");
    }finally {
      releasePatchManagerOperaLock();
    }
    return true;
  }

  /**
   * Called directly by deployAll and, through remote calls, on other nodes; it takes no lock
   * itself, so the caller's lock covers it.
   */
  public Object deploy() {
    return callBatch(new String[] { Env.NC_DEPLOY_PATCH });
  }

  public Object genLoginJar() {
    return callBatch(new String[] { Env.NC_LOGIN_PATCH });
  }

  public void restart() {
    // No log redirection on Windows and no flag file, so nothing waits for the stop and start
    // scripts to finish.
    createBat(new String[] { Env.NC_STOP, Env.NC_STARTUP }, false, false);
    execCmd();
  }

  /**
   * Each entry is a script path without extension; createBat adds ".bat" or ".sh" to suit the OS.
   */
  public byte[] callBatch(String[] batFiles) {
    if (!new File(Env.PATCH_TEMP_DIR).exists()) {
      new File(Env.PATCH_TEMP_DIR).mkdirs();
    }
    String tmpFlag = getCanonicalPath(Env.PATCH_TEMP_DIR + "callforpatchflag.tmp");
    String callforpatchLog = getCanonicalPath(Env.PATCH_TEMP_DIR + "callforpatch.log");

    // Old flag and log files are removed first, so the poll cannot see the previous run's flag and
    // the returned log holds only this run.
    if (new File(tmpFlag).exists()) {
      new File(tmpFlag).delete();
    }
    if (new File(callforpatchLog).exists()) {
      new File(callforpatchLog).delete();
    }

    createBat(batFiles, true, true);
    execCmd();

    // Waits only for the flag file that the generated script writes as its last line. It polls
    // every 5 seconds, and an interrupt is swallowed so waiting goes on. A script that has not
    // written it within scriptTimeout fails the call, so the operation lock is released.
    long end = System.currentTimeMillis() + scriptTimeout;
    do {
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("脚本" + scriptTimeout / 1000 + "秒内没有结束");
      }
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {}
    } while (!new File(tmpFlag).exists());

    // The flag and the generated script are removed once the run is seen to finish; the log stays
    // in place and is read back.
    new File(tmpFlag).delete();
    if (MonitorEnv.getInstance().getOStype() == 0) {
      new File(Env.PATCH_TEMP_DIR + "callforpatch.bat").delete();
    } else {
      new File(Env.PATCH_TEMP_DIR + "callforpatch.sh").delete();
    }

    return Toolkit.getFileBytes(callforpatchLog);
  }

  /**
   * Writes callforpatch.bat or callforpatch.sh into the temp directory, one line per script in
   * order, then an optional line that creates the flag file callBatch polls for.
   */
  public void createBat(String[] batFiles, boolean toLog, boolean finishFlag) {
    if (!new File(Env.PATCH_TEMP_DIR).exists()) {
      new File(Env.PATCH_TEMP_DIR).mkdirs();
    }

    String tmpFlag = getCanonicalPath(Env.PATCH_TEMP_DIR + "callforpatchflag.tmp");

    String callforpatchLog = getCanonicalPath(Env.PATCH_TEMP_DIR + "callforpatch.log");

    String newBat = getCanonicalPath(Env.PATCH_TEMP_DIR + "callforpatch");

    StringBuffer sb = new StringBuffer();
    if (MonitorEnv.getInstance().getOStype() == 0) {
      newBat = newBat + ".bat";
      if (new File(newBat).exists()) {
        new File(newBat).delete();
      }

      sb.append("@echo on");
      sb.append(System.getProperty("line.separator"));

      sb.append("set JAVA_HOME=");
      sb.append(System.getProperty("line.separator"));

      for (String batFile : batFiles) {
        batFile = getCanonicalPath(batFile);
        sb.append("call \"" + batFile + ".bat\"");
        // toLog only changes the Windows script; the Unix branch below always appends the
        // redirection to the log.
        if (toLog) {
          sb.append(" >> " + callforpatchLog);
        }
        sb.append(System.getProperty("line.separator"));
      }

      sb.append(System.getProperty("line.separator"));
      if (finishFlag) {
        sb.append("set flag = \"finish\"");
        sb.append(System.getProperty("line.separator"));
        sb.append("set flag > " + tmpFlag);
        sb.append(System.getProperty("line.separator"));
      }
      Toolkit.writeFile(newBat, sb.toString().getBytes());
    } else {
      newBat = newBat + ".sh";
      if (new File(newBat).exists()) {
        new File(newBat).delete();
      }

      // JAVA_HOME is set to this JVM's home, canonicalized when possible; if canonicalizing fails
      // the raw value is kept.
      String javaHome = System.getProperty("java.home", "");
      if (!Toolkit.isEmpty(javaHome)) {
        File jhf = new File(javaHome);
        try {
          javaHome = jhf.getCanonicalPath();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      sb.append("JAVA_HOME=" + javaHome);
      sb.append(System.getProperty("line.separator"));

      for (String batFile : batFiles) {
        batFile = getCanonicalPath(batFile);
        sb.append(batFile + ".sh >> " + callforpatchLog);
        sb.append(System.getProperty("line.separator"));
      }

      sb.append(System.getProperty("line.separator"));
      // touch makes the empty flag file whose existence ends callBatch's poll.
      if (finishFlag) {
        sb.append("touch " + tmpFlag);
        sb.append(System.getProperty("line.separator"));
      }
      Toolkit.writeFile(newBat, sb.toString().getBytes());
    }
  }

  /**
   * Falls back to the path as given when canonicalizing fails, so callers always get a usable
   * string.
   */
  private String getCanonicalPath(String path) {
    String str = path;
    try {
      str = new File(path).getCanonicalPath();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return str;
  }

  public String compareVersion() {
    return new CodeVersionCompare().compareVersion();
  }

  public Map<String, String> getDigest() {
    return CodeVersionCompare.getDigest();
  }

  /**
   * NC home下文件名与name相符（可用*）的文件：相对NC home的路径、大小（字节）和修改时间
   */
  public HashVO[] findFile(String name) throws IOException {
    // The glob is matched against the file name only, so "*.jar" finds jars at any depth. A match
    // at modules/a/x.jar under home is reported as "modules/a/x.jar", with '/' on every OS, in
    // sorted path order.
    Path home = Paths.get(Env.NC_HOME);
    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
    List<HashVO> vos = new ArrayList<HashVO>();
    try (Stream<Path> files = Files.find(home, Integer.MAX_VALUE,
        (p, attrs) -> attrs.isRegularFile() && matcher.matches(p.getFileName()))) {
      for (Path p : (Iterable<Path>) files.sorted()::iterator) {
        HashVO vo = new HashVO();
        vo.setAttributeValue("path", home.relativize(p).toString().replace(File.separatorChar, '/'));
        vo.setAttributeValue("size", Files.size(p));
        vo.setAttributeValue("modified",
            new SimpleDateFormat(Toolkit.TIME_FORMAT).format(Files.getLastModifiedTime(p).toMillis()));
        vos.add(vo);
      }
    }
    return vos.toArray(new HashVO[vos.size()]);
  }

  /**
   * NC home中的文件，path相对NC home；文件不存在或不在NC home下时拒绝
   */
  public FileVO downloadFile(String path) throws IOException, RemoteException {
    // Both paths are normalized before comparing, so ".." segments are resolved first: "../x"
    // resolves outside home, fails startsWith and is refused.
    Path home = Paths.get(Env.NC_HOME).normalize(), file = home.resolve(path).normalize();
    if (!file.startsWith(home))
      throw new RemoteException("文件不在NC home下：" + path);
    if (!Files.isRegularFile(file))
      throw new RemoteException("文件不存在：" + path);
    // The whole file is read into memory and returned under its bare name, without directories.
    return new FileVO(file.getFileName().toString(), Files.readAllBytes(file));
  }

  /**
   * Static synchronized, so it holds the same class monitor as the lock methods; while remote
   * calls run, other threads trying to get or release the lock wait instead of getting false.
   */
  public synchronized static Object[] callRemoteNodes(String method, Class<?>[] paramTypes, Object[] params) {
    Object[] results = null;
    ServiceRegister sg = (ServiceRegister) ServiceHolder.getInstance().getServer("serviceregister");
    if (!Toolkit.isEmpty(sg)) {
      String[] remotes = sg.getRemoteHost();
      if (!Toolkit.isEmpty(remotes)) {
        results = new Object[remotes.length];
        for (int i = 0; i < remotes.length; i++) {
          results[i] = callRemoteNode(remotes[i], method, paramTypes, params);
        }
      }
      // Returns null when the register service is missing or lists no remote hosts; callers check
      // with Toolkit.isEmpty.
      return results;
    }
    return results;
  }

  public synchronized static Object callRemoteNode(String remote, String method, Class<?>[] paramTypes, Object[] params) {
    RequestInfo request = new RequestInfo();
    request.setMethodName(method);
    request.setServiceName("patchmanager");
    request.setParametertypes(paramTypes);
    request.setParameter(params);
    request.setServer2Server(true);
    // Every node is called on its "/remotecall" endpoint with service "patchmanager", marked as a
    // server-to-server call.
    String url = "http://" + remote + "/remotecall";

    return URLCommuniatcor.remoteCall(request, url);
  }

  public static Logger getLogger() {
    try {
      // The directories are relative to the process's working directory and are checked on every
      // call, not just the first.
      if (!new File("./logs").exists()) {
        new File("./logs").mkdir();
      }
      if (!new File("./logs/patch").exists()) {
        new File("./logs/patch").mkdir();
      }
      if (logger == null) {
        logger = Logger.getLogger("remotecall");
        Handler[] handler = logger.getHandlers();
        if (handler != null) {
          for (int i = 0; i < handler.length; i++) {
            logger.removeHandler(handler[i]);
          }
        }
        // Appends to patch.log, rolling over across two files of about 2,048,000 bytes each.
        FileHandler fh1 = new FileHandler("./logs/patch/patch.log", 2048000, 2, true);
        fh1.setFormatter(new LogXmlFormater());
        logger.addHandler(fh1);
        // The logger name has no dots, so its parent is the root logger, and removing its handlers
        // affects every logger that relied on them.
        Handler[] h = logger.getParent().getHandlers();
        for (int i = 0; i < h.length; i++) {
          logger.getParent().removeHandler(h[i]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return logger;
  }

  public static void log(String msg) {
    HashVO vo = new HashVO();
    // Each entry records the current time and the message, formatted through HashVO.toString0.
    vo.setAttributeValue("ts", Toolkit.getCurTime());
    vo.setAttributeValue("operation", msg);
    getLogger().info(vo.toString0());
  }

  public static void main(String[] args) {
    byte[] content = Toolkit.getFileBytes("d:/a.log");
    String str = new String(content);
    System.out.println(str);
  }
  
  /**
   * Non-blocking try-acquire. A second caller gets false at once instead of waiting, and callers
   * turn that into SYNC_ERROR_MSG.
   */
  public static synchronized boolean getPatchManagerOperaLock() {
    if (lockFree) {
      setLockFree(false);
      //资源被正确获取
      return true;
    } else {
      //资源锁定状态
      return false;
    }
  }
  
  /**
   * Sets the flag without checking who holds the lock; each locked method calls this only from its
   * finally block, after a successful acquire.
   */
  public static synchronized void releasePatchManagerOperaLock() {
    setLockFree(true);
  }
  
  private static void setLockFree(boolean free) {
    lockFree = free;
  }
  
}
