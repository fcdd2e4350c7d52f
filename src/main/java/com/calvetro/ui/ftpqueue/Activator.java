/*
 * Bundle activator whose start and stop callbacks do nothing, so the bundle needs no setup or
 * teardown.
 */
package com.calvetro.ui.ftpqueue;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
