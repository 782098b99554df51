/*
 * Back-fills purchase source list entries of type 'A' in two passes. The first copies each
 * material's base unit into entries whose FBASEUNITID is 0. The second derives the packing base
 * quantity and any missing maximum and minimum base quantities from the purchase-unit quantities.
 * Each pass reads the affected entry ids once, splits them into batches of BATCHSIZE, and handles
 * each batch with a query, an in-memory calculation and one batched UPDATE, stopping at the first
 * failed batch. Conversion ratios come from the entry's own max or min quantity pair, then a
 * per-instance cache, then the material's multi-unit rows, and last the common conversion table,
 * searched directly, reversed or through chains.
 */
package kd.scmc.pm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 历史货源清单，基本单位为空&包装批量数量为空的升级服务
 */
public class SourceListUpgradeBaseUnitAndBaseQtyService implements IUpgradeService {
	private static final Log log = LogFactory.getLog(SourceListUpgradeBaseUnitAndBaseQtyService.class);
	/** 一次处理单据数量 */
	private static final int BATCHSIZE = 2000;
	// 路由
	private static final DBRoute SCMROUTE = new DBRoute("scm");
	/**
	 * Material, measure unit and conversion tables are read through the sys route; source list
	 * entries are read and updated through the scm route.
	 */
	private static final DBRoute SYSROUTE = new DBRoute("sys");
	/**
	 * Placeholder that getQueryEntryInfoSql replaces with a comma-separated id list. It matches
	 * the token in the entry SQL and in queryMaterialMasterIdBaseUnitSql, where the ids filled in
	 * are material ids.
	 */
	private static final String ENTRYIDS_KEY = "ENTRYIDLIST_KEY";
	/**
	 * Upper bound with 13 integer and 10 decimal digits. Batch quantities above it are skipped,
	 * and converted quantities above it are logged and replaced by zero in getDesQty.
	 */
	private static final BigDecimal MAXBIGDECIMAL = new BigDecimal("9999999999999.9999999999");

	/**
	 * Conversion found for a material and purchase unit, keyed by getCacheKey as
	 * materialId_unitId. It lives as long as the instance, so later batches reuse it before
	 * querying.
	 */
	private Map<String, UnitConvertInfo> cacheMaterialConvertRate = new HashMap<>(10);

	/**
	 * Maps a unit id to its precision, id and precisiontype. getDesQty uses it to pick scale and
	 * rounding, and a missing entry makes a conversion return zero.
	 */
	private Map<Long, Map<String, Object>> unitInfoMap = new HashMap<>(10);

	/**
	 * Common conversion rows, loaded lazily on first need in convertQtyByUnitRate and then reused
	 * for every later batch.
	 */
	private List<UnitConvertInfo> commonUnitConvertInfoList = null;

	protected String noBaseQtySql = "SELECT FENTRYID,FMATERIALMASTERID,FUNITID,FBASEUNITID,FMAXBILLQTY,FMAXBILLBASEQTY,FMINBILLQTY,FMINBILLBASEQTY,FPACKAGEBATCHQTY FROM T_PM_SOURCELISTENTRY WHERE FENTRYID IN ( ENTRYIDLIST_KEY ) ";
	/**
	 * Placeholder order is packing qty, packing base qty, max base qty, min base qty, entry id.
	 * getParamArray and both getParamResult overloads build arrays in exactly this order.
	 */
	protected String updateQtySql = "UPDATE T_PM_SOURCELISTENTRY SET FPACKINGQTY = ? , FPACKINGBASEQTY = ? ,FMAXBILLBASEQTY = ? ,FMINBILLBASEQTY = ?  WHERE FENTRYID = ?";
	/**
	 * Picks entries needing quantity back-fill: both packing quantities zero while a batch
	 * quantity exists, or a max or min purchase quantity present without its base quantity.
	 */
	protected String queryEntryIdSql = "SELECT FENTRYID FROM T_PM_SOURCELISTENTRY  WHERE  FTYPE = 'A' AND ((FPACKINGBASEQTY = 0  AND FPACKINGQTY = 0 AND FPACKAGEBATCHQTY <> 0 ) OR (FMAXBILLQTY <> 0 AND FMAXBILLBASEQTY = 0 ) OR (FMINBILLQTY <> 0 AND FMINBILLBASEQTY = 0 ))";

	/**
	 * Only conversion type '1' rows are read, both here and in the common conversion query below.
	 */
	String queryMatUnitSql = "SELECT FMATERIALID,FMEASUREUNITID,FNUMERATOR,FDENOMINATOR,FCONVERTTYPE FROM T_BD_MULTIMEASUREUNIT WHERE FCONVERTTYPE = '1' AND FMATERIALID IN ( FMATERIALMASTERID_KEY )";

	String queryCommonUnitSql = "SELECT FSRCMUID,FDESMUID,FDENOMINATOR,FNUMERATOR,FCONVERTTYPE FROM T_BD_MEASUREUNITCONV WHERE FCONVERTTYPE = '1' ";

	protected String queryMaterialMasterIdSql = "SELECT FENTRYID,FMATERIALMASTERID FROM T_PM_SOURCELISTENTRY WHERE FENTRYID IN ( ENTRYIDLIST_KEY ) ";

	protected String updateBaseUnitSql = "UPDATE T_PM_SOURCELISTENTRY SET FBASEUNITID = ?   WHERE FENTRYID = ?";

	/**
	 * Entries that have a material but a zero base unit; the base-unit pass fills these from
	 * T_BD_Material.
	 */
	protected String queryNoBaseUnitEntryIdSql = "SELECT FENTRYID FROM T_PM_SOURCELISTENTRY  WHERE  FTYPE = 'A' AND FMATERIALMASTERID <> 0 AND FBASEUNITID = 0 ";

