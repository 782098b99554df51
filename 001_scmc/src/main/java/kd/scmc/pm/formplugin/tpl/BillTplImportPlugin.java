/*
 * Checks and completes bill rows as they are imported. initImportData stores the creation type in
 * the page cache and loads the organizations the user may access. beforeImportData then checks
 * each source row, which it can still rewrite: organization permission, bill type, supplier scope,
 * VMI and supplier functions, and operator lookup. It cancels a failing row with a message and
 * turns off its after-import step. afterImportData fills the saved model with defaults
 * (department, dates, status, currencies, suppliers), normalizes each entry's units, quantities,
 * discount and tax, then recomputes totals. All three handlers share tempCache, and initImportData
 * must run first, or every row that names an organization is cancelled.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.SupplierFunction;
import kd.scmc.pm.enums.UnitConvertDirEnum;

/**
 * Takes part in the form's data-import events; all lookups made while a batch is imported share
 * this instance's tempCache.
 */
public class BillTplImportPlugin extends AbstractFormPlugin {

	/**
	 * Shared zero used for the discount-rate, tax-rate and total defaults below.
	 */
	private final BigDecimal ZERO = BigDecimal.ZERO;

	// 缓存各种信息，提高导入效率
	private Map<String, Object> tempCache = new HashMap<>();

	/**
	 * Runs once per import batch, before any row is checked.
	 */
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		// With no rows, neither the creation-type flag nor the permission list is set up.
		if (sourceDataList.isEmpty()) {
			return;
		}
		IPageCache pageCache = getPageCache();

		// The page cache given to this helper is where beforeImportData and afterImportData later
		// read "billcretype".
		BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
		IDataModel model = (IDataModel) e.getSource();

