/*
 * Stand-in for the product's FTP transfer service: one request. Resolving the source gives one
 * file transfer per file (a folder's files, sorted by name); the files are copied in turn.
 */
package stub.ftpservice;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.services.events.IEventBroker;

class FileTransferJob extends Transfer implements IFileTransferJob, Runnable {
	private final String source;
	private final File targetDir;
	private final List<IFtpFileTransfer> files = new CopyOnWriteArrayList<>();
	volatile boolean stopped;

	FileTransferJob(IEventBroker broker, TransferType type, String source, String targetDir) {
		super(broker, type, "TRANSFER_JOB");
		this.source = source;
		this.targetDir = new File(targetDir);
	}

	@Override
	public void run() {
		if (!stopped && change(TransferStatus.RESOLVING)) {
			File from = new File(source);
			File[] sources = from.isDirectory() ? from.listFiles(File::isFile) : new File[] { from };
			if (!from.canRead() || sources == null || !(targetDir.isDirectory() || targetDir.mkdirs())) {
				change(TransferStatus.ERROR);
				return;
			}
			Arrays.sort(sources);
			for (File file : sources) {
				FileTransfer transfer = new FileTransfer(this, file, new File(targetDir, file.getName()));
				files.add(transfer);
				broker.post("TRANSFER_FILE/NEW", transfer);
			}
			if (!stopped)
				change(TransferStatus.RUNNING);
			for (IFtpFileTransfer file : files)
				((FileTransfer) file).copy();
		}
		change(stopped ? TransferStatus.STOPED : TransferStatus.FINISHED);
	}

	@Override
	public void stop() {
		stopped = true;
		change(TransferStatus.CANCELING);
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public List<IFtpFileTransfer> getFiles() {
		return files;
	}

	@Override
	public long getTotalSize() {
		return files.stream().mapToLong(IFtpFileTransfer::getTotalSize).sum();
	}

	@Override
	public long getTransferedBytes() {
		return files.stream().mapToLong(IFtpFileTransfer::getTransferedBytes).sum();
	}
}
