/*
 * Builds the four-key result maps (timeOut, checkSuccess, amount, msg) that the monitor returns.
 * Exception results set timeOut "Y". Fail and warn results both set checkSuccess "N" and differ
 * only by amount "-3" versus "-5". Success sets checkSuccess "Y". Each call returns a new map.
 */
package com.cyvolio.alipayuser.monitor;

import java.util.HashMap;

/**
 * 
 * <p>支付宝交易号批量代付-指定到用户监控返回结果
 *
 */
public class MonitorResult {
	
	public static HashMap<String, String> getExcepionResult() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "Y");
		map.put("checkSuccess", "N");
		map.put("amount", "-3");
		map.put("msg", "订单查询异常或者订单不存在!");
		return map;
	}
	
	public static HashMap<String, String> getExcepionResult(String msg){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "Y");
		map.put("checkSuccess", "N");
		map.put("amount", "-3");
		map.put("msg", msg);
		return map;
	}
	
	public static HashMap<String, String> getSuccessResult() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "N");
		map.put("checkSuccess", "Y");
		map.put("amount", "-3");
		map.put("msg", "订单支付成功");
		return map;
	}
	
	/**
	 * Passes the caller's amount through unchanged; every other factory fixes it at "-3" or "-5".
	 */
	public static HashMap<String, String> getSuccessResult(String amount) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "N");
		map.put("checkSuccess", "Y");
		map.put("amount", amount);
		map.put("msg", "订单支付成功");
		return map;
	}
	
	public static HashMap<String, String> getFailResult(String msg){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "N");
		map.put("checkSuccess", "N");
		map.put("amount", "-3");
		map.put("msg", msg);
		return map;
	}

	/**
	 * Amount "-5" marks the waiting or failed batch statuses that superviseAlipayUser reports
	 * without querying.
	 */
	public static HashMap<String, String> getWarnResult(String msg) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("timeOut", "N");
		map.put("checkSuccess", "N");
		map.put("amount", "-5");
		map.put("msg", msg);
		return map;
	}
	
}
