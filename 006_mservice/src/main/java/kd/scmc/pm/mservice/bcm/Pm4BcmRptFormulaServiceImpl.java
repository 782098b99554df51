/*
 * Computes report-formula values by summing fields of purchase orders in "pm_purorderbill", and
 * serves the formula definitions as JSON. dispatchCal parses the request JSON and routes by
 * formula name to the quantity or amount handler. Each handler reads the "selecttype" value to
 * pick the field to sum, builds that parameter set's filter with getFilter, and sums the field
 * through query. It then maps each parameter id to a {"v","type"} result. getFormulaDef reads two
 * classpath JSON resources and wraps them in one JSON object.
 */
package kd.scmc.pm.mservice.bcm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.mservice.api.Pm4BcmRptFormulaService;

import org.apache.commons.io.IOUtils;

public class Pm4BcmRptFormulaServiceImpl implements Pm4BcmRptFormulaService {
	
	

	/**
	 * 根据公式名称分发计算
	 */
	@Override
	public String dispatchCal(String formulaName, String paramJson) throws ParseException {

		// An empty formula name returns null, while an unsupported name or missing parameters
		// return the empty string set below.
		if (StringUtils.isEmpty(formulaName)) {
			return null;
		}
		// 1.解析参数
		Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);

		// 1.1解析公共参数
		Map<String, Object> commParam = (Map<String, Object>) paramMap.get("commParam");
		// Names in formulaParamNames line up by index with each value list under "param", so value
		// i belongs to parameter name i.
		List<String> paramNameList = (List<String>) commParam.get("formulaParamNames");

		// 1.2解析每个公式参数
		Map<String, List<Object>> paramValueMap = (Map<String, List<Object>>) paramMap.get("param");
		// Stays empty when the parameter map is empty or the formula name matches no case.
		String resultJson = "";
		if (paramValueMap != null && !paramValueMap.isEmpty() && paramNameList != null) {
			switch (formulaName) {
			case "PurOrderQty": // 采购订单数量
				resultJson = getQueryQtyJsonResult(paramNameList, paramValueMap);
				break;
			case "PurOrderAmount": // 采购订单金额
				resultJson = getQueryAmtJsonResult(paramNameList, paramValueMap);
				break;
			default:
				break;
			}
		}

