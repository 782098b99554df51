/*
 * Makes change bills take effect. Their statuses and bill number are added to the loaded fields,
 * the helper checks the bills before the operation's transaction begins, and at the end of that
 * transaction the helper writes their changes into the orders.
 */
package kd.scmc.pm.opplugin.om;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * 委外订单变更单生效: an audited change bill, not yet in effect nor cancelled, puts its changes into its outsourcing
 * order.
 */
public class WXPurOrderBillValidOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("activestatus");
        keys.add("cancelstatus");
        keys.add("billstatus");
        keys.add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction opens, so bills that fail the check never reach the order
        // update.
        WXPurOrderHelper.check(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        WXPurOrderHelper.updataPurOrder(e.getDataEntities());
    }
}
