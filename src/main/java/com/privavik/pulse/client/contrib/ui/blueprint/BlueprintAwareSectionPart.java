/*
 * Base class for form section parts that show a LazyBlueprint taken from the managed form's input
 * and refresh when that blueprint reports changes. refresh() reads the input, moves the listener
 * from the previous blueprint to the new one, and calls the subclass refresh with INPUT_CHANGED or
 * STRUCTURE_CHANGED. Unless the part is FULLY_AWARE, the section client is a stack composite. It
 * shows a "Preparing content..." placeholder while an UNAWARE part sees low fidelity or
 * canHandleFidelity rejects the input, and shows the subclass's main control otherwise. The
 * updating flag set by beginUpdate and endUpdate suppresses requirement, state and selection
 * events.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse.client.contrib.ui.widget.ReflectedLabel;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class BlueprintAwareSectionPart extends SizzleSectionPart {
	public enum RefreshTrigger {
		INPUT_CHANGED, REQUIREMENT_UPDATED, REQUIREMENT_ADDED, REQUIREMENT_REMOVED, STRUCTURE_CHANGED, STATE_CHANGED
	}

	/**
	 * Each callback drops events from any blueprint other than the current one and events arriving
	 * after the section is disposed. Requirement and state events go through asyncRefresh, so they
	 * run on the UI thread; selection events call refresh directly on the calling thread.
	 */
	private class BlueprintAwareSectionLazyBlueprintListener
			implements ILazyBlueprintListener {
		public void lazyBlueprintStructuralChange(LazyBlueprint blueprintObject) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			// Structural changes are forwarded even while updating is set.
			asyncRefresh(lastBlueprint, RefreshTrigger.STRUCTURE_CHANGED, null,
					null);
		}

		public void lazyBlueprintStateChange(LazyBlueprint blueprintObject) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			// State changes reach the subclass only if it overrides isStateChangeInteresting,
			// which returns false by default.
			if (isStateChangeInteresting() && !updating) {
				asyncRefresh(lastBlueprint, RefreshTrigger.STATE_CHANGED, null,
						null);
			}
		}

		public void lazyBlueprintRequirementRemoved(
				LazyBlueprint blueprintObject,
				ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			if (!updating
					&& isInterestingRequirement(blueprintObject, scope,
							requirement))
				asyncRefresh(lastBlueprint,
						RefreshTrigger.REQUIREMENT_REMOVED, scope, requirement);
		}

		public void lazyBlueprintRequirementChanged(
				LazyBlueprint blueprintObject,
				ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			if (!updating
					&& isInterestingRequirement(blueprintObject, scope,
							requirement))
				asyncRefresh(lastBlueprint,
						RefreshTrigger.REQUIREMENT_UPDATED, scope, requirement);
		}

		public void lazyBlueprintRequirementAdded(
				LazyBlueprint blueprintObject,
				ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			if (!updating
					&& isInterestingRequirement(blueprintObject, scope,
							requirement))
				asyncRefresh(lastBlueprint, RefreshTrigger.REQUIREMENT_ADDED,
						scope, requirement);
		}

		public void lazyBlueprintSelectItemChanged(
				LazyBlueprint blueprintObject,
				ClientBlueprintSelectableItem item) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			// Selection events use the selectable-item refresh overload, whose default body is
			// empty, so a subclass must override both it and isSelectionChangeInteresting to
			// react.
			if (!updating && isSelectionChangeInteresting())
				refresh(lastBlueprint, RefreshTrigger.STATE_CHANGED, null, item);
		}

		public void lazyBlueprintSelectItemsUpdatedForGroup(
				LazyBlueprint blueprintObject,
				ClientBlueprintSelectableGroup group) {
			if (lastBlueprint != blueprintObject)
				return;
			if (getSection().isDisposed())
				return;
			if (!updating && isSelectionChangeInteresting())
				refresh(lastBlueprint, RefreshTrigger.STRUCTURE_CHANGED, group,
						null);
		}
	}

	/**
	 * FULLY_AWARE keeps the section's own client with no placeholder; FULLY_AWARE_CONDITIONAL
	 * shows the placeholder only when canHandleFidelity returns false; UNAWARE also shows it at
	 * low fidelity.
	 */
	public enum FidelityAware {FULLY_AWARE, FULLY_AWARE_CONDITIONAL, UNAWARE};

	protected final BlueprintAwareSectionLazyBlueprintListener lastBlueprintListener = new BlueprintAwareSectionLazyBlueprintListener();
	/**
	 * The blueprint currently listened to; callbacks and refresh() compare against it by identity.
	 */
	LazyBlueprint lastBlueprint;
	/**
	 * True between beginUpdate and endUpdate.
	 */
	boolean updating;
	private FidelityAware fidelityAware;
	private Composite stackComposite;
	private StackLayout stackLayout;
	private Composite loading;
	private static final boolean DEBUG = false;

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit) {
		this(parent, toolkit, FidelityAware.UNAWARE, false);
	}

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit,
			FidelityAware fidelityAware) {
		this(parent, toolkit, fidelityAware, false);		
	}
	
	
	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit,
			boolean expandGrabHorizontal) {
		this(parent, toolkit, FidelityAware.UNAWARE, expandGrabHorizontal);
	}

	public BlueprintAwareSectionPart(Composite parent, FormToolkit toolkit,
			FidelityAware fidelityAware, boolean expandGrabHorizontal) {
		super(new BlueprintAwareSizzleSection(parent, toolkit, expandGrabHorizontal, fidelityAware));
		this.fidelityAware = fidelityAware;
		if (fidelityAware != FidelityAware.FULLY_AWARE) {
			// super.getContentsParent() is called because the override would return
			// stackComposite, which is still null at this point.
			stackComposite = new Composite(super.getContentsParent(), SWT.NONE);
			stackLayout = new StackLayout();
			// Copies the width margin into the height margin so both are equal.
			stackLayout.marginHeight = stackLayout.marginWidth;
			stackComposite.setLayout(stackLayout);
			loading = new Composite(stackComposite, SWT.NONE);
			Color c = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
			loading.setBackground(c);
			loading.setLayout(new GridLayout(1, false));
			ReflectedLabel label = new ReflectedLabel(loading, SWT.CENTER);
			label.setBackground(c);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			label.setText("Preparing content...");
			// The placeholder stays on top until refresh() accepts a blueprint and the subclass
			// has supplied a main control.
			stackLayout.topControl = loading;
			BlueprintAwareSizzleSection section = (BlueprintAwareSizzleSection) getSection();
			// setClientRaw bypasses the overridden setClient, which for non-fully-aware sections
			// would only record the control as mainControl.
			section.setClientRaw(stackComposite);
		}
		// Detaching on dispose stops the blueprint from calling into a part whose widgets are
		// gone.
		getSection().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (lastBlueprintListener != null && lastBlueprint != null) {
					lastBlueprint.removeListener(lastBlueprintListener);
				}			
			}
		});
	}

	@Override
	public Composite getContentsParent() {
		// Subclasses build their content under this composite; for non-fully-aware parts that is
		// the stack, so the control later passed to setClient can become its top control.
		if (fidelityAware == FidelityAware.FULLY_AWARE)
			return super.getContentsParent();
		return stackComposite;
	}

	protected boolean isStateChangeInteresting() {
		return false;
	}

	public final void refresh() {
		if (getSection().isDisposed())
			return;
		
		// A null input leaves the part unchanged; a non-LazyBlueprint input fails the cast.
		LazyBlueprint input = (LazyBlueprint) getManagedForm().getInput();
		if (input == null) {
			return;
		}
		// Example: an UNAWARE part given a LOW-fidelity input shows the placeholder and returns
		// before any listener change, so lastBlueprint keeps its previous value.
		if ((input.getTransientContext().getFidelity() == TransientContext.BlueprintFidelity.LOW
				&& fidelityAware == FidelityAware.UNAWARE)
				|| !canHandleFidelity(input)) {
			showControlInStackComposite(loading);
			return;
		}
		// The same instance gets STRUCTURE_CHANGED. A new input gets INPUT_CHANGED, with the
		// listener attached only after that first refresh, so events fired while the subclass
		// builds its content are not delivered.
		if (lastBlueprint == input) {
			refresh(input, RefreshTrigger.STRUCTURE_CHANGED,
					(ClientBlueprintRequirementScope) null,
					(ClientBlueprintRequirement) null);
		} else {
			if (lastBlueprint != null) {
				lastBlueprint.removeListener(lastBlueprintListener);
			}
			lastBlueprint = input;
			refresh(input, RefreshTrigger.INPUT_CHANGED,
					(ClientBlueprintRequirementScope) null,
					(ClientBlueprintRequirement) null);
			lastBlueprint.addListener(lastBlueprintListener);
		}
		if (fidelityAware != FidelityAware.FULLY_AWARE) {
			BlueprintAwareSizzleSection section = (BlueprintAwareSizzleSection) getSection();
			// If the subclass never called setClient, the placeholder stays visible.
			if (section.mainControl != null) {
				showControlInStackComposite(section.mainControl);
			}
		}
	}

	private void showControlInStackComposite(Control control) {
		// Lays out the stack only when the visible control actually changes.
		if (stackLayout.topControl != control) {
			stackLayout.topControl = control;
			stackComposite.layout(true);
		}
	}

	protected boolean canHandleFidelity(LazyBlueprint input) {
		return true;
	}

	protected void refresh(LazyBlueprint blueprintObject,
			RefreshTrigger reason,
			ClientBlueprintSelectableGroup selectGroup,
			ClientBlueprintSelectableItem selectItem) {
	}

	protected boolean isSelectionChangeInteresting() {
		return false;
	}

	public void beginUpdate() {
		this.updating = true;
	}

	public void endUpdate() {
		this.updating = false;
	}

	protected abstract boolean isInterestingRequirement(
			LazyBlueprint blueprintObject,
			ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	protected abstract void refresh(LazyBlueprint blueprintObject,
			RefreshTrigger reason, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement);

	public void asyncRefresh(final LazyBlueprint blueprintObject,
			final RefreshTrigger reason,
			final ClientBlueprintRequirementScope scope,
			final ClientBlueprintRequirement requirement) {
		// Display.getCurrent() is null off the UI thread; then the refresh is queued on the
		// default display, otherwise it runs immediately.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					refresh(blueprintObject, reason, scope, requirement);
				}
			});
		} else {
			refresh(blueprintObject, reason, scope, requirement);
		}
	}
	
	/**
	 * Section that intercepts setClient so non-fully-aware parts keep their content inside the
	 * stack composite.
	 */
	protected final static class BlueprintAwareSizzleSection extends SizzleSection {

		private final FidelityAware fidelityAware;
	
		Control mainControl = null;

		BlueprintAwareSizzleSection(Composite parent, FormToolkit formToolkit,
				boolean expandGridHorizontal, FidelityAware fidelityAware) {
			super(parent, formToolkit, expandGridHorizontal);
			this.fidelityAware = fidelityAware;
		}
		
		@Override
		public void setClient(Control newClient) {
			if (fidelityAware == FidelityAware.FULLY_AWARE) {
				super.setClient(newClient);
			} else {
				// The control is stored and given a plain GridData instead of becoming the client;
				// refresh() later puts it on top of the stack.
				mainControl = newClient;
				mainControl.setLayoutData(new GridData());
			}
		}
		
		public Control getMainControl() {
			return mainControl;
		}
		
		void setClientRaw(Control newClient) {
			super.setClient(newClient);
		}

	}
}
