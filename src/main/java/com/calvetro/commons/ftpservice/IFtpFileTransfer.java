package com.calvetro.commons.ftpservice;

/**
 * The transfer of a single file within a job.
 */
public interface IFtpFileTransfer extends IFTPTransfer {

	String getSourcePath();

	/**
	 * This is the file's parent in the jobs tree, as the content provider's getParent returns it.
	 */
	IFileTransferJob getJob();

	/**
	 * STOPED stops this file alone.
	 */
	void setStatus(TransferStatus status);

	/**
	 * Bytes per second.
	 */
	long getSpeed();
}
