/*
 * Builds a collapsible section whose contents area stacks two panels: a summary row (a checkbox
 * plus a "Show Details" link) and a details panel that hosts exactly one child TitledViewer. The
 * two links swap the stack's top control, relayout, and move focus into whichever panel is now
 * shown. Almost every viewer call (input, providers, filters, selection, refresh) is forwarded to
 * the child, so setChildTitledViewer must run before any of them. Whenever input is set or
 * refreshed, the checkbox text is rebuilt from the child's row counts and its check state is
 * synced to a ClientBlueprintSelectableGroup input.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Provides an UI surface composed of a summary, actionable checkbox and
 * possibility to expand a table for details. The viewer must contain only a
 * single child {@link TitledViewer} provided via the
 * {@link #setChildTitledViewer(TitledViewer)} method. Simply create an
 * appropriate {@link TitledViewer} (such as a {@link TitledTableViewer} and
 * then pass it to the
 * {@link TitledCheckableSummaryViewer#setChildTitledViewer(TitledViewer)} for
 * management.
 */
public class TitledCheckableSummaryViewer extends TitledViewer {

	protected TitledViewer child;
	protected StackLayout stack;
	protected Composite summaryComposite;
	protected Composite detailsComposite;
	protected CheckboxRow checkbox;
	protected Hyperlink showDetails;

	protected String textPatternSingle = "Apply this change; {1} excluded"; //$NON-NLS-1$
	protected String textPatternMulti = "Apply these {0} changes; {1} excluded"; //$NON-NLS-1$
	protected String detailsTitle = "Details of changes available:"; //$NON-NLS-1$
	protected Hyperlink hideDetails;
	protected Label detailsLabel;
	protected String summaryDescription;
	protected Label summaryLabel;