	protected String queryMaterialMasterIdBaseUnitSql = "SELECT FBaseUnit,FID  FROM T_BD_Material  WHERE FID IN ( ENTRYIDLIST_KEY )";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		log.info("货源清单包装批量数据升级服务开始");
		UpgradeResult result = new UpgradeResult();
		// doUpgrade fills in the same result object that is returned here, so what the caller sees
		// in it depends on when ThreadPools.executeOnce runs the task.
		ThreadPools.executeOnce(this.getClass().getName(), () -> doUpgrade(result));
		return result;
	}

	private UpgradeResult doUpgrade(UpgradeResult result) {
		// 先更新基本单位数据
		updateBaseUnit(result);
		// 更新包装数量
		updateQty(result);
		return result;
	}

	/**
	 * 更新包装基本数量及最大、最小采购基本数量
	 */
	private UpgradeResult updateQty(UpgradeResult result) {
		// 查询单位的精度信息
		unitInfoMap = getUsedUnitInfoMap();
		// 执行批量刷新
		List<Long> entryIdList = getUpdateEntryIds(queryEntryIdSql);
		// Unit precision is loaded before any batch because getCalQtyParam drops entries whose
		// base unit has no precision entry.
		if (entryIdList.isEmpty()) {
			return result;
		}
		// Batches are consecutive sublists of at most BATCHSIZE ids; see splitList for a worked
		// split.
		List<List<Long>> batchs = splitList(entryIdList);
		entryIdList = null;
		Iterator<List<Long>> iterator = batchs.iterator();
		while (iterator.hasNext()) {
			List<Long> oneBatch = iterator.next();
			// Each batch writes through its own updateDB call. Batches finished before a failure
			// stay written, and the loop stops at the first failed one.
			result = excuteOneBatchQty(oneBatch, result);

			if (!result.isSuccess()) {
				break;
			}
			// Dropping a handled batch lets its id list be collected while later batches run.
			iterator.remove();
		}
		return result;
	}

	/**
	 * 更新基本单位，使用物料的基本单位
	 */
	private UpgradeResult updateBaseUnit(UpgradeResult result) {
		// 执行批量刷新
		List<Long> entryIdList = getUpdateEntryIds(queryNoBaseUnitEntryIdSql);
		if (entryIdList.isEmpty()) {
			return result;
		}
		List<List<Long>> batchs = splitList(entryIdList);
		entryIdList = null;
		Iterator<List<Long>> iterator = batchs.iterator();
		while (iterator.hasNext()) {
			List<Long> oneBatch = iterator.next();
			result = excuteOneBatchUnit(oneBatch, result);

			if (!result.isSuccess()) {
				break;
			}
			iterator.remove();
		}
		return result;
	}

	/**
	 * Fills base units for one batch. It reads each entry's material, looks up the materials' base
	 * units, and writes (base unit, entry id) pairs with updateBaseUnitSql. A query failure marks
	 * the incoming result failed and returns it. Otherwise it returns the result of updateDB, or
	 * the incoming result when nothing needs writing.
	 */
	private UpgradeResult excuteOneBatchUnit(List<Long> oneBatch, UpgradeResult result) {
		if (oneBatch == null || oneBatch.isEmpty()) {
			return result;
		}
		String queryEntryInfoSql = getQueryEntryInfoSql(queryMaterialMasterIdSql, oneBatch, ENTRYIDS_KEY);
		if (queryEntryInfoSql == null) {
			return result;
		}
		oneBatch = null;

		List<Object[]> sqlParam = new ArrayList<>(10);
		Set<Long> materialMasterIdSet = new HashSet<>(16);
		Map<Long, Long> entryIdAndMaterialMasterIdMap = new HashMap<>(16);
		DataSet rows = null;
		try {
			// 查询分录对应的物料
			rows = DB.queryDataSet(this.getClass().getName(), SCMROUTE, queryEntryInfoSql);
			for (Row row : rows) {
				Long materialMasterId = row.getLong("FMATERIALMASTERID");
				Long fentryid = row.getLong("FENTRYID");
				// Entries with no material, or material 0, are left out and never updated.
				if ((materialMasterId != null && !Objects.equals(materialMasterId, 0L))) {
					materialMasterIdSet.add(materialMasterId);
					entryIdAndMaterialMasterIdMap.put(fentryid, materialMasterId);
				}
			}
		} catch (Throwable ex) {
			String errorInfo = "database execution failed,errorInfo" + ex.getMessage();
			log.error("货源清单包装批量数据升级服务执行失败。", ex);
			result.setErrorInfo(errorInfo);
			result.setLog(errorInfo);
			result.setSuccess(false);
			return result;
		} finally {
			if (rows != null) {
				rows.close();
			}
		}

		if (!materialMasterIdSet.isEmpty() && !entryIdAndMaterialMasterIdMap.isEmpty()) {
			try {
				sqlParam.addAll(getMatBaseUnitParam(materialMasterIdSet, entryIdAndMaterialMasterIdMap));
			} catch (RuntimeException ex) {
				String errorInfo = "database execution failed,errorInfo" + ex.getMessage();
				result.setErrorInfo(errorInfo);
				result.setLog(errorInfo);
				result.setSuccess(false);
				return result;
			}
		}

		if (sqlParam == null || sqlParam.isEmpty()) {
			return result;
		}
		return updateDB(sqlParam, updateBaseUnitSql);
	}

	/**
	 * Builds update parameters for the base-unit pass. One query loads FBaseUnit for all materials
	 * of the batch, then each entry gets its material's base unit. Entries whose material has no
	 * row, or a base unit of 0, get no parameter, so their FBASEUNITID stays 0. Example: entry 7
	 * with material 50, where material 50 has base unit 3, yields {3, 7}.
	 */
	private List<Object[]> getMatBaseUnitParam(Set<Long> materialMasterIdSet,
			Map<Long, Long> entryIdAndMaterialMasterIdMap) {
		List<Object[]> sqlParam = new ArrayList<>(10);
		DataSet rows = null;
		String queryBaseUnitSql = getQueryEntryInfoSql(queryMaterialMasterIdBaseUnitSql,
				new ArrayList<>(materialMasterIdSet), ENTRYIDS_KEY);
		Map<Long, Long> materialMasterIdAndBaseUnitMap = new HashMap<>(10);

		try {
			// 查询物料的基本单位
			rows = DB.queryDataSet(this.getClass().getName(), SYSROUTE, queryBaseUnitSql);
			for (Row row : rows) {
				Long materialMasterId = row.getLong("FID");
				Long fBaseUnit = row.getLong("FBaseUnit");
				if ((materialMasterId != null && !Objects.equals(materialMasterId, 0L))) {
					materialMasterIdAndBaseUnitMap.put(materialMasterId, fBaseUnit);
				}
			}
		} catch (Throwable ex) {
			log.error("货源清单基本单位数据升级服务执行失败。", ex);
			throw new RuntimeException(ex);
		} finally {
			if (rows != null) {
				rows.close();
			}
		}

		if (materialMasterIdAndBaseUnitMap.isEmpty()) {
			return sqlParam;
		}

		for (Map.Entry<Long, Long> entry : entryIdAndMaterialMasterIdMap.entrySet()) {
			Long entryId = entry.getKey();
			Long masterId = entry.getValue();
			if (entryId == null || masterId == null)
				continue;
			Long baseUnitId = materialMasterIdAndBaseUnitMap.get(masterId);
			if (baseUnitId == null || Long.compare(baseUnitId, 0L) == 0)
				continue;

			// Order matches updateBaseUnitSql: base unit first, entry id second.
			Object[] param = new Object[2];
			param[0] = baseUnitId;
			param[1] = entryId;
			sqlParam.add(param);
		}

		return sqlParam;
	}

	/**
	 * Computes quantity updates for one batch. Rows with a missing or zero unit, base unit or
	 * material, or a batch quantity above MAXBIGDECIMAL, are skipped. When the purchase unit
	 * equals the base unit, quantities are copied as they are. Other rows are gathered and
	 * converted in getCalQtyParam, and all results go out in a single updateQtySql batch.
	 */
	private UpgradeResult excuteOneBatchQty(List<Long> oneBatch, UpgradeResult result) {
		if (oneBatch == null || oneBatch.isEmpty()) {
			return result;
		}
		String queryEntryInfoSql = getQueryEntryInfoSql(noBaseQtySql, oneBatch, ENTRYIDS_KEY);
		if (queryEntryInfoSql == null) {
			return result;
		}
		oneBatch = null;
		List<Object[]> sqlParam = new ArrayList<>(10);
		Map<Long, CalPackingBaseQtyInfo> calQtyInfoMap = new HashMap<>(16);
		DataSet rows = null;
		try {
			// 查询分录的单位及数量
			rows = DB.queryDataSet(this.getClass().getName(), SCMROUTE, queryEntryInfoSql);
			for (Row row : rows) {
				Long baseunitId = row.getLong("FBASEUNITID");
				Long unitId = row.getLong("FUNITID");
				Long materialMasterId = row.getLong("FMATERIALMASTERID");
				Long fentryid = row.getLong("FENTRYID");

				BigDecimal maxBaseQty = row.getBigDecimal("FMAXBILLBASEQTY");
				BigDecimal maxQty = row.getBigDecimal("FMAXBILLQTY");
				BigDecimal minBaseQty = row.getBigDecimal("FMINBILLBASEQTY");
				BigDecimal minQty = row.getBigDecimal("FMINBILLQTY");

				BigDecimal packageBatchqty = row.getBigDecimal("FPACKAGEBATCHQTY");
				if (baseunitId == null || unitId == null || materialMasterId == null || packageBatchqty == null
						|| Objects.equals(baseunitId, 0L) || Objects.equals(unitId, 0L)
						|| Objects.equals(materialMasterId, 0L) || packageBatchqty.compareTo(MAXBIGDECIMAL) > 0) {
					continue;
				}
				// 基本单位与采购单位相同，则以批量数量作为基本单位数量
				if (Objects.equals(baseunitId, unitId)) {
					// Same unit means a ratio of 1. The packing base qty equals the batch qty, and
					// the max and min purchase quantities are written as the base quantities; for
					// example, max 10 gives max base 10.
					sqlParam.add(getParamArray(fentryid, packageBatchqty, packageBatchqty, maxQty, minQty));
					continue;
				}
				// 需按换算率计算基本单位数量
				calQtyInfoMap.put(fentryid, new CalPackingBaseQtyInfo(unitId, baseunitId, materialMasterId,
						packageBatchqty, minQty, minBaseQty, maxQty, maxBaseQty));
			}
		} catch (Throwable ex) {
			String errorInfo = "database execution failed,errorInfo" + ex.getMessage();
			log.error("货源清单包装批量数据升级服务执行失败。", ex);
			result.setErrorInfo(errorInfo);
			result.setLog(errorInfo);
			result.setSuccess(false);
			return result;
		} finally {
			if (rows != null) {
				rows.close();
			}
		}

		if (!calQtyInfoMap.isEmpty()) {
			sqlParam.addAll(getCalQtyParam(calQtyInfoMap));
		}

		calQtyInfoMap = null;

		if (sqlParam == null || sqlParam.isEmpty()) {
			return result;
		}
		// 批量更新数据
		return updateDB(sqlParam, updateQtySql);
	}

	/**
	 * Writes all parameter arrays with one batch statement inside a TX.required transaction. On
	 * any failure it marks the transaction for rollback and returns a new result with success
	 * false and the error message. The caller's result object is not used, and a freshly created
	 * result is returned on success too.
	 */
	private UpgradeResult updateDB(List<Object[]> sqlParam, String updateSql) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle tx = TX.required(this.getClass().getName())) {
			try {
				DB.executeBatch(SCMROUTE, updateSql, sqlParam);
				sqlParam = null;
				tx.commit();
			} catch (Throwable e) {
				tx.markRollback();
				log.error("货源清单升级执行失败。" + updateSql, e);
				result.setSuccess(false);
				String errorInfo = "database execution failed,errorInfo" + e.getMessage();
				result.setErrorInfo(errorInfo);
				result.setLog(errorInfo);
				return result;
			}
		}

		return result;
	}

	// 通过基本单位信息，计算对应数值
	private List<Object[]> getCalQtyParam(Map<Long, CalPackingBaseQtyInfo> calQtyInfoMap) {
		// Derives a ratio for each entry whose units differ. Entries are dropped when their base
		// unit has no precision info, or when their batch, min and max quantities are all zero. If
		// the entry already has a non-zero max qty and max base qty, their quotient is the ratio;
		// failing that the min pair is used; otherwise the entry goes to convertQtyByUnitRate.
		// Example: max qty 10 and max base qty 120 with batch qty 5 give a packing base qty of 5 ×
		// 120 / 10 = 60.
		List<Object[]> paramList = new ArrayList<>(10);
		Map<Long, CalPackingBaseQtyInfo> unitConvertMap = new HashMap<>(10);
		for (Map.Entry<Long, CalPackingBaseQtyInfo> entry : calQtyInfoMap.entrySet()) {
			Long entryId = entry.getKey();
			CalPackingBaseQtyInfo info = entry.getValue();
			Long baseUnitId = info.getBaseUnitId();
			BigDecimal packingQtyLong = info.getPackingQtyInt();
			BigDecimal maxOrderQty = info.getMaxOrderQty();
			BigDecimal maxOrderBaseQty = info.getMaxOrderBaseQty();
			BigDecimal minOrderQty = info.getMinOrderQty();
			BigDecimal minOrderBaseQty = info.getMinOrderBaseQty();
			Map<String, Object> baseUnitInfo = unitInfoMap.get(baseUnitId);
			if (baseUnitInfo == null) {
				continue;
			}

			if ((packingQtyLong == null || BigDecimal.ZERO.compareTo(packingQtyLong) == 0)
					&& (minOrderQty == null || BigDecimal.ZERO.compareTo(minOrderQty) == 0)
					&& (maxOrderQty == null || BigDecimal.ZERO.compareTo(maxOrderQty) == 0)) {
				continue;
			}
			BigDecimal calSrcQty = BigDecimal.ZERO;
			BigDecimal calSrcBaseQty = BigDecimal.ZERO;
			// 优先用最大采购数量计算
			if (maxOrderQty == null || maxOrderBaseQty == null || maxOrderBaseQty.compareTo(BigDecimal.ZERO) == 0
					|| maxOrderQty.compareTo(BigDecimal.ZERO) == 0) {
				if (minOrderQty == null || minOrderBaseQty == null || minOrderBaseQty.compareTo(BigDecimal.ZERO) == 0
						|| minOrderQty.compareTo(BigDecimal.ZERO) == 0) {
					unitConvertMap.put(entryId, entry.getValue());
					continue;
				} else {
					// 最大采购数量不可用就用最小采购数量
					calSrcQty = minOrderQty;
					calSrcBaseQty = minOrderBaseQty;
				}
			} else {
				calSrcQty = maxOrderQty;
				calSrcBaseQty = maxOrderBaseQty;
			}

			if (calSrcQty.compareTo(BigDecimal.ZERO) == 0 || calSrcBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// calSrcQty is passed as the denominator and calSrcBaseQty as the numerator, so
			// quantities are scaled by base qty per purchase qty.
			paramList.add(getParamResult(entryId, info, baseUnitInfo, calSrcQty, calSrcBaseQty));
		}
		if (!unitConvertMap.isEmpty()) {
			paramList.addAll(convertQtyByUnitRate(unitConvertMap));
		}
		return paramList;
	}

	/**
	 * Applies one ratio to an entry. The packing base qty is always recomputed from the batch qty.
	 * The max and min base quantities are recomputed only when the purchase quantity is non-zero
	 * and its base quantity is zero; otherwise they are kept as read. A null baseUnitInfo makes
	 * getDesQty return zero.
	 */
	private Object[] getParamResult(Long entryId, CalPackingBaseQtyInfo info, Map<String, Object> baseUnitInfo,
			BigDecimal denominator, BigDecimal numerator) {
		BigDecimal maxOrderQty = info.getMaxOrderQty();
		BigDecimal maxOrderBaseQty = info.getMaxOrderBaseQty();
		BigDecimal minOrderQty = info.getMinOrderQty();
		BigDecimal minOrderBaseQty = info.getMinOrderBaseQty();
		BigDecimal packingQtyInt = info.getPackingQtyInt();
		// 计算基本包装数量
		BigDecimal packingBaseQty = getDesQty(info.getPackingQtyInt(), numerator, denominator, baseUnitInfo);

		// 更新最大采购基本包装数量
		if (maxOrderQty != null && maxOrderBaseQty != null && maxOrderQty.compareTo(BigDecimal.ZERO) != 0
				&& maxOrderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			maxOrderBaseQty = getDesQty(maxOrderQty, numerator, denominator, baseUnitInfo);
		}

		// 更新最小采购基本包装数量
		if (minOrderQty != null && minOrderBaseQty != null && minOrderQty.compareTo(BigDecimal.ZERO) != 0
				&& minOrderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
			minOrderBaseQty = getDesQty(minOrderQty, numerator, denominator, baseUnitInfo);
		}
		return getParamArray(entryId, packingQtyInt, packingBaseQty, maxOrderBaseQty, minOrderBaseQty);
	}

	/**
	 * Resolves ratios in three tiers, each removing the entries it settles. The tiers are the
	 * instance cache keyed by material and purchase unit, then the material's own multi-unit rows,
	 * then the common conversion table. Entries with a blank cache key stay in the map and reach
	 * the later tiers. Entries still unresolved after the last tier produce no parameters and keep
	 * their stored quantities.
	 */
	private List<Object[]> convertQtyByUnitRate(Map<Long, CalPackingBaseQtyInfo> unitConvertMap) {
		List<Object[]> paramList = new ArrayList<>(10);
		Iterator<Entry<Long, CalPackingBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, CalPackingBaseQtyInfo> entry = iterator.next();
			CalPackingBaseQtyInfo calPackingBaseQtyInfo = entry.getValue();
			if (calPackingBaseQtyInfo == null) {
				continue;
			}
			String cacheKey = getCacheKey(calPackingBaseQtyInfo);
			if (StringUtils.isBlank(cacheKey)) {
				continue;
			}
			UnitConvertInfo unitConvertInfo = cacheMaterialConvertRate.get(cacheKey);
			if (unitConvertInfo != null) {
				Long denominator = unitConvertInfo.getDenominator();
				Long numerator = unitConvertInfo.getNumerator();
				Map<String, Object> unitMap = unitInfoMap.get(calPackingBaseQtyInfo.getBaseUnitId());
				// Quantities become qty × numerator / denominator of the cached conversion, which
				// is stored in the purchase-unit-to-base-unit direction.
				paramList.add(getParamResult(entry.getKey(), calPackingBaseQtyInfo, unitMap,
						new BigDecimal(denominator), new BigDecimal(numerator)));
				// Removing resolved entries keeps them out of the table lookups below.
				iterator.remove();
			}
		}

		if (unitConvertMap.isEmpty()) {
			return paramList;
		}

		Map<Long, List<UnitConvertInfo>> materialUnitMap = queryMaterialUnit(unitConvertMap);
		if (!materialUnitMap.isEmpty()) {
			paramList.addAll(calBaseQtyByMatUnitInfo(unitConvertMap, materialUnitMap));
		}

		if (unitConvertMap.isEmpty()) {
			return paramList;
		}
		// The common table is read once per instance and reused for all later batches.
		if (commonUnitConvertInfoList == null) {
			commonUnitConvertInfoList = queryCommonUnitConvertInfos();
		}

		paramList.addAll(calBaseQtyByMatAndCommonUnitInfo(unitConvertMap, materialUnitMap, commonUnitConvertInfoList));
		return paramList;
	}

	/**
	 * Last tier, for entries the material rows did not settle. It first searches the common list
	 * for purchase unit to base unit, directly, reversed or through a chain. If that fails, it
	 * searches the material rows plus the common rows, each also added reversed, and caches a hit
	 * under the entry's key. Only the second search writes to the cache, and entries with no match
	 * get no parameter.
	 */
	private List<Object[]> calBaseQtyByMatAndCommonUnitInfo(Map<Long, CalPackingBaseQtyInfo> unitConvertMap,
			Map<Long, List<UnitConvertInfo>> materialUnitMap, List<UnitConvertInfo> commonUnitConvertInfoList) {
		List<Object[]> paramList = new ArrayList<>(10);
		Iterator<Entry<Long, CalPackingBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, CalPackingBaseQtyInfo> next = iterator.next();
			CalPackingBaseQtyInfo calInfo = next.getValue();
			String cacheKey = getCacheKey(calInfo);
			Long baseUnitId = calInfo.getBaseUnitId();
			Long unitId = calInfo.getUnitId();
			Map<String, Object> baseUnitInfo = unitInfoMap.get(baseUnitId);
			// 取对应的物料的换算
			Long materialMasterId = calInfo.getMaterialMasterId();
			// 查在公共单位换算
			UnitConvertInfo unitConvertInfo = getMatchUnitInfo(unitId, baseUnitId, commonUnitConvertInfoList);

			if (unitConvertInfo == null) {
				// A copy is built because combindResultList appends to the list it is given; the
				// grouped material list and commonUnitConvertInfoList stay unchanged.
				List<UnitConvertInfo> unitConvertInfos = materialUnitMap.get(materialMasterId) == null ? new ArrayList<>(
						10 )
						: new ArrayList<>(materialUnitMap.get(materialMasterId));

				unitConvertInfos.addAll(commonUnitConvertInfoList);

				unitConvertInfos = combindResultList(unitConvertInfos);

				unitConvertInfo = getMatchUnitInfo(unitId, baseUnitId, unitConvertInfos);
				if (unitConvertInfo != null) {
					cacheMaterialConvertRate.put(cacheKey, unitConvertInfo);
				}
			}

			if (unitConvertInfo != null) {
				paramList.add(getParamResult(next.getKey(), calInfo, baseUnitInfo,
						new BigDecimal(unitConvertInfo.getDenominator()),
						new BigDecimal(unitConvertInfo.getNumerator())));
			}
		}

		return paramList;
	}

	/**
	 * Appends the reverse of each conversion: source and destination swapped, and numerator and
	 * denominator swapped, since the constructor takes numerator before denominator. Example: A to
	 * B as 12/1 gains B to A as 1/12. The given list itself grows and is returned; null or empty
	 * lists come back unchanged.
	 */
	private List<UnitConvertInfo> combindResultList(List<UnitConvertInfo> unitConvertInfos) {
		if ((null != unitConvertInfos) && !unitConvertInfos.isEmpty()) {
			List<UnitConvertInfo> mirroList = new ArrayList<>(unitConvertInfos.size());
			for (UnitConvertInfo convertInfo : unitConvertInfos) {
				UnitConvertInfo info = new UnitConvertInfo(convertInfo.getDesUnitId(), convertInfo.getSrcUnitId(),
						convertInfo.getDenominator(), convertInfo.getNumerator(), convertInfo.getConvertTYpe());
				mirroList.add(info);
			}
			unitConvertInfos.addAll(mirroList);
			return unitConvertInfos;
		}
		return unitConvertInfos;
	}


	/**
	 * Finds the ratio from srcUnitId to tarUnitId. A row in that direction is returned as is; a
	 * row in the opposite direction is returned with numerator and denominator swapped. Otherwise
	 * indirectConv walks chains starting at srcUnitId. Rows with null unit ids are ignored, and
	 * the first matching row in list order wins.
	 */
	private UnitConvertInfo getMatchUnitInfo(Long srcUnitId, Long tarUnitId, List<UnitConvertInfo> unitInfoList) {
		if ((unitInfoList == null) || unitInfoList.isEmpty())
			return null;

		UnitConvertInfo result = null;
		for (UnitConvertInfo unitInfo : unitInfoList) {
			Long sUnitId = unitInfo.getSrcUnitId();
			Long desUnitId = unitInfo.getDesUnitId();
			if ((sUnitId == null) || (desUnitId == null) || srcUnitId == null || tarUnitId == null) {
				continue;
			}

			if ((srcUnitId.compareTo(sUnitId) == 0) && (desUnitId.compareTo(tarUnitId) == 0)) {
				result = unitInfo;
				break;
			}

			if ((sUnitId.compareTo(tarUnitId) == 0) && (desUnitId.compareTo(srcUnitId) == 0)) {
				result = new UnitConvertInfo(unitInfo.getDenominator(), unitInfo.getNumerator());
				break;
			}
		}

		// Chain fallback. Example: rows A to B as 12/1 and B to C as 10/1 yield A to C as 120/1,
		// stored under the key "A-C" built from the two ids.
		if (result == null) {
			Long old_numerator = 1L;
			Long old_denominator = 1L;
			Long old_convertType = 1L;
			Map<String, Long[]> allConv = new HashMap<>();
			allConv = indirectConv(srcUnitId, unitInfoList, old_numerator, old_denominator, old_convertType, allConv,
					srcUnitId);
			if (allConv != null) {
				Long[] conv = allConv.get(srcUnitId + "-" + tarUnitId);
				if (null != conv) {
					result = new UnitConvertInfo(conv[0], conv[1]);
				}
			}
		}

		return result;
	}

	/**
	 * Depth-first walk from srcmuid along rows whose source matches it. It multiplies numerators
	 * and denominators along the path and records each reachable destination under initSrcId-desId
	 * as {numerator, denominator, type}. A destination already recorded is not expanded again,
	 * which ends the walk on cycles and keeps the first path found. Rows are followed only in
	 * their stored direction.
	 */
	private Map<String, Long[]> indirectConv(Long srcmuid, List<UnitConvertInfo> unitInfoList, Long old_numerator,
			Long old_denominator, Long oLdConvertType, Map<String, Long[]> allConv, Long initSrcId) {
		Long[] conv = null;
		for (UnitConvertInfo info : unitInfoList) {
			Long srcId = info.getSrcUnitId();
			Long desId = info.getDesUnitId();
			if ((srcmuid != null) && (srcId != null)) {
				if (srcmuid.equals(srcId) && !allConv.containsKey(initSrcId + "-" + desId)) {
					Long numerator = info.getNumerator();
					Long denominator = info.getDenominator();
					numerator = old_numerator * numerator;
					denominator = old_denominator * denominator;
					Long convertTYpe = Long.parseLong(info.getConvertTYpe());
					conv = new Long[3];
					conv[0] = numerator;
					conv[1] = denominator;
					conv[2] = convertTYpe;
					allConv.put(initSrcId + "-" + desId, conv);
					indirectConv(desId, unitInfoList, numerator, denominator, convertTYpe, allConv, initSrcId);
				}
			}
		}
		return allConv;
	}

	/**
	 * Loads every conversion type '1' row of the common conversion table as a
	 * source-unit-to-destination-unit conversion.
	 */
	private List<UnitConvertInfo> queryCommonUnitConvertInfos() {
		List<UnitConvertInfo> infoList = new ArrayList<>(10);
		try (DataSet rows = DB.queryDataSet(this.getClass().getName(), SYSROUTE, queryCommonUnitSql);) {
			for (Row row : rows) {
				Long srcmuid = row.getLong("FSRCMUID");
				Long desmuid = row.getLong("FDESMUID");
				Long numerator = row.getLong("FNUMERATOR");
				Long denominator = row.getLong("FDENOMINATOR");
				String convertType = row.getString("FCONVERTTYPE");

				UnitConvertInfo info = new UnitConvertInfo(srcmuid, desmuid, numerator, denominator, convertType);
				infoList.add(info);
			}
		}
		return infoList;
	}

	/**
	 * Second tier: applies a material multi-unit row whose measure unit equals the entry's
	 * purchase unit; queryMaterialUnit already set that row's target to the base unit. The first
	 * matching row is applied to the batch, max and min quantities, and the entry is removed from
	 * unitConvertMap, so the common-unit tier only sees the rest. Matches here are not cached.
	 */
	private List<Object[]> calBaseQtyByMatUnitInfo(Map<Long, CalPackingBaseQtyInfo> unitConvertMap,
			Map<Long, List<UnitConvertInfo>> materialUnitMap) {
		List<Object[]> paramList = new ArrayList<>(10);
		Iterator<Entry<Long, CalPackingBaseQtyInfo>> iterator = unitConvertMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, CalPackingBaseQtyInfo> entry = iterator.next();
			CalPackingBaseQtyInfo calPackingBaseQtyInfo = entry.getValue();
			if (calPackingBaseQtyInfo == null) {
				continue;
			}
			Long materialMasterId = calPackingBaseQtyInfo.getMaterialMasterId();
			List<UnitConvertInfo> unitConvertInfos = materialUnitMap.get(materialMasterId);
			if (unitConvertInfos == null || unitConvertInfos.isEmpty()) {
				continue;
			}
			Long baseUnitId = calPackingBaseQtyInfo.getBaseUnitId();
			Long unitId = calPackingBaseQtyInfo.getUnitId();

			for (UnitConvertInfo convertInfo : unitConvertInfos) {
				Long srcUnitId = convertInfo.getSrcUnitId();
				// 匹配成功，对数量按换算率进行赋值
				if (unitId != null && srcUnitId != null && unitId.equals(srcUnitId)) {
					Long denominator = convertInfo.getDenominator();
					Long numerator = convertInfo.getNumerator();

					Map<String, Object> unitMap = unitInfoMap.get(baseUnitId);
					// Base qty = qty × numerator / denominator of the matched row; for example, a
					// row of 12/1 turns a batch qty of 5 into 60.
					BigDecimal packingBaseQty = getDesQty(calPackingBaseQtyInfo.getPackingQtyInt(), numerator,
							denominator, unitMap);

					// 最小采购基本数量
					BigDecimal minOrderQty = calPackingBaseQtyInfo.getMinOrderQty();
					BigDecimal minOrderBaseQty = calPackingBaseQtyInfo.getMinOrderBaseQty();
					if (minOrderQty != null && minOrderBaseQty != null && minOrderBaseQty.compareTo(
							BigDecimal.ZERO) == 0 && minOrderQty.compareTo(BigDecimal.ZERO) != 0) {
						minOrderBaseQty = getDesQty(minOrderQty, numerator, denominator, unitMap);
					}
					// 最大采购基本数量
					BigDecimal maxOrderQty = calPackingBaseQtyInfo.getMaxOrderQty();
					BigDecimal maxOrderBaseQty = calPackingBaseQtyInfo.getMaxOrderBaseQty();
					if (maxOrderBaseQty != null && maxOrderQty != null && maxOrderBaseQty.compareTo(
							BigDecimal.ZERO) == 0 && maxOrderQty.compareTo(BigDecimal.ZERO) != 0) {
						maxOrderBaseQty = getDesQty(maxOrderQty, numerator, denominator, unitMap);
					}
					// 获取参数
					paramList.add(getParamResult(calPackingBaseQtyInfo.getPackingQtyInt(), packingBaseQty,
							maxOrderBaseQty, minOrderBaseQty, entry.getKey()));
					iterator.remove();
					break;
				}
			}
		}
		return paramList;
	}

	/**
	 * Builds the updateQtySql parameter array with the same layout as getParamArray, entry id
	 * last.
	 */
	private Object[] getParamResult(BigDecimal packingQty, BigDecimal packingBaseQty, BigDecimal maxBillBaseQty,
			BigDecimal minBillBaseQty, Long entryId) {
		Object[] param = new Object[5];
		param[0] = packingQty;
		param[1] = packingBaseQty;
		param[2] = maxBillBaseQty;
		param[3] = minBillBaseQty;
		param[4] = entryId;
		return param;
	}

	/**
	 * Loads the multi-unit rows of every material in unitConvertMap and turns each row into a
	 * conversion from its measure unit to the material's base unit as recorded on the entry. Rows
	 * are grouped by material id. When entries of one material carry different base units, the one
	 * put into the map last is used for all of them.
	 */
	private Map<Long, List<UnitConvertInfo>> queryMaterialUnit(Map<Long, CalPackingBaseQtyInfo> unitConvertMap) {
		Map<Long, List<UnitConvertInfo>> resultMap = new HashMap<>(10);
		Map<Long, Long> materialMasterIdAndBaseUntiIdMap = new HashMap<>(10);
		unitConvertMap.values().forEach(info -> {
			if (info == null) {
				return;
			}
			materialMasterIdAndBaseUntiIdMap.put(info.getMaterialMasterId(), info.getBaseUnitId());
		});
		String matUnitSql = getQueryEntryInfoSql(queryMatUnitSql,
				new ArrayList<>(materialMasterIdAndBaseUntiIdMap.keySet()), "FMATERIALMASTERID_KEY");


		try (DataSet rows = DB.queryDataSet(this.getClass().getName(), SYSROUTE, matUnitSql);) {
			for (Row row : rows) {
				Long materialMasterId = row.getLong("FMATERIALID");
				List<UnitConvertInfo> unitConvertInfos = resultMap.get(materialMasterId);
				if (unitConvertInfos == null) {
					unitConvertInfos = new ArrayList<>(10);
				}

				Long srcmuid = row.getLong("FMEASUREUNITID");
				Long baseUnitId = materialMasterIdAndBaseUntiIdMap.get(materialMasterId);
				Long numerator = row.getLong("FNUMERATOR");
				Long denominator = row.getLong("FDENOMINATOR");
				String convertType = row.getString("FCONVERTTYPE");

				UnitConvertInfo info = new UnitConvertInfo(srcmuid, baseUnitId, numerator, denominator, convertType);
				unitConvertInfos.add(info);
				resultMap.put(materialMasterId, unitConvertInfos);
			}
		}

		return resultMap;
	}

	/**
	 * Returns materialId_unitId, or an empty string when either id is null.
	 */
	private String getCacheKey(CalPackingBaseQtyInfo calPackingBaseQtyInfo) {
		String cacheKey = "";
		Long materialMasterId = calPackingBaseQtyInfo.getMaterialMasterId();
		Long unitId = calPackingBaseQtyInfo.getUnitId();

		if (materialMasterId != null && unitId != null) {
			cacheKey = (new StringBuilder(materialMasterId.toString())).append("_").append(unitId).toString();
		}
		return cacheKey;
	}

	/**
	 * Reads all measure units, not only those in use, keyed by id; callers replace unitInfoMap
	 * with the result.
	 */
	private Map<Long, Map<String, Object>> getUsedUnitInfoMap() {
		String queryUnitSql = "SELECT FID , FPRECISIONTYPE , FPRECISION FROM T_BD_MEASUREUNIT ;";
		Map<Long, Map<String, Object>> unitInfoMap = new HashMap<>(100);
		try (DataSet unitDataSet = DB.queryDataSet(this.getClass().getName(), SYSROUTE, queryUnitSql);) {
			for (Row row : unitDataSet) {
				Long fid = row.getLong("FID");
				Integer fprecision = row.getInteger("FPRECISION");
				String fprecisiontype = row.getString("FPRECISIONTYPE");
				Map<String, Object> oneUnitInfo = new HashMap<>(3);
				oneUnitInfo.put("precision", fprecision);
				oneUnitInfo.put("id", fid);
				oneUnitInfo.put("precisiontype", fprecisiontype);
				unitInfoMap.put(fid, oneUnitInfo);
			}
		}
		return unitInfoMap;
	}


	/**
	 * Computes srcQty × numerator / denominator at the base unit's precision, or 10 when none is
	 * stored. Precision type '3' rounds up, '2' rounds down, and anything else rounds half up. Any
	 * null or zero input gives zero. Example: 7 × 1 / 3 at precision 2 gives 2.33 half up, 2.34
	 * with type '3', and 2.33 with type '2'.
	 */
	private BigDecimal getDesQty(BigDecimal srcQty, BigDecimal numerator, BigDecimal denominator,
			Map<String, Object> baseUnitInfo) {
		if ((srcQty == null) || (numerator == null) || (denominator == null) || (baseUnitInfo == null)
				|| (srcQty.compareTo(BigDecimal.ZERO) == 0) || (numerator.compareTo(BigDecimal.ZERO) == 0)
				|| (denominator.compareTo(BigDecimal.ZERO) == 0)) {
			return BigDecimal.ZERO;
		} else {
			int precision =
					baseUnitInfo.get("precision") == null ? 10 : (Integer) baseUnitInfo.get("precision");
			String precisionAccount =
					baseUnitInfo.get("precisiontype") == null ? "1" : (String) baseUnitInfo.get("precisiontype");
			RoundingMode roundingMode = RoundingMode.HALF_UP;
			if ("3".equals(precisionAccount)) {
				roundingMode = RoundingMode.UP;
			} else if ("2".equals(precisionAccount)) {
				roundingMode = RoundingMode.DOWN;
			}

			BigDecimal desQty = srcQty.multiply(numerator).divide(denominator, precision, roundingMode);
			// Results above MAXBIGDECIMAL are logged and written as zero instead.
			if ((desQty != null) && (desQty.compareTo(MAXBIGDECIMAL) > 0)) {
				log.error(String.format("转换后数量超大，请修复，源数量为 %s 转换后数量为 %s 。", srcQty, desQty));
				desQty = BigDecimal.ZERO;
			}
			return desQty;
		}
	}

	/**
	 * Long overload: applies the same null and zero rule, then delegates with BigDecimal values.
	 */
	private BigDecimal getDesQty(BigDecimal srcQty, Long numerator, Long denominator,
			Map<String, Object> baseUnitInfo) {
		if ((srcQty == null) || (numerator == null) || (denominator == null) || (baseUnitInfo == null)
				|| (srcQty.compareTo(BigDecimal.ZERO) == 0) || (Long.compare(numerator, 0L) == 0)
				|| (Long.compare(denominator, 0L) == 0)) {
			return BigDecimal.ZERO;
		}
		return getDesQty(srcQty, new BigDecimal(numerator), new BigDecimal(denominator), baseUnitInfo);
	}

	/**
	 * Parameter order must follow the updateQtySql placeholders; the entry id goes last for the
	 * WHERE clause.
	 */
	private Object[] getParamArray(Long entryId, BigDecimal packageBatchQty, BigDecimal packingBaseQty,
			BigDecimal maxQty, BigDecimal minQty) {
		Object[] param = new Object[5];
		param[0] = packageBatchQty;
		param[1] = packingBaseQty;
		param[2] = maxQty;
		param[3] = minQty;
		param[4] = entryId;
		return param;
	}

	/**
	 * Fills a placeholder with a list's ids. List.toString gives "[1, 2, 3]", and stripping the
	 * brackets leaves "1, 2, 3" for the IN clause. Returns null for a null or empty list, which
	 * the batch methods treat as nothing to do.
	 */
	private String getQueryEntryInfoSql(String sql, List<Long> oneBatch, String key) {
		if (oneBatch == null || oneBatch.isEmpty()) {
			return null;
		}
		String entryIds = org.apache.commons.lang.StringUtils.strip(oneBatch.toString(), "[]");
		String queryBillEntryInfoSql = sql.replace(key, entryIds);
		return queryBillEntryInfoSql;
	}

	/**
	 * Runs the given id query on the scm route and collects every FENTRYID in result order.
	 */
	private List<Long> getUpdateEntryIds(String queryEntryIdSql) {
		List<Long> entryIdList = new ArrayList<>(1000);
		try (DataSet entryIdDataSet = DB.queryDataSet(this.getClass().getName(), SCMROUTE, queryEntryIdSql)) {
			for (Row row : entryIdDataSet) {
				entryIdList.add(row.getLong("FENTRYID"));
			}
		}
		return entryIdList;
	}

	/**
	 * Splits into consecutive views of at most BATCHSIZE ids. For 4500 ids, count = (4500 + 1999)
	 * / 2000 = 3, giving the ranges [0,2000), [2000,4000) and [4000,4500). The views share the
	 * source list, which must not be structurally changed while they are in use.
	 */
	private List<List<Long>> splitList(List<Long> list) {
		List<List<Long>> result = new ArrayList<>(10);
		if (list == null || list.size() == 0) {
			return result;
		}
		int size = list.size();
		int count = (size + BATCHSIZE - 1) / BATCHSIZE;
		for (int i = 0; i < count; i++) {
			List<Long> subList = list.subList(i * BATCHSIZE, (((i + 1) * BATCHSIZE) > size ? size : BATCHSIZE * (i + 1)));
			result.add(subList);
		}
		return result;
	}

	/**
	 * One conversion, meaning a quantity in srcUnitId times numerator over denominator gives the
	 * quantity in desUnitId. The two-argument constructor, used for reversed and chained results,
	 * leaves the unit ids and type null.
	 */
	static class UnitConvertInfo {
		Long srcUnitId;
		Long desUnitId;
		Long numerator;
		Long denominator;
		String convertTYpe;

		public UnitConvertInfo(Long numerator, Long denominator) {
			this.numerator = numerator;
			this.denominator = denominator;
		}

		public UnitConvertInfo(Long srcUnitId, Long desUnitId, Long numerator, Long denominator, String convertTYpe) {
			this.srcUnitId = srcUnitId;
			this.desUnitId = desUnitId;
			this.numerator = numerator;
			this.denominator = denominator;
			this.convertTYpe = convertTYpe;
		}

		public Long getDesUnitId() {
			return desUnitId;
		}

		public Long getSrcUnitId() {
			return srcUnitId;
		}

		public Long getNumerator() {
			return this.numerator;
		}

		public Long getDenominator() {
			return this.denominator;
		}

		public String getConvertTYpe() {
			return convertTYpe;
		}
	}

	/**
	 * Snapshot of one entry row for the conversion tiers: purchase unit, base unit, material,
	 * FPACKAGEBATCHQTY in packingQtyInt, and the stored min and max quantities with their base
	 * quantities.
	 */
	static class CalPackingBaseQtyInfo {

		private Long materialMasterId;

		private Long unitId;

		private Long baseUnitId;

		private BigDecimal packingQtyInt;

		private BigDecimal minOrderQty;

		private BigDecimal minOrderBaseQty;

		private BigDecimal maxOrderQty;

		private BigDecimal maxOrderBaseQty;

		public CalPackingBaseQtyInfo(Long unitId, Long baseUnitId, Long materialMasterId,
				BigDecimal packingQtyInt, BigDecimal minOrderQty, BigDecimal minOrderBaseQty,
				BigDecimal maxOrderQty, BigDecimal maxOrderBaseQty) {
			this.unitId = unitId;
			this.baseUnitId = baseUnitId;
			this.minOrderQty = minOrderQty;
			this.minOrderBaseQty = minOrderBaseQty;
			this.maxOrderQty = maxOrderQty;
			this.maxOrderBaseQty = maxOrderBaseQty;
			this.materialMasterId = materialMasterId;
			this.packingQtyInt = packingQtyInt;
		}

		public BigDecimal getPackingQtyInt() {
			return packingQtyInt;
		}

		public Long getUnitId() {
			return unitId;
		}

		public Long getBaseUnitId() {
			return baseUnitId;
		}

		public BigDecimal getMinOrderQty() {
			return minOrderQty;
		}

		public BigDecimal getMinOrderBaseQty() {
			return minOrderBaseQty;
		}

		public BigDecimal getMaxOrderQty() {
			return maxOrderQty;
		}

		public BigDecimal getMaxOrderBaseQty() {
			return maxOrderBaseQty;
		}

		public Long getMaterialMasterId() {
			return materialMasterId;
		}

		public void setMaterialMasterId(Long materialMasterId) {
			this.materialMasterId = materialMasterId;
		}
	}


	/**
	 * On-demand version of the quantity pass over the entries selected by queryEntryIdSql. Unlike
	 * updateQty, it processes every batch even after a failure. It returns success, set to true
	 * before any work, allcount (entries found) and updateCount (rows in batches whose update
	 * succeeded).
	 */
	public Map<String, Object> updateSourceListBaseQty() {
		Map<String, Object> result = new HashMap<>(10);
		// 执行批量刷新
		List<Long> entryIdList = getUpdateEntryIds(queryEntryIdSql);
		result.put("success", Boolean.TRUE);
		result.put("allcount", entryIdList.size());
		if (entryIdList.isEmpty()) {
			return result;
		}
		List<List<Long>> batchs = splitList(entryIdList);
		entryIdList = null;
		Iterator<List<Long>> iterator = batchs.iterator();
		int updateCount = 0;
		while (iterator.hasNext()) {
			List<Long> oneBatch = iterator.next();
			updateCount += excuteUpdateBaseQty(oneBatch);
		}
		result.put("updateCount", updateCount);
		return result;
	}

	/**
	 * Handles one batch through the source list entity query and BaseDataServiceHelper.getMUConv
	 * for material, purchase unit and base unit, instead of the tiered lookup above. Rows with no
	 * conversion or a zero numerator are skipped. Unit precision is reloaded for every batch.
	 * Returns the number of rows written, or 0 when nothing qualifies or the update fails.
	 */
	private int excuteUpdateBaseQty(List<Long> oneBatch) {

		QFilter entryIdFilter = new QFilter("entryentity.id", "in", oneBatch);
		//计算完数据封装
		List<Object[]> paramList = new ArrayList<>(10);
		//最终更新总数量
		int updateCount = 0;
		unitInfoMap = getUsedUnitInfoMap();

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_sourcelist",
				"entryentity.id entryid,entryentity.materialmasterid materialmasterid,entryentity.purchaseunit purchaseunit,"
						+ "entryentity.baseunit baseunit,entryentity.packagebatchqty packagebatchqty,"
						+ "entryentity.maxbillqty maxbillqty,entryentity.maxbillbaseqty maxbillbaseqty,"
						+ "entryentity.minbillqty minbillqty,entryentity.minbillbaseqty minbillbaseqty", new QFilter[] {entryIdFilter},
				null)) {
			for (Row row : dataSet) {
				Long materialmasterid = row.getLong("materialmasterid");
				Long baseunit = row.getLong("baseunit");
				Long unit = row.getLong("purchaseunit");
				Long entryid = row.getLong("entryid");
				BigDecimal packagebatch = row.getBigDecimal("packagebatchqty");
				BigDecimal maxOrderQty = row.getBigDecimal("maxbillqty");
				BigDecimal maxOrderBaseQty = row.getBigDecimal("maxbillbaseqty");
				BigDecimal minOrderQty = row.getBigDecimal("minbillqty");
				BigDecimal minOrderBaseQty = row.getBigDecimal("minbillbaseqty");

				if (baseunit == null || unit == null || materialmasterid == null || Objects.equals(baseunit, 0L)
						|| Objects.equals(unit, 0L) || Objects.equals(materialmasterid, 0L)
						|| packagebatch.compareTo(MAXBIGDECIMAL) > 0) {
					continue;
				}
				//单位换算信息
				DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialmasterid, unit, baseunit);
				if (null == muConv || 0L == muConv.getLong("numerator")) {
					continue;
				}
				// Conversion values are read as int; the batch, max and min quantities then follow
				// the same rules as getParamResult.
				BigDecimal numerator = BigDecimal.valueOf(muConv.getInt("numerator"));
				BigDecimal denominator = BigDecimal.valueOf(muConv.getInt("denominator"));
				Map<String, Object> unitMap = unitInfoMap.get(baseunit);
				if (unit == null) {
					continue;
				}
				// 计算基础包装数量
				BigDecimal packingBaseQty = getDesQty(packagebatch, numerator, denominator, unitMap);
				// 更新最小采购基本包装数量
				if (minOrderQty != null && minOrderBaseQty != null && minOrderBaseQty.compareTo(
						BigDecimal.ZERO) == 0 && minOrderQty.compareTo(BigDecimal.ZERO) != 0) {
					minOrderBaseQty = getDesQty(minOrderQty, numerator, denominator, unitMap);
				}
				// 更新最大采购基本包装数量
				if (maxOrderBaseQty != null && maxOrderQty != null && maxOrderBaseQty.compareTo(
						BigDecimal.ZERO) == 0 && maxOrderQty.compareTo(BigDecimal.ZERO) != 0) {
					maxOrderBaseQty = getDesQty(maxOrderQty, numerator, denominator, unitMap);
				}
				paramList.add(getParamResult(packagebatch, packingBaseQty, maxOrderBaseQty, minOrderBaseQty, entryid));
			}
			if (paramList.isEmpty()) {
				return updateCount;
			}
			//批量更新数据
			UpgradeResult upgradeResult = updateDB(paramList, updateQtySql);
			if (upgradeResult.isSuccess()) {
				updateCount = paramList.size();
			}
		}
		return updateCount;
	}

	/**
	 * Runs the base-unit pass on the calling thread and returns, as a map, the result of the last
	 * batch processed, or the result created here when there was nothing to do.
	 */
	public Map<String, Object> updateSourceListBaseUnit() {
		UpgradeResult upgradeResult = updateBaseUnit(new UpgradeResult());
		return upgradeResult.toMap();
	}
}
