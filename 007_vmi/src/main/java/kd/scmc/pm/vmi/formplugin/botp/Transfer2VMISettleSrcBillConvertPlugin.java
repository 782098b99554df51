/*
 * Adjusts the source rows of a bill conversion and numbers the bills it produces. The source query
 * is widened with quantity fields and their linked counterparts. When the conversion options carry
 * both settledate and entryinfo, each source row gets the settle date as its bookdate, gets
 * per-entry field values decoded from the entryinfo JSON, and has its linked quantities added to
 * its quantities. After conversion, each target bill that has an org gets a code-rule number
 * prefixed with an asterisk.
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
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * <p>
 * 物权转移单下推（虚）供应商管理寄售结算单
 * 
 *
 */
public class Transfer2VMISettleSrcBillConvertPlugin extends AbstractConvertPlugIn {

	private static final Log log = LogFactory.getLog(Transfer2VMISettleSrcBillConvertPlugin.class);

	@Override
	public void afterBuildQueryParemeter(final AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// These six fields are fetched with the source rows so that updateEntryQtyInfo can read
		// and sum them later.
		e.addSrcField("qty");
		e.addSrcField("baseqty");
		e.addSrcField("auxqty");
		e.addSrcField("joinqty");
		e.addSrcField("joinbaseqty");
		e.addSrcField("joinauxqty");
	}

