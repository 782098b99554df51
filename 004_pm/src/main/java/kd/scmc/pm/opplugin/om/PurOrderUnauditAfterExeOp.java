/*
 * Handles the unaudit of outsourcing purchase orders by managing their component lists and
 * downstream collaboration orders. Before the transaction, orders whose model type is not B go
 * through unauditStock: depending on the transaction type's isauditstock flag, the order is either
 * blocked by a component list in status C or those lists are unaudited automatically. Orders that
 * fail are dropped from the data entities, so only the rest are unaudited. After the transaction,
 * bills of type pm_om_purorderbill_POM_S have their tracked pur_order target bills unaudited and
 * deleted through a remote business service, and any failure there is thrown as a business
 * exception.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.validation.order.PurOrderPushedValidator;

import org.apache.commons.collections4.map.HashedMap;

/**
 * description: 采购订单反审核后事务操作
 *
 */
public class PurOrderUnauditAfterExeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // An explicit iterator is used so that matching validators can be removed while looping
        // without a concurrent modification error. Every PurOrderPushedValidator is dropped and
        // replaced by the outsourcing variant.
        Iterator<AbstractValidator> iterator = e.getValidators().iterator();
        while (iterator.hasNext()) {
            AbstractValidator validator = iterator.next();
            if (validator instanceof PurOrderPushedValidator) {
                iterator.remove();
            }
        }
        e.getValidators().add(new OMPurOrderPushedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The map is keyed by primary key, which lets the loop below tell filtered orders apart
        // from model type B bills, which pass through untouched.
        Map<Object, DynamicObject> orders = loadMtfOrders(e.getDataEntities());
        if (!orders.isEmpty()) {
            List<DynamicObject> successObjs = new ArrayList<DynamicObject>();
            unauditStock(orders, successObjs);
            for (DynamicObject dataEntity : e.getDataEntities()) {
                if (!orders.containsKey(dataEntity.getPkValue())) {
                    successObjs.add(dataEntity);
                }
            }
            // The operation continues only with the entities that were replaced here. An order
            // rejected by unauditStock is left out and keeps its audited state, while its error
            // has already been recorded in operationResult.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> ids = new HashSet<Long>(16);

        for (DynamicObject de : dataEntities) {
            String billtype = de.getString("billtype.number");
            // Only this bill type number has collaboration orders to remove. An empty id set still
            // reaches findTargetBills, and the null and empty checks below end the method.
            if ("pm_om_purorderbill_POM_S".equals(billtype)) {
                Long id = (Long)de.getPkValue();
                ids.add(id);
            }
        }

        Map<String, HashSet<Long>> ordersMap = BFTrackerServiceHelper.findTargetBills(
                "pm_om_purorderbill", ids.toArray(new Long[0]));
        if (ordersMap == null || ordersMap.size() == 0) {
            return;
        }

        // The tracker result is keyed by target entity name. Only pur_order targets are passed to
        // the remote service.
        Set<Long> orders = ordersMap.get("pur_order");
        if (orders == null || orders.size() == 0) {
            return;
        }

        // 调用供应商协同提供的删除协同订单接口
        Map param = new HashMap(2);
        param.put("ids", new ArrayList(orders));
        param.put("entityName", "pur_order");
        try {
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService
                    ("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[]{param});
            // A missing success key would make this unboxing fail. That exception is caught below
            // and turned into the generic retry message.
            boolean success = (Boolean)result.get("success");
            if (!success) {
                String msg = (String)result.get("message");
                throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败：",
                        "PurOrderUnauditAfterExeOp_0", "scmc-mm-om") + msg);
            }
        } catch (KDBizException ex) {
            // A business exception is rethrown unchanged so the remote message survives. Any other
            // exception is replaced by a generic retry message.
            throw ex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败, 请稍后重试",
                    "PurOrderUnauditAfterExeOp_3", "scmc-mm-om"));
        }
    }

    private void unauditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs) {
        List<DynamicObject> errorObjs = new ArrayList<DynamicObject>(3);
        // Only the keys of this map are used later, as the entry ids whose component lists may be
        // unaudited automatically.
        Map<Object, Object> orderEntryIdtoBillIds = new HashedMap(orders.size());
        Map<Object, Object> unauditStockIdtoOrderEntryIds = new HashedMap(orders.size());
        // Maps an order entry id to the message of its failed component list. If no matching error
        // is found, the message is an empty string.
        Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
        for (DynamicObject order : orders.values()) {
            DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache(
                    Long.parseLong(order.getString("transactiontype")), "mpdm_transactout");
            // The cached object may have been loaded without isauditstock. In that case it is
            // reloaded with that field named explicitly, so getBoolean below can read it.
            if (!transactiontype.getDataEntityType().getProperties().containsKey("isauditstock")) {
                transactiontype = loadTransactionType(transactiontype.getPkValue());
            }
            boolean isAuditStock = transactiontype.getBoolean("isauditstock");
            if (isAuditStock) {
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
                for (DynamicObject col : entryCol) {
                    Object orderEntryId = col.getPkValue();
                    orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
                }
            } else {
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
                List<Object> orderEntryIds = new ArrayList<Object>(4);
                for (DynamicObject col : entryCol) {
                    Object orderEntryId = col.getPkValue();
                    orderEntryIds.add(orderEntryId);
                }
                String stockname = "om_componentlist";
                QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIds);
                QFilter statusfilter = new QFilter("billstatus", "=", "C");
                QFilter[] qFilters = {stockqfilter, statusfilter};
                // When automatic unaudit is off, any status C component list on any entry blocks
                // the whole order. The order is then reported and collected in errorObjs.
                boolean exists = QueryServiceHelper.exists(stockname, qFilters);
                if (exists) {
                    errorObjs.add(order);
                    Object pkId = order.getPkValue();
                    ErrorLevel errorLevel = ErrorLevel.Error;
                    // 对应的组件清单存在非暂存状态，反审核失败。
                    String msg = ResManager.loadKDString("对应的组件清单存在非暂存状态，反审核失败。", "PurOrderUnauditAfterExeOp_1", "scmc-mm-om");
                    ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo("", pkId, 0, 0,
                            "auditStock_Fail", "order", msg, errorLevel);
                    operationResult.addErrorInfo(validationErrorInfo);
                }
            }
        }
        if (orderEntryIdtoBillIds.isEmpty()) {
            successObjs.addAll(orders.values());
            if (!errorObjs.isEmpty()) {
                successObjs.removeAll(errorObjs);
            }
            return;
        }
        String stockname = "om_componentlist";
        // All component lists for the auto-unaudit entries are queried. Only those in status C are
        // kept, mapped from component list id to order entry id.
        QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname, "id,billstatus,orderentryid",
                new QFilter[]{stockqfilter}, "");) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object stockId = row.get("id");
                Object orderEntryId = row.get("orderentryid");
                if ("C".equals(row.get("billstatus"))) {
                    unauditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
                }
            }
        }
        if (unauditStockIdtoOrderEntryIds.isEmpty()) {
            successObjs.addAll(orders.values());
            successObjs.removeAll(errorObjs);
            return;
        }
        // 反审核组件清单
        OperateOption option = OperateOption.create();
        // These option variables let the nested unaudit run as an automatic operation without
        // interactive prompts or warning stops.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("autounaudit", "1");
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", stockname, unauditStockIdtoOrderEntryIds.keySet().toArray(), option);
        // 获取反审核成功的组件清单ID集合
        Set<Object> unauditSuccessIds = new HashSet<Object>(unauditResult.getSuccessPkIds());
        if (unauditSuccessIds.isEmpty()) {
            // 如果反审核成功的组件清单ID集合为空，说明都反审核失败了，收集报错信息
            setFailMes(unauditResult, unauditStockIdtoOrderEntryIds, failOrderEntryIds);
        } else {
            // 如果反审核成功的组件清单ID集合不为空，比对反审核出现报错的，收集报错信息
            for (Map.Entry<Object, Object> stockIdtoOrderEntryId : unauditStockIdtoOrderEntryIds.entrySet()) {
                Object stockId = stockIdtoOrderEntryId.getKey();
                Object orderEntryId = stockIdtoOrderEntryId.getValue();
                if (!unauditSuccessIds.contains(stockId)) {
                    failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, unauditResult));
                }
            }
        }
        if (!failOrderEntryIds.isEmpty()) {
            for (DynamicObject order : orders.values()) {
                boolean errBoolean = false;
                DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
                // The index runs from 1 so that it can serve as the row number in the message. For
                // example, the third entry (index 2) gives i = 3, and buildErrMessage turns that
                // back into rowIndex 2.
                for (int i = 1; i <= entryCol.size(); i++) {
                    Object orderEntryId = entryCol.get(i - 1).getPkValue();
                    String orderEntryStr = failOrderEntryIds.get(orderEntryId);
                    if (Objects.nonNull(orderEntryStr)) {
                        errBoolean = true;
                        // 分录：订单编号%1$s的第%2$s行分录组件清单自动反审核失败：
                        operationResult.addErrorInfo(buildErrMessage(order, orderEntryStr, i));
                    }
                }
                // An order is kept only if none of its entries had a failed component list. Each
                // failed entry adds its own error row.
                if (!errBoolean) {
                    successObjs.add(order);
                }
            }
        } else {
            successObjs.addAll(orders.values());
        }
    }

    /**
     * 获取模型类型不为B的订单
     */
    private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
        // A null or empty array yields an empty map, which makes beginOperationTransaction skip
        // all component list handling.
        if (dataEntities == null || dataEntities.length == 0) {
            return new HashedMap(0);
        }
        Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String modelType = dataEntity.getString("modeltype");
            // A null model type also counts as not B, so such orders are included.
            if (!"B".equals(modelType)) {
                orders.put(dataEntity.getPkValue(), dataEntity);
            }
        }
        return orders;
    }

    private DynamicObject loadTransactionType(Object transactionTypeId) {
        // Only isauditstock and isaudittechnis are loaded, which is enough for the isauditstock
        // check in unauditStock.
        DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, "mpdm_transactout",
                "isauditstock,isaudittechnis");
        return transactiontype;
    }

    /**
     * 构建报错信息
     *
     * @param submitResult             操作结果
     * @param submitStockIdtoOrderEntryIds   组件清单id与订单分录ID的映射
     * @param failOrderEntryIds        失败的订单分录及对应报错信息
     */
    private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds, Map<Object, String> failOrderEntryIds) {
        // 获取操作成功的组件清单ID集合
        Set<Object> submitSuccessIds = new HashSet<Object>(submitResult.getSuccessPkIds());
        // Applies the same success set comparison as the non-empty branch in unauditStock. With an
        // empty success set, every mapped entry is marked failed.
        for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
            Object stockId = stockIdtoOrderEntryId.getKey();
            Object orderEntryId = stockIdtoOrderEntryId.getValue();
            if (!submitSuccessIds.contains(stockId)) {
                failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
            }
        }
    }

    private String getErrorBystockId(Object stockId, OperationResult submitResult) {
        for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
            // The primary keys are compared by their string form, so a Long key and a String key
            // with the same digits match. The first match is returned.
            if (errInfo.getPkValue().toString().equals(stockId.toString())) {
                return errInfo.getMessage();
            }
        }
        return "";
    }

    /**
     * 构造返回信息
     *
     * @param bill 订单
     * @param err  报错信息
     * @param i    分录行号（从1开始）
     */
    private OperateErrorInfo buildErrMessage(DynamicObject bill, String err, int i) {
        Object pkId = bill.getPkValue();
        int dataIndex = 0;
        int rowIndex = i - 1;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = String.format(ResManager.loadKDString("订单编号%1$s的第%2$s行分录组件清单自动反审核失败:%3$s",
                "PurOrderUnauditAfterExeOp_2", "scmc-mm-om"), bill.getString("billno"), i, err);
        // The data index is fixed at 0, and the row index is zero-based, which places the message
        // on the failing entry row of the order.
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderUnAuditBeginOptOp_auditStock_Fail",
                "order", msg, errorLevel);
    }

    /**
     * 增加需要预置的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预置字段
        super.onPreparePropertys(e);
        // These fields are loaded for the plugin. unauditStock reads transactiontype, billentry
        // and modeltype, and endOperationTransaction reads billtype.number.
        List<String> filds = e.getFieldKeys();
        filds.add("transactiontype");
        filds.add("billentry");
        filds.add("modeltype");
        filds.add("isvirtualbill");
        filds.add("billtype");
    }

}
