/*
 * Parameters handed to BPRCentral.createBPRReport by the delayed thread and by the scheduler;
 * BPRReportBuilder.createReport sets reportURL on this same instance and returns it.
 */
package nc.bpr.vo;

import java.io.Serializable;
import java.util.Set;

/**
 * 生成BPR报告的参数：数据源、所选模块的配置文件名、执行时间(yyyy-MM-dd HH:mm)、邮件，以及生成后的报告地址
 */
public class BPRExecParaVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataSrcName;
	/**
	 * The scheduler supplies a HashSet, so the order of the file names is not kept.
	 */
	private Set<String> xmlFileNames;
	/**
	 * Parsed by BPRCreateReportThread.getMillis, which takes either minutes only or minutes with
	 * seconds.
	 */
	private String execTime;
	private boolean execImmediate;
	private boolean sendMail;
	/** 收件地址，以";"分隔 */
	private String mailAddrs;
	private String reportURL;
	/** NC产品版本，如6.5 */
	private String version;

	public String getDataSrcName() {
		return dataSrcName;
	}

	public void setDataSrcName(String dataSrcName) {
		this.dataSrcName = dataSrcName;
	}

	/**
	 * Keeps the caller's set itself, so later changes to that set are seen here.
	 */
	public void setSelectXmlFileNameSet(Set<String> xmlFileNames) {
		this.xmlFileNames = xmlFileNames;
	}

	public Set<String> getSelectXmlFileNameSet() {
		return xmlFileNames;
	}

	public String getExecTime() {
		return execTime;
	}

	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}

	public boolean isExecImmediate() {
		return execImmediate;
	}

	public void setExecImmediate(boolean execImmediate) {
		this.execImmediate = execImmediate;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public void setSendMail(boolean sendMail) {
		this.sendMail = sendMail;
	}

	public String getMailAddrs() {
		return mailAddrs;
	}

	public void setMailAddrs(String mailAddrs) {
		this.mailAddrs = mailAddrs;
	}

	public String getReportURL() {
		return reportURL;
	}

	public void setReportURL(String reportURL) {
		this.reportURL = reportURL;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
