/*
 * Command handler that looks for the FTP queue part in the current window, creates and shows it
 * when absent, and then activates it. If creating the part returns null it returns without
 * activating anything.
 */
package com.calvetro.ui.ftpqueue;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenFTPQueueViewHandler {

	@Execute
	public void openFTPQueueView(EModelService modelService, MWindow mWindow, EPartService partService) {

		MPart progressView = (MPart) modelService.find(FTPQueueViewer.ID, mWindow);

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
