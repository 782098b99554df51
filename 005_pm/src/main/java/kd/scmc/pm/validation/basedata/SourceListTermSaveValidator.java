/*
 * Checks a source list being saved against the other enabled, non-draft source lists of the same
 * org and supplier, raising an error when one of its rows covers the same material or material
 * group over an overlapping validity period. Each entity's org first yields a map of the org's
 * usable material purchase info, built by getOrgMaterial, which decides whether a material row may
 * be checked at all. The existing lists are then loaded by one filtered query per entity, and each
 * dated row of the entity is compared with every row of the same type in those lists.
 */
package kd.scmc.pm.validation.basedata;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.SourceListTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 货源清单起效和失效期修改校验
 */
public class SourceListTermSaveValidator extends AbstractValidator {
    /**
     * Errors are attached to the entity being saved and tagged with its number, so one save can
     * report several conflicts at once.
     */
    @Override
    public void validate() {
        // k:org v:{k:master v:materials}
        Map<Long, Map<Long,DynamicObject>> enablePurMaterialInfo = new HashMap<>(16);
        for (ExtendedDataEntity data :dataEntities) {
            DynamicObject baseData = data.getDataEntity();
            Object org = baseData.get("org");
            // An entity with no org is skipped entirely, including its date checks.
            if (org == null)
                continue;
            // The org field may hold either a loaded object or a raw id, so both forms are reduced
            // to the Long key.
            Long orgId = org instanceof DynamicObject ?
                    (Long)((DynamicObject)org).getPkValue() : (Long)org;
            //获取有效的物料采购信息
            Map<Long,DynamicObject> orgPurMaterial = enablePurMaterialInfo.get(orgId);
            // When the map holds nothing for this org, the org's purchase info is built by
            // getOrgMaterial.
            if(orgPurMaterial == null)
                orgPurMaterial =  getOrgMaterial(orgId);
            Object supplier = baseData.get("supplier");
            Long supplierId = supplier instanceof DynamicObject ?
                    (Long)((DynamicObject)supplier).getPkValue() : (Long)supplier;
            // The filter selects the lists that can conflict: same org and supplier, enabled, and
            // in any status other than saved.
            QFilter qFilter = new QFilter("org", "=", orgId);
            qFilter.and(new QFilter("supplier","=",supplierId));
            qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
            qFilter.and(new QFilter("status", "!=", StatusEnum.SAVE.getValue()));
            Object pkValue = baseData.getPkValue();
            // 新增保存的没有必要找自己
            if (pkValue != null && (Long)pkValue != 0L) {
                // When an existing list is edited, its own stored copy is left out, or every row
                // would conflict with itself.
                qFilter.and(new QFilter("id", "!=", pkValue));
            }

            String selectProperties = "number,entryentity.type,entryentity.material,entryentity.materialsort,"
                    + "entryentity.seq,entryentity.effectdate,entryentity.expirydate";
            DynamicObject[] temp=null;
            // Only the number and the row fields used in the overlap test are loaded; temp stays
            // null when nothing matches, which skips all comparisons below.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pm_sourcelist",
                    selectProperties, new QFilter[] { qFilter });
            if (loadFromCache != null && !loadFromCache.isEmpty()) {
                Collection<DynamicObject> values = loadFromCache.values();
                temp = values.toArray(new DynamicObject[0]);
            }
            DynamicObjectCollection entrys = baseData.getDynamicObjectCollection("entryentity");
            if (entrys != null && entrys.size() > 0) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Date effectDate = entry.getDate("effectdate");
                    Date expiryDate = entry.getDate("expirydate");
                    // A row lacking either bound is not compared, since the overlap test needs
                    // both ends.
                    if (effectDate == null || expiryDate == null)
                        continue;
                    String type = entry.getString("type");
                    // Only material and material group rows are checked; rows of any other type
                    // pass without comparison.
                    if (type.equals(SourceListTypeEnum.MATERIAL.getValue())) {
                        Object materialMasterIdObj = entry.get("materialmasterid");
                        if(orgPurMaterial==null){
                            String tips = ResManager.loadKDString("物料没有创建“物料采购信息”，或者“物料采购信息”未分配给采购组织使用。",
                                    "SourceListTermSave4SupColValidator_0", "scmc-pm-pur", new Object[0]);
                            addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                        }else {
                            // The material is matched by its master id, so rows naming different
                            // material records with the same master are treated as the same
                            // material.
                            Long materialMasterid = materialMasterIdObj instanceof DynamicObject ?
                                    (Long)((DynamicObject)materialMasterIdObj).getPkValue() : (Long)materialMasterIdObj;
                            //判断物料是否有创建“物料采购信息”/或者“物料采购信息”是否分配给采购组织使用
                            DynamicObject purMaterial = orgPurMaterial.get(materialMasterid);
                            // A material that has no purchase info usable by this org is rejected
                            // before any date comparison is made for it.
                            if(purMaterial==null){
                                String tips = ResManager.loadKDString("物料没有创建“物料采购信息”，或者“物料采购信息”未分配给采购组织使用。",
                                        "SourceListTermSave4SupColValidator_0", "scmc-pm-pur", new Object[0]);
                                addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                            }else{
                                if (temp != null && temp.length > 0) {
                                    for (DynamicObject sourceList : temp) {
                                        for (DynamicObject row : sourceList.getDynamicObjectCollection("entryentity")) {
                                            // Only existing rows of the same type are compared, so
                                            // a material row never conflicts with a group row.
                                            if (row.getString("type").equals(SourceListTypeEnum.MATERIAL.getValue())) {
                                                DynamicObject materialDB = row.getDynamicObject("material");
                                                DynamicObject masteridDB = materialDB.getDynamicObject("masterid");
                                                if (materialMasterid.equals(masteridDB.getPkValue())) {
                                                    // Both periods are inclusive: a row valid from day
                                                    // 10 to day 20 conflicts with one valid from day 20
                                                    // to day 30 because neither test rejects the shared
                                                    // day, while day 21 to 30 passes since 21 is after
                                                    // 20.
                                                    if (!effectDate.after(row.getDate("expirydate"))
                                                            && !expiryDate.before(row.getDate("effectdate"))) {
                                                        // The message quotes the row sequence numbers of
                                                        // both lists so the user can find the two clashing
                                                        // rows.
                                                        int thisRowIndex = entry.getInt("seq");
                                                        int loadRowIndex = row.getInt("seq");
                                                        String tips = String.format(
                                                                ResManager.loadKDString("第%1$s行物料与编号为%2$s的货源清单的第%3$s行冲突，请修改有效期间或物料。",
                                                                        "SourceListTermSave4SupColValidator_1", "scmc-pm-pur",
                                                                        new Object[0]),
                                                                thisRowIndex, sourceList.getString("number"), loadRowIndex);
                                                        addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (type.equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                        // The group is compared by its own id, with no master id lookup and no
                        // purchase info check.
                        Object materialGrpObj = entry.get("materialsort");
                        Long materialsort = materialGrpObj instanceof DynamicObject ?
                                (Long)((DynamicObject)materialGrpObj).getPkValue() : (Long)materialGrpObj;
                        if (temp != null && temp.length > 0) {
                            for (DynamicObject sourceList : temp) {
                                for (DynamicObject row : sourceList.getDynamicObjectCollection("entryentity")) {
                                    if (row.getString("type").equals(SourceListTypeEnum.MATERIALGROUP.getValue())) {
                                        if (materialsort.equals(row.getDynamicObject("materialsort").getPkValue())) {
                                            // The same inclusive overlap rule as for materials
                                            // applies.
                                            if (!effectDate.after(row.getDate("expirydate"))
                                                    && !expiryDate.before(row.getDate("effectdate"))) {
                                                int thisRowIndex = entry.getInt("seq");
                                                int loadRowIndex = row.getInt("seq");
                                                String tips = String.format(ResManager.loadKDString(
                                                        "第%1$s行类别编码与编号为%2$s的货源清单的第%3$s行冲突，请修改有效期间或类别编码。",
                                                        "SourceListTermSave4SupColValidator_2", "scmc-pm-pur",
                                                        new Object[0]), thisRowIndex, sourceList.getString("number"),
                                                        loadRowIndex);
                                                addMessage(data, baseData.getString("number"), tips, ErrorLevel.Error);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取组织可用的物料采购信息数据，同一物料优先取本组织创建的
     */
    private  Map<Long,DynamicObject> getOrgMaterial(Long orgId){
        // The result maps each material master id to one purchase info record; an empty map is
        // returned when the org has no data filter or nothing loads.
        Map<Long,DynamicObject> map = new HashMap<>(16);
        // The filter limits purchase info to the records this org may use, whether it created them
        // or was assigned them.
        QFilter materialUserOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo", orgId);
        if(materialUserOrgFilter==null) return map;
        String selectFileds = "masterid,createorg,purchaseunit";
        Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_materialpurchaseinfo", selectFileds, new QFilter[] { materialUserOrgFilter });
        if(materials ==null)return map;

        for(Map.Entry<Object, DynamicObject> entry : materials.entrySet()){
            DynamicObject purchaseInfo = entry.getValue();
            DynamicObject masterid = purchaseInfo.getDynamicObject("masterid");
            // A record with no master cannot be keyed and is ignored.
            if(masterid ==null)continue;
            Long masterid_id = (Long)masterid.getPkValue();
            // The first record seen for a master is kept unless a later one was created by this
            // org. For example, if master 5 is first met with a record created by another org and
            // then with one created by orgId, the second replaces it; if the orgId record comes
            // first, later records from other orgs leave it in place.
            if(!map.containsKey(masterid_id))
                map.put(masterid_id,purchaseInfo);
            else{
                DynamicObject createOrg = (DynamicObject)purchaseInfo.get("createorg");
                if(createOrg !=null){
                    if(orgId.equals(createOrg.getPkValue())){
                        map.put(masterid_id,purchaseInfo);
                    }
                }
            }
        }
        return map;

    }
}
