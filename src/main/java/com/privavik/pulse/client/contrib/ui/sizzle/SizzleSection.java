/*
 * Draws a titled header panel on a double-buffered canvas and places one client control, an
 * optional wrapping description label and a toolbar inside it through a fixed custom layout. Each
 * paint renders the header into an offscreen image, then copies the slice under the toolbar into
 * the toolbar's background image so the flat toolbar blends with the gradient. Focus listeners are
 * hooked onto the client control and its descendants, so focus anywhere inside switches the header
 * color and forces the toolbar background to be rebuilt. In non-compact mode an info icon is drawn
 * when an info message is set. Hovering it schedules a delayed UI job that shows a tooltip with
 * the message, and leaving the icon or the canvas cancels the job and hides the tooltip.
 */
package com.privavik.pulse.client.contrib.ui.sizzle;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.internal.Activator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ILayoutExtension;
import org.eclipse.ui.progress.UIJob;

/**
 * A section widget that does not rely on internal management of the section
 * content. The section itself will dock any widget set via the setClient()
 * method.
 * 
 */
public class SizzleSection extends Canvas {
	/**
	 * Delay in milliseconds passed to Job.schedule before the info tooltip appears after the
	 * pointer enters the icon.
	 */
	static final int HOVER_DELAY = 250;

	private Image image = null;
	private String text = "Unnamed";
	private String errorMessage = null;

	private Color white;
	private Color light;
	private Color black;
	private Color gray;
	/**
	 * True while the section or any hooked descendant has focus; onPaint uses it to pick the
	 * highlight color and the active info icon.
	 */
	boolean hasFocus = false;
	Label descriptionLabel;
	ToolBarManager toolbarManager;
	Control control;
	Label separator;
	Font headerFont;
	/**
	 * Set on every focus change so the next paint rebuilds the toolbar's background texture even
	 * if its size is unchanged; cleared once the texture is rebuilt.
	 */
	boolean updateToolbarBackground = false;

	private Color selected;
	private FocusListener focusListener;
	/**
	 * Controls that already carry focusListener, so hooking again on each layout does not register
	 * the listener twice.
	 */
	private Set<Control> hooked = new HashSet<Control>();
	/**
	 * Chooses between the two header geometries in onPaint and the indents in SizzleLayout; it is
	 * fixed for the widget's life.
	 */
	final boolean compact;
	private FormToolkit toolkit;

	protected String infoMessage = null;

	protected Map<String, Image> infoMessageImages = new HashMap<String, Image>();

	/**
	 * Hit area of the info icon, set by non-compact painting when an info message exists and null
	 * otherwise; only that branch assigns it, so it stays null in compact mode and hovering never
	 * starts there.
	 */
	protected Rectangle infoRect;

	protected Color yellow;

	protected boolean infoHover;

	/**
	 * Pending delayed job that will show the tooltip; it is read and written under the section's
	 * monitor and cleared when cancelled or when the job runs.
	 */
	protected Job hoverJob;

	protected HoverToolTip hoverToolTip;

	private Color red;

