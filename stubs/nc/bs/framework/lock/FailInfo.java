package nc.bs.framework.lock;

import java.io.Serializable;

/**
 * Stand-in for the NC middleware's record of one failed pk-lock request: which server asked, on
 * which data source, when, who holds the lock, who wanted it and the locked key.
 */
public class FailInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String callServer;
	private String ds;
	private long ts;
	private String holdUser;
	private String requireUser;
	private String lock;

	public FailInfo(String callServer, String ds, long ts, String holdUser, String requireUser,
			String lock) {
		this.callServer = callServer;
		this.ds = ds;
		this.ts = ts;
		this.holdUser = holdUser;
		this.requireUser = requireUser;
		this.lock = lock;
	}

	public String getCallServer() {
		return callServer;
	}

	public String getDs() {
		return ds;
	}

	public long getTs() {
		return ts;
	}

	public String getHoldUser() {
		return holdUser;
	}

	public String getRequireUser() {
		return requireUser;
	}

	public String getLock() {
		return lock;
	}
}
