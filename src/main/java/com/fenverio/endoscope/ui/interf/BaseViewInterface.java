/*
 * Declares the view and data setup calls for activities and views.
 */
package com.fenverio.endoscope.ui.interf;

/**
 * 为相关Activity和View提供基类接口规范
 * 
 */
public interface BaseViewInterface {

	void initView();

	void initData();
}
