/*
 * Applies a patch jar by overwriting files under NC home, and rolls it back by deleting those
 * files and restoring saved copies. The id-based entry points work on this node first through the
 * repository and record the outcome in RespositoryManager. They then ask the other monitored
 * nodes, through PatchManager, to run the FileVO overloads with the same bytes. The overwritten
 * originals are packed by toJar and unpacked by read, so a backup uses the same jar format as a
 * patch.
 */
package nc.patchmanager.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import nc.monitor.Exception.RemoteException;
import nc.monitor.pub.Toolkit;
import nc.monitor.service.process.MonitorEnv;
import nc.monitor.service.process.MwServerInfo;

/**
 * 补丁的应用和回滚：补丁jar中META-INF以外的文件按其路径复制到NC home，被覆盖的文件先备份；回滚删除补丁的
 * 文件，再恢复备份。服务中心先在本节点执行，再在其它监控节点执行
 */
public class PatchHandler {
	/** 应用补丁时NC服务器须已停止（参数APPLYPATCH_NEED_SERVERDOWN） */
	public static boolean applyNeedServerDown = false;

	private static PatchHandler m_inst = new PatchHandler();

	public static PatchHandler getInstance() {
		return m_inst;
	}

	/**
	 * When applyNeedServerDown is set, any server reporting status 1 aborts the call before
	 * anything is written. The local apply and the backup record happen before the remote call, so
	 * a remote failure leaves this node patched and raises the joined remote messages.
	 */
	public boolean applyPatch(String id, String filepath) throws RemoteException {
		if (applyNeedServerDown)
			for (MwServerInfo info : MonitorEnv.getInstance().getAllServerInfo())
				if (info.getStatus() == 1)
					throw new RemoteException("应用补丁前请先停止NC服务器：" + info.getServerName());
		RespositoryManager rm = RespositoryManager.getInstance();
		FileVO patch = rm.downdload(id, filepath);
		if (patch == null)
			throw new RemoteException("补丁文件不存在：" + filepath);
		rm.applied(id, applyPatch(patch));
		String error = remoteError(PatchManager.callRemoteNodes("applyPatch",
				new Class<?>[] { FileVO.class }, new Object[] { patch }));
		if (error != null)
			throw new RemoteException(error);
		return true;
	}

	/**
	 * 在本节点应用补丁，返回被覆盖文件的备份
	 */
	public FileVO applyPatch(FileVO patch) throws RemoteException {
		// The map keeps jar order. Only files that already existed are saved, so a file the patch
		// adds to NC home has no backup entry.
		Map<String, byte[]> old = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : code(patch).entrySet()) {
			File file = new File(Env.NC_HOME, e.getKey());
			if (file.isFile())
				old.put(e.getKey(), Toolkit.getFileBytes(file.getPath()));
			// The old bytes must be read before this write, or the backup would hold the patched
			// content.
			Toolkit.writeFile(file.getPath(), e.getValue());
		}
		return toJar(old);
	}

	/**
	 * 回滚已应用的补丁，返回错误信息，成功时为空
	 */
	public String rollback(String id, String fileName) throws RemoteException {
		RespositoryManager rm = RespositoryManager.getInstance();
		FileVO backup = rm.getBackup(id);
		FileVO patch = rm.downdload(id, fileName);
		if (backup == null || patch == null)
			return "补丁没有备份，不能回滚！";
		// The other nodes receive this list of paths, not the patch itself, together with the
		// backup bytes loaded above.
		List<String> files = new ArrayList<String>(code(patch).keySet());
		rollback(files, backup);
		// The backup file is deleted before the remote nodes run, but they still get the bytes
		// already in memory.
		rm.rolledBack(id);
		return remoteError(PatchManager.callRemoteNodes("rollback", new Class<?>[] { List.class,
				FileVO.class }, new Object[] { files, backup }));
	}

	/**
	 * 在本节点回滚：删除补丁的文件，恢复备份的文件
	 */
	public void rollback(List<String> patchFiles, FileVO backup) throws RemoteException {
		// Deleting every patch path before restoring is needed, because restoring first would let
		// the delete remove the originals again. Paths that existed before come back from the
		// backup; paths the patch added stay deleted.
		for (String name : patchFiles)
			new File(Env.NC_HOME, name).delete();
		for (Map.Entry<String, byte[]> e : read(backup).entrySet())
			Toolkit.writeFile(new File(Env.NC_HOME, e.getKey()).getPath(), e.getValue());
	}

	/**
	 * jar中的文件，按路径
	 */
	public static Map<String, byte[]> read(FileVO jar) throws RemoteException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar.getContent()))) {
			// Directory entries are skipped, and readAllBytes reads only up to the end of the
			// current entry; a manifest at the start of the jar is consumed by JarInputStream and
			// never appears here.
			for (JarEntry e; (e = in.getNextJarEntry()) != null;)
				if (!e.isDirectory())
					files.put(e.getName(), in.readAllBytes());
		} catch (IOException e) {
			throw new RemoteException("补丁文件不能读取：" + e.getMessage());
		}
		return files;
	}

	/**
	 * 补丁中要复制到NC home的文件（META-INF以外）
	 */
	private static Map<String, byte[]> code(FileVO patch) throws RemoteException {
		Map<String, byte[]> files = read(patch);
		// Removing through keySet changes the map that read built, which is then returned.
		files.keySet().removeIf(name -> name.startsWith("META-INF/"));
		return files;
	}

	/**
	 * Writes the map as a jar without a manifest, wrapped in a FileVO with no name; an empty map
	 * gives a jar with no entries.
	 */
	public static FileVO toJar(Map<String, byte[]> files) throws RemoteException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				out.putNextEntry(new JarEntry(e.getKey()));
				out.write(e.getValue());
			}
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
		return new FileVO(null, bytes.toByteArray());
	}

	/**
	 * 其它节点调用结果中的错误，没有时为null
	 */
	private static String remoteError(Object[] replies) {
		// Only Throwable replies count, each message followed by a newline. For replies [ok,
		// exception "x"] the result is "x\n"; a null array or replies without errors give null.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; replies != null && i < replies.length; i++)
			if (replies[i] instanceof Throwable)
				sb.append(((Throwable) replies[i]).getMessage()).append('\n');
		return sb.length() == 0 ? null : sb.toString();
	}
}
