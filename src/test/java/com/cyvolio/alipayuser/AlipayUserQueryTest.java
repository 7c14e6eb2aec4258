/*
 * JUnit tests for the batch query, sub-order query, detailed gateway query and supervise check,
 * run against an in-process HTTP gateway and extalipayok rows in the payproxy database. The
 * gateway starts once before all tests and stops after them, so every test shares it. The
 * amount-checking supervise tests first rewrite the batch's local rows with putLocalRows, since
 * the checks compare the gateway's sums with those rows.
 */
package com.cyvolio.alipayuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolio.alipayuser.monitor.MonitorAlipayuserHandler;
import com.cyvolio.alipayuser.query.AlipayUserOrderQuery;
import com.cyvolio.alipayuser.util.AlipayUserQueryUtil;
import com.cyvolio.alipayuser.vo.AlipayUserQueryPartner;
import com.cyvolio.alipayuser.vo.AlipayUserQueryResp;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AlipayGateway;

/**
 * 批次查询、子单查询、代付监控和网关查询，经由stubs/的支付宝网关替身和MariaDB中的extalipayok表
 *
 */
public class AlipayUserQueryTest {
	
	/**
	 * The tests expect the gateway to hold this batch with three sub-orders: 2014071600001 and
	 * 2014071600002 successful, and 2014071600003 failed at 2.0 yuan.
	 */
	private static final String BATCH = "14073167981772780202";
	private static final String SELLER = "vip@cyvolio.com";
	private static HttpServer gateway;
	
	@BeforeClass
	public static void startGateway() throws Exception {
		// The port comes from the configured query URL, so the code under test reaches this
		// gateway; a URL without an explicit port gives -1, and starting then fails.
		gateway = AlipayGateway.start(new URL(AlipayUserQueryUtil.QUERYURL).getPort(), "stubs/alipay-gateway.properties");
	}
	
	@AfterClass
	public static void stopGateway() {
		// stop(0) shuts down at once without waiting for open exchanges.
		gateway.stop(0);
	}
	
