/*
 * Checks a request to cancel refunds against purchase order prepayment amounts and reports the
 * result as a code/errorInfo map. verifyPayPrePayAmount keeps only input rows whose source and
 * core bill are purchase orders with payment business type 202, sums their refund amounts per
 * order and collects their entry ids. queryPo then loads the matching prepayment entries grouped
 * by order, and compareAmount checks each order's amounts and returns the first error message it
 * finds.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;

public class PurOrderFiValidateService {

    private static final Log log = LogFactory.getLog(PurOrderFiValidateService.class);
    /**
     * Shared by every call; records the raw input of each verifyPayPrePayAmount call as JSON
     * before any filtering.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurOrderServiceImpl.class, "pm");

    /**
     * 取消退款退票业务校验：校验退款金额与采购订单预付款金额
     * 
     * @param paramList
     * @return
     */
    public Map<String, String> verifyPayPrePayAmount(List<Map<String, Object>> paramList) {
        trackLog.startInfo(SerializationUtils.toJsonString(paramList));
        // Code "0" with an empty errorInfo means the check passed; code "1" with a message means
        // it failed. The map is returned unchanged for null or empty input and when no row
        // survives the filters.
        Map<String, String> result = new HashMap<>(3);
        result.put("code", "0");
        result.put("errorInfo", "");
        if (paramList == null || paramList.isEmpty()) {
            return result;
        }
        log.info("取消退款退票业务校验微服务 开始,入参大小为：" + paramList.size());
        Set<Long> payEntryIdSet = new HashSet<>(10);
        Map<Long, BigDecimal> refundPoAndAmount = new HashMap<>(10);// 退款的订单id->金额
        for (Map<String, Object> param : paramList) {
            // Rows missing a type marker, id or amount are skipped, so they never fail the whole
            // call.
            if (param == null || param.isEmpty()) {
                continue;
            }
            Object sourceBillType = param.get("sourceBillType");
            if (sourceBillType == null || !"pm_purorderbill".equals(sourceBillType)) {
                continue;
            }
            Object paymentBizType = param.get("paymentBizType");
            if (paymentBizType == null || !"202".equals(paymentBizType)) {
                continue;
            }
            // 核心单据
            Object coreBillType = param.get("coreBillType");
            if (coreBillType == null || !"pm_purorderbill".equals(coreBillType)) {
                continue;
            }

            // coreBillId and coreBillEntryId must arrive as Long because they are cast below; any
            // other type raises ClassCastException.
            Object coreBillId = param.get("coreBillId");
            Object coreBillEntryId = param.get("coreBillEntryId");
            Object refundAmt = param.get("refundAmt");
            if (coreBillId == null || coreBillEntryId == null || refundAmt == null) {
                continue;
            }
            // 已被退款的金额
            BigDecimal billSumrefundAmt =
                    refundPoAndAmount.get(coreBillId) == null ? BigDecimal.ZERO : refundPoAndAmount.get(coreBillId);
            // refundAmt may be a BigDecimal or any value whose toString parses as a number; a
            // non-numeric string throws NumberFormatException.
            BigDecimal refundAmtDecimal =
                    (refundAmt instanceof BigDecimal) ? (BigDecimal)refundAmt : new BigDecimal(refundAmt.toString());
            // Each refund is stored negated, so the map holds minus the total refunded per order:
            // rows of 30 and 20 for order 1 leave -50 under key 1.
            billSumrefundAmt = billSumrefundAmt.add(refundAmtDecimal.negate());
            refundPoAndAmount.put((Long)coreBillId, billSumrefundAmt);
            // Entry ids share one set across all orders, so duplicates collapse, while the amounts
            // of duplicate rows are still summed.
            payEntryIdSet.add((Long)coreBillEntryId);
        }
        if (payEntryIdSet.isEmpty() || refundPoAndAmount.isEmpty()) {
            // 没有需要校验的退款数据
            return result;
        }
        // 查询采购订单
        Map<Long, Map<String, Object>> poInfoMap = queryPo(payEntryIdSet, "pm_purorderbill");
        // The result is empty only when no requested entry is a prepayment entry. When at least
        // one order matches, orders with no matching entry are simply not checked.
        if (poInfoMap.isEmpty()) {
            // 数据已经不存在
            String msg = ResManager.loadKDString("采购订单的数据已不存在，请检查。", "PurOrderFiValidateService_4", "scmc-pm-mservice", new Object[0]);
            result.put("code", "1");
            result.put("errorInfo", msg);
            return result;
        }
        String errormsg = compareAmount(refundPoAndAmount, poInfoMap);
        if (StringUtils.isNotBlank(errormsg)) {
            result.put("code", "1");
            result.put("errorInfo", errormsg);
        }
        return result;

    }

    /**
     * Queries only entries flagged as prepayment among the given pay entry ids, using the second
     * argument as the entity name. It nests them per order: order id -> {isallowoverpay,
     * payentryinfo}, where payentryinfo maps each pay entry id to its prepayamount and
     * joinpayamount.
     */
    private Map<Long, Map<String, Object>> queryPo(Set<Long> payEntryIdSet, String entityPurorderbill) {
        Map<Long, Map<String, Object>> result = new HashMap<>(10);
        QFilter poPayEntryIdFilter = new QFilter("purbillentry_pay.id", "in", payEntryIdSet);
        QFilter isPrePayFilter = new QFilter("purbillentry_pay.isprepay", "=", Boolean.TRUE);
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityPurorderbill,
                        "id,isallowoverpay,purbillentry_pay.id as payentryid ," + " purbillentry_pay.payamount as prepayamount,"
                                + " purbillentry_pay.joinpayamount as joinpayamount",
                        new QFilter[] {isPrePayFilter, poPayEntryIdFilter}, null);) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // 本次循环已存在的订单信息
                Map<String, Object> poInfo = result.get(id);
                HashMap<Long, Map<String, BigDecimal>> payEntryInfos;
                // The overpay flag is a header field, so it is read from the first row of each
                // order only; later rows of that order reuse the entry map already stored.
                if (poInfo == null) {
                    poInfo = new HashMap<>(6);
                    poInfo.put("isallowoverpay", row.getBoolean("isallowoverpay"));
                    payEntryInfos = new HashMap<>();
                } else {
                    payEntryInfos = (HashMap<Long, Map<String, BigDecimal>>)poInfo.get("payentryinfo");
                }
                Map<String, BigDecimal> payEntryInfo = new HashMap<>(3);
                payEntryInfo.put("prepayamount", row.getBigDecimal("prepayamount"));
                payEntryInfo.put("joinpayamount", row.getBigDecimal("joinpayamount"));
                payEntryInfos.put(row.getLong("payentryid"), payEntryInfo);
                poInfo.put("payentryinfo", payEntryInfos);
                result.put(id, poInfo);
            }
        }
        return result;
    }

    /**
     * Returns the first error message found, or null when every order passes. Orders are visited
     * in HashMap order, so when several orders fail, which message is returned is not fixed.
     */
    private String compareAmount(Map<Long, BigDecimal> refundPoAndAmount, Map<Long, Map<String, Object>> poInfoMap) {
        for (Map.Entry<Long, Map<String, Object>> poInfoEntry : poInfoMap.entrySet()) {
            Long poId = poInfoEntry.getKey();
            Map<String, Object> poInfo = poInfoEntry.getValue();
            Object isallowoverpay = poInfo.get("isallowoverpay");
            if (isallowoverpay instanceof Boolean && (Boolean)isallowoverpay) {
                // 允许超付的订单不需要判断
                continue;
            }
            // 累计的关联付款金额
            BigDecimal sumJoinPayAmount = BigDecimal.ZERO;
            // 累计的付款金额
            BigDecimal sumPayAmount = BigDecimal.ZERO;
            Map<Long, Map<String, BigDecimal>> payentryinfo = (Map<Long, Map<String, BigDecimal>>)poInfo.get("payentryinfo");
            if (payentryinfo != null && !payentryinfo.isEmpty()) {
                for (Map.Entry<Long, Map<String, BigDecimal>> entry : payentryinfo.entrySet()) {
                    // 累计关联付款金额
                    Map<String, BigDecimal> onePayEntry = entry.getValue();
                    BigDecimal prepayamount = onePayEntry.get("prepayamount");
                    BigDecimal joinpayamount = onePayEntry.get("joinpayamount");
                    // Each entry must satisfy 0 <= joinpayamount <= prepayamount; the first entry
                    // that breaks either bound ends the whole check.
                    if (joinpayamount.compareTo(BigDecimal.ZERO) < 0) {
                        // 报红提示：收款单关联的付款单反写采购订单数据异常：关联付款金额小于零，不允许取消退款退票。
                        String msg = ResManager.loadKDString("收款单关联的付款单反写采购订单数据异常：关联付款金额小于零，不允许取消退款退票。",
                                "PurOrderFiValidateService_3", "scmc-pm-mservice");
                        return msg;
                    }
                    if (prepayamount.compareTo(joinpayamount) < 0) {
                        String msg = ResManager.loadKDString("收款单关联的付款单反写采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。",
                                "PurOrderFiValidateService_5", "scmc-pm-mservice");
                        return msg;
                    }
                    sumJoinPayAmount = sumJoinPayAmount.add(joinpayamount);
                    sumPayAmount = sumPayAmount.add(prepayamount);
                }
            }
            // An order with no stored refund counts as zero. Since refunds were stored negated, a
            // stored -30 with join 80 and pay 100 gives 50, which is not above 100, so it passes;
            // a stored +30 (from an input of -30) gives 110 and fails.
            BigDecimal sumRefundAmt = refundPoAndAmount.get(poId) == null ? BigDecimal.ZERO : refundPoAndAmount.get(poId);
            BigDecimal result = sumRefundAmt.add(sumJoinPayAmount);
            if (result.compareTo(sumPayAmount) > 0) {
                String msg = ResManager.loadKDString("收款单关联的付款单反写采购订单数据异常：关联付款金额大于付款金额，不允许取消退款退票。",
                        "PurOrderFiValidateService_5", "scmc-pm-mservice");
                return msg;
            }
        }
        // Null means success; the caller tests the result with isNotBlank.
        return null;
    }

}
