package com.fenverio.endoscope.ui;

/**
 * 关于
 */
public class AboutMe {
}
