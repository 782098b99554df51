package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * description: 采购订单审核后事务操作: the component lists of the audited orders (but process outsourcing ones) are
 * made again and, where their transaction type audits stock, submitted and audited; a list that fails fails the
 * audit.
 */
public class PurOrderAuditAfterExeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("transactiontype");
        fields.add("billentry");
        fields.add("modeltype");
        fields.add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] orders = Stream.of(e.getDataEntities())
                .filter(order -> !"B".equals(order.getString("modeltype"))).toArray(DynamicObject[]::new);
        OperateErrorInfo error = WXPurOrderHelper.checkAndGenStocks(orders, new ArrayList<>());
        if (error != null) {
            throw new KDBizException(error.getMessage());
        }
    }
}
