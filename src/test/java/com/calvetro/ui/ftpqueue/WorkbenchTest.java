/*
 * Checks how the plug-in joins an Eclipse 4 workbench without starting one. It reads
 * META-INF/MANIFEST.MF, plugin.xml and the model fragment that plugin.xml names. It builds the
 * add-on and the queue viewer by ContextInjectionFactory in hand-made contexts and calls their
 * event methods by reflection through call. The three mocked services are fields, so within a test
 * the menu handler and the add-on's QMonitor share them, and each verify counts calls from both
 * routes. The file paths are relative, so the tests expect the bundle root as the working
 * directory.
 */
package com.calvetro.ui.ftpqueue;

import static com.calvetro.ui.ftpqueue.QueueViewsTest.file;
import static com.calvetro.ui.ftpqueue.QueueViewsTest.transfer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleActivator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in as the workbench joins it: its registration, the handler and the add-on that open the
 * view, and the view made by dependency injection, with its event handlers called as the event
 * broker calls them.
 */
class WorkbenchTest {

	private final EModelService models = mock(EModelService.class);
	private final EPartService parts = mock(EPartService.class);
	private final MPart part = mock(MPart.class);

	/**
	 * Calls the first method declared on the target's own class with the given name, private or
	 * not, passing data as its one argument. Inherited methods are not searched. An exception
	 * thrown inside the handler arrives as InvocationTargetException and so becomes an
	 * AssertionError, as a missing name does.
	 */
	static void call(Object target, String handler, Object data) {
		try {
			for (Method method : target.getClass().getDeclaredMethods())
				if (method.getName().equals(handler)) {
					method.setAccessible(true);
					method.invoke(target, data);
					return;
				}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no handler " + handler);
	}

	@Test
	void fragmentRegistersTheClassesOfThisBundle() throws Exception {
		Attributes manifest = new Manifest(new FileInputStream("META-INF/MANIFEST.MF")).getMainAttributes();
		// Keeps the text before the first semicolon, so "a.b;singleton:=true" gives "a.b".
		String bundle = manifest.getValue("Bundle-SymbolicName").split(";")[0];
		// The named activator must load on the test class path and implement BundleActivator.
		assertTrue(BundleActivator.class.isAssignableFrom(Class.forName(manifest.getValue("Bundle-Activator"))));
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml")).getDocumentElement();
		String fragment = ((Element) plugin.getElementsByTagName("fragment").item(0)).getAttribute("uri");
		// Lists every element in document order, so a Command is met before the handlers and menu
		// items written after it.
		NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fragment)).getElementsByTagName("*");
		List<String> classes = new ArrayList<>();
		String command = null;
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String uri = element.getAttribute("contributionURI");
			if (!uri.isEmpty()) {
				// Each contribution must be a bundleclass URI of this bundle, and the text after
				// its last slash must be a loadable class name.
				assertTrue(uri.startsWith("bundleclass://" + bundle + "/"), uri);
				classes.add(Class.forName(uri.substring(uri.lastIndexOf('/') + 1)).getSimpleName());
			}
			if (element.getAttribute("xsi:type").equals("commands:Command"))
				command = element.getAttribute("xmi:id");
			// A Handler or HandledMenuItem must name the id of the last Command read before it.
			if (element.getAttribute("xsi:type").matches("commands:Handler|menu:HandledMenuItem"))
				assertEquals(command, element.getAttribute("command"));
			if (element.getAttribute("xsi:type").equals("basic:PartDescriptor"))
				assertEquals(FTPQueueViewer.ID, element.getAttribute("elementId"));
		}
		assertEquals(List.of("FTPQueueViewer", "OpenFTPQueueViewHandler", "commonsAddon"), classes);
	}

	/** Runs the menu's handler, then the add-on's QMonitor on a new job, against the same services. */
	private void openByHandlerAndByNewJob() {
		new OpenFTPQueueViewHandler().openFTPQueueView(models, mock(MWindow.class), parts);
		call(addonMonitor(true), "newFileTransferJobHandler", mock(IFileTransferJob.class));
	}

	/**
	 * Makes commonsAddon by injection in a new context. The context holds a mocked application
	 * that answers with that same context, the model service and, if asked, the part service.
	 * Afterwards the add-on must have left a QMonitor in the context.
	 */
	private QMonitor addonMonitor(boolean withPartService) {
		IEclipseContext context = EclipseContextFactory.create();
		MApplication application = mock(MApplication.class);
		when(application.getContext()).thenReturn(context);
		context.set(MApplication.class, application);
		context.set(EModelService.class, models);
		if (withPartService)
			context.set(EPartService.class, parts);
		ContextInjectionFactory.make(commonsAddon.class, context);
		QMonitor monitor = context.get(QMonitor.class);
		assertNotNull(monitor);
		return monitor;
	}

	/**
	 * models.find is unstubbed and returns null, so both routes create the part, show it VISIBLE
	 * and activate it, which gives two calls of each.
	 */
	@Test
	void openCreatesShowsAndActivatesWhenThereIsNoPart() {
		when(parts.createPart(FTPQueueViewer.ID)).thenReturn(part);
		openByHandlerAndByNewJob();
		verify(parts, times(2)).showPart(part, PartState.VISIBLE);
		verify(parts, times(2)).activate(part);
	}

	@Test
	void openOnlyActivatesAnExistingPart() {
		// find returns the part for the view's id, so neither route creates one, yet both activate
		// it.
		when(models.find(eq(FTPQueueViewer.ID), any())).thenReturn(part);
		openByHandlerAndByNewJob();
		verify(parts, never()).createPart(any());
		verify(parts, times(2)).activate(part);
	}

	@Test
	void openDoesNothingWithoutADescriptorOrAService() {
		openByHandlerAndByNewJob();
		verify(parts, never()).activate(any());

		// clearInvocations forgets the calls made so far. With no EPartService in the context, the
		// monitor must not touch the model service at all.
		clearInvocations(models);
		call(addonMonitor(false), "newFileTransferJobHandler", mock(IFileTransferJob.class));
		verifyNoInteractions(models);
	}

	@Test
	void queueViewerKeepsTheQueueListsCurrentAndStopsItsTimersWhenClosed() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<IFileTransferJob> jobs = new ArrayList<>(), doneJobs = new ArrayList<>();
		List<IFtpFileTransfer> active = new ArrayList<>(), done = new ArrayList<>();
		IFTPQueue queue = mock(IFTPQueue.class);
		when(queue.getJobs()).thenReturn(jobs);
		when(queue.getActiveFiles()).thenReturn(active);
		when(queue.getDoneFiles()).thenReturn(done);
		when(queue.getDoneJobs()).thenReturn(doneJobs);
		// Holds what the viewer injects: its parent composite, a real MPart from MBasicFactory,
		// the active shell, and the mocked queue whose getters return the four lists above.
		IEclipseContext context = EclipseContextFactory.create();
		context.set(Composite.class, shell);
		context.set(MPart.class, MBasicFactory.INSTANCE.createPart());
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		context.set(IFTPQueue.class, queue);
		FTPQueueViewer viewer = ContextInjectionFactory.make(FTPQueueViewer.class, context);
		assertEquals("Active", viewer.tabFolder.getItem(0).getText());
		assertEquals("Jobs", viewer.tabFolder.getItem(1).getText());
		assertEquals("Done", viewer.tabFolder.getItem(2).getText());

		IFileTransferJob job = transfer(IFileTransferJob.class, TransferStatus.RUNNING, 0);
		// Called on the UI thread, the new-job handler must add the job to the queue's jobs list.
		call(viewer, "newFileTransferJobHandler", job);
		assertEquals(List.of(job), jobs);

		// @EventTopic handlers run on the event thread while the UI thread goes on.
		BiConsumer<String, Object> post = (handler, data) -> {
			// Runs the handler on its own thread and keeps dispatching display events until it
			// ends, so anything the handler waits for on the UI thread can run.
			Thread thread = new Thread(() -> call(viewer, handler, data));
			thread.start();
			while (thread.isAlive())
				display.readAndDispatch();
		};
		// An unfinished job stays out of doneJobs. Once isFinished is true, the same event adds
		// it.
		post.accept("statusChangeFileTransferJobHandler", job);
		assertTrue(doneJobs.isEmpty());
		when(job.isFinished()).thenReturn(true);
		post.accept("statusChangeFileTransferJobHandler", job);
		assertEquals(List.of(job), doneJobs);

		// For each ending status, a PENDING file enters no list and RUNNING puts it in active. The
		// ending status then moves it from active to done, and removing it empties done for the
		// next round.
		for (TransferStatus end : List.of(TransferStatus.FINISHED, TransferStatus.STOPED, TransferStatus.ERROR)) {
			IFtpFileTransfer file = file("/src/" + end, TransferStatus.PENDING);
			post.accept("statusChangeFtpFileTransferHandler", file);
			assertTrue(active.isEmpty() && done.isEmpty());
			when(file.getStatus()).thenReturn(TransferStatus.RUNNING);
			post.accept("statusChangeFtpFileTransferHandler", file);
			assertEquals(List.of(file), active);
			when(file.getStatus()).thenReturn(end);
			post.accept("statusChangeFtpFileTransferHandler", file);
			assertTrue(active.isEmpty());
			assertSame(file, done.remove(0));
		}

		// Disposing the context must cancel the viewer's timer and the Jobs tab's timer.
		// java.util.Timer.schedule throws IllegalStateException once its timer is cancelled.
		context.dispose();
		TimerTask nothing = new TimerTask() {
			@Override
			public void run() {
			}
		};
		assertThrows(IllegalStateException.class, () -> viewer.timer.schedule(nothing, 1000));
		assertThrows(IllegalStateException.class, () -> viewer.transferJobsView.timer.schedule(nothing, 1000));
		shell.dispose();
	}
}
