/*
 * Keeps the in-memory list of patch records, loaded from the info file on first use, and marks it
 * dirty on each change so that the background thread's save writes it back. upload, delPatch,
 * applied and rolledBack each change one record and then call changed, which sets the dirty flag
 * and logs the operation through PatchManager's logger. queryOperLog later parses those log lines
 * back into records. The methods that touch the list are synchronized on the singleton, so record
 * edits and saves do not interleave.
 */
package nc.patchmanager.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.HashVO;
import nc.monitor.pub.HashVO2XML;
import nc.monitor.pub.Toolkit;
import nc.monitor.pub.Xml2HashVO;
import nc.monitor.service.loganalyze.Filter;

/**
 * 补丁仓库：补丁jar和补丁记录保存在仓库目录中。记录取自补丁的META-INF/packmetadata.xml，加上上传时间ts、
 * 是否应用apply、是否备份backup、应用时间applytime和仓库中的文件名filename，由PatchInfoFileProcess写入
 * patchinfo.xml；应用时被覆盖文件的备份为backup/&lt;id&gt;.jar。操作日志从PatchManager的补丁日志读回
 */
public class RespositoryManager {
	private static final String INFO_FILE = Env.REPOSITORY + "patchinfo.xml";

	private static final String LOG_FILE = "./logs/patch/patch.log";

	private static RespositoryManager m_inst = null;

	private List<HashVO> patches = new ArrayList<HashVO>();

	private boolean changed = false;

	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance and one loaded
	 * list.
	 */
	public static synchronized RespositoryManager getInstance() {
		if (m_inst == null)
			m_inst = new RespositoryManager();
		return m_inst;
	}

