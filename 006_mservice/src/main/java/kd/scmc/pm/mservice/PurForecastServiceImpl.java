/*
 * Stores MRP planning data as split-result bills and removes them again when publishing is
 * cancelled. forecastInit passes each input map through parseParams, which builds a bill head with
 * a code-rule number, a parsed start date and an org derived from the plan org, plus mrpentry rows
 * whose field names are the map keys prefixed with "mrp_"; saveEntities then saves them all in one
 * call. cancelPublish first builds a map from each requested plan row id to false. It then queries
 * this plan's split results with split status F or H and groups the returned rows by bill id. A
 * bill is deleted whole when every one of its rows matches a requested id; otherwise only the
 * matched entry rows are deleted by SQL. The returned map marks each deleted id true.
 */
package kd.scmc.pm.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.pm.mservice.api.PurForecastService;

/**
 * Holds no per-call state in fields, and each parse run creates its own SimpleDateFormat.
 */
public class PurForecastServiceImpl implements PurForecastService {

	/* log对象 */
	private static final Log log = LogFactory.getLog(PurForecastServiceImpl.class);

	/* entityName */
	private static final String ENTITY_NAME = "pm_splitresult";

	/* 计划运算号 */
	private static final String KEY_PLANCALCNUM = "plancalcnum";

	/* 开始日期 */
	private static final String KEY_STARTDATE = "startdate";

	/* 单据分录 */
	private static final String KEY_MAR_ENTRY = "mrpentry";

	/* 拆分状态 */
	private static final String KEY_SPLIT_STATUS = "splitstatus";

	/**
	 * 采购预测初始化MRP公共信息
	 *
	 * @param params MRP信息列表
	 * @return 保存是否成功， true：成功， false：异常
	 */
	@Override
	public boolean forecastInit(List<Map<String, Object>> params) {
		if (params == null || params.size() == 0) {
			log.info("采购预测forecastInit，参数为空");
			return false;
		}
		log.info("采购预测forecastInit，接收MRP数据：" + params);
		// 解析数据
		List<DynamicObject> list = parseParams(params);
		// Every map was skipped (blank plan number, bad date, no bill number), or the metadata was
		// missing, so nothing is saved.
		if (list.size() == 0) {
			return false;
		}
		// 执行保存
		return saveEntities(list);
	}

	/**
	 * 取消发布
	 *
	 * @param planId 计划运算号
	 * @param mrpEntryIds 采购计划行ID
	 * @return Map<k, v> k： 采购计划行ID， v：是否删除
	 */
	@Override
	public Map<Long, Boolean> cancelPublish(String planId, List<Long> mrpEntryIds) {
		Map<Long, Boolean> returnMap = getReturnMap(mrpEntryIds);
		// Blank plan number, or no usable ids after null and zero are filtered, returns the map
		// unchanged with every value still false.
		if (StringUtils.isBlank(planId) || returnMap.size() == 0) {
			log.info("采购预测cancelPublish，参数缺失，取消失败");
			return returnMap;
		}
		// 查询分单结果数据
		DynamicObjectCollection entities = getSplitResultEntity(planId);
		// Nothing is published for this plan, so every requested id is reported false.
		if (entities == null || entities.size() == 0) {
			log.info("采购预测cancelPublish，可删除数据获取失败", planId, mrpEntryIds);
			return returnMap;
		}
		return deleteSplitResult(returnMap, entities);
	}

