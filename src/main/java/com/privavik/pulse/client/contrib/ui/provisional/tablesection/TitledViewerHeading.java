/*
 * A custom-painted canvas that draws a heading row: an optional expand/collapse icon, gray title
 * text, a one-pixel two-part gradient rule, and an optional info icon at the right edge. Each
 * paint records hit rectangles (expandRect, infoRect) that the mouse listeners read. A press and
 * release on the expand icon flips the expanded state and notifies the listener. Hovering over the
 * info icon schedules a delayed UI job that shows a tooltip rendering infoMessage as form text.
 * The hover job field is shared between the UI listeners and the job, under a lock on this
 * instance.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.internal.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

public class TitledViewerHeading extends Canvas {

	protected FormToolkit toolkit;
	/**
	 * All of these except light are created here and disposed with the widget; light comes from
	 * the toolkit's colors and is not disposed here.
	 */
	protected Color black, white, lightGray, darkGray, textGray, light, yellow;
	protected String text = "";
	protected String infoMessage = null;
	protected Map<String, Image> infoMessageImages = new HashMap<String, Image>();
	protected boolean infoHover = false;
	/**
	 * Recomputed on every paint; it is null when no info icon is drawn, which turns off hover
	 * handling for it.
	 */
	protected Rectangle infoRect;
	protected boolean expandable = false;
	protected boolean expanded = true;
	protected boolean expandHover = false;
	/**
	 * True from a mouseDown on the expand icon until the next mouseUp.
	 */
	protected boolean expandInClick = false;
	protected Rectangle expandRect;
	protected ITitledExpansionListener listener;
	protected final TitledViewer viewer;
	/**
	 * Non-null only between scheduling and either running or cancelling; always read and written
	 * while holding the lock on this heading.
	 */
	protected HoverJob hoverJob = null;
	protected final HoverToolTip hoverToolTip;
	protected static final int HOVER_DELAY = 250;

	public TitledViewerHeading(TitledViewer viewer, Composite parent,
			FormToolkit toolkit) {
		super(parent, SWT.NONE);
		this.toolkit = toolkit;
		this.toolkit.adapt(this);
		this.viewer = viewer;
		FormColors colors = toolkit.getColors();
		black = new Color(getDisplay(), 0, 0, 0);
		white = new Color(getDisplay(), 255, 255, 255);
		lightGray = new Color(getDisplay(), 235, 235, 235);
		darkGray = new Color(getDisplay(), 185, 185, 185);
		textGray = new Color(getDisplay(), 110, 110, 110);
		light = colors.getColor(IFormColors.H_GRADIENT_START);
		yellow = new Color(getDisplay(), 250, 250, 210);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				black.dispose();
				white.dispose();
				lightGray.dispose();
				darkGray.dispose();
				textGray.dispose();
				yellow.dispose();
			}
		});
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				onPaint(e);
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				boolean needsRedraw = false;
				// Expand-icon hover is tracked only while a press that began on the icon is held,
				// so the active image shows only during that press.
				if (expandInClick && expandRect != null) {
					boolean contains = expandRect.contains(e.x, e.y);
					if (contains != expandHover) {
						needsRedraw = true;
						expandHover = contains;
					}
				}
				if (infoRect != null) {
					boolean contains = infoRect.contains(e.x, e.y);
					if (contains != infoHover) {
						needsRedraw = true;
						infoHover = contains;
						// Entering the info icon schedules the tooltip 250 ms later unless a job
						// is already pending. Leaving it cancels any pending job and hides the
						// tooltip.
						if (infoHover) {
							synchronized (TitledViewerHeading.this) {
								if (hoverJob == null) {
									hoverJob = new HoverJob();
									hoverJob.schedule(HOVER_DELAY);
								}
							}
						} else {
							synchronized (TitledViewerHeading.this) {
								if (hoverJob != null) {
									hoverJob.cancel();
									hoverJob = null;
								}
								hoverToolTip.hide();
							}

						}
					}
				}
				if (needsRedraw) {
					redraw();
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (expandRect != null && expandRect.contains(e.x, e.y)) {
					expandHover = true;
					expandInClick = true;
					redraw();
				}
			}

			public void mouseUp(MouseEvent e) {
				// The heading toggles only if the button is released while the pointer is still
				// over the icon; releasing elsewhere just clears the press state.
				if (expandInClick) {
					if (expandHover) {
						expandOrCollapse();
					}
					expandHover = false;
					expandInClick = false;
					redraw();
				}
			}
		});
		addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				// Leaving the canvas clears both hover states and stops any pending or visible
				// tooltip.
				if (expandHover || infoHover) {
					expandHover = false;
					infoHover = false;
					redraw();
				}
				synchronized (TitledViewerHeading.this) {
					if (hoverJob != null) {
						hoverJob.cancel();
						hoverJob = null;
					}
					hoverToolTip.hide();
				}

			}
		});
		// Assigned after the listeners are registered; they only use it on later events, by which
		// time it is set.
		this.hoverToolTip = new HoverToolTip(this);
	}

	public void setExpansionListener(ITitledExpansionListener listener) {
		this.listener = listener;
	}

	protected void expandOrCollapse() {
		// No redraw here; mouseUp redraws right after calling this.
		expanded = !expanded;
		if (listener != null) {
			listener.titledViewerExpansionChanged(viewer);
		}
	}

	public void setExpanded(boolean expanded) {
		// The early return matters: the TitledViewer listener flips its own flag instead of
		// reading this one, so a notification without a real change would put the two out of step.
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		if (listener != null) {
			listener.titledViewerExpansionChanged(viewer);
		}
		redraw();
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	/**
	 * Paints into an off-screen image the size of the client area, then copies it in one draw.
	 * Worked layout with width 300, no expand icon, 100 px of text and no info icon: size is
	 * 300−100−4=196, so start=103 and size=193. The first quarter (48 px) fades light to dark from
	 * x=103, and the remaining 145 px fade back from x=151.
	 */
	protected void onPaint(PaintEvent e) {
		Rectangle bounds = getClientArea();
		Image image = new Image(getDisplay(), bounds.width, bounds.height);
		image.setBackground(getBackground());
		GC gc = new GC(image);
		PulseToolkit.enableAntiAlias(gc, SWT.ON);
		PulseToolkit.setTextAntiAlias(gc, SWT.ON);
		gc.setBackground(white);
		gc.fillRectangle(bounds);
		int start = 0;
		int center = bounds.height / 2 + 1;
		if (expandable) {
			Image img;
			if (expanded) {
				img = Activator
						.getImage(expandHover ? "/icons/actions/tv-expanded-active.png"
								: "/icons/actions/tv-expanded-inactive.png");
			} else {
				img = Activator
						.getImage(expandHover ? "/icons/actions/tv-collapsed-active.png"
								: "/icons/actions/tv-collapsed-inactive.png");
			}
			if (img != null) {
				Rectangle size = img.getBounds();
				// Centers the icon vertically, clamped to the top edge; the hit area covers the
				// full height and two pixels beyond the icon.
				gc.drawImage(img, 0, Math.max(0, center - size.height / 2));
				this.expandRect = new Rectangle(0, 0, size.width + 2,
						bounds.height);
				start += size.width + 3;
			} else {
				this.expandRect = null;
			}
		} else {
			this.expandRect = null;
		}
		gc.setForeground(textGray);
		gc.setFont(getFont());
		gc.drawString(text, start, 0, true);
		e.gc.setFont(getFont());
		// Text width is measured on the event's GC set to the same font, because the rule starts
		// right after the text.
		int size = e.gc.textExtent(text, SWT.DRAW_TRANSPARENT).x;
		start += size;
		size = bounds.width - start;
		if (infoMessage != null) {
			Image img;
			if (infoHover) {
				img = Activator.getImage("/icons/actions/info-active.png");
			} else {
				img = Activator.getImage("/icons/actions/info-inactive.png");
			}
			Rectangle rect = img.getBounds();
			// The icon sits 4 px from the right edge; its hit rectangle starts 2 px further left
			// and is 2 px wider.
			gc.drawImage(img, bounds.width - rect.width - 4, center
					- rect.height / 2);
			infoRect = new Rectangle(bounds.width - rect.width - 6, 0,
					rect.width + 2, bounds.height);
			size -= rect.width + 7;
		} else {
			infoRect = null;
			size -= 4;
		}
		start += 3;
		size -= 3;
		int area1 = size / 4;
		gc.setForeground(lightGray);
		gc.setBackground(darkGray);
		gc.fillGradientRectangle(start, center, area1, 1, false);
		start += area1;
		size -= area1;
		gc.setForeground(darkGray);
		gc.setBackground(lightGray);
		gc.fillGradientRectangle(start, center, size, 1, false);
		gc.dispose();
		e.gc.drawImage(image, 0, 0);
		image.dispose();
	}

	public String getText() {
		return text;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
		redraw();
	}

	public void setInfoMessageImage(String id, Image image) {
		// Registered by id so markup in infoMessage can refer to them in the tooltip; this class
		// never disposes them.
		this.infoMessageImages.put(id, image);
	}

	public void setExpandable(boolean expandable) {
		// Only stores the flag; the next paint decides whether to draw the icon.
		this.expandable = expandable;
	}

	public Point computeSize(int wHint, int hHint) {
		// Width is the text width plus 20, raised to wHint; height is at least 8, and hHint is
		// ignored. For example, 60×15 text with wHint SWT.DEFAULT (−1) gives 80×15.
		GC gc = new GC(this);
		gc.setFont(getFont());
		Point p = gc.textExtent(text);
		p.y = Math.max(8, p.y);
		p.x += 20;
		p.x = Math.max(wHint, p.x);
		gc.dispose();
		return p;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return computeSize(wHint, hHint);
	}

	/**
	 * A system UIJob, so it runs on the UI thread and stays out of progress views. It places the
	 * tooltip just below the heading's bounds and clears hoverJob so the next hover schedules a
	 * new job.
	 */
	protected final class HoverJob extends UIJob {

		protected HoverJob() {
			super("hover");
			setSystem(true);
		}

		public IStatus runInUIThread(IProgressMonitor monitor) {
			synchronized (TitledViewerHeading.this) {
				Rectangle bounds = TitledViewerHeading.this.getBounds();
				hoverToolTip.show(new Point(bounds.x + 1, bounds.y
						+ bounds.height + 2));
				hoverJob = null;
			}
			return Status.OK_STATUS;
		}
	}

	protected final class HoverToolTip extends ToolTip {

		public HoverToolTip(Control control) {
			// NO_RECREATE with manual activation, so it only appears when HoverJob calls show. It
			// has no hide delay and closes on a mouse press.
			super(control, ToolTip.NO_RECREATE, true);
			setHideDelay(0);
			setHideOnMouseDown(true);
		}

		protected Composite createToolTipContentArea(Event event, Composite parent) {
			// infoMessage is parsed as form-text markup, and the registered images are attached by
			// id. The width hint of heading width minus 10 makes the text wrap to fit under the
			// heading.
			parent.setBackground(yellow);
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setBackground(yellow);
			FormText formText = new FormText(comp, SWT.NONE);
			formText.setText(infoMessage, true, false);
			for (String id : infoMessageImages.keySet()) {
				formText.setImage(id, infoMessageImages.get(id));
			}
			formText.setBackground(yellow);
			Rectangle bounds = TitledViewerHeading.this.getBounds();
			GridData gd = new GridData();
			gd.widthHint = bounds.width - 10;
			formText.setLayoutData(gd);
			comp.setLayout(new GridLayout(1, false));
			return comp;
		}
	}
}
