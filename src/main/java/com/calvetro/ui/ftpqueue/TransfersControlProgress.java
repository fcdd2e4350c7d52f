/*
 * Builds the widget placed in a tree cell to show the progress of one job or one file transfer. It
 * is a bordered three-column composite holding a label, a progress bar and a cancel button. It
 * starts with an indeterminate bar. refresh, called by the view, switches it to a smooth 0–100 bar
 * once the transfer is first seen RUNNING, then shows percent done and, for file transfers, the
 * speed. Pressing cancel freezes this display and asks the job or file to stop. The view must
 * assign editor before dispose is called.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.SharedImages;
import com.calvetro.commons.ftpservice.IFTPTransfer;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class TransfersControlProgress {

	Composite cntParent;
	ProgressBar progressBar;
	Label progressLabel;

	ToolBar actionBar;
	ToolItem actionButton;

	private Composite progressBarComposite;

	private Label jobImageLabel;

	private MouseAdapter mouseListener;

	// Lays cntParent over its tree cell; made once by the view that shows this control.
	TreeEditor editor;

	/**
	 * Any earlier bar is disposed first, so the FillLayout parent holds a single bar. The parent
	 * is then laid out so the new bar gets its size.
	 */
	void createProgressBar(Composite parent, int style) {
		if (progressBar != null && !progressBar.isDisposed())
			progressBar.dispose();
		progressBar = new ProgressBar(parent, style);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		parent.layout();

	}

	/**
	 * started makes the switch to the smooth bar happen once. canceled stops refresh from writing
	 * progress after the cancel button is pressed.
	 */
	boolean started = false;
	boolean canceled = false;
	IFTPTransfer transferObject;

	/**
	 * Shared setup for both public constructors. The listener added here is registered before the
	 * stop listener each of them adds, and SWT calls listeners in the order they were added.
	 */
	protected TransfersControlProgress(Composite control) {

		cntParent = new Composite(control, SWT.BORDER);

		cntParent.setLayout(new GridLayout(3, false));
		cntParent.setBackground(control.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

		progressLabel = new Label(cntParent, SWT.NONE);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 50;
		progressLabel.setText("");
		progressBarComposite = new Composite(cntParent, SWT.NONE);
		progressBarComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true));
		progressBarComposite.setLayout(new FillLayout());
		createProgressBar(progressBarComposite, SWT.INDETERMINATE);

		actionBar = new ToolBar(cntParent, SWT.RIGHT);
		actionBar.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		actionButton = new ToolItem(actionBar, SWT.NONE);
		actionButton.setToolTipText("Cancel");
		actionButton.setImage(SharedImages.SQUARERED);
		// Disabling the button makes later clicks do nothing.
		actionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// to prevent many calls
				actionButton.setEnabled(false);
				cancelOrRemove();
			}
		});
	}

	/**
	 * Goes back to an indeterminate bar showing "..." while the stop takes effect; canceled keeps
	 * refresh from overwriting this.
	 */
	private void cancelOrRemove() {

		createProgressBar(progressBarComposite, SWT.INDETERMINATE);
		canceled = true;
		progressLabel.setText("...");

	}

	public TransfersControlProgress(Composite control, IFileTransferJob transferJob) {
		this(control);
		actionButton.addSelectionListener(new StopJobButtonListener(transferJob));
		transferObject = transferJob;
		// The label image shows the direction: DOWNLOAD gets the down arrow, any other type the up
		// arrow.
		if (transferObject.getTransferType() == TransferType.DOWNLOAD)
			progressLabel.setImage(SharedImages.ARROWDOWN);
		else
			progressLabel.setImage(SharedImages.ARROWUP);

	}

	public TransfersControlProgress(Composite control, IFtpFileTransfer ftpFileTransfer) {
		this(control);
		actionButton.addSelectionListener(new StopFileButtonListener(ftpFileTransfer));
		transferObject = ftpFileTransfer;
		if (transferObject.getTransferType() == TransferType.DOWNLOAD)
			progressLabel.setImage(SharedImages.ARROWDOWN);
		else
			progressLabel.setImage(SharedImages.ARROWUP);
	}

	public Control getControl() {
		return cntParent;
	}

	public void dispose() {
		
		// Disposes both the cell editor and the composite it places, so editor must already have
		// been set by the view.
		editor.dispose();
		cntParent.dispose();
		
	}

	void refresh() {
		// The composite may already be disposed, for example along with its tree; refresh then
		// does nothing.
		if(cntParent.isDisposed())return;
		
		if (transferObject.getStatus() == TransferStatus.RUNNING && !started) {
			createProgressBar(progressBarComposite, SWT.SMOOTH);
			started = true;
		}
		if (started && !canceled) {
			// Percent done as a float, then truncated: 256 of 1024 bytes gives 25.0 and a
			// selection of 25, while 1023 of 1024 gives 99.9 and a selection of 99.
			float progress = (float) transferObject.getTransferedBytes() / transferObject.getTotalSize() * 100;
			progressBar.setSelection((int) progress);
			if (transferObject instanceof IFtpFileTransfer) {
				IFtpFileTransfer file = (IFtpFileTransfer) transferObject;
				// Speed is written only while the file runs, so the last speed stays shown after
				// it stops.
				if (file.getStatus() == TransferStatus.RUNNING) {
					progressLabel.setText(FileUtils.byteCountToDisplaySize(file.getSpeed()) + "/s");
				}
			}
		}

	}

	/**
	 * Stops the whole job through its stop method, whether the button is selected or
	 * default-selected.
	 */
	public class StopJobButtonListener implements SelectionListener {
		IFileTransferJob job;

		public StopJobButtonListener(IFileTransferJob object) {
			job = object;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// stop job
			job.stop();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// stop job
			job.stop();
		}

	}

	/**
	 * Stops a single file by setting its status to STOPED rather than by calling a stop method.
	 */
	public class StopFileButtonListener implements SelectionListener {
		IFtpFileTransfer file;

		public StopFileButtonListener(IFtpFileTransfer object) {
			file = object;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// stop file
			file.setStatus(TransferStatus.STOPED);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			file.setStatus(TransferStatus.STOPED);
		}

	}

}
