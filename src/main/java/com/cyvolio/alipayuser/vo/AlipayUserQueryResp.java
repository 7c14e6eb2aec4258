/*
 * Holds the outcome of a batch query as a plain mutable bean: callers fill it through the setters
 * and read it back through the getters, with no parsing, checking or link between fields.
 */
package com.cyvolio.alipayuser.vo;

import java.util.Map;

public class AlipayUserQueryResp {
	
	/**
	 * Kept as raw text, so callers must compare it with the flag letters themselves; it stays null
	 * until set.
	 */
	private String isSuccess; //	成功标识	否	String(1)	T代表成功。F代表失败。
	private String error;//	错误代码	是	String(512)	用于标示本次批量查询异常失败原因；isSuccess=T的时候本参数才为空。
	private String batchStatus;//	支付宝批次状态码	否	String(8)	支付宝批次状态码：WAIT_TO_PROCESS表示处理中。SUCCESS表示处理成功。FAILED表示处理失败。
	/**
	 * The count fields are stored as strings, so a caller doing arithmetic must parse them and
	 * handle null or non-numeric text.
	 */
	private String btnNum;//	总交易笔数	否	N	效返回请求的所有订单数目。例如1。
	private String btnSucNum;//	成功交易笔数	否	N	成功交易笔数，即成功转入的订单总数目。
	private String btnSum;//	有效返回	否	N	有效返回请求的所有订单数目。例如1。
	private String btnSuccSum;//	成功交易笔数	否	0~9999	成功交易笔数，即成功转入的订单总数目。
	
	
	private String resData;//	交易结果单据摘要	是	String(4,000)	重要参数。
	/**
	 * Null until set; the setter stores the given map reference and the getter returns that same
	 * instance, so changes made through either side are shared.
	 */
	private Map<String, AlipayUserQueryOrderInfo> orderDetailsMap ;

	public String getIsSuccess() {
		return isSuccess;
	}
	public void setIsSuccess(String isSuccess) {
		this.isSuccess = isSuccess;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getBtnNum() {
		return btnNum;
	}
	public void setBtnNum(String btnNum) {
		this.btnNum = btnNum;
	}
	public String getBtnSucNum() {
		return btnSucNum;
	}
	public void setBtnSucNum(String btnSucNum) {
		this.btnSucNum = btnSucNum;
	}
	public String getBtnSuccSum() {
		return btnSuccSum;
	}
	public void setBtnSuccSum(String btnSuccSum) {
		this.btnSuccSum = btnSuccSum;
	}
	public String getResData() {
		return resData;
	}
	public void setResData(String resData) {
		this.resData = resData;
	}
	public Map<String, AlipayUserQueryOrderInfo> getOrderDetailsMap() {
		return orderDetailsMap;
	}
	public void setOrderDetailsMap(
			Map<String, AlipayUserQueryOrderInfo> orderDetailsMap) {
		this.orderDetailsMap = orderDetailsMap;
	}
	public String getBatchStatus() {
		return batchStatus;
	}
	public void setBatchStatus(String batchStatus) {
		this.batchStatus = batchStatus;
	}
	public String getBtnSum() {
		return btnSum;
	}
	public void setBtnSum(String btnSum) {
		this.btnSum = btnSum;
	}
}
