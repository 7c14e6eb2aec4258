/*
 * Holds one merchant's settings for batch payout queries: partner ID, payer account and MD5
 * signing key. The constructor sets them and there are no setters, so they are only read
 * afterwards.
 */
package com.cyvolio.alipayuser.vo;

/**
 * 批量代付查询的商户信息
 *
 */
public class AlipayUserQueryPartner {
	
	private String partnerId;//	支付宝合作者身份ID
	private String sellerEmail;//	付款方支付宝账号
	private String md5Key;//	MD5签名密钥
	
	public AlipayUserQueryPartner(String partnerId, String sellerEmail, String md5Key) {
		this.partnerId = partnerId;
		this.sellerEmail = sellerEmail;
		this.md5Key = md5Key;
	}
	
	public String getPartnerId() {
		return partnerId;
	}
	public String getSellerEmail() {
		return sellerEmail;
	}
	public String getMd5Key() {
		return md5Key;
	}
}
