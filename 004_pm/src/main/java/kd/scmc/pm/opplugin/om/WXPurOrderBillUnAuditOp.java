/*
 * Clears the confirm status of bills on unaudit. The prepare step adds the three fields the bills
 * must carry. At the end of the operation's transaction, bills whose modeltype is "B" get
 * confirmstatus set to a single space, and then the whole batch is written back.
 */
package kd.scmc.pm.opplugin.om;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WXPurOrderBillUnAuditOp extends AbstractOperationServicePlugIn{

    /**
     * Without these keys, the fields read and set below would not be loaded with the bills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("modeltype");
        keys.add("billtype");
        keys.add("confirmstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if ("unaudit".equals(operationKey)) {
            for (DynamicObject bill : dataEntities) {
                String modeltype = bill.getString("modeltype");
                if ("B".equals(modeltype)) {
                    bill.set("confirmstatus"," ");
                }
            }
        }
        // This update runs for every operation key the plug-in handles, not only unaudit.
        SaveServiceHelper.update(dataEntities);
    }
}
