/*
 * Builds a form table viewer whose columns come from an IColumnProvider and keeps them at equal
 * widths on each resize. Arrow-key traversal past the first or last row hands focus to the
 * neighboring titled viewer, and a non-empty selection takes focus. getSelectionBounds reports the
 * selected rows in display coordinates, widened to the surrounding composites when the first row
 * is selected.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Form UI element that surfaces a {@link TableViewer} viewer with the columns
 * of an {@link IColumnProvider}
 */
public class TitledTableViewer extends TitledViewer {

	public TitledTableViewer(Composite parent, FormToolkit toolkit,
			IColumnProvider columnProvider, boolean multi) {
		// setupTable reads getViewer, so it can run only after the superclass constructor.
		super(parent, toolkit, multi);
		setupTable(columnProvider);
	}

	public static boolean isMac() {
		return "macosx".equals(Platform.getOS()); //$NON-NLS-1$
	}

	private void setupTable(IColumnProvider columnProvider) {
		final Table table = ((TableViewer) getViewer()).getTable();
		// The header turns visible as soon as any column has a non-null name; if all names are
		// null it stays hidden.
		for (int i = 0; i < columnProvider.getNumberOfColumns(); i++) {
			TableColumn column = new TableColumn(table,
					columnProvider.getColumnStyle(i));
			String name = columnProvider.getColumnName(i);
			if (name != null) {
				column.setText(name);
				table.setHeaderVisible(true);
			}
		}

		table.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				sizeColumns();
			}
		});

		// Sized once now, because the resize listener fires only on later size changes.
		sizeColumns();
	}

	public void sizeColumns() {
		Table table = ((TableViewer) getViewer()).getTable();
		TableColumn[] columns = table.getColumns();
		if (columns.length == 0) {
			return;
		}
		// Integer division: a 500-pixel client area with 3 columns gives 166 each, leaving 2
		// pixels unused.
		int width = table.getClientArea().width;
		for (TableColumn column : columns) {
			column.setWidth(width / columns.length);
		}
	}

	@Override
	protected TableViewer createViewer(Composite parent, FormToolkit toolkit) {
		// The toolkit's border style is cleared only while the table is made and restored in
		// finally, even if creation throws.
		int border = toolkit.getBorderStyle();
		toolkit.setBorderStyle(SWT.NULL);
		try {
			return new TableViewer(toolkit.createTable(parent, NO_SCROLL
					| (multi ? SWT.MULTI : SWT.SINGLE) | SWT.FULL_SELECTION)) {
				// Both refresh overloads update the enclosing scrolled composite afterwards,
				// whichever one callers use.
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
			toolkit.setBorderStyle(border);
		}
	}

	@Override
	protected void selectFirstItem() {
		Table table = (Table) getViewer().getControl();
		table.forceFocus();
		// On an empty table SWT ignores the out-of-range index, so nothing is selected.
		table.setSelection(0);
	}

	@Override
	protected void selectLastItem() {
		Table table = (Table) getViewer().getControl();
		table.forceFocus();
		// An empty table gives index -1 here, which SWT also ignores.
		table.setSelection(table.getItemCount() - 1);
	}

	@Override
	protected void registerViewerListeners() {
		Table table = (Table) getViewer().getControl();
		table.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Left and right arrows keep their default handling; the rest applies only with
				// exactly one row selected, handing off at index 0 for previous and at the last
				// index for next, else the table moves inside itself.
				if (e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.ARROW_LEFT) {
					return;
				}
				Table table = (Table) getViewer().getControl();
				if (table.getSelectionCount() != 1) {
					return;
				}
				switch (e.detail) {
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					if (table.getSelectionIndex() == 0) {
						traverseToPreviousTitledViewer(e);
					}
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					if (table.getSelectionIndex() == table.getItemCount() - 1) {
						traverseToNextTitledViewer(e);
					}
					break;
				}
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!getViewer().getSelection().isEmpty()) {
					takeFocus();
				}
			}
		});
	}

	@Override
	public Rectangle getSelectionBounds() {
		Table control = ((TableViewer) viewer).getTable();
		TableItem[] selection = control.getSelection();
		if (selection.length == 0) {
			return null;
		}
		Rectangle bounds = selection[0].getBounds();
		Rectangle result = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		// Checked before the loop that merges the bounds of all selected rows.
		boolean containsFirstItem = control.isSelected(0);
		for (int i = 1; i < selection.length; i++) {
			result.add(selection[i].getBounds());
		}
		// Row bounds are relative to the table; this moves the corner into display coordinates.
		Point p = control.toDisplay(result.x, result.y);
		result.x = p.x;
		result.y = p.y;
		// With the first row selected, the top-left corner moves up and left by the offsets of
		// contentsComposite and the table in their parents while the bottom-right stays; for
		// example, offsets (5,30) and (0,20) give x-5, y-50, width+5, height+50.
		if (containsFirstItem) {
			Rectangle b = contentsComposite.getBounds();
			result.x -= b.x;
			result.y -= b.y;
			result.width += b.x;
			result.height += b.y;
			b = control.getBounds();
			result.x -= b.x;
			result.y -= b.y;
			result.width += b.x;
			result.height += b.y;
		}
		return result;
	}
}
