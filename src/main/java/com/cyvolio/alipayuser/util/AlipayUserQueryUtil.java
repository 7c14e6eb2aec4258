/*
 * Queries a remote payment gateway for the status of one batch and checks the XML reply. A static
 * initializer loads the endpoint settings and each partner's credentials from a resource bundle
 * into two lookup maps. doQuery picks the partner by seller email and signs the request with an
 * MD5 digest over the sorted parameters plus the partner key. It then builds a GET URL, parses the
 * reply with dom4j and recomputes the reply signature the same way. doQueryWithDetail runs
 * doQuery, then splits the res_data order list and cross-checks its counts and amounts against the
 * summary fields before attaching per-order details.
 */
package com.cyvolio.alipayuser.util;

import com.cyvolio.alipayuser.vo.AlipayUserQueryOrderInfo;
import com.cyvolio.alipayuser.vo.AlipayUserQueryPartner;
import com.cyvolio.alipayuser.vo.AlipayUserQueryResp;
import com.cyvolio.payproxy.util.Arith;
import com.cyvolio.payproxy.util.Md5Encrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlipayUserQueryUtil {
	private static final Logger log = LoggerFactory.getLogger(AlipayUserQueryUtil.class);
	
	public static final String QUERYURL;
	public static final String SERVICE;
	public static final String SIGNTYPE;
	public static final String INPUTCHARSET;
	
	/**
	 * Keyed by seller email and read by doQuery to find the partner. It is filled only in the
	 * static block, and a repeated email lets the later partner overwrite the earlier one.
	 */
	public static Map<String,AlipayUserQueryPartner> sellerEmail_partnerInfoMap = new HashMap<String,AlipayUserQueryPartner>();
	/**
	 * Keyed by the partner name taken from the "partners" list; no method in this class reads it.
	 */
	public static Map<String,AlipayUserQueryPartner> partnerName_partnerInfoMap = new HashMap<String,AlipayUserQueryPartner>();
	
	static {
		// getBundle and getString throw MissingResourceException when the bundle or a key is
		// absent, so a missing setting makes class initialization fail.
		ResourceBundle rb = ResourceBundle.getBundle("alipayuserQuery");
		QUERYURL = rb.getString("query_url");
		SERVICE = rb.getString("service");
		SIGNTYPE = rb.getString("sign_type");
		INPUTCHARSET = rb.getString("_input_charset");
		
		String partners =  rb.getString("partners");
		// For "a,b" the loop reads a_partner, a_md5Key and a_seller_email, then the same keys for
		// b. Names are not trimmed, so a space after a comma becomes part of the key.
		String[] partnerArray = partners.split(",");
		for (String partner : partnerArray) {
			String partnerId = rb.getString(partner+"_partner");
			String md5Key = rb.getString(partner+"_md5Key");
			String sellerEmail = rb.getString(partner+"_seller_email");
			// A partner with any empty value is skipped without a log entry.
			if(!"".equals(partnerId)&&!"".equals(md5Key)&&!"".equals(sellerEmail)){
				AlipayUserQueryPartner queryPartner = new AlipayUserQueryPartner(partnerId, sellerEmail, md5Key);
				sellerEmail_partnerInfoMap.put(sellerEmail, queryPartner);
				partnerName_partnerInfoMap.put(partner, queryPartner);
			}
		}
	}
	
	/**
	 * 根据传入的轧差客户号去调支付宝的轧差查询接口，返回查询的基本数据
	 * @param xunleipayId
	 * @param sellerEmail
	 * @return
	 * @throws Exception
	 */
	public static AlipayUserQueryResp doQuery(String xunleipayId,String sellerEmail) throws Exception{
		// An unknown email is the only case that throws. Later errors are caught and returned as
		// isSuccess "F".
		AlipayUserQueryPartner partnerInfo = sellerEmail_partnerInfoMap.get(sellerEmail);
		if(partnerInfo==null){
			throw new Exception("Cant find partnerInfo");
		}
		
		Map<String,String> paramMap = new HashMap<String,String>();
		paramMap.put("service", SERVICE);
		paramMap.put("partner", partnerInfo.getPartnerId());
		paramMap.put("_input_charset", INPUTCHARSET);
		paramMap.put("sign_type", SIGNTYPE);
		paramMap.put("email", sellerEmail);
		paramMap.put("batch_no", xunleipayId);
		
		// The request signature covers every parameter except sign_type. "sign" is added only
		// after signing, and getSignatureContent would skip it anyway.
		String sign = genSignMsg(paramMap,partnerInfo.getMd5Key());
		paramMap.put("sign", sign);
		
		AlipayUserQueryResp alipayUserQueryResp = new AlipayUserQueryResp();
		try{
			String queryUrl = createPayUrl(paramMap);
			log.info("queryUrl:{}",queryUrl);
			
			SAXReader reader = new SAXReader();
			// These three features stop the parser from loading external entities or an external
			// DTD named in the reply.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// read(String) treats the argument as a URL, so this line sends the HTTP request and
			// parses the reply.
			Document dom = reader.read(queryUrl);
			log.info("resp:{}",dom.getDocument().asXML());
			Element root = dom.getRootElement();	
			String is_success = root.elementText("is_success");
			if("T".equals(is_success)){
				// If the response or order element is missing, the NullPointerException is caught
				// below and its message, possibly null, becomes the error.
				Element order = root.element("response").element("order");
				String batch_status = order.elementText("batch_status");
				String btn_num = order.elementText("btn_num");
				String btn_suc_num = order.elementText("btn_suc_num");
				String btn_succ_sum = order.elementText("btn_succ_sum");
				String btn_sum = order.elementText("btn_sum");
				String res_data = order.elementText("res_data");
				
				Map<String,String> map = new HashMap<String,String>();
				map.put("batch_status", batch_status);
				map.put("btn_num", btn_num);
				map.put("btn_suc_num", btn_suc_num);
				map.put("btn_succ_sum", btn_succ_sum);
				map.put("btn_sum", btn_sum);
				map.put("res_data", res_data);
				
				// The reply signature is recomputed over exactly these six order fields. Null or
				// empty fields are dropped, as they are when signing requests.
				String signMsg = genSignMsg(map,partnerInfo.getMd5Key());
				String signResp = root.elementText("sign");
				if(signMsg.equals(signResp)){
					alipayUserQueryResp.setIsSuccess("T");
					alipayUserQueryResp.setError("");
					
					alipayUserQueryResp.setBatchStatus(batch_status);
					alipayUserQueryResp.setBtnNum(btn_num);
					alipayUserQueryResp.setBtnSucNum(btn_suc_num);
					alipayUserQueryResp.setBtnSuccSum(btn_succ_sum);
					alipayUserQueryResp.setResData(res_data);
					alipayUserQueryResp.setBtnSum(btn_sum);
				}else{
					log.error("alipaySign:{} not equals to signMsg:{}",signResp,signMsg);
					
					alipayUserQueryResp.setIsSuccess("F");
					alipayUserQueryResp.setError("errorsign");
				}
			}else{
				String error = root.elementText("error");
				//增加判定，如果是NO_RECORD，表示支付宝那边判定此订单不存在。
				if("NO_RECORD".equals(error)){
					// NO_RECORD is reported as a successful query with batch status "F". The error
					// text is kept so callers can tell this case apart.
					alipayUserQueryResp.setIsSuccess("T");//返回成功
					alipayUserQueryResp.setBatchStatus("F");
					alipayUserQueryResp.setError(error);
				}else{
					alipayUserQueryResp.setIsSuccess("F");
					alipayUserQueryResp.setError(error);
				}
			}
		}catch(Exception e){
			log.error("",e);
			alipayUserQueryResp.setIsSuccess("F");
			alipayUserQueryResp.setError(e.getMessage());
		}
		return alipayUserQueryResp;
	}
	
	/**
	 * 封装doquery下，进一步对orderdetaisl的展开，供下级系统使用
	 * @param xunleipayId
	 * @param sellerEmail
	 * @return
	 * @throws Exception
	 */
	public static AlipayUserQueryResp doQueryWithDetail(String xunleipayId,String sellerEmail) throws Exception{
		AlipayUserQueryResp alipayUserQueryResp = doQuery(xunleipayId,sellerEmail);
		// A NO_RECORD reply has no summary numbers, so it is returned unchanged instead of failing
		// the parsing below.
		if(!"T".equals(alipayUserQueryResp.getIsSuccess()) || "NO_RECORD".equals(alipayUserQueryResp.getError())){
			return alipayUserQueryResp;//NO_RECORD无统计字段，按失败批次返回
		}
		
		String resData = alipayUserQueryResp.getResData();
		String batchStatus = alipayUserQueryResp.getBatchStatus();
		int btn_num = 0;
		int btn_suc_num = 0;
		double btn_sum = 0.00;
		double btn_succ_sum = 0.00;
		try{
			btn_num = Integer.parseInt(alipayUserQueryResp.getBtnNum());
			btn_suc_num = Integer.parseInt(alipayUserQueryResp.getBtnSucNum());
			// The summary amounts arrive in cents, so "12345" becomes 123.45. A null or malformed
			// field throws NumberFormatException, which the catch turns into orderQueryRespError.
			btn_sum = Double.parseDouble(alipayUserQueryResp.getBtnSum())/100.0;//单位为元的double值
			btn_succ_sum = Double.parseDouble(alipayUserQueryResp.getBtnSuccSum())/100.0;//单位为元的double值
		}catch(Exception e){
			log.error("xunleipayId:{} with error resp info",xunleipayId);
			
			alipayUserQueryResp.setIsSuccess("F");
			alipayUserQueryResp.setError("orderQueryRespError");
			return alipayUserQueryResp;
		}
		
		//校验orderlist是否合法，是否和实际统计消费情况吻合等。如果合法，才返回成功
		Map<String,AlipayUserQueryOrderInfo> orderInfoMap = new HashMap<String,AlipayUserQueryOrderInfo>();
		// When res_data is null or the batch status is "W", no records are checked and the result
		// stays successful without a details map.
		if(resData!=null&&!"W".equals(batchStatus)){
			// Records are separated by '|' and fields by '^'. Each record needs eight fields:
			// order id, buyer id, buyer name, amount, status, error code, deal time and batch
			// number.
			String[]	orders = resData.split("\\|");
			double orderAmtTotal = 0.0;
			int sucOrderNumTotal = 0;
			double sucOrderAmtTotal = 0.0;
			for(String order : orders){
				String[] orderInfo = order.split("\\^");
				if(orderInfo.length!=8){
					log.error("orderInfo:{} with error format",order);
					
					alipayUserQueryResp.setIsSuccess("F");
					alipayUserQueryResp.setError("orderInfoError");
					return alipayUserQueryResp;
				}
				String orderId = orderInfo[0];
				String buyerId =  orderInfo[1];
				String buyerName = orderInfo[2];
				double amt = 0.0;
				try{
					// The per-order amount is used as given, with no division by 100, and is then
					// compared with the summary amounts in yuan.
					amt = Double.parseDouble(orderInfo[3]);
				}catch(Exception e){
					log.error("orderInfo:{} with error amt",order);
					
					alipayUserQueryResp.setIsSuccess("F");
					alipayUserQueryResp.setError("orderInfoAmtError");
					return alipayUserQueryResp;
				}
				String status = orderInfo[4];
				String errcode = orderInfo[5];
				String dealTime = orderInfo[6];
				String xunleiPayIdResp = orderInfo[7];
				// Every record must carry the batch number that was queried. Any mismatch fails
				// the whole result.
				if(!xunleipayId.equals(xunleiPayIdResp)){
					log.error("orderInfo:{} with error xunleipayid",order);
					
					alipayUserQueryResp.setIsSuccess("F");
					alipayUserQueryResp.setError("orderInfoXunleiPayIdError");
					return alipayUserQueryResp;
				}
				
				orderAmtTotal = Arith.add(orderAmtTotal, amt);
				if("S".equals(status)){
					sucOrderNumTotal++;
					sucOrderAmtTotal = Arith.add(sucOrderAmtTotal, amt);
				}
				
				AlipayUserQueryOrderInfo alipayUserQueryOrderInfo = new AlipayUserQueryOrderInfo();
				alipayUserQueryOrderInfo.setAmt(amt);
				alipayUserQueryOrderInfo.setBuyerEmail(buyerId);
				alipayUserQueryOrderInfo.setBuyerName(buyerName);
				alipayUserQueryOrderInfo.setDealTime(dealTime);
				alipayUserQueryOrderInfo.setErrCode(errcode);
				alipayUserQueryOrderInfo.setOrderStatus(status);
				alipayUserQueryOrderInfo.setOrderId(orderId);
				
				// Order ids that repeat collapse into one map entry, so the map size falls below
				// the record count and fails the btn_num check.
				orderInfoMap.put(orderId,alipayUserQueryOrderInfo);
			}

			// For example, a btn_num of "3" requires three distinct order ids in res_data.
			if(orderInfoMap.size()!=btn_num){
				log.error("orderresp with error ordernum");
				
				alipayUserQueryResp.setIsSuccess("F");
				alipayUserQueryResp.setError("orderQueryRespOrderNumError");
				return alipayUserQueryResp;
			}
			// Only records with status "S" count toward the success number and success amount.
			if(sucOrderNumTotal!=btn_suc_num){
				log.error("orderresp with error suc_ordernum");
				
				alipayUserQueryResp.setIsSuccess("F");
				alipayUserQueryResp.setError("orderQueryRespSucOrderNumError");
				return alipayUserQueryResp;
			}
			// A difference of up to 0.01 is allowed. Orders of 50.00 and 73.45 sum to 123.45,
			// which matches a btn_sum of 12345 cents.
			if(Math.abs(Arith.sub(orderAmtTotal, btn_sum))>0.01){
				log.error("orderresp with error orderamt");
				
				alipayUserQueryResp.setIsSuccess("F");
				alipayUserQueryResp.setError("orderQueryRespOrderAmtError");
				return alipayUserQueryResp;
			}
			if(Math.abs(Arith.sub(sucOrderAmtTotal, btn_succ_sum))>0.01){
				log.error("orderresp with error sucorderamt");
				
				alipayUserQueryResp.setIsSuccess("F");
				alipayUserQueryResp.setError("orderQueryRespSucOrderAmtError");
				return alipayUserQueryResp;
			}
			
			// Details are attached only after all four consistency checks pass.
			alipayUserQueryResp.setOrderDetailsMap(orderInfoMap);
		}
		
		return alipayUserQueryResp;
	}
	
	private static String genSignMsg(Map<String, String> paramMap,String md5Key) {
		String paramStr = getSignatureContent(paramMap);
		// The digest input is the sorted parameter string with the partner's MD5 key appended,
		// encoded in the configured input charset.
		String signMsg = Md5Encrypt.md5(paramStr+md5Key, INPUTCHARSET);
		return signMsg;
	}
	
	/**
	 * Joins key=value pairs with '&' in ascending key order, skipping sign, sign_type and null or
	 * empty values. For example, {service=s, partner=p, sign_type=MD5} gives
	 * "partner=p&service=s".
	 */
	private static String getSignatureContent(Map<String, String> param) {
		Properties prop = new Properties();
		List<String> keys = new ArrayList<String>();

		Iterator<String> mapIt = param.keySet().iterator();

		while (mapIt.hasNext()) {

			String key = mapIt.next();
			if(key.equals("sign")||key.equals("sign_type")){
				continue;
			}//sign和sign type不参与验签
			
			String value = param.get(key);

			if (!(value == null || "".equals(value))) {
				prop.setProperty(key, value);
				keys.add(key);
			}

		}

		StringBuilder sb = new StringBuilder();

		// Sorting makes the string independent of HashMap iteration order, so a request and a
		// reply with the same fields produce the same digest.
		Collections.sort(keys);

		for (int i = 0; i < keys.size(); i++) {

			String key = keys.get(i);
			String value = prop.getProperty(key);

			sb.append(i == 0 ? "" : "&");
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}
	
	/**
	 * Unlike the signature string, the URL includes sign and sign_type, appended in HashMap
	 * iteration order. Values are URL-encoded in the input charset, while keys are appended as
	 * they are.
	 */
	private static String createPayUrl(Map<String, String> paramMap) throws UnsupportedEncodingException{

		StringBuilder sb = new StringBuilder(QUERYURL).append("?");
		boolean first = true;

		for (Entry<String, String> entry : paramMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Null or empty values are left out of the URL, just as they are left out of the
			// signature.
			if (value == null || "".equals(value))
				continue;

			if (first) {
				sb.append(key).append("=")
						.append(URLEncoder.encode(value, INPUTCHARSET));
				first = false;
				continue;

			} else
				sb.append("&").append(key).append("=")
						.append(URLEncoder.encode(value, INPUTCHARSET));

		}
		return sb.toString();
	}
}
