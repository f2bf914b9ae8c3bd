/*
 * Keeps at most one daemon Timer that builds reports on a fixed period, driven by the four
 * properties in the schedule file. getInstance creates the singleton and starts the saved
 * schedule, and saveConfig reschedules before it writes the file. On each tick all data sources
 * are read from BPRCentral, the file names of all their modules are collected, and a report with
 * mail sending is requested for each source.
 */
package nc.bpr.service;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nc.bpr.vo.BPRExecParaVO;
import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.IConfigConst;

/**
 * BPR调度：四个BPR_SCHEDULE_*参数存于conf/bprschedule.properties。启用(Y)时从首次运行时间起，每隔设定的
 * 小时数(可为小数)为每个数据源的全部模块生成报告，并发送到订阅邮箱
 */
public class BPRScheduleConfig {
	private static final String FILE = IConfigConst.CONF_DIR + "bprschedule.properties";

	/**
	 * Order matters: schedule reads enable, first run time, interval and mail addresses by index 0
	 * to 3.
	 */
	private static final String[] KEYS = { "BPR_SCHEDULE_ENABLE", "BPR_SCHEDULE_FIRST_RUN_TIME",
			"BPR_SCHEDULE_INTERVAL_HOURS", "BPR_SCHEDULE_EMAIL_ADDR" };

	private static BPRScheduleConfig m_inst = null;

	private Timer timer = null;

	/**
	 * 第一次取时按保存的配置开始调度
	 */
	public static synchronized BPRScheduleConfig getInstance() {
		// A saved config that fails to schedule is only printed; the instance is still returned,
		// with no timer.
		if (m_inst == null) {
			m_inst = new BPRScheduleConfig();
			try {
				m_inst.schedule(m_inst.getCurrBPRCfg());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_inst;
	}

	/**
	 * 当前配置，配置文件不存在时为null
	 */
	public HashVO getCurrBPRCfg() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(FILE)) {
			p.load(in);
		} catch (Exception e) {
			// Any read failure, not only a missing file, returns null, which schedule treats as
			// disabled.
			return null;
		}
		HashVO vo = new HashVO();
		// Absent keys become empty strings, so these four values are never null here.
		for (String key : KEYS)
			vo.setAttributeValue(key, p.getProperty(key, ""));
		return vo;
	}

	/**
	 * 按新配置调度并保存；时间或间隔不正确时不保存
	 */
	public void saveConfig(HashVO cfgVO) throws RemoteException {
		try {
			schedule(cfgVO);
			Properties p = new Properties();
			// Null values are stored as empty strings, matching what getCurrBPRCfg returns for
			// missing keys.
			for (String key : KEYS)
				p.setProperty(key, cfgVO.getStringValue(key) == null ? "" : cfgVO.getStringValue(key));
			try (OutputStream out = new FileOutputStream(FILE)) {
				p.store(out, "BPR schedule");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure surfaces as RemoteException carrying the cause's message; if only the
			// file write fails, the new schedule is already active.
			throw new RemoteException("BPR调度配置不正确：" + e.getMessage());
		}
	}

	/**
	 * Synchronized so that building the new timer and swapping out the old one do not interleave
	 * between callers.
	 */
	private synchronized void schedule(HashVO cfg) {
		Timer newTimer = null;
		// Anything other than exactly "Y", or a null config, disables: the old timer is cancelled
		// and nothing replaces it.
		if (cfg != null && "Y".equals(cfg.getStringValue(KEYS[0]))) {
			long first = BPRCreateReportThread.getMillis(cfg.getStringValue(KEYS[1]));
			// Hours may be fractional: 1.5 gives 5,400,000 ms. A period of zero or less makes the
			// scheduling fail with an exception.
			long period = (long) (Double.parseDouble(cfg.getStringValue(KEYS[2]).trim()) * 3600000);
			// Catch-up example: with the first run 10 h ago and a 4 h period, 10/4 = 2, plus 1
			// gives 3 periods, so the first run lands 2 h from now.
			long now = System.currentTimeMillis();
			// 首次时间已过时取其后最近的一次
			if (first < now)
				first += ((now - first) / period + 1) * period;
			final String mailAddrs = cfg.getStringValue(KEYS[3]);
			// A daemon thread, so the timer does not keep the JVM running.
			newTimer = new Timer("BPR-Schedule", true);
			newTimer.schedule(new TimerTask() {
				public void run() {
					createReports(mailAddrs);
				}
			}, new Date(first), period);
		}
		// The old timer is cancelled only after the new one is set up, so an exception earlier in
		// this method leaves the previous schedule running.
		if (timer != null)
			timer.cancel();
		timer = newTimer;
	}

	/**
	 * Runs on the timer thread; an exception skips the remaining data sources for this tick, but
	 * the timer keeps firing.
	 */
	private void createReports(String mailAddrs) {
		BPRCentral central = new BPRCentral();
		try {
			for (String dataSrc : central.getAllDataSrcName()) {
				// A set, so modules that share a configuration file are passed once.
				Set<String> files = new HashSet<String>();
				for (HashVO vo : central.getAllModules(dataSrc))
					files.add(vo.getStringValue("filename"));
				BPRExecParaVO paraVO = new BPRExecParaVO();
				paraVO.setDataSrcName(dataSrc);
				paraVO.setSelectXmlFileNameSet(files);
				paraVO.setSendMail(true);
				paraVO.setMailAddrs(mailAddrs);
				central.createBPRReport(paraVO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
