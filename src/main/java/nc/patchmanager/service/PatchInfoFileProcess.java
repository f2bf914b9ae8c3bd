/*
 * Daemon thread that writes repository changes to the info file once a second while the static run
 * flag is set.
 */
package nc.patchmanager.service;

/**
 * 补丁信息文件的处理：每秒把补丁仓库中变化了的补丁记录写入补丁信息文件
 */
public class PatchInfoFileProcess extends Thread {
	private static volatile boolean run = false;

	public PatchInfoFileProcess(String threadName) {
		super(threadName);
		setDaemon(true);
	}

	public static void setRun(boolean b) {
		run = b;
	}

	@Override
	public void run() {
		// run starts false, so setRun(true) must come before start or the loop exits at once;
		// clearing the flag stops the thread after its current pass.
		while (run) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			RespositoryManager.getInstance().save();
		}
	}
}
