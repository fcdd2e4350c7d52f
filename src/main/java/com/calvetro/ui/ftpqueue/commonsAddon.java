/*
 * At application start, has the Eclipse context build a QMonitor and inject its dependencies, then
 * registers that instance in the context under its class so other parts receive the same one.
 */
package com.calvetro.ui.ftpqueue;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

public class commonsAddon {
	@PostConstruct
	public void init(MApplication app, IEclipseContext context) {
		QMonitor qMonitor = ContextInjectionFactory.make(QMonitor.class,context);

		context.set(QMonitor.class, qMonitor);

	}
}
