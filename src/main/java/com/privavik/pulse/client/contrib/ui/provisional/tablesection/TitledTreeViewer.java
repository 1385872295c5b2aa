/*
 * Shows a JFace TreeViewer as a titled section with one column that always spans the tree's width.
 * Scrolling is left to an enclosing scrolled composite, which is told to relayout after refreshes,
 * expands and collapses. On macOS with an SWT bundle below 3.4.0, a Tree subclass computes its
 * height from the visible rows. Arrow-key traversal passes focus to the neighbouring titled viewer
 * at the first or last visible item.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.framework.Constants;

/**
 * Form UI element that surfaces a {@link TreeViewer} viewer 
 */
public class TitledTreeViewer extends TitledViewer {

	public TitledTreeViewer(Composite parent, FormToolkit toolkit,
			boolean multiSelect) {
		super(parent, toolkit, multiSelect);
		setupTree();
	}

	private void setupTree() {
		// The cast is valid because createViewer below returns a TreeViewer.
		final Tree tree = ((TreeViewer)getViewer()).getTree();
		final TreeColumn mainColumn = new TreeColumn(tree, SWT.LEFT);

		tree.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				sizeColumn(tree, mainColumn);
			}
		});
		
		tree.addTreeListener(new TreeListener() {
			
			public void treeExpanded(TreeEvent event) {
				// The relayout is posted asynchronously, so that it runs after the tree has
				// applied the expansion and reports its new size.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						updateScrolledCompositeIfAvailable();
					}
				});
			}
			
			public void treeCollapsed(TreeEvent event) {
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						updateScrolledCompositeIfAvailable();
					}
				});
			}
		});
		
		sizeColumn(tree, mainColumn);
	}

	@Override
	protected TreeViewer createViewer(Composite parent, FormToolkit toolkit) {
		// With the toolkit's border style cleared, createTree receives no border flag. The finally
		// block restores the style even if creation throws.
		int border = toolkit.getBorderStyle();
		toolkit.setBorderStyle(SWT.NULL);
		try {
			Tree tree = createTree(parent, toolkit);
			toolkit.adapt(tree, true, true);
			return new TreeViewer(tree) {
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

	private Tree createTree(Composite parent, FormToolkit toolkit) {
		// NO_SCROLL makes the tree grow to show its rows, and the enclosing scrolled composite
		// provides the scrolling.
		int style = SWT.NO_SCROLL
				| (multi ? SWT.MULTI : SWT.NONE) | SWT.FULL_SELECTION;
		int flags = toolkit.getBorderStyle() | style;
		
		boolean need33fix = "macosx".equals(Platform.getOS()) && isSWT33();
		if (!need33fix) {
			return new Tree(parent, flags);
		}
		
		// The height is recomputed from visible rows and the larger of the two values is kept. For
		// example, 3 roots with one expanded to 2 children and an item height of 18 gives 5 × 18 =
		// 90, plus the horizontal bar's height when that bar is visible.
		return new Tree(parent, flags) {
			
			public Point computeSize(int wHint, int hHint, boolean changed) {
				
				int height = countHeight(getItems());
				if (getHorizontalBar().isVisible()){
					height += getHorizontalBar().getSize().y;
				}
				
				Point actualSize = super.computeSize(wHint, hHint, changed);
				actualSize.y = Math.max(height, actualSize.y);
				return actualSize;
			}
			
			private int countHeight(TreeItem[] items) {
				int height = 0;
				for (TreeItem item : items) {
					height += getItemHeight();
					if (item.getExpanded() && item.getItemCount() > 0){
						height += countHeight(item.getItems());
					}
				}
				return height;
			}

			// SWT refuses subclasses of its widgets unless checkSubclass is overridden like this.
			protected void checkSubclass () {}
		};
	}
	
	private boolean isSWT33() {
		// Reads the Bundle-Version header of the SWT bundle. The result is true for any version
		// lower than 3.4.0.
		Version version = Version.create(Platform.getBundle("org.eclipse.swt").getHeaders().get(Constants.BUNDLE_VERSION));
		return version.compareTo(Version.parseVersion("3.4.0")) < 0;
	}

	@Override
	public final void setInput(Object input) {
		super.setInput(input);
	}

	void sizeColumn(final Tree tree, TreeColumn column) {
		// The single column is kept as wide as the client area, so rows span the whole tree. This
		// is rerun on every resize.
		column.setWidth(tree.getClientArea().width);
	}

	@Override
	protected void selectFirstItem() {
		// Expects at least one root item; getItem(0) on an empty tree throws.
		Tree tree = (Tree)getViewer().getControl();
		tree.forceFocus();
		tree.setSelection(tree.getItem(0));
	}

	@Override
	protected void selectLastItem() {
		Tree tree = (Tree)getViewer().getControl();
		tree.forceFocus();
		TreeItem treeItem = tree.getItems()[tree.getItems().length - 1];
		// Descends to the deepest last visible row. For example, if the last root is expanded and
		// its last child is collapsed, that child is selected.
		while (treeItem.getExpanded() && treeItem.getItemCount() != 0) {
			treeItem = treeItem.getItems()[treeItem.getItems().length - 1];
		}
		tree.setSelection(treeItem);
	}

	@Override
	protected void registerViewerListeners() {
		Tree tree = (Tree)getViewer().getControl();
		tree.addTraverseListener(new TraverseListener() {
			public void keyTraversed(final TraverseEvent e) {
				// Left and right arrows are left to the tree for expand and collapse. Hand-off
				// only happens when exactly one row is selected.
				if (e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.ARROW_LEFT) {
					return;
				}
				Tree tree = (Tree)getViewer().getControl();
				if (tree.getSelectionCount() != 1) {
					return;
				}
				switch (e.detail) {
				case SWT.TRAVERSE_ARROW_PREVIOUS:
					TreeItem treeItem = tree.getSelection()[0];
					if (treeItem == tree.getItems()[0]) {
						traverseToPreviousTitledViewer(e);
					}
					break;
				case SWT.TRAVERSE_ARROW_NEXT:
					treeItem = tree.getSelection()[0];
					// Leaving downward is allowed only from the bottom visible row. That means the
					// row is collapsed or a leaf, it and each ancestor are the last child of their
					// parent, and the top ancestor is the last root.
					if (!treeItem.getExpanded() || treeItem.getItemCount() == 0) {
						TreeItem parent = treeItem.getParentItem();
						boolean parentsAreAlsoLast = true;
						TreeItem active = treeItem;
						while (parent != null) {
							TreeItem[] children = parent.getItems();
							if (active != children[children.length - 1]) {
								parentsAreAlsoLast = false;
								break;
							}
							active = parent;
							parent = active.getParentItem();
						}
						if (parentsAreAlsoLast) {
							TreeItem[] roots = tree.getItems();
							if (active != roots[roots.length - 1]) {
								parentsAreAlsoLast = false;
							}
						}
						if (parentsAreAlsoLast) {
							traverseToNextTitledViewer(e);
						}
						break;
					}
				}
			}
		});
		tree.addSelectionListener(new SelectionAdapter() {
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
		// Returns null when nothing is selected. Otherwise it returns the union of the selected
		// rows, in display coordinates.
		Tree control = ((TreeViewer)viewer).getTree();
		TreeItem[] selection = control.getSelection();
		if (selection.length == 0) {
			return null;
		}
		Rectangle bounds = selection[0].getBounds();
		Rectangle result = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		boolean containsFirstItem = selection[0] == control.getItem(0);
		for (int i = 1; i < selection.length; i++) {
			bounds = selection[i].getBounds();
			result.add(bounds);
			if (selection[i] == control.getItem(0)) {
				containsFirstItem = true;
			}
		}
		Point p = control.toDisplay(result.x, result.y);
		result.x = p.x;
		result.y = p.y;
		// When the selection includes the first root, the rectangle is extended up and left by the
		// offsets of contentsComposite and the tree. This brings the area above the tree within
		// this viewer into the bounds.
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
	
	public void addDoubleClickListener(IDoubleClickListener listener) { 
		viewer.addDoubleClickListener(listener);
	}
}
