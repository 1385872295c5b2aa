/*
 * Holds public, mutable text, image and label-provider settings for showing pending changes; the
 * constructor fills defaults that callers may overwrite field by field.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.Map;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class PendingChangesPresentationDefinition {

	/**
	 * Both patterns carry the positional placeholders {0} and {1} and differ only in the word
	 * change or changes.
	 */
	public String singleItemPattern;
	public String multiItemPattern;
	public String summaryDescription;
	public ITableLabelProvider labelProvider;
	public Map<String, Image> infoImages;
	public String infoText;
	public String detailsText;
	
	public PendingChangesPresentationDefinition() {
		this.singleItemPattern = "Apply {0} change; {1} excluded";
		this.multiItemPattern = "Apply {0} changes; {1} excluded";
		this.summaryDescription = "Certain items may be excluded by default";
		this.detailsText = "Details of updates available:";
		// Starts null, as does infoImages.
		this.labelProvider = null;
		this.infoImages = null;
		this.infoText = "";
	}
}
