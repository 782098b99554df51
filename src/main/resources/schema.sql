-- The tables that the given SQL of the application names, for the host stand-in's in-memory database (kd.bos.db.DB).

-- 配额分配模式: the quota pattern the quota forms work in (A by quota scheme and assignment, B by purchase quota).
CREATE TABLE t_pm_quotapattern (
	fid BIGINT NOT NULL PRIMARY KEY,
	fquotapattern VARCHAR(10),
	fcreatorid BIGINT,
	fcreatetime TIMESTAMP
);

-- the tables and columns that the SQL of the services and upgrade services of 006_mservice names.
-- The quota pattern's upgrade calls its count "rownum", a word that H2 keeps for itself unless told otherwise.
SET NON_KEYWORDS ROWNUM;
-- 配额分配: the quota assignments the quota pattern's upgrade counts.
CREATE TABLE t_pm_quotaassign (
	fid BIGINT NOT NULL PRIMARY KEY
);

-- 采购预测MRP分录: the rows of the purchase forecast's split results and their two extension tables.
CREATE TABLE t_pm_mrpentry (
	fentryid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE t_pm_mrpentry_d (
	fentryid BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE t_pm_mrpentry_w (
	fentryid BIGINT NOT NULL PRIMARY KEY
);

-- 货源清单分录: the source list rows whose base unit and base quantities the upgrade fills.
CREATE TABLE t_pm_sourcelistentry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	ftype VARCHAR(10),
	fmaterialmasterid BIGINT DEFAULT 0,
	funitid BIGINT DEFAULT 0,
	fbaseunitid BIGINT DEFAULT 0,
	fmaxbillqty DECIMAL(23, 10) DEFAULT 0,
	fmaxbillbaseqty DECIMAL(23, 10) DEFAULT 0,
	fminbillqty DECIMAL(23, 10) DEFAULT 0,
	fminbillbaseqty DECIMAL(23, 10) DEFAULT 0,
	fpackagebatchqty DECIMAL(23, 10) DEFAULT 0,
	fpackingqty DECIMAL(23, 10) DEFAULT 0,
	fpackingbaseqty DECIMAL(23, 10) DEFAULT 0
);

-- 物料、计量单位及换算: a material's base unit, the units' precision and rounding, a material's own unit
-- conversions and the common ones.
CREATE TABLE t_bd_material (
	fid BIGINT NOT NULL PRIMARY KEY,
	fbaseunit BIGINT DEFAULT 0
);
CREATE TABLE t_bd_measureunit (
	fid BIGINT NOT NULL PRIMARY KEY,
	fprecisiontype VARCHAR(10),
	fprecision INT
);
CREATE TABLE t_bd_multimeasureunit (
	fmaterialid BIGINT,
	fmeasureunitid BIGINT,
	fnumerator BIGINT,
	fdenominator BIGINT,
	fconverttype VARCHAR(10)
);
CREATE TABLE t_bd_measureunitconv (
	fsrcmuid BIGINT,
	fdesmuid BIGINT,
	fnumerator BIGINT,
	fdenominator BIGINT,
	fconverttype VARCHAR(10)
);

-- 物料采购信息: the purchase information of materials, with the master each belongs to.
CREATE TABLE t_bd_materialpurinfo (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmasterid BIGINT DEFAULT 0
);

-- VMI结算记录: the settle records (pm_vmisettlerecord) and their rows, as the record clean task deletes them.
CREATE TABLE t_pm_vmisrecord (
	fid BIGINT NOT NULL PRIMARY KEY,
	fbillno VARCHAR(80)
);
CREATE TABLE t_pm_vmisrecordentry (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fid BIGINT
);
-- VMI结算集中规则: the settle focus rules' materials and their masters, as the VMI material master upgrade
-- fills them in from the materials' purchase information (t_bd_materialpurinfo).
CREATE TABLE t_pm_vmifocussettlerule (
	fid BIGINT NOT NULL PRIMARY KEY,
	fmaterialid BIGINT DEFAULT 0,
	fmaterialmasterid BIGINT DEFAULT 0
);

-- the outsourcing purchase order.
-- 委外工单分录扩展: what purchasing has pushed and audited of a manufacturing order row, in base units.
CREATE TABLE t_om_mftorderentry_e (
	fentryid BIGINT NOT NULL PRIMARY KEY,
	fpurpushqty DECIMAL(23, 10),
	fpurauditqty DECIMAL(23, 10)
);