	/**
	 * 删除分单结果
	 *
	 * @param returnMap 结果集
	 * @param entities 删除数据
	 * @return 结果集
	 */
	private Map<Long, Boolean> deleteSplitResult(Map<Long, Boolean> returnMap, DynamicObjectCollection entities) {
		// 整单删除ID
		List<Object> deleteBillIdList = new ArrayList<>();
		// 分录删除ID
		List<Object> deleteMrpEntryIdList = new ArrayList<>();
		// 按主键分组
		Map<Long, List<DynamicObject>> idEntityMap = entities.stream().collect(Collectors.groupingBy(entity -> {
			// The query flattens head and entries into one row per entry, with the head id
			// repeated on each row; grouping by id rebuilds each bill.
			return entity.getLong("id");
		}));
		Set<Long> paramIdSet = returnMap.keySet();
		for (Map.Entry<Long, List<DynamicObject>> entry : idEntityMap.entrySet()) {
			List<DynamicObject> oneBillEntries = entry.getValue();
			if (oneBillEntries == null) {
				continue;
			}
			// A single unmatched row keeps the bill. For example, bill 100 with rows for plan ids
			// 7 and 8 is deleted whole on request [7, 8], but on request [7] only the row for 7 is
			// removed.
			boolean deleteBill = true;
			List<Long> deleteEntryIds = new ArrayList<>(oneBillEntries.size());
			for (DynamicObject mrpRow : oneBillEntries) {
				// mrp_entryid is the caller's plan row id and is matched against the request,
				// while mrpentry.id is this entity's own entry key, used by the SQL delete.
				long mrpEntryId = mrpRow.getLong("mrpentry.mrp_entryid");
				if (mrpEntryId != 0L && paramIdSet.contains(mrpEntryId)) {
					deleteEntryIds.add(mrpRow.getLong("mrpentry.id"));
					// 此可删除的mrp分录行采购计划行作为返回结果，returnMap默认为false，标记为true
					returnMap.put(mrpEntryId, true);
				} else {
					deleteBill = false;
				}
			}
			if (deleteBill) {
				deleteBillIdList.add(entry.getKey());
			} else if (deleteEntryIds.size() > 0) {
				deleteMrpEntryIdList.addAll(deleteEntryIds);
			}
		}
		// No row matched any requested id, so every value stays false.
		if (deleteBillIdList.size() == 0 && deleteMrpEntryIdList.size() == 0) {
			log.info("采购预测cancelPublish，数据删除失败");
			return returnMap;
		}
		// 执行删除操作
		doDelete(deleteBillIdList, deleteMrpEntryIdList);
		return returnMap;
	}

	/**
	 * 执行删除操作
	 *
	 * @param deleteBillIdList 需要整单删除的ID集合
	 * @param deleteMrpEntryIdList 需要删除分录的ID集合
	 */
	private void doDelete(List<Object> deleteBillIdList, List<Object> deleteMrpEntryIdList) {
		// Whole-bill deletes run before entry deletes.
		if (deleteBillIdList.size() > 0) {
			invokeBillDelete(deleteBillIdList);
		}
		if (deleteMrpEntryIdList.size() > 0) {
			invokeMrpEntryDelete(deleteMrpEntryIdList);
		}
	}

	/**
	 * mrp分录删除
	 *
	 * @param deleteMrpEntryIdList mrp分录id集合
	 */
	private void invokeMrpEntryDelete(List<Object> deleteMrpEntryIdList) {
		// 删除mrp行
		String sqlTemp = "delete from t_pm_mrpentry%s where ";
		// The same IN clause is applied to the main entry table and to its _d and _w tables. Each
		// table gets its own builder because a SqlBuilder accumulates text.
		String entryIdKey = "fentryid";
		SqlBuilder mainBuilder = new SqlBuilder();
		mainBuilder.append(String.format(sqlTemp, ""));
		mainBuilder.appendIn(entryIdKey, deleteMrpEntryIdList);
		SqlBuilder dBuilder = new SqlBuilder();
		dBuilder.append(String.format(sqlTemp, "_d"));
		dBuilder.appendIn(entryIdKey, deleteMrpEntryIdList);
		SqlBuilder wBuilder = new SqlBuilder();
		wBuilder.append(String.format(sqlTemp, "_w"));
		wBuilder.appendIn(entryIdKey, deleteMrpEntryIdList);
		DB.execute(DBRoute.of("scm"), mainBuilder);
		DB.execute(DBRoute.of("scm"), dBuilder);
		DB.execute(DBRoute.of("scm"), wBuilder);
		log.info("采购预测cancelPublish，分录删除：", deleteMrpEntryIdList);
	}

	/**
	 * 执行单据删除
	 *
	 * @param deleteBillIdList 待删除单据编码
	 */
	private void invokeBillDelete(List<Object> deleteBillIdList) {
		// Whole bills go through DeleteServiceHelper by head id; the returned count is only
		// logged.
		QFilter qf = new QFilter("id", "in", deleteBillIdList);
		int delete = DeleteServiceHelper.delete(ENTITY_NAME, qf.toArray());
		log.info("采购预测cancelPublish，整单删除：" + delete, deleteBillIdList);
	}

	/**
	 * 查询分单结果数据
	 *
	 * @param planCalcNum 计划运算号
	 * @return 分单结果
	 */
	private DynamicObjectCollection getSplitResultEntity(String planCalcNum) {
		return QueryServiceHelper.query(ENTITY_NAME, "id,plancalcnum,splitstatus,mrpentry.id,mrpentry.mrp_entryid",
				getQueryFilters(planCalcNum));
	}