		// The permitted organization ids are loaded once per plugin instance and reused for every
		// row.
		List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
		if (hasPermissionOrg == null) {
			hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
			this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
		}
	}

	/**
	 * Called for each source row; cancelling here skips the row and, through
	 * setFireAfterImportData(false), its afterImportData call.
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		String billcretype = (String) getPageCache().get("billcretype");
		// Rows from other creation types get none of these checks or rewrites.
		if ((!BillImportHelper.isImport(billcretype)) && (!BillImportHelper.isAPI(billcretype))) {
			return;
		}
		Map<String, Object> data = e.getSourceData();

		// With no filters passed, the organization is looked up by its import value and cached
		// under "org_<value>".
		DynamicObject org = getBaseDataFromCache(data, "org", "bos_org", null, null);
		if (org == null) {
			// A row with no organization, or one that cannot be resolved, is let through
			// unchecked.
			return;
		}
		List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
		// A missing list means initImportData did not load it, and the row is refused. The message
		// shows the value of the field that importprop names: if importprop is "number" and the
		// row holds number "100", it shows 100.
		if ((hasPermissionOrg == null) || (!(hasPermissionOrg.contains(org.getPkValue())))) {
			Object orgs = data.get("org");
			Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(orgs);
			e.setCancel(true);
			e.setCancelMessage(String.format(ResManager.loadKDString("采购组织“%1$s”不在用户权限范围内。",
					"BillTplImportPlugin_0", "scmc-pm-formplugin", new Object[0]),
					new Object[] { propMap.get(propMap.get("importprop")) }));
			e.setFireAfterImportData(false);
			return;
		}
		// Bill type and supplier checks apply only to file import, not to API calls.
		if (BillImportHelper.isImport(billcretype)) {
			DynamicObject billtype = getBaseDataFromCache(data, "billtype", "bos_billtype", "billformid", null);
			if (billtype == null) {
				return;
			}
			String formId = getView().getFormShowParameter().getFormId();

			// The bill type's form must be the form being imported into; a bill type from another
			// form cancels the row.
			if (!((DynamicObject) billtype.getDynamicObject("billformid")).getPkValue().equals(formId)) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("单据类型不符，无法导入。", "BillTplImportPlugin_5", "scmc-pm-formplugin",
						new Object[0]));
				e.setFireAfterImportData(false);
				return;
			}
			Map<?, ?> billtypeMap = BillImportHelper.format4ImportAndApi(data.get("billtype"));
			// The bill type parameter is fetched once for each distinct bill type import value,
			// then served from tempCache.
			DynamicObject billtypeparameter = (DynamicObject) this.tempCache
					.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
			if ((billtype != null) && (billtypeparameter == null)) {
				billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId,
						"pm_billtypeparameter", (Long) billtype.getPkValue());
				this.tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")),
						billtypeparameter);
			}

			Map<?, ?> supplierMap = BillImportHelper.format4ImportAndApi(data.get("supplier"));

			// The ordering supplier, the VMI check and its function check run only when the row
			// names an ordering supplier.
			if (supplierMap != null) {
				if (!validSupplier(e, "supplier", SupplierFunction.PURCHASE, org)) {
					return;
				}
				DynamicObject bizType = getBaseDataFromCache(data, "biztype", "bd_biztype", null, null);

				// The supplier is loaded with org-scope filters, so it is not kept in tempCache
				// and is queried again for each row.
				DynamicObject supplier = getSupplier(data, supplierMap, "supplier", org);
				// A VMI business type needs a supplier whose enablevmi flag is set. With a VMI
				// biztype and enablevmi false, the row is cancelled. A missing biztype or supplier
				// skips the check.
				if ((bizType != null) && (BizCategoryHelper.isVMI((Long) bizType.getPkValue())) && (supplier != null)
						&& (!supplier.getBoolean("enablevmi"))) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("订货供应商“%1$s”不是可VMI的供应商", "BillTplImportPlugin_2", "scmc-pm-formplugin",
									new Object[0]),
							new Object[] { supplierMap.get(supplierMap.get("importprop")) }));
					e.setFireAfterImportData(false);
					return;
				}
			}
			// The delivery, invoice and receiving suppliers are checked in this order, and the
			// first failure stops the row. validSupplier passes a field the row leaves empty.
			if (!validSupplier(e, "providersupplier", SupplierFunction.DELIVER, org)) {
				return;
			}
			if (!validSupplier(e, "invoicesupplier", SupplierFunction.INVOICE, org)) {
				return;
			}
			if (!validSupplier(e, "receivesupplier", SupplierFunction.RECEIVE, org)) {
				return;
			}

		}

		// Operator resolution applies to both import and API rows.
		Map<?, ?> operatorgroupMap = BillImportHelper.format4ImportAndApi(data.get("operatorgroup"));
		Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(data.get("operator"));
		// When both group and operator are given, the group must be visible to the organization
		// and have non-invalid entries. The operator is then matched among that group's entries.
		if ((operatorgroupMap != null) && (operatorMap != null)) {
			QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");

			QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);

			DynamicObject operatorgroup = getBaseDataFromCache(data, "operatorgroup", "bd_operatorgroup",
					"id,operatornumber,operatorname,invalid", new QFilter[] {
							new QFilter((String) operatorgroupMap.get("importprop"), "=",
									operatorgroupMap.get(operatorgroupMap.get("importprop"))),
							operatorgroupOrgFilter, invalidFilter });

			// An unresolved group or an empty operator value leaves the row as it is, without
			// cancelling.
			if ((operatorgroup == null) || (operatorMap.get(operatorMap.get("importprop")) == null)) {
				return;
			}
			DynamicObjectCollection entryentity = operatorgroup.getDynamicObjectCollection("entryentity");
			for (DynamicObject operator : entryentity) {
				// Each entry's field named by importprop is compared with the import value. On the
				// first match the operator reference is replaced by {"id": entry pk}. If nothing
				// matches, the original value stays and no error is raised.
				if (!operatorMap.get(operatorMap.get("importprop"))
						.equals(operator.getString((String) operatorMap.get("importprop")))) {
					continue;
				}
				Map newOperator = new HashMap();
				newOperator.put("id", operator.getPkValue());
				data.put("operator", newOperator);
				break;
			}
		} else if (operatorMap != null) {
			// With only an operator given, every group of type "CGZ" visible to the organization
			// is searched.
			QFilter operatorgroupOrgFilter = getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup");

			QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "CGZ");

			QFilter invalidFilter = new QFilter("entryentity.invalid", "=", Boolean.FALSE);

			Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
					"id,operatornumber,operatorname,invalid", new QFilter[] { operatorgroupOrgFilter,
							operatorgroupTypeFilter, invalidFilter });

			// Stays true until a match is found. The first matching entry sets both operator and
			// operatorgroup by id and ends the inner loop.
			boolean flag = true;
			for (DynamicObject operatorgroup : operatorgroups.values()) {
				DynamicObjectCollection entryentity = operatorgroup.getDynamicObjectCollection("entryentity");
				for (DynamicObject operator : entryentity) {
					if (!operatorMap.get(operatorMap.get("importprop"))
							.equals(operator.getString((String) operatorMap.get("importprop")))) {
						continue;
					}
					Map newOperator = new HashMap();
					newOperator.put("id", operator.getPkValue());
					data.put("operator", newOperator);

					Map newOperatorGroup = new HashMap();
					newOperatorGroup.put("id", operatorgroup.getPkValue());
					data.put("operatorgroup", newOperatorGroup);
					flag = false;
					break;
				}

			}

			// No group containing the operator means the row is cancelled with the operator's
			// import value in the message.
			if (!flag)
				return;
			e.setCancel(true);
			e.setCancelMessage(String.format(ResManager.loadKDString("业务员“%1$s”不在该采购组织的使用范围内。",
					"BillTplImportPlugin_3", "scmc-pm-formplugin", new Object[0]),
					new Object[] { operatorMap.get(operatorMap.get("importprop")) }));
			e.setFireAfterImportData(false);
		}
	}

	/**
	 * Runs after a row is loaded into the model; only file imports are completed here.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		IDataModel model = getModel();
		String billCreType = (String) getPageCache().get("billcretype");
		if (!BillImportHelper.isImport(billCreType)) {

			return;
		}
		model.setValue("billcretype", "1");

		// Every default below needs the organization, so a model without one is left as loaded.
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org == null) {
			return;
		}
		// A missing department is taken from the operator's user main organization. With no
		// operator, null is written.
		DynamicObject dept = (DynamicObject) model.getValue("dept");
		if (dept == null) {
			DynamicObject operator = (DynamicObject) model.getValue("operator");
			Long deptID = getMainDeptByOperatorFromCache(operator);
			model.setValue("dept", deptID);
		}
		Date bizTime = (Date) model.getValue("biztime");
		// A missing business time becomes the current time in milliseconds.
		if (bizTime == null) {
			model.setValue("biztime", Long.valueOf(System.currentTimeMillis()));
		}

		model.setValue("billstatus", StatusEnum.SAVE.getValue());

		// Must follow the biztime default so the exchange-rate date is never left empty because
		// biztime was blank.
		Date exRateDate = (Date) model.getValue("exratedate");
		if (exRateDate == null) {
			exRateDate = (Date) model.getValue("biztime");
			model.setValue("exratedate", exRateDate);
		}
		DynamicObject exRateTableDy = (DynamicObject) model.getValue("exratetable");
		DynamicObject currencyDy = (DynamicObject) model.getValue("currency");

		DynamicObject settleCurrencyDy = (DynamicObject) model.getValue("settlecurrency");
		BigDecimal exChangeRate = (BigDecimal) model.getValue("exchangerate");
		DynamicObject supplier = (DynamicObject) model.getValue("supplier");
		// Delivery, invoice and receiving suppliers left empty are filled from the ordering
		// supplier's linked ids; fields already given are kept.
		if (supplier != null) {
			if (model.getValue("providersupplier") == null) {
				model.setValue("providersupplier", SupplierHelper.getOtherSupplierId(supplier, "deliversupplierid"));
			}
			if (model.getValue("invoicesupplier") == null) {
				model.setValue("invoicesupplier", SupplierHelper.getOtherSupplierId(supplier, "invoicesupplierid"));
			}
			if (model.getValue("receivesupplier") == null) {
				model.setValue("receivesupplier", SupplierHelper.getOtherSupplierId(supplier, "receivingsupplierid"));
			}
		}
		Long exRateTableId;
		// Both the rate table and the currency come from the same helper, but each is cached under
		// its own key per organization, so the helper can run twice for one organization.
		if (exRateTableDy == null) {
			exRateTableId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(),
					org.getPkValue() + "-exRateMap", "exchangeRateTableID");

			if (exRateTableId != null) {
				model.setValue("exratetable", exRateTableId);
			}
		} else {
			exRateTableId = (Long) exRateTableDy.getPkValue();
		}
		Long currencyId;
		if (currencyDy == null) {
			currencyId = getCurrencyOrExRateTableFromCache((Long) org.getPkValue(),
					org.getPkValue() + "-currencyMap", "baseCurrencyID");

			if (currencyId != null) {
				model.setValue("currency", currencyId);
			}
		} else {
			currencyId = (Long) currencyDy.getPkValue();
		}
		Long settleCurrencyId;
		// Without a settlement currency, the bill settles in its own currency at rate 1 with the
		// direct exchange type.
		if (settleCurrencyDy == null) {
			settleCurrencyId = currencyId;
			model.setValue("settlecurrency", settleCurrencyId);

			exChangeRate = BigDecimal.ONE;
			model.setValue("exchangerate", exChangeRate);

			String exchangeType = ExchangeTypeEnum.DIRECT.getValue();
			model.setValue("exchangetype", exchangeType);
		} else {
			settleCurrencyId = (Long) settleCurrencyDy.getPkValue();
		}

		// Exchange type is always replaced by the one the rate lookup returns, even just after the
		// DIRECT default. The rate is written only when blank, so the default of 1 is kept.
		// Example: settlement currency given, rate blank, table rate 6.5 gives 6.5.
		Map exRateMap = CurrencyHelper.getExRateMap(settleCurrencyId, currencyId, exRateTableId, exRateDate);

		BigDecimal exRate = (BigDecimal) exRateMap.get("exchangerate");

		String exchangeType = (String) exRateMap.get("exchangetype");
		model.setValue("exchangetype", exchangeType);
		if (BigDecimalUtil.isBlank(exChangeRate)) {
			model.setValue("exchangerate", exRate);
		}
		DynamicObjectCollection billEntries = (DynamicObjectCollection) model.getValue("billentry");
		Map<String, BigDecimal> totalAmountMap = null;
		if (billEntries != null) {
			int index;
			for (DynamicObject billEntry : billEntries) {
				// seq is 1-based, so row seq 3 is model index 2 for setValue.
				index = billEntry.getInt("seq") - 1;
				DynamicObject material = billEntry.getDynamicObject("material");
				// Entries without a material or its master get none of the unit, quantity,
				// discount or tax defaults.
				if ((material == null) || (material.getDynamicObject("masterid") == null)) {
					continue;
				}
				DynamicObject materialMasterID = material.getDynamicObject("masterid");
				model.setValue("materialmasterid", materialMasterID.getPkValue(), index);
				boolean isDisposable = materialMasterID.getBoolean("isdisposable");
				// The name from the row is kept only for disposable materials that supply one;
				// otherwise the master's localized name replaces it.
				if ((StringUtils.isBlank(billEntry.get("materialname"))) || (!isDisposable)) {

					billEntry.set("materialname", materialMasterID.getLocaleString("name").toString());

				}

				// Base unit always comes from the material master, whatever the row held.
				billEntry.set("baseunit", material.getDynamicObject("masterid").getDynamicObject("baseunit"));

				DynamicObject unit = billEntry.getDynamicObject("unit");

				DynamicObject baseUnit = billEntry.getDynamicObject("baseunit");
				if (unit == null) {
					unit = material.getDynamicObject("purchaseunit");

					billEntry.set("unit", unit);
				}
				// With both units known, base quantity is copied when the unit equals the base
				// unit, otherwise converted. Example: qty 2 in a unit whose base is 12 pieces
				// gives baseqty 24.
				if ((unit != null) && (baseUnit != null)) {
					if (unit.getPkValue().equals(baseUnit.getPkValue())) {
						billEntry.set("baseqty", billEntry.getBigDecimal("qty"));
					} else {
						billEntry.set("baseqty",
								BillQtyAndUnitHelper.getDesQtyConv(
										(Long) material.getDynamicObject("masterid").getPkValue(), unit,
										billEntry.getBigDecimal("qty"), baseUnit));
					}
				}
				// The auxiliary unit always follows the master; when the master has none, both
				// auxiliary fields are cleared and auxqty later becomes zero.
				DynamicObject auxptyUnit = materialMasterID.getDynamicObject("auxptyunit");
				if (auxptyUnit == null) {
					billEntry.set("auxunit", null);

					billEntry.set("auxqty", null);
				} else {
					billEntry.set("auxunit", auxptyUnit);
				}
				DynamicObject auxUnit = billEntry.getDynamicObject("auxunit");
				BigDecimal qty = billEntry.getBigDecimal("qty");

				BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
				if (auxUnit == null) {
					billEntry.set("auxqty", BigDecimal.ZERO);
				} else {
					BigDecimal auxQty = billEntry.getBigDecimal("auxqty");

					String unitConvertDir = materialMasterID.getString("unitconvertdir");
					// A blank auxiliary quantity is derived from baseqty only for the UINV_U2ND
					// and UINVANDU2ND directions. The reverse fills baseqty from auxqty only under
					// U2ND_UINV, when qty and baseqty are both blank.
					if (BigDecimalUtil.isBlank(auxQty)) {
						if ((UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir))
								|| (UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir))) {
							auxQty = BillQuantityHelper.getDesQtyConv((Long) materialMasterID.getPkValue(), baseUnit,
									baseQty, auxUnit);

							billEntry.set("auxqty", auxQty);
						}
					} else if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isBlank(baseQty))
							&& (kd.scmc.pm.enums.UnitConvertDirEnum.U2ND_UINV.getValue()
									.equals(unitConvertDir))) {
						baseQty = BillQuantityHelper.getDesQtyConv((Long) materialMasterID.getPkValue(), auxUnit,
								auxQty, baseUnit);

						billEntry.set("baseqty", baseQty);
					}
				}
				// qty still holds its value from before the auxiliary step, while baseQty may have
				// just been filled from auxqty. Whichever of the two is blank is converted from
				// the other; if both are set, neither changes.
				if ((BigDecimalUtil.isBlank(qty)) && (BigDecimalUtil.isNotBlank(baseQty))) {
					qty = BillQuantityHelper.getDesQtyConv((Long) materialMasterID.getPkValue(), baseUnit, baseQty,
							unit);

					billEntry.set("qty", qty);
				} else if ((BigDecimalUtil.isBlank(baseQty)) && (BigDecimalUtil.isNotBlank(qty))) {
					baseQty = BillQuantityHelper.getDesQtyConv((Long) materialMasterID.getPkValue(), unit, qty,
							baseUnit);

					billEntry.set("baseqty", baseQty);
				}
				Boolean isuseauxpty = materialMasterID.getBoolean("isuseauxpty");
				// Auxiliary properties are cleared for materials that do not use them.
				if ((Boolean.FALSE.equals(isuseauxpty))) {
					billEntry.set("auxpty", null);

				}
				BigDecimal disCountRate = billEntry.getBigDecimal("discountrate");
				// For rate discounts the rate is clamped to 0..100: 120 becomes 100, while -5 and
				// 0 become 0.
				if ((billEntry.getString("discounttype")).equals(DiscountTypeEnum.DISRATE.getValue())) {
					if (BigDecimalUtil.largeThan(disCountRate, BigDecimalUtil.HUNDRED)) {
						billEntry.set("discountrate", new BigDecimal(100));
					} else if (!BigDecimalUtil.largeZero(disCountRate)) {
						billEntry.set("discountrate", this.ZERO);
					}
				}
				Object discountType = billEntry.get("discounttype");
				// With no discount type, any discount rate in the row is discarded.
				if (discountType.equals(DiscountTypeEnum.NULL.getValue())) {
					billEntry.set("discountrate", this.ZERO);
				}
				DynamicObject taxRate = billEntry.getDynamicObject("taxrateid");
				// The numeric tax rate always mirrors the chosen tax-rate record, or zero when
				// none is chosen.
				if (taxRate == null) {
					billEntry.set("taxrate", this.ZERO);
				} else {
					BigDecimal taxrate = taxRate.getBigDecimal("taxrate");
					billEntry.set("taxrate", taxrate);
				}

			}

			// Totals are computed once, after every entry is normalized. Each key of the returned
			// map is written back as a model field.
			totalAmountMap = AmountHelper.calcAllAmount(model.getDataEntity(true), AmountPropertyKey.getInstance());
		}
		// Without an entry collection the three header totals are zeroed.
		if (totalAmountMap == null) {
			model.setValue("totalamount", this.ZERO);
			model.setValue("totaltaxamount", this.ZERO);
			model.setValue("totalallamount", this.ZERO);
		} else {
			for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet())
				model.setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Follows operator to user to main organization, cached as "operator&<id>&dept". A null
	 * operator gives null. When the operator has no linked user, nothing is cached and the lookup
	 * repeats for each row.
	 */
	private Long getMainDeptByOperatorFromCache(DynamicObject operator) {
		Long deptID = null;
		if (operator != null) {
			Long operatorID = (Long) operator.getPkValue();
			deptID = (Long) this.tempCache.get("operator&" + operatorID + "&dept");
			if (deptID == null) {
				operator = BusinessDataServiceHelper.loadSingleFromCache(operatorID, "bd_operator", "id,operatorid");
				Long userID = operator.get("operatorid") != null
						? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue()
						: null;
				if (userID != null) {
					deptID = UserServiceHelper.getUserMainOrgId(userID);

					this.tempCache.put("operator&" + operatorID + "&dept", deptID);
				}
			}
		}
		return deptID;
	}

	/**
	 * Fetches an organization's currency and rate-table map once per cacheKey and returns the
	 * entry named by currencyKey. A null map is not cached, so it is requested again next time.
	 */
	private Long getCurrencyOrExRateTableFromCache(Long orgId, String cacheKey, String currencyKey) {
		Map exRateMap = (Map) this.tempCache.get(cacheKey);
		if (exRateMap == null) {
			exRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
			if (exRateMap != null) {
				this.tempCache.put(cacheKey, exRateMap);
			}
		}
		if (exRateMap != null) {
			return (Long) exRateMap.get(currencyKey);
		}
		return null;
	}

	/**
	 * Resolves a row's reference field to a record. Only calls without filters use tempCache,
	 * keyed "<propName>_<importValue>". Defaults are select "id" and filter importprop = value.
	 * Example: importprop "number" with value "100" queries number = "100" and caches it as
	 * "org_100".
	 */
	private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
			String select, QFilter[] qFilters) {
		if (sourceData == null) {
			return null;
		}
		// An absent or unformattable field gives null, which callers treat as nothing to check.
		Map propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
		if (propMap != null) {
			String importProp = (String) propMap.get("importprop");
			String cacheKey = propName + "_" + propMap.get(importProp);
			boolean cacheable = qFilters == null;
			DynamicObject value = cacheable ? (DynamicObject) this.tempCache.get(cacheKey) : null;
			if (value == null) {
				if (select == null) {
					select = "id";
				}
				if (qFilters == null) {
					qFilters = new QFilter[] {
							new QFilter(importProp, "=", propMap.get(importProp)) };
				}
				value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
				if (cacheable && value != null) {
					this.tempCache.put(cacheKey, value);
				}
			}

			return value;
		}
		return null;
	}

	/**
	 * Caches the organization's base-data visibility filter under "<orgId>_<propName>OrgFilter".
	 * Each supplier field passes its own key as propName, so each keeps a separate entry for the
	 * same supplier entity.
	 */
	private QFilter getBaseDataOrgFilterFromCache(DynamicObject org, String propName, String propEntityName) {
		QFilter baseDataOrgFilter = (QFilter) this.tempCache.get(org.getPkValue() + "_" + propName + "OrgFilter");
		if (baseDataOrgFilter == null) {
			baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter(propEntityName, (Long) org.getPkValue());

			this.tempCache.put(org.getPkValue() + "_" + propName + "OrgFilter", baseDataOrgFilter);
		}

		return baseDataOrgFilter;
	}

	/**
	 * Finds the supplier by its import value within the organization's scope. It selects enablevmi
	 * and bizfunction, which the VMI check and validBizFunction read.
	 */
	private DynamicObject getSupplier(Map<String, Object> dataMap, Map<?, ?> supplierMap, String key,
			DynamicObject org) {
		return getBaseDataFromCache(dataMap, key, "bd_supplier", "id,enablevmi,bizfunction",
				new QFilter[] { new QFilter((String) supplierMap.get("importprop"), "=",
						supplierMap.get(supplierMap.get("importprop"))),
						getBaseDataOrgFilterFromCache(org, key, "bd_supplier") });
	}

	/**
	 * Returns true when the field is empty or the supplier exists in the organization's scope and
	 * has the given function. Otherwise it cancels the row through cancel() and returns false. The
	 * role label names the supplier field in the messages.
	 */
	private boolean validSupplier(BeforeImportDataEventArgs e, String key, SupplierFunction function,
			DynamicObject org) {
		String supplierPrefix;
		switch (function) {
		case PURCHASE:
			supplierPrefix = ResManager.loadKDString("订货供应商", "BillTplImportPlugin_7", "scmc-pm-formplugin",
					new Object[0]);

			break;
		case DELIVER:
			supplierPrefix = ResManager.loadKDString("供货供应商", "BillTplImportPlugin_8", "scmc-pm-formplugin",
					new Object[0]);

			break;
		case INVOICE:
			supplierPrefix = ResManager.loadKDString("结算供应商", "BillTplImportPlugin_9", "scmc-pm-formplugin",
					new Object[0]);

			break;
		case RECEIVE:
			supplierPrefix = ResManager.loadKDString("收款供应商", "BillTplImportPlugin_10", "scmc-pm-formplugin",
					new Object[0]);

			break;
		// An unlisted function leaves the role label empty in the messages.
		default:
			supplierPrefix = "";
		}

		Map data = e.getSourceData();
		Map supplierMap = BillImportHelper.format4ImportAndApi(data.get(key));
		if (supplierMap == null) {
			return true;
		}

		Object importValue = supplierMap.get(supplierMap.get("importprop"));

		DynamicObject supplier = getSupplier(data, supplierMap, key, org);
		if (supplier == null) {
			cancel(e, String.format(
					ResManager.loadKDString("%1$s“%2$s”不在该采购组织的使用范围内。", "BillTplImportPlugin_1", "scmc-pm-formplugin",
							new Object[0]),
					new Object[] { supplierPrefix, importValue }));

			return false;
		}

		// The function check runs only on a supplier found in scope; its result is returned either
		// way.
		boolean validResult = SupplierHelper.validBizFunction(supplier, function);
		if (!validResult) {
			cancel(e, String.format(
					ResManager.loadKDString("%1$s“%2$s”没有%3$s职能，不允许导入。", "BillTplImportPlugin_4", "scmc-pm-formplugin",
							new Object[0]),
					new Object[] { supplierPrefix, importValue, function.getName() }));
		}

		return validResult;
	}

	/**
	 * Adds the message with addCancelMessage at position 0,0 instead of setCancelMessage, and
	 * stops afterImportData for the row.
	 */
	private void cancel(BeforeImportDataEventArgs e, String message) {
		e.setCancel(true);
		e.addCancelMessage(0, 0, message);
		e.setFireAfterImportData(false);
	}
}