		return resultJson;
	}

	/**
	 * 查询采购订单
	 * 
	 * @param paramNameList
	 *            参数名称列表
	 * @param paramValueMap
	 *            参数值列表
	 * @return json格式结果
	 */

	private String getQueryAmtJsonResult(List<String> paramNameList, Map<String, List<Object>> paramValueMap)
			throws ParseException {

		// 实体
		String entity = "pm_purorderbill";

		// 币别B 查询
		// 计算字段 含税金额 billentry.amountandtax
		// 结算本位币
		// 币别A查询 计算字段 含税金额：billentry.curamountandtax
		// 币别
		// ---------------根据选择的币别---------------

		Integer selectTypeFieldIndex = null;
		// 取出 选择币别的 参数值
		for (int i = 0; i < paramNameList.size(); i++) {
			// If "selecttype" appears more than once, the last index wins; if it is absent, no
			// parameter set is processed and the result is "{}".
			if ("selecttype".equals(paramNameList.get(i))) {
				selectTypeFieldIndex = i;
			}
		}

		Map<String, Map<String, Object>> resultMap = new HashMap<>();

		for (Map.Entry<String, List<Object>> entry : paramValueMap.entrySet()) {

			String paramId = entry.getKey();

			// 公式相关参数
			List<Object> valueList = entry.getValue();
			// 判断币别类型
			if (selectTypeFieldIndex != null) {

				// The selecttype value is cast to String, so it must be sent as a JSON string.
				String selectType = (String) valueList.get(selectTypeFieldIndex);
				// 拼装 方案 过滤条件 币别A 币别B
				QFilter singleFilter = getFilter(entity, paramNameList, valueList, selectType);
				// A type other than A or B leaves the field null, and query then reports zero:
				// type "C" yields {"v":0,"type":1}.
				String selectField = null;
				if ("A".equalsIgnoreCase(selectType)) {
					selectField = "billentry.curamountandtax";
				} else if ("B".equalsIgnoreCase(selectType)) {
					selectField = "billentry.amountandtax";
				}
				// 封装查询方案
				Map<String, Object> queryResult = query(entity, selectField, singleFilter);

				// Each parameter id gets its own result, for example {"p1":{"v":120.50,"type":1}}.
				resultMap.put(paramId, queryResult);

			}

		}

		return SerializationUtils.toJsonString(resultMap);
	}

	/**
	 * 查询采购订单
	 * 
	 * @param paramNameList
	 *            参数名称列表
	 * @param paramValueMap
	 *            参数值列表
	 * @return json格式结果
	 */

	private String getQueryQtyJsonResult(List<String> paramNameList, Map<String, List<Object>> paramValueMap)
			throws ParseException {

		// 实体
		String entity = "pm_purorderbill";

		// 辅单位 查询
		// 汇总字段 本次采购数量 billentry.qty
		// 基本单位查询 辅单位查询计算字段 本次采购基本数量 billentry.baseqty
		// 辅单位
		// ---------------根据选择的数量单位---------------

		Integer selectTypeFieldIndex = null;
		// 取出 选择数量单位的 参数值
		for (int i = 0; i < paramNameList.size(); i++) {
			if ("selecttype".equals(paramNameList.get(i))) {
				selectTypeFieldIndex = i;
			}
		}

		Map<String, Map<String, Object>> resultMap = new HashMap<>();

		for (Map.Entry<String, List<Object>> entry : paramValueMap.entrySet()) {

			String paramId = entry.getKey();
			// 公式参数值
			List<Object> valueList = entry.getValue();
			// 判断数量单位类型
			if (selectTypeFieldIndex != null) {

				String selectType = (String) valueList.get(selectTypeFieldIndex);
				// 拼装 方案 过滤条件 数量 基本数量
				QFilter singleFilter = getFilter(entity, paramNameList, valueList, selectType);

				String selectField = null;
				// Unlike the amount handler, any type other than A, including null, falls to
				// billentry.qty, so a field is always set.
				if ("A".equalsIgnoreCase(selectType)) {
					selectField = "billentry.baseqty";
				} else {
					selectField = "billentry.qty";
				}
				// 封装查询方案
				Map<String, Object> queryResult = query(entity, selectField, singleFilter);

				resultMap.put(paramId, queryResult);

			}

		}

		return SerializationUtils.toJsonString(resultMap);
	}

	/**
	 * 查询
	 * 
	 * @param entity
	 *            实体
	 * @param selectField
	 *            需要汇总的字段
	 * @param singleFilter
	 *            过滤条件
	 * @return 执行结果
	 */
	private Map<String, Object> query(String entity, String selectField, QFilter singleFilter) {
		// Stays empty when the sum row is absent or null, so that parameter serialises as {}
		// rather than zero.
		Map<String, Object> singleMap = new HashMap<>();
		// 判断汇总字段不为空
		if (StringUtils.isNotEmpty(selectField)) {
			// 按汇总字段求和
			DataSet resultDataset = QueryServiceHelper
					.queryDataSet(this.getClass().getName(), entity, selectField, singleFilter.toArray(), null).groupBy()
					.sum(selectField).finish();

			// try-with-resources closes the DataSet even if reading the row fails.
			try (DataSet dataset = resultDataset) {
				BigDecimal value = null;
				// The loop keeps the last row's value; with the field-less group there is at most
				// one row.
				for (Row row : dataset) {
					value = row.getBigDecimal(selectField);
				}
				// 判断汇总值不为空
				if (value != null) {
					singleMap.put("v", value);
					singleMap.put("type", 1);
				}
			}
		} else {
			// No field to sum means a zero result of type 1 rather than a query.
			singleMap.put("v", BigDecimal.ZERO);
			singleMap.put("type", 1);
		}

		return singleMap;
	}

	/**
	 * 根据参数名称，类型，值 拼装过滤条件
	 * 
	 * @param entity
	 *            实体
	 * @param paramNameList
	 *            参数字段名称列表集合
	 * @param paramValues
	 *            参数值集合
	 * @param selectType
	 *            币别类型A-本币 B-结算
	 * @return 过滤条件
	 */
	private QFilter getFilter(String entity, List<String> paramNameList, List<Object> paramValues, String selectType)
			throws ParseException {

		// Every filter starts with billstatus equal to "C", and the conditions from the parameters
		// are ANDed onto it.
		QFilter filter = new QFilter("billstatus", "=", "C");

		// The loop runs over the values, so paramNameList must hold at least as many names.
		int size = paramValues.size();

		// 日期格式化
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);

		for (int i = 0; i < size; i++) {
			// 参数字段对应值
			String value = paramValues.get(i).toString();
			// 过滤字段
			String number = paramNameList.get(i);
			IDataEntityProperty property = entityType.findProperty(number);
			// A second lookup strips the entity name and the ".number" or ".operatornumber"
			// suffix, so "supplier.number" is also checked as "supplier".
			IDataEntityProperty noEntryNumberProperty = entityType
					.findProperty(number.replace(entity, "").replace(".number", "").replace(".operatornumber", ""));

			QFilter qtemp = null;
			if (StringUtils.isNotEmpty(value)) {

				// Dates must be in yyyy-MM-dd form, or parse throws ParseException to the caller.
				if ("begindate".equals(number)) {
					// 开始时间 过滤条件 业务日期 大于等于开始时间
					qtemp = new QFilter("biztime", ">=", formatter.parse(value));
				} else if ("enddate".equals(number)) {
					// 结束时间 过滤条件 业务日期 小于结束时间的次日
					Date enddate = formatter.parse(value);
					// The end date is moved to midnight of the next day and compared with "<", so
					// orders at any time on the end date are included.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(enddate);
					calendar.add(Calendar.DATE, 1);
					enddate = calendar.getTime();
					qtemp = new QFilter("biztime", "<", enddate);
				}

				else if ("currency".equals(number)) {
					// 币种
					// A 查询 币别
					if ("A".equalsIgnoreCase(selectType)) {
						// Type A filters on the order currency; any other type filters on the
						// settlement currency.
						qtemp = new QFilter("currency", "=", value);
					} else {
						qtemp = new QFilter("settlecurrency", "=", value);
					}
				} else if ("material.number".equals(number)) {
					// 物料编码
					qtemp = new QFilter("billentry.material.masterid.number", "in", value.trim().split(","));
				} else {
					// Entry fields get the entry name as a prefix, so "qty" becomes
					// "<entryName>.qty".
					if (property != null && property.getParent() instanceof EntryType) {
						// 分录
						number = property.getParent().getName() + "." + number;
					}
					// A name that matches no property in either form, such as a parameter that is
					// not a field, adds no condition.
					if (property != null || noEntryNumberProperty != null) {
						qtemp = new QFilter(number, "in", value.trim().split(","));
					}

				}

			}

			if (qtemp != null) {
				if (filter == null) {
					filter = qtemp;
				} else {
					filter.and(qtemp);
				}
			}

		}

		return filter;
	}

	/**
	 * Each resource is read as UTF-8 through the context class loader, and its stream is closed in
	 * a finally block. If either text is empty the map stays empty and "{}" is returned; otherwise
	 * both texts go under fixed keys.
	 */
	@Override
	public String getFormulaDef() throws IOException {

		InputStream defStream = null;
		InputStream catalogStream = null;

		String formulaDef;
		try {
			// formula_def_list
			defStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("resources/pmreportformula/pm_formula_list.json");
			// 转换为String
			formulaDef = IOUtils.toString(defStream, "UTF-8");
		} finally {
			if (defStream != null) {
				defStream.close();
			}
		}

		String formulaCatalog;
		try {
			// formula_catalog_list
			catalogStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("resources/pmreportformula/pm_formula_catalog_list.json");
			// 转换为String
			formulaCatalog = IOUtils.toString(catalogStream, "UTF-8");
		} finally {
			if (catalogStream != null) {
				catalogStream.close();
			}

		}

		Map<String, String> configMap = new HashMap<>();
		if (StringUtils.isNotEmpty(formulaDef) && StringUtils.isNotEmpty(formulaCatalog)) {
			configMap.put("formula_catalog_list", formulaCatalog);
			configMap.put("formula_def_list", formulaDef);
		}

		String configStr = SerializationUtils.toJsonString(configMap);
		return configStr;

	}
}
