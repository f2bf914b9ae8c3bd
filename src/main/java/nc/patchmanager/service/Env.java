/*
 * Turns the NC home and patch repository server properties into absolute directory paths ending in
 * a separator. The script paths and the temp directory are built from them once, when the class
 * loads.
 */
package nc.patchmanager.service;

import java.io.File;

import nc.monitor.service.center.ServerEnv;

/**
 * 补丁管理的环境：NC home（参数NC_HOME）和其中的脚本（不带扩展名，按操作系统加.bat或.sh）、补丁仓库目录
 * （参数PATCH_REPOSITORY）、调用脚本的临时目录。目录都以分隔符结尾
 */
public class Env {
	public static final String NC_HOME = dir(ServerEnv.getInstance().getProperty("NC_HOME"));

	public static final String REPOSITORY = dir(ServerEnv.getInstance().getProperty("PATCH_REPOSITORY"));

	public static final String PATCH_TEMP_DIR = dir("logs/patch/temp");

	/**
	 * Static finals initialize in textual order, so NC_HOME must stay above these paths; with
	 * NC_HOME /opt/nc/ the result is /opt/nc/bin/deploy.
	 */
	public static final String NC_DEPLOY_PATCH = NC_HOME + "bin/deploy";

	public static final String NC_LOGIN_PATCH = NC_HOME + "bin/genloginjar";

	public static final String NC_STOP = NC_HOME + "bin/stop";

	public static final String NC_STARTUP = NC_HOME + "bin/startup";

	/**
	 * Relative paths resolve against the working directory, so logs/patch/temp depends on where
	 * the process was started.
	 */
	private static String dir(String path) {
		return new File(path).getAbsolutePath() + File.separator;
	}
}
