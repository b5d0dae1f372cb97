/*
 * Contract for list items that can be selected and carry an integer id.
 */
package com.bridezo.healthmonitor_md004;

public interface ButtonListItemInterface {
	void setSelected(boolean selected);
	void setId(int id);
	int getId();
}
