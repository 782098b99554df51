/*
 * Form plugin that ties a bill's main entry grid, payment plan grid and delivery plan grid to its
 * toolbars and dialogs. Listener registration sends grid row clicks, data binds and toolbar clicks
 * back into this class. The class then sets which fields of edited rows can be changed, locks
 * payment plan fields, guards "linetype" edits with a confirm dialog, and writes change types onto
 * payment and delivery sub-rows before operations. State passes between events through page cache
 * keys: "stopChange" marks re-entrant edits, "inputamount" gates re-enabling, and CACHE_LINETYPE
 * holds a pending line-type change until the dialog is answered.
 */
package kd.scmc.pm.formplugin.order;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 采购订单表单插件
 */

public class XSPurorderBillPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener,
        EntryGridBindDataListener {

    /**
     * Main-entry toolbar key, compared case-insensitively in beforeItemClick; MODIFYPAYROW below
     * is handled in itemClick instead.
     */
    private static final String MODIFYROW = "modifyrow";
    private static final String MODIFYPAYROW = "modifyrow_pay";
    private static final String DELETEROW = "deleterow";
    private static final String BIZVALID = "bizvalid";

    /**
     * CONFIRM_LINETYPE is the callback id of the line-type confirm dialog; CACHE_LINETYPE is the
     * page cache key that keeps the previous line type's primary key as a string until
     * confirmCallBack reads it.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    private static final String CACHE_LINETYPE = "cache_linetype";
    /**
     * Compared with a payment row's "pretimepoint" value in setPreTimePoint.
     */
    private static final String PRETIMEPOINT_CONM = "A";
    /**
     * Value of "paysrcbillentity" that makes setPreTimePoint lock payment row fields; rows from
     * any other source are left untouched.
     */
    private static final String CONM_PURCONTRACT = "conm_purcontract";

    /**
     * Main-entry fields that are enabled again, row by row, for changed rows when the amount-input
     * conditions hold.
     */
    private String[] entrybackfields = {"qty", "auxqty", "taxrateid", "entrycomment", "amount", "amountandtax",
            "iscontrolqty", "receiveratedown", "receiverateup", "discountrate", "discounttype"};

    /**
     * Every toolbar and grid lookup is null-checked, so a layout without one of these controls
     * just skips that listener.
     */
    @Override
    public void registerListener(EventObject e) {
        // 监听表格工具条按钮
        super.registerListener(e);
        // Both toolbars send clicks to beforeItemClick and itemClick of this plugin.
        Toolbar toolbar = (Toolbar)this.getView().getControl("tbmainentry");
        Toolbar payEntrytoolbar = (Toolbar)this.getView().getControl("toolbar_pay");
        if (payEntrytoolbar != null) {
            payEntrytoolbar.addItemClickListener(this);
        }
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        // 监听表格行点击事件
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
        // The main grid gets a data-bind listener too, so entryGridBindData re-enables fields each
        // time its rows are drawn.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
            entryGrid.addDataBindListener(this);
        }
        // 监听表格行点击事件
        EntryGrid payEntryGrid = (EntryGrid)this.getView().getControl("purbillentry_pay");
        // One entryRowClick handles clicks from the main, payment and delivery grids, using the
        // clicked row index as it comes.
        if (payEntryGrid != null) {
            payEntryGrid.addRowClickListener(this);
        }
        // 注册交货计划行点击事件
        EntryGrid deliverEntryGrid = (EntryGrid)this.getView().getControl("purbillentry_deliver");
        if (deliverEntryGrid != null) {
            deliverEntryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The bill type is always locked after binding; the rest only runs when the bill records a
        // source entity and source id.
        super.afterBindData(e);
        // 默认禁止修改“单据类型”
        this.getView().setEnable(Boolean.FALSE, new String[] {"billtype"});
        Object sourcebillid = this.getModel().getValue("sourcebillid");
        String sourcebillentity = (String)this.getModel().getValue("sourcebillentity");
        if (!sourcebillentity.isEmpty() && sourcebillid != null) {
            // The source bill is loaded once to copy its "inputamount" flag; either way the field
            // is then locked, so it always follows the source.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
            boolean inputamount = srcBill.getBoolean("inputamount");
            if (inputamount) {
                // 源单录入金额，同步勾选“录入金额”并锁定
                this.getModel().setValue("inputamount", Boolean.TRUE);
                this.getView().setEnable(Boolean.FALSE, new String[] {"inputamount"});
            } else {
                // 源单未录入金额，同步取消“录入金额”并锁定
                this.getModel().setValue("inputamount", Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, new String[] {"inputamount"});
            }
            // For each main row whose change type is UPDATE, the fields in entrybackfields are
            // enabled only when "inputamount" is true and the page cache holds "1" under
            // "inputamount".
            int billEntryCount = this.getModel().getEntryRowCount("billentry");
            // 变更时，重置不可改
            for (int i = 0; i < billEntryCount; i++) {
                if (ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue("entrychangetype", i))) {
                    Boolean inputMount = (Boolean)this.getModel().getValue("inputamount");
                    if (inputMount && "1".equals(this.getPageCache().get("inputamount"))) {
                        this.getView().setEnable(Boolean.TRUE, i, entrybackfields);
                    }
                }
            }
            // Applies the payment-plan locking rules to each payment row after binding.
            int payEntryCount = this.getModel().getEntryRowCount("purbillentry_pay");
            for (int i = 0; i < payEntryCount; i++) {
                setPreTimePoint(i);
            }
        }
    }

    @Override
    public void initialize() {
        // Adds the payment grid to the data-bind listener, so entryGridBindData also runs when
        // that grid is drawn.
        EntryGrid entry = (EntryGrid)this.getControl("purbillentry_pay");
        // 监听付款计划表格的数据绑定
        if (entry != null) {
            entry.addDataBindListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Repeats the UPDATE-row re-enabling from afterBindData on every click, then applies the
        // payment locking rules to the clicked row.
        int billEntryCount = this.getModel().getEntryRowCount("billentry");
        // 变更时，重置不可改
        for (int i = 0; i < billEntryCount; i++) {
            if (ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue("entrychangetype", i))) {
                Boolean inputMount = (Boolean)this.getModel().getValue("inputamount");
                if (inputMount && "1".equals(this.getPageCache().get("inputamount"))) {
                    this.getView().setEnable(Boolean.TRUE, i, entrybackfields);
                }
            }
        }
        int row = evt.getRow();
        setPreTimePoint(row);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        for (RowDataEntity row : e.getRows()) {
            // The bound row index is taken as one more than the model row index: a bound row with
            // index 1 is read as model row 0.
            int i = row.getRowIndex() - 1;
            // Same rule as afterBindData: only UPDATE rows, and only when the amount flag and the
            // cached "1" both hold.
            if (ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue("entrychangetype", i))) {
                Boolean inputMount = (Boolean)this.getModel().getValue("inputamount");
                if (inputMount && "1".equals(this.getPageCache().get("inputamount"))) {
                    this.getView().setEnable(Boolean.TRUE, i, entrybackfields);
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // This runs before the rows are removed, and only for the payment grid with a non-empty
        // selection; the helper then recomputes the plan totals on the view using entity-specific
        // text from PurOrderBillHelper.
        String entryName = e.getEntryProp().getName();
        // 删除付款计划行时，重新计算付款汇总金额
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs != null && rowIndexs.length > 0 && "purbillentry_pay".equals(entryName)) {
            if (rowIndexs == null || rowIndexs.length == 0) {
                return;
            }
            // 计算付款计划的付款金额、付款比例、已付款、未付款
            AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // changeLineType sets "stopChange" to "true" while it writes back the old line type, and
        // this early return keeps that write from starting the handling again.
        String stopChange = this.getPageCache().get("stopChange");// 停止变更事件标识
        if ("true".equals(stopChange)) {
            return;
        }
        // Bills whose creation type the helper classes as import or skip bypass all field-change
        // handling.
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Entries that do not really change are skipped: both values null, equal values, or two
        // data objects with the same primary key, as when the same base record is chosen again.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            if (newValue == null && oldValue == null) {
                continue;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
                if (((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) {
                    continue;
                }
            }

            // Only "linetype" has handling; changes to other fields end here.
            switch (fieldKey) {
                case "linetype":
                    this.changeLineType(oldValue, newValue, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 付款来源为采购合同时：若为预付款且预估时间点为A，则付款比例、付款金额、预付款、预估时间点不可编辑；
     * 否则仅预估时间点不可编辑
     *
     * @param row
     */
    private void setPreTimePoint(int row) {
        // Contract-sourced example: isprepay true and pretimepoint equal to PRETIMEPOINT_CONM lock
        // payrate, payamount, isprepay and pretimepoint; isprepay false locks only pretimepoint.
        // This method never enables a field.
        Boolean isprepay = (Boolean)this.getModel().getValue("isprepay", row);
        String pretimepoint = (String)this.getModel().getValue("pretimepoint", row);
        String paysrcbillentity = (String)this.getModel().getValue("paysrcbillentity", row);
        if (CONM_PURCONTRACT.equals(paysrcbillentity)) {
            if (isprepay && PRETIMEPOINT_CONM.equals(pretimepoint)) {
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"payrate"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"payamount"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"isprepay"});
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"pretimepoint"});
            } else if (!isprepay || !PRETIMEPOINT_CONM.equals(pretimepoint)) {
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"pretimepoint"});
            }
        }
    }

    /**
     * 切换行类型时，新增行经确认后清除物料、费用项目；行类型不允许清空
     *
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Clearing the line type is undone: the old primary key is written back with "stopChange"
        // set to "true", so propertyChanged ignores that write, and the flag is reset to "false"
        // afterwards.
        if (oldValue != null && newValue == null) {
            // 控制“行类型”不能为空
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("linetype", ((DynamicObject)oldValue).getPkValue(), rowIndex);
            this.getPageCache().put("stopChange", "false");
            return;
        }
        // Only rows whose change type is ADDNEW get the confirm dialog; on other rows the new line
        // type stays with no prompt.
        if (ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue("entrychangetype", rowIndex))) {
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
            // The row index goes with the dialog as its custom value, so confirmCallBack knows
            // which row to clear or restore.
            this.getView().showConfirm(
                ResManager.loadKDString("切换“行类型”将清除当前分录物料信息，是否切换？", "XSPurorderBillPlugin_0",
                    "scmc-pm-formplugin", new Object[0]),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
            // The old key is cached after the dialog is shown, which still comes before the user
            // answers; null is stored when there was no old line type.
            this.getView().getPageCache().put(CACHE_LINETYPE,
                oldValue == null ? null : ((DynamicObject)oldValue).getPkValue().toString());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel bill = this.getModel();
        // Modify-row first enables the fields in entrybackfields on each selected main row, under
        // the same amount conditions as the bind handlers.
        if (MODIFYROW.equalsIgnoreCase(itemKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
            int[] rows = entryGrid.getSelectRows();
            Boolean inputMount = (Boolean)this.getModel().getValue("inputamount");
            if (inputMount && "1".equals(this.getPageCache().get("inputamount"))) {
                for (int i = 0; i < rows.length; i++) {
                    this.getView().setEnable(Boolean.TRUE, rows[i], entrybackfields);
                }
            }
            // Without the bill-type setting from getIsEnableDeleteLine the method stops here, so
            // delivery sub-rows are only marked when that setting is on.
            Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(bill.getDataEntityType().getName());
            if (!cancelDelete) {
                return;
            }
            DynamicObjectCollection billEntryList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("billentry");
            // Every delivery sub-row under each selected main row is marked UPDATE directly on the
            // data entity, then the delivery grid is redrawn so the change shows.
            for (int index : rows) {
                DynamicObject billEntry = billEntryList.get(index);
                DynamicObjectCollection purBillEntryDeliver =
                        billEntry.getDynamicObjectCollection("purbillentry_deliver");
                for (int i = 0; i < purBillEntryDeliver.size(); i++) {
                    DynamicObject subRow = purBillEntryDeliver.get(i);
                    subRow.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                }
            }
            this.getView().updateView("purbillentry_deliver");
        } else if (DELETEROW.equals(itemKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("billentry");
            DynamicObjectCollection billEntryList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("billentry");
            int[] rows = entryGrid.getSelectRows();
            // Delete-row does nothing unless the same bill-type setting is on.
            Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(bill.getDataEntityType().getName());
            if (!cancelDelete) {
                return;
            }
            // 基准的行变更类型是否不同
            Set<String> changeTypeNumber = new HashSet<>(8);
            for (int rowIndex : rows) {
                String changeType = (String)this.getModel().getValue("entrychangetype", rowIndex);
                changeTypeNumber.add(changeType);
            }
            if (changeTypeNumber.size() > 1) {// 行变更类型不同时，不处理
                return;
            }
            Boolean isTax = (Boolean)bill.getValue("istax");
            Boolean inputAmount = (Boolean)bill.getValue("inputamount");
            // Cancelled rows are zeroed by amount mode: amount input with tax zeroes amountandtax,
            // qty and discountrate; amount input without tax zeroes amount, qty and discountrate;
            // otherwise only qty is zeroed.
            for (int index : rows) {
                // 取消行的数量、金额清零
                if (inputAmount == Boolean.TRUE) {// 有金额
                    if (isTax == Boolean.TRUE) {// 有税
                        bill.setValue("amountandtax", BigDecimal.ZERO, index);
                        bill.setValue("qty", BigDecimal.ZERO, index);
                        bill.setValue("discountrate", BigDecimal.ZERO, index);
                    } else {
                        bill.setValue("amount", BigDecimal.ZERO, index);
                        bill.setValue("qty", BigDecimal.ZERO, index);
                        bill.setValue("discountrate", BigDecimal.ZERO, index);
                    }
                } else {
                    bill.setValue("qty", BigDecimal.ZERO, index);
                }

                // The delivery sub-rows of each cancelled row are marked CANCEL on the data
                // entity, and the grid is redrawn once after the loop.
                DynamicObject billEntry = billEntryList.get(index);
                DynamicObjectCollection purBillEntryDeliver =
                        billEntry.getDynamicObjectCollection("purbillentry_deliver");
                for (int i = 0; i < purBillEntryDeliver.size(); i++) {
                    DynamicObject subRow = purBillEntryDeliver.get(i);
                    subRow.set("delentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                }
            }
            this.getView().updateView("purbillentry_deliver");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey(); // 操作编码
        // Modifying payment rows with at least one row selected recomputes the payment plan totals
        // on the view.
        if (MODIFYPAYROW.equals(itemKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("purbillentry_pay");
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                return;
            }
            // 计算付款计划的付款金额、付款比例、已付款、未付款
            AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(this.getView().getEntityId()),
                this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Payment change types are reset only for these three operations; resetPurBillEntryPay
        // decides if anything changes.
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // 所有行为取消时，重置付款计划行的变更类型
            this.resetPurBillEntryPay(operateKey);
        }
        // On save or submit, "amountup" is set to "amountandtax" on each main row that does not
        // control the upper amount. Example: amountandtax 1000, amountup 900, iscontrolamountup
        // false gives amountup 1000; with the flag set, 900 stays.
        if ("save".equalsIgnoreCase(operateKey) || "submit".equalsIgnoreCase(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            if (billEntrys == null || billEntrys.isEmpty()) {
                return;
            }
            for (DynamicObject entry : billEntrys) {
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal amountUp = entry.getBigDecimal("amountup");
                boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");
                if (amountAndTax != null && amountUp != null && !isControlAmountUp) {
                    if (amountUp.compareTo(amountAndTax) != 0) {
                        entry.set("amountup", amountAndTax);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the line-type dialog is handled here; its custom value is the row index written by
        // changeLineType, and a blank value ends the handling.
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case CONFIRM_LINETYPE: {
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                if (StringUtils.isBlank(customVaule)) {
                    return;
                }
                int rowIndex = Integer.parseInt(customVaule);
                // Yes keeps the new line type and clears the row's material and expense item; any
                // other answer restores the cached line type.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.getModel().setValue("material", null, rowIndex);
                    this.getModel().setValue("expenseitem", null, rowIndex);
                } else {
                    // 取消，恢复原来的行类型
                    String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                    // The restore runs between beginInit and endInit, then updateView redraws that
                    // cell and the cached key is removed.
                    this.getModel().beginInit();
                    this.getModel().setValue("linetype",
                        lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("linetype", rowIndex);
                    this.getView().getPageCache().remove(CACHE_LINETYPE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 所有行的变更类型都为C时：提交时将付款计划行变更类型置为取消，撤销提交、反审核时置为变更
     *
     * @param opSymbol
     */
    private void resetPurBillEntryPay(String opSymbol) {
        // Runs only when getIsEnableDeleteLine is on for the bill type. Every main row must have
        // change type "C"; any other row stops the loop, and an empty main entry counts as all
        // "C".
        DynamicObject bill = this.getModel().getDataEntity(true);
        Boolean rowCancel = BillParameterHelper.getIsEnableDeleteLine(bill.getDataEntityType().getName());
        if (rowCancel) {
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            // 首先判断是否所有行都为变更类型C
            boolean flag = true;
            for (DynamicObject row : billEntry) {
                String entryChangeType = row.getString("entrychangetype");
                if (!"C".equals(entryChangeType)) {
                    flag = false;
                    break;
                }
            }
            // 所有行为C时，重置付款计划行的变更类型
            if (flag) {
                DynamicObjectCollection billEntryPay = bill.getDynamicObjectCollection("purbillentry_pay");
                // 付款信息页签
                int size = billEntryPay.size();
                // Submit marks every payment row CANCEL, while unsubmit and unaudit mark them
                // UPDATE; the payment grid is then redrawn.
                if ("submit".equals(opSymbol)) {
                    for (int i = 0; i < size; i++) {
                        DynamicObject entryPay = billEntryPay.get(i);
                        entryPay.set("payentrychangetype", ChangeTypeEnum.CANCEL.getValue());
                    }
                }
                if ("unsubmit".equals(opSymbol) || "unaudit".equals(opSymbol)) {
                    for (int i = 0; i < size; i++) {
                        DynamicObject entryPay = billEntryPay.get(i);
                        entryPay.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
                    }
                }
                this.getView().updateView("purbillentry_pay");
            }
            return;
        }
    }

}
