/*
 * Fills a base-quantity column in the entry rows of a table from a source quantity column,
 * converting between the entry's unit and its base unit. Configuration comes through protected
 * fields: tableName, a query template noBaseQtySql holding the entry-id and source-field
 * placeholders, and the source-to-target column map. doUpdate loads unit precision data once,
 * collects entry ids whose target is 0 and source is nonzero, splits them into batches of 10000
 * and passes each batch to excuteOneBatch. excuteOneBatch queries the rows, computes the values
 * and writes them in one batch update. Rows already in the base unit copy the source value; the
 * others are scaled by baseQty/qty and rounded by the base unit's rules.
 */
package kd.scmc.pm.mservice.upgrade.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang.StringUtils;

/**
 * 用料清单根据物料可用单位、基本单位、用料数量、生产数量更新基本生产数量
 */
public class ResourceBaseQtyUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(ResourceBaseQtyUpgradeService.class);
	// 循环分批次，一批数量
	private static final int BATCHSIZE = 10000;
	// scm数据库route
	private static final DBRoute SCMROUTE = new DBRoute("scm");
	// sys数据库route
	private static final DBRoute SYSROUTE = new DBRoute("sys");

	// 未升级sql的参数的标识
	private static final String SRCFIELD_KEY = "SRCFIELD_KEY";
	/**
	 * The text replaced in the template for the id list is ENTRYIDLIST_KEY, the value of this
	 * constant.
	 */
	private static final String ENTRYIDS_KEY = "ENTRYIDLIST_KEY";

	// 表名
	protected String tableName;
	// 需要升级sql
	protected String noBaseQtySql;
	// 升级对应的字段，key 旧字段，value 更新后的字段
	protected Map<String, String> srcFieldAndTarFieldMap = new HashMap<String, String>(6);

	/**
	 * Each target column gets its own pass. The result starts as a fresh UpgradeResult, and
	 * excuteOneBatch sets its fields only when a batch fails.
	 */
	public UpgradeResult doUpdate() {
		log.info("数据升级服务 " + tableName + " 开始");
		UpgradeResult result = new UpgradeResult();
		// 备份初始更新sql
		String inputUpdateSql = noBaseQtySql;
		// 已使用的单位map
		Map<Long, Map<String, Object>> unitInfoMap = getUsedUnitInfoMap();

		for (Map.Entry<String, String> entry : srcFieldAndTarFieldMap.entrySet()) {
			String srcField = entry.getKey();
			String tarField = entry.getValue();
			// A target of 0 with a nonzero source marks rows not yet upgraded, so rows already
			// converted are skipped on a rerun.
			String queryEntryIdSql = "SELECT FENTRYID FROM " + tableName + "  WHERE  " + tarField + " = 0 AND "
					+ srcField + " <> 0 ";
			List<Long> entryIdList = getUpdateEntryIds(queryEntryIdSql);
			if (entryIdList.isEmpty()) {// 表中物料可用单位为null或者数量是0不算
				continue;
			}
			// 分批次
			List<List<Long>> batchs = splitList(entryIdList);
			// 移除内存占用
			entryIdList = null;

			for (List<Long> oneBatch : batchs) {
				// excuteOneBatch returns the same result object it receives and rethrows any
				// database error, so a failing batch stops the remaining batches and columns.
				result = excuteOneBatch(oneBatch, result, srcField, tarField, unitInfoMap);
			}
			// 升级单个字段后恢复sql
			noBaseQtySql = inputUpdateSql;
		}
		return result;

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private UpgradeResult excuteOneBatch(List<Long> oneBatch, UpgradeResult result, String srcField, String tarField,
			Map<Long, Map<String, Object>> unitInfoMap) {
		if (oneBatch == null || oneBatch.isEmpty()) {
			return result;
		}
		// The template must select FENTRYID, FMATERIALID, FUNITID, FBASEUNITID, FQTY, FBASEQTY and
		// the source column, because the loop below reads them by name.
		String queryEntryInfoSql = getQueryEntryInfoSql(oneBatch, srcField);
		if (queryEntryInfoSql == null) {
			return result;
		}
		oneBatch = null;

		// sql需要参数
		List<Object[]> sqlParam = new ArrayList<Object[]>(10);
		// 需要计算对应单位相关的分录信息集合(基本单位与使用单位不一致时)
		Map<Long, CalQtyInfo> calQtyInfoMap = new HashMap<Long, CalQtyInfo>(16);

		DataSet rows = null;
		try {
			rows = DB.queryDataSet(this.getClass().getName(), SCMROUTE, queryEntryInfoSql);
			Long baseunitId = 0L;
			Long unitId = 0L;
			Long materialId = 0L;
			Long fentryid = 0L;
			BigDecimal baseQty = null;
			BigDecimal qty = null;
			BigDecimal srcQty = null;
			for (Row row : rows) {
				baseunitId = row.getLong("FBASEUNITID");
				unitId = row.getLong("FUNITID");
				materialId = row.getLong("FMATERIALID");
				fentryid = row.getLong("FENTRYID");
				baseQty = row.getBigDecimal("FBASEQTY");
				qty = row.getBigDecimal("FQTY");
				srcQty = row.getBigDecimal(srcField);
				// 基本数量、数量、源数量不能为空或者0
				if (baseunitId == null || unitId == null || materialId == null || baseQty == null || qty == null
						|| srcQty == null || baseunitId.equals(0L) || unitId.equals(0L) || materialId.equals(0L)
						|| BigDecimal.ZERO.compareTo(baseQty) == 0 || BigDecimal.ZERO.compareTo(qty) == 0
						|| BigDecimal.ZERO.compareTo(srcQty) == 0) {
					// Any null or zero among the ids and quantities skips the row and leaves its
					// target at 0. This also keeps qty, the divisor in getDesQty, nonzero.
					log.info("数据升级服务 " + tableName + " 物料,单位信息,数量,基本数量,源数量为空或0。行id为：" + fentryid);
					continue;
				}
				// 基本单位与使用单位一致
				if (baseunitId.equals(unitId)) {
					// 设置数据库sql
					sqlParam.add(getParamArray(row, srcField));
				} else {
					// 基本单位与使用单位不一致
					// 计算基本单位相关
					calQtyInfoMap.put(fentryid, new CalQtyInfo(unitId, baseunitId, srcQty, qty, baseQty));
				}
			}

		} catch (Throwable ex) {
			String errorInfo = "database execution failed,errorInfo" + ex.getMessage();
			log.error("数据升级服务 " + tableName + "执行失败。" + errorInfo);
			result.setErrorInfo(errorInfo);
			result.setLog(errorInfo);
			result.setSuccess(false);
			// The error is recorded in result and then rethrown to the caller.
			throw ex;
		} finally {
			if (rows != null) {
				rows.close();
			}
		}

		if (!calQtyInfoMap.isEmpty()) {
			// Converted rows are appended after the same-unit rows, so both kinds go into the
			// single batch update below.
			sqlParam.addAll(getCalQtyParam(calQtyInfoMap, unitInfoMap));
		}

		// 移动内存占用
		calQtyInfoMap = null;

		if (sqlParam == null || sqlParam.isEmpty()) {
			return result;
		}
		// All rows of this batch are written and committed under one transaction handle; on
		// failure the handle is marked for rollback and the error is rethrown.
		TXHandle tx = TX.required(this.getClass().getName());
		try {
			String updateSql = "UPDATE " + tableName + " SET " + tarField + " = ? WHERE FENTRYID = ?";
			DB.executeBatch(SCMROUTE, updateSql, sqlParam);
			sqlParam = null;
			tx.commit();
		} catch (Throwable e) {
			tx.markRollback();
			log.error("数据升级服务 " + tableName + "执行失败。" + e.getMessage());
			result.setSuccess(false);
			String errorInfo = "database execution failed,errorInfo" + e.getMessage();
			result.setErrorInfo(errorInfo);
			result.setLog(errorInfo);
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}

		return result;
	}

	private List<Object[]> getCalQtyParam(Map<Long, CalQtyInfo> calQtyInfoMap,
			Map<Long, Map<String, Object>> unitInfoMap) {
		List<Object[]> paramList = new ArrayList<Object[]>(10);
		for (Map.Entry<Long, CalQtyInfo> entry : calQtyInfoMap.entrySet()) {
			Long entryId = entry.getKey();
			CalQtyInfo info = entry.getValue();
			Long baseUnitId = info.getBaseUnitId();
			BigDecimal srcQty = info.getSrcQty();
			BigDecimal qty = info.getQty();
			BigDecimal baseQty = info.getBaseQty();
			Object[] param = new Object[2];
			Map<String, Object> baseUnitInfo = unitInfoMap.get(baseUnitId);
			// A base unit missing from the unit table leaves the row unconverted at 0.
			if (baseUnitInfo == null) {
				log.info("数据升级服务 " + tableName + " 基本单位已不存在。 " + entry);
				continue;
			}
			if (srcQty == null) {
				continue;
			}
			if (BigDecimal.ZERO.compareTo(srcQty) == 0) {
				param[0] = BigDecimal.ZERO;
			} else {
				param[0] = getDesQty(srcQty, qty, baseQty, baseUnitInfo);
			}
			param[1] = entryId;
			paramList.add(param);
		}
		unitInfoMap = null;
		calQtyInfoMap = null;
		return paramList;
	}

	private Map<Long, Map<String, Object>> getUsedUnitInfoMap() {
		String queryUnitSql = "SELECT FID , FPRECISIONTYPE , FPRECISION FROM T_BD_MEASUREUNIT ;";

		Map<Long, Map<String, Object>> unitInfoMap = new HashMap<Long, Map<String, Object>>(100);
		DataSet unitDataSet = DB.queryDataSet(this.getClass().getName(), SYSROUTE, queryUnitSql);
		try {
			Long fid = 0L;
			Integer fprecision = 0;
			String fprecisiontype = "";
			for (Row row : unitDataSet) {
				fid = row.getLong("FID");
				fprecision = row.getInteger("FPRECISION");
				fprecisiontype = row.getString("FPRECISIONTYPE");
				Map<String, Object> oneUnitInfo = new HashMap<String, Object>(3);
				oneUnitInfo.put("precision", fprecision);
				oneUnitInfo.put("id", fid);
				oneUnitInfo.put("precisiontype", fprecisiontype);
				unitInfoMap.put(fid, oneUnitInfo);
			}
		} finally {
			if (unitDataSet != null) {
				unitDataSet.close();
			}
		}
		return unitInfoMap;
	}

	private Object getDesQty(BigDecimal srcQty, BigDecimal qty, BigDecimal baseQty,
			Map<String, Object> baseUnitInfo) {
		// 精度，默认10位
		int precision = baseUnitInfo.get("precision") == null ? 10 : (int) baseUnitInfo.get("precision");

		// 进位规则
		String precisionAccount = (String) baseUnitInfo.get("precisiontype");
		// 默认是四舍五入
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		// Precision type "3" rounds away from zero and "2" truncates; any other value, including
		// null, rounds half up.
		if ("3".equals(precisionAccount)) {
			roundingMode = RoundingMode.UP;
		} else if ("2".equals(precisionAccount)) {
			roundingMode = RoundingMode.DOWN;
		}
		// Scales the source quantity by the entry's baseQty/qty ratio. For example, srcQty 3,
		// baseQty 10 and qty 4 at precision 2 give 30/4 = 7.50; with type "2" and precision 0 the
		// result is 7.
		BigDecimal desQty = srcQty.multiply(baseQty).divide(qty, precision, roundingMode);
		return desQty;
	}

	private Object[] getParamArray(Row row, String fieldKeys) {
		Object[] param = new Object[2];
		// Same-unit rows write the source value unchanged; a null read becomes 0.
		param[0] = row.getBigDecimal(fieldKeys) == null ? BigDecimal.ZERO : row.getBigDecimal(fieldKeys);
		param[1] = row.getLong("FENTRYID");
		return param;
	}

	private String getQueryEntryInfoSql(List<Long> oneBatch, String srcField) {
		if (oneBatch == null || oneBatch.isEmpty()) {
			return null;
		}
		// List.toString gives, for example, "[101, 102]", which is stripped to "101, 102" for use
		// as an IN list in the template.
		String entryIds = StringUtils.strip(oneBatch.toString(), "[]");
		// Placeholders are replaced in a new string; noBaseQtySql itself is not changed here.
		String queryBillEntryInfoSql = noBaseQtySql.replace(ENTRYIDS_KEY, entryIds);
		queryBillEntryInfoSql = queryBillEntryInfoSql.replace(SRCFIELD_KEY, srcField);
		return queryBillEntryInfoSql;
	}

	private List<Long> getUpdateEntryIds(String queryEntryIdSql) {
		DataSet entryIdDataSet = DB.queryDataSet(this.getClass().getName(), SCMROUTE, queryEntryIdSql);
		List<Long> entryIdList = new ArrayList<Long>(1000);
		try {
			for (Row row : entryIdDataSet) {
				entryIdList.add(row.getLong("FENTRYID"));
			}
		} finally {
			if (entryIdDataSet != null) {
				entryIdDataSet.close();
			}
		}
		return entryIdList;
	}

	/**
	 * 每批次10000，分批次
	 */
	private List<List<Long>> splitList(List<Long> list) {
		List<List<Long>> result = new ArrayList<List<Long>>(10);
		if (list == null || list.size() == 0) {
			return result;
		}
		int size = list.size();
		// 根据余数给商加1
		int count = (size + BATCHSIZE - 1) / BATCHSIZE;

		for (int i = 0; i < count; i++) {
			// Each batch is a subList view of the input, for example [0,10000), [10000,20000) and
			// [20000,25000); the last end is capped at size.
			List<Long> subList = (list.subList(i * BATCHSIZE, ((i + 1) * BATCHSIZE > size ? size : BATCHSIZE * (i + 1))));
			result.add(subList);
		}
		return result;
	}

	/**
	 * Holds the values captured for an entry whose unit differs from its base unit. getCalQtyParam
	 * later converts them using baseUnitId and the three quantities.
	 */
	static class CalQtyInfo {
		private Long unitId;
		private Long baseUnitId;
		private BigDecimal srcQty;
		private BigDecimal qty;
		private BigDecimal baseQty;

		public CalQtyInfo(Long unitId, Long baseUnitId, BigDecimal srcQty, BigDecimal qty, BigDecimal baseQty) {
			this.unitId = unitId;
			this.baseUnitId = baseUnitId;
			this.srcQty = srcQty;
			this.qty = qty;
			this.baseQty = baseQty;
		}

		public BigDecimal getQty() {
			return qty;
		}

		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}

		public BigDecimal getBaseQty() {
			return baseQty;
		}

		public void setBaseQty(BigDecimal baseQty) {
			this.baseQty = baseQty;
		}

		public Long getUnitId() {
			return unitId;
		}

		public void setUnitId(Long unitId) {
			this.unitId = unitId;
		}

		public Long getBaseUnitId() {
			return baseUnitId;
		}

		public void setBaseUnitId(Long baseUnitId) {
			this.baseUnitId = baseUnitId;
		}

		public BigDecimal getSrcQty() {
			return srcQty;
		}

		public void setSrcQty(BigDecimal srcQty) {
			this.srcQty = srcQty;
		}

		@Override
		public String toString() {
			return "CalQtyInfo{" + "unitId=" + unitId + ", baseUnitId=" + baseUnitId + ", srcQty=" + srcQty + ", qty="
					+ qty + ", baseQty=" + baseQty + '}';
		}
	}

}
