/*
 * Keeps a purchase order bill form in a controlled edit mode. Most header fields and entry fields
 * are locked, and each row is unlocked only by its change-type value. Three entries are covered:
 * "billentry", "purbillentry_pay" and "purbillentry_deliver". Rows added by the user are marked
 * ADDNEW. Deleting an UPDATE row is cancelled and the row is marked CANCEL instead, and the
 * matching modify operation turns CANCEL material rows back into UPDATE. For material rows, the
 * amounts of rows marked CANCEL are summed in the page cache under "deleteamount",
 * "deletetaxamount" and "deleteallamount". The modify_entry operation adds them back to the header
 * totals. The modify/delete buttons of each entry are toggled by row clicks, row adds, deletes and
 * modify operations, so each grid's selected row decides which of its two buttons is usable.
 */
package kd.scmc.pm.formplugin.om;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.MetaDataHelper;
import kd.scmc.pm.common.om.enums.ChangeTypeEnum;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * Form plugin that listens to row clicks on all three entry grids and to data binding on the
 * material entry grid, and reacts to operations, row adds and row deletes on the bill model.
 */
public class WXPurOrderBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, EntryGridBindDataListener {

    /**
     * 变更组织按钮标识
     */
    public static final String BTN_CHANGEORG = "changeorg";

    /**
     * 变更供应商按钮标识
     */
    public static final String BTN_CHANGESUPPLIER = "changesupplier";

    /**
     * 物料明细行变更按钮标识
     */
    public static final String BTN_MODIFY_ENTRY = "modify_entry";

    /**
     * 付款明细行变更按钮标识
     */
    public static final String BTN_MODIFY_PAY = "modify_pay";

    /**
     * 交货明细行变更按钮标识
     */
    public static final String BTN_MODIFY_DELIVER = "modify_deliver";

    /**
     * Control key of the material entry's delete-row button. It is enabled when the clicked row is
     * not CANCEL and disabled once a row is marked CANCEL.
     */
    public static final String BTN_DELETEROW_ENTRY = "deleterow";

    /**
     * Control key of the payment entry's delete-row button, toggled against modify_pay by
     * entryRowClick and beforeDeleteRow.
     */
    public static final String BTN_DELETEROW_PAY = "deleterow_pay";

    /**
     * Control key of the delivery entry's delete-row button, toggled against modify_deliver by
     * entryRowClick and beforeDeleteRow.
     */
    public static final String BTN_DELETEROW_DELIVER = "deleterow_deliver";

    /**
     * 变更日志查看按钮标识
     */
    public static final String BTN_SEELOG = "seelog";

    /**
     * 表头可修改字段
     */
    private String[] xpurfields = new String[]{"biztime","reason","comment","provideraddress","providerlinkman","operator",
            "dept","linkman","address"};

    /**
     * 物料明细变更时可修改字段
     */
    private String[]  entryfields = new String[]{"deliverdate","qty","auxqty","price","taxrate","priceandtax",
            "entrycomment","iscontrolqty","receiveratedown","receiverateup"};

    /**
     * 付款明细变更时可修改字段
     */
    private String[] payEntryfields = new String[]{"payname","paydate","payrate","payamount"};

    /**
     * 交货明细变更时可修改字段
     */
    private String[] deliverEntryfields = new String[]{"plandeliverdate","planqty","plancomment"};

    /**
     * Hooks this plugin onto the entry grids. Each control lookup is null-checked, so a form
     * layout without one of the grids still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "billentry" also gets the data-bind listener, so entryGridBindData runs for
        // material rows only. Payment and delivery rows are locked just in afterBindData.
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addDataBindListener(this);
        }
        EntryGrid payEntryGrid = this.getView().getControl("purbillentry_pay");
        if (payEntryGrid != null) {
            payEntryGrid.addRowClickListener(this);
        }
        EntryGrid deliverEntryGrid = this.getView().getControl("purbillentry_deliver");
        if (deliverEntryGrid != null) {
            deliverEntryGrid.addRowClickListener(this);
        }
    }

    /**
     * 分录绑定数据后，按行的变更类型重新设置分录行的锁定字段
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Repeats the header and material-row locking from afterBindData for the rows being bound.
        // Without this, a rebinding of the grid could leave fields enabled that the change type
        // should keep locked.
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        /**
         * 先全部锁定字段
         */
        this.getView().setEnable(Boolean.FALSE, MetaDataHelper.getAllPropertyNameNoEntry(dt));
        /**
         * 再放开哪些可以修改的字段
         */
        this.getView().setEnable(Boolean.TRUE, xpurfields);