	/**
	 * A missing info file leaves the list empty; a parse error is only printed and also leaves the
	 * list empty.
	 */
	private RespositoryManager() {
		try {
			if (new File(INFO_FILE).exists())
				patches.addAll(Arrays.asList(Xml2HashVO.convertToVO(INFO_FILE, "patch")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 补丁以&lt;id&gt;.jar放入仓库并登记；没有packmetadata.xml或id已存在时拒绝
	 */
	public synchronized boolean upload(FileVO patch) throws RemoteException {
		// Reading the whole jar also fails early on bytes that are not a jar. Only the first
		// packmetadata element is used, and its id names both the record and the stored file, so
		// id P1 is stored as P1.jar.
		byte[] meta = PatchHandler.read(patch).get("META-INF/packmetadata.xml");
		HashVO[] infos = null;
		try {
			if (meta != null)
				infos = Xml2HashVO.convertToVO(new ByteArrayInputStream(meta), "packmetadata");
		} catch (Exception e) {
			throw new RemoteException("packmetadata.xml不能读取：" + e.getMessage());
		}
		if (Toolkit.isEmpty(infos) || Toolkit.isEmpty(infos[0].getStringValue("id")))
			throw new RemoteException("补丁中没有META-INF/packmetadata.xml或id");
		HashVO vo = infos[0];
		String name = vo.getStringValue("id") + ".jar";
		// The duplicate check runs before the write, so the jar of an existing id is never
		// overwritten.
		if (find(vo.getStringValue("id")) != null)
			throw new RemoteException("id已经存在！");
		Toolkit.writeFile(Env.REPOSITORY + name, patch.getContent());
		vo.setAttributeValue("ts", Toolkit.getCurTime());
		vo.setAttributeValue("apply", "false");
		vo.setAttributeValue("backup", "false");
		vo.setAttributeValue("filename", name);
		patches.add(vo);
		changed("上传", vo);
		return true;
	}

	public FileVO downdload(String id, String filepath) {
		// Paths are relative to the repository, so backups are fetched the same way with a backup/
		// prefix; when the read gives null, the result is null.
		byte[] content = Toolkit.getFileBytes(Env.REPOSITORY + filepath);
		return content == null ? null : new FileVO(filepath, content);
	}

	/**
	 * 删除未应用的补丁：记录和文件
	 */
	public synchronized boolean delPatch(String id, String filepath) throws RemoteException {
		HashVO vo = find(id);
		if (vo == null)
			return false;
		// Only a record whose apply attribute is the string "true" is refused. The record is
		// removed before the file, and the file is located by filepath as given.
		if ("true".equals(vo.getStringValue("apply")))
			throw new RemoteException("应用的补丁不能删除！");
		patches.remove(vo);
		new File(Env.REPOSITORY + filepath).delete();
		changed("删除", vo);
		return true;
	}

	public HashVO[] queryPatch(Filter[] filters) {
		return queryPatch(filters, -1);
	}

	/**
	 * 满足全部条件的补丁记录，count为-1时不限条数
	 */
	public synchronized HashVO[] queryPatch(Filter[] filters, int count) {
		return filter(patches, filters, count);
	}

	/**
	 * 时间在起止时间之间（为空时不限）的操作日志
	 */
	public HashVO[] queryOperLog(String beginTime, String endTime) {
		// The log files are concatenated inside one root element so their record lines parse as a
		// single document; the .1 file comes before the .0 file, and new String uses the platform
		// default charset.
		StringBuffer xml = new StringBuffer("<log>");
		for (String file : new String[] { LOG_FILE + ".1", LOG_FILE + ".0" })
			if (new File(file).exists())
				xml.append(new String(Toolkit.getFileBytes(file)));
		try {
			HashVO[] vos = Xml2HashVO.convertToVO(new ByteArrayInputStream(xml.append("</log>")
					.toString().getBytes()), "record");
			// Both bounds compare ts strings; with the yyyy-MM-dd HH:mm:ss form, text order is
			// time order.
			return filter(Arrays.asList(vos), new Filter[] { new Filter("ts", ">=", beginTime),
					new Filter("ts", "<=", endTime) }, -1);
		} catch (Exception e) {
			// Any read or parse failure gives an empty array instead of an exception.
			e.printStackTrace();
			return new HashVO[0];
		}
	}

	/**
	 * 补丁已应用：保存备份，修改记录
	 */
	synchronized void applied(String id, FileVO backup) {
		// The backup is written before the record changes; apply and backup both become true, and
		// applytime is set to the current time.
		Toolkit.writeFile(Env.REPOSITORY + "backup/" + id + ".jar", backup.getContent());
		HashVO vo = find(id);
		vo.setAttributeValue("apply", "true");
		vo.setAttributeValue("backup", "true");
		vo.setAttributeValue("applytime", Toolkit.getCurTime());
		changed("应用", vo);
	}

	FileVO getBackup(String id) {
		return downdload(id, "backup/" + id + ".jar");
	}

	/**
	 * 补丁已回滚：删除备份，修改记录
	 */
	synchronized void rolledBack(String id) {
		// Removes the backup jar and sets apply and backup to false; applytime stays in the
		// record.
		new File(Env.REPOSITORY + "backup/" + id + ".jar").delete();
		HashVO vo = find(id);
		vo.setAttributeValue("apply", "false");
		vo.setAttributeValue("backup", "false");
		changed("回滚", vo);
	}

	/**
	 * 有变化时写入补丁信息文件
	 */
	public synchronized void save() {
		// The flag is cleared even when nothing was written. Writing and clearing both happen
		// under the lock, so an edit made between them cannot be lost.
		if (changed)
			HashVO2XML.writeToXmlFile(INFO_FILE, patches.toArray(new HashVO[patches.size()]), "patch");
		changed = false;
	}

	private HashVO find(String id) {
		for (HashVO vo : patches)
			if (vo.getStringValue("id").equals(id))
				return vo;
		return null;
	}

	/**
	 * 记录已变化，并记入补丁日志
	 */
	private void changed(String operation, HashVO patch) {
		// The log line copies backup from the record at that moment, so an upload logs false and
		// an apply logs true.
		changed = true;
		HashVO vo = new HashVO();
		vo.setAttributeValue("ts", Toolkit.getCurTime());
		vo.setAttributeValue("operation", operation);
		vo.setAttributeValue("id", patch.getStringValue("id"));
		vo.setAttributeValue("patchname", patch.getStringValue("patchname"));
		vo.setAttributeValue("backup", patch.getStringValue("backup"));
		PatchManager.getLogger().info(vo.toString0());
	}

	/**
	 * Keeps the records that match every filter, in list order; a null filter array matches all.
	 * The count check runs only after a match, so count 2 over five matches returns the first two,
	 * count 0 returns none and -1 returns all.
	 */
	private static HashVO[] filter(List<HashVO> vos, Filter[] filters, int count) {
		List<HashVO> list = new ArrayList<HashVO>();
		next: for (HashVO vo : vos) {
			for (int i = 0; filters != null && i < filters.length; i++)
				if (!filters[i].match(vo))
					continue next;
			if (count >= 0 && list.size() >= count)
				break;
			list.add(vo);
		}
		return list.toArray(new HashVO[list.size()]);
	}
}
