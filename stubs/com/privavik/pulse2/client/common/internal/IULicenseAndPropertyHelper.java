// Stand-in for the Pulse client platform: localized IU properties.
package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class IULicenseAndPropertyHelper {

	/**
	 * The IU's property; a "%key" value is looked up among the IU's own localized properties
	 * ("<locale>.key", then the language, then the default "df_LT.key").
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		if (iu == null) {
			return null;
		}
		String value = iu.getProperty(key);
		if (value == null || !value.startsWith("%")) {
			return value;
		}
		String translationKey = value.substring(1);
		if (locale != null) {
			String localized = iu.getProperty(locale.toString() + "." + translationKey);
			if (localized == null) {
				localized = iu.getProperty(locale.getLanguage() + "." + translationKey);
			}
			if (localized != null) {
				return localized;
			}
		}
		String fallback = iu.getProperty("df_LT." + translationKey);
		return fallback != null ? fallback : value;
	}
}
