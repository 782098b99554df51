/*
 * Rejects, on save, "billentry" rows whose supplier lacks the purchasing function, or lacks VMI
 * enablement when the bill's business type is VMI. validate first gathers supplier ids from every
 * bill. It loads them in one batch from "bd_supplier" through
 * BusinessDataServiceHelper.loadFromCache, then walks the rows again and checks each against its
 * loaded record.
 */
package kd.scmc.pm.validation.core.apply;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.BizCategoryHelper;
import kd.scmc.pm.business.helper.SupplierHelper;
import kd.scmc.pm.enums.SupplierFunction;

/**
 * 保存校验 是否导入非采购职能供应商
 *
 */
public class ApplySupplierValidator extends AbstractValidator {

    /**
     * 准备校验属性
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        preparePropertys.add("org");// 申请组织
        preparePropertys.add("biztype");// 业务类型，用于判断是否导入VMI供应商
        preparePropertys.add("supplier");// 供应商
        return preparePropertys;
    }

    /**
     * 校验入口
     */
    @Override
    public void validate() {
        // 采购职能供应商校验，如非采购职能供应商，不允许导入
        // 业务类型为VMI、供应商可VMI为是，允许导入，否则不允许导入

        if (getDataEntities() == null || getDataEntities().length == 0) {
            // No bills means nothing to validate.
            return;
        }
        // A set, so a supplier used on many rows or bills is queried only once.
        Set<Object> supplierIds = new HashSet<>(8);
        // 获取所有物料分录供应商进行批量信息获取
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            if (entrys.isEmpty()) {
                continue;
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    supplierIds.add(supplier.getPkValue());
                }
            }
        }
        // When no row has a supplier, there is nothing to load and no check to run.
        if (supplierIds.isEmpty()) {
            return;
        }
        // 获取供应商信息 只获取会用到的关键信息
        Map<Object, DynamicObject> supplierFromDB = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "id,number,bizfunction,enablevmi", new QFilter[]{new QFilter("id", "in", supplierIds)});
        // Only id, number, bizfunction and enablevmi are loaded, which are the fields read below.
        // If nothing comes back, every check is skipped.
        if (supplierFromDB == null || supplierFromDB.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The business type is read once per bill. When it is absent, the VMI check is not
            // applied to that bill's rows.
            DynamicObject bizType = bill.getDynamicObject("biztype");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    // The row's supplier is swapped for the loaded record, so the function, the
                    // VMI flag and the number all come from it. A supplier not found in the loaded
                    // map is skipped.
                    supplier = supplierFromDB.get(supplier.getPkValue());
                    if (supplier != null) {
                        // 校验是否是采购职能供应商
                        boolean resultBizFunction = SupplierHelper.validBizFunction(supplier, SupplierFunction.PURCHASE);
                        // The two checks are independent, so one row may get both messages, each
                        // numbered from 1 as i + 1.
                        if (!resultBizFunction) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行，供应商“%2$s”没有采购职能，不允许导入。", "PurApplySupplierValidator_0", "scmc-pm-opplugin")
                                    , (i + 1), supplier.getString("number")));
                        }
                        // 校验供应商是否可VMI
                        if (bizType != null && BizCategoryHelper.isVMI((Long) bizType.getPkValue())
                                && !supplier.getBoolean("enablevmi")) {
                            // The VMI rule fails only when BizCategoryHelper.isVMI accepts the
                            // business type id and the supplier's enablevmi flag is false.
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行，业务类型领域为VMI，供应商“%2$s”可VMI不为“是”。", "PurApplySupplierValidator_1", "scmc-pm-opplugin")
                                    , (i + 1), supplier.getString("number")));
                        }
                    }
                }
            }
        }
    }
}
