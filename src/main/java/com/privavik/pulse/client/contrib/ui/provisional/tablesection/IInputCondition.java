/*
 * Predicate over a viewer input, used by ConditionalMessage to decide whether its message applies.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

public interface IInputCondition {

	boolean isSatisfied(Object input);
}
