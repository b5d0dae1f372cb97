/*
 * Holds a static list of version values; nothing in this class reads it.
 */
package com.bridezo.healthmonitor_md004;

public class Version
{
    /**
     * 版本历史列表
     */
    static final long[] list = {131205, 140101};

}
