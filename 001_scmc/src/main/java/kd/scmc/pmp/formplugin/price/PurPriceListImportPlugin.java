/*
 * Guards file and API imports of purchase price lists by the purchasing orgs the current user may
 * use, and fills defaults on each imported bill. initImportData runs first for the batch. It
 * stores the bill creation type flag in the page cache and loads the permitted org ids once into
 * tempCache. beforeImportData reads both, resolves each row's org and cancels rows whose org id is
 * not permitted. afterImportData sets a blank creation type and completes the bill, so the page
 * cache key "billcretype" and the tempCache key "hasPermissionOrg" are the state these hooks
 * share.
 */
package kd.scmc.pmp.formplugin.price;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pmp.business.helper.PurPriceListHelper;

public class PurPriceListImportPlugin extends AbstractFormPlugin {
    /**
     * Per-instance memo shared by the import hooks; it holds the permitted org id list, and
     * getBaseDataFromCache also probes it under keys built as the property name, an underscore and
     * the import value, such as "org_" plus the org value.
     */
    private Map<String, Object> tempCache = new HashMap<String, Object>(8);
    private static final String HAS_PERMISSION_ORG = "hasPermissionOrg";
    private static final String IMPORT_PROP = "importprop";
    private static final String UNDERLINE = "_";
    private static final String ID = "id";
    private static final String BOS_ORG = "bos_org";

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // 1.判断是否存在数据
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // An empty batch returns before the creation type flag and the permitted org list are set
        // up.
        if (sourceDataList.isEmpty()) {
            return;
        }
        // 2.把单据生成类型标记存放到pageCache中
        IPageCache pageCache = this.getPageCache();
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
        // 3.查询当前用户有权限的采购组织并缓存
        IDataModel model = (IDataModel)e.getSource();
        // The list is loaded only when absent, so repeated init calls on the same plugin instance
        // reuse the first query result.
        List<Long> hasPermissionOrg = (List)this.tempCache.get(HAS_PERMISSION_ORG);

        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "02");
            this.tempCache.put(HAS_PERMISSION_ORG, hasPermissionOrg);
        }
    }



    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 获取pageid的缓存
        IPageCache pageCache = this.getPageCache();
        String billcretype = (String)pageCache.get("billcretype");
        // 不是导入或者API导入则返回
        if (!BillImportHelper.isImport(billcretype) && !BillImportHelper.isAPI(billcretype)) {
            return;
        }
        Map<String, Object> data = e.getSourceData();
        if (data == null) {
            return;
        }

        Object tempOrg = data.get("org");
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(tempOrg);
        // A null map means the org cell could not be read as an import/API value, so the row gets
        // no permission check here.
        if (propMap == null) {
            return;
        }

        DynamicObject org =
                (DynamicObject)this.getBaseDataFromCache(data, "org", "bos_org", null, null);

        List<Long> hasPermissionOrg = (List)this.tempCache.get("hasPermissionOrg");
        // 没有权限不能导入
        if ((org == null) || (hasPermissionOrg == null) || (!hasPermissionOrg.contains(org.getPkValue()))) {
            {
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("采购组织“%1$s”不在用户权限范围内。",
                        "PurPriceListImportPlugin_0", "scmc-pm-formplugin", new Object[] {  }), new Object[] {
                        propMap.get(propMap.get("importprop")) }));
                // This also stops afterImportData from running for the rejected row.
                e.setFireAfterImportData(false);
            }
            return;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 获取数据模型
        IDataModel model = this.getModel();
        // 获取pageid的缓存
        String cachedBillCreType = (String)this.getPageCache().get("billcretype");
        if (!BillImportHelper.isAPI(cachedBillCreType) && !BillImportHelper.isImport(cachedBillCreType)) {
            return;
        }
        DynamicObject bill = (DynamicObject)model.getDataEntity(true);

        String billCreType = bill.getString("billcretype");
        // 如果是导入的单据类型为空，则设置为导入
        if (CommonUtils.isNull(billCreType)) {
            bill.set("billcretype", BillCreTypeEnum.IMPORTNEW.getValue());
        }

        // 填充基础信息
        PurPriceListHelper.completeBillInfo(bill);
    }



    /**
     * Resolves a base data reference from an import row. It reads the property's import map, takes
     * the property named by "importprop" and that property's value, and loads the single matching
     * record of propEntityName through the platform cache. select defaults to "id" and qFilters to
     * one equality filter on that property; for example, an importprop of "number" with number
     * "X1" queries bos_org where number = "X1". It returns null when the row or the map is
     * missing.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName,
                                               String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        if (propMap != null) {
            // 按导入属性取值，先查缓存，未命中时再查询基础资料
            String importProp = (String)propMap.get(IMPORT_PROP);
            DynamicObject value =
                    (DynamicObject)this.tempCache.get(propName + UNDERLINE + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    Object importValue = propMap.get(importProp);
                    qFilters = new QFilter[] { new QFilter(importProp, "=",
                            ID.equals(importProp) ? importValue : (String)importValue) };
                }

                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        } else {
            return null;
        }
    }



}
