/*
 * Intercepts the list's "modify" operation for price service registrations. It accepts exactly one
 * selected row and requires that record to be disabled, then opens it modally in edit mode with a
 * "mofify" custom parameter. When that form closes, the list is refreshed. The close callback
 * action id "modify" links the open in beforeDoOperation to the refresh in closedCallBack, and
 * other operations pass through untouched.
 */
package kd.scmc.pmp.formplugin.pricecontrol;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurPriceServiceRegisterListPlugin extends AbstractListPlugin {

    /**
     * Form id used both for the existence query and for the bill that is opened.
     */
    private static String DT = "pmp_priceserviceregister";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();

        if ("modify".equals(opKey)) {
            // 获取单据列表
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // 获取选中行数据
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selection nothing is checked or opened, and the operation is not cancelled
            // here.
            if(selectedRows != null && selectedRows.size() > 0) {

                // 每次只允许变更一条记录
                if(selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("每次仅允许变更一条记录。",
                            "PurPriceServiceRegisterListPlugin_0", "scmc-pm-formplugin", new Object[] {}));
                    args.setCancel(true);
                    return;
                }

                ListSelectedRow listSelectedRow = selectedRows.get(0);
                if(listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {

                    // 变更时，使用状态必须为禁用才能变更
                    QFilter idFilter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                    QFilter enableFilter = new QFilter("enable", "=", Boolean.FALSE);
                    // The query needs a record with this id and enable = false, so both a missing
                    // record and an enabled one fail it; for example, modifying an enabled
                    // registration shows the tip and cancels.
                    if(!QueryServiceHelper.exists(DT, new QFilter[] {idFilter, enableFilter})) {
                        this.getView().showTipNotification(ResManager.loadKDString("使用状态必须为禁用才能变更。",
                                "PurPriceServiceRegisterListPlugin_1", "scmc-pm-formplugin", new Object[] {}));
                        args.setCancel(true);
                        return;
                    }

                    BillShowParameter param = new BillShowParameter();
                    param.setFormId(DT);

                    // 变更
                    param.getCustomParams().put("mofify", Boolean.TRUE);
                    // 1, 打开状态 ,模态打开
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    // 2, 设置编辑状态 id
                    param.setPkId(listSelectedRow.getPrimaryKeyValue());
                    // 3, 设置单据状态（增删改查）
                    param.setBillStatus(BillOperationStatus.EDIT);
                    // 4, 设置回调
                    CloseCallBack closeCallBack = new CloseCallBack(this, "modify");
                    param.setCloseCallBack(closeCallBack);
                    // The operation is not cancelled on this path; the edit form is opened
                    // directly from this hook.
                    this.getView().showForm(param);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // The refresh runs however the modal was closed, so the list reflects any changes saved in
        // it.
        if("modify".equals(closedCallBackEvent.getActionId())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
        }
    }
}
