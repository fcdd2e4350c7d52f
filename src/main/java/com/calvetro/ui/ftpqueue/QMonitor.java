/*
 * Brings the FTP queue part forward whenever a new transfer job event arrives, using the same
 * find, create, show and activate steps as OpenFTPQueueViewHandler. Unlike that handler, it
 * searches the whole application model rather than one window. The three services are injected
 * optionally through setter methods, and the handler does nothing while any of them is missing.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFileTransferJob;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class QMonitor {
	EModelService modelService;
	MApplication application;
	EPartService partService;

	@Inject
	public void initModelService(@Optional EModelService modelService) {
		this.modelService = modelService;
	}

	@Inject
	public void initApplication(@Optional MApplication application) {
		this.application = application;
	}

	@Inject
	public void initPartService(@Optional EPartService partService) {
		this.partService = partService;
	}

	@PreDestroy
	public void dispose() {

	}

	/**
	 * Runs on the UI thread because of UIEventTopic. It returns early while any service is null
	 * and stops before activating if createPart returns null.
	 */
	@Inject
	@Optional
	private void newFileTransferJobHandler(@UIEventTopic("TRANSFER_JOB/NEW") IFileTransferJob newJob) {

		if (modelService == null || application == null || partService == null)
			return;

		MPart progressView = (MPart) modelService.find(FTPQueueViewer.ID, application);

		if (progressView == null) {
			progressView = partService.createPart(FTPQueueViewer.ID);

			if (progressView != null) {
				partService.showPart(progressView, EPartService.PartState.VISIBLE);
			}
		}

		if (progressView == null)
			return;

		partService.activate(progressView);
	}
}
