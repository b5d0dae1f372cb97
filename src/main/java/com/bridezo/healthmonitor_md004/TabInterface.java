/*
 * Common contract that lets a container show, hide and identify its tabs.
 */
package com.bridezo.healthmonitor_md004;

/**
 * A tab of MainActivity or a sub-tab of TabMoreSet: shown by activate, hidden by disActivate.
 */
public interface TabInterface {
	void activate();

	void disActivate();

	int getCurrentTabId();
}
