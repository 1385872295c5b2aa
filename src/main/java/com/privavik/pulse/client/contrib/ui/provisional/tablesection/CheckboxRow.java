/*
 * Wraps a one-row SWT check table so a single labelled checkbox can act as a JFace ICheckable. The
 * row is the only element: check-state queries and updates accept null or this object, and
 * toggling the box notifies registered ICheckStateListeners with this object as both source and
 * element. Other SWT listeners and layout data pass straight through to the table.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CheckboxRow implements ICheckable {

	/**
	 * Used in the table style to request that the one-row table show no scroll bars.
	 */
	public static final int NO_SCROLL = SWT.NO_SCROLL;

	protected Table table;
	protected TableItem check;
	/**
	 * A HashSet, so adding the same listener twice registers it once.
	 */
	protected Set<ICheckStateListener> listeners;
	protected TableColumn column;

	public CheckboxRow(Composite composite, String checkboxId,
			FormToolkit toolkit) {
		table = new Table(composite, SWT.SINGLE | NO_SCROLL | SWT.CHECK
				| SWT.FULL_SELECTION);
		check = new TableItem(table, SWT.NONE);
		check.setChecked(false);
		check.setText(checkboxId);

		column = new TableColumn(table, SWT.LEFT);

		listeners = new HashSet<ICheckStateListener>();

		// Keeps the single column as wide as the table so the label spans the whole row.
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle bounds = table.getBounds();
				// On Mac the width drops by a fixed 26 and by an enabled vertical bar's width;
				// e.g. a 300-wide table with a 15-wide bar gives a 259-wide column.
				if (TitledTableViewer.isMac()) {
					bounds.width -= 26;
					if (table.getVerticalBar() != null
							&& table.getVerticalBar().isEnabled())
						bounds.width -= table.getVerticalBar().getSize().x;
				}
				column.setWidth(bounds.width);
			}
		});

		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only clicks on the checkbox fire check-state events; plain row selections have
				// another detail and are ignored here, though listeners added through
				// addSelectionListener still receive them.
				if (e.detail == SWT.CHECK) {
					for (ICheckStateListener listener : listeners) {
						listener.checkStateChanged(new CheckStateChangedEvent(
								CheckboxRow.this, CheckboxRow.this, check
										.getChecked()));
					}
				}
			}
		});
	}

	public boolean isChecked() {
		return check.getChecked();
	}

	public boolean setChecked(boolean state) {
		// A disposed item is left untouched, yet the method still reports true.
		if (!check.isDisposed())
			check.setChecked(state);
		return true;
	}

	public void setText(String s) {
		if (!check.isDisposed())
			check.setText(s);
	}

	public void setLayoutData(Object layoutData) {
		table.setLayoutData(layoutData);
	}

	public void addTraverseListener(TraverseListener traverseListener) {
		table.addTraverseListener(traverseListener);
	}

	public void removeTraverseListener(TraverseListener traverseListener) {
		table.removeTraverseListener(traverseListener);
	}

	@Override
	public void addCheckStateListener(ICheckStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean getChecked(Object element) {
		// Any element other than null or this row is not part of this checkable and reads as
		// unchecked.
		if (element != null && element != this)
			return false;
		return isChecked();
	}

	@Override
	public void removeCheckStateListener(ICheckStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean setChecked(Object element, boolean state) {
		// Foreign elements are refused with false; null and this row delegate to
		// setChecked(boolean).
		if (element != null && element != this)
			return false;
		return setChecked(state);
	}

	public Control getControl() {
		return table;
	}

	public void highlightCheck() {
		// Row 0 is the only row, so selecting it highlights the checkbox; forceFocus sends
		// keyboard input to the table.
		table.select(0);
		table.forceFocus();
	}

	public void clearHighlight() {
		table.deselectAll();
	}

	public void addSelectionListener(SelectionListener selectionListener) {
		table.addSelectionListener(selectionListener);
	}

	public boolean isSelected() {
		// With a single row, a selection count of one means the checkbox row is highlighted.
		if (table.getSelectionCount() == 1)
			return true;
		return false;
	}

	public void addKeyListener(KeyListener keyListener) {
		table.addKeyListener(keyListener);
	}

	public void removeKeyListener(KeyListener keyListener) {
		table.removeKeyListener(keyListener);
	}

	public void addMouseWheelListener(MouseWheelListener mouseWheelListener) {
		table.addMouseWheelListener(mouseWheelListener);
	}
}
