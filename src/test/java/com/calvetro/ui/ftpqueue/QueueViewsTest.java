/*
 * Builds each queue view in one fresh Shell, feeds it mocked jobs and files, and checks what the
 * widgets show. The checks cover cell texts, item counts, SWT.Expand listener counts and the
 * view's transferToControlProgress map, which tells which rows carry a progress control. Every
 * file mock is 2048 bytes, so the "2 KB" texts follow from the helpers. Every test that opens a
 * Jobs view ends by calling cleanUp.
 */
package com.calvetro.ui.ftpqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calvetro.commons.ftpservice.IFTPTransfer;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Jobs, Active and Done tabs and the progress control, on real SWT widgets over mocked
 * transfers.
 */
class QueueViewsTest {

	/**
	 * Under JUnit's default of one instance per test, each test gets its own Shell.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void disposeShell() {
		shell.dispose();
	}

	/**
	 * Stubs only status, total size and direction. Every other getter keeps Mockito's default,
	 * such as 0, false, null or an empty list, unless a test stubs it.
	 */
	static <T extends IFTPTransfer> T transfer(Class<T> type, TransferStatus status, long size) {
		T transfer = mock(type);
		when(transfer.getStatus()).thenReturn(status);
		when(transfer.getTotalSize()).thenReturn(size);
		when(transfer.getTransferType()).thenReturn(TransferType.DOWNLOAD);
		return transfer;
	}

	static IFtpFileTransfer file(String path, TransferStatus status) {
		IFtpFileTransfer file = transfer(IFtpFileTransfer.class, status, 2048);
		when(file.getSourcePath()).thenReturn(path);
		return file;
	}

	private TransferJobsView jobsView(IFileTransferJob job) {
		TransferJobsView view = new TransferJobsView();
		view.createPartControl(shell);
		view.setInput(new ArrayList<>(List.of(job)));
		return view;
	}

	/**
	 * A RUNNING job of 4096 bytes should show its source, "4 KB" and its two files as child rows.
	 * Only the RUNNING file gets a progress control.
	 */
	@Test
	void jobsTabShowsAJobWithItsFilesAndProgressForRunningOnes() throws Exception {
		IFileTransferJob job = transfer(IFileTransferJob.class, TransferStatus.RUNNING, 4096);
		IFtpFileTransfer running = file("/src/a", TransferStatus.RUNNING);
		IFtpFileTransfer pending = file("/src/b", TransferStatus.PENDING);
		when(job.getSource()).thenReturn("/src");
		when(job.getFiles()).thenReturn(List.of(running, pending));
		TransferJobsView view = jobsView(job);
		// jobViewer is private, so it is reached by reflection. JFace creates a job's child items
		// only once the job is expanded, so expandAll is what makes the two file rows exist.
		Field viewer = TransferJobsView.class.getDeclaredField("jobViewer");
		viewer.setAccessible(true);
		((TreeViewer) viewer.get(view)).expandAll();

		TreeItem row = ((Tree) view.getControl()).getItem(0);
		assertEquals("/src", row.getText(0));
		assertEquals("4 KB", row.getText(1));
		assertEquals(2, row.getItemCount());
		assertEquals("/src/a", row.getItem(0).getText(0));
		assertEquals("Pending", row.getItem(1).getText(2));
		assertNotNull(view.transferToControlProgress.get(running));
		assertNull(view.transferToControlProgress.get(pending));
		// each refresh moves the job's and the file's editor, and adds no tree listener
		int listeners = row.getParent().getListeners(SWT.Expand).length;
		((TreeViewer) viewer.get(view)).refresh();
		assertEquals(listeners, row.getParent().getListeners(SWT.Expand).length);
		view.cleanUp();
	}

	/**
	 * A second job is added and announced from inside updateUI, while a full refresh is running.
	 * Its row must still appear once the display has run the queued work.
	 */
	@Test
	void jobsTabShowsAJobPostedWhileAFullRefreshRuns() throws InterruptedException {
		IFileTransferJob first = transfer(IFileTransferJob.class, TransferStatus.PENDING, 0);
		IFileTransferJob second = transfer(IFileTransferJob.class, TransferStatus.PENDING, 0);
		List<IFileTransferJob> jobs = new ArrayList<>(List.of(first));
		TransferJobsView view = new TransferJobsView() {
			@Override
			public void updateUI() {
				super.updateUI();
				if (jobs.size() == 1) {
					jobs.add(second);
					setViewerStructureChange(second);
				}
			}
		};
		view.createPartControl(shell);
		view.setInput(jobs);
		view.setViewerStructureChange(first);
		Tree tree = (Tree) view.getControl();
		// Runs the display's event loop for at most three seconds until both rows exist, sleeping
		// 10 ms whenever no event waits, so work queued for the UI thread gets its turn.
		for (long end = System.currentTimeMillis() + 3000; tree.getItemCount() < 2 && System.currentTimeMillis() < end;)
			if (!shell.getDisplay().readAndDispatch())
				Thread.sleep(10);
		assertEquals(2, tree.getItemCount());
		view.cleanUp();
	}

