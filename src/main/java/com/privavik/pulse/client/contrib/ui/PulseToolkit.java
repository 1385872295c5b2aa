/*
 * Supplies shared styling for SWT form controls. A single lazily created instance holds two grey
 * foreground colours, applies them to labels and form text, and picks a push or flat button style
 * depending on the operating system. Bold heading fonts are shared through a map keyed by a value
 * copy of a control's first FontData, and each tracker counts the controls using its bold font.
 * The static GC helpers turn on advanced mode before setting antialias or alpha, and do nothing if
 * advanced mode cannot be enabled.
 */
package com.privavik.pulse.client.contrib.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PulseToolkit {

	/**
	 * Created on the first call to getDefault and returned by every later call.
	 */
	private static PulseToolkit instance;

	private final Color fieldLabelForeground;

	private final Color inactiveContentsForeground;

	private PulseToolkit() {
		// Both colours are built on Display.getDefault(), so the first getDefault call decides
		// which display owns them.
		fieldLabelForeground = new Color(Display.getDefault(), 95, 95, 95);
		inactiveContentsForeground = new Color(Display.getDefault(), 135, 135, 135);
	}

	public static PulseToolkit getDefault() {
		if (instance == null)
			instance = new PulseToolkit();
		return instance;
	}

	public Button createSectionPushButton(FormToolkit toolkit, String text,
			Composite parent) {
		// Platform.getOS() reports "macosx" on macOS, where sections get a native push button;
		// every other platform gets a flat button.
		if ("macosx".equals(Platform.getOS())) {
			return toolkit.createButton(parent, text, SWT.PUSH);
		} else {
			return toolkit.createButton(parent, text, SWT.FLAT);
		}
	}

	public Color getLabelForeground() {
		return fieldLabelForeground;
	}

	/**
	 * The toolkit argument is ignored here and in the other adapt methods; every caller gets the
	 * same shared colour.
	 */
	public void adaptFormText(FormToolkit toolkit, FormText formText) {
		formText.setForeground(fieldLabelForeground);
	}

	public Color getInactiveContentsColor(FormToolkit toolkit) {
		return inactiveContentsForeground;
	}

	public void adaptFieldLabel(FormToolkit toolkit, Label label) {
		label.setForeground(fieldLabelForeground);
	}

	public void adaptHeadingLabel(FormToolkit toolkit, Control label) {
		label.setForeground(fieldLabelForeground);
		// The bold font comes from a shared tracker that counts this label as a user, so the font
		// lives until the last label using it is disposed.
		label.setFont(getLabelBoldFont(label));
	}

	private Font getLabelBoldFont(Control label) {
		// Only the first FontData entry is used: for example, a 9-point normal font maps to a
		// tracker whose bold font has the same name, 9 points and SWT.BOLD added.
		return getDerivedFonts(label.getFont().getFontData()[0])
				.getBoldFont(label);
	}

	/**
	 * Used to create a variation of the font associated to the wiget with the
	 * smaller font size and dispose it automatically when the label it is made
	 * for in disposed.
	 */
	public void shrinkFont(Control control) {
		Font originalFont = control.getFont();
		FontData fontData = originalFont.getFontData()[0];
		// The height is reduced by one point with name and style kept, so a 10-point font becomes
		// 9-point; the font is created on the original font's device.
		final Font newFont = new Font(originalFont.getDevice(),
				fontData.getName(), fontData.getHeight() - 1, fontData
						.getStyle());
		control.setFont(newFont);
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				newFont.dispose();
			}
		});
	}
	
	public static void enableAntiAlias(GC gc, int antialias) {
		// Antialias needs advanced mode; if setAdvanced(true) still leaves it off, the setting is
		// skipped rather than applied.
		if (!gc.getAdvanced()) {
			gc.setAdvanced(true);
			if (!gc.getAdvanced())
				return;
		}
		gc.setAntialias(antialias);
	}

	public static void setTextAntiAlias(GC gc, int antialias) {
		if (!gc.getAdvanced()) {
			gc.setAdvanced(true);
			if (!gc.getAdvanced())
				return;
		}
		gc.setTextAntialias(antialias);
	}

	public static void setAlpha(GC gc, int alpha) {
		if (!gc.getAdvanced()) {
			gc.setAdvanced(true);
			if (!gc.getAdvanced())
				return;
		}
		gc.setAlpha(alpha);
	}

	/**
	 * Lookup is by value, so FontData objects with equal height, style, name and locale share one
	 * tracker; a missing entry is created and stored.
	 */
	public DerivedFontTracker getDerivedFonts(FontData fontData) {
		ImmutableFontData data = new ImmutableFontData(fontData);
		DerivedFontTracker tracker = trackedDerivedFonts.get(data);
		if (tracker == null) {
			tracker = new DerivedFontTracker(data);
			trackedDerivedFonts.put(data, tracker);
		}
		return tracker;
	}

	/**
	 * Entries are removed by DerivedFontTracker.widgetDisposed once a tracker's usage count
	 * returns to zero.
	 */
	Map<ImmutableFontData, DerivedFontTracker> trackedDerivedFonts = new HashMap<ImmutableFontData, PulseToolkit.DerivedFontTracker>();

	class DerivedFontTracker implements DisposeListener {

		private Font boldFont;

		/**
		 * Incremented on each getBoldFont call and decremented on each dispose event this tracker
		 * receives.
		 */
		int usages;

		private final ImmutableFontData fontData;

		public DerivedFontTracker(ImmutableFontData fontData) {
			this.fontData = fontData;
		}

		public Font getBoldFont(Control control) {
			// The bold font is rebuilt on the current thread's display if none exists yet or the
			// previous one was disposed.
			if (boldFont == null || boldFont.isDisposed()) {
				boldFont = new Font(Display.getCurrent(), fontData.getName(),
						fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
			}
			usages++;
			control.addDisposeListener(this);
			return boldFont;
		}

		public void widgetDisposed(DisposeEvent e) {
			usages--;
			// At zero the font is disposed and the map entry dropped, so the next getDerivedFonts
			// call builds a fresh tracker.
			if (usages == 0) {
				boldFont.dispose();
				boldFont = null;
				trackedDerivedFonts.remove(fontData);
			}
		}

	}

	/**
	 * Value copy of FontData used as a map key; equality and hash cover height, style, name and
	 * locale, treating null strings as equal to each other.
	 */
	static class ImmutableFontData {
		private final int height;
		private final int style;
		private final String name;
		private final String locale;

		public ImmutableFontData(FontData fontData) {
			style = fontData.getStyle();
			height = fontData.getHeight();
			name = fontData.getName();
			locale = fontData.getLocale();
		}

		public int getHeight() {
			return height;
		}

		public int getStyle() {
			return style;
		}

		public String getLocale() {
			return locale;
		}

		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + height;
			result = prime * result + ((locale == null) ? 0 : locale.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + style;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ImmutableFontData other = (ImmutableFontData) obj;
			if (height != other.height)
				return false;
			if (locale == null) {
				if (other.locale != null)
					return false;
			} else if (!locale.equals(other.locale))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (style != other.style)
				return false;
			return true;
		}

	}

}
