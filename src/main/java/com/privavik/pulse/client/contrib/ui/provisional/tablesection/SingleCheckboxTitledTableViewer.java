/*
 * Puts a single checkbox above a single-selection table, so the whole list is accepted or rejected
 * at once instead of row by row. Arrow traversal moves between the checkbox and the rows: next
 * from the checkbox enters row 0, previous from row 0 returns to the checkbox, and the ends pass
 * to neighbouring titled viewers. Unchecking greys the table text, and the checkbox label is
 * rebuilt from the row count after each refresh or new input. createCustomContentsBeforeTable must
 * have created the checkbox before registerViewerListeners runs, because every listener attaches
 * to it.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SingleCheckboxTitledTableViewer extends TitledTableViewer {

	protected CheckboxRow checkbox;

	/**
	 * Patterns are MessageFormat strings; the count of rows is passed as argument {0}.
	 */
	protected String textPatternSingle = "Apply this change";
	protected String textPatternMulti = "Apply these {0} changes";

	public SingleCheckboxTitledTableViewer(Composite parent,
			FormToolkit toolkit, IColumnProvider columnProvider) {
		super(parent, toolkit, columnProvider, false); // Single selection for
														// this
	}

	public void setCheckboxTextPattern(String singleText, String multiText) {
		this.textPatternSingle = singleText;
		this.textPatternMulti = multiText;
	}

	protected void createCustomContentsBeforeTable(Composite table,
			FormToolkit toolkit) {
		// Make the table contiguous with the checkbox
		((GridLayout) table.getLayout()).verticalSpacing = 0;

		// Add a checkbox at the top
		checkbox = new CheckboxRow(table, "Apply these changes", toolkit);
		checkbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	public void setChecked(boolean state) {
		checkbox.setChecked(state);
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}

	public void addCheckStateListener(ICheckStateListener listener) {
		checkbox.addCheckStateListener(listener);
	}

	public void removeCheckStateListener(ICheckStateListener listener) {
		checkbox.removeCheckStateListener(listener);
	}

	protected void registerViewerListeners() {
		final Table control = (Table) getViewer().getControl();

		checkbox.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				// Left and right arrows keep their default handling; only previous and next arrow
				// traversals move focus below.
				if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT)
					return;
				Table control = (Table) getViewer().getControl();
				switch (e.detail) {
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					traverseToPreviousTitledViewer(e);
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					// Give the table focus and select row 0
					checkbox.clearHighlight();
					control.select(0);
					control.forceFocus();
					ensureVisible(getSelectionBounds());
					// Accepting the event with detail TRAVERSE_NONE consumes the key, so SWT
					// performs no further traversal after focus was moved to the table by hand.
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					break;

				}
			}
		});

		checkbox.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent e) {
				// Enforce disabled look
				updateTableColor();
			}
		});

		checkbox.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// When the checkbox gets selected, give it the focus
				if (checkbox.isSelected()) {
					takeFocus();

					// Clear out table selections
					((Table) getViewer().getControl()).deselectAll();
				}
			}
		});

		control.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT)
					return;
				Table control = (Table) getViewer().getControl();
				int selectionIndex = control.getSelectionIndex();
				switch (e.detail) {
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					// Only row 0 hands focus back up to the checkbox; on other rows the table's
					// own arrow handling moves the selection.
					if (selectionIndex == 0) {
						// Remove selection, then highlight the checkbox
						control.deselectAll();
						checkbox.highlightCheck();
						ensureVisible(getSelectionBounds());
						e.doit = true;
						e.detail = SWT.TRAVERSE_NONE;
					}
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					// From the last row the next arrow leaves this section; an empty table also
					// passes on, since getSelectionIndex gives -1 and getItemCount() - 1 is 0 - 1
					// = -1.
					if (selectionIndex == control.getItemCount() - 1) {
						traverseToNextTitledViewer(e);
					}
					break;
				}
			}
		});

		control.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// An empty selection neither clears the checkbox highlight nor takes focus.
				if (!getViewer().getSelection().isEmpty()) {
					checkbox.clearHighlight();
					takeFocus();
				}
			}
		});

		// Applying the colour once here makes the starting checkbox state visible before any check
		// event arrives.
		updateTableColor();
	}

	protected void updateTableColor() {
		// Rows stay selectable when unchecked; only their text colour changes, switching between
		// the platform default and the toolkit's inactive colour.
		if (checkbox.isChecked()) {
			getViewer()
					.getControl()
					.setForeground(
							null); // Go with the system setting
		} else {
			getViewer().getControl().setForeground(
					PulseToolkit.getDefault().getInactiveContentsColor(
							getToolkit()));
		}
	}

	/**
	 * The first item of this section is the checkbox, which sits above row 0.
	 */
	protected void selectFirstItem() {
		checkbox.highlightCheck();
	}

	protected void clearSelection() {
		super.clearSelection();
		checkbox.clearHighlight();
	}

	@SuppressWarnings("deprecation")
	public Rectangle getSelectionBounds() {
		Rectangle res;
		// Checkbox bounds are mapped to display coordinates and then made relative to
		// contentsComposite; the row branch returns display coordinates, and null when nothing is
		// selected.
		if (checkbox.isSelected()) {
			// Return the checkbox bounds relative to the contentsComposite
			res = checkbox.getControl().getBounds();

			Point selectionPosition = checkbox.getControl().getParent()
					.toDisplay(res.x, res.y);

			res.x = selectionPosition.x;
			res.y = selectionPosition.y;

			// Convert back into relative page coords
			Rectangle bounds = contentsComposite.getBounds();
			res.x -= bounds.x;
			res.y -= bounds.y;

			res.width += bounds.x;
			res.height += bounds.y;
		} else {
			Table table = ((TableViewer) viewer).getTable();
			TableItem[] selection = table.getSelection();
			if (selection.length == 0)
				return null;
			Rectangle tmp = selection[0].getBounds();
			// The rectangle starts at the first selected row and grows with add to cover the rest;
			// rows at y 0 and y 20, each 20 high, give y 0 and height 40.
			res = new Rectangle(tmp.x, tmp.y, tmp.width, tmp.height);
			for (int i = 1; i < selection.length; i++)
				res.add(selection[i].getBounds());
			Point display = table.toDisplay(res.x, res.y);
			res.x = display.x;
			res.y = display.y;
		}

		return res;
	}

	public void refresh() {
		super.refresh();
		updateTitle();
	}

	public void setInput(Object input) {
		super.setInput(input);
		updateTitle();
	}

	protected void updateTitle() {
		// refresh or setInput may run after the table is disposed, so the label is left alone
		// then.
		if (getViewer().getControl().isDisposed())
			return;
		int size = ((TableViewer) getViewer()).getTable().getItemCount();
		// Zero or one row use the single pattern; five rows with the default multi pattern give
		// "Apply these 5 changes".
		String pattern = (size <= 1) ? textPatternSingle : textPatternMulti;
		checkbox.setText(MessageFormat.format(pattern, size));
	}

}
