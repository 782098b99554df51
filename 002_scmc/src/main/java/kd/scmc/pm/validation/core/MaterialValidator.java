/*
 * Checks each purchase bill's material detail rows and adds error messages that name the row. From
 * the bill type id and the business type, it decides whether each row's master material must carry
 * the farm-product flag or the VMI flag, and it reloads that material from the bd_material cache
 * only when one of these checks applies. For submitted or audited bills whose customparameter
 * turns on ischecksourcectrl, it also collects the ids and master groups of materials flagged
 * isapprovedsupplier. A second pass queries pm_sourcelist with those ids and reports each
 * collected row that is covered by neither a type A material entry nor a type B group entry.
 */
package kd.scmc.pm.validation.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;
import kd.scmc.pm.business.helper.BizCategoryHelper;

/**
 * 校验物料明细的农产品、VMI属性，并在提交和审核状态下对有供方的单据做货源控制校验.
 */
public class MaterialValidator extends AbstractValidator {
    /**
     * 货源控制检查开关 增加参数   ["ischecksourcectrl"] = "true"表示检查货源控制; ["ischecksourcectrl"] = "false"
     */
    public static String PARA_ISCHECKSOURCECTRL = "ischecksourcectrl";

    /**
     * Returns the base class's property set extended with the bill status, bill type, business
     * type and material fields that validate reads.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();

        preparePropertys.add("billstatus");
        preparePropertys.add("billtype");
        preparePropertys.add("biztype");
        preparePropertys.add("material");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // The custom parameter string is read once per run and then looked up by key through
        // MethodParameterUtil for every switch check below.
        String customparameter = (String) this.getValidation().get("customparameter");
        for(ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String billStatus = (String) bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            Date bizTime = (Date) bill.getDate("biztime");
            DynamicObject billType = (DynamicObject) bill.getDynamicObject("billtype");
            // A bill without a bill type is skipped entirely, so neither the farm/VMI checks nor
            // the source control check runs for it.
            if (billType == null) {
                continue;
            }
            Boolean isFarm = Boolean.FALSE;      //是否为农产品采购订单   1436815416587466752，1436821757829877760，1436826169843421184，1436822188291274752，1436823955376715776
            // The bill counts as a farm-product order only when its bill type primary key equals
            // one of these five fixed ids; any other type leaves isFarm false.
            if(1436815416587466752L == (Long) billType.getPkValue()
                    || 1436821757829877760L == (Long) billType.getPkValue()
                    || 1436826169843421184L == (Long) billType.getPkValue()
                    || 1436822188291274752L == (Long) billType.getPkValue()
                    || 1436823955376715776L == (Long) billType.getPkValue()){
                isFarm = Boolean.TRUE;
            }
            Boolean isVmi = Boolean.FALSE;       //是否VMI业务类型
            DynamicObject bizType = (DynamicObject) bill.getDynamicObject("biztype");
            if (bizType != null) {
                // VMI status comes from the business type's id; with no business type the VMI
                // check stays off for every row.
                isVmi = BizCategoryHelper.isVMI((Long) bizType.getPkValue());
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A bill with no detail collection produces no messages from this validator.
            if (entrys == null) {
                continue;
            }

            //货源控制校验时用到
            List<Long> sourceCtrlmaterialIds = new ArrayList(entrys.size());
            List<Long> sourceCtrlmaterialGroupIds = new ArrayList(entrys.size());
            for (int i = 0; i<entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                DynamicObject material = (DynamicObject) entry.getDynamicObject("material");//采购用
                // A row without a material is skipped in this pass and again in the source control
                // pass, so it never produces a message.
                if (material == null) {
                    continue;
                }
                DynamicObject masterMaterial = (DynamicObject) material.getDynamicObject("masterid");
                // Both the farm/VMI check and the collection of source-controlled ids run only for
                // rows whose material has a master material.
                if (null != masterMaterial) {
                    if(isFarm || isVmi){
                        //物料明细中的物料是否是农产品和VMI
                        QFilter idFilter = new QFilter("id", "=", masterMaterial.getPkValue());
                        // The master is reloaded with only the name and the two flags needed here;
                        // the reassignment changes just this local variable, not the row.
                        masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id,name,farmproducts,enablevmi", new QFilter[] {idFilter});
                        // Messages use the 1-based row number, so index 0 is reported as row 1,
                        // together with the name from the reloaded master material.
                        if (isFarm && !masterMaterial.getBoolean("farmproducts")) {
                            addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，\u201c单据类型\u201d为\u201c农产品采购订单\u201d，物料编码\u201c%2$s\u201d的农产品不为\u201c是\u201d。", "MaterialValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1, masterMaterial.getString("name")), ErrorLevel.Error);
                        }
                        if (isVmi && !masterMaterial.getBoolean("enablevmi")) {
                            addMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行，\u201c业务类型\u201d领域为VMI，物料编码\u201c%2$s\u201d的可VMI不为\u201c是\u201d。", "MaterialValidator_1", "scmc-pm-opplugin", new Object[0]), i + 1, masterMaterial.getString("name")), ErrorLevel.Error);
                        }
                    }
                    //*****************货源控制校验只有  status=审核、提交 并且 有供方才存在校验*************
                    if (StatusEnum.AUDIT.getValue().equals(billStatus) || StatusEnum.SUBMIT.getValue().equals(billStatus)) {
                        if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSOURCECTRL))) {
                            //物料明细中物料是否是否是供方
                            if (material != null && material.getBoolean("isapprovedsupplier")) {
                                // Only materials flagged isapprovedsupplier are recorded; a group
                                // id is added only when the master has a group, so the group list
                                // can be shorter than the id list and can hold repeats.
                                sourceCtrlmaterialIds.add((Long) material.getPkValue());
                                DynamicObject master = material.getDynamicObject("masterid");
                                if(master != null){
                                    DynamicObject group = master.getDynamicObject("group");
                                    if(group != null){
                                        sourceCtrlmaterialGroupIds.add((Long)group.getPkValue());
                                    }
                                }
                            }
                            //收货组织 + 供应商 + 业务日期 + 物料  确定货源清单  最高条件IN  经过这一轮最终筛选的数据 业务发生在 同一货源清单条目内部是不可能跨越多个货源条目的；
                            //A业务存在   ———   1、存在具体货源条目 包含本次要用的物料
                            //没有1的情况， B业务    ———    存在物料分组条目 包含本次要用到的物料
                            //两种不满足都要进行相关权限的赋予提示
                        }
                    }
                }
            }

            // The second pass repeats the status and switch conditions, and it also requires the
            // bill metadata to pass checkProperty for supplier.
            if (StatusEnum.AUDIT.getValue().equals(billStatus) || StatusEnum.SUBMIT.getValue().equals(billStatus)) {
                if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKSOURCECTRL))
                        && MetadataUtils.checkProperty(bill, "supplier")) {
                    DynamicObject supplier = bill.getDynamicObject("supplier");
                    // Without an organization, a supplier, a business date or any recorded
                    // material there is nothing to match, so the bill gets no source control
                    // message.
                    if (org == null || supplier == null || bizTime == null || entrys == null || entrys.isEmpty()
                            || sourceCtrlmaterialIds.isEmpty()) {
                        continue;
                    }

                    //启用的货源清单
                    QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());//审核状态
                    QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());//启用状态
                    QFilter q3 = new QFilter("org", "=", org.getPkValue());//供货组织
                    QFilter q4 = new QFilter("supplier", "=", supplier.getPkValue());//供应商
                    // Together with q6, this keeps only entries whose validity window contains the
                    // business date, with both ends inclusive.
                    QFilter q5 = new QFilter("entryentity.effectdate", "<=", bizTime);//生效日期<=业务日期
                    QFilter q6 = new QFilter("entryentity.expirydate", ">=", bizTime);//失效日期>=业务日期
                    QFilter q7 = null;
                    QFilter q71 = new QFilter("entryentity.type", "=", "A");
                    QFilter q72 = new QFilter("entryentity.material", "in", sourceCtrlmaterialIds);
                    // With no group ids, only type A entries for the recorded materials match;
                    // otherwise type B entries whose material group is among the group ids are
                    // accepted as an alternative.
                    if(sourceCtrlmaterialGroupIds.isEmpty()){
                        q7 = q71.and(q72);
                    }else{
                        QFilter q73 = new QFilter("entryentity.type", "=", "B");
                        QFilter q74 = new QFilter("entryentity.materialsort", "in", sourceCtrlmaterialGroupIds);
                        q7 = q71.and(q72).or(q73.and(q74));
                    }
                    // Each matching source list entry comes back as its own row, with type,
                    // material and materialsort aliased so they can be read by those short names
                    // below.
                    DynamicObjectCollection query = QueryServiceHelper.query("pm_sourcelist",
                            "id,org,supplier,status,enable,entryentity.type type,entryentity.material material,entryentity.materialsort materialsort,entryentity.effectdate,entryentity.expirydate",
                            new QFilter[] {q1, q2, q3, q4, q5, q6, q7});

                    List<Object> materials = null;
                    List<Object> materialsorts = null;
                    // Entry ids are split by type into materials (type A) and materialsorts (type
                    // B); when the query finds nothing, both lists stay null and every recorded
                    // row later fails.
                    if(query != null && !query.isEmpty()){
                        int size = query.size();
                        materials = new ArrayList(size);
                        materialsorts = new ArrayList(size);
                        for (DynamicObject dyn : query) {
                            String type = dyn.getString("type");
                            if("A".equals(type)){
                                Long id = dyn.getLong("material");
                                if(id != null){
                                    materials.add(id);
                                }
                            }else if("B".equals(type)){
                                Long id = dyn.getLong("materialsort");
                                if(id != null){
                                    materialsorts.add(id);
                                }
                            }
                        }
                    }

                    for (int i = 0; i<entrys.size(); i++) {
                        DynamicObject entry = (DynamicObject) entrys.get(i);
                        DynamicObject material = (DynamicObject) entry.getDynamicObject("material");//采购用
                        // Only rows flagged isapprovedsupplier are checked, which are the same
                        // rows that were recorded in the first pass.
                        if (material == null || !material.getBoolean("isapprovedsupplier")) {
                            continue;
                        }
                        Object pkValue = material.getPkValue();
                        // Example: material 100 in group 7; if no type A entry lists 100 but a
                        // type B entry lists group 7, flag becomes true and no message is added;
                        // if neither list holds them, the row gets an error.
                        if(materials == null || !materials.contains(pkValue)){
                            //找不到 A类型物料条目 在找下   B类型物料分组条目
                            DynamicObject master = material.getDynamicObject("masterid");
                            boolean flag = false;
                            if(master != null){
                                DynamicObject group = master.getDynamicObject("group");
                                if(group != null){
                                    Object pkValue2 = group.getPkValue();
                                    if(materialsorts != null && materialsorts.contains(pkValue2)){
                                        flag = true;
                                    }
                                }
                            }

                            if(!flag){
                                addMessage(data, String.format(ResManager.loadKDString("第%1$s行物料明细不满足货源控制。", "MaterialValidator_2", "scmc-pm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
    }
}
