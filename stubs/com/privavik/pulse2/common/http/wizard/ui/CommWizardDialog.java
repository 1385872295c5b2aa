// Stand-in for the Pulse client platform: the communications wizard, a plain JFace dialog showing the connection problem.
package com.privavik.pulse2.common.http.wizard.ui;

import com.privavik.pulse2.client.launcher.ui.product.LauncherImageSupplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CommWizardDialog extends Dialog {

	private final IStatus status;
	private final boolean offerWorkOffline;
	private Button workOfflineButton;
	private boolean workOffline;

	public CommWizardDialog(Shell parent, LauncherImageSupplier images, IStatus status, boolean offerWorkOffline) {
		super(parent);
		this.status = status;
		this.offerWorkOffline = offerWorkOffline;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Communications Wizard");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label message = new Label(area, SWT.WRAP);
		message.setText(status != null ? status.getMessage() : "");
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (offerWorkOffline) {
			workOfflineButton = new Button(area, SWT.CHECK);
			workOfflineButton.setText("Work offline");
		}
		return area;
	}

	@Override
	protected void okPressed() {
		workOffline = workOfflineButton != null && workOfflineButton.getSelection();
		super.okPressed();
	}

	public boolean isWorkOffline() {
		return workOffline;
	}
}
