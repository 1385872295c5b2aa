/*
 * Pairs a message with a condition, so callers show the text only for inputs the condition
 * accepts; appliesTo hands the test to the condition.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

public class ConditionalMessage {

	private final String message;

	private final IInputCondition condition;

	public ConditionalMessage(String message, IInputCondition condition) {
		this.message = message;
		this.condition = condition;
	}

	public String getMessage() {
		return message;
	}

	public boolean appliesTo(Object input) {
		return condition.isSatisfied(input);
	}
}
