/*
 * Shows finished transfers in a flat table with Size, Status and File columns.
 * ArrayContentProvider reads each row straight from the list passed to setInput. createPartControl
 * must run first; updateUI only refreshes the viewer, so transfers that FTPQueueViewer appends to
 * that list appear on the next timer tick.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.SharedImages;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferType;

import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

public class DoneTransfersView {

	private TableViewer doneViewer;
	List<IFtpFileTransfer> doneFileList;

	public void createPartControl(Composite parent) {

		// Unlike the active view this viewer is not virtual, and it embeds no controls, so rows
		// keep the default height.
		doneViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		doneViewer.setContentProvider(ArrayContentProvider.getInstance());

		TableViewerColumn doneColSize = new TableViewerColumn(doneViewer, SWT.NONE);
		doneColSize.getColumn().setWidth(200);
		doneColSize.getColumn().setText("Size");
		doneColSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				// Same truncating size format as the active view, e.g. 1536 bytes is shown as "1
				// KB".
				return FileUtils.byteCountToDisplaySize(file.getTotalSize());
			}
		});

		TableViewerColumn doneColStatus = new TableViewerColumn(doneViewer, SWT.NONE);
		doneColStatus.getColumn().setWidth(200);
		doneColStatus.getColumn().setText("Status");

		doneColStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				return file.getStatus().toString();
			}
		});

		TableViewerColumn doneColFile = new TableViewerColumn(doneViewer, SWT.NONE);
		doneColFile.getColumn().setWidth(200);
		doneColFile.getColumn().setText("File");
		// The image is a down arrow for DOWNLOAD transfers and an up arrow for every other
		// transfer type.
		doneColFile.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				return file.getSourcePath();
			}

			@Override
			public Image getImage(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				if (file.getTransferType() == TransferType.DOWNLOAD)
					return SharedImages.ARROWDOWN;
				return SharedImages.ARROWUP;
			}
		});

		Table table = doneViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

	}

	public Control getControl() {
		return doneViewer.getControl();
	}

	/**
	 * The list is shared, not copied into the viewer, so later appends need only updateUI to
	 * become visible.
	 */
	public void setInput(List<IFtpFileTransfer> doneFileList) {
		this.doneFileList = doneFileList;
		this.doneViewer.setInput(this.doneFileList);
	}

	public void updateUI() {
		doneViewer.refresh();
	}

}
