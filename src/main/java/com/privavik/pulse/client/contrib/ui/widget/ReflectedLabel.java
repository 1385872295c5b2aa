/*
 * Canvas that paints one line of text with a fading mirror image below it. The constructor routes
 * every paint event to onPaint. onPaint draws the text normally, renders a black copy into an
 * offscreen image, then copies that image's rows upside down, one pixel row at a time, with
 * decreasing alpha. computeSize reserves height for the band above the baseline plus the
 * reflection rows. The setters store new values and request a repaint.
 */
package com.privavik.pulse.client.contrib.ui.widget;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A simple label implementation that can a display a one line text with reflection.
 */
public class ReflectedLabel extends Canvas {
	
	private String text = "";
	private int shadowHeight = 10;
	private int fadeMinAlpha = 0;
	private int fadeMaxAlpha = 40;
	private int flags;
	
	public ReflectedLabel( Composite parent ) {
		this( parent, SWT.LEFT );
	}
	
	public ReflectedLabel( Composite parent, int flags ) {
		super( parent, SWT.DOUBLE_BUFFERED );
		this.flags = flags;
		addPaintListener( new PaintListener() {
			public void paintControl( PaintEvent e ) {
				onPaint(e);
			}
		} );
	}
	
	public Point computeSize(int wHint, int hHint) {
		GC gc = new GC( this );
		gc.setFont( getFont() );
		FontMetrics fm = gc.getFontMetrics();
		Point p = gc.textExtent( text );
		// Height is at least leading + ascent + 1 plus the reflection height, so the mirrored rows
		// fit below the baseline; the size hints are ignored.
		p.y = Math.max( p.y, fm.getLeading() + fm.getAscent() + 1 + shadowHeight );
		gc.dispose();
		return p;
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return computeSize( wHint, hHint );
	}

	protected void onPaint( PaintEvent e ) {
		Rectangle clientArea = getClientArea();
		e.gc.setFont( getFont());
		FontMetrics fm = e.gc.getFontMetrics();
		Point p = e.gc.textExtent( text );
		int left = 0;
		// CENTER is tested before RIGHT, and the default is 0; left goes negative when the text is
		// wider than the client area.
		if((flags & SWT.CENTER) == SWT.CENTER) {
			left = (clientArea.width-p.x)/2;
		}else if((flags & SWT.RIGHT) ==  SWT.RIGHT) {
			left = clientArea.width - p.x;
		}
		int textBaseHeight = fm.getLeading()+fm.getAscent()+1;
		// The offscreen image covers only leading + ascent + 1 rows, so descenders are not
		// mirrored.
		Image image = new Image( getDisplay(), clientArea.width, textBaseHeight );
		image.setBackground( getBackground() );
		GC gcImg = new GC( image );
		PulseToolkit.enableAntiAlias( gcImg, SWT.ON );
		gcImg.setFont( getFont() );
		Color black = new Color( getDisplay(), 0, 0, 0 );
		gcImg.setForeground( black );
		gcImg.drawString( text, left, 0 );
		gcImg.dispose();
		black.dispose();
		
		e.gc.setBackground( getBackground() );
		e.gc.fillRectangle( 0, 0, clientArea.width, clientArea.height );
		PulseToolkit.setAlpha( e.gc, 255 );
		e.gc.setForeground( getForeground() );
		e.gc.drawString( text, left, 0 );
		
		int alphaRange = fadeMaxAlpha-fadeMinAlpha;
		
		// Clamping keeps the copied strip inside both the image and the client area when left is
		// negative.
		int x = Math.max( 0, left );
		int width = Math.min( clientArea.width, p.x );

		// Can we draw the image
		if (!e.gc.getAdvanced()) {
			// The offscreen image is disposed on this early exit too, so it is not leaked.
			image.dispose();
			return;
		}
		
		for (int i=0; i<shadowHeight; ++i) {
			// With defaults 40, 0 and 10, row 0 gets alpha 40, row 5 gets 20 and row 9 gets 4, so
			// integer division never reaches the minimum.
			PulseToolkit.setAlpha( e.gc,fadeMaxAlpha-alphaRange*i/shadowHeight );
			// Source row textBaseHeight-1-i lands at textBaseHeight+i, mirroring the text about
			// its baseline.
			e.gc.drawImage( image, x, textBaseHeight - 1 - i, width, 1, x, textBaseHeight+i, width, 1 );
		}
		image.dispose();
	}
	
	public void setReflectionHeight( int height ) {
		this.shadowHeight = height;
		redraw();
	}
	
	public void setReflectionAlphaRange( int minAlpha, int maxAlpha ) {
		this.fadeMinAlpha = minAlpha;
		this.fadeMaxAlpha = maxAlpha;
		redraw();
	}

	public String getText() {
		return text;
	}
	
	public void setText( String text ) {
		this.text = text;
		// Once the widget is disposed, the text is still stored but no redraw is requested.
		if (!isDisposed())
			redraw();
	}
}
