/*
 * Shows file transfer jobs and their file transfers in a tree with file, size, status and action
 * columns. It lays a live progress control over the action cell of each unfinished job and each
 * running file transfer. Those controls are cached per transfer and disposed once their transfer
 * reports finished. Callers report changes through setViewerStructureChange or toBeUpdated, and a
 * timer ticking once a second turns those requests into a full refresh or per-element updates on
 * the display thread. createPartControl must run before setInput, and cleanUp stops the timer.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.SharedImages;
import com.calvetro.commons.ftpservice.IFTPTransfer;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransferJobsView {
	/**
	 * Used in this class only as the starting widths of the four columns below.
	 */
	static int COLUMN_NAME_MIN_WIDTH = 300;
	static int COLUMN_SIZE_MIN_WIDTH = 100;
	static int COLUMN_STATUS_MIN_WIDTH = 150;
	static int COLUMN_PROGRESS_MIN_WIDTH = 400;
	// to keep track of transfer and active progress
	Map<IFTPTransfer, TransfersControlProgress> transferToControlProgress = new HashMap<IFTPTransfer, TransfersControlProgress>();
	private TreeViewer jobViewer;
	List<IFileTransferJob> transferJobList;

	public void createPartControl(Composite parent) {

		final Display current_display = parent.getDisplay();

		jobViewer = new TreeViewer(parent, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		jobViewer.setContentProvider(new TransferJobsTreeContentProvider());

		TreeViewerColumn jobColFile = new TreeViewerColumn(jobViewer, SWT.NONE);
		jobColFile.getColumn().setWidth(COLUMN_NAME_MIN_WIDTH);
		jobColFile.getColumn().setText("File");
		jobColFile.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Top-level rows are jobs and show their source. Any other element is taken to be
				// a file transfer, and the cast throws if it is not.
				if (element instanceof IFileTransferJob) {
					IFileTransferJob job = (IFileTransferJob) element;

					return job.getSource();
				}

				IFtpFileTransfer file = (IFtpFileTransfer) element;
				return file.getSourcePath();

			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof IFTPTransfer) {
					IFTPTransfer job = (IFTPTransfer) element;
					// Only DOWNLOAD gets the down arrow; every other transfer type shows the up
					// arrow.
					if (job.getTransferType() == TransferType.DOWNLOAD) {
						return SharedImages.ARROWDOWN;
					} else
						return SharedImages.ARROWUP;
				}
				return null;
			}
		});

		TreeViewerColumn jobColSize = new TreeViewerColumn(jobViewer, SWT.CENTER);
		jobColSize.getColumn().setWidth(COLUMN_SIZE_MIN_WIDTH);
		jobColSize.getColumn().setText("Size");
		jobColSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IFTPTransfer) {
					IFTPTransfer job = (IFTPTransfer) element;
					// The library rounds down to whole units, e.g. 1536 bytes becomes 1 KB.
					return FileUtils.byteCountToDisplaySize(job.getTotalSize());
				}
				return "-";
			}
		});

		TreeViewerColumn jobColStatus = new TreeViewerColumn(jobViewer, SWT.CENTER);
		jobColStatus.getColumn().setWidth(COLUMN_STATUS_MIN_WIDTH);
		jobColStatus.getColumn().setText("Status");
		jobColStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IFTPTransfer) {
					IFTPTransfer job = (IFTPTransfer) element;
					// STOPED is shown as Canceled. A status not listed here falls through to the
					// empty string below.
					switch (job.getStatus()) {

					case PENDING:
						return "Pending";
					case RUNNING:
						return "Transfering";
					case PAUSED:
						return "Paused";
					case STOPED:
						return "Canceled";
					case FINISHED:
						return "Finished";
					case RESOLVING:
						return "Resolving ...";
					case CANCELING:
						return "Canceling ...";
					case ERROR:
						return "Error";

					}
				}
				return "";
			}

			@Override
			public Image getImage(Object element) {
				return null;
			}
		});

		TreeViewerColumn jobColActions = new TreeViewerColumn(jobViewer, SWT.CENTER);
		jobColActions.getColumn().setWidth(COLUMN_PROGRESS_MIN_WIDTH);

		jobColActions.getColumn().setText("Actions");
		jobColActions.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return super.isLabelProperty(element, property);
			}

			@Override
			public void update(ViewerCell cell) {
				// The item is the row the TreeEditor anchors the progress control to.
				TreeItem item = (TreeItem) cell.getItem();
				if (cell.getElement() instanceof IFileTransferJob) {
					IFileTransferJob transferJob = (IFileTransferJob) cell.getElement();
					// Finished jobs get no new control here; an existing one is disposed by
					// updateUI on a later tick.
					if (!transferJob.isFinished()) {
						TransfersControlProgress transferControlProgress;
						// Reusing the cached control keeps one control and one editor per transfer
						// across repeated cell updates, instead of creating new widgets on every
						// repaint.
						if (transferToControlProgress.containsKey(transferJob)) {
							transferControlProgress = transferToControlProgress.get(transferJob);

						} else {
							// create new transfer control
							transferControlProgress = new TransfersControlProgress(
									(Composite) cell.getViewerRow().getControl(), transferJob);
							// The editor is stored on the control, so
							// TransfersControlProgress.dispose can dispose both together.
							transferControlProgress.editor = new TreeEditor(item.getParent());
							transferToControlProgress.put(transferJob, transferControlProgress);
						}
						// Pushes the current percentage and speed into the control before it is
						// placed.
						if (transferControlProgress != null)
							transferControlProgress.refresh();

						TreeEditor editor = transferControlProgress.editor;
						// Grabbing both directions makes the control fill the whole cell instead
						// of keeping its preferred size.
						editor.grabHorizontal = true;
						editor.grabVertical = true;

						editor.setEditor(transferControlProgress.getControl(), item, cell.getColumnIndex());
					}
				} else {
					// if element is file transfer
					if (((IFtpFileTransfer) cell.getElement()).getStatus() == TransferStatus.RUNNING) {
						// File transfers get a control only while RUNNING. A control placed
						// earlier stays until updateUI sees the transfer finished.
						IFtpFileTransfer ftpFileTransfer = (IFtpFileTransfer) cell.getElement();
						TransfersControlProgress transferControlProgress;
						if (transferToControlProgress.containsKey(cell.getElement())) {
							transferControlProgress = transferToControlProgress.get(cell.getElement());

						} else {
							// create new transfer control
							transferControlProgress = new TransfersControlProgress(
									(Composite) cell.getViewerRow().getControl(), ftpFileTransfer);
							transferControlProgress.editor = new TreeEditor(item.getParent());
							transferToControlProgress.put(ftpFileTransfer, transferControlProgress);
						}
						if (transferControlProgress != null)
							transferControlProgress.refresh();

						TreeEditor editor = transferControlProgress.editor;
						editor.grabHorizontal = true;
						editor.grabVertical = true;

						editor.setEditor(transferControlProgress.getControl(), item, cell.getColumnIndex());
					}
				}
			}
		});

		Tree tree = jobViewer.getTree();

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.getColumn(0).addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event event) {
				event.height = 45;
			}
		});
		// Every row is 45 pixels high, so the bordered progress composite with its bar and toolbar
		// fits inside a row.
		tree.addListener(SWT.MeasureItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				event.height = 45;
			}
		});

		// to update view and progress
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Runs every 1000 ms on the timer's own thread, starting at once. A structure
				// change takes priority over element updates: pending elements are dropped because
				// the full refresh redraws them anyway.
				if (viewerStructureChanged.get()) {
					// Reset before the refresh, so a structure change posted while it runs gets the
					// next tick.
					viewerStructureChanged.set(false);
					// request full update
					synchronized (jobsToBeUpdated) {
						jobsToBeUpdated.clear();
					}
					// syncExec makes the timer thread wait until the display thread has finished
					// the refresh, so one tick's work is complete before the next tick starts.
					current_display.syncExec(new Runnable() {
						@Override
						public void run() {

							updateUI();
						}
					});

				} else {
					// The lock is held until after the clear, so an element added by toBeUpdated
					// between the updates and the clear cannot be lost.
					synchronized (jobsToBeUpdated) {
						if (jobsToBeUpdated.size() > 0) {
							current_display.syncExec(new Runnable() {
								@Override
								public void run() {
									for (IFTPTransfer fTransfer : jobsToBeUpdated) {
										// update a specific element
										updateUI(fTransfer);
									}

								}
							});
							jobsToBeUpdated.clear();
						}
					}

				}
			}
		}, 0, 1000);

	}

	/**
	 * Field initializers run at construction, so the timer already exists when createPartControl
	 * schedules on it.
	 */
	Timer timer = new Timer();

	public Control getControl() {
		return jobViewer.getControl();
	}

	public void setInput(List<IFileTransferJob> jobList) {
		transferJobList = jobList;
		jobViewer.setInput(transferJobList);
	}

	public void updateUI() {
		List<Object> to_remove = new ArrayList<Object>();
		// Finished entries are collected first and removed in a second loop, because removing from
		// the map while iterating its key set would throw ConcurrentModificationException.
		for (IFTPTransfer transfer : transferToControlProgress.keySet()) {
			if (transfer.isFinished()) {
				to_remove.add(transfer);
				// dispose progress bar
				transferToControlProgress.get(transfer).dispose();
			}
		}
		// to remove from map list
		for (Object k : to_remove)
			transferToControlProgress.remove(k);
		// refresh view
		jobViewer.refresh();
	}

	public void updateUI(IFTPTransfer fileTransfer) {
		// Only a finished transfer with a cached control loses it. Passing null properties to
		// update makes the viewer rerun every label provider for that one element.
		if (fileTransfer.isFinished() && transferToControlProgress.containsKey(fileTransfer)) {
			// dispose progress bar
			transferToControlProgress.get(fileTransfer).dispose();
			transferToControlProgress.remove(fileTransfer);
		}

		// refresh view
		jobViewer.update(fileTransfer, null);

	}

	/**
	 * Set by setViewerStructureChange and reset by the timer tick that does the full refresh.
	 */
	AtomicBoolean viewerStructureChanged = new AtomicBoolean();
	HashSet<IFTPTransfer> jobsToBeUpdated = new HashSet<IFTPTransfer>();

	/**
	 * Meant for a newly added job. It requests a full refresh on the next tick; the queued job is
	 * dropped there because the refresh covers it.
	 */
	public void setViewerStructureChange(IFileTransferJob newJob) {
		synchronized (viewerStructureChanged) {
			viewerStructureChanged.set(true);
			toBeUpdated(newJob);
		}
	}

	/**
	 * Queues one element for a label update on the next tick. Because a set is used, repeated
	 * requests for the same transfer within one second collapse into one.
	 */
	public void toBeUpdated(IFTPTransfer ftpTransfer) {
		synchronized (jobsToBeUpdated) {
			jobsToBeUpdated.add(ftpTransfer);
		}
	}
	/**
	 * Stops future ticks; a tick already running is not interrupted.
	 */
	public void cleanUp() {
		timer.cancel();
	}

}
