/*
 * Decides whether each purchase-order change bill may take effect by checking it against the
 * source purchase order it changes. A first pass adds status errors: the bill must be unactive and
 * audited. Those errors do not remove the bill from the later passes. A customization extension
 * point is then asked for flags that can switch off the quantity and amount checks, and any
 * failure there aborts the whole batch. The source orders are loaded in one batch, keyed by id,
 * and every bill gets the prepayment-rate check. The entry-quantity and pay-amount checks follow,
 * each run unless its flag is true.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.ActiveStatusEnum;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.sdk.scmc.pm.extpoint.IXPurOrderCasePlugin;

public class XPurorderBillActiveValidator extends AbstractValidator {
    private static final Log LOG = LogFactory.getLog(XPurorderBillActiveValidator.class);

    @Override
    public void validate() {
        // 分别对每个单做生效校验
        for (ExtendedDataEntity extend: this.dataEntities) {
            DynamicObject entity = (DynamicObject)extend.getDataEntity();
            // 单据已生效
            if (!ActiveStatusEnum.UNACTIVE.getValue().equals(entity.get("activestatus"))) {
                this.addMessage(extend, ResManager.loadKDString("单据已生效，不能重复生效。", "XPurorderBillActiveValidator_0", "scmc-pm-opplugin"), ErrorLevel.Error);
                continue;
            }
            // 单据未审核
            if (!StatusEnum.AUDIT.getValue().equals(entity.get("billstatus"))) {
                this.addMessage(extend, ResManager.loadKDString("单据未审核，不能生效。", "XPurorderBillActiveValidator_1", "scmc-pm-opplugin"), ErrorLevel.Error);
                continue;
            }
        }
        // 根据客户化插件决定是否取消订单数量、订单金额校验
        Map<String, Boolean> cancelResult = null;
        // callReplace returns one result per extension; only the last entry is kept, and a null or
        // empty list leaves cancelResult null, so both optional checks run.
        try {
            PluginProxy<IXPurOrderCasePlugin> pluginProxy = PluginProxy.create(null, IXPurOrderCasePlugin.class, "SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK", null);
            List<Map<String, Boolean>> cancelResults =
                    pluginProxy.callReplace(plugin -> ((IXPurOrderCasePlugin)plugin).cancelCheck());

            if (cancelResults != null && cancelResults.size() > 0) {
                cancelResult = cancelResults.get(cancelResults.size() - 1);
            }
        } catch (Exception e) {
            // Any exception from creating the proxy or calling the extension is logged with the
            // scenario code and exception text appended, then rethrown as KDBizException, which
            // stops validation for every bill in the batch.
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。", "XPurorderBillActiveValidator_6", "scmc-pm-opplugin");
            msg = String.format(msg, "SCMC_PM_XSPURORDERBILL_ACTIVE_CANCELCHECK");

            String msgTotal = new StringBuilder(msg).append(e).toString();
            LOG.info(msgTotal);

            throw new KDBizException(msgTotal);
        }
        // Source orders are loaded with only these fields, so every field the check methods read
        // from srcBill must come from getQueryFields.
        List<String> queryFields = this.getQueryFields();
        String selectStr = String.join(",", queryFields);
        // A set removes duplicates, so several change bills pointing at the same source order load
        // it once.
        Set<Long> srcBillIDs = new HashSet<>(16);

        for (ExtendedDataEntity extend: this.dataEntities) {
            DynamicObject entity = (DynamicObject)extend.getDataEntity();
            Long srcBillID = (Long)entity.getLong("sourceid");
            srcBillIDs.add(srcBillID);
        }

        Map<Long, DynamicObject> srcBillMap = new HashMap<>(16);
        // 根据源订单ID加载出所有源采购订单
        DynamicObject[] srcBills =
            BusinessDataServiceHelper.load("pm_purorderbill", selectStr, new QFilter[] {new QFilter("id", "in", srcBillIDs)});

        for (DynamicObject srcBill: srcBills) {
            srcBillMap.put(srcBill.getLong("id"), srcBill);
        }// 分别对每个单的明细行分录正常性校验

        // The prepayment-rate check always runs; the plugin flags do not affect it.
        for (ExtendedDataEntity extend: this.dataEntities) {
            DynamicObject entity = (DynamicObject)extend.getDataEntity();

            Long srcBillID = (Long)entity.getLong("sourceid");
            DynamicObject srcBill = srcBillMap.get(srcBillID);
            // 校验付款计划预付行
            // 当前单的价税合计小于等于源订单的已付金额时，不能变更预付行的付款比例
            checkPrePayRate(extend, srcBill);
        }

        // The check is skipped only when QTYCHECKCANCEL maps to true; a missing map, missing key,
        // null or false all keep it.
        if (cancelResult == null || cancelResult.get("QTYCHECKCANCEL") == null
            || cancelResult.get("QTYCHECKCANCEL").booleanValue() != true) {
            // 校验订单行变更后的数量是否小于已执行数量
            for (ExtendedDataEntity extend: this.dataEntities) {
                DynamicObject entity = (DynamicObject)extend.getDataEntity();

                Long srcBillID = (Long)entity.getLong("sourceid");
                DynamicObject srcBill = srcBillMap.get(srcBillID);
                // 校验物料明细行【变更】
                // 变更后的入库上限基本数量和数量不能小于源订单对应行的已入库基本数量和已应付计价数量
                checkEntryQty(extend, srcBill);
            }
        }

        // Same rule as above, driven by the AMOUNTCHECKCANCEL key.
        if (cancelResult == null || cancelResult.get("AMOUNTCHECKCANCEL") == null
            || cancelResult.get("AMOUNTCHECKCANCEL").booleanValue() != true) {
            // 校验付款计划行变更后的付款金额是否小于已付款金额
            for (ExtendedDataEntity extend: this.dataEntities) {
                DynamicObject entity = (DynamicObject)extend.getDataEntity();

                Long srcBillID = (Long)entity.getLong("sourceid");
                DynamicObject srcBill = srcBillMap.get(srcBillID);
                // 校验付款计划行【变更】
                // 付款计划行变更后的付款金额必须大于等于源订单对应行的已付款金额
                checkEntryAmount(extend, srcBill);
            }
        }
    }

    /**
     * Locks prepayment rows once the changed total no longer exceeds what the source order has
     * already paid. For example, a total of 800 against 1000 paid is checked, while 1200 against
     * 1000 returns. If either amount is null, the check goes on.
     */
    private void checkPrePayRate(ExtendedDataEntity extend, DynamicObject srcBill) {
        if(srcBill==null){
            return;
        }
        DynamicObject xBill = (DynamicObject)extend.getDataEntity();
        // 当前单的价税合计
        BigDecimal xTotalAllAmount = xBill.getBigDecimal("totalallamount");
        // 源订单的已付金额
        BigDecimal srcPaidAllAmount = srcBill.getBigDecimal("paidallamount");
        if (xTotalAllAmount != null && srcPaidAllAmount != null && xTotalAllAmount.compareTo(srcPaidAllAmount) > 0) {
            return;
        }
        DynamicObjectCollection xPayEntrys = xBill.getDynamicObjectCollection("purbillentry_pay");
        DynamicObjectCollection sPayEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");

        // A bill without pay-plan rows has no prepayment row to protect.
        if (xPayEntrys == null || xPayEntrys.isEmpty()) {
            return;
        }

        // 如果单据未包含预付行，直接返回
        boolean hasIsPrePayEntry = false;
        // A first scan looks for any prepayment row, so the message is only built when a check can
        // fail.
        for (int i = 0; i < xPayEntrys.size(); i++) {
            DynamicObject xpayEntry = (DynamicObject)xPayEntrys.get(i);
            boolean isPrePay = xpayEntry.getBoolean("isprepay");
            if (isPrePay) {
                hasIsPrePayEntry = true;
                break;
            }
        }

        if (!hasIsPrePayEntry) {
            return;
        }

        // One message serves every failure, and each failure returns, so a bill gets at most one
        // prepayment error.
        String msg = String.format(ResManager.loadKDString(
                "单据编号%1$s价税合计小于等于订单已付金额，不允许变更付款计划预付行的付款比例。",
                "XPurorderBillActiveValidator_7", "scmc-pm-opplugin"),
                xBill.getString("billno"));

        for (int i = 0; i < xPayEntrys.size(); i++) {
            DynamicObject xpayEntry = (DynamicObject)xPayEntrys.get(i);

            boolean isPrePay = xpayEntry.getBoolean("isprepay");

            if (!isPrePay) {
                continue;
            }

            // 付款条件行必须引用采购订单付款条件行，否则不能生效，报错
            Long sourceEntryId = xpayEntry.getLong("sourcepayentryid");

            // A prepayment row that does not point at a source pay row, through a null or 0 id,
            // fails at once.
            if (sourceEntryId == null || sourceEntryId.equals(0L)) {
                addMessage(extend, msg, ErrorLevel.Error);
                return;
            }

            BigDecimal xPayRate = xpayEntry.getBigDecimal("payrate");

            // If the source order has no pay rows, linked prepayment rows pass.
            if (sPayEntrys == null || sPayEntrys.isEmpty()) {
                continue;
            }

            for (int j = 0; j < sPayEntrys.size(); j++) {
                DynamicObject srcPayEntry = (DynamicObject)sPayEntrys.get(j);
                if (srcPayEntry == null) {
                    continue;
                }
                Long srcPayEntryPkValue = (Long)srcPayEntry.getPkValue();

                // Rows are matched by the source pay row's primary key; a prepayment row whose id
                // matches no source row passes.
                if (sourceEntryId.compareTo(srcPayEntryPkValue) != 0) {
                    continue;
                }

                // The matched source row must also be a prepayment row with an equal rate;
                // compareTo ignores scale, so 10 and 10.00 count as equal.
                boolean sIsPrePay = srcPayEntry.getBoolean("isprepay");
                BigDecimal sPayRate = srcPayEntry.getBigDecimal("payrate");

                // 源订单对应行必须为预付行，且付款比例与当前单据一致
                if (!sIsPrePay || xPayRate.compareTo(sPayRate) != 0) {
                    // 当订单总金额≤订单已经付款金额的时候，不允许修改付款条件与源头条件不一致的预付比例
                    addMessage(extend, msg, ErrorLevel.Error);
                    return;
                }
            }
        }
    }

    /**
     * Only pay rows marked with the UPDATE change type are checked: the new payamount may not fall
     * below the matched source row's joinpayamount. For example, 500 already joined with 400 new
     * is an error on that row, and 500 new passes. A missing source order, or one with no pay
     * rows, passes silently.
     */
    private void checkEntryAmount(ExtendedDataEntity extend, DynamicObject srcBill) {
        DynamicObjectCollection entrys = ((DynamicObject)extend.getDataEntity()).getDynamicObjectCollection("purbillentry_pay");
        DynamicObjectCollection srcEntrys = srcBill == null ? null : srcBill.getDynamicObjectCollection("purbillentry_pay");

        if (srcEntrys == null || srcEntrys.size() == 0) {
            return;
        }

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = (DynamicObject)entrys.get(i);

            Long sourceEntryId = billEntry.getLong("sourcepayentryid");
            boolean flag = ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("payentrychangetype"));
            if (!flag) {
                continue;
            }

            for (DynamicObject srcEntry : srcEntrys) {
                Long srcEntryId = (Long)srcEntry.getPkValue();

                if (srcEntryId.longValue() != sourceEntryId.longValue()) {
                    continue;
                }
                BigDecimal amount = billEntry.getBigDecimal("payamount");
                if (srcEntry.getBigDecimal("joinpayamount").compareTo(amount) > 0) {
                    // The reported row is the 1-based position in the change bill's pay
                    // collection.
                    int row = i + 1;
                    this.addMessage(extend, String.format(
                        ResManager.loadKDString("付款计划第%1$s行订单变更后的付款金额必须大于订单的已执行金额。", "XPurorderBillActiveValidator_2", "scmc-pm-opplugin"), row),
                        ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Unlike the amount check, a missing source order or one without material rows is itself an
     * error. For UPDATE rows matched by sourceentryid, the new receivebaseqtyup must cover
     * joinbaseqty and the new qty must cover joinpayablepriceqty. For example, joinbaseqty 50
     * against an upper limit of 40 is an error.
     */
    private void checkEntryQty(ExtendedDataEntity extend, DynamicObject srcBill) {
        DynamicObjectCollection srcEntrys = srcBill == null ? null : srcBill.getDynamicObjectCollection("billentry");

        if (srcEntrys == null || srcEntrys.size() == 0) {
            this.addMessage(extend,
                ResManager.loadKDString("源订单不存在物料明细，不能生效。", "XPurorderBillActiveValidator_4", "scmc-pm-opplugin"),
                ErrorLevel.Error);
            return;
        }

        DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject billEntry = (DynamicObject)entrys.get(i);
            Long sourceEntryId = billEntry.getLong("sourceentryid");
            boolean flag = ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("entrychangetype"));
            if (!flag) {
                continue;
            }

            for (DynamicObject srcEntry : srcEntrys) {
                Long srcEntryId = (Long)srcEntry.getPkValue();

                if (srcEntryId.longValue() != sourceEntryId.longValue()) {
                    continue;
                }

                BigDecimal qty = billEntry.getBigDecimal("qty");
                BigDecimal baseUpQty = billEntry.getBigDecimal("receivebaseqtyup");

                // Both conditions must hold to pass, with equality allowed; failing either adds
                // one message for that row.
                if (srcEntry.getBigDecimal("joinbaseqty").compareTo(baseUpQty) <= 0
                    && srcEntry.getBigDecimal("joinpayablepriceqty").compareTo(qty) <= 0) {
                    continue;
                }

                int row = i + 1;

                this.addMessage(extend, String.format(
                    ResManager.loadKDString("物料明细第%1$s行变更后的数量必须大于订单的已执行数量。", "XPurorderBillActiveValidator_5", "scmc-pm-opplugin"), row),
                    ErrorLevel.Error);
            }
        }
    }

    private List<String> getQueryFields() {
        List<String> fields = new ArrayList<>();
        fields.add("totalallamount");
        fields.add("paidallamount");
        fields.add("billentry.joinbaseqty");
        fields.add("billentry.joinpayablepriceqty");
        fields.add("purbillentry_pay.joinpayamount");
        fields.add("purbillentry_pay.isprepay");
        fields.add("purbillentry_pay.payrate");
        fields.add("purbillentry_pay.isprepay");
        fields.add("purbillentry_pay.id");
        return fields;
    }
}
