/*
 * Recomputes the price and amount fields of each detail row and compares them with the stored
 * values. For each row it first checks that the bill date lies within the chosen tax rate's
 * validity window. It then passes quantity, prices, tax rate and the tax-included flag to
 * AmountHelper, with price precision 10 and the currency's amount precision. Three switches in the
 * custom parameter decide whether the stored unit prices, the stored row amounts and the stored
 * bill total are compared with the computed ones, and each mismatch adds an error. The bill total
 * is compared against the sum of the computed row totals, not the stored ones.
 */
package kd.scmc.pm.validation.core.apply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;

/**
 * The switch fields below are keys looked up in the validation's customparameter string; a check
 * runs only when its key's value is "true", ignoring case, so a missing key leaves that check off.
 */
public class ApplyAmountValidator extends AbstractValidator {

    /**
     * 检查单价开关 增加参数   ["ischeckpriceerror"] = "true"表示此单据需要检查单价金额; ["ischeckpriceerror"] = "false"表示此单据不需要检查单价金额
     */
    public static String PARA_ISCHECKPRICEERROR = "ischeckpriceerror";

    /**
     * 检查明细行金额开关 增加参数   ["ischeckamounterror"] = "true"表示此单据需要检查明细行金额; ["ischeckamounterror"] = "false"表示此单据不需要检查明细行金额
     */
    public static String PARA_ISCHECKAMOUNTERROR = "ischeckamounterror";

    /**
     * 检查单据总金额开关 增加参数   ["ischecktotalamounterror"] = "true"表示此单据需要检查单据总金额; ["ischecktotalamounterror"] = "false"表示此单据不需要检查单据总金额
     */
    public static String PARA_ISCHECKTOTALAMOUNTERROR = "ischecktotalamounterror";

    /**
     * Starts from the base class's set, or from a new set when CommonUtils.isNull holds for it,
     * and adds the header and row fields read during validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("istax");//是否含税
        preparePropertys.add("biztime");//申请日期
        preparePropertys.add("currency");//结算币别
        preparePropertys.add("qty");//数量
        preparePropertys.add("price");//无税单价
        preparePropertys.add("priceandtax");//含税单价
        preparePropertys.add("taxrate");//税率(%)
        preparePropertys.add("taxrateid");//税率
        preparePropertys.add("amount");//金额
        preparePropertys.add("amountandtax");//价税合计
        preparePropertys.add("totalallamount");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // With no entities there is nothing to check, so the method returns before reading the
        // custom parameter.
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }
        String customparameter = (String) this.getValidation().get("customparameter");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Per bill, amount precision comes from the currency's amtprecision and falls back to
            // 10 when no currency is set, price precision is always 10, and totalAllAmount
            // restarts at zero.
            DynamicObject bill = dataEntity.getDataEntity();
            //是否含税
            boolean isTax = bill.getBoolean("istax");
            //申请日期
            Date bizTime = bill.getDate("biztime");

            //结算币别
            DynamicObject currency = bill.getDynamicObject("currency");
            //取币别中的金额精度
            int currencyAmtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
            // 单价精度固定为10
            int currencyPricePrecision = 10;
            //明细行的累计价税合计
            BigDecimal totalAllAmount = BigDecimal.ZERO;

            DynamicObjectCollection entrys = (DynamicObjectCollection) bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                //数量
                BigDecimal qty = entry.getBigDecimal("qty");
                //无税单价
                BigDecimal price = entry.getBigDecimal("price");
                //含税单价
                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                //税率(%)
                BigDecimal taxRate = entry.getBigDecimal("taxrate");
                //税率
                DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
                //检查税率
                if (taxrateid != null) {
                    Date activedate = taxrateid.getDate("activedate");//生效日期
                    Date expdate = taxrateid.getDate("expdate");//失效日期
                    // The rate is out of range when it starts after the bill date or ends before
                    // it, so both boundary days count as valid; a null date on either side leaves
                    // that side open.
                    if ((activedate != null && activedate.compareTo(bizTime) > 0)
                            || (expdate != null && expdate.compareTo(bizTime) < 0)) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("物料明细第%1$s行，“申请日期”未在税率“%2$s”的有效日期范围内。",
                                        "PurApplyAmountValidator_0", "scmc-pm-opplugin", new Object[0]),
                                i + 1, taxrateid.getString("number"));
                        this.addMessage(dataEntity, tipMsg, ErrorLevel.Error);
                    }
                }
                //根据数量 单价 含税单价 税率等计算金额
                AmountInfo amountInfo = new AmountInfo();
                amountInfo.setTax(isTax);
                amountInfo.setQty(qty);
                amountInfo.setPrice(price);
                amountInfo.setPriceAndTax(priceAndTax);
                amountInfo.setTaxRate(taxRate);
                amountInfo.setSettlePricePrecision(currencyPricePrecision);
                amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
                // The AmountInfo returned by AmountHelper replaces the local one, and the
                // comparisons below read the computed price, priceAndTax, amount and amountAndTax
                // from it.
                amountInfo = AmountHelper.getAmount(amountInfo);

                //与单据金额不一致时提示错误
                // 判断是否需要检查单价金额
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKPRICEERROR))) {
                    // 如果明细行单价不相等，提示错误
                    if (!BigDecimalUtil.equals(entry.getBigDecimal("price"), amountInfo.getPrice())
                            || !BigDecimalUtil.equals(entry.getBigDecimal("priceandtax"), amountInfo.getPriceAndTax())) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("物料明细第%1$s行，“单价”和“含税单价”计算不正确。",
                                        "PurApplyAmountValidator_1", "scmc-pm-opplugin", new Object[0]),
                                i + 1);
                        this.addMessage(dataEntity, tipMsg, ErrorLevel.Error);
                    }
                }

                // 判断是否需要检查单据明细行金额
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAMOUNTERROR))) {
                    // 如果明细行金额不相等，提示错误
                    if (!BigDecimalUtil.equals(entry.getBigDecimal("amount"), amountInfo.getAmount())
                            || !BigDecimalUtil.equals(entry.getBigDecimal("amountandtax"), amountInfo.getAmountAndTax())) {
                        String tipMsg = String.format(
                                ResManager.loadKDString("物料明细第%1$s行，“金额”和“价税合计”计算不正确。",
                                        "PurApplyAmountValidator_2", "scmc-pm-opplugin", new Object[0]),
                                i + 1);
                        this.addMessage(dataEntity, tipMsg, ErrorLevel.Error);
                    }
                }

                // Computed amounts are summed whatever the switches say, so the total check
                // measures the stored total against corrected row figures even when wrong row
                // values went unreported.
                totalAllAmount = totalAllAmount.add(amountInfo.getAmountAndTax());
            }
            // 判断是否需要检查单据金额
            if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKTOTALAMOUNTERROR))) {
                // 如果单据总价税合计不相等，提示错误
                if (!BigDecimalUtil.equals(bill.getBigDecimal("totalallamount"),
                        totalAllAmount)) {
                    String tipMsg = String.format(
                            ResManager.loadKDString("单据总“价税合计”计算不正确。",
                                    "PurApplyAmountValidator_3", "scmc-pm-opplugin", new Object[0]));
                    this.addMessage(dataEntity, tipMsg, ErrorLevel.Error);
                }
            }

        }
    }

}
