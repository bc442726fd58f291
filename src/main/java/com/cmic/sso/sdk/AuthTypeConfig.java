package com.cmic.sso.sdk;

/**
 * 说明: SDK支持的登录方式
 */
public class AuthTypeConfig {

	/**
	 * @return 已实现流程的登录方式: 2 短信验证码, 3 WAP取号, 4 短信上行
	 */
	public static String getAuthTypes() {
		return "234";
	}
}
