/*
 * Answers batch and sub-order status queries for payouts to Alipay accounts as string maps.
 * is_success is "00" when Alipay answered and "10" when the lookup failed, with payresult and
 * errcode alongside. batchQuery resolves a partner name to its seller email through
 * AlipayUserQueryUtil.partnerName_partnerInfoMap and reports only the batch status. orderQuery
 * takes the seller email directly and pulls one sub-order's details from the detailed query. Both
 * methods catch every exception and report errcode "99" with the message in errmsg.
 */
package com.cyvolio.alipayuser.query;

import com.cyvolio.alipayuser.util.AlipayUserQueryUtil;
import com.cyvolio.alipayuser.vo.AlipayUserQueryOrderInfo;
import com.cyvolio.alipayuser.vo.AlipayUserQueryPartner;
import com.cyvolio.alipayuser.vo.AlipayUserQueryResp;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量代付-指定到账户-查询  
 *
 */
public class AlipayUserOrderQuery {

	private static final Logger log = LoggerFactory.getLogger(AlipayUserOrderQuery.class);
	
	/**
	 * 根据父订单查询批次型订单状态<br>
	 * @param xunleipayId(父订单)
	 * @param partnerName(商户名称)
	 * @return 查询结果
	 */
	public static Map<String,String> batchQuery(String xunleipayId,String partnerName ) {

		Map<String,String> resultMap = new HashMap<String, String>();
		AlipayUserQueryPartner partnerInfo = 
				AlipayUserQueryUtil.partnerName_partnerInfoMap.get(partnerName);
		// An unknown partner name returns errcode "99" without any query being made.
		if(partnerInfo==null){
			resultMap.put("is_success", "10");
			resultMap.put("payresult", "");
			resultMap.put("errcode", "99");
			resultMap.put("errmsg", "Cant find partnerInfo");
			return resultMap;
		}
		
		try {

			AlipayUserQueryResp resp = AlipayUserQueryUtil
					.doQuery(xunleipayId, partnerInfo.getSellerEmail());
			if("T".equals(resp.getIsSuccess())){
				
				resultMap.put("is_success", "00");
				resultMap.put("payresult", resp.getBatchStatus());
				// A null error becomes an empty string here, while the failure branch below passes
				// the error through as it is, possibly null.
				resultMap.put("errcode", resp.getError()==null? "":resp.getError());
			
				return resultMap;
					
			}else{//网络或者服务异常
				resultMap.put("is_success", "10");
				resultMap.put("payresult", "");
				resultMap.put("errcode", resp.getError());
				
				return resultMap;
				
			}
			
		} catch (Exception e) {
			log.error("",e);
			resultMap.put("is_success", "10");
			resultMap.put("payresult", "");
			resultMap.put("errcode", "99");
			resultMap.put("errmsg", e.getMessage());
			return resultMap;
		}

	}
	
	/**
	 * 按子订单查询返回<br>
	 * @param xunleipayId(父订单)
	 * @param orderId(子订单号)
	 * @param sellerEmail(支付宝账户)
	 * @return 查询结果
	 */
	public static Map<String,String> orderQuery(String xunleipayId,
			String orderId,String sellerEmail){
		
		Map<String,String> resultMap = new HashMap<String, String>();
		try {
			AlipayUserQueryResp resp = 
					AlipayUserQueryUtil.doQueryWithDetail(xunleipayId, sellerEmail);
			// A batch still waiting ("W") is reported as payresult "W" without any per-order
			// lookup; any other status of a successful query goes on to find the sub-order.
			if("T".equals(resp.getIsSuccess()) && !"W".equals(resp.getBatchStatus())){
			
				Map<String, AlipayUserQueryOrderInfo> orderDetailsMap = resp.getOrderDetailsMap();
				 
				// A missing detail map and an unknown order id both give payresult "F" with
				// errcode "91", while is_success stays "00".
				AlipayUserQueryOrderInfo orderInfo = orderDetailsMap==null ? null : orderDetailsMap.get(orderId);
				
				if(orderInfo==null){
					
					resultMap.put("is_success", "00");
					resultMap.put("payresult", "F");
					resultMap.put("errcode", "91");
					return resultMap;
					
				}else{
					
					resultMap.put("is_success", "00");
					resultMap.put("payresult", orderInfo.getOrderStatus());
					resultMap.put("errcode", orderInfo.getErrCode());
					resultMap.put("buyeremail", orderInfo.getBuyerEmail());
					resultMap.put("buyername", orderInfo.getBuyerName());
					// The double amount is rendered by String.valueOf, so 0.59 gives "0.59" and 10
					// gives "10.0".
					resultMap.put("amt", String.valueOf(orderInfo.getAmt()));
					resultMap.put("dealtime", orderInfo.getDealTime());
					return resultMap;
					
				}
			}else if("T".equals(resp.getIsSuccess())
					&& "W".equals(resp.getBatchStatus())){
				
				resultMap.put("is_success", "00");
				resultMap.put("payresult", "W");
				resultMap.put("errcode", resp.getError());
			
				return resultMap;
				
			}else{
					
				// Reached only when the success flag is not "T".
				resultMap.put("is_success", "10");
				resultMap.put("payresult", "");
				resultMap.put("errcode", resp.getError());
				
				return resultMap;
				
			}
		} catch (Exception e) {
			log.error("",e);
			resultMap.put("is_success", "10");
			resultMap.put("payresult", "");
			resultMap.put("errcode", "99");
			resultMap.put("errmsg", e.getMessage());
			return resultMap;
		}
	}
	
	
	/**
	 * Runs batchQuery for a fixed batch id under partner "vip" and prints the resulting map.
	 */
	public static void main(String[] args) {
		System.out.println(batchQuery("14073167981772780202", "vip"));
	}
	
}
