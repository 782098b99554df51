/*
 * Writes payment and refund settlement results back to purchase orders. doExecute checks and logs
 * the CommonParam payload, maps each row's pay type, refund type and bill status onto a small
 * fixed set of values, and calls updatePurOrder. updatePurOrder chooses a batch method from the
 * settleRelation value. Each batch method filters and groups the rows, copies one set of main-bill
 * keys into each row under the generic mainbill keys, and hands the rows to one of the
 * PurFiServiceImpl write-back calls. The rows are changed in place, so every later step reads the
 * values that earlier steps wrote.
 */
package kd.scmc.pm.mservice.kdtx.fi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.mservice.PurFiServiceImpl;
import kd.scmc.pm.mservice.helper.DealServiceParamHelper;

/**
 * @description 应付同步采购回写
 */
public class WbPayAmountService extends BaseECService implements IdempotentService {
    /**
     * trackLog.startInfo is called only after the type and emptiness checks pass, so the first two
     * early exits call endInfo without a matching startInfo.
     */
    private static final Log log = LogFactory.getLog(WbPayAmountService.class);
    private final static TrackLogService trackLog = new TrackLogService(WbPayAmountService.class, "pm");
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Contract entity used only in batchWbByApPay: a prepay row whose pay bill points to another
     * main bill is kept only if that main bill is this contract.
     */
    private static final String ENTITY_CONM_PURCONTRACT = "conm_purcontract";

    /**
     * Top-level keys of the CommonParam map: the list of row maps and the settlement type string.
     */
    private static final String KEY_LIST = "list";
    private static final String KEY_SETTLERELATION = "settleRelation";
    /**
     * doExecute rewrites these three row keys before dispatch, so every batch method sees only the
     * kept values below or "other".
     */
    private static final String KEY_PAYBILL_PAYTYPE_BIZTYPE = "paybill_paytype_biztype";
    private static final String KEY_RECBILL_RECTYPE_BIZTYPE = "recbill_rectype_biztype";
    private static final String KEY_PAYBILL_BILLSTATUS = "paybill_billstatus";
    private static final String KEY_PAYBILL_SRCBILLENTITY = "paybill_srcbillentity";
    /**
     * Main-bill keys from the payable side, copied into the generic keys by batchWbByApPay,
     * batchWbByApRec and batchWbByApAr.
     */
    private static final String KEY_APBILL_MAINBILLENTITY = "apbill_mainbillentity";
    private static final String KEY_APBILL_MAINBILLID = "apbill_mainbillid";
    private static final String KEY_APBILL_MAINBILLENTRYID = "apbill_mainbillentryid";
    /**
     * Main-bill keys from the pay-bill side, copied into the generic keys by batchWbByPayRec and
     * batchWbByPaySelf, which also filter on KEY_PAYBILL_MAINBILLENTITY.
     */
    private static final String KEY_PAYBILL_MAINBILLENTITY = "paybill_mainbillentity";
    private static final String KEY_PAYBILL_MAINBILLID = "paybill_mainbillid";
    private static final String KEY_PAYBILL_MAINBILLENTRYID = "paybill_mainbillentryid";


