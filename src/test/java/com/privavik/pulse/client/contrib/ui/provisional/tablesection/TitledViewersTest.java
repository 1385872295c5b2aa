/*
 * Exercises TitledViewersScrolledComposite and its titled viewers in a real shell, using shell,
 * display and toolkit inherited from WidgetFixture. Each test builds viewers on the composite's
 * content, registers them with addTitledSection, sets input, then opens the shell and pumps events
 * so layout and painting finish before any assertion. Keyboard movement between tables is driven
 * by synthetic Traverse events sent straight to a table's listeners. Mouse clicks are sent the
 * same way, so the tests need no real focus or input device.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.client.contrib.ui.WidgetFixture;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.common.provisioning.changes.ISelectableItemsParent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class TitledViewersTest extends WidgetFixture {
	/**
	 * Two left-aligned columns: index 0 is titled "Key" and every other index "Value", which is
	 * the header the first test reads from column 1.
	 */
	static final IColumnProvider COLUMNS = new IColumnProvider() {
		public int getNumberOfColumns() {
			return 2;
		}

		public int getColumnStyle(int i) {
			return SWT.LEFT;
		}

		public String getColumnName(int i) {
			return i == 0 ? "Key" : "Value";
		}
	};

	/**
	 * Dispatches queued events until readAndDispatch reports none left; it never sleeps, so it
	 * returns as soon as the queue is empty.
	 */
	void pump() {
		while (display.readAndDispatch()) {
		}
	}

	/**
	 * Only the key is set, which is enough for a row to exist in a scope viewer.
	 */
	static ClientBlueprintTouchpointData data(String key) {
		ClientBlueprintTouchpointData data = new ClientBlueprintTouchpointData();
		data.setKey(key);
		return data;
	}

	/** A viewer listing the requirements of one scope of the input LazyBlueprint. */
	TitledTableViewer scopeViewer(TitledViewersScrolledComposite sc, final ClientBlueprintRequirementScope scope) {
		// The content provider ignores its own input type and casts it to LazyBlueprint, so the
		// composite's input must be one; each viewer then lists only the requirements of its given
		// scope, titled by the enum constant name.
		TitledTableViewer viewer = new TitledTableViewer((Composite) sc.getContent(), toolkit, COLUMNS, false);
		viewer.setContentProvider(new ArrayContentProvider() {
			public Object[] getElements(Object input) {
				return ((LazyBlueprint) input).getRequirementsByScope(scope).toArray();
			}
		});
		viewer.setTitle(scope.name());
		sc.addTitledSection(viewer);
		return viewer;
	}

	/**
	 * Passes an element only when it equals value, e.g. only("y") over {"x","y"} keeps just "y".
	 */
	static ViewerFilter only(final String value) {
		return new ViewerFilter() {
			public boolean select(Viewer viewer, Object parent, Object element) {
				return value.equals(element);
			}
		};
	}

	/**
	 * The event bypasses the OS key handling; detail picks the direction, TRAVERSE_ARROW_NEXT or
	 * TRAVERSE_ARROW_PREVIOUS.
	 */
	static void traverse(Table table, int detail) {
		Event event = new Event();
		event.detail = detail;
		table.notifyListeners(SWT.Traverse, event);
	}

	@Test
	public void arrowKeyMovesFromLastRowOfOneViewerToTheNext() {
		// Two BASE requirements and one PERSONAL give 2 rows in the first table and 1 in the
		// second.
		ClientBlueprint blueprint = new ClientBlueprint("i9-viewers", 901);
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, data("i9.a"));
		blueprint.addRequirement(ClientBlueprintRequirementScope.BASE, data("i9.b"));
		blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, data("i9.c"));
		LazyBlueprint lazy = LazyBlueprint.goLazy(blueprint);

		TitledViewersScrolledComposite sc = new TitledViewersScrolledComposite(shell, toolkit);
		TitledTableViewer first = scopeViewer(sc, ClientBlueprintRequirementScope.BASE);
		TitledTableViewer second = scopeViewer(sc, ClientBlueprintRequirementScope.PERSONAL);
		sc.setInput(lazy);
		shell.setSize(400, 400);
		shell.open();
		pump();

		Table table1 = (Table) first.getViewer().getControl();
		Table table2 = (Table) second.getViewer().getControl();
		assertEquals(2, table1.getItemCount());
		assertEquals(1, table2.getItemCount());
		assertEquals(2, table1.getColumnCount());
		assertEquals("Value", table1.getColumn(1).getText());
		assertTrue(table1.getHeaderVisible());

		// Row 1 is the last of table1's two rows, the only position from which the arrow leaves
		// the table.
		table1.setSelection(1);
		traverse(table1, SWT.TRAVERSE_ARROW_NEXT);
		assertEquals(0, table2.getSelectionIndex());
		assertEquals(0, table1.getSelectionCount());
		// The target viewer reports bounds for its new selection once the move has happened.
		assertTrue(second.getSelectionBounds() != null);

		// and back: from the second viewer's first row to the first viewer's last row
		traverse(table2, SWT.TRAVERSE_ARROW_PREVIOUS);
		// Index 1 is table1's last row, so moving back lands on the last row, not the first.
		assertEquals(1, table1.getSelectionIndex());
		assertEquals(0, table2.getSelectionCount());

		// not from a row that is not the last one
		table1.setSelection(0);
		traverse(table1, SWT.TRAVERSE_ARROW_NEXT);
		// From row 0 the key stays inside table1 and table2 gains no selection.
		assertEquals(0, table1.getSelectionIndex());
		assertEquals(0, table2.getSelectionCount());
	}

	@Test
	public void collapsedAndFilteredViewersAreSkipped() {
		TitledViewersScrolledComposite sc = new TitledViewersScrolledComposite(shell, toolkit);
		TitledTableViewer[] viewers = new TitledTableViewer[3];
		// All three viewers share one ArrayContentProvider and the same input, so each lists "x"
		// and "y".
		for (int i = 0; i < 3; i++) {
			viewers[i] = new TitledTableViewer((Composite) sc.getContent(), toolkit, COLUMNS, false);
			viewers[i].setContentProvider(ArrayContentProvider.getInstance());
			sc.addTitledSection(viewers[i]);
		}
		sc.setInput(new String[] { "x", "y" });
		shell.setSize(400, 400);
		shell.open();
		pump();

		// collapsing hides the contents and the viewer no longer takes the arrow key
		viewers[1].setExpanded(false);
		assertFalse(viewers[1].isShowingContents());
		assertFalse(viewers[1].contentsComposite.getVisible());
		Table table0 = (Table) viewers[0].getViewer().getControl();
		table0.setSelection(1);
		// From row 1, the last of "x","y", the move skips collapsed viewers[1] and selects row 0
		// of viewers[2].
		traverse(table0, SWT.TRAVERSE_ARROW_NEXT);
		assertEquals(0, ((Table) viewers[2].getViewer().getControl()).getSelectionIndex());
		viewers[1].setExpanded(true);
		assertTrue(viewers[1].isShowingContents());
		assertTrue(viewers[1].contentsComposite.getVisible());

		// filters: contents only while an element passes all of them; the composite hides a viewer without
		viewers[0].addFilter(only("y"));
		// With only "y" kept, one element still passes.
		assertTrue(viewers[0].hasContents());
		viewers[0].addFilter(only("x"));
		// No element equals both "x" and "y", so adding the second filter leaves no contents.
		assertFalse(viewers[0].hasContents());
		// Visibility is checked after an explicit layoutChildren, after which the empty viewer is
		// hidden and the others stay shown.
		sc.layoutChildren();
		assertFalse(viewers[0].getControl().getVisible());
		assertTrue(viewers[2].getControl().getVisible());
	}

	@Test
	public void checkboxTextsCountChangesAndFollowTheGroupState() {
		// Both callbacks are empty, so the group's change notifications go nowhere.
		ISelectableItemsParent parent = new ISelectableItemsParent() {
			public void itemChanged(ClientBlueprintSelectableItem item) {
			}

			public void itemsUpdated(ClientBlueprintSelectableGroup group) {
			}
		};
		ClientBlueprintSelectableGroup group = new ClientBlueprintSelectableGroup(parent, "i9-group",
				ClientBlueprintSelectableGroup.GroupType.POPULATED_ITEMLEVEL);
		// LinkedHashSet keeps insertion order, so elements[0] is item "a" and elements[2] is item
		// "c".
		Set<ClientBlueprintSelectableItem> items = new LinkedHashSet<ClientBlueprintSelectableItem>();
		for (String id : new String[] { "a", "b", "c" }) {
			items.add(new ClientBlueprintSelectableItem(group, id, null, "Change " + id,
					ClientBlueprintSelectableItem.ItemState.NOTSELECTED));
		}
		group.setItems(items);
		// Casts the input to the group and lists its items; shared by the summary and the
		// single-checkbox viewer.
		IStructuredContentProvider groupItems = new ArrayContentProvider() {
			public Object[] getElements(Object input) {
				return ((ClientBlueprintSelectableGroup) input).getItems().toArray();
			}
		};

		TitledViewersScrolledComposite sc = new TitledViewersScrolledComposite(shell, toolkit);
		TitledCheckableSummaryViewer summary = new TitledCheckableSummaryViewer((Composite) sc.getContent(), toolkit);
		// The child is built on the summary's parent-for-child composite; the asserts below show
		// its own title stays hidden while the summary's shows.
		CheckboxTitledTableViewer child = new CheckboxTitledTableViewer(summary.getParentForChild(), toolkit, COLUMNS,
				true);
		summary.setChildTitledViewer(child);
		summary.setContentProvider(groupItems);
		summary.setTitle("Updates");
		sc.addTitledSection(summary);
		summary.setInput(group);
		assertTrue(summary.isTitleVisible());
		assertFalse(child.isTitleVisible());
		// Nothing checked out of 3 items gives 0 applied and 3 excluded.
		assertEquals("Apply these 0 changes; 3 excluded", summary.checkbox.check.getText());
		assertFalse(summary.checkbox.isChecked());

		Object[] elements = items.toArray();
		// Checking "a" and "c" gives 2 applied, 1 excluded; the summary checkbox follows the group
		// state, not the count.
		child.setCheckedElements(new Object[] { elements[0], elements[2] });
		group.setState(ClientBlueprintSelectableGroup.GroupState.SELECTED);
		// The text is recomputed only on refresh, so each change is followed by one.
		summary.refresh();
		assertEquals("Apply these 2 changes; 1 excluded", summary.checkbox.check.getText());
		assertTrue(summary.checkbox.isChecked());
		child.setChecked(elements[2], false);
		group.setState(ClientBlueprintSelectableGroup.GroupState.NOTSELECTED);
		summary.refresh();
		// One checked item switches to the singular "this change"; the group is NOTSELECTED, so
		// the box clears.
		assertEquals("Apply this change; 2 excluded", summary.checkbox.check.getText());
		assertFalse(summary.checkbox.isChecked());

		// With no child viewer there is no excluded part: all 3 group items count as changes.
		SingleCheckboxTitledTableViewer single = new SingleCheckboxTitledTableViewer((Composite) sc.getContent(),
				toolkit, COLUMNS);
		single.setContentProvider(groupItems);
		sc.addTitledSection(single);
		single.setInput(group);
		assertEquals("Apply these 3 changes", single.checkbox.check.getText());
		// Replacing the items with one element and refreshing gives the singular text.
		group.setItems(Collections.singleton(items.iterator().next()));
		single.refresh();
		assertEquals("Apply this change", single.checkbox.check.getText());
	}

	/** Sorted by title as they are shown, ignoring case: the arrow key follows the order on screen. */
	@Test
	public void sectionsSortedByTitleIgnoreCase() {
		TitledViewersScrolledComposite sc = new TitledViewersScrolledComposite(shell, toolkit);
		// Sorting is switched on before any section is added.
		sc.setSortSectionsByTitle(true);
		TitledTableViewer[] viewers = new TitledTableViewer[2];
		for (int i = 0; i < 2; i++) {
			viewers[i] = new TitledTableViewer((Composite) sc.getContent(), toolkit, COLUMNS, false);
			viewers[i].setContentProvider(ArrayContentProvider.getInstance());
			// Plain string order puts "Banana" first, since uppercase letters sort before
			// lowercase; ignoring case puts "apple" first.
			viewers[i].setTitle(i == 0 ? "apple" : "Banana");
			sc.addTitledSection(viewers[i]);
		}
		sc.setInput(new String[] { "x" });
		shell.setSize(400, 400);
		shell.open();
		pump();

		// The on-screen order is read from the controls' y positions.
		assertTrue(viewers[0].getControl().getBounds().y < viewers[1].getControl().getBounds().y);
		Table apples = (Table) viewers[0].getViewer().getControl();
		// Input {"x"} gives one row, so row 0 is also the last row.
		apples.setSelection(0);
		traverse(apples, SWT.TRAVERSE_ARROW_NEXT);
		assertEquals(0, ((Table) viewers[1].getViewer().getControl()).getSelectionIndex());
	}

	/**
	 * Button 1 goes down and up at the same point, sent straight to the control's listeners.
	 */
	static void click(Control control, int x, int y) {
		Event event = new Event();
		event.button = 1;
		event.x = x;
		event.y = y;
		control.notifyListeners(SWT.MouseDown, event);
		control.notifyListeners(SWT.MouseUp, event);
	}

	/** The icons come from the plug-in's Activator, which the host's part starts. */
	@Test
	public void infoMessagesPaintAndTheHeadingArrowCollapsesAndExpands() {
		// This viewer sits directly on the shell rather than in a scrolled composite.
		TitledTableViewer viewer = new TitledTableViewer(shell, toolkit, COLUMNS, false);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(new String[] { "x" });
		viewer.setTitle("Settings");
		viewer.setInfoMessage("<form><p>What these settings do</p></form>");
		SizzleSection section = new SizzleSection(shell, toolkit, false);
		section.setText("Section");
		section.setInfoMessage("<form><p>About the section</p></form>");
		shell.setSize(400, 400);
		shell.open();
		pump(); // paints both

		// A click at (2,2) on the heading collapses the viewer, and a second click expands it
		// again.
		click(viewer.title, 2, 2);
		assertFalse(viewer.isShowingContents());
		click(viewer.title, 2, 2);
		assertTrue(viewer.isShowingContents());

		// the heading's colors go with it
		TitledViewerHeading heading = viewer.title;
		// Disposing the viewer's control must also dispose all six colors the heading created.
		viewer.getControl().dispose();
		for (Color color : new Color[] { heading.black, heading.white, heading.lightGray, heading.darkGray,
				heading.textGray, heading.yellow }) {
			assertTrue(color.isDisposed());
		}
	}
}
