/*
 * Lets callers set and query whether tips are shown.
 */
package com.prisalor.myroom.pro;

public interface ITipsDlg {
	void showTips(boolean bShow);
	boolean showTips();
}
