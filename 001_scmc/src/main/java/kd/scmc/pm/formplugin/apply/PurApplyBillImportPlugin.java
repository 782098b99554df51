/*
 * Checks and completes purchase application bills that come from file import or from an API call.
 * initImportData flags the creation type through BillImportHelper and caches the organisation ids
 * the user may use. beforeImportData works only on import or API rows. It rejects a row whose
 * organisation is outside that cached list and rewrites the entry operator and operator group into
 * id maps. For imports it also checks the bill type's form, whether the supplier may be used and
 * whether the supplier is VMI-enabled. afterImportData fills in defaults, quantities, amounts,
 * operators and the bill total, and the methods share lookups through tempCache.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 采购申请单导入、API创建插件
 * 
 */
public class PurApplyBillImportPlugin extends AbstractFormPlugin {

	private final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * Holds lookups for as long as this plugin instance lives, so later rows reuse them. Its keys
	 * are "hasPermissionOrg", per-organisation filters and parameters, and per-material operator
	 * info. The org-and-material keys are plain string joins, e.g. org 100 with material 23 gives
	 * "10023".
	 */
	private Map<String, Object> tempCache = new HashMap<>();

	/**
	 * Does nothing for an empty batch. Otherwise it flags the creation type and loads the
	 * permitted organisation list only once into tempCache. beforeImportData treats a missing list
	 * as no permission, so this method must run first or every import or API row is rejected.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		if (sourceDataList.isEmpty()) {
			return;
		}
		IPageCache pageCache = getPageCache();
		BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);

		IDataModel model = (IDataModel) e.getSource();

		List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
		if (hasPermissionOrg == null) {
			hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
			tempCache.put("hasPermissionOrg", hasPermissionOrg);
		}
	}

	/**
	 * Returns at the first failing check. A rejection sets the cancel message and also turns off
	 * afterImportData, so a rejected row gets no defaults or amounts. A row with no resolvable
	 * organisation is passed through unchecked.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 校验组织权限/单据类型/供应商等
		String billcretype = (String) getPageCache().get("billcretype");
		// 不是导入，API
		if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {
			// Bills created any other way skip every check below.
			return;
		}
		DynamicObject org = this.getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null, null);
		if (org == null) {
			return;
		}

		List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
		// A null list means initImportData never cached one, and that row is rejected the same as
		// an organisation outside the list.
		if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
			Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));

			e.setCancel(true);
			// The message shows the organisation value as the user supplied it in the import
			// column, not the loaded record.
			e.setCancelMessage(String.format(ResManager.loadKDString("申请组织“%1$s”不在用户权限范围内。",
					"PurApplyBillImportPlugin_0", "scmc-pm-formplugin", new Object[0]),
					propMap.get(propMap.get("importprop"))));
			e.setFireAfterImportData(false);

			return;
		}

		Map<?, ?> billEntry = (Map<?, ?>) BillImportHelper.format4ImportAndApi(e.getSourceData().get("billentry"));
		if (billEntry != null) {
			List<Map> sourceData = (List<Map>) billEntry.get("sourceData");
			// The operator fields are rewritten in place as {"id": pk} maps, so the import later
			// binds by primary key instead of by the user's number or name.
			for (Map enrty : sourceData) {
				Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(enrty.get("entryoperatorgroup"));
				Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(enrty.get("entryoperator"));
				// When both group and operator are given, the group is looked up by its import
				// value, limited to groups this organisation may use. The operator is then matched
				// only among that group's members.
				if (operatorGroupMap != null && operatorMap != null) {
					QFilter operatorgroupOrgFilter = this.getBaseDataOrgFilterFromCache(org, "operatorgroup",
							"bd_operatorgroup");
					DynamicObject operatorGroup = this.getBaseDataFromCache(enrty, "entryoperatorgroup",
							"bd_operatorgroup", "id,operatornumber,operatorname",
							new QFilter[] {
									new QFilter((String) operatorGroupMap.get("importprop"), "=",
											operatorGroupMap.get(operatorGroupMap.get("importprop"))),
									operatorgroupOrgFilter });
					if (operatorGroup != null) {
						// An operator field with no value leaves the row as given.
						if (operatorMap.get(operatorMap.get("importprop")) == null) {
							continue;
						}
						DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
						for (DynamicObject operator : entryentity) {
							// The operator's import value is compared with the member field of the
							// same property name. On the first match the inner loop ends.
							if (operatorMap.get(operatorMap.get("importprop"))
									.equals(operator.getString((String) operatorMap.get("importprop")))) {
								Map<String, Object> newOperator = new HashMap<>();
								newOperator.put("id", operator.getPkValue());
								enrty.put("entryoperator", newOperator);
								break;
							}
						}
					}
				} else if (operatorMap != null && operatorMap.get(operatorMap.get("importprop")) != null) {
					QFilter operatorgroupOrgFilter = this.getBaseDataOrgFilterFromCache(org, "operatorgroup",
							"bd_operatorgroup");
					QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");
					Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache(
							"bd_operatorgroup", "id,operatornumber,operatorname",
							new QFilter[] { operatorgroupOrgFilter, operatorgroupTypeFilter });
					for (DynamicObject operatorGroup : operatorgroups.values()) {
						DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
						for (DynamicObject operator : entryentity) {
							if (operatorMap.get(operatorMap.get("importprop"))
									.equals(operator.getString((String) operatorMap.get("importprop")))) {
								Map<String, Object> newOperator = new HashMap<>();
								newOperator.put("id", operator.getPkValue());
								enrty.put("entryoperator", newOperator);
								Map<String, Object> newOperatorGroup = new HashMap<>();
								newOperatorGroup.put("id", operatorGroup.getPkValue());
								enrty.put("entryoperatorgroup", newOperatorGroup);
								break;
							}
						}
					}
				}
			}
		}

		// The bill type, supplier and VMI checks run only for file imports, not API calls.
		if (BillImportHelper.isImport(billcretype)) {
			DynamicObject billtype = this.getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype",
					"billformid", null);
			if (billtype == null) {
				// Without a resolvable bill type, the supplier and VMI checks below are also
				// skipped.
				return;
			}
			String formId = this.getView().getFormShowParameter().getFormId();
			// The bill type must belong to the form doing the import, e.g. a type whose billformid
			// differs from the current form id is refused.
			if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("单据类型不符，无法导入。", "PurApplyBillImportPlugin_8",
						"scmc-pm-formplugin", new Object[0]));
				e.setFireAfterImportData(false);

				return;
			}

			Map<?, ?> billtypeMap = (Map<?, ?>) BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
			// The bill type parameter is cached per imported bill type value, so rows that share a
			// bill type load it once.
			DynamicObject billtypeparameter = (DynamicObject) tempCache
					.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
			if (billtype != null && billtypeparameter == null) {
				billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("pm_purapplybill",
						"pm_billtypeparameter", (Long) billtype.getPkValue());
				tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")),
						billtypeparameter);
			}

			// The supplier usage filter depends only on the organisation, so it is built once per
			// organisation id.
			QFilter supplierOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_supplierOrgFilter");
			if (supplierOrgFilter == null) {
				supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) org.getPkValue());
				tempCache.put(org.getPkValue() + "_supplierOrgFilter", supplierOrgFilter);
			}

			Map<?, ?> supplierMap = (Map<?, ?>) BillImportHelper.format4ImportAndApi(e.getSourceData().get("supplier"));
			if (supplierMap != null) {
				// The supplier is looked up by its import value and must also pass the
				// organisation filter. A supplier that exists but is outside this organisation's
				// usage range therefore comes back null.
				DynamicObject supplier = this.getBaseDataFromCache(e.getSourceData(), "supplier", "bd_supplier",
						"id,enablevmi",
						new QFilter[] {
								new QFilter((String) supplierMap.get("importprop"), "=",
										supplierMap.get(supplierMap.get("importprop"))),
								supplierOrgFilter });
				if (supplier == null) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("供应商“%1$s”不在该采购组织的使用范围内。", "PurApplyBillImportPlugin_1",
									"scmc-pm-formplugin", new Object[0]),
							supplierMap.get(supplierMap.get("importprop"))));
					e.setFireAfterImportData(false);

					return;
				}

				DynamicObject bizType = this.getBaseDataFromCache(e.getSourceData(), "biztype", "bd_biztype", null,
						null);
				if (bizType != null) {
					// A VMI business type needs a supplier with enablevmi set. A missing business
					// type skips this check.
					if (BizCategoryHelper.isVMI((Long) bizType.getPkValue())
							&& !supplier.getBoolean("enablevmi")) {
						e.setCancel(true);
						e.setCancelMessage(String.format(
								ResManager.loadKDString("供应商“%1$s”不属于“可VMI”的供应商。", "PurApplyBillImportPlugin_2",
										"scmc-pm-formplugin", new Object[0]),
										supplierMap.get(supplierMap.get("importprop"))));
						e.setFireAfterImportData(false);

						return;
					}
				}
			}
		}

		return;
	}

	/**
	 * For API bills it only calls PurApplyBillHelper.completeBillInfo on the current bill. For
	 * imports it marks the creation type as "1" and sets the status to SAVE. Then, row by row, it
	 * fills units, base quantity, tax and amounts, and default operators, and sums amount-with-tax
	 * into totalallamount.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// 导入或API创建后补全单据信息
		String billcretype = (String) getPageCache().get("billcretype");
		IDataModel model = this.getModel();
		
		if (BillImportHelper.isAPI(billcretype)) {
			DynamicObject bill = (DynamicObject) model.getDataEntity(true);
			PurApplyBillHelper.completeBillInfo(Collections.singletonList(bill));
		} else if (BillImportHelper.isImport(billcretype)) {
			model.setValue("billcretype", "1");

			DynamicObject org = (DynamicObject) model.getValue("org");
			// The creation type is already set when a missing organisation ends the work here, so
			// no status, currency or amounts are filled.
			if (org == null) {
				return;
			}

			DynamicObject currency = (DynamicObject) model.getValue("currency");

			DynamicObject billType = (DynamicObject) model.getValue("billtype");
			DynamicObject bizType = (DynamicObject) model.getValue("biztype");
			model.setValue("billstatus", StatusEnum.SAVE.getValue());
			// A business type is defaulted only when the user gave none, taken from the bill
			// type's parameters.
			if (billType != null && bizType == null) {
				Long bizTypeId = (Long) tempCache.get(billType.getPkValue() + "-biztype");
				if (bizTypeId == null) {
					// 从系统参数拿业务类型
					bizTypeId = BizTypeHelper.getDefaultBizType("pm_purapplybill", (Long) billType.getPkValue(),
							"pm_billtypeparameter");
					if (bizTypeId != null) {
						// Only a found id is cached, so a bill type with no default is queried
						// again for every row.
						tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
					}
				}
				if (bizTypeId != null) {
					model.setValue("biztype", bizTypeId);
				}
			}

			DynamicObject defaultLineType = null;
			// The business type is read again because the step above may have just set it. Its
			// default line type later fills rows that have none.
			bizType = (DynamicObject) model.getValue("biztype");
			if (bizType != null) {
				Long lineTypeId = BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
				if (lineTypeId != null) {
					defaultLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
				}
			}
			// A bill with no currency gets the organisation's base currency. The currency table is
			// cached per organisation.
			if (currency == null) {
				// 币别和汇率表
				Map<String, Long> currencyMap = (Map<String, Long>) tempCache.get(org.getPkValue() + "-currencyMap");
				if (currencyMap == null) {
					currencyMap = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
					if (currencyMap != null) {
						tempCache.put(org.getPkValue() + "-currencyMap", currencyMap);
						model.setValue("currency", currencyMap.get("baseCurrencyID"));
					}
				} else {
					model.setValue("currency", currencyMap.get("baseCurrencyID"));
				}
			}

			BigDecimal totalAmount = ZERO;

			// 填入各物料数量、金额
			String entityName = model.getDataEntityType().getName();
			DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
			if (billentrys != null) {
				Long orgId = (Long) org.getPkValue();
				boolean isUpApply = false;
				// Plan bills never get operators from the material. For other bills the
				// organisation parameter "purapplyfitoperator" decides, and it is cached only when
				// it is a Boolean.
				if (!entityName.equals("pm_purplanbill")) {
					if (tempCache.containsKey(orgId + "Operator")) {
						isUpApply = (boolean) tempCache.get(orgId + "Operator");
					} else {
						Object isUpApplyObj = AppParameterHelper.getPmAppParameter(orgId,
								"purapplyfitoperator");
						if (isUpApplyObj instanceof Boolean) {
							isUpApply = (boolean) isUpApplyObj;
							tempCache.put(orgId + "Operator", (boolean) isUpApplyObj);
						}
					}
					if (isUpApply) {
						// Only materials not yet cached for this organisation are gathered, so a
						// batch of rows fetches their fit operators in one call.
						Set<Long> materialNumber = new HashSet<Long>(billentrys.size());
						for (DynamicObject billEntry : billentrys) {
							DynamicObject material = billEntry.getDynamicObject("material");
							material = material == null ? null : material.getDynamicObject("masterid");
							if (material != null) {
								Long materialId = (Long) material.getPkValue();
								String OperatorKey = String.valueOf(orgId) + String.valueOf(materialId);
								if (!tempCache.containsKey(OperatorKey)) {
									materialNumber.add(materialId);
								}
							}
						}
						if (materialNumber.size() > 0) {
							Map<Long, Map<String, Object>> operatorMap = PurApplyBillHelper
									.getMaterialFitOperatorNew(orgId, materialNumber);
							if (operatorMap != null && operatorMap.size() > 0) {
								for (Map.Entry<Long, Map<String, Object>> operatorMaps : operatorMap.entrySet()) {
									// Each result is stored under the org-and-material key that
									// the operator fill in the row loop reads.
									tempCache.put(String.valueOf(orgId) + String.valueOf(operatorMaps.getKey()),
											operatorMaps.getValue());
								}
							}
						}
					}

				}
				int index = 0;
				for (DynamicObject billentry : billentrys) {
					// seq is 1-based, so the first row (seq 1) is model row 0. The increment at
					// the bottom of the loop is overwritten here on the next pass.
					index = billentry.getInt("seq") - 1;
					// 物料
					DynamicObject material = billentry.getDynamicObject("material");

					// Rows without a material master get no units, amounts or operator and add
					// nothing to the total.
					if (material == null || material.getDynamicObject("masterid") == null) {
						continue;
					}

					// 行类型
					DynamicObject lineType = billentry.getDynamicObject("linetype");
					if (lineType == null && defaultLineType != null) {
						billentry.set("linetype", defaultLineType);
					}

					DynamicObject materialMasterId = material.getDynamicObject("masterid");
					model.setValue("materialmasterid", materialMasterId.getPkValue(), index);
					boolean isdisposable = materialMasterId.getBoolean("isdisposable");
					// A disposable material keeps a name the user entered. Any other material
					// always takes the master's name, even over a user value.
					if (StringUtils.isBlank(billentry.getString("materialname")) || !isdisposable) {
						billentry.set("materialname", (materialMasterId.getLocaleString("name")).toString());
					}

					billentry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));
					billentry.set("auxunit", material.getDynamicObject("masterid").getDynamicObject("auxptyunit"));
					DynamicObject unit = (DynamicObject) billentry.getDynamicObject("unit");
					DynamicObject baseunit = (DynamicObject) billentry.getDynamicObject("baseunit");
					// A missing unit is taken from the row material's purchase unit.
					if (unit == null) {
						unit = material.getDynamicObject("purchaseunit");
						billentry.set("unit", unit);
					}
					if (unit != null && baseunit != null) {
						// The same unit copies applyqty to baseqty as is. A different unit
						// converts it, e.g. 2 boxes of 12 become 24 base units if the conversion
						// defines that rate.
						if (unit.getPkValue().equals(baseunit.getPkValue())) {
							billentry.set("baseqty", billentry.getBigDecimal("applyqty"));
						} else {
							billentry.set("baseqty",
									BillQtyAndUnitHelper.getDesQtyConv(
											(Long) material.getDynamicObject("masterid").getPkValue(),
											(DynamicObject) unit, billentry.getBigDecimal("applyqty"),
											(DynamicObject) baseunit));
						}
					}

					AmountInfo amountInfo = new AmountInfo();
					// A bill with no tax flag is priced as tax-inclusive. The precisions come from
					// the bill currency, which must be set by now.
					if (model.getValue("istax") == null) {
						amountInfo.setTax(true);
					} else {
						amountInfo.setTax((Boolean) model.getValue("istax"));
					}
					amountInfo.setQty(billentry.getBigDecimal("applyqty"));
					amountInfo.setPrice(billentry.getBigDecimal("price"));
					amountInfo.setPriceAndTax(billentry.getBigDecimal("priceandtax"));
					amountInfo.setCurrencyAmtPrecision(((DynamicObject) model.getValue("currency")).getInt("amtprecision"));
					amountInfo.setSettleAmtPrecision(((DynamicObject) model.getValue("currency")).getInt("amtprecision"));
					amountInfo.setSettlePricePrecision(((DynamicObject) model.getValue("currency")).getInt("priceprecision"));

					DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
					// A row with no tax rate record is priced at a zero rate and stores taxrate 0.
					if (taxRateId == null) {
						amountInfo.setTaxRate(ZERO);
						billentry.set("taxrate", ZERO);
					} else {
						BigDecimal taxRate = (BigDecimal) taxRateId.getBigDecimal("taxrate");
						amountInfo.setTaxRate(taxRate);
						billentry.set("taxrate", taxRate);
					}
					// AmountHelper derives price, tax and totals from the quantity, prices, rate
					// and precisions set above. The results overwrite the row's own price fields,
					// and qty is reset to applyqty.
					amountInfo = AmountHelper.getAmount(amountInfo);

					billentry.set("price", amountInfo.getPrice());
					billentry.set("qty", billentry.getBigDecimal("applyqty"));
					billentry.set("priceandtax", amountInfo.getPriceAndTax());
					billentry.set("taxamount", amountInfo.getTaxAmount());
					billentry.set("amount", amountInfo.getAmount());
					billentry.set("amountandtax", amountInfo.getAmountAndTax());
					// The bill total adds up amount-with-tax, e.g. rows of 113 and 56.5 give
					// 169.5.
					totalAmount = totalAmount.add(amountInfo.getAmountAndTax());
					
					DynamicObject entryoperator = billentry.getDynamicObject("entryoperator");
                    DynamicObject entryoperatorgroup = billentry.getDynamicObject("entryoperatorgroup");
                    // Operators are filled only when the row has neither an operator nor a group.
                    // Both the loaded object and the raw value are checked.
                    if (entryoperator == null && entryoperatorgroup == null) {
                    	if (billentry.get("entryoperator") == null && billentry.get("entryoperatorgroup") == null) {
                            Object isUpApplyObj = tempCache.get(orgId + "Operator");
                            if (isUpApplyObj instanceof Boolean && (boolean) isUpApplyObj && !entityName.equals("pm_purplanbill")) {
                                Long number = (Long) materialMasterId.getPkValue();
                                String OperatorKey = String.valueOf(orgId) + String.valueOf(number);
                                Object materFitOpeInfoObj = tempCache.get(OperatorKey);
                                // A material with no fit-operator entry in tempCache leaves the
                                // row's operator empty.
                                if (materFitOpeInfoObj instanceof Map) {
                                    Map<String, Object> materFitOpeInfo = (Map<String, Object>) materFitOpeInfoObj;
                                    billentry.set("entryoperator_id", materFitOpeInfo.get("operator"));
                                    billentry.set("entryoperatorgroup_id", materFitOpeInfo.get("operatorgroup"));
                                }
                            }
                    	}
                    }

					index++;
				}


				// 合计
				model.setValue("totalallamount", totalAmount);
			}
		}

		return;
	}

	/**
	 * Resolves an import or API field to a base data record. format4ImportAndApi gives a map whose
	 * "importprop" entry names the key holding the user's value, e.g. if importprop is "number",
	 * the value sits under "number". A tempCache entry keyed propName_value is returned first.
	 * Otherwise it queries with the given select (default "id") and filters, which default to
	 * importprop equal to that value. It returns null for null source data or an absent field.
	 */
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
			String select, QFilter[] qFilters) {
		if (sourceData == null) {
			return null;
		}
		Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
		String importProp = null;
		if (propMap != null) {
			importProp = (String) propMap.get("importprop");

			DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
			if (value == null) {
				if (select == null) {
					select = "id";
				}
				if (qFilters == null) {
					qFilters = new QFilter[] {
							new QFilter(importProp, "=", propMap.get(importProp)) };
				}

				value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
			}

			return value;
		}

		return null;
	}

	/**
	 * Builds the usage-range filter of one base data entity for an organisation and caches it
	 * under the organisation id, property name and "OrgFilter", so each entity and organisation
	 * pair is built once.
	 */
	private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
		QFilter baseDataOrgFilter = (QFilter) tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
		if (baseDataOrgFilter == null) {
			baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());
			tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
		}
		return baseDataOrgFilter;
	}

}
