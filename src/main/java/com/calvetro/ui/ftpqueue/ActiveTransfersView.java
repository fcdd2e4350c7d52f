/*
 * Builds a tree of running transfers with File, Status, Size and Progress columns. Each running
 * transfer gets its own TransfersControlProgress control, laid over its Progress cell through a
 * TreeEditor. createPartControl must run before setInput, getControl or updateUI, because they all
 * use the viewer it creates. FTPQueueViewer calls updateUI on a timer: it disposes the controls of
 * finished transfers, drops them from the map, then refreshes the viewer so rows are redrawn. Rows
 * are fixed at 45 pixels high so the embedded control fits.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.SharedImages;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ActiveTransfersView {

	Color red = null;
	Color white = null;
	Color black = null;

	Map<Object, Control> activeFileToButton = new HashMap<Object, Control>();
	Map<Object, Control> activeFileToBar = new HashMap<Object, Control>();

	private TreeViewer activeViewer;

	List<IFtpFileTransfer> activeFileList;

	/**
	 * Holds one progress control per transfer, keyed by the transfer's equals/hashCode. An entry
	 * is created lazily in the Progress column's update and removed by updateUI once the transfer
	 * reports finished.
	 */
	Map<IFtpFileTransfer, TransfersControlProgress> transferToControlProgress = new HashMap<IFtpFileTransfer, TransfersControlProgress>();

	public void createPartControl(Composite parent) {
		Display current_display = parent.getDisplay();
		red = new Color(current_display, 179, 39, 45);
		white = new Color(current_display, 255, 255, 255);
		black = new Color(current_display, 0, 0, 0);

		activeViewer = new TreeViewer(parent, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		activeViewer.setContentProvider(new TransferJobsTreeContentProvider());

		TreeViewerColumn colFile = new TreeViewerColumn(activeViewer, SWT.NONE);
		colFile.getColumn().setWidth(200);
		colFile.getColumn().setText("File");
		colFile.setLabelProvider(new ColumnLabelProvider() {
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

		TreeViewerColumn colStatus = new TreeViewerColumn(activeViewer, SWT.NONE);
		colStatus.getColumn().setWidth(150);
		colStatus.getColumn().setText("Status");

		colStatus.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				return file.getStatus().toString();
			}
		});

		TreeViewerColumn colSize = new TreeViewerColumn(activeViewer, SWT.NONE);
		colSize.getColumn().setWidth(150);
		colSize.getColumn().setText("Size");

		colSize.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				// byteCountToDisplaySize truncates to whole units, e.g. 2,500,000 bytes gives
				// 2,500,000 / 1,048,576 = 2.38, shown as "2 MB".
				return FileUtils.byteCountToDisplaySize(file.getTotalSize());
			}
		});

		TreeViewerColumn colTransferedBytes = new TreeViewerColumn(activeViewer, SWT.NONE);
		colTransferedBytes.getColumn().setWidth(400);
		colTransferedBytes.getColumn().setText("Progress");

		colTransferedBytes.setLabelProvider(new ColumnLabelProvider() {

			Map<Object, ProgressBar> bars = new HashMap<Object, ProgressBar>();

			@Override
			public void update(ViewerCell cell) {
				TreeItem item = (TreeItem) cell.getItem();
				IFtpFileTransfer ftpFileTransfer = (IFtpFileTransfer) cell.getElement();
				if (ftpFileTransfer.getStatus() == TransferStatus.RUNNING) {
					// get or create
					TransfersControlProgress transferControlProgress = null;
					if (transferToControlProgress.containsKey(cell.getElement())) {

						transferControlProgress = transferToControlProgress.get(cell.getElement());

					} else {
						// The control is parented on the tree itself, so it floats over the cell
						// rather than living inside it, and must be disposed explicitly by
						// updateUI.
						transferControlProgress = new TransfersControlProgress((Composite) cell.getViewerRow().getControl(), ftpFileTransfer);
						transferControlProgress.editor = new TreeEditor(item.getParent());
						transferToControlProgress.put(ftpFileTransfer, transferControlProgress);
					}
					if (transferControlProgress != null)
						transferControlProgress.refresh();

					// The control's one TreeEditor is moved to this cell on every update to keep the
					// control positioned over the cell as rows move or resize.
					TreeEditor editor = transferControlProgress.editor;
					editor.grabHorizontal = true;
					editor.grabVertical = true;
					editor.setEditor(transferControlProgress.getControl(), item, cell.getColumnIndex());
				}
			}

		});

		final Tree table = activeViewer.getTree();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.getColumn(0).addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				event.height = 45;
			}
		});
		// Fixes every row at 45 pixels so the control placed by the TreeEditor has room; SWT trees
		// use a single height for all rows.
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				event.height = 45;
			}
		});
	}

	/**
	 * Marks the wrapped transfer STOPED on either plain or default selection. The constructor
	 * casts its argument, so anything other than an IFtpFileTransfer throws ClassCastException.
	 */
	public class StopFileButtonListener implements SelectionListener {

		IFtpFileTransfer file = null;

		public StopFileButtonListener(Object object) {
			file = (IFtpFileTransfer) object;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			file.setStatus(TransferStatus.STOPED);

		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			file.setStatus(TransferStatus.STOPED);
		}

	}

	public Control getControl() {
		return activeViewer.getControl();
	}

	/**
	 * The viewer is given the same list object, so entries that FTPQueueViewer adds or removes
	 * show up on the next refresh.
	 */
	public void setInput(List<IFtpFileTransfer> activeFileList) {
		this.activeFileList = activeFileList;
		this.activeViewer.setInput(this.activeFileList);
	}

	/**
	 * Finished keys are collected first and removed after the loop, because removing from the map
	 * while iterating its keySet would throw ConcurrentModificationException. Each control is
	 * disposed before its entry is dropped so no widget is left on the tree.
	 */
	public void updateUI() {
		List<Object> to_remove = new ArrayList<>();
		for (IFtpFileTransfer file : transferToControlProgress.keySet()) {
			if (file.isFinished()) {
				to_remove.add(file);
				transferToControlProgress.get(file).dispose();
			}
		}

		for (Object key : to_remove) {
			transferToControlProgress.remove(key);
		}
		activeViewer.refresh();

	}
}
