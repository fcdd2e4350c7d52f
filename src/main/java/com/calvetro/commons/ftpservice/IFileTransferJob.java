package com.calvetro.commons.ftpservice;

import java.util.List;

/**
 * One transfer request: a source and the file transfers it resolves to.
 */
public interface IFileTransferJob extends IFTPTransfer {

	String getSource();

	/**
	 * These are the job's tree rows; while the list is empty the job shows no expander.
	 */
	List<IFtpFileTransfer> getFiles();

	/**
	 * Stops the job and its unfinished files.
	 */
	void stop();
}
