/*
 * Eclipse e4 view part that shows the transfer queue in Active, Jobs and Done tabs, each backed by
 * a list fetched once from the injected IFTPQueue. Event handlers on the TRANSFER_JOB and
 * TRANSFER_FILE topics move transfers between the active and done lists and pass changed jobs and
 * files to TransferJobsView.toBeUpdated. A Timer thread calls updateUI every 2.5 seconds, which
 * switches to the display thread to refresh the active and done views. Because the lists are
 * shared by reference with the views, list edits appear on the next refresh. cleanUp cancels the
 * timer when the part is destroyed.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IFTPQueueListener;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.model.UserLoginInfo;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class FTPQueueViewer {

	/**
	 * Part id that OpenFTPQueueViewHandler and QMonitor use to find or create this part.
	 */
	public static final String ID = "com.calvetro.ui.ftpqueue.FTPQueueViewer";

	@Inject
	private MPart part;

	@SuppressWarnings("unused")
	@Inject
	@Named(IServiceConstants.ACTIVE_SHELL)
	private Shell activeShell;

	@Optional
	@Inject
	IStatusLineManager statusLine;

	UserLoginInfo activeLogin;

	IFTPQueueListener handler;

	private List<IFileTransferJob> jobList;
	private List<IFtpFileTransfer> activeFileList;
	private List<IFtpFileTransfer> doneFileList;
	private List<IFileTransferJob> doneJobList;

	private Label label;

	TabFolder tabFolder;
	TabItem activeTab;
	TabItem jobTab;
	TabItem doneTab;

	ActiveTransfersView activeTransfersView;
	TransferJobsView transferJobsView;
	DoneTransfersView doneTransfersView;

	private Display current_display;

	@Inject
	private IFTPQueue ftpQueue;

	/**
	 * The Timer runs its tasks on its own background thread, which is why updateUI goes through
	 * syncExec before touching widgets.
	 */
	Timer timer = new Timer();

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */

	@PostConstruct
	public void createPartControl(Composite parent) {

		current_display = parent.getDisplay();

		jobList = ftpQueue.getJobs();
		activeFileList = ftpQueue.getActiveFiles();
		doneFileList = ftpQueue.getDoneFiles();
		doneJobList = ftpQueue.getDoneJobs();

		parent.setLayout(new FillLayout());
		tabFolder = new TabFolder(parent, SWT.BORDER);

		activeTab = new TabItem(tabFolder, SWT.NONE);
		activeTab.setText("Active");

		jobTab = new TabItem(tabFolder, SWT.NONE);
		jobTab.setText("Jobs");

		doneTab = new TabItem(tabFolder, SWT.NONE);
		doneTab.setText("Done");

		label = new Label(tabFolder, SWT.NONE);
		jobTab.setControl(label);

		activeTransfersView = new ActiveTransfersView();
		activeTransfersView.createPartControl(tabFolder);
		activeTab.setControl(activeTransfersView.getControl());
		activeTransfersView.setInput(activeFileList);

		transferJobsView = new TransferJobsView();
		transferJobsView.createPartControl(tabFolder);
		jobTab.setControl(transferJobsView.getControl());
		transferJobsView.setInput(jobList);

		doneTransfersView = new DoneTransfersView();
		doneTransfersView.createPartControl(tabFolder);
		doneTab.setControl(doneTransfersView.getControl());
		doneTransfersView.setInput(doneFileList);

		// First run after 2500 ms, then every 2500 ms at a fixed rate, until cleanUp cancels the
		// timer.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				updateUI();

			}
		}, 2500, 2500);

	}

	/**
	 * syncExec blocks the timer thread until the refresh finishes on the UI thread. The isDisposed
	 * check stops a tick that lands after the widgets are gone but before the timer is cancelled.
	 */
	void updateUI() {

		current_display.syncExec(new Runnable() {

			@Override
			public void run() {
				if (tabFolder.isDisposed())
					return;

				activeTransfersView.updateUI();

				doneTransfersView.updateUI();

			}
		});

	}

	@PreDestroy
	public void cleanUp() {
		transferJobsView.cleanUp();
		timer.cancel();
	}

	@Inject
	@Optional
	private void newFileTransferJobHandler(@UIEventTopic("TRANSFER_JOB/NEW") IFileTransferJob newJob) {
		System.out.println("TRANSFER_JOB_NEW");
		jobList.add(newJob);
		transferJobsView.updateUI();
	}

	@Inject
	@Optional
	private void statusChangeFileTransferJobHandler(@EventTopic("TRANSFER_JOB/CHANGED") IFileTransferJob refJob) {
		System.out.println("TRANSFER_JOB_STATUS_CHANGE " + refJob.getStatus());

		// A finished job is added to the done jobs list but is still passed on so its row is
		// updated.
		if (refJob.isFinished())
			doneJobList.add(refJob);

		transferJobsView.toBeUpdated(refJob);

	}

	@Inject
	@Optional
	private void updateFileTransferJobHandler(@EventTopic("TRANSFER_JOB/UPDATED") IFileTransferJob refJob) {

		System.out.println("TRANSFER_JOB_UPDATE" + refJob);
		transferJobsView.toBeUpdated(refJob);

	}

	@Inject
	@Optional
	private void newFtpFileTransferHandler(@EventTopic("TRANSFER_FILE/NEW") IFtpFileTransfer newFileTransfer) {
		transferJobsView.setViewerStructureChange(newFileTransfer.getJob());
	}

	@SuppressWarnings("incomplete-switch")
	@Inject
	@Optional
	private void statusChangeFtpFileTransferHandler(@EventTopic("TRANSFER_FILE/CHANGED") IFtpFileTransfer ftpFileTransfer) {
		System.out.println("TRANSFER_FILE_STATUS_CHANGE : " + ftpFileTransfer.getSourcePath() + " : " + ftpFileTransfer.getStatus());

		switch (ftpFileTransfer.getStatus()) {
		case RUNNING:
			activeFileList.add(ftpFileTransfer);
			break;

		case STOPED:
		case FINISHED:
		case ERROR:
			doneFileList.add(ftpFileTransfer);
			activeFileList.remove(ftpFileTransfer);
			break;
		}

		transferJobsView.toBeUpdated(ftpFileTransfer);
	}

	@Inject
	@Optional
	private void updateFtpFileTransferHandler(@EventTopic("TRANSFER_FILE/UPDATED") IFtpFileTransfer ftpFileTransfer) {
		transferJobsView.toBeUpdated(ftpFileTransfer);
		transferJobsView.toBeUpdated(ftpFileTransfer.getJob());
	}

}