	public SizzleSection(final Composite parent, FormToolkit toolkit,
			boolean compact) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.compact = compact;
		this.toolkit = toolkit;
		// Scales and bolds the widget font, so a 10 pt font becomes 13 pt (10 × 1.32, truncated)
		// normally or 11 pt in compact mode; it is disposed with the widget.
		headerFont = growFont(this, this.compact ? 1.1 : 1.32, true);
		// Every toolbar update also sets the separator's indent when a separator exists (1 while
		// the toolbar is empty, 0 otherwise) and repaints, because the toolbar's background slice
		// comes from the header paint.
		toolbarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL) {
			@Override
			public void update(boolean force) {
				super.update(force);
				if (separator != null) {
					if (this.isEmpty()) {
						((GridData) separator.getLayoutData()).verticalIndent = 1;
					} else {
						((GridData) separator.getLayoutData()).verticalIndent = 0;
					}
				}
				SizzleSection.this.redraw();
			}
		};

		ToolBar toolbar = toolbarManager.createControl(this);

		toolbar.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, false, false));

		toolkit.adapt(this);

		FormColors colors = toolkit.getColors();
		black = new Color(getDisplay(), 0, 0, 0);
		white = new Color(getDisplay(), 255, 255, 255);
		red = new Color(getDisplay(), 160, 0, 0);
		gray = new Color(getDisplay(), 180, 180, 180);
		light = colors.getColor(IFormColors.H_GRADIENT_START);
		selected = new Color(getDisplay(), 255, 255, 200);
		yellow = new Color(getDisplay(), 250, 250, 210);
		// Releases the resources built here: the current toolbar background texture, each color
		// allocated with new Color, and the header font.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Image backgroundImage = toolbarManager.getControl().getBackgroundImage();
				if (backgroundImage != null) {
					backgroundImage.dispose();
				}
				black.dispose();
				white.dispose();
				red.dispose();
				gray.dispose();
				selected.dispose();
				yellow.dispose();
				headerFont.dispose();
			}
		});

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				onPaint(e);
			}
		});

		// Goes to super directly because the overriding setLayout throws; SizzleLayout is the
		// section's only layout.
		super.setLayout(new SizzleLayout(toolbar));
		focusListener = new FocusListener() {

			// Events that would not change the state return early, so focus events from the many
			// hooked children redraw only on a real transition.
			public void focusGained(FocusEvent e) {
				if (hasFocus)
					return;
				hasFocus = true;
				updateToolbarBackground = true;
				SizzleSection.this.redraw();
			}

			public void focusLost(FocusEvent e) {
				if (!hasFocus)
					return;
				hasFocus = false;
				updateToolbarBackground = true;
				SizzleSection.this.redraw();
			}

		};
		super.addFocusListener(focusListener);

		// Entering infoRect schedules a HoverJob unless one is pending; leaving it cancels the job
		// and hides the tooltip. A redraw happens only when the hover state flips.
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				boolean redraw = false;
				if (infoRect != null) {
					boolean infoHover = infoRect.contains(e.x, e.y);
					if (infoHover != SizzleSection.this.infoHover) {
						redraw = true;
						SizzleSection.this.infoHover = infoHover;
						if (SizzleSection.this.infoHover) {
							synchronized (SizzleSection.this) {
								if (hoverJob == null) {
									hoverJob = new HoverJob();
									hoverJob.schedule(HOVER_DELAY);
								}
							}
						} else {
							synchronized (SizzleSection.this) {
								if (hoverJob != null) {
									hoverJob.cancel();
									hoverJob = null;
								}
								hoverToolTip.hide();
							}
						}
					}
				}
				if (redraw) {
					SizzleSection.this.redraw();
				}
			}

		});

		// Leaving the canvas also cancels a pending job and hides the tooltip, which covers exits
		// that produce no move event outside infoRect.
		addMouseTrackListener(new MouseTrackAdapter() {

			public void mouseExit(MouseEvent e) {
				synchronized (SizzleSection.this) {
					if (hoverJob != null) {
						hoverJob.cancel();
						hoverJob = null;
					}
					hoverToolTip.hide();
				}
			}

		});
		// The mouse listeners above read this field when events arrive, so it has to be set before
		// the first pointer event.
		hoverToolTip = new HoverToolTip(this);
	}

	protected void onPaint(PaintEvent e) {
		Rectangle clientArea = getClientArea();
		// Everything is drawn into an offscreen image first. The toolbar slice is copied from it
		// below, and then the image is drawn to the paint GC.
		Image i = new Image(getDisplay(), clientArea.width, clientArea.height);
		i.setBackground(getBackground());
		GC buffer = new GC(i);
		PulseToolkit.enableAntiAlias(buffer, SWT.ON);
		buffer.setBackground(white);
		buffer.fillRectangle(clientArea);
		if (!compact) {
			buffer.setForeground(white);
			Color sl = light;
			if (hasFocus)
				sl = selected;
			buffer.setBackground(sl);
			// The left 25 columns of the 24-pixel header band fade in with alpha 255/24·k: column
			// 0 gets 0, column 12 gets 127 and column 24 gets 255. The rest of the band is drawn
			// opaque.
			for (int k = 0; k < 25; k++) {
				PulseToolkit.setAlpha(buffer, Math.min(255,
						(int) (255 / 24.0 * k)));
				buffer.fillGradientRectangle(clientArea.x + k, clientArea.y, 1,
						24, true);
			}
			PulseToolkit.setAlpha(buffer, 255);
			buffer.fillGradientRectangle(clientArea.x + 25, clientArea.y,
					clientArea.width - 25, 24, true);
			buffer.setForeground(sl);
			buffer.setBackground(white);
			// The same fade applies below the header, where a vertical gradient runs from the
			// header color to white over at most 120 pixels, in a 29-pixel-wide strip starting at
			// x 25.
			for (int k = 0; k < 25; k++) {
				PulseToolkit.setAlpha(buffer, Math.min(255,
						(int) (255 / 24.0 * k)));
				buffer.fillGradientRectangle(clientArea.x + k, clientArea.y
						+ 24, 1, Math.min(120, clientArea.height - 24), true);
			}
			PulseToolkit.setAlpha(buffer, 255);
			buffer.fillGradientRectangle(clientArea.x + 25, clientArea.y + 24,
					29, Math.min(120, clientArea.height - 24), true);
			// A gray vertical rule at x 53, 20 pixels longer than that gradient, and a horizontal
			// rule at y 23 running to the right edge frame the content corner.
			buffer.setForeground(gray);
			buffer.fillGradientRectangle(clientArea.x + 53, clientArea.y + 24,
					1, Math.min(120, clientArea.height - 24) + 20, true);
			buffer.drawLine(clientArea.x + 53, clientArea.y + 23, clientArea.x
					+ clientArea.width, clientArea.y + 23);
			if (image != null) {
				buffer.drawImage(image, 2, 2);
			}
			if (infoMessage != null) {
				String imageName;
				if (hasFocus)
					imageName = "icons/actions/sizzle-info-active.png";
				else
					imageName = "icons/actions/sizzle-info-inactive.png";
				// The icon goes at (35, 43), and its 16×16 box is recorded as infoRect for the
				// mouse-move hit test.
				buffer.drawImage(Activator.getImage(imageName), 35, 43);
				infoRect = new Rectangle(35, 43, 16, 16);
			} else {
				infoRect = null;
			}
			buffer.setForeground(black);
			buffer.setFont(headerFont);
			FontMetrics fontMetrics = buffer.getFontMetrics();
			// drawString takes the top of the text, so subtracting the font height puts the
			// title's bottom at y 20, above the rule at 23.
			buffer.drawString(text, clientArea.x + 54, clientArea.y + 20
					- fontMetrics.getHeight(), true);
			if (errorMessage != null && errorMessage.length() > 0) {
				Point stringSize = buffer.stringExtent(text);
				// The error starts 5 pixels past the end of the title, measured while the header
				// font is still set.
				int x = clientArea.x + 59 + stringSize.x;
				buffer.setFont(getFont());
				buffer.setForeground(red);
				FontMetrics errFontMetrics = buffer.getFontMetrics();
				// Subtracting the descent difference aligns the error's baseline with the title's;
				// for example, with header descent 4 and error descent 3 the error is raised 1
				// more pixel.
				buffer.drawString(errorMessage, x, clientArea.y + 20
						- errFontMetrics.getHeight()
						- (fontMetrics.getDescent() - errFontMetrics
								.getDescent()), true);
			}
		} else {
			buffer.setForeground(white);
			Color sl = light;
			if (hasFocus)
				sl = selected;
			buffer.setBackground(sl);
			// The compact header has a 20-pixel gradient band, a gray rule at y 19, the title's
			// bottom at y 16 and no left fade.
			buffer.fillGradientRectangle(clientArea.x, clientArea.y,
					clientArea.width, 20, true);
			buffer.setForeground(gray);
			buffer.drawLine(clientArea.x, clientArea.y + 19, clientArea.x
					+ clientArea.width, clientArea.y + 19);
			if (image != null) {
				buffer.drawImage(image, 2, 2);
			}
			buffer.setForeground(black);
			buffer.setFont(headerFont);
			FontMetrics fontMetrics = buffer.getFontMetrics();
			buffer.drawString(text, clientArea.x + 2, clientArea.y + 16
					- fontMetrics.getHeight(), true);
		}

		ToolBar tb = toolbarManager.getControl();
		if (tb.isVisible()) {
			Rectangle tbRect = tb.getBounds();
			// The texture is rebuilt only when the toolbar fits inside the area, and either focus
			// changed or the current texture is missing or differs in size from the toolbar
			// bounds.
			if (clientArea.height >= tbRect.height
					&& clientArea.width >= tbRect.width) {
				Rectangle backgroundRect = null;
				Image backgroundImage = tb.getBackgroundImage();
				if (backgroundImage != null) {
					backgroundRect = backgroundImage.getBounds();
				}
				if (updateToolbarBackground
						|| (tbRect.width > 0
								&& tbRect.height > 0
								&& (backgroundImage == null
										|| backgroundRect.width != tbRect.width || backgroundRect.height != tbRect.height))) {
					Image backgroundTexture = new Image(getDisplay(),
							tbRect.width, tbRect.height);
					backgroundTexture.setBackground(getBackground());
					GC gc = new GC(backgroundTexture);
					// Copies the toolbar-sized slice of the offscreen image at the toolbar's
					// position, so the toolbar shows the painted header behind it.
					gc
							.drawImage(i, tbRect.x, tbRect.y, tbRect.width,
									tbRect.height, 0, 0, tbRect.width,
									tbRect.height);
					gc.dispose();

					tb.setBackgroundImage(backgroundTexture);
					// The old texture is disposed only after the new one is installed on the
					// toolbar.
					if (backgroundImage != null) {
						backgroundImage.dispose();
					}
					updateToolbarBackground = false;
				}
			}
		}
		buffer.dispose();
		e.gc.drawImage(i, 0, 0);
		i.dispose();
	}

	public ToolBarManager getToolBarManager() {
		return toolbarManager;
	}

	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	public Image getImage() {
		return image;
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	public String getText() {
		return text;
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
		redraw();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The client becomes the single content control placed by SizzleLayout. An existing GridData
	 * only gets its vertical indent set; otherwise a new GridData is attached. The control must be
	 * non-null, because childrenUpdated then hooks focus tracking into it and its descendants.
	 */
	public void setClient(Control control) {
		if (control.getLayoutData() != null
				&& control.getLayoutData() instanceof GridData) {
			((GridData) control.getLayoutData()).verticalIndent = 1;
		} else {
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1);
			data.verticalIndent = 1;
			control.setLayoutData(data);
		}
		this.control = control;
		childrenUpdated();
	}

	@Override
	public void setLayout(Layout layout) {
		// The section keeps the SizzleLayout installed in the constructor and rejects any other
		// layout.
		throw new IllegalStateException("Not available on SizzleSection");
	}

	public Control getClient() {
		return control;
	}

	private final class SizzleLayout extends Layout implements ILayoutExtension {
		private final ToolBar toolbar;

		SizzleLayout(ToolBar toolbar) {
			this.toolbar = toolbar;
		}

		/**
		 * Adds the header and left indents to the client size and floors the result at 150 by 80.
		 * Example, non-compact, client 100×40, description 140×30: width max(150, 160) = 160, then
		 * max(200, 160) = 200; height max(80, 76) = 80, then max(114, 66) = 114.
		 */
		protected Point computeSize(Composite ctrl, int wHint, int hHint,
				boolean force) {
			int xIndent = compact ? 12 : 60;
			int xhint = wHint;
			// A given width hint is reduced by the left indent, so children are measured in the
			// width they will actually get.
			if (xhint != SWT.DEFAULT)
				xhint -= xIndent;
			int yIndent = compact ? 30 : 36;
			Point size;
			if (control != null) {
				Point csize = control.computeSize(xhint, SWT.DEFAULT, true);
				size = new Point(Math.max(150, csize.x + xIndent), Math.max(80,
						csize.y + yIndent));
			} else {
				size = new Point(150, yIndent);
			}
			if (descriptionLabel != null) {
				int dhint = xhint;
				if (dhint == SWT.DEFAULT)
					dhint = size.x - xIndent;
				Point dsize = descriptionLabel
						.computeSize(dhint, SWT.DEFAULT, true);
				size.x = Math.max(dsize.x + xIndent, size.x);
				size.y = Math.max(size.y + dsize.y + 4, dsize.y + yIndent);
			}
			size.y = Math.max(size.y, 80);
			return size;
		}

		protected void layout(Composite ctrl, boolean force) {
			Rectangle carea = ctrl.getClientArea();
			// position the toolbar
			Point tbsize = toolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// An empty toolbar is hidden. Otherwise it is right-aligned 2 pixels from the edge
			// with its bottom near y 19. A 22-pixel toolbar at carea.y 0 gets max(0, -3) = 0,
			// stays 0 on win32 after the clamp, and becomes 3 in non-compact mode.
			if (toolbarManager.isEmpty()) {
				toolbar.setVisible(false);
			} else {
				int x = carea.x + carea.width - tbsize.x - 2;
				int y = Math.max(0, (carea.y + 19) - tbsize.y);

				if ("win32".equals(Platform.getOS())) {
					y = y - 2;
				}

				y = Math.max(0, y);
				if (!compact)
					y += 3;
				toolbar.setVisible(true);
				toolbar.setBounds(x, y, tbsize.x, tbsize.y);
			}

			// Content starts below the header (y 26 compact, 30 otherwise); the description sits
			// on top and the client fills the rest. Non-compact 400×200 with a description 30 high
			// gives dy 34 and client bounds (60, 64, 340, 136).
			int cx = carea.x + (compact ? 6 : 60);
			int cwidth = carea.width - (compact ? 12 : 60);
			int cy = carea.y + (compact ? 26 : 30);
			int dy = 0;
			if (descriptionLabel != null) {
				Point dsize = descriptionLabel
						.computeSize(cwidth, SWT.DEFAULT);
				descriptionLabel.setBounds(cx, cy, dsize.x, dsize.y);
				dy = dsize.y + 4;
			}
			if (control != null)
				control.setBounds(cx, cy + dy, cwidth, carea.height - (compact ? 26 : 30)
						- dy);
		}

		public int computeMaximumWidth(Composite parent, boolean changed) {
			return computeSize(parent, SWT.DEFAULT, SWT.DEFAULT, changed).x;
		}

		/**
		 * A width hint of 0 asks children for their narrowest width; the 150 floor from
		 * computeSize still applies.
		 */
		public int computeMinimumWidth(Composite parent, boolean changed) {
			return computeSize(parent, 0, SWT.DEFAULT, changed).x;
		}
	}

	/**
	 * Null or empty text disposes the label; otherwise the label is created once and updated in
	 * place, and clicking it focuses the section. A full layout follows because the label shifts
	 * the client down.
	 */
	public void setDescription(String description) {
		if (description == null || description.length() == 0) {
			if (descriptionLabel != null) {
				descriptionLabel.dispose();
				descriptionLabel = null;
			}
		} else {
			if (descriptionLabel == null) {
				descriptionLabel = toolkit.createLabel(this, description,
						SWT.WRAP);
				descriptionLabel.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseDown(MouseEvent e) {
						setFocus();
					}
				});
			} else {
				descriptionLabel.setText(description);
			}
		}
		layout(true);
	}

	/**
	 * Re-hooks focus tracking before each layout, so children added to the client since the last
	 * layout also report focus.
	 */
	public void layout(boolean changed, boolean all) {
		if (control != null)
			childrenUpdated();
		super.layout(changed, all);
	}

	public void childrenUpdated() {
		hookFocusListener(control);
	}

	/**
	 * Walks the control tree depth-first and adds the focus listener once per control. A nested
	 * section other than this one is skipped along with its subtree, so it keeps its own focus
	 * state.
	 */
	private void hookFocusListener(Control c) {
		if (c instanceof SizzleSection && c != this)
			return;
		if (!hooked.contains(c)) {
			c.addFocusListener(focusListener);
			hooked.add(c);
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				hookFocusListener(child);
			}
		}
	}

	private Font growFont(Control ctrl, double factor, boolean bold) {
		Font font = ctrl.getFont();
		FontData[] fdata = font.getFontData();
		// Uses only the first FontData entry and truncates the scaled height to an int.
		return new Font(font.getDevice(), fdata[0].getName(),
				(int) (fdata[0].getHeight() * factor),
				bold ? fdata[0].getStyle() | SWT.BOLD : fdata[0].getStyle());
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
		redraw();
	}

	/**
	 * Registers an image under an id that the info message's markup can reference; it takes effect
	 * the next time the tooltip content is built.
	 */
	public void setInfoMessageImage(String messageImageId, Image image) {
		infoMessageImages.put(messageImageId, image);
	}

	/**
	 * The tooltip hides with no delay and also on mouse down.
	 */
	final class HoverToolTip extends ToolTip {
		public HoverToolTip(Control control) {
			super(control, ToolTip.NO_RECREATE, true);
			setHideDelay(0);
			setHideOnMouseDown(true);
		}

		/**
		 * Builds the content from infoMessage, parsed as form text tags without URL expansion,
		 * with each registered image bound to its id; the text wraps at the section width minus
		 * 64.
		 */
		protected Composite createToolTipContentArea(Event event,
				Composite parent) {
			parent.setBackground(yellow);
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setBackground(yellow);
			FormText comment = new FormText(composite, SWT.NONE);
			comment.setText(infoMessage, true, false);
			for (String id : infoMessageImages.keySet()) {
				comment.setImage(id, infoMessageImages.get(id));
			}
			comment.setBackground(yellow);
			Rectangle r = SizzleSection.this.getBounds();
			GridData gdata = new GridData();
			gdata.widthHint = r.width - 64;
			comment.setLayoutData(gdata);
			composite.setLayout(new GridLayout(1, false));
			return composite;
		}
	}

	/**
	 * As a system job it stays out of the progress UI. It runs on the UI thread after HOVER_DELAY,
	 * shows the tooltip at (55, 28) under the section's lock and clears hoverJob so the next hover
	 * can schedule again.
	 */
	final class HoverJob extends UIJob {
		protected HoverJob() {
			super("hover");
			setSystem(true);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			synchronized (SizzleSection.this) {
				hoverToolTip.show(new Point(55, 28));
				hoverJob = null;
			}
			return Status.OK_STATUS;
		}
	}

}
