/*
 * Prepares source rows for a push-down into a target bill and then completes the generated target
 * bills. afterBuildQueryParemeter adds the quantity and joined-quantity fields to the source
 * query, because updateEntryQtyInfo later reads them from the same field-property map.
 * afterGetSourceData reads two push-down variables: a settle date in epoch milliseconds, written
 * into the book date, and a JSON object keyed by source entry ID that holds per-entry field
 * overrides. It applies those overrides and then adds each joined quantity into its quantity.
 * afterConvert gives each target bill a coding-rule number prefixed with "*". It also fills any
 * empty currency, settlement currency, exchange rate table and exchange rate from the accounting
 * defaults of the org's company, caching those lookups per org for one call.
 */
package kd.scmc.pm.vmi.formplugin.botp;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scmc.pm.business.helper.OrgHelper;

/**
 * 物权转移生成采购入库单（虚） BOTP转换插件
 */
public class Transfer2PurInConvertPlugin extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(Transfer2PurInConvertPlugin.class);
	/**
	 * Constants used by the zero-rate check in afterConvert and by getExChangeRate.
	 */
	private final BigDecimal ZERO = BigDecimal.ZERO;
	private final BigDecimal ONE = BigDecimal.ONE;

	// 构建查询单据字段
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);

		// 数量相关字段
		e.addSrcField("qty");
		// Each field added here appears in fldProperties under its key, which updateEntryQtyInfo
		// reads.
		e.addSrcField("baseqty");
		e.addSrcField("auxqty");

		// 关联数量相关字段
		e.addSrcField("joinqty");
		e.addSrcField("joinbaseqty");
		e.addSrcField("joinauxqty");
	}

	/**
	 * 获取源单并填充 根据传递BOTP参数对单据进行填充
	 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);

		Map<String, DynamicProperty> fldProperties = e.getFldProperties();

		List<DynamicObject> sourceRows = e.getSourceRows();
		Map<String, String> variables = this.getOption().getVariables(); // 获取参数
		log.info("物权转移单下推采购入库（虚）参数为 ：" + variables);

		// Unless both variables are present, the rows are left untouched, including the
		// joined-quantity merge below.
		if (variables == null || !variables.containsKey("settledate") || !variables.containsKey("entryinfo"))
			return;
		// 1.获取自定义参数
		String entryinfo = variables.get("entryinfo");
		String settledateString = variables.get("settledate");
		Date settledate = null;
		if (StringUtils.isNotBlank(settledateString)) {
			// The variable holds milliseconds since the epoch; a non-numeric value throws
			// NumberFormatException.
			settledate = new Date(Long.parseLong(settledateString));
		}
		String bookDateN = null;
		DynamicProperty bookDateProp = fldProperties.get("bookdate");
		if (bookDateProp != null) {
			bookDateN = bookDateProp.getName();
		}
		// A blank entryinfo also ends processing here, so the parsed settle date is not applied
		// either.
		if (StringUtils.isBlank(entryinfo))
			return;

		// 2.解析自定义参数
		Map<Long, Object> entryInfoMap = (Map<Long, Object>) SerializationUtils.fromJsonString(entryinfo, HashMap.class);
		// Filled by parseCustomerVariables with the override field keys, which are used to look up
		// their declared types.
		Set<String> fields = new HashSet<>(16);
		// dataMap-->key:分录ID，value:字段数据map
		Map<Long, Map<String, Object>> dataMap = parseCustomerVariables(entryInfoMap, fields);

		// 3.组装对数据
		for (DynamicObject bill : sourceRows) {
			if (settledate != null) {
				bill.set(bookDateN, settledate);
			}
			// Overrides are applied before the quantity merge, so an overridden qty of 5 with
			// joinqty 3 ends up as 8.
			updateEntryInfoFromVar(bill, dataMap, fldProperties);

			// 根据关联数量更新
			updateEntryQtyInfo(bill, fldProperties); // 更新分录数量
		}
	}

	// 根据关联数量更新
	private void updateEntryQtyInfo(DynamicObject bill, Map<String, DynamicProperty> fldProperties) {
		DynamicProperty qtyProperty = fldProperties.get("qty");
		DynamicProperty baseqtyProperty = fldProperties.get("baseqty");
		DynamicProperty auxqtyProperty = fldProperties.get("auxqty");
		DynamicProperty joinqtyProperty = fldProperties.get("joinqty");
		DynamicProperty joinbaseqtyProperty = fldProperties.get("joinbaseqty");
		DynamicProperty joinauxqtyProperty = fldProperties.get("joinauxqty");

		// 将关联数量更新进数量中
		BigDecimal qty = bill.getBigDecimal(qtyProperty).add(bill.getBigDecimal(joinqtyProperty));
		BigDecimal baseQty = bill.getBigDecimal(baseqtyProperty).add(bill.getBigDecimal(joinbaseqtyProperty));
		BigDecimal auxQty = bill.getBigDecimal(auxqtyProperty).add(bill.getBigDecimal(joinauxqtyProperty));
		// 设置值
		bill.set(qtyProperty, qty);
		bill.set(baseqtyProperty, baseQty);
		bill.set(auxqtyProperty, auxQty);
	}

	// 根据自定义参数更新分录字段
	private void updateEntryInfoFromVar(DynamicObject bill, Map<Long, Map<String, Object>> dataMap,
			Map<String, DynamicProperty> fldProperties) {

		// Rows whose entry ID has no override map keep their queried values.
		Long billentryID = (Long) bill.get(fldProperties.get("billentry.id"));
		Map<String, Object> map = dataMap.get(billentryID);
		if (map == null)
			return;
		for (Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Override keys that are not among the queried fields are skipped without error.
			DynamicProperty dynamicProperty = fldProperties.get(key);
			if (dynamicProperty == null)
				continue;
			String name = dynamicProperty.getName();
			bill.set(name, value);
		}

	}

	// 解析结构
	private Map<Long, Map<String, Object>> parseCustomerVariables(Map<Long, Object> variables, Set<String> fields) {
		Map<Long, Map<String, Object>> allDataMap = new HashMap<>(16);
		try {
			// Field types are taken from the keys of the first entry only, so a key that appears
			// only in later entries gets no type from propMap.
			Map<String, Object> entryDataDetailMap = (Map<String, Object>) variables.entrySet().iterator().next()
					.getValue();
			fields.addAll(entryDataDetailMap.keySet());
			// 字段类型
			Map<String, Class<?>> propMap = getFieldsProp(fields);
			for (Entry<Long, Object> entry : variables.entrySet()) {
				HashMap<String, Object> dataMap = (HashMap<String, Object>) entry.getValue();
				Long billEntryID = Long.parseLong(String.valueOf(entry.getKey()));
				if (dataMap == null)
					continue;
				for (Entry<String, Object> dataEntry : dataMap.entrySet()) {
					String key = dataEntry.getKey();
					Object jsonValue = dataEntry.getValue();
					// Each value is turned into a string and cast to its declared type, for
					// example "123" on a basedata field becomes Long 123 and "2.5" on a decimal
					// field becomes BigDecimal 2.5.
					Object value = JSONUtils.cast(jsonValue.toString(), propMap.get(key));
					// The parsed map is converted in place and then stored as the result for that
					// entry.
					dataEntry.setValue(value);
				}
				allDataMap.put(billEntryID, dataMap);
			}

		} catch (IOException e) {
			// A JSON cast failure aborts the push with a localized business exception.
			log.error(e.fillInStackTrace());
			throw new KDBizException(
					ResManager.loadKDString("下推时JSON解析出错。", "Transfer2PurInConvertPlugin_0", "scmc-pm-vmi", new Object[0]));
		}
		return allDataMap;
	}

	// 获取字段类型
	private Map<String, Class<?>> getFieldsProp(Set<String> fields) {
		// Types come from the source bill's metadata. Only basedata, decimal and boolean fields
		// are mapped; other fields and unknown keys get no entry.
		BillEntityType srcMainType = this.getSrcMainType();
		Map<String, Class<?>> map = new HashMap<>(16);
		for (String field : fields) {
			IDataEntityProperty property = srcMainType.findProperty(field);
			if (property != null) {
				if (property instanceof BasedataProp) {
					// 基础资料字段
					map.put(field, Long.class);
				} else if (property instanceof DecimalProp) {
					// 小数字段
					map.put(field, BigDecimal.class);
				} else if (property instanceof BooleanProp) {
					// 布尔类型
					map.put(field, Boolean.class);
				}
			}
		}
		return map;
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
		if (entitys == null || entitys.length < 1) {
			return;
		}

		List<DynamicObject> tarBills = new ArrayList<>(16);
		for (int i = 0; i < entitys.length; i++) {
			tarBills.add(entitys[i].getDataEntity());
		}
		// One number is produced per target bill, in order; billNoSeq walks this list in step with
		// entitys.
		List<String> billNos = CodeRuleServiceHelper.getNumbers(this.getTgtMainType().getName(), tarBills); // 编码规则生成
																											// 单号
		int billNoSeq = 0;// 单号子序号
		Map<Long, DynamicObject> currencyMapping = new HashMap<>(10);// 基础资料币别映射<组织id ,币别数据对象>
		Map<Long, DynamicObject> exTableMapping = new HashMap<>(10);// 基础资料汇率表映射<组织id ,单据汇率表>

		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();

			// 获取组织
			DynamicObject org = (DynamicObject) bill.getDynamicObject("org");
			// A bill without an org still uses up its number slot, so the bills after it stay
			// aligned with billNos, but it gets no number itself.
			if (org == null) {
				billNoSeq++;
				continue;
			}
			Long orgId = (Long) org.getPkValue();

			// 设置单号，加*前缀
			if (billNos != null && billNos.size() > billNoSeq) {
				bill.set("billno", "*" + billNos.get(billNoSeq));
				billNoSeq++;
			}
			// 从单据上获取币别 汇率表 汇率
			DynamicObject currency = bill.getDynamicObject("currency");// 币别
			DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");// 结算币别
			DynamicObject exRateTable = bill.getDynamicObject("exratetable");// 汇率表
			BigDecimal exChangeRate = (BigDecimal) bill.getBigDecimal("exchangerate");// 汇率
			// 通过组织获取，币别和汇率表
			if (currency == null) {
				currency = getCurrency(currencyMapping, orgId);
				bill.set("currency", currency);
			}
			if (settleCurrency == null) {
				// Defaulting the settlement currency to the currency makes the rate lookup below
				// return 1.
				bill.set("settlecurrency", currency);
				settleCurrency = currency;
			}
			if (exRateTable == null) {
				exRateTable = getExRateTable(exTableMapping, orgId);
				bill.set("exratetable", exRateTable);
			}
			// 是否需要换取汇率,获取汇率

			if (exChangeRate == null || exChangeRate.compareTo(ZERO) == 0) {
				Date bizTime = bill.getDate("exratedate");
				if (currency != null && exRateTable != null && bizTime != null) {
					Long curId = (Long) currency.getPkValue();
					// Cannot be null here, because it was defaulted to currency, which is non-null
					// in this branch.
					Long settleCurId = (Long) settleCurrency.getPkValue();
					Long exRateTableId = (Long) exRateTable.getPkValue();
					// Converts from the settlement currency to the bill currency at the
					// exchange-rate date.
					exChangeRate = getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
					bill.set("exchangerate", exChangeRate);
				}
			}

		}

	}

	// 获取币别
	private DynamicObject getCurrency(Map<Long, DynamicObject> currencyMapping, Long orgId) {
		// 获取基础资料币别
		DynamicObject currency = currencyMapping.get(orgId);
		// The cache lives only for one afterConvert call. A null result is never served from it,
		// so a failed lookup repeats for every bill with that org.
		if (currency != null) {
			// 如果存在则返回
			return currency;
		}
		// An org ID of zero is treated as having no org.
		if (orgId != 0L) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);
			if (map == null) {
				return null;
			}
			// 否则加载币别
			currency = BusinessDataServiceHelper.loadSingle(map.get("baseCurrencyID"), "bd_currency");
			currencyMapping.put(orgId, currency);
			return currency;
		}
		return null;
	}

	// 获取汇率表
	private DynamicObject getExRateTable(Map<Long, DynamicObject> exTableMapping, Long orgId) {
		// 基础资料汇率表
		DynamicObject exTable = exTableMapping.get(orgId);
		if (exTable != null) {
			// 如果存在则返回
			return exTable;
		}
		if (orgId != null) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);
			if (map == null) {
				return null;
			}
			// Without a table ID the table stays empty, and afterConvert then skips the rate
			// lookup.
			if (map.get("exchangeRateTableID") == null)
				return null;
			// 否则加载汇率表
			exTable = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"), "bd_exratetable");
			exTableMapping.put(orgId, exTable);
		}
		return exTable;
	}

	// 基础资料的基础核算组织 汇率表 币别
	private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		if (orgId == null)
			return null;
		// orgId是BU 拿公司ID
		Map<String, Object> mapOrg = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		if (mapOrg == null || mapOrg.get("id") == null) {
			return null;
		}
		// 获取单据核算组织的基础资料数据
		Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
		// An empty result is treated the same as no result.
		if (map == null || map.size() == 0) {
			return null;
		}
		return map;
	}

	/**
	 * @description 根据币别和汇率表id获取，对应时间点的汇率
	 * @param srcCurId
	 *            调出币别
	 * @param targCurId
	 *            调入币别
	 * @param exRateTableId
	 *            汇率表id
	 * @param date
	 *            时间点
	 * @return 汇率
	 */
	private BigDecimal getExChangeRate(Long srcCurId, Long targCurId, Long exRateTableId, Date date) {
		BigDecimal exChangeRate = ZERO;
		// 判断币别是否相同
		if (srcCurId != null && srcCurId.equals(targCurId)) {// 若币别相同，汇率为1
			exChangeRate = ONE;
		} else {// 若币别不同，查询汇率值
			// 调用系统工具类获取汇率
			exChangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targCurId, date);
		}
		return exChangeRate;
	}

}
