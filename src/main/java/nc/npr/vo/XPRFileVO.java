/*
 * A serializable carrier for one file of a downloaded report: the report directory name, the
 * file's path relative to it, and the FileVO holding its content.
 */
package nc.npr.vo;

import java.io.Serializable;

import nc.patchmanager.service.FileVO;

/**
 * 下载报告的一个文件：报告目录名、文件在报告目录下的相对路径和文件内容
 */
public class XPRFileVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializing this object serializes this FileVO too, so when set, its class must be
	 * serializable.
	 */
	private FileVO filevo;
	private String nprName;
	private String relativePath;

	public FileVO getFilevo() {
		return filevo;
	}

	public void setFilevo(FileVO filevo) {
		this.filevo = filevo;
	}

	public String getNprName() {
		return nprName;
	}

	public void setNprName(String nprName) {
		this.nprName = nprName;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
}