    /**
     * Accepted settleRelation values; updatePurOrder sends the last four to the same method, and
     * any other value ends in a failure result.
     */
    private static final String ENUM_SETTLETYPE_APPAY = "appaysettle";
    private static final String ENUM_SETTLETYPE_APREC = "aprecsettle";
    private static final String ENUM_SETTLETYPE_PAYREC = "payrecsettle";
    private static final String ENUM_SETTLETYPE_PAYSELF = "payself";
    private static final String ENUM_SETTLETYPE_APAR = "aparsettle";
    private static final String ENUM_SETTLETYPE_ARAP = "arapsettle";
    private static final String ENUM_SETTLETYPE_APTRANS = "paytrans";
    private static final String ENUM_SETTLETYPE_LIQ = "liqsettle";
    /**
     * Pay type, refund type and bill status values that normalization keeps unchanged; every other
     * non-null value is replaced by the matching "other" constant.
     */
    private static final String ENUM_PAYTYPE_BIZTYPE_PREPAY = "202";
    private static final String ENUM_PAYTYPE_BIZTYPE_OTHER = "other";
    private static final String ENUM_RECTYPE_BIZTYPE_REFUNDPREPAY = "103";
    private static final String ENUM_RECTYPE_BIZTYPE_OTHER = "other";
    private static final String ENUM_BILLSTATUS_REFUND = "I";
    private static final String ENUM_BILLSTATUS_BANKRENOTE = "F";
    private static final String ENUM_BILLSTATUS_OTHER = "other";
    /**
     * Generic keys written into each row just before it goes to PurFiServiceImpl; their source
     * keys depend on the settlement type.
     */
    private static final String KEY_MAINBILLENTITY = "mainbillentity";
    private static final String KEY_MAINBILLID = "mainbillid";
    private static final String KEY_MAINBILLENTRYID = "mainbillentryid";
    /**
     * Keys read from the maps that the PurFiServiceImpl calls and buildResult return: a Boolean
     * flag and a message string.
     */
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    /**
     * Checks the payload step by step and returns a failure DtxResponse at the first problem: a
     * non-CommonParam param, an empty map, a blank settlement type, then an empty list. Only then
     * are the rows normalized and written back. The result map's success flag and message become
     * the response.
     */
    @Override
    public DtxResponse doExecute(Object param, Object lastReturn) {
        log.info("scmc-pm-WbPayAmountService begin：");
        // 传递参数但是类型异常
        if (!(param instanceof CommonParam)) {
            log.info("param exception");
            trackLog.endInfo("param exception");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常", "WbPayAmountService_0", "scmc-pm-mservice", new Object[0]));
        }
        // 传递参数为空
        Map<String, Object> paramMap = ((CommonParam) param).getAll();
        if (paramMap == null || paramMap.isEmpty()) {
            log.info("param exception is null");
            trackLog.endInfo("param exception is null");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数为空。", "WbPayAmountService_1", "scmc-pm-mservice", new Object[0]));
        }
        trackLog.startInfo(SerializationUtils.toJsonString(paramMap));
        // 结算类型为空
        String settleType = (String) paramMap.get(KEY_SETTLERELATION);
        if (StringUtils.isBlank(settleType)) {
            log.info("param exception settletype is null");
            trackLog.endInfo("param exception settletype is null");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数“结算类型”为空。", "WbPayAmountService_2", "scmc-pm-mservice", new Object[0]));
        }
        // list 集合为空
        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get(KEY_LIST);
        if (list == null || list.isEmpty()) {
            log.info("param exception list is null");
            trackLog.endInfo("param exception list is null");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，list集合为空。", "WbPayAmountService_3", "scmc-pm-mservice", new Object[0]));
        }
        log.info("scmc-pm-WbPayAmountService param : settletype:" + settleType + ",list:" + list);
        // 付款类型、退款类型和单据状态不属于预制枚举值的，统一归为其他
        for (Map<String, Object> map : list) {
            Object payTypeBizType = map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE);
            if (payTypeBizType != null && !ENUM_PAYTYPE_BIZTYPE_PREPAY.equals(payTypeBizType)) {
                map.put(KEY_PAYBILL_PAYTYPE_BIZTYPE, ENUM_PAYTYPE_BIZTYPE_OTHER);
            }
            Object recTypeBizType = map.get(KEY_RECBILL_RECTYPE_BIZTYPE);
            if (recTypeBizType != null && !ENUM_RECTYPE_BIZTYPE_REFUNDPREPAY.equals(recTypeBizType)) {
                map.put(KEY_RECBILL_RECTYPE_BIZTYPE, ENUM_RECTYPE_BIZTYPE_OTHER);
            }
            Object billStatus = map.get(KEY_PAYBILL_BILLSTATUS);
            if (billStatus != null && !ENUM_BILLSTATUS_BANKRENOTE.equals(billStatus) && !ENUM_BILLSTATUS_REFUND.equals(billStatus)) {
                map.put(KEY_PAYBILL_BILLSTATUS, ENUM_BILLSTATUS_OTHER);
            }
        }
        // At this point settleType is known to be non-blank, so the switch in updatePurOrder
        // cannot meet a null string.
        Map<String, Object> result = this.updatePurOrder(settleType, list);
        // Every branch of updatePurOrder returns a buildResult or PurFiServiceImpl map; this guard
        // turns a null or empty map into a failure response instead of failing when SUCCESS is
        // read.
        if (result == null || result.isEmpty()) {
            String msg = "execute PurFiServiceImpl exception：result is null";
            trackLog.endInfo(msg);
            log.info("scmc-pm-WbApQtyAndAmountService end.");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, msg);
        }
        log.info("scmc-pm-WbPayAmountService end.");
        trackLog.endInfo(SerializationUtils.toJsonString(result));
        // The success flag is cast straight to Boolean, so the result maps must hold a Boolean
        // under SUCCESS and a String under MESSAGE.
        return DealServiceParamHelper.buildDtxResult((Boolean) result.get(SUCCESS), (String) result.get(MESSAGE));
    }

    /**
     * Builds the idempotency properties from this class's name and the raw param through
     * DefaultEcServiceIdempotentPropHelper. The key therefore depends on the param before
     * normalization, which changes only the row maps inside it.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }

    /**
     * @param settleType 结算类型
     * @param list       参数
     * @return 结果
     */
    private Map<String, Object> updatePurOrder(String settleType, List<Map<String, Object>> list) {
        // A String switch throws NullPointerException on null; doExecute's isBlank check rules
        // that out before this call.
        switch (settleType) {
            case ENUM_SETTLETYPE_APPAY:
                // 应付付款结算
                return batchWbByApPay(list);
            case ENUM_SETTLETYPE_APREC:
                // 应付退款结算
                return batchWbByApRec(list);
            case ENUM_SETTLETYPE_PAYREC:
                // 付款冲收款结算
                return batchWbByPayRec(list);
            case ENUM_SETTLETYPE_PAYSELF:
                // 付款红蓝对冲结算
                return batchWbByPaySelf(list);
            case ENUM_SETTLETYPE_APAR:
            case ENUM_SETTLETYPE_ARAP:
            case ENUM_SETTLETYPE_APTRANS:
            case ENUM_SETTLETYPE_LIQ:
                // 应付冲应收、应收冲应付、应付转付、未清项结算
                return batchWbByApAr(list);
            // An unknown settlement type gives a failure result map, which doExecute turns into a
            // failed DtxResponse.
            default:
                // 接口参数异常，结算类型不在标准产品预制范围内。
                log.info("param exception settletype is not right");
                return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，结算类型不在标准产品预制范围内。", "WbPayAmountService_4", "scmc-pm-mservice", new Object[0]));
        }
    }

    /**
     * @description 应付付款结算
     */
    private Map<String, Object> batchWbByApPay(List<Map<String, Object>> list) {
        // Set after any PurFiServiceImpl call succeeds; it only chooses between the two success
        // messages at the end.
        boolean isUpdate = false;
        // 按付款类型业务类型分组
        Map<String, List<Map<String, Object>>> bizTypeMap = list.stream().filter(map -> map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE) != null && "pm_purorderbill".equals(map.get(KEY_APBILL_MAINBILLENTITY))).collect(Collectors.groupingBy(map -> (String) map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE)));
        if (DealServiceParamHelper.isNullValue(bizTypeMap)) {
            log.info("param exception paybill_paytype_biztype is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，付款单的付款类型的“业务类型”为空。", "WbPayAmountService_5", "scmc-pm-mservice", new Object[0]));
        }
        // 回写采购订单
        PurFiServiceImpl fiService = new PurFiServiceImpl();
        // groupingBy gives a HashMap, so group order is not fixed. A failing call returns at once,
        // and writes already made for earlier groups are not reversed here.
        for (Map.Entry<String, List<Map<String, Object>>> map : bizTypeMap.entrySet()) {
            String payTypeBizType = map.getKey();
            List<Map<String, Object>> paramList = map.getValue();
            if (DealServiceParamHelper.isNullValue(payTypeBizType) || DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }
            // 业务类型为预付款单
            if (ENUM_PAYTYPE_BIZTYPE_PREPAY.equals(payTypeBizType)) {
                List<Map<String, Object>> serviceParamList = new ArrayList<>(paramList.size());
                for (Map<String, Object> paramMap : paramList) {
                    // 付款单核心单据ID为空或核心单据实体为采购合同时才参与回写
                    Object payBillMainBillEntity = paramMap.get(KEY_PAYBILL_MAINBILLENTITY);
                    Object payBillMainBillId = paramMap.get(KEY_PAYBILL_MAINBILLID);
                    // This skips a row when its pay bill main bill id is set and its main bill
                    // entity is not conm_purcontract. Example with three prepay rows: row A has no
                    // paybill_mainbillid and is kept. Row B has an id and entity conm_purcontract
                    // and is kept. Row C has an id and another entity and is skipped.
                    if (!DealServiceParamHelper.isNullValue(payBillMainBillId)
                            && (DealServiceParamHelper.isNullValue(payBillMainBillId) || !ENTITY_CONM_PURCONTRACT.equals(payBillMainBillEntity))) {
                        continue;
                    }
                    // Payable-side keys feed the generic keys here, so the write-back targets the
                    // purchase order named by the payable.
                    paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_APBILL_MAINBILLENTITY));
                    paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_APBILL_MAINBILLID));
                    paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_APBILL_MAINBILLENTRYID));
                    serviceParamList.add(paramMap);
                }

                // Each kept row may have been skipped, so the call is made only when at least one
                // row remains; an all-skipped group leaves isUpdate false.
                if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                    Map<String, Object> wbPreAmount = fiService.WbPreAmount(serviceParamList);
                    if (Boolean.FALSE.equals(wbPreAmount.get(SUCCESS))) {
                        return wbPreAmount;
                    }
                    isUpdate = true;
                }

            }
            // 业务类型为其他
            if (ENUM_PAYTYPE_BIZTYPE_OTHER.equals(payTypeBizType)) {
                List<Map<String, Object>> serviceParamList = new ArrayList<>(paramList.size());
                for (Map<String, Object> paramMap : paramList) {
                    paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_APBILL_MAINBILLENTITY));
                    paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_APBILL_MAINBILLID));
                    paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_APBILL_MAINBILLENTRYID));
                    serviceParamList.add(paramMap);
                }
                if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                    Map<String, Object> wbPayAmount = fiService.WbPayAmountOnly(serviceParamList);
                    if (Boolean.FALSE.equals(wbPayAmount.get(SUCCESS))) {
                        return wbPayAmount;
                    }
                    isUpdate = true;
                }
            }
        }
        // Both outcomes are success results: a call was made, or no row met the write-back
        // conditions and the order was skipped.
        if (isUpdate) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("“应付付款结算”反写采购订单成功。", "WbPayAmountService_6", "scmc-pm-mservice", new Object[0]));
        }
        return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("应付付款结算反写采购订单不满足反写条件，跳过", "WbPayAmountService_7", "scmc-pm-mservice", new Object[0]));

    }

    /**
     * @description 应付退款结算
     */
    private Map<String, Object> batchWbByApRec(List<Map<String, Object>> list) {
        // Works like batchWbByApPay, but groups on the refund type and has no contract filter on
        // prepay rows.
        boolean isUpdate = false;
        // 按收款类型业务类型分组
        Map<String, List<Map<String, Object>>> bizTypeMap = list.stream().filter(map -> map.get(KEY_RECBILL_RECTYPE_BIZTYPE) != null && "pm_purorderbill".equals(map.get(KEY_APBILL_MAINBILLENTITY))).collect(Collectors.groupingBy(map -> (String) map.get(KEY_RECBILL_RECTYPE_BIZTYPE)));
        if (DealServiceParamHelper.isNullValue(bizTypeMap)) {
            log.info("param exception recbill_rectype_biztype is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，退款单的退款类型的业务类型为空。", "WbPayAmountService_8", "scmc-pm-mservice", new Object[0]));
        }
        // 回写采购订单
        PurFiServiceImpl fiService = new PurFiServiceImpl();
        for (Map.Entry<String, List<Map<String, Object>>> map : bizTypeMap.entrySet()) {
            String recTypeBizType = map.getKey();
            List<Map<String, Object>> paramList = map.getValue();
            if (DealServiceParamHelper.isNullValue(recTypeBizType) || DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            // 业务类型为预付退款单
            if (ENUM_RECTYPE_BIZTYPE_REFUNDPREPAY.equals(recTypeBizType)) {
                List<Map<String, Object>> serviceParamList = new ArrayList<>(paramList.size());
                for (Map<String, Object> paramMap : paramList) {
                    paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_APBILL_MAINBILLENTITY));
                    paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_APBILL_MAINBILLID));
                    paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_APBILL_MAINBILLENTRYID));
                    serviceParamList.add(paramMap);
                }
                if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                    Map<String, Object> wbPreAmount = fiService.WbPreAmount(serviceParamList);
                    if (Boolean.FALSE.equals(wbPreAmount.get(SUCCESS))) {
                        return wbPreAmount;
                    }
                    isUpdate = true;
                }
            }
            // 业务类型为其他
            if (ENUM_RECTYPE_BIZTYPE_OTHER.equals(recTypeBizType)) {
                List<Map<String, Object>> serviceParamList = new ArrayList<>(paramList.size());
                for (Map<String, Object> paramMap : paramList) {
                    paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_APBILL_MAINBILLENTITY));
                    paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_APBILL_MAINBILLID));
                    paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_APBILL_MAINBILLENTRYID));
                    serviceParamList.add(paramMap);
                }
                if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                    Map<String, Object> wbPayAmount = fiService.WbPayAmountOnly(serviceParamList);
                    if (Boolean.FALSE.equals(wbPayAmount.get(SUCCESS))) {
                        return wbPayAmount;
                    }
                    isUpdate = true;
                }
            }
        }
        if (isUpdate) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("“应付退款结算”反写采购订单成功。", "WbPayAmountService_9", "scmc-pm-mservice", new Object[0]));
        }
        return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("应付退款结算反写采购订单不满足反写条件，跳过", "WbPayAmountService_10", "scmc-pm-mservice", new Object[0]));

    }

    /**
     * @description 付款冲收款结算
     */
    private Map<String, Object> batchWbByPayRec(List<Map<String, Object>> list) {
        // Only prepay pay rows are written back here. Rows grouped under "other" pass the filter,
        // but no call is made for them.
        boolean isUpdate = false;
        // 按付款类型业务类型分组
        Map<String, List<Map<String, Object>>> bizTypeMap = list.stream().filter(map -> map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE) != null && "pm_purorderbill".equals(map.get(KEY_PAYBILL_MAINBILLENTITY))).collect(Collectors.groupingBy(map -> (String) map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE)));
        if (DealServiceParamHelper.isNullValue(bizTypeMap)) {
            log.info("param exception paybill_paytype_biztype is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，付款单的付款类型的“业务类型”为空。", "WbPayAmountService_5", "scmc-pm-mservice", new Object[0]));
        }
        // 回写采购订单
        PurFiServiceImpl fiService = new PurFiServiceImpl();
        // 业务类型为预付款单
        List<Map<String, Object>> preParamList = bizTypeMap.get(ENUM_PAYTYPE_BIZTYPE_PREPAY);
        if (preParamList != null && !preParamList.isEmpty()) {
            // Within the prepay rows, the second grouping is by bill status. Rows without a status
            // are dropped; if all are dropped, the method fails.
            Map<String, List<Map<String, Object>>> billStatusMap = preParamList.stream().filter(map -> map.get(KEY_PAYBILL_BILLSTATUS) != null).collect(Collectors.groupingBy(map -> (String) map.get(KEY_PAYBILL_BILLSTATUS)));
            if (DealServiceParamHelper.isNullValue(billStatusMap)) {
                log.info("param exception paybill_billstatus is null");
                return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常付款单的单据状态为空", "WbPayAmountService_11", "scmc-pm-mservice", new Object[0]));
            }
            for (Map.Entry<String, List<Map<String, Object>>> map : billStatusMap.entrySet()) {
                String billStatus = map.getKey();
                List<Map<String, Object>> paramList = map.getValue();
                if (DealServiceParamHelper.isNullValue(billStatus) || DealServiceParamHelper.isNullValue(paramList)) {
                    continue;
                }
                if (ENUM_BILLSTATUS_BANKRENOTE.equals(billStatus) || ENUM_BILLSTATUS_REFUND.equals(billStatus)) {
                    // Rows lacking paybill_srcbillentity are dropped; if none of this status group
                    // has one, the whole method returns a failure even if other status groups
                    // already wrote back.
                    Map<String, List<Map<String, Object>>> srcBillEntityMap = paramList.stream().filter(srcMap -> srcMap.get(KEY_PAYBILL_SRCBILLENTITY) != null).collect(Collectors.groupingBy(srcMap -> (String) srcMap.get(KEY_PAYBILL_SRCBILLENTITY)));
                    if (DealServiceParamHelper.isNullValue(srcBillEntityMap)) {
                        log.info("param exception paybill_srcbillentity is null");
                        return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，付款单的来源单据实体为空。", "WbPayAmountService_18", "scmc-pm-mservice", new Object[0]));
                    }
                    for (Map.Entry<String, List<Map<String, Object>>> srcMap : srcBillEntityMap.entrySet()) {
                        String srcBillEntity = srcMap.getKey();
                        List<Map<String, Object>> srcParamList = srcMap.getValue();
                        if (DealServiceParamHelper.isNullValue(srcBillEntity) || DealServiceParamHelper.isNullValue(srcParamList)) {
                            continue;
                        }
                        // The continue after this block keeps pm_purorderbill rows out of the
                        // WbPayPlanPayAmount path below.
                        if ("pm_purorderbill".equals(srcBillEntity)) {
                            List<Map<String, Object>> serviceParamList = new ArrayList<>(srcParamList.size());
                            for (Map<String, Object> paramMap : srcParamList) {
                                paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_PAYBILL_MAINBILLENTITY));
                                paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_PAYBILL_MAINBILLID));
                                paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_PAYBILL_MAINBILLENTRYID));
                                serviceParamList.add(paramMap);
                            }
                            if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                                Map<String, Object> wbPreAmount = fiService.WbPayPlanJoinAmount(serviceParamList);
                                if (Boolean.FALSE.equals(wbPreAmount.get(SUCCESS))) {
                                    return wbPreAmount;
                                }
                                isUpdate = true;
                            }
                            continue;
                        }
                        // Every source entity except pm_purorderbill reaches this path.
                        List<Map<String, Object>> serviceParamList = new ArrayList<>(srcParamList.size());
                        for (Map<String, Object> paramMap : srcParamList) {
                            paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_PAYBILL_MAINBILLENTITY));
                            paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_PAYBILL_MAINBILLID));
                            paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_PAYBILL_MAINBILLENTRYID));
                            serviceParamList.add(paramMap);
                        }
                        if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                            Map<String, Object> wbPreAmount = fiService.WbPayPlanPayAmount(serviceParamList);
                            if (Boolean.FALSE.equals(wbPreAmount.get(SUCCESS))) {
                                return wbPreAmount;
                            }
                            isUpdate = true;
                        }
                    }
                }
                // Status "other" skips the source-entity grouping and sends every row straight to
                // WbPayPlanJoinAmount.
                if (ENUM_BILLSTATUS_OTHER.equals(billStatus)) { // 单据状态为其他
                    List<Map<String, Object>> serviceParamList = new ArrayList<>(paramList.size());
                    for (Map<String, Object> paramMap : paramList) {
                        paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_PAYBILL_MAINBILLENTITY));
                        paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_PAYBILL_MAINBILLID));
                        paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_PAYBILL_MAINBILLENTRYID));
                        serviceParamList.add(paramMap);
                    }
                    if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                        Map<String, Object> wbPayAmount = fiService.WbPayPlanJoinAmount(serviceParamList);
                        if (Boolean.FALSE.equals(wbPayAmount.get(SUCCESS))) {
                            return wbPayAmount;
                        }
                        isUpdate = true;
                    }
                }
            }
        }
        // Both endings report success; only the message differs by whether any write-back call
        // ran.
        if (isUpdate) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("“付款冲收款结算”反写采购订单成功。", "WbPayAmountService_12", "scmc-pm-mservice", new Object[0]));
        }
        return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("付款冲收款结算反写采购订单不满足反写条件，跳过", "WbPayAmountService_13", "scmc-pm-mservice", new Object[0]));
    }

    /**
     * @description 付款红蓝对冲结算
     */
    private Map<String, Object> batchWbByPaySelf(List<Map<String, Object>> list) {
        // A flatter version of batchWbByPayRec: only the prepay group is used, with no status or
        // source split, and every such row goes to WbPayPlanJoinAmount.
        boolean isUpdate = false;
        // 按付款类型业务类型分组
        Map<String, List<Map<String, Object>>> bizTypeMap = list.stream().filter(map -> map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE) != null && "pm_purorderbill".equals(map.get(KEY_PAYBILL_MAINBILLENTITY))).collect(Collectors.groupingBy(map -> (String) map.get(KEY_PAYBILL_PAYTYPE_BIZTYPE)));
        if (DealServiceParamHelper.isNullValue(bizTypeMap)) {
            log.info("param exception paybill_paytype_biztype is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常，付款单的付款类型的“业务类型”为空。", "WbPayAmountService_5", "scmc-pm-mservice", new Object[0]));
        }
        // 回写采购订单
        PurFiServiceImpl fiService = new PurFiServiceImpl();
        // 只处理业务类型为预付款单的数据
        List<Map<String, Object>> preParamList = bizTypeMap.get(ENUM_PAYTYPE_BIZTYPE_PREPAY);
        if (!DealServiceParamHelper.isNullValue(preParamList)) {
            List<Map<String, Object>> serviceParamList = new ArrayList<>(preParamList.size());
            for (Map<String, Object> paramMap : preParamList) {
                paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_PAYBILL_MAINBILLENTITY));
                paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_PAYBILL_MAINBILLID));
                paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_PAYBILL_MAINBILLENTRYID));
                serviceParamList.add(paramMap);
            }
            if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
                // A failing result map is returned as is, so its SUCCESS and MESSAGE reach
                // doExecute unchanged.
                Map<String, Object> wbPayAmount = fiService.WbPayPlanJoinAmount(serviceParamList);
                if (Boolean.FALSE.equals(wbPayAmount.get(SUCCESS))) {
                    return wbPayAmount;
                }
                isUpdate = true;
            }
        }
        if (isUpdate) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("“付款红蓝对冲结算”反写采购订单成功。", "WbPayAmountService_14", "scmc-pm-mservice", new Object[0]));
        }
        return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("付款红蓝对冲结算反写采购订单不满足反写条件，跳过", "WbPayAmountService_15", "scmc-pm-mservice", new Object[0]));
    }

    /**
     * @description 应付冲应收、应收冲应付、应付转付、未清项结算
     */
    private Map<String, Object> batchWbByApAr(List<Map<String, Object>> list) {
        // Shared by the four settlement types the switch groups together. Unlike the other batch
        // methods, it does no entity filter or grouping, so every row goes to WbPayAmountOnly.
        boolean isUpdate = false;
        // 回写采购订单
        PurFiServiceImpl fiService = new PurFiServiceImpl();
        // Each row is passed on, including rows whose payable main bill entity is not
        // pm_purorderbill or is null.
        List<Map<String, Object>> serviceParamList = new ArrayList<>(list.size());
        for (Map<String, Object> paramMap : list) {
            paramMap.put(KEY_MAINBILLENTITY, paramMap.get(KEY_APBILL_MAINBILLENTITY));
            paramMap.put(KEY_MAINBILLID, paramMap.get(KEY_APBILL_MAINBILLID));
            paramMap.put(KEY_MAINBILLENTRYID, paramMap.get(KEY_APBILL_MAINBILLENTRYID));
            serviceParamList.add(paramMap);
        }
        // doExecute has already rejected an empty list, so this list holds at least one row when
        // reached from there.
        if (!DealServiceParamHelper.isNullValue(serviceParamList)) {
            Map<String, Object> wbPayAmount = fiService.WbPayAmountOnly(serviceParamList);
            if (Boolean.FALSE.equals(wbPayAmount.get(SUCCESS))) {
                return wbPayAmount;
            }
            isUpdate = true;
        }
        // A successful call always sets isUpdate, so the skip message below needs an empty input
        // list.
        if (isUpdate) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("应付冲应收、应收冲应付、应付转付、未清项结算等反写采购订单成功。", "WbPayAmountService_16", "scmc-pm-mservice", new Object[0]));
        }
        return DealServiceParamHelper.buildResult(Boolean.TRUE, ResManager.loadKDString("应付冲应收、应收冲应付、应付转付、未清项结算等反写采购订单不满足反写条件，跳过", "WbPayAmountService_17", "scmc-pm-mservice", new Object[0]));
    }

}
