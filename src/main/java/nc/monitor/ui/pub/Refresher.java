/*
 * A daemon thread that sleeps interval seconds and then calls the handler's doRefresh on this
 * thread, repeating until setRun(false); setRun(true) must come before start or the loop ends at
 * once.
 */
package nc.monitor.ui.pub;

/**
 * 定时刷新：运行时每隔interval秒调用一次事件响应类的doRefresh
 */
public class Refresher extends Thread {
	private DefaultEventHandler handler;

	private volatile int interval = 5;

	private volatile boolean run = false;

	public Refresher(DefaultEventHandler handler) {
		super("Refresher");
		this.handler = handler;
		setDaemon(true);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	public void run() {
		while (run) {
			try {
				Thread.sleep(interval * 1000L);
				// The flag is checked again after the sleep so a stop during it skips one last
				// refresh; any Throwable is printed and the loop goes on.
				if (run)
					handler.doRefresh();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