	@Test
	void jobsTabStatusWords() {
		IFileTransferJob job = transfer(IFileTransferJob.class, TransferStatus.PENDING, 0);
		TransferJobsView view = jobsView(job);
		// RUNNING reads "Transfering" and STOPED reads "Canceled", unlike the enum names. The
		// order of Map.of does not matter because each pair is checked on its own.
		Map<TransferStatus, String> words = Map.of(TransferStatus.PENDING, "Pending", TransferStatus.RUNNING, "Transfering",
				TransferStatus.PAUSED, "Paused", TransferStatus.STOPED, "Canceled", TransferStatus.FINISHED, "Finished",
				TransferStatus.RESOLVING, "Resolving ...", TransferStatus.CANCELING, "Canceling ...", TransferStatus.ERROR, "Error");
		words.forEach((status, word) -> {
			when(job.getStatus()).thenReturn(status);
			view.updateUI(job);
			assertEquals(word, ((Tree) view.getControl()).getItem(0).getText(2));
		});
		view.cleanUp();
	}

	@Test
	void jobsTabDropsTheProgressControlOnceTheJobIsFinished() {
		IFileTransferJob job = transfer(IFileTransferJob.class, TransferStatus.RUNNING, 0);
		TransferJobsView view = jobsView(job);
		((Tree) view.getControl()).getItem(0).getText(0);
		TransfersControlProgress control = view.transferToControlProgress.get(job);
		assertNotNull(control);

		// Only isFinished changes while the status stays RUNNING, so a full updateUI must dispose
		// the control and drop its map entry on isFinished alone.
		when(job.isFinished()).thenReturn(true);
		view.updateUI();
		assertTrue(control.getControl().isDisposed());
		assertTrue(view.transferToControlProgress.isEmpty());
		view.cleanUp();
	}

	/**
	 * Active rows show path, the raw enum name and size, unlike the status words on the Jobs tab.
	 */
	@Test
	void activeTabShowsRunningFilesWithProgressUntilTheyFinish() {
		IFtpFileTransfer file = file("/src/a", TransferStatus.RUNNING);
		List<IFtpFileTransfer> active = new ArrayList<>(List.of(file));
		ActiveTransfersView view = new ActiveTransfersView();
		view.createPartControl(shell);
		view.setInput(active);
		Tree tree = (Tree) view.getControl();
		assertEquals("/src/a", tree.getItem(0).getText(0));
		assertEquals("RUNNING", tree.getItem(0).getText(1));
		assertEquals("2 KB", tree.getItem(0).getText(2));
		TransfersControlProgress control = view.transferToControlProgress.get(file);
		assertNotNull(control);
		// A refresh must add no SWT.Expand listener. Removing the finished file's row below must
		// take exactly one away.
		int listeners = tree.getListeners(SWT.Expand).length;
		view.updateUI();
		assertEquals(listeners, tree.getListeners(SWT.Expand).length);

		when(file.isFinished()).thenReturn(true);
		active.remove(file);
		view.updateUI();
		assertTrue(control.getControl().isDisposed());
		assertEquals(0, tree.getItemCount());
		assertEquals(listeners - 1, tree.getListeners(SWT.Expand).length);
	}

	/**
	 * A file added to the list after setInput appears once updateUI runs. The table's columns are
	 * size, raw status name and path.
	 */
	@Test
	void doneTabShowsSizeStatusAndName() {
		List<IFtpFileTransfer> done = new ArrayList<>();
		DoneTransfersView view = new DoneTransfersView();
		view.createPartControl(shell);
		view.setInput(done);
		done.add(file("/src/a", TransferStatus.ERROR));
		view.updateUI();
		Table table = (Table) view.getControl();
		assertEquals(1, table.getItemCount());
		assertEquals("2 KB", table.getItem(0).getText(0));
		assertEquals("ERROR", table.getItem(0).getText(1));
		assertEquals("/src/a", table.getItem(0).getText(2));
	}

	/**
	 * notifyListeners fires the button's selection handlers without a real click. On a job this
	 * must call stop(), disable the button and show "..." at once.
	 */
	@Test
	void cancelButtonStopsAJob() {
		IFileTransferJob job = transfer(IFileTransferJob.class, TransferStatus.RUNNING, 0);
		TransfersControlProgress control = new TransfersControlProgress(shell, job);
		control.actionButton.notifyListeners(SWT.Selection, new Event());
		verify(job).stop();
		assertFalse(control.actionButton.getEnabled());
		assertEquals("...", control.progressLabel.getText());
	}

	/**
	 * 512 of 2048 bytes gives a bar selection of 25. A speed of 1048576 bytes per second reads "1
	 * MB/s".
	 */
	@Test
	void fileProgressShowsPercentAndSpeedUntilCancelSetsStoped() {
		IFtpFileTransfer file = file("/src/a", TransferStatus.RUNNING);
		when(file.getTransferedBytes()).thenReturn(512L);
		when(file.getSpeed()).thenReturn(1024L * 1024);
		TransfersControlProgress control = new TransfersControlProgress(shell, file);
		control.refresh();
		assertEquals(25, control.progressBar.getSelection());
		assertEquals("1 MB/s", control.progressLabel.getText());

		// A file has no stop method, so cancel calls setStatus(STOPED). The mock still answers
		// RUNNING afterwards, yet refresh must keep "..." instead of a speed.
		control.actionButton.notifyListeners(SWT.Selection, new Event());
		verify(file).setStatus(TransferStatus.STOPED);
		assertFalse(control.actionButton.getEnabled());
		control.refresh();
		assertEquals("...", control.progressLabel.getText());
	}
}
