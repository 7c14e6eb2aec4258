/*
 * Checks a batch payout to Alipay accounts against Alipay's query result and local records, and
 * returns a status map built by MonitorResult. superviseAlipayUser answers statuses "W" and "N" at
 * once with a warn result. Otherwise it runs the detailed query and passes the response to
 * analysisQueryRes, turning any exception into the exception result. analysisQueryRes runs its
 * checks in a fixed order, and the first failing check decides the result: success flag, batch
 * status, count, total amount against the sum from getOrderAmtLocal, detail size, then a local
 * record for each succeeded sub-order via checkExtalipayok.
 */
package com.cyvolio.alipayuser.monitor;

import com.cyvolio.alipayuser.util.AlipayUserQueryUtil;
import com.cyvolio.alipayuser.vo.AlipayUserQueryOrderInfo;
import com.cyvolio.alipayuser.vo.AlipayUserQueryResp;
import com.cyvolio.payproxy.facade.IFacade;
import com.cyvolio.payproxy.util.Arith;
import com.cyvolio.payproxy.vo.Extalipayok;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>支付宝交易号批量代付-指定到用户监控
 *
 */
public class MonitorAlipayuserHandler {
	private static final Logger LOG = LoggerFactory.getLogger(MonitorAlipayuserHandler.class);
	
	public HashMap<String, String> superviseAlipayUser(
			String xunleipayid, String ordercount, String orderamt, String orderstatus, String sellerEmail){
		LOG.info("batchNo(xunleipayid):{},begin MonitorAlipayuserHandler with ordercount:{}," +
				"orderamt:{},orderstatus:{},sellerEmail:{}",
				new Object[]{xunleipayid,ordercount,orderamt,orderstatus,sellerEmail});
		HashMap<String, String> resultMap = new HashMap<String, String>();
		// Only "W" and "N" return before querying; any other status, including null, goes on to
		// the Alipay query.
		if("W".equals(orderstatus)){
			LOG.info("batchNo:{},orderstatus:{}",xunleipayid,orderstatus);
			resultMap = MonitorResult.getWarnResult("该批次付款状态为等待!");
			LOG.info("batchNo:{},MonitorAlipayuserHandler response:{}",xunleipayid,resultMap);
			return resultMap;
		}else if("N".equals(orderstatus)){
			LOG.info("batchNo:{},orderstatus:{}",xunleipayid,orderstatus);
			resultMap = MonitorResult.getWarnResult("该批次付款状态为失败!");
			LOG.info("batchNo:{},MonitorAlipayuserHandler response:{}",xunleipayid,resultMap);
			return resultMap;
		}
		// Any exception from the query or the analysis, such as an unparsable amount string, is
		// logged and becomes the exception result instead of propagating.
		try{
			AlipayUserQueryResp queryResp = 
				AlipayUserQueryUtil.doQueryWithDetail(xunleipayid, sellerEmail);
			
			resultMap = analysisQueryRes(queryResp,xunleipayid,ordercount,orderamt);
			
		}catch(Exception e){
			LOG.error("batchNo:{},MonitorAlipayuserHandler throws Exception:",xunleipayid,e);
			resultMap = MonitorResult.getExcepionResult();
		}
		LOG.info("batchNo:{},end MonitorAlipayuserHandler response:{}",xunleipayid,resultMap);
		return resultMap;
	}
	
