package com.cyvolio.payproxy.facade;

import com.cyvolio.payproxy.vo.Extalipayok;

import java.util.List;
import java.util.Map;

/**
 * 支付代理数据库的门面
 *
 */
public interface IFacade {
	
	/**
	 * Built when the interface is first used. It reads payproxy.properties then, and every caller
	 * shares it.
	 */
	IFacade INSTANCE = new FacadeImpl();
	
	/**
	 * 按顺序绑定参数执行查询
	 * @param sql
	 * @param params
	 * @return 每行一个Map，键为列标签
	 */
	List<Map<String, Object>> queryBySql(String sql, Object[] params);
	
	/**
	 * 按子订单号、金额和银行编号查找extalipayok记录
	 * @param extalipayok
	 * @return 找不到时返回null
	 */
	Extalipayok findExtalipayok(Extalipayok extalipayok);
}
