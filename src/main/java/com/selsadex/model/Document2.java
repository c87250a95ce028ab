package com.selsadex.model;

/**
 * A patient's document (a file or a folder), as kept in the PatientDocument table and synced with
 * the server. fileType is the file's extension.
 */
public class Document2 {
	public long fileId;
	public long parentId;
	public long patientId;
	public long accountId;
	public long userId;
	public String fileHash;
	public String fileName;
	public String fileTitle;
	public String fileType;
	public long fileSize;
	/** In "yyyy-MM-dd HH:mm:ss". */
	public String creationDate;
	public String comment;
	/** False for a live document; a new upload starts live. */
	public Boolean isDeleted = false;
	public boolean isPrivate;
	public boolean isDirectory;
	public String lastTimestamp;
	/** True while an upload of the document has not finished. */
	public Boolean isPending = false;
	/** The id the server gave the upload before the file was stored. */
	public long tempFileId;
	/** The content of a document uploaded from the device. */
	public byte[] fileBytes;
	/** Whether the document is picked for sharing. */
	public boolean selected;
}