	/**
	 * 解析支付宝代付查询接口的返回结果
	 * @param queryResp
	 * @return
	 */
	private HashMap<String, String> analysisQueryRes(AlipayUserQueryResp queryResp,
			String xunleipayid, String ordercount, String orderamt) {
		
		String isSuccess = queryResp.getIsSuccess();
		String batchStatus = queryResp.getBatchStatus();
		String orderAmtQueryStr = queryResp.getBtnSuccSum();
		String orderCountQuery = queryResp.getBtnNum();
		String error = queryResp.getError();
		// A success flag other than "T" means the query itself failed, so the result is the
		// exception result (timeOut "Y"), not a payment failure.
		if(!"T".equals(isSuccess)){
			LOG.info("batchNo:{},batchQuery queryResp:[isSuccess:{},error:{}]",
					new Object[]{xunleipayid,isSuccess,error});
			return MonitorResult.getExcepionResult();
		}
		// A batch that is not "S" fails with Alipay's own error text; only an empty error is
		// replaced by the default message, and a null error is passed on as null.
		if(!"S".equals(batchStatus)){
			LOG.info("batchNo:{},batchQuery queryResp:[batchStatus:{},error:{}]",
					new Object[]{xunleipayid,batchStatus,error});
			if("".equals(error)){
				LOG.info("batchNo:{},error is empty! reFill default!",xunleipayid);
				error = "订单支付失败!";
			}
			return MonitorResult.getFailResult(error);
		}
		
		// This is an exact string comparison, so "05" and "5" count as different.
		if(!orderCountQuery.equals(ordercount)){
			LOG.info("batchNo:{},batchQuery queryResp:[btnNum:{},ordercount:{}]",
					new Object[]{xunleipayid,orderCountQuery,ordercount});
			return MonitorResult.getFailResult("该批次付款总笔数与本地订单笔数不一致!");
		}
		
		//For ex: 0.59
		double orderAmtQuery = 
			new BigDecimal(orderAmtQueryStr).movePointLeft(2).doubleValue();
		// The reported amount was divided by 100 through movePointLeft(2), so "59" becomes 0.59
		// before it is compared with this local sum.
		double orderAmtLocal = getOrderAmtLocal(xunleipayid);
		
		// Zero stands for "no local sum found", so a batch whose local total really is 0 is
		// rejected too.
		if(0D == orderAmtLocal){
			LOG.info("batchNo:{},system error!getOrderAmtLocal fail!",xunleipayid);
			return MonitorResult.getFailResult("无法获取本地付款总金额!");
		}
		
		double sub = Arith.sub(orderAmtQuery, orderAmtLocal);
		// Up to 0.01 of difference is tolerated: a reported 10.00 against a local 9.995 passes
		// (0.005), but against 9.98 it fails (0.02).
		if(Math.abs(sub)>0.01){
			LOG.info("batchNo:{},orderAmtQuery:{},orderAmtLocal:{}",
					new Object[]{xunleipayid,orderAmtQuery,orderAmtLocal});
			return MonitorResult.getFailResult("该批次付款总金额与本地订单金额不一致!");
		}
		
		//再检查每个子单的状态
		Map<String,AlipayUserQueryOrderInfo> detailMap = queryResp.getOrderDetailsMap();
		// An empty or missing detail map is treated as a query exception, not as a payment
		// failure.
		if(detailMap==null||detailMap.size()<=0){
			LOG.info("xunleipayid:{},getOrderDetailsMap get null!", xunleipayid);
			return MonitorResult.getExcepionResult();
		}
		String queryorderCount = String.valueOf(detailMap.size());
		
		// Second count check, against the number of distinct sub-order keys Alipay returned.
		if(!ordercount.equals(queryorderCount)){
			LOG.info("batchNo:{},queryorderCount:{},ordercount:{}",
					new Object[]{xunleipayid,queryorderCount,ordercount});
			return MonitorResult.getFailResult("查询返回订单笔数与请求订单笔数不一致!");
		}
			
		// Only sub-orders in status "S" are looked up locally, and "W" or "N" sub-orders pass
		// unchecked; map iteration order decides which missing sub-order is reported.
		for(String subOrderId:detailMap.keySet()){
			AlipayUserQueryOrderInfo orderInfo = detailMap.get(subOrderId);
			double subAmt = orderInfo.getAmt();
			String subOrderStatus = orderInfo.getOrderStatus();
			//W N S 
			if("S".equals(subOrderStatus)){
				if(!checkExtalipayok(xunleipayid, subOrderId, subAmt)){
					return MonitorResult.getFailResult("该批次订单中有子订单:[" + subOrderId + "]不存在!");
				}
			}
		}
		return MonitorResult.getSuccessResult(); 
	}
	
	/**
	 * Builds a probe from sub-order id, amount and bank number "-1", and asks the facade for a
	 * match; a null answer counts as the sub-order being absent.
	 */
	private boolean checkExtalipayok(String xunleipayid, String subOrderId, double subAmt){
		Extalipayok extalipayok = new Extalipayok();
		extalipayok.setOrderId(subOrderId);
		extalipayok.setOrderAmt(subAmt);
		extalipayok.setBankNo("-1");
		
		extalipayok = IFacade.INSTANCE.findExtalipayok(extalipayok);
		if(extalipayok==null){
			LOG.info("batchNo:{},according to subOrderId:{},subAmt:{}," +
					" find no Extalipayok!",new Object[]{xunleipayid,subOrderId,subAmt});
			return false;
		}
		return true;
	}
	
	/**
	 * 获取本地付款总金额(多个子单总金额)
	 * @param orderGroup
	 * @return
	 */
	private double getOrderAmtLocal(String orderGroup){
		// Sums orderamt over type 'E' rows of the given order group; COALESCE makes a group with
		// no rows yield 0 rather than null.
		double res=0D;
		String sql = "SELECT COALESCE(SUM(orderamt),0) AS total " +
				"FROM extalipayok WHERE ordergroup=? and type = 'E' ";
		Object[] params = new Object[]{orderGroup};
		List<Map<String, Object>> sumList = IFacade.INSTANCE.queryBySql(sql, params);
		if(sumList==null||sumList.size()<=0){
			LOG.info("orderGroup:{},querySQL:{},get empty result List!",orderGroup,sql);
			return res;
		}else{
			Map<String, Object> sumListMap = sumList.get(0);
			if(sumListMap==null || sumListMap.size()<=0){
				LOG.info("orderGroup:{},querySQL:{},get empty result map!",orderGroup,sql);
				return res;
			}else{
				// The cast requires the driver to return the sum as a Double; any other type
				// throws ClassCastException, which superviseAlipayUser turns into the exception
				// result.
				res = (Double)sumListMap.get("total");
			}
		}
		return res;
	}
	
}