	/** 本地已付款子单：2014071600001为0.50，2014071600002为amt2、银行编号bankNo2 */
	private static void putLocalRows(double amt2, String bankNo2) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("payproxy");
		try (Connection conn = DriverManager.getConnection(
				rb.getString("jdbc_url"), rb.getString("jdbc_user"), rb.getString("jdbc_password"))) {
			// Clearing the batch first means repeated calls leave exactly the two rows below.
			conn.createStatement().executeUpdate("DELETE FROM extalipayok WHERE ordergroup='" + BATCH + "'");
			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO extalipayok (orderid, ordergroup, orderamt, type, bankno) VALUES (?, ?, ?, 'E', ?)");
			// Both rows get type E; amounts here are in yuan, while the gateway reports its sums
			// in fen.
			Object[][] rows = new Object[][]{{"2014071600001", 0.50, "-1"}, {"2014071600002", amt2, bankNo2}};
			for (Object[] row : rows) {
				ps.setString(1, (String) row[0]);
				ps.setString(2, BATCH);
				ps.setDouble(3, (Double) row[1]);
				ps.setString(4, (String) row[2]);
				ps.executeUpdate();
			}
		}
	}
	
	@Test
	public void batchQueryAnswersTheBatchStatus() {
		// vip is a merchant name key, as partnerName_partnerInfoMap shows below, not a seller
		// account.
		Map<String, String> result = AlipayUserOrderQuery.batchQuery(BATCH, "vip");
		assertEquals("00", result.get("is_success"));
		assertEquals("S", result.get("payresult"));
		assertEquals("", result.get("errcode"));
	}
	
	@Test
	public void batchQueryOfUnknownMerchantOrBatch() {
		// An unknown merchant gives is_success 10 and errcode 99, while an unknown batch still
		// answers 00 with payresult F and the gateway's NO_RECORD.
		Map<String, String> unknownMerchant = AlipayUserOrderQuery.batchQuery(BATCH, "nobody");
		assertEquals("10", unknownMerchant.get("is_success"));
		assertEquals("99", unknownMerchant.get("errcode"));
		
		Map<String, String> noRecord = AlipayUserOrderQuery.batchQuery("10000000000000000001", "vip");
		assertEquals("00", noRecord.get("is_success"));
		assertEquals("F", noRecord.get("payresult"));
		assertEquals("NO_RECORD", noRecord.get("errcode"));
	}
	
	@Test
	public void orderQueryAnswersTheSubOrder() {
		// 2014071600003 is the failed sub-order: the gateway's reason comes back as errcode, and
		// its amount comes back as the string 2.0.
		Map<String, String> result = AlipayUserOrderQuery.orderQuery(BATCH, "2014071600003", SELLER);
		assertEquals("00", result.get("is_success"));
		assertEquals("F", result.get("payresult"));
		assertEquals("ACCOUNT_NOT_EXIST", result.get("errcode"));
		assertEquals("buyer3@example.com", result.get("buyeremail"));
		assertEquals("2.0", result.get("amt"));
		
		// A sub-order id that is absent from an existing batch gives errcode 91.
		Map<String, String> notInBatch = AlipayUserOrderQuery.orderQuery(BATCH, "2014071609999", SELLER);
		assertEquals("F", notInBatch.get("payresult"));
		assertEquals("91", notInBatch.get("errcode"));
		
		Map<String, String> noRecord = AlipayUserOrderQuery.orderQuery("10000000000000000001", "2014071600002", SELLER);
		assertEquals("00", noRecord.get("is_success"));
		assertEquals("F", noRecord.get("payresult"));
	}
	
	@Test
	public void doQueryWithDetailCrossChecksTheSubOrders() throws Exception {
		// btnSuccSum is in fen: 175 − 125 for 2014071600002 leaves 50, so the other successful
		// sub-order is 0.50 yuan.
		AlipayUserQueryResp resp = AlipayUserQueryUtil.doQueryWithDetail(BATCH, SELLER);
		assertEquals("T", resp.getIsSuccess());
		assertEquals("175", resp.getBtnSuccSum());
		assertEquals(3, resp.getOrderDetailsMap().size());
		assertEquals(1.25, resp.getOrderDetailsMap().get("2014071600002").getAmt(), 0.0);
		assertEquals("S", resp.getOrderDetailsMap().get("2014071600002").getOrderStatus());
	}
	
	@Test
	public void gatewayRefusesAWrongSign() throws Exception {
		// Registers a seller with the real partner ID but a wrong key, so the request's sign can't
		// match. The finally block removes it so the shared static map is unchanged for other
		// tests.
		String partnerId = AlipayUserQueryUtil.partnerName_partnerInfoMap.get("vip").getPartnerId();
		AlipayUserQueryUtil.sellerEmail_partnerInfoMap.put("wrongkey@cyvolio.com",
				new AlipayUserQueryPartner(partnerId, "wrongkey@cyvolio.com", "not-the-key"));
		try {
			AlipayUserQueryResp resp = AlipayUserQueryUtil.doQueryWithDetail(BATCH, "wrongkey@cyvolio.com");
			assertEquals("F", resp.getIsSuccess());
			assertEquals("ILLEGAL_SIGN", resp.getError());
		} finally {
			AlipayUserQueryUtil.sellerEmail_partnerInfoMap.remove("wrongkey@cyvolio.com");
		}
	}
	
	@Test
	public void superviseAlipayUserChecksThePaidSubOrders() throws Exception {
		// Local 0.50 + 1.25 = 1.75 matches the expected amount 1.75 and the gateway's 175 fen,
		// with bank number -1 on both rows.
		putLocalRows(1.25, "-1");
		Map<String, String> result = new MonitorAlipayuserHandler().superviseAlipayUser(BATCH, "3", "1.75", "S", SELLER);
		assertEquals("Y", result.get("checkSuccess"));
		assertEquals("N", result.get("timeOut"));
	}
	
	@Test
	public void superviseAlipayUserWarnsOnLocalWaitOrFail() {
		// These cases set no local rows; either status must yield checkSuccess N and amount -5.
		for (String status : new String[]{"W", "N"}) {
			Map<String, String> result = new MonitorAlipayuserHandler().superviseAlipayUser(BATCH, "3", "1.75", status, SELLER);
			assertEquals("N", result.get("checkSuccess"));
			assertEquals("-5", result.get("amount"));
		}
	}
	
	@Test
	public void superviseAlipayUserFailsOnLocalRecords() throws Exception {
		// 0.50 + 1.30 = 1.80 against the expected 1.75 gives the total-mismatch message.
		putLocalRows(1.30, "-1");
		Map<String, String> totalDiffers = new MonitorAlipayuserHandler().superviseAlipayUser(BATCH, "3", "1.75", "S", SELLER);
		assertEquals("N", totalDiffers.get("checkSuccess"));
		assertEquals("该批次付款总金额与本地订单金额不一致!", totalDiffers.get("msg"));
		
		// The totals agree again, but bank number 0 on 2014071600002 makes the check report that
		// sub-order, named in brackets in the message.
		putLocalRows(1.25, "0");
		Map<String, String> subOrderMissing = new MonitorAlipayuserHandler().superviseAlipayUser(BATCH, "3", "1.75", "S", SELLER);
		assertEquals("N", subOrderMissing.get("checkSuccess"));
		assertTrue(subOrderMissing.get("msg").contains("[2014071600002]"));
	}
}
