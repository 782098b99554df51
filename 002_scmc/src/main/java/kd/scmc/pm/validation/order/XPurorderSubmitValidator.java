/*
 * Checks purchase-order change bills on submit, with the branch picked for each bill by two bill
 * parameters. When the delete-line parameter is set and the XS change parameter is enabled,
 * checkEntryAndAmount runs. It flags zero quantities on added rows, and on updated rows whose
 * source entry had a positive quantity. Those source quantities come from one query built by
 * getSrcBillEntryMap. Otherwise every material row with a null or zero quantity is an error, and
 * so is a bill whose rows are all cancelled.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.BillParameterHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;

/**
 * 采购订单变更提交校验。
 */
public class XPurorderSubmitValidator extends AbstractValidator {
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    @Override
    public void validate() {
        for (ExtendedDataEntity data: this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (bill != null) {
                String billName = bill.getDataEntityType().getName();
                Boolean cancelDelete = BillParameterHelper.getIsEnableDeleteLine(billName);
                Boolean isEnableXSPurOrderBill = BillParameterHelper.getIsEnableXSPurOrderBill();

                // Both parameters must be true for the line-level branch; a null delete-line
                // parameter falls through to the stricter checks.
                if ((cancelDelete != null) && isEnableXSPurOrderBill && cancelDelete) {
                    this.checkEntryAndAmount(data);
                } else {
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    // The flag starts true and clears on the first row not of the CANCEL type, so
                    // a bill with no material rows also gets the all-cancelled error.
                    boolean isAllCancel = true;
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject billEntry = (DynamicObject)entrys.get(i);
                        BigDecimal qty = billEntry.getBigDecimal("qty");
                        // compareTo with zero treats 0 and 0.00 alike, so any scale of zero is
                        // reported.
                        if ((qty == null) || (BigDecimal.ZERO.compareTo(qty) == 0)) {
                            this.addMessage(data, String.format(ResManager.loadKDString("请填写“物料明细”第%s行“数量”。",
                                "XPurorderSubmitValidator_2", "scmc-pm-opplugin"), i + 1), ErrorLevel.Error);
                        }
                        if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
                            isAllCancel = false;
                        }
                    }
                    if (isAllCancel) {
                        this.addMessage(data, ResManager.loadKDString("物料明细不允许全部取消。", "XPurorderSubmitValidator_0", "scmc-pm-opplugin"),
                            ErrorLevel.Error);
                    }
                }
            }
        }

    }

    /**
     * Returns source entry id mapped to source quantity, only for rows updated to zero quantity,
     * the only rows checkEntryAndAmount needs to look up. If no row qualifies, it returns an empty
     * map without running a query.
     */
    private Map<Long, Object> getSrcBillEntryMap(DynamicObjectCollection xBillEntry) {
        Map<Long, Object> srcBillEntryMap = new HashMap<>(16);
        Set<Long> srcBillEntryIds = new HashSet<>(16);
        // 先找出数量=0且业务变更类型=变更的行；变更时有数量，说明数量没有被清空为0
        for (int i = 0; i < xBillEntry.size(); i++) {
            int seq = i + 1;
            DynamicObject entry = (DynamicObject)xBillEntry.get(i);
            if (entry != null) {
                BigDecimal qty = entry.getBigDecimal("qty");
                String changeType = entry.getString("entrychangetype");
                if (qty != null && qty.compareTo(ZERO) == 0
                    && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    srcBillEntryIds.add(entry.getLong("entrysrcid"));
                }
            }
        }

        if (srcBillEntryIds == null || srcBillEntryIds.isEmpty()) {
            return srcBillEntryMap;
        }

        // Try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
            // 查询源订单对应行的数量
            "id,billentry.id as entryid,billentry.qty as qty",
            new QFilter[] {new QFilter("billentry.id", "in", srcBillEntryIds)}, null)) {
            while (queryDataSet != null && queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long entryid = row.getLong("entryid");
                BigDecimal qty = row.getBigDecimal("qty");

                // Values are stored as BigDecimal behind Object; checkEntryAndAmount casts them
                // back.
                srcBillEntryMap.put(entryid, qty);
            }
        }
        return srcBillEntryMap;
    }

    /**
     * Blocks a zero quantity where a quantity is expected. On an UPDATE row that is an error only
     * if the source entry had more than zero, so a row already zero at source may stay zero. On an
     * ADDNEW row a zero quantity is always an error.
     */
    private void checkEntryAndAmount(ExtendedDataEntity extend) {
        if (extend == null) {
            return;
        }

        DynamicObject xBill = (DynamicObject)extend.getDataEntity();

        if (xBill == null) {
            return;
        }

        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");

        if (xBillEntry == null || xBillEntry.size() == 0) {
            return;
        }

        Map<Long, Object> srcBillEntryMap = getSrcBillEntryMap(xBillEntry);
        if (srcBillEntryMap == null) {
            return;
        }
        // 校验数量
        for (int i = 0; i < xBillEntry.size(); i++) {
            int seq = i + 1;
            DynamicObject entry = (DynamicObject)xBillEntry.get(i);
            if (entry != null) {
                BigDecimal qty = entry.getBigDecimal("qty");
                String changeType = entry.getString("entrychangetype");
                // 数量为0，且业务变更类型为变更
                if (qty != null && qty.compareTo(ZERO) == 0
                    && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                    // 源物料明细行标识
                    Long billentrysrcid = entry.getLong("entrysrcid");
                    // A row whose source entry was not returned by the query gets no message.
                    if (billentrysrcid != null && srcBillEntryMap.get(billentrysrcid) != null) {
                        BigDecimal srcQty = (BigDecimal)srcBillEntryMap.get(billentrysrcid);
                        // 源采购订单物料明细行数量>0，才进行校验
                        if (srcQty != null && srcQty.compareTo(ZERO) > 0) {
                            String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。",
                                "XPurContractSubmitValidator_6", "scmc-conm-opplugin");
                            addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                        }
                    }
                }

                // A null quantity on an added row is not reported here; only an explicit zero is.
                if (qty != null && qty.compareTo(ZERO) == 0 && ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                    String msg = ResManager.loadKDString("请填写“物料明细”第%1$s行:数量。", "XPurContractSubmitValidator_6", "scmc-conm-opplugin");
                    addMessage(extend, String.format(msg, seq), ErrorLevel.Error);
                }
            }

        }

    }

}
