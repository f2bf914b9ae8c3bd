package npr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nc.monitor.pub.HashVO;
import nc.monitor.pub.Text2HashVO;
import nc.npr.service.log.resolve.LogExtract;
import nc.npr.service.plugin.AbsNPRPlugin;
import nc.npr.service.plugin.RemoteCallConnNotClosePluginImpl;
import nc.npr.service.plugin.RequestMasterTop10;
import nc.npr.vo.XPRPluginResult;

/**
 * Stand-in for the NPR report engine's run (another program), as a short example: reads the NPR
 * log files (*.log) under a folder (default stubs/npr, which ships master/npr.log; one record a
 * line, ts=...$$callid=...$$userid=...$$msg=field=value;...), hands each file's records to the two
 * plug-ins of nc.npr.service.plugin and prints their tables.
 */
public class NPRExample {
	public static void main(String[] args) throws Exception {
		AbsNPRPlugin[] plugins = { new RemoteCallConnNotClosePluginImpl(), new RequestMasterTop10() };
		for (File file : new LogExtract().getFiles(args.length > 0 ? args[0] : "stubs/npr", ".log", null, null))
			for (AbsNPRPlugin plugin : plugins)
				plugin.process(file, new Text2HashVO().convertToVO(file.getPath(), "$$"));
		for (AbsNPRPlugin plugin : plugins) {
			XPRPluginResult result = plugin.getResult();
			System.out.println(result.getTitle());
			HashVO[] vos = result.getContentVos();
			for (int i = 0; i < vos.length; i++) {
				if (i == 0)
					System.out.println(String.join("\t", vos[0].getAttributeNames()));
				List<String> values = new ArrayList<String>();
				for (String name : vos[0].getAttributeNames())
					values.add(vos[i].getStringValue(name));
				System.out.println(String.join("\t", values));
			}
			System.out.println();
		}
	}
}
