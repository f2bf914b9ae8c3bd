/*
 * Worker thread that sleeps until the requested time, then passes the same parameters to
 * BPRCentral.createBPRReport; any failure, including a bad time, is only printed.
 */
package nc.bpr.service;

import nc.bpr.vo.BPRExecParaVO;
import nc.vo.pub.lang.UFDateTime;

/**
 * 定时生成报告：等到执行时间再生成(时间已过则立即生成)，生成、发送邮件和记录都同立即执行
 */
public class BPRCreateReportThread extends Thread {
	private BPRExecParaVO paraVO;

	public BPRCreateReportThread(String name, BPRExecParaVO paraVO) {
		super(name);
		this.paraVO = paraVO;
	}

	public void run() {
		try {
			// A past or current execution time gives a wait of zero or less, so the report starts
			// at once.
			long wait = getMillis(paraVO.getExecTime()) - System.currentTimeMillis();
			if (wait > 0)
				sleep(wait);
			new BPRCentral().createBPRReport(paraVO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 时间yyyy-MM-dd HH:mm(也可带:ss)的毫秒数，格式不符时抛出IllegalArgumentException
	 */
	static long getMillis(String time) {
		// A trimmed 16-character value, minutes only, gets ":00" so it parses with zero seconds;
		// any other input, null included, is passed on unchanged.
		UFDateTime t = new UFDateTime(time != null && time.trim().length() == 16 ? time.trim() + ":00" : time);
		// An empty string form is taken as a failed parse.
		if (t.toString().length() == 0)
			throw new IllegalArgumentException("时间格式应为yyyy-MM-dd HH:mm：" + time);
		return t.getMillis();
	}
}
