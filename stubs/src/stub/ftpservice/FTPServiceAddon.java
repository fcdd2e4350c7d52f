/*
 * Stand-in for the product's FTP transfer service, which is not part of this plug-in. An e4 add-on
 * of the host model: it puts an IFTPQueue into the application context and runs the transfer
 * requests read from standard input, one a line: "download|upload SOURCE TARGETDIR", where SOURCE
 * is a file or a folder. The files are copied locally into TARGETDIR, one job after the other.
 * Requests are read once the workbench has started, so that its add-ons all see the first one.
 */
package stub.ftpservice;

import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferType;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.UIEvents;

public class FTPServiceAddon {

	/**
	 * The queue view fills these lists from the event thread while the UI thread reads them.
	 */
	static class FTPQueue implements IFTPQueue {
		final List<IFileTransferJob> jobs = new CopyOnWriteArrayList<>();
		final List<IFtpFileTransfer> activeFiles = new CopyOnWriteArrayList<>();
		final List<IFtpFileTransfer> doneFiles = new CopyOnWriteArrayList<>();
		final List<IFileTransferJob> doneJobs = new CopyOnWriteArrayList<>();

		public List<IFileTransferJob> getJobs() {
			return jobs;
		}

		public List<IFtpFileTransfer> getActiveFiles() {
			return activeFiles;
		}

		public List<IFtpFileTransfer> getDoneFiles() {
			return doneFiles;
		}

		public List<IFileTransferJob> getDoneJobs() {
			return doneJobs;
		}
	}

	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "FTP transfers");
		thread.setDaemon(true);
		return thread;
	});

	@PostConstruct
	public void start(IEclipseContext context) {
		context.set(IFTPQueue.class, new FTPQueue());
	}

	@Inject
	@Optional
	public void started(@EventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) MApplication application, IEventBroker broker) {
		Thread reader = new Thread(() -> readRequests(broker), "FTP requests");
		reader.setDaemon(true);
		reader.start();
	}

	private void readRequests(IEventBroker broker) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (words.length != 3 || !words[0].matches("download|upload")) {
					System.err.println("usage: download|upload SOURCE TARGETDIR");
					continue;
				}
				FileTransferJob job = new FileTransferJob(broker, TransferType.valueOf(words[0].toUpperCase()), words[1], words[2]);
				broker.post("TRANSFER_JOB/NEW", job);
				worker.execute(job);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
