// Stand-in for the Pulse client platform: an action request to the Pulse server (answered by the in-memory MaynstallServer).
package org.eclipse.maynstall.client.core;

import com.privavik.pulse2.client.services.PulseServices;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaynstallActionRequest {

	private String action;
	private final Element requestData;

	public MaynstallActionRequest() {
		Document document = newDocument();
		requestData = document.createElement("request");
		document.appendChild(requestData);
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Element getRequestData() {
		return requestData;
	}

	public MaynstallActionResponse execute() throws CoreException {
		if (!PulseServices.getInstance().isOnline()) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.maynstall.client.core",
					"The Pulse server cannot be reached."));
		}
		Document document = newDocument();
		Element responseData = document.createElement("response");
		document.appendChild(responseData);
		if (!MaynstallServer.answer(action, requestData, responseData)) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.maynstall.client.core",
					"Unknown action: " + action));
		}
		return new MaynstallActionResponse(responseData);
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
