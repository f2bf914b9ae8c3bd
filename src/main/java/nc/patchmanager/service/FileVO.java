/*
 * Serializable holder that carries a file's name and bytes between client, center and nodes; the
 * two-argument constructor takes the size from the array.
 */
package nc.patchmanager.service;

import java.io.Serializable;

/**
 * 传送的文件：文件名、内容和大小
 */
public class FileVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private byte[] content;
	private int fileSize;

	public FileVO() {
	}

	/**
	 * Null content throws NullPointerException, because the length is read here; a later
	 * setContent leaves fileSize as it was.
	 */
	public FileVO(String name, byte[] content) {
		this.name = name;
		this.content = content;
		this.fileSize = content.length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