	/**
	 * 获取分配结果查询条件
	 *
	 * @param planCalcNum 计划运算号
	 * @return 查询条件 计划运算号=planId and 拆分状态 in (F, H)
	 */
	private QFilter[] getQueryFilters(String planCalcNum) {
		// Only bills of this plan number with split status F or H are candidates; forecastInit
		// creates its bills with F.
		QFilter qf = new QFilter(KEY_PLANCALCNUM, "=", planCalcNum);
		qf.and(KEY_SPLIT_STATUS, "in", new String[] {"F", "H"});
		return qf.toArray();
	}

	/**
	 * 获取结果集Map
	 *
	 * @param mrpEntryIds 采购计划行ID集合
	 * @return Map<K, V>, K：采购计划行ID V: 是否删除标识，默认false：不删除（不删除则表示参数没有匹配到分配结果，返回此查询ID）
	 */
	private Map<Long, Boolean> getReturnMap(List<Long> mrpEntryIds) {
		if (mrpEntryIds == null) {
			log.info("采购预测cancelPublish,mrpEntryIds为空");
			return new HashMap<>(0);
		}
		// Null and zero ids are dropped and duplicates collapse, since the merge function keeps
		// the first value; without it toMap would throw IllegalStateException. For example, [5,
		// null, 0, 5] gives {5=false}.
		return mrpEntryIds.stream().filter(id -> id != null && 0L != id)
				.collect(Collectors.toMap((k) -> (k), (v) -> (false), (k1, k2) -> (k1)));
	}

	/**
	 * 执行保存逻辑
	 * <p>
	 * 通过saveServiceHelper执行保存
	 * </p>
	 *
	 * @param list 生成的单据实体集合
	 * @return 是否保存成功，true：保存成功，false:保存失败
	 */
	private boolean saveEntities(List<DynamicObject> list) {
		// All bills are saved in one call. Success only means a non-empty result array, not that
		// every bill was saved.
		Object[] saveResult = SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		log.info("采购预测forecastInit，保存MRP数据：" + list.size());
		return saveResult != null && saveResult.length > 0;
	}

	/**
	 * 解析数据
	 * <p>
	 * 解析map为分单结果单据实体
	 * </p>
	 *
	 * @param params 参数集
	 * @return 生成的单据实体集合
	 */
	private List<DynamicObject> parseParams(List<Map<String, Object>> params) {
		List<DynamicObject> list = new ArrayList<>(params.size());
		DynamicObjectType dynamicObjectType = getEntityType();
		if (dynamicObjectType == null) {
			// Missing metadata yields an empty list, so forecastInit returns false.
			log.info("采购预测forecastInit，元数据TYPE失败");
			return list;
		}
		// One timestamp is shared as createtime by all bills of this call.
		Date now = new Date();
		String planOrgIdKey = "planorgid";
		SimpleDateFormat dateParser = getDateParser();
		for (Map<String, Object> param : params) {
			// 1. 单据属性部分
			String planCalcNum = (String)param.get(KEY_PLANCALCNUM);
			if (StringUtils.isBlank(planCalcNum)) {
				log.info("采购预测forecastInit,计划运算号为空：", param);
				continue;
			}
			// Blank or unparsable dates return null and skip only this bill, not the batch.
			Date startDate = getStartDate((String)param.get(KEY_STARTDATE), dateParser);
			if (startDate == null) {
				continue;
			}
			// A missing plan org leaves purOrgId null; the head org is then set to null and
			// mrp_purorg is left as the row supplied it.
			Long purOrgId = getPurOrg((Long)param.get(planOrgIdKey));
			DynamicObject entity = getEntityHead(dynamicObjectType, planCalcNum, startDate, purOrgId, now);
			if (entity == null) {
				continue;
			}
			// 2. 单据分录部分
			setMrpEntry(entity.getDynamicObjectCollection(KEY_MAR_ENTRY), param, purOrgId);
			list.add(entity);
		}
		return list;
	}

	/**
	 * 计算采购组织
	 * <p>
	 * 调用基础服务，根据计划组织获取默认采购组织
	 * </p>
	 *
	 * @param planOrgId 计划组织ID
	 * @return 计划组织对应的默认采购组织
	 */
	private Long getPurOrg(Long planOrgId) {
		if (planOrgId == null) {
			return null;
		}
		// The result becomes the bill org and each entry's mrp_purorg; the lookup may return null.
		Long org = OrgUnitServiceHelper.getToOrg(" ", "02", planOrgId, true);
		return org;
	}

