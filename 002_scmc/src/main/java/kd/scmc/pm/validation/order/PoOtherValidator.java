/*
 * Checks a purchase order's price list against the order header, and its rows against line-type
 * and amount rules. validate first loads the line types whose service attribute entity number is
 * "er_expenseitemedit". Then, for each order that has a purchase organization, it compares the
 * price list's supplier, price date ranges and organization with the header and walks the
 * "billentry" rows. Every failure adds an Error-level message and checking goes on.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 采购订单的其他验证
 * 
 *
 */
 public class PoOtherValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// Falls back to a new set when the parent returns null, then adds the header and entry
		// fields that validate reads.
		Set<String> fields = super.preparePropertys();
		if (CommonUtils.isNull(fields)) {
			fields = new HashSet<String>();
		}

		// 表头
		fields.add("org");
		fields.add("billno");
		fields.add("biztime");
		fields.add("pricelist");
		fields.add("supplier");
		fields.add("billstatus");

		// 分录
		fields.add("linetype");
		fields.add("expenseitem");
		fields.add("amountandtax");
		fields.add("iscontrolamountup");
		fields.add("amountup");

		return fields;
	}

	@Override
	public void validate() {
		// 行类型中费用项目行类型
		Map<Object, DynamicObject> mapExpenseItemLineType = BusinessDataServiceHelper.loadFromCache("bd_linetype", "id",
				new QFilter[] { new QFilter("serviceattribute.entity.number", "=", "er_expenseitemedit") });
		// Only the ids of the loaded line types are kept. A null or empty result leaves the list
		// empty, and then no row is required to have an expense item.
		List<Object> listExpenseItemLineType = new ArrayList<Object>(8);
		if (mapExpenseItemLineType != null && !mapExpenseItemLineType.isEmpty()) {
			listExpenseItemLineType.addAll(mapExpenseItemLineType.keySet());
		}

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dataObj = dataEntity.getDataEntity();

			// 采购组织
			DynamicObject org = dataObj.getDynamicObject("org");
			// Orders without a purchase organization skip every check here, including the row
			// checks.
			if (org != null) {
				Date biztime = dataObj.getDate("biztime");
				DynamicObject pricelist = dataObj.getDynamicObject("pricelist");
				DynamicObject supplier = dataObj.getDynamicObject("supplier");
				String billStatus = dataObj.getString("billstatus");

				if (pricelist != null) {
					// 价目表是该供应商的

					DynamicObject objSupplier = pricelist.getDynamicObject("supplierid");
					// The supplier and date checks run only when the price list has a supplier;
					// the organization check below runs for any price list.
					if (objSupplier != null) {
						if (!objSupplier.getPkValue().equals(supplier.getPkValue())) {
							String errMsg = String.format(
									ResManager.loadKDString("“价目表”供应商与“订货供应商”不同。", "PoOtherValidator_0",
											"scmc-pm-opplugin", new Object[0]));
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}

						// 订单日期在价目表生效日期和失效日期范围内
						DynamicObjectCollection priceentryentitys = pricelist
								.getDynamicObjectCollection("priceentryentity");
						// A price list with no price entries counts as in range. Otherwise one
						// entry whose range holds the order date is enough. Both ends are
						// inclusive, so an order date equal to the expiry date passes.
						boolean inRange = priceentryentitys.isEmpty();
						for (DynamicObject entry : priceentryentitys) {
							Date effectivedate = entry.getDate("priceeffectdate");
							Date expirydate = entry.getDate("priceexpirydate");
							if (biztime.compareTo(effectivedate) >= 0 && biztime.compareTo(expirydate) <= 0) {
								inRange = true;
								break;
							}
						}

						if (!inRange) {
							String errMsg = String.format(
									ResManager.loadKDString("“订单日期”不在“价目表”生效日期和失效日期范围内。", "PoOtherValidator_1",
											"scmc-pm-opplugin", new Object[0]));
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}
					}

					// 价目表采购组织等于单据的采购组织
					if (!org.getPkValue().equals(pricelist.getDynamicObject("org").getPkValue())) {
						String errMsg = String.format(
								ResManager.loadKDString("“价目表”采购组织与单据的“采购组织”不一致。", "PoOtherValidator_4",
										"scmc-pm-opplugin", new Object[0]));
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}
				}

				DynamicObjectCollection billentrys = dataObj.getDynamicObjectCollection("billentry");
				for (int i = 0; i < billentrys.size(); i++) {
					DynamicObject billentry = billentrys.get(i);

					// 如果行类型中费用项目行类型为费用项目的，费用项目不能为空
					DynamicObject linetype = billentry.getDynamicObject("linetype");
					// A row needs an expense item only when its line type's id is among the ids
					// loaded at the start.
					if (linetype != null && listExpenseItemLineType.contains(linetype.getPkValue())
							&& billentry.get("expenseitem") == null) {
						String errMsg = String.format(ResManager.loadKDString(
								"物料明细第%1$s行，行类型为费用项目，费用项目不能为空。", "PoOtherValidator_2", "scmc-pm-opplugin",
								new Object[0]), i + 1);
						addMessage(dataEntity, errMsg, ErrorLevel.Error);
					}

					// 若单据状态为审核中、提交状态，则上限金额不能小于价税合计
					if (billentry.getBoolean("iscontrolamountup") && (StatusEnum.AUDIT.getValue().equals(billStatus)
							|| StatusEnum.SUBMIT.getValue().equals(billStatus))) {
						// Reached only when the row controls its upper amount and the status
						// equals the AUDIT or SUBMIT value. An upper amount of 90 against a total
						// of 100 fails, while equal amounts pass.
						BigDecimal amountandtax = billentry.getBigDecimal("amountandtax");
						BigDecimal amountup = billentry.getBigDecimal("amountup");
						if (amountup.compareTo(amountandtax) < 0) {
							String errMsg = String.format(
									ResManager.loadKDString("物料明细第%1$s行，上限金额不能小于价税合计。",
											"PoOtherValidator_3", "scmc-pm-opplugin", new Object[0]),
									i + 1);
							addMessage(dataEntity, errMsg, ErrorLevel.Error);
						}
					}
				}
			}
		}
	}
}
