/*
 * Plain bean for one paid sub-order row: order id, amount in yuan and bank number. FacadeImpl uses
 * it both as the lookup key and as the record it returns.
 */
package com.cyvolio.payproxy.vo;

/**
 * 支付宝批量代付已付款的子订单(表extalipayok)
 *
 */
public class Extalipayok {
	
	private String orderId;//	子订单号
	private double orderAmt;//	付款金额，单位为元
	private String bankNo;//	银行编号
	
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public double getOrderAmt() {
		return orderAmt;
	}
	public void setOrderAmt(double orderAmt) {
		this.orderAmt = orderAmt;
	}
	public String getBankNo() {
		return bankNo;
	}
	public void setBankNo(String bankNo) {
		this.bankNo = bankNo;
	}
}
