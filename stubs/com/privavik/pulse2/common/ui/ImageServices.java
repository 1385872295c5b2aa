// Stand-in for the Pulse client platform: SWT images from image bytes.
package com.privavik.pulse2.common.ui;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class ImageServices {
	private static final Map<ByteBuffer, Image> CACHE = new HashMap<ByteBuffer, Image>();

	/** The image in {@code bytes} scaled to width x height (one shared image per content and size); null when no image. */
	public static synchronized Image createScaled(byte[] bytes, int width, int height) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		ByteBuffer key = ByteBuffer.allocate(bytes.length + 8).put(bytes).putInt(width).putInt(height);
		key.flip();
		Image image = CACHE.get(key);
		if (image != null && !image.isDisposed()) {
			return image;
		}
		try {
			ImageData data = new ImageData(new ByteArrayInputStream(bytes)).scaledTo(width, height);
			image = new Image(Display.getDefault(), data);
		} catch (SWTException e) {
			return null;
		}
		CACHE.put(key, image);
		return image;
	}
}
