/*
 * Wraps a JFace structured viewer in a form composite with an optional clickable heading above it,
 * and forwards most viewer calls straight to that viewer. The constructor runs createContents,
 * which builds the outer composite and the heading, then calls the subclass hooks in a fixed
 * order: extra controls, then the viewer, then its listeners. The heading stays hidden and
 * excluded from layout until setTitle gives it text. Collapsing or expanding the heading flips
 * showingContents through a shared listener, which hides or shows the contents composite.
 * Scrolling, focus and keyboard traversal are handed to a TitledViewersScrolledComposite stored in
 * the control's data, if one is there.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class TitledViewer {

	/**
	 * Key under which both the outer control and the contents composite store this instance, so
	 * code holding only one of those widgets can get back to its TitledViewer.
	 */
	public static final String DATA_TITLED_VIEWER = "titled.viewer";
	public static final int NO_SCROLL = SWT.NO_SCROLL;

	protected TitledViewerHeading title;
	/**
	 * Flipped by the expansion listener on each toggle; it starts true, matching the heading's
	 * initial expanded state.
	 */
	protected boolean showingContents = true;
	private FormToolkit formToolkit;
	protected Composite control;
	protected Composite contentsComposite;
	protected StructuredViewer viewer;
	protected boolean isSizing;
	/**
	 * Only a flag: setVisible stores it without hiding or showing any widget.
	 */
	protected boolean visible = true;
	protected final boolean multi;
	/**
	 * When set, traversal and focus requests to the scrolled container name this parent instead of
	 * this viewer.
	 */
	private TitledCheckableSummaryViewer parentViewer;

	/**
	 * createContents runs inside this constructor, so subclass overrides such as createViewer
	 * execute before the subclass's own field initializers and constructor body. multi is assigned
	 * first so that createViewer can read it.
	 */
	public TitledViewer(Composite parent, FormToolkit toolkit,
			boolean multiSelect) {
		multi = multiSelect;
		formToolkit = toolkit;
		createContents(parent, toolkit);
	}

	protected FormToolkit getToolkit() {
		return formToolkit;
	}

	protected abstract void selectFirstItem();

	protected abstract void selectLastItem();

	/**
	 * The order matters: contentsComposite must exist before the custom controls and the viewer
	 * are put in it, and the viewer must exist before registerViewerListeners attaches to it. The
	 * viewer grabs extra width but not extra height.
	 */
	protected void createContents(final Composite parent, FormToolkit toolkit) {
		createCoreControls(parent, toolkit);
		createCustomContentsBeforeTable(contentsComposite, toolkit);
		viewer = createViewer(contentsComposite, toolkit);
		registerViewerListeners();
		viewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	protected abstract void registerViewerListeners();

	protected void createCoreControls(Composite parent, FormToolkit toolkit) {
		Composite top = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 1;
		layout.verticalSpacing = 3;
		top.setLayout(layout);
		control = top;
		control.setData(DATA_TITLED_VIEWER, this);

		title = new TitledViewerHeading(this, top, toolkit);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Excluded and hidden at first so an untitled viewer takes no vertical space; setTitle is
		// the only place in this class that clears this.
		gd.exclude = true;
		title.setLayoutData(gd);
		PulseToolkit.getDefault().adaptHeadingLabel(toolkit, title);
		title.setExpandable(true);
		// Starts out expandable with a listener attached, which is the state setExpandable
		// compares against.
		title.setExpansionListener(new TitledViewerExpansionListener());
		title.setVisible(false);

		contentsComposite = toolkit.createComposite(top, SWT.NULL);
		// The expansion listener toggles exclude on this GridData, so the contents composite must
		// keep a GridData as its layout data.
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
		contentsComposite.setLayoutData(gd2);
		GridLayout layout2 = new GridLayout(1, false);
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		contentsComposite.setLayout(layout2);
		contentsComposite.setData(DATA_TITLED_VIEWER, this);
	}

	public void setExpanded(boolean expanded) {
		title.setExpanded(expanded);
	}

	protected void createCustomContentsBeforeTable(Composite composite,
			FormToolkit toolkit) {
	}

	protected void clearSelection() {
		viewer.setSelection(StructuredSelection.EMPTY);
	}

	protected abstract StructuredViewer createViewer(Composite parent,
			FormToolkit toolkit);

	/**
	 * After an expand or collapse changes this viewer's height, the enclosing scrolled container
	 * must lay out its children again; with no container registered this does nothing.
	 */
	protected void updateScrolledCompositeIfAvailable() {
		Object r = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (r instanceof TitledViewersScrolledComposite) {
			TitledViewersScrolledComposite sc = (TitledViewersScrolledComposite) r;
			sc.layoutChildren();
		}
	}

	public void setContentProvider(IStructuredContentProvider contentProvider) {
		viewer.setContentProvider(contentProvider);
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		viewer.setLabelProvider(labelProvider);
	}

	public void setComparator(ViewerComparator comparator) {
		viewer.setComparator(comparator);
	}

	public void addFilter(ViewerFilter filter) {
		viewer.addFilter(filter);
	}

	public void removeFilter(ViewerFilter filter) {
		viewer.removeFilter(filter);
	}

	public void setInput(Object object) {
		viewer.setInput(object);
	}

	public ISelection getSelection() {
		return viewer.getSelection();
	}

	public void addSelectionChangedListener(
			ISelectionChangedListener selectionChangedListener) {
		viewer.addSelectionChangedListener(selectionChangedListener);
	}

	public void setExpandable(boolean expandable) {
		// Returns early when nothing changes, so a repeated call does not replace the listener.
		// Turning expansion off removes the listener, so the contents can no longer be toggled
		// from the heading.
		if (title.expandable == expandable) {
			return;
		}
		title.setExpandable(expandable);

		if (expandable) {
			title.setExpansionListener(new TitledViewerExpansionListener());
		} else {
			title.setExpansionListener(null);
		}
	}

	public void setInfoMessage(String infoMessage) {
		title.setInfoMessage(infoMessage);
	}

	public void setInfoMessageImage(String id, Image image) {
		title.setInfoMessageImage(id, image);
	}

	public boolean isTitleVisible() {
		// Read from the exclude flag that setTitle keeps in step, not from the widget's
		// visibility.
		return !((GridData) title.getLayoutData()).exclude;
	}

	public void setTitle(String string) {
		// A null or empty title hides the heading and removes it from layout; any other text shows
		// it. control.layout() is needed so the grid layout recomputes space for the heading.
		if (string == null || string.length() == 0) {
			title.setText("");
			((GridData) title.getLayoutData()).exclude = true;
			title.setVisible(false);
		} else {
			title.setText(string);
			((GridData) title.getLayoutData()).exclude = false;
			title.setVisible(true);
		}
		control.layout();
	}

	public Control getControl() {
		return control;
	}

	public StructuredViewer getViewer() {
		return viewer;
	}

	public IContentProvider getContentProvider() {
		return viewer.getContentProvider();
	}

	public IBaseLabelProvider getLabelProvider() {
		return viewer.getLabelProvider();
	}

	public void refresh() {
		viewer.refresh();
	}

	public void refresh(Object element) {
		viewer.refresh(element);
	}

	public Object getInput() {
		return viewer.getInput();
	}

	public TitledViewerHeading getTitleLabel() {
		return title;
	}

	public void setSorter(ViewerSorter sorter) {
		viewer.setSorter(sorter);
	}

	public boolean isShowingContents() {
		return showingContents;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setMenu(Menu menu) {
		viewer.getControl().setMenu(menu);
	}

	public String getTitle() {
		return title.getText();
	}

	protected void traverseToPreviousTitledViewer(TraverseEvent e) {
		// With no scrolled container registered the traverse event is ignored.
		Object sr = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (sr instanceof TitledViewersScrolledComposite) {
			TitledViewersScrolledComposite sc = (TitledViewersScrolledComposite) sr;
			sc.handleTraversePrevious(parentViewer != null ? parentViewer
					: this, e);
		}
	}

	protected void traverseToNextTitledViewer(TraverseEvent e) {
		Object sr = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (sr instanceof TitledViewersScrolledComposite) {
			TitledViewersScrolledComposite sc = (TitledViewersScrolledComposite) sr;
			sc.handleTraverseNext(parentViewer != null ? parentViewer : this, e);
		}
	}

	protected void takeFocus() {
		Object r = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (r instanceof TitledViewersScrolledComposite) {
			TitledViewersScrolledComposite sc = (TitledViewersScrolledComposite) r;
			sc.giveFocusTo(parentViewer != null ? parentViewer : this);
		}
	}

	protected void ensureVisible(Rectangle intersection) {
		Object r = control.getData(TitledViewersScrolledComposite.DATA_SCROLLED_COMPOSITE);
		if (r instanceof TitledViewersScrolledComposite) {
			TitledViewersScrolledComposite sc = (TitledViewersScrolledComposite) r;
			sc.ensureVisible(intersection);
		}
	}

	public boolean hasContents() {
		// With no filters this is true only when getElements returns a non-empty array. With
		// filters, it is true once an element passes every filter, with the input as parent. For
		// example, with elements [a, b] and filters F1, F2: a fails F1, so b is tried; b passes
		// both, so the result is true.
		IStructuredContentProvider cp = (IStructuredContentProvider) getViewer()
				.getContentProvider();
		if (getViewer() == null) {
			return false;
		}
		Object input = getViewer().getInput();
		if (cp == null || input == null) {
			return false;
		}
		Object[] newElements = cp.getElements(input);
		if (getViewer().getFilters().length == 0) {
			if (newElements != null && newElements.length > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			boolean match = false;
			for (Object newElement : newElements) {
				boolean filterMatch = true;
				for (ViewerFilter filter : getViewer().getFilters()) {
					if (!filter.select(getViewer(), input, newElement)) {
						filterMatch = false;
						break;
					}
				}
				if (filterMatch) {
					match = true;
					break;
				}
			}
			return match;
		}
	}

	/**
	 * Empty hook here; this class stores nothing from the container.
	 */
	public void associate(TitledViewersScrolledComposite container) {
	}

	/**
	 * Each call flips showingContents whatever the heading's state, then keeps the contents
	 * composite's exclude flag and visibility in step, then lays out the scrolled container. So
	 * every real heading change must trigger exactly one call.
	 */
	private static class TitledViewerExpansionListener implements
			ITitledExpansionListener {
		public TitledViewerExpansionListener() {
		}

		public void titledViewerExpansionChanged(TitledViewer titledViewer) {
			titledViewer.showingContents = !titledViewer.showingContents;
			boolean visible = titledViewer.showingContents;
			((GridData) titledViewer.contentsComposite.getLayoutData()).exclude = !visible;
			titledViewer.contentsComposite.setVisible(visible);
			titledViewer.updateScrolledCompositeIfAvailable();
		}
	}

	public boolean isViewerActive() {
		// The base viewer always reports itself active.
		return true;
	}

	public void addMouseWheelListener(MouseWheelListener mouseWheelListener) {
		getViewer().getControl().addMouseWheelListener(mouseWheelListener);
	}

	public abstract Rectangle getSelectionBounds();

	/**
	 * Package-private; records the viewer that traversal and focus requests use in place of this
	 * one.
	 */
	void setParent(TitledCheckableSummaryViewer parent) {
		parentViewer = parent;
	}
}
