/*
 * Enables or disables the bill's content panel and toolbar buttons from its cancel and close
 * status. This runs when data is bound and after the bizclose, bizunclose and bizcancel
 * operations. A cancelled bill locks editing and its cancel and operation buttons. A closed bill
 * allows reverse close but not unaudit, close or change. Otherwise everything except reverse close
 * is enabled.
 */
package kd.scmc.pm.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;

public class OperationBizStatusPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        setEnableByBizStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("bizclose".equals(operateKey)) {//业务关闭成功
            setEnableByBizStatus();
        } else if ("bizunclose".equals(operateKey)) {
            //反业务关闭成功，放开业务关闭、反审核、变更，反业务关闭不可用
            getView().setEnable(false, "bar_bizunclose");
            // Unlike the other branches, this one sets enablement directly without rereading the
            // status fields.
            getView().setEnable(true, "contentpanel", "bar_unaudit", "bar_bizclose","bar_change");
        } else if ("bizcancel".equals(operateKey)) {
            setEnableByBizStatus();
        }
    }

    /**
     * 根据业务状态设置操作可用性
     */
    private void setEnableByBizStatus() {
        IDataModel model = this.getView().getModel();
        String closeStatus = (String) model.getValue("closestatus");
        String cancelStatus = (String) model.getValue("cancelstatus");
        // Cancel status is checked first, so a bill that is both cancelled and closed is handled
        // as cancelled and its close buttons are left as they were.
        if (BizCancelStatusEnum.CANCEL.getValue().equals(cancelStatus)) {
            this.getView().setEnable(false, "contentpanel", "bar_del", "bar_save", "bar_submit", "bar_bizoperation", "bar_bizcancel");
        } else if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
            this.getView().setEnable(false, "bar_unaudit", "bar_bizclose","bar_change");
            this.getView().setEnable(true, "bar_bizunclose");
        } else {
            this.getView().setEnable(false, "bar_bizunclose");
            this.getView().setEnable(true, "contentpanel", "bar_del", "bar_save", "bar_submit", "bar_unaudit", "bar_bizoperation", "bar_bizcancel", "bar_bizclose","bar_change");
        }
    }
}
