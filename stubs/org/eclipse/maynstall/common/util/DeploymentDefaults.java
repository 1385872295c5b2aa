// Stand-in for the Pulse client platform: deployment defaults (the product name, from a system property).
package org.eclipse.maynstall.common.util;

public class DeploymentDefaults {

	public static String getProductName() {
		return System.getProperty("maynstall.product.name", "Pulse");
	}
}
