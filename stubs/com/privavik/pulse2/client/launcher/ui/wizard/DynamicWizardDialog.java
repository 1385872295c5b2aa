// Stand-in for the Pulse client platform: the dialog that shows launcher wizards (a plain JFace wizard dialog).
package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class DynamicWizardDialog extends WizardDialog {

	public DynamicWizardDialog(Shell parentShell, IWizard wizard) {
		super(parentShell, wizard);
	}
}
