/*
 * Validates the price detail rows of price lists: the unit must be allowed for the material, the
 * effective date must not follow the expiry date, and the tax-exclusive and tax-inclusive prices
 * must agree with the row's tax rate and stay within the floor and ceiling. preparePropertys asks
 * for the entry fields these checks read, validate walks each bill's rows, and handlePriceAndTax
 * does the price checks for one row. Messages quote row + 1, the 1-based position in the
 * collection, rather than a seq field.
 */
package kd.scmc.pmp.validation.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 价目表价格明细校验器
 * 计量单位须为物料的可用计量单位
 * 价格生效日期必须小于等于价格失效日期
 * 含税单价、单价、最低限价、最高限价校验
 */
public class PurPriceListMaterialValidator extends AbstractValidator {

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String MASTERID = "masterid";

    private static final String BASEUNIT = "baseunit";

    @Override
    public Set<String> preparePropertys() {
        // When CommonUtils.isNull judges the inherited set empty, a new set is created so the adds
        // below always have a target.
        Set<String> prepareProperties =  super.preparePropertys();
        if (CommonUtils.isNull(prepareProperties)) {
            prepareProperties = new HashSet(8);
        }
        // Fields read by validate and handlePriceAndTax are requested here so they are loaded on
        // the bills being checked.
        prepareProperties.add("material");
        prepareProperties.add("unit");
        prepareProperties.add("priceeffectdate");
        prepareProperties.add("priceexpirydate");
        prepareProperties.add("price");
        prepareProperties.add("priceandtax");
        prepareProperties.add("pricefloor");
        prepareProperties.add("priceceiling");
        return prepareProperties;
    }

    @Override
    public void validate() {

        // With no bills there is nothing to check, so the method returns before the loop.
        if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
            return;
        }

        for (ExtendedDataEntity entity : this.getDataEntities()) {

            DynamicObject bill = entity.getDataEntity();

            if (bill == null) {
                continue;
            }

            // 含税
            boolean isTax = bill.getBoolean("istax");
            DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");

            if (priceEntryEntity.isEmpty()) {
                continue;
            }

            for (int row = 0; row < priceEntryEntity.size(); row++) {

                DynamicObject entry = priceEntryEntity.get(row);

                // The row's material field holds a record whose masterid points to the material
                // that carries baseunit, id and number.
                DynamicObject materialPurInfo = entry.getDynamicObject("material");
                DynamicObject material = null;
                if (materialPurInfo != null) {
                    material = materialPurInfo.getDynamicObject(MASTERID);
                }

                BigDecimal taxRate = entry.getBigDecimal("taxrate");

                DynamicObject unit = entry.getDynamicObject("unit");
                if (material != null) {
                    DynamicObject baseUnit = material.getDynamicObject(BASEUNIT);
                    // The unit is looked up only when it differs from the material's base unit;
                    // choosing the base unit itself always passes, and a row with no unit or no
                    // base unit is not checked.
                    if (unit != null && baseUnit != null && !unit.getPkValue().equals(baseUnit.getPkValue())) {
                        // MaterialHelper.checkUnit receives the material id, the base unit id and
                        // the row's unit id; false means the unit is not allowed for that
                        // material.
                        boolean checkUnit = MaterialHelper.checkUnit(material.getLong(ID), (Long) baseUnit.getPkValue(), (Long) unit.getPkValue());
                        if (!checkUnit) {
                            addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行计量单位编码“%2$s”不是物料编码“%3$s”的可用计量单位。", "PurPriceListMaterialValidator_0", "scmc-pm-opplugin", new Object[0]), row + 1, unit.getString(NUMBER), material.getString(NUMBER)), ErrorLevel.Error);
                        }
                    }
                }

                Date priceEffectDate = entry.getDate("priceeffectdate");
                Date priceExpiryDate = entry.getDate("priceexpirydate");

                // Date.after is strict, so equal dates pass, and an empty date on either side
                // skips the check.
                if (priceExpiryDate != null && priceEffectDate != null && priceEffectDate.after(priceExpiryDate)) {
                    addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行价格生效日期必须小于等于价格失效日期。", "PurPriceListMaterialValidator_1", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
                }
                //含税单价、单价、最低限价、最高限价等校验
                handlePriceAndTax(entry, entity, isTax, taxRate, row);

            }
        }
    }

    /**
     * Whichever price isTax makes required must be present; when it is missing, one message is
     * added and the method returns, so the ratio and limit checks are skipped for that row.
     */
    private void handlePriceAndTax(DynamicObject entry, ExtendedDataEntity entity, boolean isTax, BigDecimal taxRate, int row) {

        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal minPrice = entry.getBigDecimal("pricefloor");
        BigDecimal maxPrice = entry.getBigDecimal("priceceiling");

        if (isTax) {
            if (BigDecimalUtil.isBlank(priceAndTax)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行含税为“是”，请录入含税单价。", "PurPriceListMaterialValidator_2", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
                return;
            }

            // The expected tax-exclusive price is priceAndTax / (1 + taxRate/100) at 10 decimal
            // places, HALF_UP. Example: 113 at rate 13 gives 100.0000000000, while 100 at rate 13
            // gives 88.4955752212, so a stored price of 88.50 is reported.
            BigDecimal expectPrice = priceAndTax.divide(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate)), 10, RoundingMode.HALF_UP);
            if (BigDecimalUtil.notEquals(price, expectPrice)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行“单价*（1+税率）”不等于含税单价。", "PurPriceListMaterialValidator_7", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
            }
        } else {
            if (BigDecimalUtil.isBlank(price)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行含税为“否”，请录入单价。", "PurPriceListMaterialValidator_3", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
                return;
            }

            // The reverse check uses price * (1 + taxRate/100) at 10 decimal places. Example: 100
            // at rate 13 gives 113.0000000000, which the stored priceandtax is compared against.
            BigDecimal expectPriceAndTax = price.multiply(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate))).setScale(10, RoundingMode.HALF_UP);
            if (BigDecimalUtil.notEquals(priceAndTax, expectPriceAndTax)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行“单价*（1+税率）”不等于含税单价。", "PurPriceListMaterialValidator_7", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
            }
        }

        // The floor is checked against the tax-inclusive price for both tax modes, so a
        // tax-exclusive list still needs priceandtax at or above pricefloor.
        if (BigDecimalUtil.isNotBlank(priceAndTax) && BigDecimalUtil.lessThan(priceAndTax, minPrice)) {
            addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行含税单价必须大于等于最低限价。", "PurPriceListMaterialValidator_4", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
        }

        // Both ceiling checks run only when BigDecimalUtil reports a ceiling present; with ceiling
        // 20 and floor 25, the ceiling message is added, and it is added again if priceandtax is
        // 22.
        if (BigDecimalUtil.isNotBlank(maxPrice)) {
            if (BigDecimalUtil.lessThan(maxPrice, minPrice)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行最高限价必须大于等于最低限价。", "PurPriceListMaterialValidator_5", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
            }
            if (BigDecimalUtil.largeThan(priceAndTax, maxPrice)) {
                addMessage(entity, String.format(ResManager.loadKDString("价格明细第%1$s行含税单价必须小于等于最高限价。", "PurPriceListMaterialValidator_6", "scmc-pm-opplugin", new Object[0]), row + 1, ErrorLevel.Error));
            }
        }
    }
}
