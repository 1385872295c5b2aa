/*
 * Describes a table's columns: how many there are, plus a style and header name for each index.
 */
package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

public interface IColumnProvider {

	int getNumberOfColumns();

	int getColumnStyle(int i);
	
	String getColumnName(int i);
}
