/*
 * A vertically scrolling SWT container that stacks TitledViewer sections inside one content
 * composite and acts as a single selection and open source for all of them. addTitledSection hooks
 * shared selection, open, content-provider and mouse-wheel listeners onto each section's viewer.
 * Each selection change is filtered per section, relayed to outside listeners, and then scrolled
 * into view. A custom layout places the sections that are visible and have contents from top to
 * bottom with 4-pixel gaps, optionally ordered by title, and shows the empty-message label when
 * none qualify. layoutChildren recomputes the scroll minimum size after resizes, refreshes, input
 * changes and content changes.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TitledViewersScrolledComposite extends ScrolledComposite {
    /**
     * Key under which both the content composite and each section control store a back-reference
     * to this composite.
     */
    public static final String DATA_SCROLLED_COMPOSITE = "scrolled.composite";
    private HashSet<ISelectionChangedListener> selectionListeners = new HashSet<ISelectionChangedListener>();
    protected HashSet<IOpenListener> openListeners = new HashSet<IOpenListener>();
    private ArrayList<TitledViewer> sections = new ArrayList<TitledViewer>();
    /**
     * Last selection reported for each section, keyed by TitledViewer; used to drop repeated
     * events and to decide whether an empty selection is forwarded.
     */
    private Map<Object,ISelection> selections = new HashMap<Object,ISelection>();
    /**
     * Shared by every section viewer; the event source is the viewer, and its control's parent
     * must be the section control carrying TitledViewer data, or getTitledViewer throws.
     */
    private ISelectionChangedListener sectionSelectionListener = new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
            // handleSelectionEvents is false while keyboard traversal selects items, so those
            // changes skip this path; fireDelayedSelectionEvent reports them instead.
            if (handleSelectionEvents) handleSelectionChanged(event);
            // Scrolling to the selection still happens while handleSelectionEvents is false.
            if (!event.getSelection().isEmpty()) {
                StructuredViewer viewer = (StructuredViewer) event.getSource();
                TitledViewer titledSection = getTitledViewer(viewer.getControl().getParent());
                makeSelectionVisible(titledSection);
            }
        }
    };
    /**
     * Fans out open events from any section; the HashSet gives no listener order and holds each
     * listener once.
     */
    private IOpenListener sectionOpenListener = new IOpenListener() {
        public void open(OpenEvent event) {
            if (openListeners.isEmpty()) return;
            for (IOpenListener listener : openListeners) {
            	listener.open(event);
            }
        }
    };
    /**
     * Registered with every section content provider that implements INotifyingContentProvider.
     */
    IContentProviderListener contentProviderListener = new IContentProviderListener() {
        public void contentChanged(INotifyingContentProvider provider,Viewer viewer) {
            handleContentChanged(provider,viewer);
        }
    };

    private Object input;
    protected Label emptyLabel;
    protected boolean sectionsSortedByTitle;
    private TitledViewer activeSection;
    /**
     * Toggled off and on only around the traversal handlers.
     */
    boolean handleSelectionEvents = true;

    public TitledViewersScrolledComposite(Composite parent,FormToolkit toolkit) { 
        // Only a vertical scrollbar is created.
        super(parent,SWT.V_SCROLL);
        toolkit.adapt(this);
        // With both expansions on, the content fills the viewport, and the minimum size set by
        // layoutChildren decides when scrolling starts.
        setExpandHorizontal(true);
        setExpandVertical(true);
        
        Composite comp = toolkit.createComposite(this);
        comp.setData(DATA_SCROLLED_COMPOSITE, this);
        // The empty label is created before any section, and both layout methods skip it while
        // iterating.
        emptyLabel = toolkit.createLabel(comp,"",SWT.WRAP);
        comp.setLayout(new Layout() {
            @Override
            protected Point computeSize(Composite composite,int wHint,int hHint,boolean flushCache) {
                // Width is at least 50; a wHint of SWT.DEFAULT (-1) therefore yields 50.
                int width = Math.max(wHint,50);
                int height = 0;
                for (Control control : composite.getChildren()) {
                    // Every other child must carry TitledViewer data, or getTitledViewer throws
                    // IllegalStateException.
                    if (emptyLabel.equals(control)) continue;
                    TitledViewer titledViewer = getTitledViewer(control);
        
                    if (titledViewer.isVisible() && titledViewer.hasContents()) {
                        // The gap is added only between counted sections: sections of 30 and 40
                        // pixels give 30 + 4 + 40 = 74.
                        if (height > 0) {
                            height += 4;
                        }
                        height += control.computeSize(wHint,SWT.DEFAULT,true).y;
                    }
                }
                // When no section counts, the preferred height is the empty label's height wrapped
                // at wHint.
                if (height == 0) {
                    height += emptyLabel.computeSize(wHint,SWT.DEFAULT,true).y;
                }
                return new Point(width,height);
            }
        
            @Override
            protected void layout(Composite composite,boolean flushCache) {
                Rectangle clientArea = composite.getClientArea();
        
                int height = 0;
        
                // Sorting this array changes only placement order, not the children's order within
                // the composite.
                Control[] children = composite.getChildren();
                if (sectionsSortedByTitle) {
                    Arrays.sort(children,new Comparator<Control>() {
                        public int compare(Control control1,Control control2) {
                            // Titles are compared case-insensitively, and ties fall back to
                            // toString so equal titles still get a fixed order.
                            int result = getTitle(control1).compareToIgnoreCase(getTitle(control2));
                            if (result != 0) {
                                return result;
                            }
                            return control1.toString().compareTo(control2.toString());
                        }
        
                        public String getTitle(Control control) {
                            TitledViewer v = getTitledViewer(control);
                            // The empty label sorts under the fixed string "emptylabel" but is
                            // skipped when placing; a null title falls back to toString.
                            return v == null ? "emptylabel" : (v.getTitle() != null ? v.getTitle() : v.toString());
                        }
                    });
                }
        
                for (Control child : children) {
                    if (!child.equals(emptyLabel)) {
                        TitledViewer titledViewer = getTitledViewer(child);
                        StructuredViewer viewer = titledViewer.getViewer();
                        if (titledViewer.isVisible() && titledViewer.hasContents()) {
                            // A disposed viewer control ends the layout at once, so later children
                            // are not placed and the empty label is left as it was.
                            if (!viewer.getControl().isDisposed()) {
                            	child.setVisible(true);
                                if (height > 0) {
                                    height += 4;
                                }
                                // Height comes from the preferred size with no width hint, while
                                // the width is forced to the client area width.
                                int childHeight = child.computeSize(SWT.DEFAULT,SWT.DEFAULT,true).y;
                                child.setBounds(clientArea.x,clientArea.y + height,clientArea.width,childHeight);
                                // Table sections resize their columns after their bounds are set,
                                // so the column widths use the new width.
                                if (titledViewer instanceof TitledTableViewer) {
                                    ((TitledTableViewer) titledViewer).sizeColumns();
                                }
                                height += childHeight;
                            } else
                                return;
                        } else
                            child.setVisible(false);
                    }
                }
        
                // A height of 0 means no section was placed, so the label is shown, wrapped to the
                // client width.
                if (height == 0) {
                    emptyLabel.setVisible(true);
                    int childHeight = emptyLabel.computeSize(clientArea.width,SWT.DEFAULT,true).y;
                    emptyLabel.setBounds(clientArea.x,clientArea.y,clientArea.width,childHeight);
                } else {
                    emptyLabel.setVisible(false);
                }
            }
        });
        setContent(comp);
        
        // Every resize recalculates the scroll minimum size.
        addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                layoutChildren();
            }
        });

        // At this point only the empty label exists, so the initial minimum comes from it.
        layoutChildren();
    }

    /**
     * Returns null only for the empty label; callers pass a section control, which is the parent
     * of a viewer control.
     */
    protected TitledViewer getTitledViewer(Control control) {
        if (control.equals(emptyLabel)) {
            return null;
        }
        Object data = control.getData(TitledViewer.DATA_TITLED_VIEWER);
        if (!(data instanceof TitledViewer)) {
            throw new IllegalStateException(
                    "Only TitledViewers may be placed inside TitledViewersScrolledComposite");
        }

        return (TitledViewer) data;
    }

    /**
     * The HashSet ignores duplicate registrations.
     */
    public void addSelectionListener(ISelectionChangedListener listener) {
        selectionListeners.add(listener);
    }
    
    public void removeSelectionListener(ISelectionChangedListener listener) {
        selectionListeners.remove(listener);
    }

    public void addOpenListener(IOpenListener listener) {
        openListeners.add(listener);
    }

    public void removeOpenListener(IOpenListener listener) {
        openListeners.remove(listener);
    }

    public void addTitledSection(TitledViewer viewer) {
        sections.add(viewer);
        viewer.associate(this);
        StructuredViewer actualViewer = viewer.getViewer();
        actualViewer.addSelectionChangedListener(sectionSelectionListener);
        actualViewer.addOpenListener(sectionOpenListener);
        // The section control gets the same back-reference as the content composite.
        viewer.control.setData(DATA_SCROLLED_COMPOSITE, this);
        IContentProvider contentProvider = actualViewer.getContentProvider();
        // Only notifying providers trigger handleContentChanged; with any other provider, section
        // visibility is not updated when content changes.
        if (contentProvider instanceof INotifyingContentProvider) {
            ((INotifyingContentProvider) contentProvider).addListener(contentProviderListener);
        }

		// Each wheel notch moves 5 pixels, clamped to the bar range: a selection of 100 with a
		// count of 3 becomes 85.
		viewer.addMouseWheelListener(new MouseWheelListener() {
			public void mouseScrolled(MouseEvent e) {
				if (!getVerticalBar().isEnabled() || !getVerticalBar().isVisible())
					return;
				getVerticalBar().setSelection(
						Math.max(getVerticalBar().getMinimum(),
								Math.min(getVerticalBar().getMaximum(), getVerticalBar().getSelection()
										- (e.count * 5))));
				// The bar selection is set by hand here, so the content is moved to match the new
				// bar position.
				updateVScroll();
			}
		});

		// Sorting the sections list here keeps traversal order consistent with title order.
		if (sectionsSortedByTitle) {
            sortSections();			
		}
		layoutChildren();
    }

    /**
     * Used for a nested viewer: it is not added to sections and gets no selection or open
     * listener, only content-change and wheel hooks on its own control.
     */
    void addTitledSectionChild(TitledViewer viewer) {
        StructuredViewer actualViewer = viewer.getViewer();
        viewer.control.setData(DATA_SCROLLED_COMPOSITE, this);
        IContentProvider contentProvider = actualViewer.getContentProvider();
        if (contentProvider instanceof INotifyingContentProvider) {
            ((INotifyingContentProvider) contentProvider).addListener(contentProviderListener);
        }
        
        viewer.getViewer().getControl().addMouseWheelListener(new MouseWheelListener() {
			public void mouseScrolled(MouseEvent e) {
				if (!getVerticalBar().isEnabled() || !getVerticalBar().isVisible())
					return;
				getVerticalBar().setSelection(
						Math.max(getVerticalBar().getMinimum(),
								Math.min(getVerticalBar().getMaximum(), getVerticalBar().getSelection()
											- (e.count * 5))));
				updateVScroll();
			}
		});

        layoutChildren();
    }

    protected void handleSelectionChanged(SelectionChangedEvent event) {
        Control control = ((StructuredViewer) event.getSource()).getControl();
        // getSourceSection returns null once the control is disposed, so events from disposed
        // viewers are ignored.
        TitledViewer titledSection = getSourceSection(control);
        if (titledSection == null) return;

        ISelection selection = event.getSelection();
        // An event is dropped if it equals the last one recorded for this section; the first event
        // from a section always passes.
        if (selection.equals(selections.get(titledSection))) return;
        
        selections.put(titledSection, selection);
        fireSelectionChanged(event);
    }

    private TitledViewer getSourceSection(Control control) {
        if (control.isDisposed()) return null;
        return getTitledViewer(control.getParent());
    }

    /**
     * Pushes the same selection into every section, with reveal set to true.
     */
    public void setSelection(ISelection selection) {
        if (sections == null) return;
        for (TitledViewer sectionViewer : sections) {
            sectionViewer.getViewer().setSelection(selection,true);
        }
    }

    protected void clearSiblingSelections(TitledViewer sourceSection) {
        // Works on a copy so that removing the source leaves sections untouched; the clearing runs
        // later through asyncExec, after the current event finishes.
        final List<TitledViewer> cleanSections = new ArrayList<TitledViewer>(sections);
        cleanSections.remove(sourceSection);
        if (cleanSections.isEmpty()) return;
        
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                for (TitledViewer v : cleanSections) {
                    v.clearSelection();
                }
            }
        });
    }

    protected void fireSelectionChanged(SelectionChangedEvent event) {
        if (selectionListeners.isEmpty()) return;
        // The map is updated before this runs, so an empty selection is dropped while any section
        // still holds a non-empty one: if A has items selected and B is cleared, B's empty event
        // is not forwarded, and it is forwarded only when every recorded selection is empty.
        if (event.getSelection().isEmpty() && atLeastOneSelectionIsNotEmpty()) return;
        
        for (final ISelectionChangedListener listener : selectionListeners) {
            listener.selectionChanged(event);
        }
    }
    private boolean atLeastOneSelectionIsNotEmpty() {
        boolean notEmptyFound = false;
        for (ISelection selection : selections.values()) {
            if (!selection.isEmpty()) {
                notEmptyFound = true;
                break;
            }
        }
        return notEmptyFound;
    }

    /**
     * Redraw is suspended while all sections refresh; an early return inside try still runs
     * finally and skips layoutChildren.
     */
    public void refresh() {
        try {
            if (isDisposed()) return;
            setRedraw(false);
            for (TitledViewer section : sections) {
                section.refresh();
            }
        } finally {
            // The composite may have been disposed during a section refresh, so redraw is restored
            // only if it still exists.
            if (!isDisposed()) {
                setRedraw(true);
            }
        }
        layoutChildren();
    }

    public void layoutChildren() {
        Composite comp = (Composite) getContent();
        if (comp == null || comp.isDisposed()) return;
        
        // The minimum width is the smaller of the client area's x origin and the preferred width,
        // raised to at least 50; an origin of 0 gives 50. The height is the preferred height, also
        // at least 50.
        Point size = comp.computeSize(SWT.DEFAULT,SWT.DEFAULT,true);
        size.x = Math.min(getClientArea().x, size.x);
        size.x = Math.max(size.x, 50);
        size.y = Math.max(size.y, 50);
        setMinSize(size);
        // Running the content layout with flushing reapplies section placement and empty-label
        // visibility.
        comp.layout(true,true);
    }

    void handleTraversePrevious(TitledViewer sourceSection,TraverseEvent event) {
        // Looks for the previous visible section in sections-list order; if there is none, the
        // event is left alone and normal traversal proceeds.
        TitledViewer previousVisibleSection = getVisibleSiblingSection(sourceSection,-1);
        if (previousVisibleSection != null) {
            // Giving focus clears the other sections before the last item is selected, and
            // selection events are suppressed meanwhile so only fireDelayedSelectionEvent reports
            // the change.
            handleSelectionEvents  = false;
            giveFocusTo(previousVisibleSection);
            previousVisibleSection.selectLastItem();
            fireDelayedSelectionEvent(previousVisibleSection);
            makeSelectionVisible(previousVisibleSection);
            handleSelectionEvents  = true;
            // doit true with detail TRAVERSE_NONE consumes the key without any platform focus
            // traversal.
            event.doit = true;
            event.detail = SWT.TRAVERSE_NONE;
        }
    }

    /**
     * Mirror of handleTraversePrevious, moving to the next visible section and selecting its first
     * item.
     */
    void handleTraverseNext(TitledViewer sourceSection,TraverseEvent event) {
        TitledViewer nextVisibleSection = getVisibleSiblingSection(sourceSection,1);
        if (nextVisibleSection != null) {
            handleSelectionEvents  = false;
            giveFocusTo(nextVisibleSection);
            nextVisibleSection.selectFirstItem();
            fireDelayedSelectionEvent(nextVisibleSection);
            makeSelectionVisible(nextVisibleSection);
            handleSelectionEvents  = true;
            event.doit = true;
            event.detail = SWT.TRAVERSE_NONE;
        }
    }

    /**
     * Fires only for an active viewer with a non-empty selection; it bypasses
     * handleSelectionChanged, so the per-section selection map is not updated.
     */
    private void fireDelayedSelectionEvent(TitledViewer section) {
        if (section.isViewerActive()) {
            StructuredViewer viewer = section.getViewer();
            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            if (!selection.isEmpty()) {
                fireSelectionChanged(new SelectionChangedEvent(viewer,selection));
            }
        }
    }

    /**
     * Null bounds mean there is nothing to reveal, so no scrolling happens.
     */
    protected void makeSelectionVisible(TitledViewer titledViewer) {
        Rectangle selectionBounds = titledViewer.getSelectionBounds();
        if (selectionBounds == null) return;
        ensureVisible(selectionBounds);
    }

    private TitledViewer getVisibleSiblingSection(TitledViewer sourceSection,int increment) {
        // If the source is not in the list, indexOf returns -1: searching next then starts at
        // index 0, and searching previous returns null.
        int index = sections.indexOf(sourceSection);
        while (true) {
            index += increment;
            if (index < 0) return null;
            if (index > sections.size() - 1) return null;
            if (isVisible(sections.get(index))) return sections.get(index);
        }
    }

    /**
     * Only table viewers are handled; the table's parent must be a section control, and its
     * visibility is switched to match hasContents.
     */
    protected void handleContentChanged(INotifyingContentProvider provider,Viewer viewer) {
        if (!(viewer instanceof TableViewer)) return;
        Table table = ((TableViewer)viewer).getTable();
        TitledViewer section = getSourceSection(table);
        if (section == null) return;
        
        if (!section.hasContents()) {
            if (isVisible(section)) {
                setVisible(section,false);
            }
        } else {
            if (!isVisible(section)) {
                setVisible(section,true);
            }
        }
        // The relayout is deferred so it runs after the current provider notification completes.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                layoutChildren();
            }
        });
    }

    private void setVisible(TitledViewer section,boolean visible) {
        section.setVisible(visible);
    }
    
    /**
     * A section counts as visible only if it is visible, has contents and is showing them.
     */
    private boolean isVisible(TitledViewer section) {
        if (section.isVisible() && section.hasContents() && section.isShowingContents()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a copy, so callers cannot reorder or change the registered sections.
     */
    public List<TitledViewer> getSections() {
        return new ArrayList<TitledViewer>(sections);
    }

    /**
     * Moves the content up by the bar selection and keeps its x position.
     */
    void updateVScroll() {
        Point location = getContent().getLocation();
        int vPosition = getVerticalBar().getSelection();
        getContent().setLocation(location.x,-vPosition);
    }

    /**
     * Every layout also recalculates the scroll minimum size.
     */
    @Override
    public void layout(boolean changed,boolean all) {
        super.layout(changed,all);
        layoutChildren();
    }

    public Object getInput() {
        return input;
    }
    
    /**
     * Stores the input, passes it to each section, then relayouts, since section contents and
     * visibility may change.
     */
    public void setInput(Object input) {
        this.input = input;
        for (TitledViewer sectionViewer : sections) {
            sectionViewer.setInput(input);
        }
        layout(true,true);
    }
    
    /**
     * The menu goes to each section and is not set on this composite itself.
     */
    @Override
    public void setMenu(Menu menu) {
        for (TitledViewer sectionViewer : sections) {
            sectionViewer.setMenu(menu);
        }
    }

    /**
     * The message shows only when no section is placed.
     */
    public void setEmptyMessage(String emptyMessage) {
        emptyLabel.setText(emptyMessage);
    }

    /**
     * Turning sorting off does not restore registration order; it only stops later sorting.
     */
    public void setSortSectionsByTitle(boolean sortByTitle) {
        sectionsSortedByTitle = sortByTitle;
        if (sectionsSortedByTitle) {
            sortSections();
        }
    }
    
    /**
     * Sorts the sections list, which sets traversal order; Collections.sort is stable, so equal
     * titles keep registration order.
     */
    private void sortSections() {
        Collections.sort(sections,new Comparator<TitledViewer>() {
            public int compare(TitledViewer left,TitledViewer right) {
                return getTitle(left).compareToIgnoreCase(getTitle(right));
            }

            public String getTitle(TitledViewer v) {
                return v.getTitle() != null ? v.getTitle() : v.toString();
            }
        });
    }

    /**
     * Switching to a new active section clears the selection of every other section; reselecting
     * the active section does nothing.
     */
    void giveFocusTo(TitledViewer section) {
        if (section == activeSection) {
            return;
        }
        activeSection = section;
    
        for (TitledViewer s : sections) {
            if (section == s) {
                continue;
            } else {
                s.clearSelection();
            }
        }
    }

	/**
	 * The rectangle is in display coordinates and is changed in place into content coordinates.
	 */
	void ensureVisible(Rectangle r) {
		if (r == null)
			return;

		if (!getVerticalBar().isVisible() || !getVerticalBar().isEnabled())
			return;

		Point rectPos = getContent().toControl(r.x, r.y);
		r.x = rectPos.x;
		r.y = rectPos.y;

		int vheight = getClientArea().height;
		int vPosition = getVerticalBar().getSelection();
		boolean scrolled = false;
		// A rectangle above the viewport is aligned to the top.
		if (r.y < vPosition) {
			getVerticalBar().setSelection(r.y);
			scrolled = true;
		}
		// Client height 200, bar at 100, rectangle y 350 and height 20 gives realMax 170; if 175
		// is at least the bar maximum minus 200, it jumps to the maximum instead.
		if ((r.y + r.height) > (vPosition + vheight)) {
			int realMax = r.y + r.height - vheight;
			// check if we are at the end
			if (realMax + 5 >= getVerticalBar().getMaximum() - vheight) {
				realMax = getVerticalBar().getMaximum();
			}
			getVerticalBar().setSelection(realMax);
			scrolled = true;
		}
		if (scrolled)
			updateVScroll();
	}
	
}
