/*
 * Form plugin for the outsourced purchase order bill that links each billentry row to a work order
 * from om_mftorder and checks entry rows before saving. A click on the mftordernumber field opens
 * an om_mftorder list. closedCallBack then copies the chosen order's number, ids, entry sequence
 * and product type onto the current entry row. Typing a number directly is handled by
 * propertyChanged, which looks the order up by billno. After the newentry operation, selected rows
 * get a fixed line type, and save or submit is cancelled when a row whose line type has storage
 * set lacks a source bill entity or work order ids. The new, copy and submit-and-new buttons are
 * hidden when the form is shown outside the pm app.
 */
package kd.scmc.pm.formplugin.order;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.common.om.utils.LongUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 委外采购订单表单插件
 */
public class OutPurOrderBillPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject event) {
        String appId = getView().getFormShowParameter().getAppId();
        // The three buttons stay visible only for app id "pm"; any other id, including null, hides
        // them.
        if (!"pm".equals(appId)) {
            getView().setVisible(false, new String[]{"bar_submitandnew", "bar_new", "bar_copy"});
        }
    }

    @Override
    public void click(EventObject event) {
        Control sourceField = (Control) event.getSource();
        String fieldKey = sourceField.getKey();
        // Clicks arrive only for keys registered in registerListener, which adds just
        // mftordernumber, so the default branch does nothing.
        switch (fieldKey) {
            case "mftordernumber":
                showMftOrderList();
                break;
            default:
                break;
        }
    }

    /**
     * 显示工单列表并弹出选择
     */
    private void showMftOrderList() {
        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // Every entry row is scanned and the last non-zero mftorderid wins; if no row has one, the
        // list filter below becomes id = 0.
        Long mftorderid = 0L;
        for (DynamicObject dyn : entry) {
            Long id = dyn.getLong("mftorderid");
            if (null != id && 0L != id) {
                mftorderid = id;
            }
        }
        // 过滤条件
        List<QFilter> filters = getMftOrderQFilters(mftorderid);

        // 列表请求参数构建
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("om_mftorder", false);
        // The list is limited to the order whose id equals the value found above.
        showParameter.getListFilterParameter().setQFilters(filters);

        // 监听列表关闭事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "om_mftorderid");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds a one-element filter list that matches the given id exactly.
     */
    private List<QFilter> getMftOrderQFilters(Long mftorderid) {
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter qfilter = new QFilter("id", "=", mftorderid);
        filters.add(qfilter);
        return filters;
    }

    /**
     * 对弹窗的回调进行处理
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 获取点击的标识
        String actionKey = event.getActionId();
        // 获取返回值
        Object returnData = event.getReturnData();
        // 存在返回值时，才进行处理
        if (returnData == null) {
            // With no return data, nothing is written back to the entry.
            return;
        }
        // 根据标识分别处理
        switch (actionKey) {
            case "om_mftorderid":
                closedCallBackMftOrderId(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propName = event.getProperty().getName();
        ChangeData[] valueSet = event.getChangeSet();
        // Each change in the set is handled with its own row index, so a change that spans several
        // rows updates every affected entry row.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            int rowIndex = valueSet[i].getRowIndex();
            switch (propName) {
                case "mftordernumber":
                    mftOrderNumChange(newValue, rowIndex);
                    break;
            }
        }
    }

    /**
     * 处理生产工单变动事件
     *
     * @param newValue
     */
    private void mftOrderNumChange(Object newValue, int rowIndex) {
        // An empty or null number leaves the row's work order fields as they are.
        if(ObjectUtils.isEmpty(newValue)) {return;}
        IDataModel dataModel = this.getModel();
        QFilter qf = new QFilter("billno", "=", newValue);
        // Looks up om_mftorder by bill number, which returns one result row per tree entry of the
        // order.
        DataSet orderData = QueryServiceHelper.queryDataSet(this.getClass().getName()
                , "om_mftorder", "id,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype", new QFilter[]{qf}, null);
        try {
            // Every result row writes to the same entry row, so when the order has several tree
            // entries the last one read remains; with no match nothing is set.
            while (orderData.hasNext()){
                Row row = orderData.next();
                dataModel.setValue("mftorderentryid", row.get("treeentryentity.id"), rowIndex);
                dataModel.setValue("mftorderid", row.get("id"), rowIndex);
                dataModel.setValue("mftorderentryseq", row.get("treeentryentity.seq"), rowIndex);
                dataModel.setValue("producttype", row.get("treeentryentity.producttype"), rowIndex);
            }
        } finally {
            // Closing in finally releases the DataSet even if a setValue call throws.
            orderData.close();
        }
    }

    /**
     * 处理生产工单点击事件
     *
     * @param returnData
     */
    @SuppressWarnings("unchecked") 
    private void closedCallBackMftOrderId(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // Only the first selected list row is used, and its values go to the billentry row
            // that is current when the list closes.
            ListSelectedRow row = rows.get(0);
            int index = this.getModel().getEntryCurrentRowIndex("billentry");
            IDataModel dataModel = this.getModel();
            dataModel.setValue("mftordernumber", row.getBillNo(), index);
            dataModel.setValue("mftorderentryid", row.getEntryPrimaryKeyValue(), index);
            dataModel.setValue("mftorderid", row.getPrimaryKeyValue(), index);
            // Sequence and product type are not part of the list selection, so they are read from
            // om_mftorder by the selected entry id; if nothing is found, the number and ids set
            // above stay without them.
            QFilter qf = new QFilter("treeentryentity.id", "=", row.getEntryPrimaryKeyValue());
            DynamicObjectCollection colls = QueryServiceHelper.query("om_mftorder", "treeentryentity.seq,treeentryentity.producttype", new QFilter[]{qf});
            if (CollectionUtils.isEmpty(colls)) {
                return;
            }
            dataModel.setValue("mftorderentryseq", colls.get(0).get("treeentryentity.seq"), index);
            dataModel.setValue("producttype", colls.get(0).get("treeentryentity.producttype"), index);
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners((new String[]{"mftordernumber"}));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if ("newentry".equals(operateKey)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("billentry");
            int[] rows = entryGrid.getSelectRows();
            // The line type is loaded from cache by a fixed bd_linetype id, and each row selected
            // in the grid after the new entry is added receives it.
            DynamicObject lineType = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(1194156052984154112L, "bd_linetype");
            for (int i = 0; i < rows.length; i++) {
                getModel().setValue("linetype", lineType, rows[i]);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String key = ((AbstractOperate) event.getSource()).getOperateKey();
        // Validation runs only for save and submit; other operations pass unchecked.
        if ("save".equals(key) || "submit".equals(key)) {
            List<Integer> lineTypeErrMsg = new ArrayList<Integer>(16);
            List<Integer> omOrderErrMsg = new ArrayList<Integer>(16);
            for (int i = 0; i < this.getModel().getEntryRowCount("billentry"); i++) {
                IDataModel dataModel = this.getModel();
                Object lineType = dataModel.getValue("linetype", i);
                // Only rows whose line type has storage set are checked; rows without a line type,
                // or with storage false, are skipped.
                if (ObjectUtils.isNotEmpty(lineType) && lineType instanceof DynamicObject && ((DynamicObject) lineType).getBoolean("storage")) {
                    Object srcbillentity = dataModel.getValue("srcbillentity", i);
                    if (ObjectUtils.isEmpty(srcbillentity)) {
                        // Stores 1-based row numbers for the messages, e.g. entry indexes 0 and 2
                        // without a source bill entity give rows 1 and 3.
                        lineTypeErrMsg.add(i + 1);
                    }

                    Object mftOrderId = dataModel.getValue("mftorderid", i);
                    Object mftOrderEntryId = dataModel.getValue("mftorderentryid", i);
                    // Both the work order id and its entry id must pass LongUtils.isValidLong,
                    // otherwise the row is recorded.
                    if(!LongUtils.isValidLong(mftOrderId) || !LongUtils.isValidLong(mftOrderEntryId)) {
                        omOrderErrMsg.add(i+1);
                    }
                }
            }
            // Line type errors are reported first, one message per row, and cancel the operation;
            // work order errors are shown only when there is no line type error.
            if (CollectionUtils.isNotEmpty(lineTypeErrMsg)) {
                for (int i = 0; i < lineTypeErrMsg.size(); i++) {
                    getView().showMessage(String.format(ResManager.loadKDString("第%s行分录行类型不为费用项目，请重新选择。",
                            "OutPurOrderBillPlugin_0", "scmc-mm-om", new Object[0]), lineTypeErrMsg.get(i)));
                }
                event.setCancel(true);
                return;
            }
            
            if(CollectionUtils.isNotEmpty(omOrderErrMsg)) {
                for (int i = 0; i < omOrderErrMsg.size(); i++) {
                    getView().showMessage(String.format(ResManager.loadKDString("第%s行：物资类委外产品采购申请单下推采购订单过程中，须先填写委外工单，建议填写流程改为：采购申请＞委外工单＞采购订单。",
                            "OutPurOrderBillPlugin_1", "scmc-mm-om", new Object[0]), omOrderErrMsg.get(i)));
                }
                event.setCancel(true);
                return;
            }
        }
    }

}
