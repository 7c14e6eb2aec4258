/*
 * 示例：按子订单查询，再监控整个批次，打印两者的返回结果。
 * 参数：batchNo orderId sellerEmail ordercount orderamt orderstatus；运行方式见README的Example一节。
 */
import com.cyvolio.alipayuser.monitor.MonitorAlipayuserHandler;
import com.cyvolio.alipayuser.query.AlipayUserOrderQuery;

public class AlipayUserExample {
	
	/**
	 * The sub-order query runs and prints before the batch check, so with three to five arguments
	 * its line still appears before the index error on the missing argument.
	 */
	public static void main(String[] args) {
		String batchNo = args[0];
		String sellerEmail = args[2];
		System.out.println("orderQuery: " + AlipayUserOrderQuery.orderQuery(batchNo, args[1], sellerEmail));
		System.out.println("superviseAlipayUser: " + new MonitorAlipayuserHandler()
				.superviseAlipayUser(batchNo, args[3], args[4], args[5], sellerEmail));
	}
}
