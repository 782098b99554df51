/*
 * Writes amounts and quantities reported by callers back onto purchase order bills (entity
 * pm_purorderbill). Each of the six public methods checks the request list and keeps only rows
 * that target pm_purorderbill and carry a bill ID. It groups those rows by bill ID and passes the
 * map to a matching batch method, which takes one distributed lock per bill under the key prefix
 * wbpo# and works through the IDs in chunks of at most MAX_BILL_COUNT. The per-chunk method loads
 * only the fields it names and adds each row's value onto the stored value when the row's
 * settlement org matches the bill's entry settlement org. It saves only the bills that changed,
 * and trackLogWarnByBigDecimal then logs, without blocking the save, any result that is negative
 * or above 1.2 times its reference field.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.LockHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.mservice.api.PurFiService;
import kd.scmc.pm.mservice.helper.DealServiceParamHelper;

/**
 * 采购核算服务接口实现类。
 */
public class PurFiServiceImpl implements PurFiService {

    /**
     * 日志组件
     */
    private static final Log log = LogFactory.getLog(PurFiServiceImpl.class);
    /**
     * Separate tracking logger. It receives the per-chunk load/update summaries and the threshold
     * warnings from trackLogWarnByBigDecimal; the ordinary logger handles only entry, exit and
     * skip messages.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurFiServiceImpl.class, "pm");

    /**
     * Every zero test in this class uses compareTo against this constant rather than equals, so
     * scale is ignored: 0, 0.0 and 0.00 all count as zero.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Tolerance factor for the upper-bound warning. A reference value of 100 gives a limit of 100
     * × 1.2 = 120, so a written-back value of 121 is logged and 120 is not. BigDecimal.valueOf
     * builds the value from the double's string form, so it is exactly 1.2.
     */
    private static final BigDecimal MULTIPLE = BigDecimal.valueOf(1.2);
    /**
     * Separates the entries in the select-field list passed to BusinessDataServiceHelper.load, for
     * example "id,billno,supplier".
     */
    private static final char COMMA = ',';// 分隔符
    /**
     * Joins an entry-collection name to one of its fields, producing paths such as "billentry.seq"
     * or "purbillentry_pay.payamount".
     */
    private static final char POINT = '.';// 分隔符

    /**
     * Chunk size for the batch loops. When more than 100 distinct bill IDs arrive, they are
     * processed as separate load-and-save rounds; 250 IDs become rounds of 100, 100 and 50.
     */
    private static final int MAX_BILL_COUNT = 100;// 每次最大100张单

    /**
     * 入参KEY
     */
    private static final String KEY_MAINBILLENTITY = "mainbillentity";
    /**
     * Read as a Long by buildParamBillMap and used as the grouping key. A value of another numeric
     * type, such as Integer, makes the cast fail.
     */
    private static final String KEY_MAINBILLID = "mainbillid";
    /**
     * Depending on the method, this names either a material entry ("billentry") or a payment plan
     * row ("purbillentry_pay"). It is matched by primary key with Long.equals, so it must arrive
     * as a Long.
     */
    private static final String KEY_MAINBILLENTRYID = "mainbillentryid";
    /**
     * Compared in isWriteBack with the settlement org of a bill entry. A row whose org is missing
     * or different is logged and skipped, not rejected.
     */
    private static final String KEY_SETTLEORGID = "settleorgid";
    private static final String KEY_AMOUNT = "amount";
    /**
     * Read only by the payables quantity write-back. It is expressed in the entry's base unit and
     * converted to the entry unit there.
     */
    private static final String KEY_BASEQTY = "baseqty";
    /**
     * 返回结果
     */
    private static final String SUCCESS = "success";
    /**
     * The batch loops unbox the value stored under SUCCESS in every chunk result, so each result
     * map must carry a Boolean under that key. MESSAGE holds the text concatenated from failing
     * chunks.
     */
    private static final String MESSAGE = "message";


    /**
     * 提示
     */
    private final String ERROR_PARAM_ISNULL = ResManager.loadKDString("接口参数异常为空。", "PurFiServiceImpl_0",
            "scmc-pm-mservice");
    /**
     * Returned when the request list is not empty but no row survives buildParamBillMap, meaning
     * every row lacked a bill ID or targeted another entity.
     */
    private final String ERROR_PARAM_MAINBILLID_ISNULL = ResManager.loadKDString("接口参数异常，核心单据ID为空。", "PurFiServiceImpl_9",
            "scmc-pm-mservice");
    /**
     * Returned when none of the IDs in a chunk load from the database. IDs that are missing within
     * an otherwise non-empty load are skipped silently instead.
     */
    private final String ERROR_MAINBILLID_DATABASE_NOT_EXIST = ResManager.loadKDString("接口参数中核心单据ID在数据库中不存在。",
            "PurFiServiceImpl_2", "scmc-pm-mservice");

