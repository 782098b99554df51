-- The tables that the given SQL of the application names, for the host stand-in's in-memory database (kd.bos.db.DB).

-- 配额分配模式: the quota pattern the quota forms work in (A by quota scheme and assignment, B by purchase quota).
CREATE TABLE t_pm_quotapattern (
	fid BIGINT NOT NULL PRIMARY KEY,
	fquotapattern VARCHAR(10),
	fcreatorid BIGINT,
	fcreatetime TIMESTAMP
);

-- Issue 13: the outsourcing purchase order.
-- 委外工单分录扩展: what purchasing has pushed and audited of a manufacturing order row, in base units.
CREATE TABLE t_om_mftorderentry_e (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fpurpushqty DECIMAL(23, 10),
	fpurauditqty DECIMAL(23, 10)
);
