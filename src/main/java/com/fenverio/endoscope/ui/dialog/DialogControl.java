/*
 * Declares the calls for showing a wait dialog, with no, string or resource message, and for
 * hiding it.
 */
package com.fenverio.endoscope.ui.dialog;

import android.app.ProgressDialog;

/**
 * 对话框显示、隐藏控制基类
 * 
 */
public interface DialogControl {

	ProgressDialog showWaitDialog();
	ProgressDialog showWaitDialog(String message);
	ProgressDialog showWaitDialog(int resid);
	void hideWaitDialog();
}
