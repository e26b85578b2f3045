/*
 * Mutable holder for one stored file or folder entry. Each property is set and read exactly as
 * given, with no validation or conversion, so null strings, a null content array and zero or
 * negative sizes pass through unchanged.
 */
package com.iflytek.fckeditor.domain;

/**
 * 表 file_resource 中的一条记录：上传的文件或建立的文件夹
 */
public class FileResource {

	private long id;
	private String fileName;
	private String filePath;
	private String parentFilePath;
	private String fileType;
	/**
	 * Set separately from content, so nothing here keeps this number in step with the length of
	 * the bytes.
	 */
	private long fileSize;
	/**
	 * Raw bytes of the stored file. The getter hands back this same array, so changes made through
	 * it show in the entry.
	 */
	private byte[] content;
	/**
	 * Kept as a string; no date format is checked here.
	 */
	private String uploadTime;
	private String jgbm;
	private String scxfbz;

	public void setId(long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getParentFilePath() {
		return parentFilePath;
	}

	public void setParentFilePath(String parentFilePath) {
		this.parentFilePath = parentFilePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getJgbm() {
		return jgbm;
	}

	public void setJgbm(String jgbm) {
		this.jgbm = jgbm;
	}

	public void setScxfbz(String scxfbz) {
		this.scxfbz = scxfbz;
	}
}
