/*
 * Serves purchase-order operations behind the PurOrderService interface. It fills default values
 * through a helper, batch-updates entry promise dates, binds or deletes supplier attachments, and
 * runs read-only queries for receipt ceilings and overpayment data. The two update methods first
 * validate loosely typed input with a private check method. They return a JSON-serialized
 * InvokeResult and bracket their work with trackLog startInfo and endInfo calls. The overpayment
 * query splits the requested orders into whole-order and entry-limited groups and builds a joined
 * DataSet with queryPoDataSet. addPoInfo folds that DataSet into one map per order, and
 * getConmEntryId, getConmInfo and addConmInfo then merge in contract data for contract-linked
 * entries.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.botp.PurOrderDefValueHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.business.helper.AttachmentHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.mservice.api.PurOrderService;

/**
 * @description：采购订单服务实现类
 */
public class PurOrderServiceImpl implements PurOrderService {
    /**
     * Logger shared by every method; the info logs that dump request parameters are guarded by
     * isInfoEnabled so the map is only rendered when info logging is on.
     */
    private static final Log LOGGER = LogFactory.getLog(PurOrderServiceImpl.class);

    /**
     * One static tracker for the whole class, tagged "pm"; the two update methods pass the raw
     * request to startInfo and the outcome text to endInfo.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurOrderServiceImpl.class,"pm");

    /**
     * 采购订单生单赋值服务
     * @param bills 采购订单对象列表
     */
    @Override
    public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
        // Delegates entirely to PurOrderDefValueHelper and returns the helper's list unchanged.
        List<DynamicObject> batchSetPurOrderDefValue = PurOrderDefValueHelper.batchSetPurOrderDefValue(bills);
        return batchSetPurOrderDefValue;
    }

    /**
     * 方法功能描述:采购订单改变承诺日期服务
     *
     * @param parameter-请求参数：采购订单ID、采购订单承诺日期、采购订单分录行号
     * @return 字符串
     * ---------------------------------------------------------
     */
    @Override
    @SuppressWarnings("unchecked")
    public String changeOrderBillPromiseDate(Map<String, Object> parameter) throws Exception {
        // The request is recorded before validation, so malformed requests are tracked too.
        trackLog.startInfo(SerializationUtils.toJsonString(parameter));

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("pur order promise date service in parameter-->{}", parameter);
        }

        // Validation runs inside a try so that a ClassCastException or NullPointerException raised
        // while reading the untyped map, such as a missing batchBills list, becomes a failure JSON
        // carrying the stack trace instead of propagating to the caller.
        try {
            //参数校验
            InvokeResult checkQuotaCalculate = this.checkProsiseParameter(parameter);
            // A validation failure is returned as its own serialized InvokeResult, so the caller
            // sees the specific message from checkProsiseParameter.
            if (!checkQuotaCalculate.isSuccess()) {
                return SerializationUtils.toJsonString(checkQuotaCalculate);
            }

        }catch (Exception e){
            String expMsg = String.format(ResManager.loadKDString("采购订单改变“承诺日期“服务请求参数中，存在如下异常：%s。","PurOrderServiceImpl_0","scmc-pm-mservice",new Object[0]), Arrays.toString(e.getStackTrace()));
            LOGGER.error(expMsg);
            trackLog.endInfo(expMsg);
            return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
        }

        //获取服务传递的参数
        List<Map<String, Object>> parameterObject = (List<Map<String, Object>>) parameter.get("batchBills");

        //声明参数采购订单id的集合
        Set<Long> billIds = new HashSet<>(16);

        //获取参数中的采购订单id
        parameterObject.forEach(entity -> {
            // Validation guarantees each id is a non-null Long; duplicate ids across request bills
            // collapse in the set, so each order is loaded once.
            billIds.add((Long) entity.get("orderBillId"));
        });

        //查询
        String selectProperties = "id,billentry.id,billentry.promisedate";
        // Loads only the header id, entry id and promise date properties, for every order whose id
        // is in billIds.
        DynamicObject[] orderArray = BusinessDataServiceHelper.load("pm_purorderbill", selectProperties, new QFilter("id", "in", billIds).toArray());
        // The set is no longer needed once the filter is built.
        billIds.clear();

        //判断查询得到的数据集合
        if (orderArray.length <= 0) {
            // Fails only when none of the requested orders exist; if just some exist, the ids that
            // match nothing are skipped without any message.
            return SerializationUtils.toJsonString(InvokeResult.failure(ResManager.loadKDString("未查询到相关单据，请检查传递的订单ID参数。","PurOrderServiceImpl_1","scmc-pm-mservice",new Object[0])));
        }

        //转换日期格式
        SimpleDateFormat shortFomate = new SimpleDateFormat("yyyy-MM-dd");

        //对单据集合循环赋值
        for (DynamicObject bill : orderArray) {

            //获取单据id
            Long id = (Long) bill.getPkValue();

            //解析参数
            for (Map<String, Object> xxdto : parameterObject) {

                //获取参数中采购订单id
                Long parameterId = (Long) xxdto.get("orderBillId");

                //采购订单分录
                List<Map<String, Object>> xxdtoEntry = (List<Map<String, Object>>) xxdto.get("billEntry");

                // Every loaded order is compared against every request bill, and every entry row
                // against every request entry. Request entries whose id is not among this order's
                // rows are ignored. When the same order id appears in several request bills, all
                // of them are applied in request order.
                if (id.equals(parameterId)) {

                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");

                    for (DynamicObject row : rows) {

                        Long entryId = (Long) row.getPkValue();

                        for (Map<String, Object> xxdtoentry : xxdtoEntry) {

                            Long parameterEntryId = (Long) xxdtoentry.get("entryId");

                            if (entryId.equals(parameterEntryId)) {
                                // The string already parsed during validation, so this parse does
                                // not fail on format; the date becomes midnight in the server
                                // default time zone. If several request entries name the same
                                // entry id, the last one processed wins.
                                row.set("promisedate", shortFomate.parse(xxdtoentry.get("promiseDate").toString()));
                            }
                        }
                    }

                }
            }
        }
        //保存信息
        SaveServiceHelper.update(orderArray);
        //返回结果
        String successResult = SerializationUtils.toJsonString(InvokeResult.success());
        // The success text is both tracked and returned, so the track log and the response agree.
        trackLog.endInfo(successResult);
        return successResult;
    }

    /**
     * 方法功能描述:采购订单同步供应商附件-服务接口
     *
     * @param parameter 请求参数：采购订单ID、附件列表（uid、url、name、size）、类型（A-新增文件；B-删除文件）
     * @return 字符串
     * ---------------------------------------------------------
     */
    @Override
    @SuppressWarnings("unchecked")
    public String changeOrderBillAttachment(String parameter) throws Exception {
        // The raw JSON string is tracked before any parsing.
        trackLog.startInfo(parameter);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("pur order attachment  service in parameter-->{}", parameter);
        }

        // As in the promise-date service, exceptions thrown while validation reads the parsed map
        // are turned into a failure JSON with the stack trace.
        try {
            //参数校验
            InvokeResult checkQuotaCalculate = this.checkAttachmentParameter(parameter);
            // Returns the first validation failure as is; nothing is bound or deleted.
            if (!checkQuotaCalculate.isSuccess()) {
                return SerializationUtils.toJsonString(checkQuotaCalculate);
            }
        }catch (Exception e){
            String expMsg = String.format(ResManager.loadKDString("采购订单同步“附件”服务请求参数存在异常：%s。","PurOrderServiceImpl_2","scmc-pm-mservice",new Object[0]), Arrays.toString(e.getStackTrace()));
            LOGGER.error(expMsg);
            trackLog.endInfo(expMsg);
            return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
        }

        //参数转换
        Map map = SerializationUtils.fromJsonString(parameter, Map.class);

        //订单ID
        Long orderBillId = (Long) map.get("orderBillId");

        //附件列表
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");

        //类型
        String type = (String) map.get("type");

        //开启事务
        try (TXHandle tx = TX.requiresNew(PurOrderServiceImpl.class.getName())) {
            //对参数进行解析
            try {
                // This work runs in a new transaction, independent of any transaction the caller
                // holds. Type A binds each listed file to the supplierattachmentpanel of
                // pm_purorderbill for this order. Type B deletes by uid. Validation has already
                // rejected any other type, so one branch always runs.
                if ("A".equals(type)) {
                    for (Map<String, Object> attachment : attachmentList) {
                        String uid = (String) attachment.get("uid");
                        String name = (String) attachment.get("name");
                        // The cast holds because validation already read size as Integer without
                        // failing; only a null size is rejected there, so zero or negative sizes
                        // reach the helper.
                        Integer size = (Integer) attachment.get("size");
                        String url = (String) attachment.get("url");

                        AttachmentHelper.bindAttachmentFile("pm_purorderbill", "supplierattachmentpanel", orderBillId, uid, name, size, url);
                    }
                } else if ("B".equals(type)) {
                    //UID
                    List<Object> uidList = attachmentList.stream().map(row -> row.get("uid")).collect(Collectors.toList());
                    AttachmentHelper.deleteAttachmentFile("pm_purorderbill", orderBillId, uidList);
                }
            } catch (Exception e) {
                // The rollback mark is set before leaving the try-with-resources, so closing the
                // handle discards bindings already made for earlier attachments in the same
                // request rather than committing them.
                tx.markRollback();
                String expMsg = String.format(ResManager.loadKDString("附件变更时出现异常：%s。","PurOrderServiceImpl_3","scmc-pm-mservice",new Object[0]), Arrays.toString(e.getStackTrace()));
                trackLog.endInfo(expMsg);
                LOGGER.error(expMsg);
                return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
            }
        }
        //返回结果
        String successResult = SerializationUtils.toJsonString(InvokeResult.success());
        trackLog.endInfo(successResult);
        return successResult;
    }

    /**
     * Checks the attachment request in a fixed order: non-empty string, then orderBillId, then the
     * per-type fields of every list element. It returns only the first failure found, so a request
     * with a missing uid and a missing url reports only the uid. A missing attachmentList throws
     * in the loops below, and the caller catches that.
     */
    private InvokeResult checkAttachmentParameter(String parameter) {

        if (parameter == null || "".equals(parameter)) {
            return InvokeResult.failure(ResManager.loadKDString("订单同步供应商附件时，参数不能为空。","PurOrderServiceImpl_4","scmc-pm-mservice",new Object[0]));
        }

        //对参数进行转换
        Map map = SerializationUtils.fromJsonString(parameter, Map.class);

        //获取采购订单ID
        Long orderBillId = (Long) map.get("orderBillId");
        // orderBillId is checked for presence only; whether such an order exists is not checked
        // here.
        if (orderBillId == null) {
            return InvokeResult.failure(ResManager.loadKDString("请输入采购订单ID。","PurOrderServiceImpl_5","scmc-pm-mservice",new Object[0]));
        }
        //附件列表
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");

        //类型
        String type = (String) map.get("type");

        //判断A和B类型
        if ("A".equals(type)) {
            //解析参数列表
            for (Map<String, Object> attachment : attachmentList) {
                String uid = (String) attachment.get("uid");
                // Type A needs all four fields on every element, checked in the order uid, name,
                // size, url.
                if (uid == null || "".equals(uid)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件时，附件列表uid参数不能为空。","PurOrderServiceImpl_6","scmc-pm-mservice",new Object[0]));
                }

                String name = (String) attachment.get("name");
                if (name == null || "".equals(name)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表name参数不能为空。","PurOrderServiceImpl_7","scmc-pm-mservice",new Object[0]));
                }

                Integer size = (Integer) attachment.get("size");
                // Only presence is checked for size, so any Integer value passes.
                if (size == null) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件时，附件列表size参数不能为空。","PurOrderServiceImpl_8","scmc-pm-mservice",new Object[0]));
                }

                String url = (String) attachment.get("url");
                if (url == null || "".equals(url)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表url参数不能为空。","PurOrderServiceImpl_9","scmc-pm-mservice",new Object[0]));
                }
            }
        } else if ("B".equals(type)) {
            //解析参数列表
            for (Map<String, Object> attachment : attachmentList) {
                // For deletion only uid matters, matching what the service body reads for type B.
                String uid = (String) attachment.get("uid");
                if (uid == null || "".equals(uid)) {
                    return InvokeResult.failure(ResManager.loadKDString("附件列表uid参数为空时不能删除。","PurOrderServiceImpl_10","scmc-pm-mservice",new Object[0]));
                }

            }
        } else {
            //返回结果
            return InvokeResult.failure(ResManager.loadKDString("附件不在新增和删除类型中，请检测tpye的枚举范围。","PurOrderServiceImpl_16","scmc-pm-mservice",new Object[0]));
        }
        // Any type other than A or B, including a missing one, ends in the failure branch above,
        // so success here means the type is known and every element carries its fields.
        return InvokeResult.success();
    }

    /**
     * 方法功能描述:采购订单改变承诺日期参数校验
     *
     * @param parameter-请求参数：采购订单ID、采购订单承诺日期、采购订单分录行号
     * @return 校验结果
     * ---------------------------------------------------------
     */
    private InvokeResult checkProsiseParameter(Map<String, Object> parameter) {

        //日期格式
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");

        //判断参数
        if (parameter == null) {
            // Only a null map fails here. A map without batchBills passes this check and throws in
            // the loop below, and changeOrderBillPromiseDate turns that exception into a failure
            // result.
            return InvokeResult.failure(ResManager.loadKDString("采购订单改变“承诺日期”服务请求参数中，“承诺日期”不能为空。","PurOrderServiceImpl_11","scmc-pm-mservice",new Object[0]));
        }

        //参数列表
        List<Map<String, Object>> parameterList = (List<Map<String, Object>>) parameter.get("batchBills");

        //解析参数
        for (Map<String, Object> orderBill : parameterList) {

            // Bills are checked one by one, and the first invalid bill stops validation, so later
            // bills are not examined.
            Long orderBillId = (Long) orderBill.get("orderBillId");
            if (orderBillId == null) {
                return InvokeResult.failure(ResManager.loadKDString("请输入采购订单ID。","PurOrderServiceImpl_5","scmc-pm-mservice",new Object[0]));
            }

            List<Map<String, Object>> billEntry = (List<Map<String, Object>>) orderBill.get("billEntry");
            // An empty entry list is rejected, so every request bill must name at least one entry
            // to update.
            if (billEntry == null || billEntry.size() == 0) {
                return InvokeResult.failure(ResManager.loadKDString("key值：billEntry的参数时必填项，不能为空，请您按照接口规范请求参数。","PurOrderServiceImpl_12","scmc-pm-mservice",new Object[0]));
            }

            for (Map<String, Object> orderBillEntry : billEntry) {

                // A value that is not a String throws ClassCastException here, which the caller's
                // catch reports; only a null value gets this message.
                String promiseDate = (String) orderBillEntry.get("promiseDate");
                if (promiseDate == null) {
                    return InvokeResult.failure(ResManager.loadKDString("请输入承诺日期。","PurOrderServiceImpl_13","scmc-pm-mservice",new Object[0]));
                }
                //查看日期格式 格式
                try {
                    // The parsed value is discarded; the call only proves the text starts with a
                    // yyyy-MM-dd date, because parse(String) reads from the beginning and ignores
                    // trailing text.
                    shortFormat.parse(promiseDate);
                } catch (ParseException e) {
                    LOGGER.error(e.getMessage());
                    return InvokeResult.failure(ResManager.loadKDString("请按照以下格式输入承诺日期参数：yyyy-MM-dd。","PurOrderServiceImpl_14","scmc-pm-mservice",new Object[0]));
                }
                //分录id
                Long entryId = (Long) orderBillEntry.get("entryId");
                // The entry id is checked after the date, so an entry with a bad date and no id
                // reports the date error.
                if (entryId == null) {
                    return InvokeResult.failure(ResManager.loadKDString("请输入采购订单分录ID。","PurOrderServiceImpl_15","scmc-pm-mservice",new Object[0]));
                }
            }
        }
        // Reached only when every bill has an id and a non-empty entry list, and every entry has a
        // parseable date and an id.
        return InvokeResult.success();
    }

    /**
     * 方法功能描述:根据采购订单分录行ID查询物料、基本单位及收货数量上限
     *
     * @param poBillentryIds 采购订单分录id 列表
     * @return 以分录id为键的查询结果
     * ---------------------------------------------------------
     */
    @Override
    public Map<Long, Map<String, Object>> queryPOQty(List<Long> poBillentryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(10);
        // A null or empty input returns the empty map without querying.
        if (CommonUtils.isNull(poBillentryIds)) {
            return result;
        }
        // Duplicate entry ids collapse so the IN filter lists each id once.
        Set<Long> entryIdSet = new HashSet<>(poBillentryIds);
        QFilter poEntryPkFilter = new QFilter("billentry.id", "in", entryIdSet);
        // Flat query returning one row per matching order entry, with header id and entry id side
        // by side.
        DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "billentry.material.masterid as materialmasterid,billentry.baseunit as baseunitid,billentry.baseqty as baseqty,billentry.receivebaseqtyup as receivebaseqtyup,id,billentry.id as entryid", new QFilter[]{poEntryPkFilter}, null);
        try {
        for (Row row : rows) {
            Long materialId = row.getLong("materialmasterid");
            Long baseunitId = row.getLong("baseunitid");
            BigDecimal receivebaseqtyup = row.getBigDecimal("receivebaseqtyup");
            Long entryid = row.getLong("entryid");
            // A missing or zero receipt ceiling falls back to the entry's base quantity: a ceiling
            // of 0 with baseqty 10 yields 10, while a ceiling of 12 is kept as 12.
            if (receivebaseqtyup == null || receivebaseqtyup.compareTo(BigDecimal.ZERO) == 0) {
                receivebaseqtyup = row.getBigDecimal("baseqty");
            }
            Map<String, Object> map = new HashMap<>(5);
            map.put("materialmasterid", materialId);
            map.put("baseunitid", baseunitId);
            map.put("receivebaseqtyup", receivebaseqtyup);
            // Keyed by entry id; entry ids that matched no row are simply absent from the result.
            result.put(entryid, map);
        }
        } finally {
            rows.close();
        }
        return result;
    }

    /**
     * Input maps order id to the entry ids wanted; a null or empty set means all entries of that
     * order. Output holds one map per order with header fields, the summed prepayment amount and
     * an entryinfo list. Entries linked to a contract carry extra con-prefixed contract fields.
     */
    @Override
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> poidAndEntryIdMap) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Logs the raw input map before any filtering.
        LOGGER.info(ResManager.loadKDString("查询采购订单超额付款参数 入参为：","PurOrderServiceImpl_17","scmc-pm-mservice",new Object[0])+poidAndEntryIdMap);
        // 入参为空返回空集合
        if (CommonUtils.isNull(poidAndEntryIdMap)) {
            return result;
        }
        // 获得入参里没有分录的采购订单id
        List<Long> hasNoEntryIdPoIds = new ArrayList<>(10);
        // 获得入参里有分录的采购订单id
        Map<Long, Set<Long>> hasEntryIdAndPoIdMap = new HashMap<>(10);
        for (Map.Entry<Long, Set<Long>> entry : poidAndEntryIdMap.entrySet()) {
            Long poId = entry.getKey();
            // Null and zero order ids are dropped, so they never reach a query.
            if (poId == null || poId.compareTo(0L) == 0) {
                    continue;
            }

            Set<Long> poEntryIds = entry.getValue();
            // An order with no entry ids is queried in full; one with ids is queried only for
            // those entries.
            if (poEntryIds == null || poEntryIds.isEmpty()) {
                hasNoEntryIdPoIds.add(poId);
            } else {
                hasEntryIdAndPoIdMap.put(poId, poEntryIds);
            }
        }
        // Only the local reference is cleared; the caller's map is not modified.
        poidAndEntryIdMap = null;
        LOGGER.info(ResManager.loadKDString("查询采购订单超额付款参数 无分录id为：","PurOrderServiceImpl_18","scmc-pm-mservice",new Object[0])+hasNoEntryIdPoIds);
        LOGGER.info(ResManager.loadKDString("查询采购订单超额付款参数 有分录id为：","PurOrderServiceImpl_19","scmc-pm-mservice",new Object[0])+hasEntryIdAndPoIdMap);
        // 入参中没有有效的采购订单id，返回空集合
        if ((hasEntryIdAndPoIdMap == null || hasEntryIdAndPoIdMap.isEmpty())
                &&
                (hasNoEntryIdPoIds == null || hasNoEntryIdPoIds.isEmpty())) {
            // Both groups are empty only when every key was null or zero, and then no query runs.
            return result;
        }

        DataSet dataSet = null;
        // Whole-order group: the entry filter is null, so queryPoDataSet returns every entry of
        // these orders.
        if (hasNoEntryIdPoIds != null && !hasNoEntryIdPoIds.isEmpty()) {
            QFilter poidFilter = new QFilter("id", "in", hasNoEntryIdPoIds);
            dataSet = queryPoDataSet(poidFilter, null);
        }
        if (hasEntryIdAndPoIdMap != null && !hasEntryIdAndPoIdMap.isEmpty()) {
            QFilter poidFilter = new QFilter("id", "in", hasEntryIdAndPoIdMap.keySet());
            // All entry ids of all entry-limited orders are merged into one IN filter, combined
            // with the order id filter.
            DataSet hasEntryIdDataSet = queryPoDataSet(poidFilter, getHasEntryIdFilter(hasEntryIdAndPoIdMap));
            if (dataSet != null) {
                // An order id is a single map key, so it falls in only one group; the union
                // therefore adds no duplicate order rows, and the result is re-sorted by order id.
                dataSet = dataSet.union(hasEntryIdDataSet).orderBy(new String[]{"id"});
            } else {
                dataSet = hasEntryIdDataSet;
            }
        }

        // result is still the empty list here, so it ends up holding exactly the order maps built
        // from the DataSet.
        try {
            result = addPoInfo(result, dataSet);
        } finally {
            dataSet.close();
        }

        // Contract data is merged into entry maps in place; the list itself is returned unchanged
        // in size.
        result = addConmInfo(result);


        return result;
    }

    /**
     * Mutates entry maps in place, adding con-prefixed contract fields to every entry whose
     * conbillentryid has contract data. Each early return hands back the same list when there is
     * nothing to merge.
     */
    private List<Map<String, Object>> addConmInfo(List<Map<String, Object>> result) {
        if (result == null || result.isEmpty()) {
            return result;
        }
        Set<Long> conmEntryIds = getConmEntryId(result);
        if (conmEntryIds.isEmpty()) {
            return result;
        }
        Map<Long, Map<String, Object>> conmInfo = getConmInfo(conmEntryIds);
        if (conmInfo.isEmpty()) {
            return result;
        }
        for (Map<String, Object> billInfo : result) {
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>)billInfo.get("entryinfo");
            if (entryinfoList == null || entryinfoList.isEmpty()) {
                continue;
            }
            for (Map<String, Object> row : entryinfoList) {
                if (row == null) {
                    continue;
                }
                Object conbillentryid = row.get("conbillentryid");
                // addPoInfo stores conbillentryid only when it is non-zero, so entries without a
                // contract link are skipped here.
                if (conbillentryid instanceof Long) {
                    Map<String, Object> map = conmInfo.get(conbillentryid);
                    if (map != null) {
                        // putAll adds keys that all start with con, so no purchase-order entry key
                        // is overwritten.
                        row.putAll(map);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a map from contract entry id to contract data. Amounts are summed over all entries of
     * each contract, not only the requested ones. conhasprepay is true when any pay entry of the
     * contract is marked prepay.
     */
    private Map<Long, Map<String, Object>> getConmInfo(Set<Long> conmEntryIds) {
        Map<Long, Map<String, Object>> conmInfo = new HashMap<>(10);
        //查询服务请求参数中的合同号id是否存在
        DataSet idDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "id", new QFilter[]{new QFilter("billentry.id", "in", conmEntryIds)}, null);
        Set<Long> idSet = new HashSet<>(10);
        idDataSet.forEach(row -> idSet.add(row.getLong("id")));
        idDataSet.close();
        // 未查询到合同，返回空集合
        if (idSet.isEmpty()) {
            return conmInfo;
        }
        // Entry-level rows limited to the requested contract entries.
        DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "id,billentry.id as entryid,billentry.entrysettleorg as entrysettleorg,billentry.amountandtax as amountandtax", new QFilter[]{new QFilter("billentry.id", "in", conmEntryIds)}, null);

        // Header fields together with every entry amount of the matched contracts, so the sums
        // below cover the whole contract.
        DataSet headDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "id,isallowoverpay,settlecurrency,invoicesupplier,billentry.amountandtax as  amountandtax ,billentry.amount as amount", new QFilter[]{new QFilter("id", "in", idSet)}, null);
        //判断合同是否有预付的分录
        Set<Long> hasPrePayConmId = new HashSet<>(10);
        QFilter prePayFilter =  new QFilter("payentry.isprepay", "=", true);
        // Any single pay entry marked isprepay puts the contract id in the set.
        DataSet hasPrePayDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract", "id", new QFilter[]{new QFilter("id", "in", idSet), prePayFilter}, null);
        hasPrePayDataSet.forEach(row -> {
                    hasPrePayConmId.add(row.getLong("id"));
                });
        hasPrePayDataSet.close();
        //汇总合同分录金额
        DataSet sumAmountDataSet = headDataSet.groupBy(new String[]{"id","isallowoverpay","settlecurrency","invoicesupplier"}).sum("amountandtax").sum("amount").finish()
                .select(new String[]{"id","isallowoverpay","settlecurrency","invoicesupplier","amountandtax as sumamountandtax","amount as sumamount"});

        // The left join keeps every requested entry; contract-level columns come from the summed
        // header row of the same contract id.
        DataSet finish = entryDataSet.leftJoin(sumAmountDataSet).on("id","id").select(new String[]{"id as conbillid","entryid","entrysettleorg","amountandtax"},
                new String[]{"isallowoverpay","settlecurrency","invoicesupplier","sumamountandtax","sumamount"}).finish();
        try {
        for (Row row : finish) {
            Long entryid = row.getLong("entryid");
            Map map = new HashMap(13);
            Long conbillid = row.getLong("conbillid");
            map.put("conbillid",conbillid);
            map.put("conentrysettleorg",row.getLong("entrysettleorg"));
            map.put("conisallowoverpay",row.getBoolean("isallowoverpay"));
            map.put("consettlecurrency",row.getLong("settlecurrency"));
            map.put("coninvoicesupplier",row.getLong("invoicesupplier"));
            map.put("conamountandtax",row.getBigDecimal("amountandtax"));
            map.put("consumamountandtax",row.getBigDecimal("sumamountandtax"));
            map.put("consumamount",row.getBigDecimal("sumamount"));
            // Looked up by contract id, so every entry of a contract gets the same flag.
            map.put("conhasprepay",hasPrePayConmId.contains(conbillid));
            // Keyed by contract entry id, which addConmInfo matches against each order entry's
            // conbillentryid.
            conmInfo.put(entryid,map);
        }
        } finally {
            finish.close();
            entryDataSet.close();
            headDataSet.close();
        }
        return conmInfo;
    }

    /**
     * Collects non-zero contract entry ids from every entry of every order; ids shared by several
     * order entries collapse in the set, so each is queried once.
     */
    private Set<Long> getConmEntryId(List<Map<String, Object>> result) {
        Set<Long> conmEntryIds = new HashSet<>(8);
        for (Map<String, Object> billInfo : result) {
            Object entryinfo = billInfo.get("entryinfo");
            if (entryinfo instanceof List) {
                List<Map<String, Object>> entry = (List<Map<String, Object>>)entryinfo;
                for (Map<String, Object> row : entry) {
                    Object conbillentryid = row.get("conbillentryid");
                    if (conbillentryid instanceof Long && ((Long)conbillentryid).compareTo(0L) != 0) {
                        conmEntryIds.add((Long)conbillentryid);
                    }
                }
            }
        }
        return conmEntryIds;
    }

    /**
     * Flattens all entry ids into one set regardless of their order. It returns null for empty
     * input, but the only caller passes a non-empty map.
     */
    private QFilter getHasEntryIdFilter(Map<Long, Set<Long>> hasEntryIdAndPoIdMap) {
        QFilter filter = null;
        if (hasEntryIdAndPoIdMap == null || hasEntryIdAndPoIdMap.isEmpty()) {
            return filter;
        }
        HashSet<Long> entryIds = new HashSet<>(10);
        for (Map.Entry<Long, Set<Long>> entry : hasEntryIdAndPoIdMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Set<Long> value = entry.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            entryIds.addAll(value);
        }
        filter = new QFilter("billentry.id", "in", entryIds);
        return filter;
    }

    /**
     * Groups DataSet rows by order id into one map per order. Header fields are taken from the
     * first row of each order, and each row with an entry id appends one entry map. An order
     * enters billInfos only when at least one of its rows has a non-zero entry id.
     */
    private List<Map<String, Object>> addPoInfo(List<Map<String, Object>> result, DataSet dataSet) {
        Map<Long, Map<String, Object>> billInfos = new HashMap<>(10);
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            // A null allow-overpay flag is reported as true.
            Boolean isAllowOverPay = row.getBoolean("isallowoverpay") == null ? Boolean.TRUE : row.getBoolean("isallowoverpay");
            Long settleCurrency = row.getLong("settlecurrency");
            Long invoicesupplier = row.getLong("invoicesupplier");
            String billno = row.getString("billno");
            // Orders without qualifying prepay lines have a null sum after the left join; it is
            // reported as zero.
            BigDecimal sumPrePayAmount = row.getBigDecimal("sumprepayamount") == null ? BigDecimal.ZERO : row.getBigDecimal("sumprepayamount");
            Map<String, Object> billInfo = billInfos.get(id);
            if (billInfo == null) {
                billInfo = new HashMap<>(10);
                billInfo.put("billid", id);
                billInfo.put("isallowoverpay", isAllowOverPay);
                billInfo.put("settlecurrency", settleCurrency);
                billInfo.put("invoicesupplier", invoicesupplier);
                billInfo.put("sumprepayamount", sumPrePayAmount);
                billInfo.put("billno", billno);
                billInfo.put("entryinfo", new ArrayList<>(10));
            }
            Long poEntryId = row.getLong("entryid");
            // Rows without an entry id add no entry map, and an order made only of such rows is
            // never put into billInfos.
            if (poEntryId == null || poEntryId.compareTo(0L) == 0) {
                continue;
            }
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>)billInfo.get("entryinfo");
            Map<String, Object> rowInfoMap = new HashMap<>(10);
            BigDecimal entryAmount = row.getBigDecimal("amount");
            rowInfoMap.put("entryid", poEntryId);
            rowInfoMap.put("settleorg", row.getLong("settleorg"));
            rowInfoMap.put("amount", entryAmount);
            rowInfoMap.put("amountandtax", row.getBigDecimal("amountandtax"));
            rowInfoMap.put("receivebaseqtyup", row.getBigDecimal("receivebaseqtyup"));
            rowInfoMap.put("baseqty", row.getBigDecimal("baseqty"));
            rowInfoMap.put("seq", row.getInteger("seq"));
            Long conbillentryid = row.getLong("conbillentryid");
            // The contract link is stored only when non-zero, so the key exists exactly on
            // contract-linked entries, which the contract enrichment relies on.
            if(conbillentryid != null && conbillentryid.compareTo(0L) != 0){
                rowInfoMap.put("conbillentryid", conbillentryid);
            }
            entryinfoList.add(rowInfoMap);
            // Putting the same map again for later rows of an order has no effect.
            billInfos.put(id, billInfo);
        }
        if (billInfos == null || billInfos.isEmpty()) {
            return result;
        }
        // billInfos is a HashMap, so orders are appended in hash order, not in the DataSet's id
        // order.
        result.addAll(billInfos.values());
        return result;
    }


    /**
     * 查询采购订单表头、预付金额汇总及分录数据
     *
     * @param poidFilter      采购订单头id过滤器
     * @param poEntryIdFilter 采购订单分录id过滤器
     * @return 按采购订单id排序的数据集
     */
    private DataSet queryPoDataSet(QFilter poidFilter, QFilter poEntryIdFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        // The order id filter applies to the header, prepay and entry queries; the entry filter
        // applies only to the entry query.
        filters.add(poidFilter);
        if (poEntryIdFilter != null) {
            filters.add(poEntryIdFilter);
        }
        // One header row per order.
        DataSet poHeadDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "id,isallowoverpay,invoicesupplier,settlecurrency,billno", new QFilter[]{poidFilter}, null);

        QFilter isPrePayFilter = new QFilter("purbillentry_pay.isprepay", "=", true);
        // Only prepay plan lines whose pretimepoint is "B" or a single space are summed.
        QFilter pretimepointFilter = new QFilter("purbillentry_pay.pretimepoint", "in", new String[]{"B", " "});
        DataSet poPayPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "id,purbillentry_pay.payamount as prepayamount", new QFilter[]{poidFilter, isPrePayFilter, pretimepointFilter}, null);
        // Sums prepay amounts per order: two qualifying lines of 30 and 20 give sumprepayamount
        // 50.
        poPayPlanDataSet = poPayPlanDataSet.groupBy(new String[]{"id"}).
                sum("prepayamount").finish().
                select(new String[]{"id", "prepayamount as sumprepayamount"});
        // The left join keeps orders with no qualifying prepay lines; their sumprepayamount is
        // null.
        DataSet headAndPrePayAmountDataSet = poHeadDataSet.leftJoin(poPayPlanDataSet).
                on("id", "id").
                select(new String[]{"id", "isallowoverpay", "invoicesupplier", "settlecurrency", "billno"}, new String[]{"sumprepayamount"}).finish();

        // One row per entry, ordered by order id; conbillentryid is the link addPoInfo stores and
        // the contract enrichment reads.
        DataSet billEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", "id,billentry.entrysettleorg as settleorg,billentry.amount as amount,"
                + "billentry.amountandtax as amountandtax,billentry.baseqty as baseqty,billentry.receivebaseqtyup as receivebaseqtyup,"
                + "billentry.id as entryid,billentry.seq as seq,billentry.conbillentryid as conbillentryid,billentry.conbillid as conbillid", filters.toArray(new QFilter[0]), "id");
        // The right join keeps every entry row and copies its order's header and prepay columns
        // onto it, so each row is self-contained for addPoInfo.
        DataSet dataSet = headAndPrePayAmountDataSet.rightJoin(billEntryDataSet).
                on("id", "id").
                select(new String[]{"id", "sumprepayamount",
                        "isallowoverpay", "invoicesupplier", "settlecurrency", "billno"}, new String[]{"entryid", "receivebaseqtyup", "baseqty", "amountandtax",
                        "amount", "settleorg", "seq", "conbillentryid", "conbillid"}).finish();
        // Sorting by order id keeps rows of the same order together.
        dataSet = dataSet.orderBy(new String[]{"id"});
        return dataSet;
    }
}
