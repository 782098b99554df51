/*
 * Extends the save and submit of outsourcing purchase orders. It loads the fields it needs, adds
 * PurOmOrderSaveValidator, and fills derived fields before the transaction: internal company and
 * settlement organisation come from the supplier, and the material master comes from the entry
 * material. After the transaction, orders whose model type is not B are reloaded in full and, when
 * their transaction type's feed type is A, B or E, passed to WXPurOrderHelper.genStocksNew to
 * generate om_componentlist data.
 */
package kd.scmc.pm.opplugin.om;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.common.om.helper.PurOrderHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * description: 采购委外订单保存后操作类
 *
 */
public class SaveAndSubmitAfterOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys cover the header and entry fields that the later steps and the helpers read
        // or write, including supplier, transactiontype and modeltype.
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("transouttypeid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("batchno");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.expendbomtime");
        e.getFieldKeys().add("billentry.bomid");
        e.getFieldKeys().add("billentry.bomname");
        e.getFieldKeys().add("billentry.billstatus");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.unit");
        e.getFieldKeys().add("billentry.producedept");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.auxunit");
        e.getFieldKeys().add("billentry.auxqty");
        e.getFieldKeys().add("billentry.bomreplacenoname");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("headbillno");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("internal_company");
        e.getFieldKeys().add("tosettleorg");
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("modeltype");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        e.getValidators().add(new PurOmOrderSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject billDyObj : dataEntities) {
            // 根据所选供应商获取内部公司和业务往来组织
            DynamicObject supplier = billDyObj.getDynamicObject("supplier");
            if (supplier != null) {
                // Both fields are overwritten only when the helper returns a non-empty map.
                // Otherwise any values already on the bill are kept.
                Map<String, Object> dataMap = PurOrderHelper.getInternalCompanyBySup(supplier.getLong("id"));
                if (!dataMap.isEmpty()) {
                    billDyObj.set("internal_company", dataMap.get("internal_company"));
                    billDyObj.set("tosettleorg", dataMap.get("tosettleorg"));
                }
            }
            // 物料主档为空且物料不为空时，按物料赋值物料主档
            DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
            if (entryColl == null) {
                return;
            }
            for (DynamicObject orderEntry : entryColl) {
                DynamicObject material = orderEntry.getDynamicObject("material");
                DynamicObject materialMasterid = orderEntry.getDynamicObject("materialmasterid");
                // An existing material master is never overwritten. It is filled from the
                // material's masterId only when it is empty and a material is present.
                if (materialMasterid == null && material != null) {
                    orderEntry.set("materialmasterid", material.getDynamicObject("masterId"));
                }
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] objs = e.getDataEntities();
        Set<Object> ids = new HashSet<>(8);
        for (DynamicObject obj : objs) {
            String modelTyoe = obj.getString("modeltype");
            // Orders with model type B are skipped. A null model type is not B, so those orders
            // are processed.
            if (!"B".equals(modelTyoe)) {
                ids.add(obj.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            ORM orm = ORM.create();
            // The new object is created only for its data entity type, so that load reads these
            // orders with the full pm_om_purorderbill fields rather than the prepared subset.
            DynamicObject purOrder = orm.newDynamicObject("pm_om_purorderbill");
            objs = BusinessDataServiceHelper.load(ids.toArray(), purOrder.getDataEntityType());
            for (int i = 0; i < objs.length; i++) {
                DynamicObject obj = objs[i];
                Object transId = obj.get("transactiontype");
                DynamicObject tranType = BusinessDataServiceHelper.loadSingle(transId, "mpdm_transactout", "feedtype");
                String feedType = tranType.getString("feedtype");
                // Component lists are generated only for feed types A, B and E. Any other feed
                // type, including null, skips the order.
                if (!StringUtils.equals(feedType, "A") && !StringUtils.equals(feedType, "B") && !StringUtils.equals(feedType, "E")
                        ) {
                    continue;
                }
                WXPurOrderHelper.genStocksNew(obj, "om_componentlist");
            }
        }
    }

}