    /**
     * 回写采购订单分录的应付数量、应付基本数量及应付金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【核心单据分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             baseqty = •BigDecimal•对应入参KEY，入参值【基本数量】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> list) {
        // Logs the whole request list, including every amount, before any validation.
        log.info("scmc-pm-PurFiServiceImpl.WbApQtyAndAmount begin-> param: " + list);

        // An empty or null list returns a failure at once, before grouping, locking or any
        // database access.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // 按核心单据ID分组入参
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // The batch result is returned unchanged, so a caller sees either the single chunk's
        // result or the merged multi-chunk result.
        Map<String, Object> result = batchUpdateApQtyAndAmount(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbApQtyAndAmount end.");
        return result;
    }

    /**
     * 回写采购订单已付金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【核心单据分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> list) {
        // Writes back only the header paid amount; the entry ID is used just to choose which
        // entry's settlement org to compare.
        log.info("scmc-pm-PurFiServiceImpl.WbPayAmountOnly begin-> param: " + list);

        // Same guard as the other entry methods: nothing is locked or loaded for empty input.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        // Rows for entities other than pm_purorderbill are dropped here without any message. If
        // all rows are dropped, the batch method reports ERROR_PARAM_MAINBILLID_ISNULL.
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // Adds each row's amount to the header paidallamount; no entry-level field is touched.
        Map<String, Object> result = batchUpdatePayAmountOnly(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayAmountOnly end.");
        return result;
    }

    /**
     * 回写采购订单付款计划的关联付款金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【付款计划分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> list) {
        // In this operation mainbillentryid names a payment plan row, and only its linked payment
        // amount changes.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmountOnly begin-> param: " + list);

        // Rejects null or empty input before grouping.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // Delegates to the batch method that adds to purbillentry_pay.joinpayamount only.
        Map<String, Object> result = batchUpdatePayPlanJoinAmountOnly(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmountOnly end.");
        return result;
    }

    /**
     * 回写采购订单已付金额及已预付金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【核心单据分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbPreAmount(List<Map<String, Object>> list) {
        // Adds the same amount to both the header paid amount and the header prepaid amount.
        log.info("scmc-pm-PurFiServiceImpl.WbPreAmount begin-> param: " + list);

        // Rejects null or empty input before grouping.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // Delegates to the batch method for the two header totals.
        Map<String, Object> result = batchUpdatePreAmount(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPreAmount end.");
        return result;
    }

    /**
     * 回写采购订单已付金额、已预付金额及付款计划的已付金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【付款计划分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> list) {
        // Updates the header paid and prepaid totals plus the paid amount of one payment plan row,
        // all by the same amount.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanPayAmount begin-> param: " + list);

        // Rejects null or empty input before grouping.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // The header totals change only when the named payment plan row is found on the bill.
        Map<String, Object> result = batchUpdatePayPlanPayAmount(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanPayAmount end.");
        return result;
    }

    /**
     * 回写采购订单已付金额、已预付金额及付款计划的已付金额、关联付款金额
     *
     * @param list 接口入参，请求参数示例：List<Map<String,Object>[
     *             {
     *             mainbillentity = •String•对应入参KEY，入参值【 核心单据实体编码】
     *             mainbillid = •Long•对应入参KEY，入参值【 核心单据ID】
     *             mainbillentryid = •Long•对应入参KEY，入参值【付款计划分录ID】
     *             settleorgid = •Long•对应入参KEY，入参值【核心单据的结算组织ID】
     *             amount = •BigDecimal•对应入参KEY，入参值【金额】
     *             }
     *             , { • • }]
     */
    @Override
    public Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> list) {
        // Combines WbPayPlanPayAmount and WbPayPlanJoinAmountOnly: four fields grow by the same
        // amount in one save.
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmount begin-> param: " + list);

        // Rejects null or empty input before grouping.
        if (DealServiceParamHelper.isNullValue(list)) {
            log.info("param exception is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_ISNULL);
        }
        Map<Long, List<Map<String, Object>>> billIDMap = buildParamBillMap(list);

        // Delegates to the batch method that updates two header and two payment plan fields.
        Map<String, Object> result = batchUpdatePayPlanJoinAmount(billIDMap);
        log.info("scmc-pm-PurFiServiceImpl.WbPayPlanJoinAmount end.");
        return result;
    }

    /**
     * 组合入参数据，过滤掉无核心单据ID或核心单据不是采购订单的参数，按核心单据ID分组
     *
     * @param list 接口参数
     * @return Map<Long, List<Map<String,Object>>>, MapKey:核心单据ID
     */
    private Map<Long, List<Map<String, Object>>> buildParamBillMap(List<Map<String, Object>> list) {
        // The filter runs before groupingBy, so a null key never reaches the collector, which
        // would reject it. Rows with IDs 5, 5 and 7 yield {5=[row1,row2], 7=[row3]}, and each bill
        // is then loaded once for all its rows. The order of rows within a bill is kept, which
        // matters because their amounts are added one after another.
        return list.stream().filter(t -> t.get(KEY_MAINBILLID) != null && "pm_purorderbill".equals(t.get(KEY_MAINBILLENTITY)))
                .collect(Collectors.groupingBy(t -> (Long) t.get(KEY_MAINBILLID)));
    }

    /**
     * 批量回写应付数量及应付金额，单据数超过MAX_BILL_COUNT时分组处理
     *
     * @param billIDMap 核心单据ID与其接口入参列表的映射
     * @return 回写结果
     */
    private Map<String, Object> batchUpdateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            // Reached when buildParamBillMap filtered out every row.
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Field list for the single load in updateApQtyAndAmount. Every header and billentry field
        // that method reads or writes is named here, including the entry quantities and amounts
        // used as warning references. A field read later must be added to this list too.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商
        selectField.append("billentry").append(POINT);
        selectField.append("seq").append(COMMA);// 分录序号
        selectField.append("billentry").append(POINT);
        selectField.append("material").append(COMMA);// 物料
        selectField.append("billentry").append(POINT);
        selectField.append("materialmasterid").append(COMMA);// 主物料
        selectField.append("billentry").append(POINT);
        selectField.append("unit").append(COMMA);// 单位
        selectField.append("billentry").append(POINT);
        selectField.append("baseunit").append(COMMA);// 基本单位
        selectField.append("billentry").append(POINT);
        selectField.append("qty").append(COMMA);// 数量
        selectField.append("billentry").append(POINT);
        selectField.append("baseqty").append(COMMA);// 基本数量
        selectField.append("billentry").append(POINT);
        selectField.append("amountandtax").append(COMMA);// 价税合计
        selectField.append("billentry").append(POINT);
        selectField.append("payablepriceqty").append(COMMA);// 应付数量
        selectField.append("billentry").append(POINT);
        selectField.append("payablebaseqty").append(COMMA);// 应付基本数量
        selectField.append("billentry").append(POINT);
        selectField.append("payableamount").append(COMMA);// 应付金额
        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录结算组织

        // 获取唯一key
        Set<Long> ids = billIDMap.keySet();
        // Counts distinct bill IDs, not request rows; five rows against one bill count as 1.
        int size = ids.size();

        // All six batch methods build keys with the same wbpo# prefix, so write-backs of different
        // kinds on the same bill wait for each other rather than overwrite each other's loaded
        // values.
        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);// 单据锁
        }

        // Locks are created for every bill in the request before any chunk runs, and they stay
        // held until all chunks finish.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            // Acquiring the locks happens inside the try, so the finally block releases the
            // created locks even if acquisition throws.
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path: at most MAX_BILL_COUNT bills means one load and one save, and that result
            // is returned directly.
            if (size <= MAX_BILL_COUNT) {
                return updateApQtyAndAmount(billIDMap, selectField, ids);
            }

            // The merged result starts as success and is changed by the chunk results below.
            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            // A copy of the key set, so that removing from it does not alter billIDMap, which the
            // per-chunk method still uses to look up rows.
            List<Long> idList = new ArrayList<>(ids);
            // Each pass of this loop builds one chunk from the front of idList, until the list is
            // empty.
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    // next is a Long, so remove(Object) is chosen and the value itself is removed.
                    // An int index here would call remove(int) and remove a different element.
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                // subIds is non-empty whenever idList was non-empty at the top of the pass.
                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updateApQtyAndAmount(billIDMap, selectField, subIds);
                    // A null chunk result is skipped and leaves the merged success flag and
                    // message as they were.
                    if (subResult == null) {
                        continue;
                    }

                    // A failing chunk appends its message and sets success to false. Because the
                    // else-if below then never fires, later successful chunks cannot restore
                    // success or overwrite the message. For chunks that succeed, fail and succeed,
                    // the result is false with only the second chunk's message. Chunks saved
                    // before a failure stay saved.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        // While every chunk so far has succeeded, each success copies its keys
                        // over the merged map, so the message of the last successful chunk is
                        // kept.
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Runs on every exit path, including a return from the fast path.
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Loads one chunk of bills with their material entries and, for each matching row, adds amount
     * to payableamount and baseqty to payablebaseqty/payablepriceqty of the entry named by
     * mainbillentryid. It then saves the bills that changed through savePurOrderbill.
     */
    private Map<String, Object> updateApQtyAndAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                     StringBuilder selectField, Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};
        // The filter is by ID only; the entity is fixed to pm_purorderbill, matching the filter in
        // buildParamBillMap.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);
        // Only a fully empty load fails. Loading 3 of 5 requested IDs proceeds with the 3 and does
        // not mention the other 2.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        // Used only to size the log and update lists.
        int length = bills.length;

        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        // Collects id and billno of the bills that changed; saved together with loadBillDatas as
        // one tracking-log line.
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        // Holds the bills that actually changed; only these are passed to savePurOrderbill.
        List<DynamicObject> updateList = new ArrayList<>(length);
        for (DynamicObject bill : bills) {
            // The bill's primary key is cast to Long so that it matches the Long keys of
            // billIDMap.
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            // Every loaded bill is recorded here, even one that ends up unchanged, so the log
            // shows loaded and updated bills separately.
            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            // Looks up the full row list for this bill from the shared billIDMap; chunking splits
            // bills, never the rows of one bill.
            List<Map<String, Object>> paramList = billIDMap.get(id);
            // A loaded bill with no rows is skipped; this can only happen if the grouped list is
            // empty.
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            // Set by any row of this bill that changes a field, so several rows for one bill lead
            // to one save of that bill.
            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {
                // Null entries inside a row list are skipped rather than failing the whole
                // request.
                if (DealServiceParamHelper.isNullValue(paramMap)) {
                    continue;
                }

                // The payables write-back needs the material entry ID; a row without it is logged
                // and skipped.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                    log.info("param validation failer, not update: mainbillentryid is null");
                    continue;
                }

                // The entry ID must arrive as a Long, both for this cast and for the equals test
                // against the entry's primary key.
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                // 数量为null时取0
                BigDecimal baseQty = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_BASEQTY));
                // 金额为null时取0
                BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                // A row is skipped only when both values are zero. Either one being non-zero is
                // enough to continue, and each is applied separately below.
                if (ZERO.compareTo(baseQty) == 0 && ZERO.compareTo(amount) == 0) {
                    log.info("param validation failer, not update: baseqty and amount is 0");
                    continue;
                }

                // The entries are walked linearly to find the one whose primary key equals the
                // row's entry ID; a row whose ID matches no entry changes nothing.
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entrys) {
                    Long entryID = (Long) entry.getPkValue();
                    // Entries whose primary key is null are skipped.
                    if (entryID == null || !entryID.equals(mainBillEntryID)) {
                        continue;
                    }

                    // The settlement org is checked against this specific entry, because the entry
                    // ID is passed in. On a mismatch the loop stops, so the row changes nothing
                    // and no warnings are logged for it.
                    if (!isWriteBack(paramMap, bill, mainBillEntryID)) {
                        log.info("isWriteBack validation is failer,not update:" + paramMap);
                        break;
                    }

                    // The amount is added even when negative, which reduces the stored value: 500
                    // plus -200 gives 300. A null stored value is treated as 0.
                    if (ZERO.compareTo(amount) != 0) {
                        // 反写金额不为0时，在原应付金额上累加
                        BigDecimal oldPayableAmount = DealServiceParamHelper
                                .getNotNullBigDecimal(entry.get("payableamount"));
                        // The amount is written only to this entry; no header total changes in
                        // this operation.
                        entry.set("payableamount", oldPayableAmount.add(amount));
                        isUpdate = true;
                    }

                    // 单据应付数量、应付基本单位数量的回写
                    if (ZERO.compareTo(baseQty) != 0) {
                        // Null stored quantities count as 0, which matters for the branch choice
                        // below.
                        BigDecimal oldPayableQty = DealServiceParamHelper
                                .getNotNullBigDecimal(entry.get("payablepriceqty"));
                        BigDecimal oldPayableBaseQty = DealServiceParamHelper
                                .getNotNullBigDecimal(entry.get("payablebaseqty"));

                        // The master material ID comes from materialmasterid when it is loaded as
                        // an object, otherwise from material.masterid. If neither holds an object,
                        // the quantity is left unchanged while any amount change above still
                        // stands.
                        Long materialID = null;
                        // instanceof is false for null, so a missing reference falls through to
                        // the next source without raising an exception.
                        if (entry.get("materialmasterid") instanceof DynamicObject) {
                            materialID = (Long) entry.getDynamicObject("materialmasterid")
                                    .getPkValue();
                        } else if (entry.get("material") instanceof DynamicObject
                                && entry.getDynamicObject("material")
                                .get("masterid") instanceof DynamicObject) {
                            materialID = (Long) entry.getDynamicObject("material")
                                    .getDynamicObject("masterid").getPkValue();
                        }
                        // Both units must be present for the conversion. Without them the quantity
                        // is left unchanged and this step does not mark the bill as updated.
                        DynamicObject unit = entry.getDynamicObject("unit");
                        DynamicObject baseUnit = entry.getDynamicObject("baseunit");

                        // All three conversion inputs are required; if any is missing, the
                        // quantity write-back is skipped without a log line.
                        if (materialID != null && unit != null && baseUnit != null) {
                            // 原应付基本数量为0且原应付数量不为0时，应付数量累加反写基本数量换算后的数量
                            if (ZERO.compareTo(oldPayableBaseQty) == 0 && ZERO.compareTo(oldPayableQty) != 0) {
                                // Used when the stored base quantity is 0 but the stored quantity
                                // is not. Only the incoming base quantity is converted and added
                                // to payablepriceqty, and payablebaseqty stays at 0. With a stored
                                // quantity of 10 and an incoming base quantity of 6 that converts
                                // to 3, payablepriceqty becomes 13.
                                BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, baseQty, unit);
                                entry.set("payablepriceqty", oldPayableQty.add(qty));
                            }
                            // 否则应付基本数量累加反写基本数量，应付数量按新的应付基本数量换算
                            else {

                                // The running base quantity is the sum of the stored and incoming
                                // values: 4 plus 6 gives 10.
                                BigDecimal newPayableBaseQty = oldPayableBaseQty.add(baseQty);
                                // The entry-unit quantity is recomputed from the new total rather
                                // than incremented, so any earlier payablepriceqty is replaced by
                                // the conversion of 10.
                                BigDecimal newPayableQty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit,
                                        newPayableBaseQty, unit);

                                // Both quantity fields are set together, so they remain one
                                // conversion apart after this branch.
                                entry.set("payablebaseqty", newPayableBaseQty);
                                entry.set("payablepriceqty", newPayableQty);
                            }
                            // Marks the bill for saving whenever the conversion inputs were
                            // present, whichever branch ran.
                            isUpdate = true;
                        }
                    }

                    /*
                     * 采购订单.应付数量 <= 采购订单.数量
                     */
                    trackLogWarnByBigDecimal(bill, entry, "payablepriceqty",
                            ResManager.loadKDString("物料明细.应付数量", "PurFiServiceImpl_3", "scmc-pm-mservice"),
                            "qty",
                            ResManager.loadKDString("物料明细.数量", "PurFiServiceImpl_4", "scmc-pm-mservice"));

                    /*
                     * 采购订单.应付基本数量 <= 采购订单.基本数量
                     */
                    trackLogWarnByBigDecimal(bill, entry, "payablebaseqty",
                            ResManager.loadKDString("物料明细.应付基本数量", "PurFiServiceImpl_29", "scmc-pm-mservice"),
                            "baseqty",
                            ResManager.loadKDString("物料明细.基本数量", "PurFiServiceImpl_30", "scmc-pm-mservice"));

                    /*
                     * 采购订单.应付金额 <= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, entry, "payableamount",
                            ResManager.loadKDString("物料明细.应付金额", "PurFiServiceImpl_5", "scmc-pm-mservice"),
                            "amountandtax",
                            ResManager.loadKDString("物料明细.价税合计", "PurFiServiceImpl_6", "scmc-pm-mservice"));
                    // Only one entry can match the ID, so the search ends after the checks. The
                    // three warnings above run on the matched entry even if only one of amount and
                    // quantity changed.
                    break;
                }
            }

            // Bills untouched by all their rows are neither saved nor listed as updated.
            if (isUpdate) {
                updateList.add(bill);
                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }
        // One tracking line per chunk, comparing the IDs and numbers of loaded bills with those of
        // updated bills.
        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // Saves the whole chunk in one call. An empty update list still returns success, with a
        // "conditions not met" message.
        return savePurOrderbill(updateList);
    }

    /**
     * Batch driver for the header paid-amount write-back: checks the map, builds the field list,
     * locks every bill and splits the work into chunks as batchUpdateApQtyAndAmount does.
     */
    private Map<String, Object> batchUpdatePayAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Header amounts plus billentry.entrysettleorg. The entry org is loaded only so that
        // isWriteBack can compare it; no entry field is written.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商
        selectField.append("totalallamount").append(COMMA);// 价税合计
        selectField.append("paidallamount").append(COMMA);// 已付金额
        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录-结算组织

        // 获取唯一key
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();

        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);// 单据锁
        }

        // Uses the same wbpo# keys as the other write-backs on the same bills.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path for at most MAX_BILL_COUNT bills.
            if (size <= MAX_BILL_COUNT) {
                return updatePayAmountOnly(billIDMap, selectField, ids);
            }

            // Merged result for multiple chunks. The first failure fixes success at false and
            // keeps its message, as in batchUpdateApQtyAndAmount.
            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            List<Long> idList = new ArrayList<>(ids);
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                // Fills the chunk from the front of idList; remove receives a Long and so removes
                // by value.
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updatePayAmountOnly(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }
                    // A failed chunk makes the whole call report failure, but chunks that were
                    // already saved are not undone.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Releases every lock taken for this request.
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * For each row, adds its amount to the header paidallamount when the settlement org matches,
     * then logs a warning if the total is negative or above 1.2 times totalallamount.
     */
    private Map<String, Object> updatePayAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap,
                                                    StringBuilder selectField, Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);
        // Fails only when none of the chunk's IDs load.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        int length = bills.length;

        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        // Holds the bills that changed and are saved in one update at the end.
        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            // Retrieves all rows for this bill, so several payments against one order accumulate
            // in memory before the single save.
            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {
                // A missing amount becomes 0 and the row is skipped; there is no separate check
                // for a missing entry ID in this operation.
                BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                if (ZERO.compareTo(amount) == 0) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }
                // May be null here. In that case getEntrySettleOrgID uses the first non-null
                // material entry's org for the comparison.
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                if (isWriteBack(paramMap, bill, mainBillEntryID)) {
                    BigDecimal oldPaidAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidallamount"));

                    // Rows are applied one after another to the same bill object: rows of 100 and
                    // 50 raise paidallamount by 150 in one save.
                    bill.set("paidallamount", oldPaidAllAmount.add(amount));
                    isUpdate = true;

                    /*
                     * 采购订单.已付金额 <= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidallamount",
                            ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));
                } else {
                    // A mismatched or missing settlement org skips only this row; other rows of
                    // the same bill are still applied.
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                }
            }

            // Adds the bill to the save list and to the logged list of updated bills.
            if (isUpdate) {
                updateList.add(bill);

                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }
        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // Writes all changed bills of this chunk in one SaveServiceHelper.update call.
        return savePurOrderbill(updateList);
    }

    /**
     * Batch driver for the payment plan linked-amount write-back; locking and chunking follow
     * batchUpdateApQtyAndAmount.
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Payment plan seq, payamount and joinpayamount, plus billentry.entrysettleorg for the org
        // check. Header totals are not loaded because this operation does not change them.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商
        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("seq").append(COMMA);// 分录序号
        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("payamount").append(COMMA);// 付款金额
        selectField.append("purbillentry_pay").append(POINT);
        selectField.append("joinpayamount").append(COMMA);// 关联付款金额
        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录结算组织

        // 获取唯一key
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();

        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);
        }

        // Locks every bill in the request before the first chunk runs.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path for at most MAX_BILL_COUNT bills.
            if (size <= MAX_BILL_COUNT) {
                return updatePayPlanJoinAmountOnly(billIDMap, selectField, ids);
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            List<Long> idList = new ArrayList<>(ids);
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                // Moves up to MAX_BILL_COUNT IDs into the next chunk.
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updatePayPlanJoinAmountOnly(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }
                    // Keeps the first failing chunk's message and reports failure for the whole
                    // call.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Unlocks in every case.
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Adds each row's amount to joinpayamount of the payment plan row named by mainbillentryid,
     * then warns when the result is negative or above 1.2 times payamount.
     */
    private Map<String, Object> updatePayPlanJoinAmountOnly(Map<Long, List<Map<String, Object>>> billIDMap,
                                                            StringBuilder selectField, Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);
        // Fails only when nothing in the chunk loads.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        int length = bills.length;

        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {

                // Here the entry ID is a payment plan row ID and is required.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                    log.info("param validation failer, not update: mainbillentryid is null");
                    continue;
                }
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);

                // Unlike the other operations, the amount is not turned into 0 when missing; a
                // missing amount is checked for directly and the row is skipped.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_AMOUNT))) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }
                // A direct cast, so the amount must arrive as a BigDecimal.
                BigDecimal amount = (BigDecimal) paramMap.get(KEY_AMOUNT);

                // null is passed because the row ID belongs to the payment plan, not to billentry.
                // The first non-null material entry's settlement org is therefore compared.
                if (!isWriteBack(paramMap, bill, null)) {
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                    continue;
                }

                DynamicObjectCollection payEntrys = bill
                        .getDynamicObjectCollection("purbillentry_pay");
                // Finds the payment plan row by primary key; a row ID that matches no plan row
                // changes nothing.
                for (DynamicObject payEntry : payEntrys) {
                    if (!mainBillEntryID.equals(payEntry.getPkValue())) {
                        continue;
                    }
                    BigDecimal oldJoinPaidAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(payEntry.get("joinpayamount"));
                    // A null stored value counts as 0, so the first linked payment of 80 sets
                    // joinpayamount to 80.
                    payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                    isUpdate = true;

                    /*
                     * 采购订单.付款计划.关联付款金额 <= 采购订单.付款计划.付款金额.
                     */
                    trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                            ResManager.loadKDString("付款计划.关联付款金额", "PurFiServiceImpl_10", "scmc-pm-mservice"), "payamount",
                            ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice"));
                    // Only one plan row can match, so the search stops.
                    break;
                }
            }
            // Bills with at least one applied row go to the save list.
            if (isUpdate) {
                updateList.add(bill);

                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }
        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // Saves this chunk's changed bills together.
        return savePurOrderbill(updateList);
    }

    /**
     * Batch driver for the paid and prepaid header totals, with the same locking and chunking as
     * the other batch methods.
     */
    private Map<String, Object> batchUpdatePreAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Loads the two header totals that are written and totalallamount, the warning reference.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商

        selectField.append("totalallamount").append(COMMA);// 价税合计
        selectField.append("paidallamount").append(COMMA);// 已付金额
        selectField.append("paidpreallamount").append(COMMA);// 已预付金额

        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录结算组织

        // 获取唯一key
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();

        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);// 单据锁
        }

        // Same wbpo# keys as the other write-backs.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path for at most MAX_BILL_COUNT bills.
            if (size <= MAX_BILL_COUNT) {
                return updatePreAmount(billIDMap, selectField, ids);
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            List<Long> idList = new ArrayList<>(ids);
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                // Builds the next chunk of at most MAX_BILL_COUNT IDs.
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updatePreAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    // The first failure decides the message and the false flag for the whole call.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Releases every lock created above.
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * For each row with a non-zero amount and a matching settlement org, adds the same amount to
     * paidallamount and paidpreallamount on the header.
     */
    private Map<String, Object> updatePreAmount(Map<Long, List<Map<String, Object>>> billIDMap, StringBuilder selectField,
                                                Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};

        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);
        // Fails only when none of the chunk's IDs load.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        int length = bills.length;

        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            // All rows of this bill are applied before it is considered for saving.
            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {
                // A missing amount is treated as 0 and skipped like an explicit 0.
                BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                if (ZERO.compareTo(amount) == 0) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }

                // May be null, in which case the first non-null material entry's org is compared.
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);
                if (isWriteBack(paramMap, bill, mainBillEntryID)) {
                    BigDecimal oldPaidAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidallamount"));
                    BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidpreallamount"));
                    // Both totals grow by the same amount: paid 300 and prepaid 100 plus 50 become
                    // 350 and 150.
                    bill.set("paidallamount", oldPaidAllAmount.add(amount));
                    bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));

                    // Each total is then checked against totalallamount on its own.
                    isUpdate = true;

                    /*
                     * 采购订单.已付金额<= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidallamount",
                            ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));

                    /*
                     * 采购订单.已预付金额<= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                            ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));
                } else {
                    // Only this row is skipped on a settlement org mismatch.
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                }
            }
            // Adds the changed bill to the save and log lists.
            if (isUpdate) {
                updateList.add(bill);

                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }
        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // One save call for the chunk.
        return savePurOrderbill(updateList);
    }

    /**
     * Batch driver for the combined header and payment plan paid-amount write-back.
     */
    private Map<String, Object> batchUpdatePayPlanPayAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Loads the header totals plus the payment plan seq, payamount and paidamount, which are
        // written or used as references, and billentry.entrysettleorg for the org check.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商

        selectField.append("totalallamount").append(COMMA);// 价税合计
        selectField.append("paidallamount").append(COMMA);// 已付金额
        selectField.append("paidpreallamount").append(COMMA);// 已预付金额

        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("seq").append(COMMA);// 分录序号

        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("payamount").append(COMMA);// 付款金额
        selectField.append("purbillentry_pay").append(POINT);
        selectField.append("paidamount").append(COMMA);// 已付金额

        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录结算组织

        // 获取唯一key
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();

        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {
            keys.add("wbpo#" + id);// 单据锁
        }

        // Locks every bill in the request for the whole run.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path for at most MAX_BILL_COUNT bills.
            if (size <= MAX_BILL_COUNT) {
                return updatePayPlanPayAmount(billIDMap, selectField, ids);
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            List<Long> idList = new ArrayList<>(ids);
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                // Fills the next chunk from the front of the ID list.
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updatePayPlanPayAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }

                    // A failed chunk fixes the merged result at failure with that chunk's message.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Unlocks in every case.
            LockHelper.unDLocks(dLocks);
        }
    }

    /**
     * Adds each row's amount to the header paid and prepaid totals and to paidamount of the
     * payment plan row it names, then logs a threshold warning for each of the three fields.
     */
    private Map<String, Object> updatePayPlanPayAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                       StringBuilder selectField, Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};

        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);
        // Fails only when nothing in the chunk loads.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        int length = bills.length;

        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {

                // The payment plan row ID is required.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                    log.info("param validation failer, not update: mainbillentryid is null");
                    continue;
                }
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);

                // A missing amount becomes 0 and is skipped by the next check.
                BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                if (ZERO.compareTo(amount) == 0) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }

                // The org is taken from the first non-null material entry, because the row ID
                // belongs to the payment plan.
                if (!isWriteBack(paramMap, bill, null)) {
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                    continue;
                }

                DynamicObjectCollection payEntrys = bill
                        .getDynamicObjectCollection("purbillentry_pay");
                // Everything below runs only for the matching plan row. If no row matches, the
                // header totals are not changed either.
                for (DynamicObject payEntry : payEntrys) {
                    if (!mainBillEntryID.equals(payEntry.getPkValue())) {
                        continue;
                    }
                    // All three stored values are read before any is set, and nulls count as 0.
                    BigDecimal oldPaidAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidallamount"));
                    BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidpreallamount"));
                    BigDecimal oldPaidAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(payEntry.get("paidamount"));

                    // Header paid total, header prepaid total and plan-row paid amount each grow
                    // by the same amount.
                    bill.set("paidallamount", oldPaidAllAmount.add(amount));
                    bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                    payEntry.set("paidamount", oldPaidAmount.add(amount));
                    // One applied row is enough for the bill to be saved.
                    isUpdate = true;

                    /*
                     * 采购订单.已付金额 <= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidallamount",
                            ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));
                    /*
                     * 采购订单.已预付金额 <= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                            ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));
                    /*
                     * 采购订单.付款计划.已付金额 <= 采购订单.付款计划.付款金额.
                     */
                    trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                            ResManager.loadKDString("付款计划.已付金额", "PurFiServiceImpl_13", "scmc-pm-mservice"),
                            "payamount",
                            ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice"));
                    // Only one plan row can match.
                    break;
                }
            }
            // Collects the changed bill for the chunk's save.
            if (isUpdate) {
                updateList.add(bill);

                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }

        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // Saves the chunk's changed bills in one call.
        return savePurOrderbill(updateList);
    }

    /**
     * Batch driver for the write-back that updates two header and two payment plan fields per row.
     */
    private Map<String, Object> batchUpdatePayPlanJoinAmount(Map<Long, List<Map<String, Object>>> billIDMap) {
        // 核心单据ID
        if (DealServiceParamHelper.isNullValue(billIDMap)) {
            log.info("param exception mainbillid(pm_purorderbill) is null");
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_PARAM_MAINBILLID_ISNULL);
        }

        // Loads every field that updatePayPlanJoinAmount writes or compares, including the payment
        // plan joinpayamount.
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(COMMA);// ID
        selectField.append("billno").append(COMMA);// 单据编号
        selectField.append("supplier").append(COMMA);// 供应商

        selectField.append("totalallamount").append(COMMA);// 价税合计
        selectField.append("paidallamount").append(COMMA);// 已付金额
        selectField.append("paidpreallamount").append(COMMA);// 已预付金额

        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("seq").append(COMMA);// 分录序号

        selectField.append("purbillentry_pay").append(POINT);// 付款计划
        selectField.append("payamount").append(COMMA);// 付款金额
        selectField.append("purbillentry_pay").append(POINT);
        selectField.append("paidamount").append(COMMA);// 已付金额
        selectField.append("purbillentry_pay").append(POINT);
        selectField.append("joinpayamount").append(COMMA);// 关联付款金额

        selectField.append("billentry").append(POINT);
        selectField.append("entrysettleorg");// 分录结算组织

        // Keys of the grouped map; there is one lock per distinct bill.
        Set<Long> ids = billIDMap.keySet();
        int size = ids.size();

        Set<String> keys = new HashSet<>(size);
        for (Long id : ids) {

            // Uses the same lock prefix as the other five batch methods.
            keys.add("wbpo#" + id);// 单据锁
        }

        // Locks are created before the try, and the release in finally covers them.
        List<DLock> dLocks = LockHelper.createDLocks(keys, true);
        try {
            LockHelper.tryDLocks(dLocks, 60000L);

            // Fast path for at most MAX_BILL_COUNT bills.
            if (size <= MAX_BILL_COUNT) {
                return updatePayPlanJoinAmount(billIDMap, selectField, ids);
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Boolean.TRUE);
            StringBuilder msg = new StringBuilder();
            List<Long> idList = new ArrayList<>(ids);
            while (!idList.isEmpty()) {
                // 100个单据一组下发
                Set<Long> subIds = new HashSet<>(MAX_BILL_COUNT);
                // Builds the next chunk of at most MAX_BILL_COUNT IDs.
                while (!idList.isEmpty() && subIds.size() < MAX_BILL_COUNT) {
                    Long next = idList.get(0);
                    subIds.add(next);
                    idList.remove(next);
                }

                if (!DealServiceParamHelper.isNullValue(subIds)) {
                    Map<String, Object> subResult = updatePayPlanJoinAmount(billIDMap, selectField, subIds);
                    if (subResult == null) {
                        continue;
                    }
                    // Reports failure for the whole call once any chunk fails.
                    if (!(boolean) subResult.get(SUCCESS)) {
                        msg.append(subResult.get(MESSAGE));
                        result.put(SUCCESS, Boolean.FALSE);
                        result.put(MESSAGE, msg.toString());
                    } else if ((boolean) result.get(SUCCESS)) {
                        result.putAll(subResult);
                    }
                }
            }
            return result;
        } finally {
            // Releases every lock taken for this request.
            LockHelper.unDLocks(dLocks);
        }

    }

    /**
     * Applies one row's amount to four fields at once: the header paid and prepaid totals, and the
     * paidamount and joinpayamount of the named payment plan row.
     */
    private Map<String, Object> updatePayPlanJoinAmount(Map<Long, List<Map<String, Object>>> billIDMap,
                                                        StringBuilder selectField, Set<Long> ids) {
        // 查询db
        QFilter q = new QFilter("id", "in", ids);// ID
        QFilter[] qFilters = {q};

        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_purorderbill",
                selectField.toString(), qFilters);

        // Fails only when none of the chunk's IDs load.
        if (bills == null || bills.length == 0) {
            log.info("mainbillid(pm_purorderbill) no exist in database :" + ids);
            return DealServiceParamHelper.buildResult(Boolean.FALSE, ERROR_MAINBILLID_DATABASE_NOT_EXIST);
        }
        int length = bills.length;
        // 日志组装
        List<Map<String, Object>> loadBillDatas = new ArrayList<>(length);
        List<Map<String, Object>> updateBillDatas = new ArrayList<>(length);

        List<DynamicObject> updateList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long id = (Long) bill.getPkValue();
            String billNo = bill.getString("billno");

            Map<String, Object> loadBillData = new HashMap<>(4);
            loadBillData.put("id", id);
            loadBillData.put("billno", billNo);
            loadBillDatas.add(loadBillData);

            List<Map<String, Object>> paramList = billIDMap.get(id);
            if (DealServiceParamHelper.isNullValue(paramList)) {
                continue;
            }

            boolean isUpdate = false;
            for (Map<String, Object> paramMap : paramList) {
                // The payment plan row ID is required.
                if (DealServiceParamHelper.isNullValue(paramMap.get(KEY_MAINBILLENTRYID))) {
                    log.info("param validation failer, not update: mainbillentryid is null");
                    continue;
                }
                Long mainBillEntryID = (Long) paramMap.get(KEY_MAINBILLENTRYID);

                // A missing amount is treated as 0 and skipped.
                BigDecimal amount = DealServiceParamHelper.getNotNullBigDecimal(paramMap.get(KEY_AMOUNT));
                if (ZERO.compareTo(amount) == 0) {
                    log.info("param validation failer, not update: amount is null or 0");
                    continue;
                }

                // The first non-null material entry's settlement org is compared, because the row
                // ID refers to the payment plan.
                if (!isWriteBack(paramMap, bill, null)) {
                    log.info("isWriteBack validation is failer,not update:" + paramMap);
                    continue;
                }

                DynamicObjectCollection payEntrys = bill
                        .getDynamicObjectCollection("purbillentry_pay");
                // The header totals change only if a plan row with this ID exists.
                for (DynamicObject payEntry : payEntrys) {
                    if (!mainBillEntryID.equals(payEntry.getPkValue())) {
                        continue;
                    }
                    // Every stored value is read before any write, and a null counts as 0.
                    BigDecimal oldPaidAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidallamount"));
                    BigDecimal oldPaidPreAllAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(bill.get("paidpreallamount"));
                    BigDecimal oldPaidAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(payEntry.get("paidamount"));
                    BigDecimal oldJoinPaidAmount = DealServiceParamHelper
                            .getNotNullBigDecimal(payEntry.get("joinpayamount"));

                    // All four fields grow by the same amount: with an amount of 40, paid 200,
                    // prepaid 60, plan paid 100 and plan linked 100 become 240, 100, 140 and 140.
                    bill.set("paidallamount", oldPaidAllAmount.add(amount));
                    bill.set("paidpreallamount", oldPaidPreAllAmount.add(amount));
                    payEntry.set("paidamount", oldPaidAmount.add(amount));
                    payEntry.set("joinpayamount", oldJoinPaidAmount.add(amount));
                    isUpdate = true;

                    /*
                     * 采购订单.已付金额<= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidallamount",
                            ResManager.loadKDString("已付金额", "PurFiServiceImpl_7", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));
                    /*
                     * 采购订单.已预付金额<= 采购订单.价税合计
                     */
                    trackLogWarnByBigDecimal(bill, null, "paidpreallamount",
                            ResManager.loadKDString("已预付金额", "PurFiServiceImpl_12", "scmc-pm-mservice"),
                            "totalallamount",
                            ResManager.loadKDString("价税合计", "PurFiServiceImpl_8", "scmc-pm-mservice"));

                    /*
                     * 采购订单.付款计划.已付金额 <= 采购订单.付款计划.付款金额.
                     */
                    trackLogWarnByBigDecimal(bill, payEntry, "paidamount",
                            ResManager.loadKDString("付款计划.已付金额", "PurFiServiceImpl_13", "scmc-pm-mservice"),
                            "payamount",
                            ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice"));

                    /*
                     * 采购订单.付款计划.关联付款金额 <= 采购订单.付款计划.付款金额.
                     */
                    trackLogWarnByBigDecimal(bill, payEntry, "joinpayamount",
                            ResManager.loadKDString("付款计划.关联付款金额", "PurFiServiceImpl_10", "scmc-pm-mservice"), "payamount",
                            ResManager.loadKDString("付款计划.付款金额", "PurFiServiceImpl_14", "scmc-pm-mservice"));
                    // Only one plan row can match.
                    break;
                }

            }
            // Adds the changed bill to the save and log lists.
            if (isUpdate) {
                updateList.add(bill);

                Map<String, Object> updateBillData = new HashMap<>(4);
                updateBillData.put("id", id);
                updateBillData.put("billno", billNo);
                updateBillDatas.add(updateBillData);
            }
        }

        trackLog.info("pm_purorderbill(load) -> "
                + DealServiceParamHelper.serialization(loadBillDatas) + ";(update) -> "
                + DealServiceParamHelper.serialization(updateBillDatas));
        // Saves this chunk's bills in one call.
        return savePurOrderbill(updateList);
    }

    /**
     * Single save point for all six write-backs. It returns success both when bills were saved and
     * when there was nothing to save; the two cases differ only in the message.
     */
    private Map<String, Object> savePurOrderbill(List<DynamicObject> updateList) {
        // A chunk where every row was filtered out still reports success, so the batch merge does
        // not count it as a failure.
        if (DealServiceParamHelper.isNullValue(updateList)) {
            return DealServiceParamHelper.buildResult(Boolean.TRUE,
                    ResManager.loadKDString("不满足反写采购订单条件。", "PurFiServiceImpl_15", "scmc-pm-mservice"));
        }

        // All changed bills of the chunk are written in one call, after the full in-memory
        // accumulation.
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        log.info("pm_purorderbill update success");

        return DealServiceParamHelper.buildResult(Boolean.TRUE,
                ResManager.loadKDString("反写采购订单成功。", "PurFiServiceImpl_16", "scmc-pm-mservice"));
    }

    // 判断入参的结算组织与分录结算组织一致
    private boolean isWriteBack(Map<String, Object> paramMap, DynamicObject bill, Long mainBillEntryID) {
        // Cast directly, so settleorgid must be a Long or absent.
        Long settleOrgID = (Long) paramMap.get(KEY_SETTLEORGID);
        // Comes from the entry whose primary key equals mainBillEntryID, or from the first
        // non-null entry when that ID is null.
        Long entrySettleOrgIDValue = getEntrySettleOrgID(bill, mainBillEntryID);

        // Returns true only when both IDs are present and equal; a missing org on either side
        // means the row is not written back.
        if (entrySettleOrgIDValue != null && settleOrgID != null && settleOrgID.equals(entrySettleOrgIDValue)) {
            return true;
        }

        return false;
    }

    // 获取分录结算组织，分录ID为空时取首个分录
    private Long getEntrySettleOrgID(DynamicObject bill, Long mainBillEntryID) {
        // Searches billentry, the material entries, even when the caller's row ID belongs to the
        // payment plan; such callers pass null.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Long settleOrgID = null;
        // Stops at the first qualifying entry. An entry ID that matches no entry leaves the result
        // null, and isWriteBack then rejects the row.
        for (DynamicObject entry : entrys) {
            if (entry != null && (mainBillEntryID == null || mainBillEntryID.equals(entry.getPkValue()))) {
                // An entry whose settlement org is not loaded as an object gives null here instead
                // of failing.
                settleOrgID = entry.get("entrysettleorg") instanceof DynamicObject
                        ? (Long) entry.getDynamicObject("entrysettleorg").getPkValue()
                        : null;
                break;
            }
        }
        return settleOrgID;
    }

    /**
     * 记录日志，反写后的字段值小于零或大于单据字段值的1.2倍时发生警告
     *
     * @param bill 单据
     * @param entry 分录，为空时取单据头字段
     * @param wbBigDecimal 反写的字段
     * @param wbFieldName 反写字段名称
     * @param bigDecimal 比较的单据字段
     * @param fieldName 比较的单据字段名称
     */
    private void trackLogWarnByBigDecimal(DynamicObject bill, DynamicObject entry, String wbBigDecimal,
                                          String wbFieldName, String bigDecimal, String fieldName) {
        // Message buffer; it is filled only when one of the two warning conditions holds.
        StringBuilder result = new StringBuilder();
        // Nothing is checked without a bill or when either field key is blank.
        if (bill == null || StringUtils.isBlank(wbBigDecimal) || StringUtils.isBlank(bigDecimal)) {
            return;
        }

        // With an entry, both the written field and the reference are read from that entry, and
        // the message includes the entry's seq and ID. Without one, both come from the header.
        if (entry != null) {
            // Null values count as 0. A missing reference therefore gives a limit of 0 × 1.2 = 0,
            // and any positive result triggers the upper-bound warning.
            BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(wbBigDecimal));
            BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(entry.get(bigDecimal));
            // The negative check takes precedence, so at most one warning is written per call. A
            // value of -5 reports "less than zero" whatever the reference is.
            if (wbBigDecimalV.compareTo(ZERO) < 0) {
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice")).append('\n')
                        .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice")).append("【 ")
                        .append(wbFieldName).append("】")
                        .append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice"))
                        .append(wbBigDecimalV).append("，")
                        .append(ResManager.loadKDString("小于零。 ", "PurFiServiceImpl_20", "scmc-pm-mservice"))
                        .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）-> ",
                                "PurFiServiceImpl_21", "scmc-pm-mservice"))
                        .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice"))
                        .append(bill.getString("billno")).append("，")
                        .append(ResManager.loadKDString("分录序号：", "PurFiServiceImpl_23", "scmc-pm-mservice"))
                        .append(entry.getInt("seq")).append("，")
                        .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice"))
                        .append(bill.getPkValue()).append("，")
                        .append(ResManager.loadKDString("分录ID：", "PurFiServiceImpl_25", "scmc-pm-mservice"))
                        .append(entry.getPkValue());
                // The warning only goes to the tracking log; the entry keeps the new value and is
                // still saved.
                trackLog.warn(result.toString());
            } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                // Reached when the value exceeds 1.2 times the reference: payableamount 1210
                // against amountandtax 1000 (limit 1200) is reported.
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice")).append('\n')
                        .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice")).append("【 ")
                        .append(wbFieldName).append("】")
                        .append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice"))
                        .append(wbBigDecimalV).append("，")
                        .append(ResManager.loadKDString("大于单据字段", "PurFiServiceImpl_26", "scmc-pm-mservice")).append("【 ")
                        .append(fieldName).append("】")
                        .append(ResManager.loadKDString("字段值为：", "PurFiServiceImpl_27", "scmc-pm-mservice"))
                        .append(bigDecimalV).append("。")
                        .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）",
                                "PurFiServiceImpl_31", "scmc-pm-mservice"))
                        .append("-> ").append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice"))
                        .append(bill.getString("billno")).append("，")
                        .append(ResManager.loadKDString("分录序号：", "PurFiServiceImpl_23", "scmc-pm-mservice"))
                        .append(entry.getInt("seq")).append("，")
                        .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice"))
                        .append(bill.getPkValue()).append("，")
                        .append(ResManager.loadKDString("分录ID：", "PurFiServiceImpl_25", "scmc-pm-mservice"))
                        .append(entry.getPkValue());

                // Logs the upper-bound warning; nothing is changed or rejected.
                trackLog.warn(result.toString());
            }
        } else {
            // Header-level path, used for totals such as paidallamount against totalallamount.
            // Null values count as 0 here as well.
            BigDecimal wbBigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(wbBigDecimal));
            BigDecimal bigDecimalV = DealServiceParamHelper.getNotNullBigDecimal(bill.get(bigDecimal));
            // A negative header total is reported first and excludes the upper-bound check.
            if (wbBigDecimalV.compareTo(ZERO) < 0) {
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice")).append('\n')
                        .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice")).append("【 ")
                        .append(wbFieldName).append("】")
                        .append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice"))
                        .append(wbBigDecimalV).append("，")
                        .append(ResManager.loadKDString("小于零。 ", "PurFiServiceImpl_20", "scmc-pm-mservice"))
                        .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）-> ",
                                "PurFiServiceImpl_21", "scmc-pm-mservice"))
                        .append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice"))
                        .append(bill.getString("billno")).append("，")
                        .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice"))
                        .append(bill.getPkValue());
                // Logs the negative-value warning for a header field, identified by bill number
                // and ID only.
                trackLog.warn(result.toString());
            } else if (wbBigDecimalV.compareTo(bigDecimalV.multiply(MULTIPLE)) > 0) {
                // Header message for exceeding the limit: paidallamount 1300 against
                // totalallamount 1000 is above 1200, so it is logged.
                result.append(ResManager.loadKDString("警告原因：", "PurFiServiceImpl_17", "scmc-pm-mservice")).append('\n')
                        .append(ResManager.loadKDString("反写字段", "PurFiServiceImpl_18", "scmc-pm-mservice")).append("【 ")
                        .append(wbFieldName).append("】")
                        .append(ResManager.loadKDString("反写后的字段值为：", "PurFiServiceImpl_19", "scmc-pm-mservice"))
                        .append(wbBigDecimalV).append("，")
                        .append(ResManager.loadKDString("大于单据字段", "PurFiServiceImpl_26", "scmc-pm-mservice")).append("【 ")
                        .append(fieldName).append("】")
                        .append(ResManager.loadKDString("字段值为：", "PurFiServiceImpl_27", "scmc-pm-mservice"))
                        .append(bigDecimalV).append("。")
                        .append(ResManager.loadKDString("发生警告的采购订单详情（pm_purorderbill）",
                                "PurFiServiceImpl_31", "scmc-pm-mservice"))
                        .append("-> ").append(ResManager.loadKDString("单据编号 ：", "PurFiServiceImpl_22", "scmc-pm-mservice"))
                        .append(bill.getString("billno")).append("，")
                        .append(ResManager.loadKDString("单据ID：", "PurFiServiceImpl_24", "scmc-pm-mservice"))
                        .append(bill.getPkValue());

                // Logging only; the header value stays as written.
                trackLog.warn(result.toString());
            }

        }
    }
}
