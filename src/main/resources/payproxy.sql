-- 支付代理数据库：支付宝批量代付已付款的子订单
CREATE DATABASE IF NOT EXISTS payproxy DEFAULT CHARACTER SET utf8mb4;
USE payproxy;

CREATE TABLE IF NOT EXISTS extalipayok (
	orderid VARCHAR(64) NOT NULL PRIMARY KEY,
	ordergroup VARCHAR(64) NOT NULL,
	orderamt DOUBLE NOT NULL,
	type CHAR(1) NOT NULL,
	bankno VARCHAR(32) NOT NULL,
	KEY idx_ordergroup (ordergroup)
);
