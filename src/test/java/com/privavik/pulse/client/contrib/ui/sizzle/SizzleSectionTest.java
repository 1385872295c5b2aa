/*
 * Checks that a SizzleSection's size grows by exactly a description's height, and that disposing
 * the section frees the resources it created.
 */
package com.privavik.pulse.client.contrib.ui.sizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.WidgetFixture;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.junit.Test;

public class SizzleSectionTest extends WidgetFixture {
	@Test
	public void aDescriptionAddsItsHeightOnce() {
		SizzleSection section = new SizzleSection(shell, toolkit, false);
		section.setClient(toolkit.createLabel(section, "first line\nsecond line\nthird line\nfourth line\nfifth line"));
		// Measured at a width hint of 300.
		int without = section.computeSize(300, SWT.DEFAULT).y;
		section.setDescription("What the section holds.");
		// The label is measured at 300 - 60 = 240 wide; the expected height is the base height
		// plus that label plus 4.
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
		// The shell is pumped until idle so the toolbar has its background image.
		while (display.readAndDispatch()) {
		}
		Image background = section.getToolBarManager().getControl().getBackgroundImage();
		assertTrue(background != null);

		// One dispose must free the toolbar image, the yellow color and the header font.
		section.dispose();
		assertTrue(background.isDisposed());
		assertTrue(section.yellow.isDisposed());
		assertTrue(section.headerFont.isDisposed());
	}
}