	/**
	 * Java runs field initializers only after super() returns. If the details label already exists
	 * at this point, its text is set again so that it shows the initialized detailsTitle.
	 */
	public TitledCheckableSummaryViewer(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit, false);
		if (detailsLabel != null) {
			detailsLabel.setText(detailsTitle);
		}
	}

	/**
	 * Both strings are MessageFormat patterns. {0} receives the applicable count and {1} the
	 * excluded count. The single pattern is used only when the applicable count is exactly 1.
	 */
	public void setSummaryTextPattern(String singleText, String pluralText) {
		textPatternSingle = singleText;
		textPatternMulti = pluralText;
	}

	public void setDetailsText(String hyperlinkDetails) {
		detailsTitle = hyperlinkDetails;
		if (detailsLabel != null) {
			detailsLabel.setText(detailsTitle);
		}
	}

	/**
	 * On the first call, the label is created lazily in the summary panel, spanning both columns
	 * and indented by 30 pixels. Later calls only replace its text, so the summary controls must
	 * already exist.
	 */
	public void setSummaryDescription(String summaryDescription) {
		this.summaryDescription = summaryDescription;
		if (summaryLabel == null) {
			summaryLabel = getToolkit().createLabel(summaryComposite,
					summaryDescription, SWT.LEFT | SWT.WRAP);
			summaryLabel.setForeground(PulseToolkit.getDefault()
					.getInactiveContentsColor(getToolkit()));
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.horizontalSpan = 2;
			gd.horizontalIndent = 30;
			summaryLabel.setLayoutData(gd);
		} else {
			summaryLabel.setText(summaryDescription);
		}
	}

	@Override
	protected void createContents(Composite parent, FormToolkit toolkit) {
		// The stacked panels are created inside contentsComposite, so the core controls have to be
		// built first.
		createCoreControls(parent, toolkit);
		stack = new StackCompactLayout();
		summaryComposite = toolkit.createComposite(contentsComposite);
		// createSummaryControls casts this GridLayout and adjusts it, so the layout must be set
		// before the summary controls are created.
		initLayout(summaryComposite);
		detailsComposite = toolkit.createComposite(contentsComposite);
		initLayout(detailsComposite);
		// The section opens collapsed, with the summary row on top.
		stack.topControl = summaryComposite;
		contentsComposite.setLayout(stack);
		createSummaryControls(toolkit);
		createDetailsControls(toolkit);
	}

	private void createDetailsControls(FormToolkit toolkit) {
		Composite detailsControl = toolkit.createComposite(detailsComposite);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 4;
		gl.horizontalSpacing = 0;
		detailsControl.setLayout(gl);
		detailsControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		setupDetails(toolkit, detailsControl);

		hideDetails = toolkit.createHyperlink(detailsControl,
				"Hide Details", SWT.NONE); //$NON-NLS-1$
		PulseToolkit.getDefault().shrinkFont(hideDetails);
		GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
		hideDetails.setLayoutData(gd);
		// Collapse mirrors the Show Details handler. The stack swaps first, because
		// selectFirstItem checks which panel is on top. It then relays out, so that the scrolled
		// container measures the new height.
		hideDetails.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				stack.topControl = summaryComposite;
				summaryDetailsChanged(false);
				contentsComposite.layout(true);
				updateScrolledCompositeIfAvailable();
				selectFirstItem();
				takeFocus();
			}
		});
	}

	/**
	 * Override point for what sits left of "Hide Details" in the two-column row. Overriding it
	 * without assigning detailsLabel means setDetailsText only stores the text.
	 */
	protected void setupDetails(FormToolkit toolkit, Composite detailsControl) {
		detailsLabel = toolkit.createLabel(detailsControl, detailsTitle,
				SWT.LEFT);
		detailsLabel.setForeground(PulseToolkit.getDefault()
				.getInactiveContentsColor(toolkit));
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		detailsLabel.setLayoutData(gd);
	}

	protected void createSummaryControls(FormToolkit toolkit) {
		// configure the summary layout
		GridLayout gl = (GridLayout) summaryComposite.getLayout();
		gl.numColumns = 2;
		gl.marginRight = 4;
		checkbox = new CheckboxRow(summaryComposite, "Apply these changes", //$NON-NLS-1$
				toolkit);
		checkbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		checkbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (checkbox.isSelected()) {
					takeFocus();
				}
			}
		});
		checkbox.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Only the arrow traversals move between sibling titled viewers. Every other
				// traversal detail keeps its default handling.
				switch (e.detail) {
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					traverseToPreviousTitledViewer(e);
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					traverseToNextTitledViewer(e);
					break;
				}
			}
		});
		showDetails = toolkit.createHyperlink(summaryComposite,
				"Show Details", SWT.NONE); //$NON-NLS-1$
		PulseToolkit.getDefault().shrinkFont(showDetails);
		GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
		showDetails.setLayoutData(gd);
		showDetails.addHyperlinkListener(new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				stack.topControl = detailsComposite;
				summaryDetailsChanged(true);
				contentsComposite.layout(true);
				updateScrolledCompositeIfAvailable();
				selectFirstItem();
				takeFocus();
			}
		});
	}

	/**
	 * Hook called with the new state after each swap and before the relayout. It does nothing
	 * here.
	 */
	protected void summaryDetailsChanged(boolean showDetails) {

	}

	private void initLayout(Composite composite) {
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 2;
		composite.setLayout(gl);
	}

	/**
	 * The child's control should be created with this composite as its parent, so that it appears
	 * in the details panel.
	 */
	public Composite getParentForChild() {
		return detailsComposite;
	}

	/**
	 * Stores the child that all delegating methods use; until this is called, child is null and
	 * those methods throw NullPointerException. The child is laid out to fill the width, and its
	 * title is cleared.
	 */
	public void setChildTitledViewer(TitledViewer viewer) {
		child = viewer;
		child.getControl().setLayoutData(
				new GridData(GridData.FILL, SWT.TOP,
						true, false));
		child.setTitle(null);
		child.setParent(this);
	}

	@Override
	protected final void createCustomContentsBeforeTable(Composite parent,
			FormToolkit toolkit) {

	}

	@Override
	protected void clearSelection() {
		checkbox.clearHighlight();
		child.clearSelection();
	}

	/**
	 * This viewer owns no JFace viewer of its own; getViewer returns the child's viewer instead.
	 */
	@Override
	protected final StructuredViewer createViewer(Composite parent,
			FormToolkit toolkit) {
		throw new IllegalStateException("must not be called"); //$NON-NLS-1$
	}

	@Override
	protected void updateScrolledCompositeIfAvailable() {
		// The scrolled composite, if any, is looked up through the control's data under a known
		// key. If nothing is stored there, the relayout is skipped.
		Object sc = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (sc instanceof TitledViewersScrolledComposite) {
			((TitledViewersScrolledComposite) sc).layoutChildren();
		}
	}

	@Override
	public void setContentProvider(IStructuredContentProvider provider) {
		child.setContentProvider(provider);
	}

	@Override
	public void setLabelProvider(IBaseLabelProvider provider) {
		child.setLabelProvider(provider);
	}

	@Override
	public void setComparator(ViewerComparator comparator) {
		child.setComparator(comparator);
	}

	@Override
	public void addFilter(ViewerFilter filter) {
		child.addFilter(filter);
	}

	@Override
	public void removeFilter(ViewerFilter filter) {
		child.removeFilter(filter);
	}

	@Override
	public void setInput(Object input) {
		child.setInput(input);
		// The checkbox text depends on the child's rows, so it is rebuilt right after the input
		// reaches the child.
		updateCheckboxTitle();
	}

	@Override
	public ISelection getSelection() {
		return child.getSelection();
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		child.addSelectionChangedListener(listener);
	}

	@Override
	public StructuredViewer getViewer() {
		return child.getViewer();
	}

	@Override
	public IContentProvider getContentProvider() {
		return child.getContentProvider();
	}

	@Override
	public IBaseLabelProvider getLabelProvider() {
		return child.getLabelProvider();
	}

	@Override
	public void refresh() {
		child.refresh();
		// With no input there is nothing to count, so the checkbox text is left as it was.
		if (child.getInput() != null) {
			updateCheckboxTitle();
		}
	}

	@Override
	public void refresh(Object element) {
		child.refresh(element);
	}

	@Override
	public Object getInput() {
		return getViewer().getInput();
	}

	@Override
	public void setSorter(ViewerSorter sorter) {
		child.setSorter(sorter);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void setMenu(Menu menu) {
		getViewer().getControl().setMenu(menu);
	}

	@Override
	protected void selectFirstItem() {
		if (stack.topControl == summaryComposite) {
			checkbox.highlightCheck();
		} else {
			child.selectFirstItem();
		}
	}

	@Override
	protected void selectLastItem() {
		if (stack.topControl == summaryComposite) {
			checkbox.highlightCheck();
		} else {
			child.selectLastItem();
		}
	}

	@Override
	public void associate(TitledViewersScrolledComposite sc) {
		// The child, not this wrapper, is registered with the scrolled composite.
		sc.addTitledSectionChild(child);
	}

	@Override
	protected final void registerViewerListeners() {

	}

	@Override
	public boolean isViewerActive() {
		if (stack.topControl == detailsComposite) {
			return true;
		}
		return false;
	}

	@Override
	public void addMouseWheelListener(MouseWheelListener listener) {
		// Registering on both keeps wheel scrolling working whichever panel is showing.
		child.addMouseWheelListener(listener);
		checkbox.addMouseWheelListener(listener);
	}

	@Override
	public Rectangle getSelectionBounds() {
		// Collapsed: the whole control's bounds are mapped from parent-relative to display
		// coordinates.
		if (stack.topControl == summaryComposite) {
			Rectangle bounds = getControl().getBounds();
			Point p = getControl().getParent().toDisplay(bounds.x, bounds.y);
			bounds.x = p.x;
			bounds.y = p.y;
			return bounds;
		} else {
			Rectangle bounds = child.getSelectionBounds();
			// The child returns display coordinates. Mapping them back tells whether the selection
			// starts exactly at the child control's origin. In that case, the rectangle is grown
			// up and left by contentsComposite's offset, so that it reaches the top of this
			// section.
			Point p = child.getControl().toControl(bounds.x, bounds.y);

			if (p.x == 0 && p.y == 0) {
				Rectangle b = contentsComposite.getBounds();
				bounds.x -= b.x;
				bounds.y -= b.y;
				bounds.width += b.x;
				bounds.height += b.y;
			}

			return bounds;
		}
	}

	protected int countApplicableItems() {
		// CheckboxTableViewer is a subclass of TableViewer, so it is tested first. A checkbox
		// table counts only checked rows, a plain table counts every row, and a tree counts only
		// its top-level items.
		if (getViewer() instanceof CheckboxTableViewer) {
			return ((CheckboxTableViewer) getViewer()).getCheckedElements().length;
		}
		if (getViewer() instanceof TableViewer) {
			return ((TableViewer) getViewer()).getTable().getItemCount();
		}
		if (getViewer() instanceof TreeViewer) {
			return ((TreeViewer) getViewer()).getTree().getItems().length;
		}
		return 0;
	}

	protected int countExcludedItems() {
		// Excluded means unchecked rows, so the count is nonzero only for a checkbox table. For
		// example, 5 rows with 3 checked gives 2.
		if (getViewer() instanceof CheckboxTableViewer) {
			return ((TableViewer) getViewer()).getTable().getItemCount()
					- ((CheckboxTableViewer) getViewer()).getCheckedElements().length;
		}
		return 0;
	}

	protected void updateCheckboxTitle() {
		// Example: in a checkbox table with 5 rows and 3 checked, the multi pattern yields "Apply
		// these 3 changes; 2 excluded". With exactly 1 checked, the single pattern yields "Apply
		// this change; 4 excluded".
		int selected = countApplicableItems();
		checkbox.setText(MessageFormat.format(
				selected == 1 ? textPatternSingle: textPatternMulti, 
						selected, countExcludedItems()));
		Object input = getInput();
        // For a group input, the checkbox is checked exactly when the group's state is SELECTED;
        // any other input leaves the check state untouched.
        if ( input instanceof ClientBlueprintSelectableGroup ) {
        	ClientBlueprintSelectableGroup group = (ClientBlueprintSelectableGroup) input;
            checkbox.setChecked(group.getState() == ClientBlueprintSelectableGroup.GroupState.SELECTED);
        }
	}

	/**
	 * A plain StackLayout reports the size of its largest child, which would keep a collapsed
	 * section as tall as its details. This version measures only the top control. For example, a
	 * 20-pixel summary row with a marginHeight of 2 reports a height of 24 regardless of the
	 * details panel. A non-default hint replaces the computed value for that dimension.
	 */
	protected final class StackCompactLayout extends StackLayout {
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint,
				boolean flushCache) {
			Point oneSize = topControl.computeSize(wHint, hHint, flushCache);
			int width = oneSize.x + 2 * marginWidth;
			int height = oneSize.y + 2 * marginHeight;
			if (wHint != SWT.DEFAULT)
				width = wHint;
			if (hHint != SWT.DEFAULT)
				height = hHint;
			return new Point(width, height);
		}
	}

}
