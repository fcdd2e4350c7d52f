/*
 * Gives a JFace tree viewer two levels: each item of the input List becomes a root, a job's
 * children are its files, and a file's parent is its job.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The input list's items are the roots; a job's children are its files, and a file has none.
 */
public class TransferJobsTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// Casts without a check, so any input that is not a List throws ClassCastException.
		return ((List<?>) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IFileTransferJob)
			return ((IFileTransferJob) parentElement).getFiles().toArray();
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IFtpFileTransfer)
			return ((IFtpFileTransfer) element).getJob();
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the child array only to count it, so a job with no files shows no expand arrow.
		return getChildren(element).length > 0;
	}
}
