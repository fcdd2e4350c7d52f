/*
 * The direction of a transfer, as getTransferType returns it.
 */
package com.calvetro.commons.ftpservice;

public enum TransferType {
	DOWNLOAD, UPLOAD
}
