package nc.monitor.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nc.bs.framework.lock.FailInfo;
import nc.bs.framework.mx.thread.RequestEntry;
import nc.bs.framework.mx.thread.ThreadEntry;
import nc.monitor.TestEnv;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.service.message.MessageEntry;
import nc.monitor.service.message.MsgSender;
import nc.monitor.service.process.MwServerInfo;

/**
 * The service center's jobs, called through its HTTP endpoint as a client calls them.
 */
public class ServiceCenterTest {
	private static final Class<?>[] SERVER = { String.class };

	@BeforeAll
	static void start() throws Exception {
		TestEnv.startCenter();
	}

	private static Object mw(String method, String server, String cmd) {
		RequestEntry entry = new RequestEntry();
		entry.setCmd(cmd);
		return server == null ? TestEnv.call("mwmonitor", method, new Class[] { RequestEntry.class }, entry)
				: TestEnv.call("mwmonitor", method, new Class[] { String.class, RequestEntry.class }, server, entry);
	}

	private static ThreadEntry find(ThreadEntry[] entries, String thread) {
		for (ThreadEntry e : entries)
			if (e.getThreadName().equals(thread))
				return e;
		return null;
	}

	@Test
	void mwmonitorListsRequestThreadsOfOneServerAndAll() throws Exception {
		String thread = TestEnv.nc("srv1", "/request?user=u1&addr=10.0.0.9&method=IQuery.find&sql=select+1&count=2&ms=50&hold=3000");
		Thread.sleep(300);
		ThreadEntry e = find((ThreadEntry[]) mw("mwCall", "srv1", "QUERY"), thread);
		assertEquals("u1", e.getRemoteUser());
		assertEquals("IQuery.find", e.getRemoteCallMethod());
		assertEquals(2, e.getSqlHistory().getCountOfSql());
		assertTrue(e.getStackTrace().contains("sleep"));
		assertTrue(Arrays.stream((ThreadEntry[]) mw("mwCall", "srv1", "QUERY")).anyMatch(ThreadEntry::isService));
		assertFalse(Arrays.stream((ThreadEntry[]) mw("mwCallWeb", "srv1", "QUERY")).anyMatch(ThreadEntry::isService));
		assertEquals(2, ((ArrayList<?>) mw("mwCall", "ALL", "QUERY")).size());
		assertNotNull(find((ThreadEntry[]) mw("masterCall", null, "QUERY"), thread));
		assertNull(mw("mwCall", "srv3", "QUERY"));
	}

