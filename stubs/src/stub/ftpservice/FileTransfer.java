/*
 * Stand-in for the product's FTP transfer service: one file, copied in chunks and paced at about
 * 1 MiB/s so that its progress can be watched. Bytes and speed are measured as it goes.
 */
package stub.ftpservice;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileTransfer extends Transfer implements IFtpFileTransfer {
	private static final int CHUNK = 64 * 1024;
	private static final long BYTES_PER_SECOND = 1024 * 1024;

	private final FileTransferJob job;
	private final File source;
	private final File target;
	private final long size;
	private volatile long transfered;
	private volatile long speed;

	FileTransfer(FileTransferJob job, File source, File target) {
		super(job.broker, job.type, "TRANSFER_FILE");
		this.job = job;
		this.source = source;
		this.target = target;
		this.size = source.length();
	}

	/**
	 * Runs on the job's worker thread; ends early once this file or its job is stopped.
	 */
	void copy() {
		if (job.stopped || !change(TransferStatus.RUNNING)) {
			change(TransferStatus.STOPED);
			return;
		}
		long start = System.nanoTime();
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[CHUNK];
			for (int n; (n = in.read(buffer)) > 0;) {
				if (job.stopped || isFinished()) {
					change(TransferStatus.STOPED);
					return;
				}
				out.write(buffer, 0, n);
				transfered += n;
				long due = start + transfered * 1_000_000_000L / BYTES_PER_SECOND;
				Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
				speed = transfered * 1_000_000_000L / Math.max(1, System.nanoTime() - start);
				updated();
				job.updated();
			}
			change(TransferStatus.FINISHED);
		} catch (IOException | InterruptedException e) {
			change(TransferStatus.ERROR);
		}
	}

	@Override
	public void setStatus(TransferStatus status) {
		change(status);
	}

	@Override
	public String getSourcePath() {
		return source.getPath();
	}

	@Override
	public IFileTransferJob getJob() {
		return job;
	}

	@Override
	public long getTotalSize() {
		return size;
	}

	@Override
	public long getTransferedBytes() {
		return transfered;
	}

	@Override
	public long getSpeed() {
		return speed;
	}
}
