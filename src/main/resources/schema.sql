-- The tables that the given SQL of the application names, for the host stand-in's in-memory database (kd.bos.db.DB).

-- 配额分配模式: the quota pattern the quota forms work in (A by quota scheme and assignment, B by purchase quota).
CREATE TABLE t_pm_quotapattern (
	fid BIGINT NOT NULL PRIMARY KEY,
	fquotapattern VARCHAR(10),
	fcreatorid BIGINT,
	fcreatetime TIMESTAMP
);

-- Issue 14: VMI结算记录: the settle records (pm_vmisettlerecord) and their rows, as the record clean task deletes them.
CREATE TABLE t_pm_vmisrecord (
	fid BIGINT NOT NULL PRIMARY KEY,
	fbillno VARCHAR(80)
);
CREATE TABLE t_pm_vmisrecordentry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT
);
-- Issue 14: VMI结算集中规则: the settle focus rules' materials and their masters, as the VMI material master upgrade
-- fills them in from the materials' purchase information (made here only where no part made it before).
CREATE TABLE t_pm_vmifocussettlerule (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmaterialid BIGINT DEFAULT 0,
	fmaterialmasterid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_bd_materialpurinfo (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmasterid BIGINT DEFAULT 0
);
