package com.fenverio.endoscope.bean;

/**
 * 第三方登录
 */
public class OpenIdCatalog {
	/** QQ */
	public static final String QQ = "qq";
	/** 微信 */
	public static final String WECHAT = "wechat";
	/** 新浪微博 */
	public static final String WEIBO = "weibo";
	/** GITHUB */
	public static final String GITHUB = "github";
}
