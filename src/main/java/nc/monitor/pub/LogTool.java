/*
 * Gives each dir and name pair a Logger with a single appending UTF-8 file handler and no parent
 * handlers, so messages go only to that file as bare lines.
 */
package nc.monitor.pub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 记录文件：logs/&lt;dir&gt;/&lt;fileBase&gt;.log，追加写入，每条消息一行（无时间等前缀）
 */
public class LogTool {
	/** 日志对象只被弱引用，回收后再建时原文件仍被锁住，会写到另一个文件(.1, .2...)，所以留住 */
	private static final List<Logger> loggers = new ArrayList<Logger>();

	public static synchronized Logger createLogger(String dir, String name, String fileBase) {
		Logger logger = Logger.getLogger(dir + "." + name);
		// A logger that already has a file handler is returned as it is, so repeat calls do not
		// open the file again; the fileBase of later calls is then ignored.
		for (Handler h : logger.getHandlers())
			if (h instanceof FileHandler)
				return logger;
		try {
			new File("./logs/" + dir).mkdirs();
			FileHandler handler = new FileHandler("./logs/" + dir + "/" + fileBase + ".log", true);
			handler.setEncoding("UTF-8");
			handler.setFormatter(new Formatter() {
				public String format(LogRecord record) {
					return record.getMessage() + System.lineSeparator();
				}
			});
			logger.addHandler(handler);
			loggers.add(logger);
			// Turning off parent handlers keeps these messages off the console.
			logger.setUseParentHandlers(false);
		} catch (Exception e) {
			// On failure the logger is still returned and keeps logging through its parents.
			e.printStackTrace();
		}
		return logger;
	}
}
