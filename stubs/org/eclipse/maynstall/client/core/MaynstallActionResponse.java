// Stand-in for the Pulse client platform: the Pulse server's answer to an action request.
package org.eclipse.maynstall.client.core;

import org.w3c.dom.Element;

public class MaynstallActionResponse {

	private final Element responseData;

	MaynstallActionResponse(Element responseData) {
		this.responseData = responseData;
	}

	public Element getResponseData() {
		return responseData;
	}
}
