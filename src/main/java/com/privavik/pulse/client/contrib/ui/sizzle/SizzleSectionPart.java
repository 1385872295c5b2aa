/*
 * Adapts a SizzleSection to an Eclipse Forms part, adopting a given section or building one in a
 * parent, and forwards focus calls to the section's client control.
 */
package com.privavik.pulse.client.contrib.ui.sizzle;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SizzleSectionPart extends AbstractFormPart {

	private SizzleSection section;

	public SizzleSectionPart(SizzleSection section) {
		this.section = section;
	}

	/**
	 * Defaults to a non-compact section.
	 */
	public SizzleSectionPart(Composite parent, FormToolkit toolkit) {
		section = new SizzleSection(parent, toolkit, false);
	}

	public SizzleSectionPart(Composite parent, FormToolkit toolkit, boolean compact) {
		section = new SizzleSection(parent, toolkit, compact);
	}

	public SizzleSection getSection() {
		return section;
	}

	/**
	 * The section doubles as the contents parent.
	 */
	public Composite getContentsParent() {
		return section;
	}

	/**
	 * Does nothing while the section has no client.
	 */
	public void setFocus() {
		Control client = section.getClient();
		if (client != null)
			client.setFocus();
	}

	/**
	 * Reports false while the section has no client.
	 */
	public boolean isFocusControl() {
		Control client = section.getClient();
		if (client == null)
			return false;
		return client.isFocusControl();
	}
}
