/*
 * Rejects purchase orders that do not allow overpayment yet have rows that imply it. Such a row is
 * a non-gift row priced at zero, or a row whose receiving upper quantity exceeds its base quantity
 * or whose upper amount exceeds its tax-inclusive total. preparePropertys names the fields that
 * validate reads. validate checks each order whose flag is off and adds at most one message of
 * each kind per order.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 采购订单，常规验证插件
 * 如果收货上限数量大于数量或者上限金额大于价税合计，超额付款字段必须为是
 */
public class PurOrderBillAllowOverPayValidator extends AbstractValidator {
	private static final Log log = LogFactory.getLog(PurOrderBillAllowOverPayValidator.class);

	@Override
    public Set<String> preparePropertys() {
		// Adds straight to the parent's set: the overpayment flag and the entry fields that
		// validate compares.
		Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("receivebaseqtyup");
        preparePropertys.add("baseqty");
        preparePropertys.add("amountup");
        preparePropertys.add("amountandtax");
        preparePropertys.add("ispresent");
        preparePropertys.add("price");
        preparePropertys.add("isallowoverpay");
        preparePropertys.add("entrychangetype");
        return preparePropertys;
    }

    /**
     * 不允许超额付款时，验证非赠品单价不为0，且收货上限数量不大于数量、上限金额不大于价税合计
     */
    public void validate() {
        for (final ExtendedDataEntity extendDataEntity : this.dataEntities) {
            final DynamicObject dateEntity = extendDataEntity.getDataEntity();
            // Orders with the flag on are not examined at all.
            boolean isAllowOverPay = dateEntity.getBoolean("isallowoverpay");
            // [0-否，1-是]，不允许超额付款需要效验
            if (!isAllowOverPay) {
                final DynamicObjectCollection entryCol = dateEntity.getDynamicObjectCollection("billentry");
                boolean hasPriceErrorCode = false;
                boolean hasUpQtyOrAmountErrorCode = false;
                if (entryCol != null && entryCol.size() > 0) {
                    for (int i = 0; i < entryCol.size(); i++) {
                        DynamicObject entryObj = (DynamicObject)entryCol.get(i);
                        // Once both messages have been added, later rows can add nothing more, so
                        // the loop stops early.
                        if (hasPriceErrorCode && hasUpQtyOrAmountErrorCode) {
                            break;
                        }
                        // 变更类型为【取消】的分录不需要进行超额付款校验
                        final String changeType = entryObj.getString("entrychangetype");
                        // Rows whose change type equals the CANCEL value are skipped for both
                        // checks.
                        if ((changeType != null) && ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                            continue;
                        }
                        if (!hasPriceErrorCode) {
                            // 验证，是赠品=否 并且 单价=0
                            BigDecimal price = entryObj.getBigDecimal("price");
                            boolean isPresent = entryObj.getBoolean("ispresent");
                            // compareTo ignores scale, so a price of 0.00 counts as zero; a gift
                            // row or a null price passes.
                            if (!isPresent && ((price != null) && (BigDecimal.ZERO.compareTo(price) == 0))) {
                                addErrorMessage(extendDataEntity, ResManager.loadKDString("物料明细赠品为“否”并且单价为0，请修改超额付款应该为“是”。",
                                    "PurOrderBillAllowOverPayValidator_1", "scmc-pm-opplugin", new Object[0]));
                                // Setting the flag keeps later zero-price rows from repeating the
                                // same message.
                                hasPriceErrorCode = true;
                            }
                        }

                        if (!hasUpQtyOrAmountErrorCode) {
                            final BigDecimal baseQty = entryObj.getBigDecimal("baseqty");
                            final BigDecimal receiveBaseQtyUp = entryObj.getBigDecimal("receivebaseqtyup");
                            final BigDecimal amountUp = entryObj.getBigDecimal("amountup");
                            final BigDecimal amountAndTax = entryObj.getBigDecimal("amountandtax");
                            // Each comparison fails only when the upper value is strictly greater.
                            // For example, base quantity 10 with upper quantity 12 fails, while
                            // upper quantity 10 passes. A null value in either pair skips that
                            // comparison.
                            if ((baseQty != null && receiveBaseQtyUp != null && receiveBaseQtyUp.compareTo(baseQty) > 0)
                                || (amountUp != null && amountAndTax != null && amountUp.compareTo(amountAndTax) > 0)) {
                                addErrorMessage(extendDataEntity, ResManager.loadKDString("请修改“允许超额付款”为“是”，物料明细收货上限数量大于数量或者上限金额大于价税合计。",
                                    "PurOrderBillAllowOverPayValidator_0", "scmc-pm-opplugin", new Object[0]));
                                hasUpQtyOrAmountErrorCode = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
