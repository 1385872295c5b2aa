// Stand-in for the Pulse client platform: opens activated form-text links in the system browser.
package com.privavik.pulse2.common.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.program.Program;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

public class BrowserServices extends HyperlinkAdapter {

	@Override
	public void linkActivated(HyperlinkEvent e) {
		String href = String.valueOf(e.getHref());
		if (!Program.launch(href)) {
			Logger.getLogger(BrowserServices.class.getName()).log(Level.WARNING, "No program to open " + href);
		}
	}
}
