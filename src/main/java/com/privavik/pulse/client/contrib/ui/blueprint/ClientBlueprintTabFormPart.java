/*
 * Form part for a blueprint tab that builds its widgets in createContents and keeps the CTabItem
 * it belongs to; setFormInput accepts no input, always returning false.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;

public abstract class ClientBlueprintTabFormPart extends AbstractFormPart {

	private CTabItem tab;

	public boolean setFormInput(Object input) {
		return false;
	}

	public abstract void createContents(Composite parent);

    public void setTab(CTabItem tab) {
        this.tab = tab;
    }
    
    public CTabItem getTab() {
        return tab;
    }
}