	@Test
	void periodicCheckStoresAnAlertWithItsSnapshot() throws Exception {
		String thread = TestEnv.nc("srv2", "/request?user=u2&method=ISlow.run&hold=6000");
		MessageEntry found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(100);
			for (MessageEntry m : MsgSender.getMessages())
				if (m.getMsg().contains("srv2 " + thread + " "))
					found = m;
		}
		assertNotNull(found);
		assertEquals("srv2", found.getMsgResource().getDisplayName());
		HashVO[] snapshot = (HashVO[]) found.getSnapshot();
		assertTrue(Arrays.stream(snapshot).anyMatch(vo -> vo.getStringValue("msg").contains(thread)));
	}

	@Test
	void pklockListsAndReleasesLockFailuresAtTheMaster() throws Exception {
		TestEnv.nc("srv1", "/lock?user=h1&lock=pk9");
		assertEquals("held by h1", TestEnv.nc("srv1", "/lock?user=r1&lock=pk9"));
		FailInfo[] failures = (FailInfo[]) TestEnv.call("pklock", "listlock", null);
		assertEquals("h1", failures[failures.length - 1].getHoldUser());
		assertEquals("r1", failures[failures.length - 1].getRequireUser());
		TestEnv.call("pklock", "releaselock", SERVER, "r1;design");
		for (FailInfo f : (FailInfo[]) TestEnv.call("pklock", "listlock", null))
			assertNotEquals("r1", f.getRequireUser());
		assertEquals("locked", TestEnv.nc("srv1", "/lock?user=r1&lock=pk9"));
	}

	@Test
	void processmonitorReportsServersAndRunsTheirCommands() throws Exception {
		MwServerInfo[] infos = (MwServerInfo[]) TestEnv.call("processmonitor", "queryServerInfo", null);
		assertEquals("srv1", infos[0].getServerName());
		assertTrue(infos[0].isMaster());
		assertEquals(1, infos[0].getStatus());
		assertTrue(Double.parseDouble(infos[1].getJvmmax()) > 0);
		assertEquals(0, infos[2].getStatus());
		assertTrue(new File((String) TestEnv.call("processmonitor", "dumpThreads", SERVER, "srv1")).length() > 0);
		assertTrue(new File((String) TestEnv.call("processmonitor", "generateHeapDump", SERVER, "srv1")).length() > 0);
		assertTrue(new File((String) TestEnv.call("processmonitor", "snapshot", SERVER, "srv1")).length() > 0);
		assertTrue(((String) TestEnv.call("processmonitor", "gc", SERVER, "srv2")).startsWith("gc:"));
		assertTrue(((String) TestEnv.call("processmonitor", "showJvm", SERVER, "srv2")).contains("max="));
		assertTrue(((String) TestEnv.call("processmonitor", "showServerDetail", SERVER, "srv2")).contains("server=srv2"));
		assertNotNull(TestEnv.call("processmonitor", "getJDBCPool", SERVER, "srv2"));
		Class<?>[] two = { String.class, String.class };
		TestEnv.call("processmonitor", "setSqlBufferSize", two, "srv2", "20");
		assertEquals(20, TestEnv.call("processmonitor", "getSqlBufferSize", SERVER, "srv2"));
		assertTrue(TestEnv.call("processmonitor", "setSqlBufferSize", two, "srv2", "x") instanceof RemoteException);
		TestEnv.call("processmonitor", "scheduleRestart", two, "srv2", "23:59$7");
		infos = (MwServerInfo[]) TestEnv.call("processmonitor", "queryServerInfo", null);
		assertEquals("23:59", infos[1].getScheduleTime());
		assertEquals("7", infos[1].getScheduleDays());
		assertTrue(TestEnv.call("processmonitor", "gc", SERVER, "srv3") instanceof RemoteException);
	}

	@Test
	void processmonitorStartsRestartsAndStopsAServer() throws Exception {
		TestEnv.call("processmonitor", "startup", SERVER, "srv3");
		assertEquals(1, status("srv3"));
		TestEnv.call("processmonitor", "restart", SERVER, "srv3");
		MwServerInfo srv3 = ((MwServerInfo[]) TestEnv.call("processmonitor", "queryServerInfo", null))[2];
		assertEquals(1, srv3.getStatus());
		assertEquals(1, srv3.getRestartTimes());
		TestEnv.call("processmonitor", "shutdown", SERVER, "srv3");
		assertEquals(0, status("srv3"));
	}

	private static int status(String server) {
		for (MwServerInfo i : (MwServerInfo[]) TestEnv.call("processmonitor", "queryServerInfo", null))
			if (i.getServerName().equals(server))
				return i.getStatus();
		return -1;
	}

	@Test
	void failuresComeBackAsRemoteExceptions() {
		assertTrue(((RemoteException) TestEnv.call("nosuch", "x", null)).getMessage().contains("nosuch"));
		assertTrue(((RemoteException) TestEnv.call("processmonitor", "nosuch", null)).getMessage().contains("nosuch"));
		assertTrue(((RemoteException) TestEnv.call("processmonitor", "gc", SERVER, "nosuch")).getMessage().contains("nosuch"));
		assertTrue(TestEnv.call("processmonitor", "gc", new Class[] { Integer.class }, 1) instanceof RemoteException);
	}
}
