/*
 * Declares the view and data setup calls a fragment implements.
 */
package com.fenverio.endoscope.ui.interf;

import android.view.View;

/**
 * 为相关Fragment提供基类接口规范
 * 
 */
public interface BaseFragmentInterface{
    void initView(final View view);
        
    void initData();
}
