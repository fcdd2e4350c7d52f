/*
 * Stand-in for the product's FTP transfer service: what its jobs and file transfers share. Every
 * status change is posted as TOPIC/CHANGED, and none follows once the transfer has ended.
 */
package stub.ftpservice;

import com.calvetro.commons.ftpservice.IFTPTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import org.eclipse.e4.core.services.events.IEventBroker;

abstract class Transfer implements IFTPTransfer {
	final IEventBroker broker;
	final TransferType type;
	private final String topic;
	private volatile TransferStatus status = TransferStatus.PENDING;

	Transfer(IEventBroker broker, TransferType type, String topic) {
		this.broker = broker;
		this.type = type;
		this.topic = topic;
	}

	/**
	 * Returns false, and changes nothing, once the transfer has ended.
	 */
	synchronized boolean change(TransferStatus next) {
		if (isFinished())
			return false;
		status = next;
		broker.post(topic + "/CHANGED", this);
		return true;
	}

	void updated() {
		broker.post(topic + "/UPDATED", this);
	}

	public TransferType getTransferType() {
		return type;
	}

	public TransferStatus getStatus() {
		return status;
	}

	public boolean isFinished() {
		return status == TransferStatus.FINISHED || status == TransferStatus.STOPED || status == TransferStatus.ERROR;
	}
}
