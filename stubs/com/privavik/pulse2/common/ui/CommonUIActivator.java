// Stand-in for the Pulse client platform: images named by property keys (the bytes come from the property services).
package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class CommonUIActivator {

	/** The image stored under the binary property {@code key} in {@code scope}, at its own size; null when there is none. */
	public static Image getImage(PropertyScope scope, String key) {
		byte[] bytes = PropertyServices.getBinaryProperty(key, scope, null);
		if (bytes == null) {
			return null;
		}
		try {
			ImageData data = new ImageData(new java.io.ByteArrayInputStream(bytes));
			return ImageServices.createScaled(bytes, data.width, data.height);
		} catch (org.eclipse.swt.SWTException e) {
			return null;
		}
	}
}
