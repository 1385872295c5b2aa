/*
 * Turns catalog, capability or raw p2 versions into display strings, returning the caller's
 * placeholder whenever the version is null. The two wrapper overloads unwrap their inner Version
 * and hand it to the third overload, which picks the text by style.
 */
package com.privavik.pulse.client.contrib.ui.provisional.software;

import org.eclipse.equinox.internal.p2.metadata.BasicVersion;
import org.eclipse.equinox.p2.metadata.Version;

public class VersionFormat {

	public static enum VersionFormatStyle {
		NO_QUALIFIER, WITH_QUALIFIER
	}

	public static String format(ClientCatalogSoftwareVersion version,
			VersionFormatStyle style, String placeholder) {
		if (version == null)
			return placeholder;
		return format(version.getVersion(), style, placeholder);
	}

	public static String format(RequiredCapabilityVersion version,
			VersionFormatStyle style, String placeholder) {
		if (version == null)
			return placeholder;
		return format(version.getVersion(), style, placeholder);
	}

	public static String format(Version version, VersionFormatStyle style,
			String placeholder) {
		if (version == null)
			return placeholder;
		String description = null;
		switch (style) {
		case NO_QUALIFIER:
			// NO_QUALIFIER keeps only the numeric parts, so version 1.2.3 with any qualifier
			// prints as "1.2.3", while WITH_QUALIFIER uses the version's own full string.
			BasicVersion basic = (BasicVersion) version;
			description = new StringBuilder(String.valueOf(basic.getMajor()))
					.append(".").append(basic.getMinor()).append(".") //$NON-NLS-1$ //$NON-NLS-2$
					.append(basic.getMicro()).toString();
			break;
		case WITH_QUALIFIER:
			description = version.toString();
			break;
		}
		// The exception is reached only for a style that no case above handles.
		if (description != null)
			return description;
		throw new IllegalArgumentException(new StringBuilder(
				"Unknown version format style: ").append(style.toString()) //$NON-NLS-1$
				.toString());
	}
}
