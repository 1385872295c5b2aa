package com.privavik.pulse.client.contrib.ui;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.Before;

/**
 * The widget tests' shell and form toolkit, made before each test and
 * disposed after it, on the started test host.
 */
public abstract class WidgetFixture {
	static {
		// Starts the host before any widget is made; start() has an empty body, and calling it
		// just runs TestHost's static setup.
		TestHost.start();
	}

	protected Display display;
	protected Shell shell;
	protected FormToolkit toolkit;

	@Before
	public void setUp() {
		// A new shell and toolkit for every test, both disposed afterwards, so nothing carries
		// over between tests.
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		toolkit = new FormToolkit(display);
	}

	@After
	public void tearDown() {
		shell.dispose();
		toolkit.dispose();
	}
}