        /**
         * 再锁定物料明细分录字段
         */
        String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
        String[] entryFieldNames = entryfields;
        // Set difference of all material fields minus entryfields. For example, if the entry held
        // material, qty and price, only material would be locked on an UPDATE row.
        String[] lockedEntryFields = getDifferentFromString(allEntryFields, entryFieldNames);

        // UPDATE rows keep only the entryfields editable, and CANCEL rows are fully locked. Rows
        // with any other change type, such as ADDNEW, are left as bound.
        for (RowDataEntity row : e.getRows()) {
            int i = row.getRowIndex();
            if (ChangeTypeEnum.UPDATE.getCode().equals(this.getModel().getValue("entrychangetype",i))) {
                this.getView().setEnable(Boolean.FALSE, i, lockedEntryFields);
            }else if(ChangeTypeEnum.CANCEL.getCode().equals(this.getModel().getValue("entrychangetype",i))){
                this.getView().setEnable(Boolean.FALSE, i, allEntryFields);
            }
        }

    }

    /**
     * 单据加载完成调用，清除空行并按变更类型锁定字段
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Applies the full locking scheme once the bill is loaded. All header fields are locked
        // and then the xpurfields whitelist is re-enabled, so the order of those two setEnable
        // calls matters.
        super.afterBindData(e);
        // Empty rows are cleared before getEntryRowCount is read, so the locking loops below only
        // visit the rows that remain.
        this.getModel().clearNoDataRow();
        this.getModel().forceClearNoDataRow();

        /**
         * 先全部锁定字段
         */
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        this.getView().setEnable(Boolean.FALSE, MetaDataHelper.getAllPropertyNameNoEntry(dt));

        /**
         * 再放开哪些可以直接修改的字段
         */
        this.getView().setEnable(Boolean.TRUE, xpurfields);

        /**
         * 再锁定物料明细分录字段
         */
        int billEntryCount = this.getModel().getEntryRowCount("billentry");
        String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
        // Same rule as entryGridBindData: on UPDATE rows everything except entryfields is locked,
        // and CANCEL rows lose every field.
        String[] lockedEntryFields = getDifferentFromString(allEntryFields, entryfields);
        for (int i = 0; i < billEntryCount; i++) {
            if(ChangeTypeEnum.UPDATE.getCode().equals(this.getModel().getValue("entrychangetype",i))){
                this.getView().setEnable(Boolean.FALSE, i, lockedEntryFields);
            }else if(ChangeTypeEnum.CANCEL.getCode().equals(this.getModel().getValue("entrychangetype",i))){
                this.getView().setEnable(Boolean.FALSE, i, allEntryFields);
            }
        }

        /**
         * 再锁定付款明细分录字段
         */
        int payEntryCount = this.getModel().getEntryRowCount("purbillentry_pay");
        String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_pay");
        String[] lockedPayFields = getDifferentFromString(allPayFields, payEntryfields);
        // Payment and delivery rows are locked here only when their change type is UPDATE. Unlike
        // material rows, CANCEL rows of these entries are not locked by this method.
        for (int i = 0; i < payEntryCount; i++) {
            String changeType = (String) this.getModel().getValue("payentrychangetype",i);
            if(ChangeTypeEnum.UPDATE.getCode().equals(changeType)){
                this.getView().setEnable(Boolean.FALSE,i,lockedPayFields);
            }
        }

        /**
         * 再锁定交货明细分录字段
         */
        int deliverEntryCount = this.getModel().getEntryRowCount("purbillentry_deliver");
        String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_deliver");
        String[] lockedDeliverFields = getDifferentFromString(allDeliverFields, deliverEntryfields);
        for (int i = 0; i < deliverEntryCount; i++) {
            String changeType = (String)this.getModel().getValue("delentrychangetype",i);
            if(ChangeTypeEnum.UPDATE.getCode().equals(changeType)){
                this.getView().setEnable(Boolean.FALSE,i,lockedDeliverFields);
            }
        }
        /**
         * 隐藏字段
         */
        this.getView().setVisible(Boolean.FALSE,getUnVisibleField());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after an operation finishes. Only EntityOperate sources are handled, and the
        // "unaudit" and "changedetail" keys are checked independently of each other.
        if (afterDoOperationEventArgs.getSource() instanceof EntityOperate) {
            if ("unaudit".equals(((EntityOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {
                // Refreshes the whole view after unaudit so the form shows the bill state left by
                // that operation.
                this.getView().updateView();
            }
            /**
             * 展示变更日志
             */
            if ("changedetail".equals(((EntityOperate) afterDoOperationEventArgs.getSource()).getOperateKey())) {
                IDataModel bill = this.getModel();
                // The log row is matched on three conditions at once: the bill's "sourceid" as
                // srcbillid, its own id as xbillid, and its "version" as srcbillversion.
                Long sourceID = (Long)bill.getValue("sourceid");
                String version = (String) bill.getValue("version");

                QFilter qFilter1 = new QFilter("srcbillid", "=", sourceID);
                QFilter qFilter2 = new QFilter("xbillid", "=", bill.getValue("id"));
                QFilter qFilter3 = new QFilter("srcbillversion", "=", version);
                // loadSingleFromCache returns null when no log matches the filters. That case is
                // handled next.
                DynamicObject xPurOrderBillLog =  BusinessDataServiceHelper.loadSingleFromCache("pm_om_xpurorderbilllog", new QFilter[]{qFilter1, qFilter2, qFilter3});

                // With no matching log, a tip is shown and no dialog opens.
                if(xPurOrderBillLog == null){
                    this.getView().showTipNotification(ResManager.loadKDString("没有变更日志", "WXPurOrderBillPlugin_2", "scmc-mm-om", new Object[0]));
                    return ;
                }
                // The log's "xmdjson_tag" text is passed unchanged to the "pm_mdlogshow" form as
                // custom parameter "mdlog", opened as a modal dialog with an empty caption.
                String xMDJson = (String) xPurOrderBillLog.get("xmdjson_tag");
                // 创建标准动态表单参数
                FormShowParameter fsp = new FormShowParameter();
                // 设置目标标识
                fsp.setFormId("pm_mdlogshow");
                // 打开页面的方式
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // 设置弹框标题
                fsp.setCaption("");
                // 自定义参数传递
                fsp.setCustomParam("mdlog", xMDJson);
                this.getView().showForm(fsp);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles the three modify operations before they run. Each one switches the grid's
        // selected rows to an editable state and swaps the entry's modify and delete buttons.
        // super.beforeDoOperation is called afterwards in every case.
        if (args.getSource() instanceof EntityOperate) {
            IDataModel model = this.getModel();
            IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
            if(BTN_MODIFY_ENTRY.equals(((EntityOperate) args.getSource()).getOperateKey())) {
                // 先把删除行扣减的合计金额加回
                EntryGrid entryGrid = this.getView().getControl("billentry");
                // getSelectRows gives the selected row indexes of the material grid. Only these
                // rows are reverted from CANCEL and unlocked below.
                int[] rows = entryGrid.getSelectRows();
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
                BigDecimal totalTaxAmount = (BigDecimal) model.getValue("totaltaxamount");
                BigDecimal totalAllAmount = (BigDecimal) model.getValue("totalallamount");

                IPageCache pageCache = this.getPageCache();
                String deleteAmountCache = pageCache.get("deleteamount");
                String deleteTaxAmountCache = pageCache.get("deletetaxamount");
                String deleteAllAmountCache = pageCache.get("deleteallamount");

                // The cached sums are added back only when all three keys hold a value. For
                // example, a cached "deleteamount" of 100 and a "totalamount" of 900 make the
                // total 1000.
                if (StringUtils.isNotBlank(deleteAmountCache) && StringUtils.isNotBlank(deleteTaxAmountCache) && StringUtils.isNotBlank(deleteAllAmountCache)) {
                    totalAmount = totalAmount.add(new BigDecimal(deleteAmountCache));
                    totalTaxAmount = totalTaxAmount.add(new BigDecimal(deleteTaxAmountCache));
                    totalAllAmount = totalAllAmount.add(new BigDecimal(deleteAllAmountCache));
                    model.setValue("totalamount", totalAmount);
                    model.setValue("totaltaxamount", totalTaxAmount);
                    model.setValue("totalallamount", totalAllAmount);
                }
                /**
                 * 清空缓存
                 */
                pageCache.remove("deleteamount");
                // All three keys are removed even when nothing was added back. The next cancel
                // then starts summing from an empty cache.
                pageCache.remove("deletetaxamount");
                pageCache.remove("deleteallamount");
                // Turns selected CANCEL rows back into UPDATE rows. ADDNEW rows keep their type,
                // so the unlock loop below skips them.
                for (int i = 0; i < rows.length; i++) {
                    Object eType = model.getValue("entrychangetype", rows[i]);
                    if (ChangeTypeEnum.CANCEL.getCode().equals(eType)) {
                        model.setValue("entrychangetype", ChangeTypeEnum.UPDATE.getCode(), rows[i]);
                    }
                }
                /**
                 * 再放开修改选择行的可编辑字段
                 */
                String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt, "billentry");
                // Fields to lock on a reopened row are every material field except the entryfields
                // whitelist.
                String[] lockedEntryFields = getDifferentFromString(allEntryFields, entryfields);

                // Locks the non-whitelisted fields before enabling the whitelist. Doing it the
                // other way round would leave the whitelist locked wherever the two lists overlap.
                for (int i = 0; i < rows.length; i++) {
                    Object eType = model.getValue("entrychangetype", rows[i]);
                    if(ChangeTypeEnum.UPDATE.getCode().equals(eType)){
                        this.getView().setEnable(Boolean.FALSE, rows[i], lockedEntryFields);
                        this.getView().setEnable(Boolean.TRUE, rows[i], entryfields);
                    }
                }
                // After a modify, delete becomes usable and modify is disabled, the reverse of the
                // state left by a cancel.
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_entry"});
            }else if(BTN_MODIFY_PAY.equals(((EntityOperate) args.getSource()).getOperateKey())) {
                EntryGrid entryGrid = this.getView().getControl("purbillentry_pay");
                // Payment rows are set to UPDATE unconditionally, whatever their previous change
                // type, including ADDNEW.
                int[] rows = entryGrid.getSelectRows();
                for (int i = 0; i < rows.length; i++) {
                    model.setValue("payentrychangetype", ChangeTypeEnum.UPDATE.getCode(), rows[i]);
                }

                String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt, "purbillentry_pay");
                String[] lockedPayFields = getDifferentFromString(allPayFields, payEntryfields);
                // For each selected payment row, everything outside payEntryfields is locked and
                // payEntryfields is enabled, in that order.
                for (int i = 0; i < rows.length; i++) {
                    this.getView().setEnable(Boolean.FALSE, rows[i], lockedPayFields);
                    this.getView().setEnable(Boolean.TRUE, rows[i], payEntryfields);

                }
                // Mirrors the button swap of the material case for the payment entry.
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow_pay"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_pay"});
            }else if(BTN_MODIFY_DELIVER.equals(((EntityOperate) args.getSource()).getOperateKey())) {
                EntryGrid entryGrid = this.getView().getControl("purbillentry_deliver");
                // Delivery rows follow the payment pattern: each selected row becomes UPDATE, with
                // only deliverEntryfields editable.
                int[] rows = entryGrid.getSelectRows();
                for (int i = 0; i < rows.length; i++) {
                    model.setValue("delentrychangetype", ChangeTypeEnum.UPDATE.getCode(), rows[i]);
                }
                /**
                 * 再放开修改选择行的可编辑字段
                 */
                String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt,"purbillentry_deliver");
                String[] lockedDeliverFields = getDifferentFromString(allDeliverFields,deliverEntryfields);
                for (int i = 0; i < rows.length; i++) {
                    this.getView().setEnable(Boolean.FALSE, rows[i], lockedDeliverFields);
                    this.getView().setEnable(Boolean.TRUE, rows[i], deliverEntryfields);

                }
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow_deliver"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_deliver"});

            }
        }
        // The parent handler runs after the row and button changes above. Those changes are
        // applied even if a later listener cancels the operation.
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Decides, per entry and per change type, whether a delete really removes the row. UPDATE
        // rows are kept and marked CANCEL (setCancel(true)), and ADDNEW rows are deleted normally.
        // Rows of any other type cannot be deleted.
        super.beforeDeleteRow(e);
        IDataModel bill = this.getModel();
        String  entryName = e.getEntryProp().getName();
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        int[] rows = e.getRowIndexs();
        // Deleting more than one row at once is refused with a tip. After this check the rows
        // array holds a single index, so each loop over rows below handles only rowIndex.
        if(rows.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一行进行操作。", "WXPurOrderBillPlugin_1", "scmc-mm-om", new Object[0]));
            e.setCancel(true);
            return;
        }
        // rowIndex is the single row being deleted. The entry name chosen by the user decides
        // which change-type field is checked.
        int rowIndex = e.getRowIndexs()[0];
        if("billentry".equals(entryName)){
            /**
             * 变更状态的行不直接删除，而是标记为取消
             */
            if(ChangeTypeEnum.UPDATE.getCode().equals(bill.getValue("entrychangetype",rowIndex))){
                // A material row whose received, invoiced or payable base quantity is above zero
                // only gets a tip. Its change type stays UPDATE, and the delete is still cancelled
                // at the end of this branch.
                if(((BigDecimal) this.getModel().getValue("receivebaseqty",rowIndex)).doubleValue()> 0 ||
                        ((BigDecimal) this.getModel().getValue("invbaseqty",rowIndex)).doubleValue()>0 ||
                        ((BigDecimal) this.getModel().getValue("payablepriceqty",rowIndex)).doubleValue() >0 ){

                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细已发生业务，无法删除。", "WXPurOrderBillPlugin_3", "scmc-mm-om", new Object[0]), rowIndex + 1));
                }else{
                    /**
                     * 组件清单已生成下游单据的行，不可以删除
                     */
                    if(WXPurOrderHelper.isGenBizOp(this.getModel().getValue("sourceentryid",rowIndex))){
                        // Rows whose "sourceentryid" makes WXPurOrderHelper.isGenBizOp return true
                        // also only get a tip and stay UPDATE.
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行物料明细对应的组件清单已生成下游单据，无法删除。", "WXPurOrderBillPlugin_0", "scmc-mm-om", new Object[0]), rowIndex+1));
                    }else{
                        //获取物料明细分录删除行的实际价税合计、税额、无税金额
                        IPageCache pageCache = this.getPageCache();
                        // Continues the running sums from the page cache through
                        // BigDecimalUtil.getNotNull. For example, cancelling a row with amount 100
                        // and then one with amount 50 leaves "150" under "deleteamount".
                        BigDecimal deleteAmount = BigDecimalUtil.getNotNull(pageCache.get("deleteamount"));
                        BigDecimal deleteTaxAmount = BigDecimalUtil.getNotNull(pageCache.get("deletetaxamount"));
                        BigDecimal deleteAllAmount = BigDecimalUtil.getNotNull(pageCache.get("deleteallamount"));

                        // Marking the row CANCEL is the whole effect of the delete. The row stays
                        // in the entry, delete is disabled and modify_entry is enabled so the row
                        // can be reopened.
                        bill.setValue("entrychangetype",ChangeTypeEnum.CANCEL.getCode(),rowIndex);
                        this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow"});
                        this.getView().setEnable(Boolean.TRUE, new String[]{"modify_entry"});
                        String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt,"billentry");
                        // Fully locks the cancelled row and adds its amount, tax amount and
                        // amount-with-tax to the three running sums.
                        for (int i = 0; i < rows.length; i++) {
                            this.getView().setEnable(Boolean.FALSE,rows[i],allEntryFields);
                            deleteAmount =deleteAmount.add((BigDecimal)bill.getValue("amount",rows[i]));
                            deleteTaxAmount =deleteTaxAmount.add((BigDecimal)bill.getValue("taxamount",rows[i]));
                            deleteAllAmount =deleteAllAmount.add((BigDecimal)bill.getValue("amountandtax",rows[i]));
                        }
                        // The sums are stored as BigDecimal strings. beforeDoOperation parses them
                        // back with new BigDecimal when modify_entry runs.
                        pageCache.put("deleteamount", deleteAmount.toString());
                        pageCache.put("deletetaxamount", deleteTaxAmount.toString());
                        pageCache.put("deleteallamount", deleteAllAmount.toString());
                    }
                }
                // Every UPDATE material row ends here with the delete cancelled, whether it was
                // marked CANCEL or refused with a tip.
                e.setCancel(true);
            }else if(ChangeTypeEnum.ADDNEW.getCode().equals(bill.getValue("entrychangetype",rowIndex))){
                // An ADDNEW row is deleted for real. Only its change-type field is disabled before
                // the removal goes ahead.
                this.getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"entrychangetype"});
            }else{
                // Rows with any other change type, CANCEL included, cannot be deleted.
                e.setCancel(true);
            }
        }else if("purbillentry_pay".equals(entryName)){
            if(ChangeTypeEnum.UPDATE.getCode().equals(bill.getValue("payentrychangetype",rowIndex))){
                // A payment row with a paid amount above zero keeps the UPDATE type and only gets
                // a tip.
                if(((BigDecimal) this.getModel().getValue("paidamount",rowIndex)).doubleValue() > 0){
                    bill.setValue("payentrychangetype",ChangeTypeEnum.UPDATE.getCode(),rowIndex);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行付款计划已发生业务，无法删除。", "WXPurOrderBillPlugin_4", "scmc-mm-om", new Object[0]), rowIndex + 1));
                }else{
                    // An unpaid payment row is marked CANCEL and fully locked. The delete/modify
                    // buttons switch as in the material case, but no amounts are cached for
                    // payment rows.
                    bill.setValue("payentrychangetype",ChangeTypeEnum.CANCEL.getCode(),rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"payentrychangetype"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow_pay"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"modify_pay"});

                    String[] allPayFields = MetaDataHelper.getAllPropertyName4Entry(dt,"purbillentry_pay");

                    for (int i = 0; i < rows.length; i++) {
                        this.getView().setEnable(Boolean.FALSE,rows[i],allPayFields);
                    }
                }
                // As with material rows, deleting an UPDATE payment row never removes it.
                e.setCancel(true);
            }else if(ChangeTypeEnum.ADDNEW.getCode().equals(bill.getValue("payentrychangetype",rowIndex))){
                this.getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"payentrychangetype"});
            }else{
                e.setCancel(true);
            }
        }else if("purbillentry_deliver".equals(entryName)){
            if(ChangeTypeEnum.UPDATE.getCode().equals(bill.getValue("delentrychangetype",rowIndex))){
                // Delivery rows have no business-quantity check. An UPDATE row is always marked
                // CANCEL, fully locked and kept.
                bill.setValue("delentrychangetype",ChangeTypeEnum.CANCEL.getCode(),rowIndex);
                this.getView().setEnable(Boolean.TRUE, rowIndex,new String[]{"delentrychangetype"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow_deliver"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"modify_deliver"});

                String[] allDeliverFields = MetaDataHelper.getAllPropertyName4Entry(dt,"purbillentry_deliver");

                for (int i = 0; i < rows.length; i++) {
                    this.getView().setEnable(Boolean.FALSE,rows[i],allDeliverFields);
                }
                // Cancels the physical removal so the CANCEL-marked delivery row stays in the
                // entry.
                e.setCancel(true);
            }else if(ChangeTypeEnum.ADDNEW.getCode().equals(bill.getValue("delentrychangetype",rowIndex))){
                this.getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"delentrychangetype"});
            }else{
                // Delivery rows that are neither UPDATE nor ADDNEW are not deleted.
                e.setCancel(true);
            }
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Each new row added to any of the three entries is marked ADDNEW and its change-type
        // field is locked. The entry's modify button is disabled because a new row has nothing to
        // reopen.
        super.afterAddRow(e);
        IDataModel bill = this.getModel();
        String  entryName = e.getEntryProp().getName();
        RowDataEntity[] rows = e.getRowDataEntities();
        if("billentry".equals(entryName)){
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                // Setting ADDNEW here is what lets beforeDeleteRow remove this row for real later,
                // instead of marking it CANCEL.
                bill.setValue("entrychangetype",ChangeTypeEnum.ADDNEW.getCode(),rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex,new String[]{"entrychangetype"});
                /**
                 * 组织不满足 isProduceOrWT 时清空分录需求组织
                 */
                Object org = bill.getValue("org");
                // The requirement-org check runs only when the header "org" holds a DynamicObject.
                // A null org leaves "entryreqorg" untouched.
                if(org instanceof DynamicObject){
                    DynamicObject orgObj = (DynamicObject) org;
                    if(!WXPurOrderHelper.isProduceOrWT(orgObj.getLong("id"))){
                        bill.setValue("entryreqorg", null ,rowIndex);
                    }
                }
            }
            // Disabled once per add event, after all new rows are processed.
            this.getView().setEnable(Boolean.FALSE, new String[]{"modify_entry"});
        }else if("purbillentry_pay".equals(entryName)){
            for (RowDataEntity row : rows) {
                bill.setValue("payentrychangetype",ChangeTypeEnum.ADDNEW.getCode(),row.getRowIndex());
                this.getView().setEnable(Boolean.FALSE, row.getRowIndex(),new String[]{"payentrychangetype"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"modify_pay"});
        }else if("purbillentry_deliver".equals(entryName)){
            for (RowDataEntity row : rows) {
                bill.setValue("delentrychangetype", ChangeTypeEnum.ADDNEW.getCode(), row.getRowIndex());
                this.getView().setEnable(Boolean.FALSE, row.getRowIndex(),new String[]{"delentrychangetype"});
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"modify_deliver"});
        }
    }

    /**
     * 返回 source 中不在 excluded 中的字段
     * @param source
     * @param excluded
     * @return
     */
    private String[] getDifferentFromString(String[] source, String[] excluded) {
        // Set difference by value. Duplicates collapse, the result order is not kept, and an empty
        // excluded array returns every distinct source name.
        HashSet<String> sourceSet = new HashSet<String>(Arrays.asList(source));
        HashSet<String> excludedSet = new HashSet<String>(Arrays.asList(excluded));
        sourceSet.removeAll(excludedSet);
        // Because the result comes from a HashSet, callers must not rely on its order when passing
        // it to setEnable.
        return sourceSet.toArray(new String[0]);
    }

    /**
     * 需要隐藏的字段
     * @return
     */
    private String[] getUnVisibleField() {
        String[] fields = new String[]{};
        return fields;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks set the state of the clicked grid's modify and delete buttons. Sources that
        // are not entry grids, or a row index of -1, are ignored.
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        if (!(evt.getSource() instanceof EntryGrid) || row == -1) {
            return;
        }
        String key = ((EntryGrid) evt.getSource()).getKey();
        /**
         * 按当前行的变更类型切换变更和删除按钮的可用状态
         */
        if("billentry".equals(key)){
            // A CANCEL row can only be modified, and any other row can only be deleted. The two
            // buttons are always set to opposite states.
            String changeType =  (String) this.getModel().getValue("entrychangetype",row);
            if(ChangeTypeEnum.CANCEL.getCode().equals(changeType)){
                this.getView().setEnable(Boolean.TRUE, new String[]{"modify_entry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow"});
            }else{
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_entry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow"});
            }

        }else if("purbillentry_pay".equals(key)){
            // Same rule for payment rows, using "payentrychangetype".
            String changeType =  (String) this.getModel().getValue("payentrychangetype",row);
            if(ChangeTypeEnum.CANCEL.getCode().equals(changeType)){
                this.getView().setEnable(Boolean.TRUE, new String[]{"modify_pay"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow_pay"});
            }else{
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_pay"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow_pay"});
            }

        }else if("purbillentry_deliver".equals(key)){
            // Same rule for delivery rows, using "delentrychangetype".
            String changeType = (String) this.getModel().getValue("delentrychangetype", row);
            if(ChangeTypeEnum.CANCEL.getCode().equals(changeType)){
                this.getView().setEnable(Boolean.TRUE, new String[]{"modify_deliver"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"deleterow_deliver"});
            }else{
                this.getView().setEnable(Boolean.FALSE, new String[]{"modify_deliver"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"deleterow_deliver"});
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Double clicks get only the interface's default handling; no button state changes.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }


}
