/*
 * Holds one sub-order from a batch payout query answer: payee account and name, amount in yuan,
 * status, failure reason and processing time. It only has getters and setters with no checks, so
 * fields stay null, or 0.0 for the amount, until set.
 */
package com.cyvolio.alipayuser.vo;

/**
 * 批量代付查询返回的子订单信息
 *
 */
public class AlipayUserQueryOrderInfo {
	
	private String orderId;//	子订单号
	private String buyerEmail;//	收款方支付宝账号
	private String buyerName;//	收款方姓名
	/**
	 * This is a double, and the query test compares 1.25 with a delta of 0.0, so a parsed amount
	 * must equal the written value exactly.
	 */
	private double amt;//	付款金额，单位为元
	private String orderStatus;//	子订单状态：S表示成功，F表示失败
	/**
	 * This holds the failure reason code as text, for example ACCOUNT_NOT_EXIST as the test reads
	 * it back.
	 */
	private String errCode;//	失败原因
	private String dealTime;//	处理时间
	
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getBuyerEmail() {
		return buyerEmail;
	}
	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}
	public String getBuyerName() {
		return buyerName;
	}
	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
	public double getAmt() {
		return amt;
	}
	public void setAmt(double amt) {
		this.amt = amt;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getDealTime() {
		return dealTime;
	}
	public void setDealTime(String dealTime) {
		this.dealTime = dealTime;
	}
}
