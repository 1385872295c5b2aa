/*
 * Puts a checkbox table inside the titled table section and exposes check and gray state through
 * delegating methods. createViewer builds the table with SWT.CHECK, and each public method casts
 * the inherited viewer back to CheckboxTableViewer, so they depend on createViewer having supplied
 * that viewer. Every refresh overload also updates the surrounding scrolled composite, keeping the
 * scroll area sized to the rows after they change.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CheckboxTitledTableViewer extends TitledTableViewer {

	public CheckboxTitledTableViewer(Composite parent, FormToolkit toolkit,
			IColumnProvider columnProvider, boolean multi) {
		super(parent, toolkit, columnProvider, multi);
	}

	protected TableViewer createViewer(Composite composite, FormToolkit toolkit) {
		// Creates the actual table itself
		int borders = toolkit.getBorderStyle();
		toolkit.setBorderStyle(SWT.NULL);
		try {
			// NO_SCROLL leaves scrolling to the enclosing page; MULTI is added only when the
			// section was built for multiple selection.
			return new CheckboxTableViewer(toolkit.createTable(composite,
					SWT.NO_SCROLL | (multi ? SWT.MULTI : 0) | SWT.CHECK
							| SWT.FULL_SELECTION)) {
				@Override
				public void refresh(boolean updateLabels, boolean reveal) {
					super.refresh(updateLabels, reveal);
					updateScrolledCompositeIfAvailable();
				}

				@Override
				public void refresh() {
					super.refresh();
					updateScrolledCompositeIfAvailable();
				}

				@Override
				public void refresh(boolean updateLabels) {
					super.refresh(updateLabels);
					updateScrolledCompositeIfAvailable();
				}
			};
		} finally {
			toolkit.setBorderStyle(borders);
		}
	}

	public Object[] getCheckedElements() {
		return ((CheckboxTableViewer) getViewer()).getCheckedElements();
	}

	public void setAllChecked(boolean state) {
		((CheckboxTableViewer) getViewer()).setAllChecked(state);
	}

	public void setCheckedElements(Object[] elements) {
		((CheckboxTableViewer) getViewer()).setCheckedElements(elements);
	}

	public void setChecked(Object element, boolean state) {
		((CheckboxTableViewer) getViewer()).setChecked(element, state);
	}

	public void setGrayedElements(Object[] elements) {
		((CheckboxTableViewer) getViewer()).setGrayedElements(elements);
	}

	public void setGrayed(Object element, boolean grayed) {
		((CheckboxTableViewer) getViewer()).setGrayed(element, grayed);
	}

	public boolean getGrayed(Object element) {
		return ((CheckboxTableViewer) getViewer()).getGrayed(element);
	}

	public void addCheckStateListener(ICheckStateListener listener) {
		((CheckboxTableViewer) getViewer()).addCheckStateListener(listener);
	}

	public void removeCheckStateListener(ICheckStateListener listener) {
		((CheckboxTableViewer) getViewer()).removeCheckStateListener(listener);
	}

	/**
	 * Disabling the table widget stops every interaction with the rows, not only toggling their
	 * checkboxes.
	 */
	public void setCheckboxesEnabled(boolean state) {
		((CheckboxTableViewer) getViewer()).getTable().setEnabled(state);
	}
}
