/*
 * Finishes purchase-request-to-demand conversion. When the push came from pssc_mytask,
 * bindTaskData first fills the demand header fields from the referenced task records. Every
 * src_demand bill then gets curr copied from currency, and the full list goes to the dispatch
 * service convert2SrcDemand. The enrichment runs before the dispatch call so the service receives
 * completed bills.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.pur.business.service.SupColDispatchService;

/**
 * 采购申请单下推需求舱
 */
public class PurApply2SrcDemandConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 下推需求舱单据
     *
     * @param evt 单据转换后事件
     */
    @Override
    public void afterConvert(AfterConvertEventArgs evt) {
        ExtendedDataEntitySet entitySet = evt.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("src_demand");
        // Must run before the dispatch call below, which consumes the enriched bills.
        bindTaskData(entities);
        List<DynamicObject> objs = new ArrayList<>(8);
        for (int i = 0; i < entities.length; i++) {
            ExtendedDataEntity entity = entities[i];
            DynamicObject demandObj = entity.getDataEntity();
            // 币别
            demandObj.set("curr", demandObj.get("currency"));
            objs.add(demandObj);
        }
        // 供应链协同生成需求舱
        SupColDispatchService.invokeService4SupCol("convert2SrcDemand", new Object[]{objs});
    }

    /**
     * 从我的任务下推时，按任务信息补充需求舱数据
     *
     * @param entities 下推需求舱数据包
     */
    private void bindTaskData(ExtendedDataEntity[] entities) {
        Map<String, String> variables = this.getOption().getVariables();
        // 仅处理从我的任务发起的下推
        if (variables == null || !"pssc_mytask".equals(variables.get("formId"))) {
            return;
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        for (ExtendedDataEntity entity : entities) {
            bills.add(entity.getDataEntity());
        }
        if (CollectionUtils.isEmpty(bills)) {
            return;
        }
        // data is a JSON map whose values are task ids; its keys are not used.
        String data = variables.get("data");
        wrapDemandsBill4Pssc(bills, data);
    }

    /**
     * 根据任务信息给需求舱单据赋值
     */
    private void wrapDemandsBill4Pssc(List<DynamicObject> bills, String data) {
        // Null or empty data leaves storeMap empty, so no demand entry finds a task and nothing is
        // set.
        Map<String,Long> infosMap = SerializationUtils.fromJsonString(data, Map.class);
        Map<String, DynamicObject> storeMap = new HashMap<>();
        if (infosMap != null && infosMap.size() > 0) {
            Collection<Long> values = infosMap.values();
            if (!values.isEmpty()) {
                // 按任务ID查询，以srcentryid为键
                QFilter qFilter = new QFilter("id","in",values);
                // Tasks are indexed by srcentryid; if two tasks share one, the later row wins.
                DynamicObjectCollection taskColls = QueryServiceHelper.query("pssc_mytask","srcentryid,sourcetype,srctype,sourceorg", new QFilter[] {qFilter}, null);
                for (DynamicObject taskColl : taskColls) {
                    storeMap.put(taskColl.getString("srcentryid"),taskColl);
                }
            }
        }
        /* 赋值信息 */
        Map<Long, DynamicObject> baseInfoMap = new HashMap<>(bills.size());
        for (DynamicObject demand : bills) {
            DynamicObjectCollection billentry = demand.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : billentry) {
                // Each demand entry is matched to a task through its own srcentryid.
                DynamicObject info = storeMap.get(dynamicObject.getString("srcentryid"));
                if (info == null) {
                    continue;
                }
                // 给需求舱的需求组织、需求组织(辅助)、供需类别、需求类别赋值
                // 需求组织
                DynamicObject org = storeBaseData(baseInfoMap, info.getLong("sourceorg"), "bos_org");
                demand.set("org", org);
                demand.set("org_tmp", org);
                // 供需类别
                DynamicObject sourcetype = storeBaseData(baseInfoMap, info.getLong("sourcetype"), "pds_extdata");
                demand.set("sourcetype2",sourcetype);
                // 需求类别
                DynamicObject srctype = storeBaseData(baseInfoMap, info.getLong("srctype"), "pbd_sourceflow");
                demand.set("srctype2", srctype);

                // 供需类别为清仓时设置标识
                DynamicObject sourcetype2 = demand.getDynamicObject("sourcetype2");
                // isselloff is set to "A" only when the loaded supply-demand category has its flag
                // set; otherwise it keeps its current value.
                if (sourcetype2 != null && sourcetype2.getBoolean("isselloff")) {
                    demand.set("isselloff","A");
                }
            }
        }
    }

    /**
     * 取基础资料，已取过的从本地缓存返回
     */
    private DynamicObject storeBaseData(Map<Long, DynamicObject> baseInfoMap, Long pk, String baseFormId) {
        // Returns a previously loaded object for the same key, so repeated entries do not reload
        // it. The map is keyed by the primary key alone, with no base form id.
        DynamicObject baseData = baseInfoMap.get(pk);
        if (baseData == null) {
            baseData = BusinessDataServiceHelper.loadSingleFromCache(pk, baseFormId );
            baseInfoMap.put(pk, baseData);
        }
        return baseData;
    }
}