	@Override
	public void afterGetSourceData(final AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);
		final Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		final List<DynamicObject> sourceRows = e.getSourceRows();
		final Map<String, String> variables = getOption().getVariables();
		Transfer2VMISettleSrcBillConvertPlugin.log.info("物权转移单下推领料出库（虚）参数为 ：" + variables);
		// Nothing is changed unless both keys are present; with either missing, the rows pass
		// through untouched, quantities included.
		if ((variables != null) && variables.containsKey("settledate") && variables.containsKey("entryinfo")) {
			final String entryinfo = variables.get("entryinfo");
			final String settledateString = variables.get("settledate");
			Date settledate = null;
			if (StringUtils.isNotBlank(settledateString)) {
				// settledate is read as a millisecond timestamp. A blank value leaves settledate
				// null and bookdate unchanged, and a non-numeric value throws
				// NumberFormatException.
				settledate = new Date(Long.parseLong(settledateString));
			}
			// 单据日期属性名称。
			String bookDateN = null;
			final DynamicProperty bookDateProp = fldProperties.get("bookdate");
			if (null != bookDateProp) {
				bookDateN = bookDateProp.getName();
			}

			// This return comes after the settle date is parsed but before any row is touched, so
			// a blank entryinfo also skips the bookdate and quantity updates.
			if (StringUtils.isBlank(entryinfo)) {
				return;
			}
			Map<Long, Object> entryInfoMap = null;
			// The JSON maps each entry id to an object of field names and values. JSON object keys
			// are text, which is why parseCustomerVariables parses them into Long.
			entryInfoMap = SerializationUtils.fromJsonString(entryinfo, HashMap.class);
			final Set<String> fields = new HashSet<>(16);
			final Map<Long, Map<String, Object>> dataMap = parseCustomerVariables(entryInfoMap, fields);
			for (final DynamicObject bill : sourceRows) {
				if (null != settledate) {
					bill.set(bookDateN, settledate);
				}
				// 用参数中的值更新分录字段。
				updateEntryInfoFromVar(bill, dataMap, fldProperties);
				// This runs after the variable update, so a qty supplied in entryinfo is the base
				// that the linked quantity is added to.
				updateEntryQtyInfo(bill, fldProperties);
			}
		}
	}

	/**
	 * 把关联数量累加到数量、基本数量和辅助数量上
	 * 
	 * @param bill
	 * @param fldProperties
	 */
	private void updateEntryQtyInfo(DynamicObject bill, Map<String, DynamicProperty> fldProperties) {
		// 数量
		DynamicProperty qtyProperty = fldProperties.get("qty");
		DynamicProperty baseqtyProperty = fldProperties.get("baseqty");
		DynamicProperty auxqtyProperty = fldProperties.get("auxqty");
		// 关联数量
		DynamicProperty joinqtyProperty = fldProperties.get("joinqty");
		DynamicProperty joinbaseqtyProperty = fldProperties.get("joinbaseqty");
		DynamicProperty joinauxqtyProperty = fldProperties.get("joinauxqty");

		// Each of the three pairs is summed on its own. For example, qty 10 with joinqty 3 writes
		// back 13.
		BigDecimal qty = bill.getBigDecimal(qtyProperty).add(bill.getBigDecimal(joinqtyProperty));
		BigDecimal baseQty = bill.getBigDecimal(baseqtyProperty).add(bill.getBigDecimal(joinbaseqtyProperty));
		BigDecimal auxQty = bill.getBigDecimal(auxqtyProperty).add(bill.getBigDecimal(joinauxqtyProperty));
		// 回写累加后的数量
		bill.set(qtyProperty, qty);
		bill.set(baseqtyProperty, baseQty);
		bill.set(auxqtyProperty, auxQty);
	}

	/**
	 * 更新分录的所有输入框字段的值。
	 * 
	 * @param bill
	 * @param dataMap
	 * @param fldProperties
	 */
	private void updateEntryInfoFromVar(final DynamicObject bill, final Map<Long, Map<String, Object>> dataMap,
			final Map<String, DynamicProperty> fldProperties) {
		// The row id is cast to Long to match the Long keys built by parseCustomerVariables; a row
		// with no entry in dataMap is left as it is.
		final Long billentryID = (Long) bill.get(fldProperties.get("billentry.id"));
		final Map<String, Object> map = dataMap.get(billentryID);
		if (null != map) {
			for (final Map.Entry<String, Object> entry : map.entrySet()) {
				final String key = entry.getKey();
				final Object value = entry.getValue();
				final DynamicProperty dynamicProperty = fldProperties.get(key);
				// Keys from the JSON that are not fields of the source query are ignored.
				if (null == dynamicProperty) {
					continue;
				}
				// The value is set under the property's own name from fldProperties rather than
				// the JSON key.
				final String name = dynamicProperty.getName();
				bill.set(name, value);
			}
		}
	}

	/**
	 * 解析自定义参数。
	 * 
	 * @param variables
	 * @param fields
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, Object>> parseCustomerVariables(final Map<Long, Object> variables,
			final Set<String> fields) {
		final Map<Long, Map<String, Object>> allDataMap = new HashMap<>(16);
		try {
			// Field types are derived only from the first entry's keys, so a key that appears only
			// in later entries finds no type in propMap.
			final Map<String, Object> entryDataDetailMap = (Map<String, Object>) variables.entrySet().iterator().next().getValue();
			fields.addAll(entryDataDetailMap.keySet());
			final Map<String, Class<?>> propMap = getFieldsProp(fields);
			for (Map.Entry<Long, Object> entry : variables.entrySet()) {
				// 1、获取分录信息
				final HashMap<String, Object> dataMap = (HashMap<String, Object>) entry.getValue();
				// 2、获取分录ID
				final Long billEntryID = Long.parseLong(String.valueOf(entry.getKey()));
				if (dataMap != null) {
					// 3、循环Key值，类型转换
					for (Map.Entry<String, Object> dataEntry : dataMap.entrySet()) {
						// 4、获取key值
						final String key = dataEntry.getKey();
						// 5、获取json数据
						final Object jsonValue = dataEntry.getValue();
						// 6、解析JSON类型
						final Object value = JSONUtils.cast(jsonValue.toString(), propMap.get(key));
						// 7、重新赋值
						dataEntry.setValue(value);
					}
					// 8、加入集合
					allDataMap.put(billEntryID, dataMap);
				}
			}

			return allDataMap;
		} catch (final IOException e) {
			// A parse failure is logged and turned into a business exception, which stops the
			// push.
			Transfer2VMISettleSrcBillConvertPlugin.log.error(e.fillInStackTrace());
			throw new KDBizException(
					ResManager.loadKDString("下推时JSON解析出错。", "Transfer2VMISettleSrcBillConvertPlugin_0", "scmc-pm-vmi", new Object[0]));
		}
	}

	/**
	 * Maps each field to the Java type its JSON value should become: basedata to Long, decimal to
	 * BigDecimal, boolean to Boolean. Fields of other types, or fields not found on the source
	 * entity, get no entry.
	 */
	private Map<String, Class<?>> getFieldsProp(final Set<String> fields) {
		final BillEntityType srcMainType = getSrcMainType();
		final Map<String, Class<?>> map = new HashMap<>(16);
		for (final String field : fields) {
			final IDataEntityProperty property = srcMainType.findProperty(field);
			if (property != null) {
				if (property instanceof BasedataProp) {
					// 基础资料字段类型为长整型
					map.put(field, Long.class);
				} else if (property instanceof DecimalProp) {
					// 数字字段类型为BigDecimal
					map.put(field, BigDecimal.class);
				} else if (property instanceof BooleanProp) {
					map.put(field, Boolean.class);
				}
			}
		}
		return map;
	}

	@Override
	public void afterConvert(final AfterConvertEventArgs e) {
		super.afterConvert(e);

		final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

		// Only data entities of the target main type are numbered.
		final ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		final List<DynamicObject> tarBills = new ArrayList<>(16);
		for (int i = 0; i < entitys.length; i++) {
			tarBills.add(entitys[i].getDataEntity());
		}
		// 按编码规则批量获取单据编号
		final List<String> billNos = CodeRuleServiceHelper.getNumbers(getTgtMainType().getName(), tarBills);
		int billNoSeq = 0;
		for (final ExtendedDataEntity entity : entitys) {
			final DynamicObject bill = entity.getDataEntity();
			final DynamicObject org = bill.getDynamicObject("org");
			if (null == org) {
				// The counter still advances for a bill without an org, so later bills keep the
				// number at their own position. For example, with three bills where the second
				// lacks an org, the first gets "*" plus billNos[0] and the third gets "*" plus
				// billNos[2].
				++billNoSeq;
				continue;
			}
			final Long orgId = (Long) org.getPkValue();
			// If fewer numbers come back than there are bills, the remaining bills keep their
			// existing billno.
			if ((billNos != null) && (billNos.size() > billNoSeq)) {
				bill.set("billno", "*" + billNos.get(billNoSeq));
				++billNoSeq;
			}
		}
	}
}
