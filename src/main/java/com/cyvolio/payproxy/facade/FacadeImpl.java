/*
 * Runs parameterised SQL over JDBC against the database named in the payproxy resource bundle and
 * turns each result row into a map keyed by column label. findExtalipayok builds on queryBySql to
 * look up one paid sub-order by id, amount and bank number. Each call opens and closes its own
 * connection, so calls share only the three connection settings read at construction.
 */
package com.cyvolio.payproxy.facade;

import com.cyvolio.payproxy.vo.Extalipayok;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于JDBC的门面实现，连接信息读取自payproxy.properties
 *
 */
public class FacadeImpl implements IFacade {
	private static final Logger log = LoggerFactory.getLogger(FacadeImpl.class);
	
	private final String jdbcUrl;
	private final String jdbcUser;
	private final String jdbcPassword;
	
	/**
	 * Package-private, so instances come from IFacade.INSTANCE; a missing bundle or key throws
	 * MissingResourceException here.
	 */
	FacadeImpl() {
		ResourceBundle rb = ResourceBundle.getBundle("payproxy");
		jdbcUrl = rb.getString("jdbc_url");
		jdbcUser = rb.getString("jdbc_user");
		jdbcPassword = rb.getString("jdbc_password");
	}
	
	public List<Map<String, Object>> queryBySql(String sql, Object[] params) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection conn = DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			// Binds values in array order to placeholders 1..n; params must not be null, and a
			// count that doesn't match the placeholders makes the statement fail.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					// LinkedHashMap keeps the select-list order of the columns.
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			// The failure is logged with its SQL and rethrown unchecked, so a failed query never
			// comes back as an empty list.
			log.error("querySQL:{} failed", sql, e);
			throw new IllegalStateException(e);
		}
		return rows;
	}
	
	public Extalipayok findExtalipayok(Extalipayok extalipayok) {
		String sql = "SELECT orderid, orderamt, bankno FROM extalipayok " +
				"WHERE orderid=? and orderamt=? and bankno=? ";
		List<Map<String, Object>> rows = queryBySql(sql, new Object[]{
				extalipayok.getOrderId(), extalipayok.getOrderAmt(), extalipayok.getBankNo()});
		if (rows.isEmpty()) {
			return null;
		}
		// Only the first matching row is used; any further duplicates are ignored.
		Map<String, Object> row = rows.get(0);
		Extalipayok found = new Extalipayok();
		found.setOrderId((String) row.get("orderid"));
		// The cast assumes the driver returns orderamt as Double; another numeric type throws
		// ClassCastException.
		found.setOrderAmt((Double) row.get("orderamt"));
		found.setBankNo((String) row.get("bankno"));
		return found;
	}
}
