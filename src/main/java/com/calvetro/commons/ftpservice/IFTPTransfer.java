package com.calvetro.commons.ftpservice;

/**
 * What a job and a file transfer have in common: direction, sizes in bytes and status.
 */
public interface IFTPTransfer {

	TransferType getTransferType();

	long getTotalSize();

	/**
	 * Progress is this over getTotalSize: 512 of 2048 bytes shows 25%.
	 */
	long getTransferedBytes();

	TransferStatus getStatus();

	/**
	 * True once the transfer has ended, whether finished, stopped or failed.
	 */
	boolean isFinished();
}
