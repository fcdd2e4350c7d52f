/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.calvetro.commons.ftpservice;

public interface IFTPQueueListener {
}