	/**
	 * 创建日期解析对象
	 *
	 * @return 根据yyyy-MM-dd时间解析对象
	 */
	private SimpleDateFormat getDateParser() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * 获取元数据tpye
	 *
	 * @return 元数据type
	 */
	private DynamicObjectType getEntityType() {
		return EntityMetadataCache.getDataEntityType(ENTITY_NAME);
	}

	/**
	 * 设置分录行数据
	 * <p>
	 * 将mrp分录数据放到mrpentry中
	 * </p>
	 *
	 * @param mrpEntry mrp分录
	 * @param param 分录数据参数
	 * @param purOrgId 采购组织
	 */
	private void setMrpEntry(DynamicObjectCollection mrpEntry, Map<String, Object> param, Long purOrgId) {
		if (mrpEntry == null) {
			return;
		}
		String key_entry = "entry";
		String key_material = "mrp_material";
		String key_masterId = "masterid";
		// The "entry" value must be a List of maps; any other type fails the cast and aborts the
		// whole forecastInit call.
		List<Map<String, Object>> entry = (List<Map<String, Object>>)param.get(key_entry);
		if (entry == null || entry.size() == 0) {
			return;
		}
		for (Map<String, Object> row : entry) {
			Long masterId;
			// 过滤不合格数据
			if (row == null || (masterId = (Long)row.get(key_masterId)) == null) {
				continue;
			}
			DynamicObject dynamicObject = mapToDynamicObject(mrpEntry.getDynamicObjectType(), row);
			DynamicObject material = dynamicObject.getDynamicObject(key_material);
			// When the row supplied no material, masterid is used as the material reference.
			if (material == null) {
				dynamicObject.set(key_material, masterId);
			}
			// Status A overwrites any splitstatus value copied from the row, because
			// mapToDynamicObject maps that key to mrp_splitstatus.
			dynamicObject.set("mrp_splitstatus", "A");
			if (purOrgId != null) {
				// The derived org replaces a row-supplied purorg only when it is known.
				dynamicObject.set("mrp_purorg", purOrgId);
			}
			mrpEntry.add(dynamicObject);
		}
	}

	/**
	 * map转换分录实体
	 *
	 * @param type 分录行类型
	 * @param row map，分录行数据
	 * @return 分录行实体
	 */
	private DynamicObject mapToDynamicObject(DynamicObjectType type, Map<String, Object> row) {
		String mrpPrefix = "mrp_";
		DynamicObject dynamicObject = new DynamicObject(type);
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			// Every key becomes a field named mrp_ plus the key, e.g. "masterid" becomes
			// "mrp_masterid", so the map keys must match entry field names.
			dynamicObject.set(mrpPrefix + entry.getKey(), entry.getValue());
		}
		return dynamicObject;
	}

	/**
	 * 获取解析日期
	 *
	 * @param startDateStr 待解析日期字符串
	 * @param dateParser 日期解析对象
	 * @return 解析的日期| null：解析失败
	 */
	private Date getStartDate(String startDateStr, SimpleDateFormat dateParser) {
		Date startDate = null;
		if (StringUtils.isBlank(startDateStr)) {
			log.info("采购预测forecastInit,预测开始日期为空");
			return null;
		}
		try {
			startDate = dateParser.parse(startDateStr);
		} catch (ParseException e) {
			log.error("采购预测forecastInit,预测开始日期解析失败：" + startDateStr + e.getMessage());
		}
		return startDate;
	}

	/**
	 * 获取分单结果头实体
	 *
	 * @param type 元数据type
	 * @param planCalcNum 计划运算号
	 * @param startDate 开始日期
	 * @param purOrgId 采购组织
	 * @param createDate 创建日期
	 * @return 分单结果头实体
	 */
	private DynamicObject getEntityHead(DynamicObjectType type, String planCalcNum, Date startDate, Long purOrgId,
		Date createDate) {
		DynamicObject bill = new DynamicObject(type);
		bill.set(KEY_PLANCALCNUM, planCalcNum);
		// The plan number is set before numbering so that the code rule can read it; a blank
		// number skips the bill.
		String billNo = CodeRuleServiceHelper.getNumber(ENTITY_NAME, bill, "");
		if (StringUtils.isBlank(billNo)) {
			log.info("采购预测forecastInit,编码规则获取失败");
			return null;
		}
		bill.set("billno", billNo);
		bill.set("org", purOrgId);
		bill.set(KEY_STARTDATE, startDate);
		bill.set("createtime", createDate);
		bill.set("billstatus", "C");
		// Status F is one of the values cancelPublish queries, which makes these bills removable
		// by it.
		bill.set(KEY_SPLIT_STATUS, "F");
		return bill;
	}
}
