package com.calvetro.commons.ftpservice;

import java.util.List;

/**
 * The queue's lists, filled by the queue view as transfer events arrive; they may be changed from
 * the event thread while the UI thread reads them.
 */
public interface IFTPQueue {

	List<IFileTransferJob> getJobs();

	/**
	 * A file is here from RUNNING until it ends; a pending file is in neither list.
	 */
	List<IFtpFileTransfer> getActiveFiles();

	List<IFtpFileTransfer> getDoneFiles();

	List<IFileTransferJob> getDoneJobs();
}
