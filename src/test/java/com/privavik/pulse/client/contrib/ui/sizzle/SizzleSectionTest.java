package com.privavik.pulse.client.contrib.ui.sizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.TestHost;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SizzleSectionTest {
	static {
		TestHost.start();
	}

	Display display;
	Shell shell;
	FormToolkit toolkit;

	@Before
	public void setUp() {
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

	@Test
	public void aDescriptionAddsItsHeightOnce() {
		SizzleSection section = new SizzleSection(shell, toolkit, false);
		section.setClient(toolkit.createLabel(section, "first line\nsecond line\nthird line\nfourth line\nfifth line"));
		int without = section.computeSize(300, SWT.DEFAULT).y;
		section.setDescription("What the section holds.");
		int description = section.descriptionLabel.computeSize(300 - 60, SWT.DEFAULT, true).y;
		assertEquals(without + description + 4, section.computeSize(300, SWT.DEFAULT).y);
	}

	@Test
	public void disposingReleasesColorsFontAndToolbarBackground() {
		SizzleSection section = new SizzleSection(shell, toolkit, false);
		section.getToolBarManager().add(new Action("Act") {
		});
		section.getToolBarManager().update(true);
		shell.setSize(400, 200);
		shell.open();
		while (display.readAndDispatch()) {
		}
		Image background = section.getToolBarManager().getControl().getBackgroundImage();
		assertTrue(background != null);

		section.dispose();
		assertTrue(background.isDisposed());
		assertTrue(section.yellow.isDisposed());
		assertTrue(section.headerFont.isDisposed());
	}
}
