/*
 * Checks through TestEnv.call that an unknown service, an unknown method and an unknown server
 * each come back as a RemoteException whose message names the missing item.
 */
package nc.monitor.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.monitor.TestEnv;
import nc.monitor.Exception.RemoteException;

/**
 * The service center's dispatch, called through its HTTP endpoint as a client calls it.
 */
public class ServiceCenterTest {
	/**
	 * Parameter types for a call with one server-name argument.
	 */
	private static final Class<?>[] SERVER = { String.class };

	@BeforeAll
	static void start() throws Exception {
		TestEnv.startCenter();
	}

	@Test
	void failuresComeBackAsRemoteExceptions() {
		assertTrue(((RemoteException) TestEnv.call("nosuch", "x", null)).getMessage().contains("nosuch"));
		assertTrue(((RemoteException) TestEnv.call("processmonitor", "nosuch", null)).getMessage().contains("nosuch"));
		assertTrue(((RemoteException) TestEnv.call("processmonitor", "gc", SERVER, "nosuch")).getMessage().contains("nosuch"));
	}
}
