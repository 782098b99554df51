/*
 * Serves outside calls against process outsourcing orders (pm_om_purorderbill) and returns either
 * a boolean, a JSON-serialised InvokeResult or a result map. The status, promise-date and
 * attachment entry points each check their input, load or bind data for the given order ids, and
 * save in one batch. The push path runs from omPurOrderBillPush, which turns order/entry id pairs
 * into selected rows, into doPushStockBill, which pushes them through a conversion, splits each
 * target row per outbound record, and saves the result. Each split row is recomputed through
 * qtyPropertyChange and the cal* methods, which read and write the same row fields in a fixed
 * order and share the precision fields.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.scmc.pm.business.helper.AttachmentHelper;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.mservice.api.OmPurOrderOpmService;

/**
 * 工序外协订单服务类
 */
public class OmPurOrderOpmServiceImpl implements OmPurOrderOpmService {

    /**
     * Used as the "1" in the tax-inclusive tax formula amountandtax × rate / (rate + 1), where the
     * rate is already a fraction.
     */
    public static final BigDecimal ONE = new BigDecimal("1.0");

    /**
     * Has scale 2, so a line whose amount or tax rate is zero stores a tax of 0.00 rather than a
     * bare 0.
     */
    public static final BigDecimal ZERO = new BigDecimal("0.00");

    /**
     * Divisor that turns the percentage values held in taxrate and discountrate into fractions,
     * e.g. 13 becomes 0.13.
     */
    public static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");

    /**
     * 最大金额
     */
    public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");

    /**
     * 本币汇率
     */
    public static final String EXCHANGERATE = "exchangerate";
    /**
     * 含税金额
     */
    public static final String AMOUNTANDTAX = "amountandtax";

    /**
     * Per-unit-independent discount total of a row; calDiscountAmount writes it, and the
     * tax-inclusive amount step and both actual-price steps read it.
     */
    public static final String DISCOUNTAMOUNT = "discountamount";

    /**
     * 折本汇总（本位币+税额）
     */
    public static final String CURAMOUNTANDTAX = "curamountandtax";

    /**
     * 折本汇总（本位币-无税金额）
     */
    public static final String CURAMOUNT = "curamount";

    /**
     * 折本汇总（本位币-税额）
     */
    public static final String CURTAXAMOUNT = "curtaxamount";
    /**
     * 实际单价
     */
    public static final String ACTUALPRICE = "actualprice";
    /**
     * 实际含税单价
     */
    public static final String ACTUALTAXPRICE = "actualtaxprice";
    /**
     * 数量
     */
    public static final String QTY = "qty";
    /**
     * 单价
     */
    public static final String PRICE = "price";

    /**
     * Tax-inclusive unit price; depending on the bill's istax flag it is either the source from
     * which price is derived or the value derived from price.
     */
    public static final String PRICEANDTAX = "priceandtax";
    /**
     * 税率
     */
    public static final String TAXRATE = "taxrate";
    /**
     * 折扣类型
     */
    public static final String DISCOUNTTYPE = "discounttype";
    /**
     * 折扣(率)
     */
    public static final String DISCOUNTRATE = "discountrate";
    /**
     * 无税金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 税额
     */
    public static final String TAXAMOUNT = "taxamount";

    /**
     * Single shared logger for every entry point; parameters and failures are logged here before
     * being returned to the caller.
     */
    private static Log log = LogFactory.getLog(OmPurOrderOpmServiceImpl.class);

    /* 报价方式 直接报价 */
    private static final String DIRECT_QUTATION = "0";
    /* 报价方式 折算报价 */
    private static final String INDIRECT_QUTATION = "1";

    /**
     * 折本币单据体精度
     */
    protected int curAmountPrecision = 2;
    /**
     * 单价精度
     */
    protected int pricePrecision = 10;
    /**
     * 金额精度
     */
    protected int amountPrecision = 2;

    /**
     * Expects "entity", "ids" (a List of Long order ids) and optionally "logisticsstatus" and
     * "confirmstatus". Returns true only when the entity is pm_om_purorderbill, at least one id
     * exists and at least one status passed its check; every other case logs and returns false
     * without saving.
     */
    @Override
    public boolean writeBackStatus(Map<String, Object> map) {
        log.info("update pm_om_purorderbill_om service param --> " + map);
        // A null or empty map is rejected before any cast, so the casts below never run on missing
        // input.
        if (map == null || map.size() < 1) {
            log.info("service param is null");
            return false;
        }
        String entity = (String) map.get("entity");
        // Unchecked cast; elements are passed straight into the "in" filter, so they must be order
        // primary keys.
        List<Long> ids = (List<Long>) map.get("ids");
        if (StringUtils.isBlank(entity) || ids == null || ids.isEmpty()) {
            log.info("OmPurOrderOpmServiceImpl param(entity/ids) exception is null");
            return false;
        }

        QFilter[] qFilter = {new QFilter("id","in", ids) };
        // Only this entity is handled; any other entity name falls through to the final false.
        if (entity.equals("pm_om_purorderbill")) {
            // Loads just id and the two status fields, so the later update only carries those
            // values back.
            DynamicObject[] loads = BusinessDataServiceHelper.load("pm_om_purorderbill",
                    "id,logisticsstatus,confirmstatus", qFilter);

            if (loads == null || loads.length < 1) {
                log.info("param ids(pm_om_purorderbill) no exist in database");
                return false;
            }
            // Accepted codes: logistics status A–G, confirm status A–D; anything else is treated
            // as out of range and ignored.
            List<String> logStatusList = Arrays.asList("A", "B", "C", "D", "E", "F", "G");
            List<String> confirmstatus = Arrays.asList("A", "B", "C", "D");

            boolean isChangeLogisticsstatus = false;
            boolean isChangeConfirmStatus = false;

            String logisticStatus = null;
            // The presence of the key matters here: a present but blank value still passes and is
            // written, clearing the logistics status, while an absent key leaves it unchanged.
            // Example: {"logisticsstatus":""} sets "", {"logisticsstatus":"Z"} changes nothing.
            if (map.containsKey("logisticsstatus")) {
                logisticStatus = (String) map.get("logisticsstatus");

                if (StringUtils.isBlank(logisticStatus)
                        || (StringUtils.isNotBlank(logisticStatus) && logStatusList.contains(logisticStatus))) {
                    isChangeLogisticsstatus = true;
                }
            }

            // Unlike logistics status, a blank or unknown confirm status is simply ignored and
            // never clears the stored value.
            String confirmStatus = (String) map.get("confirmstatus");
            if (StringUtils.isNotBlank(confirmStatus) && confirmstatus.contains(confirmStatus)) {
                isChangeConfirmStatus = true;
            }
            // The same accepted values are applied to every loaded order, so all ids in one call
            // end up with identical statuses.
            if (isChangeLogisticsstatus || isChangeConfirmStatus) {
                for (DynamicObject load : loads) {
                    if (isChangeLogisticsstatus) {
                        load.set("logisticsstatus", logisticStatus);
                    }
                    if (isChangeConfirmStatus) {
                        load.set("confirmstatus", confirmStatus);
                    }
                }
                // One batch update for all loaded orders; ids that matched no record are silently
                // skipped.
                SaveServiceHelper.update(loads);
                return true;
            }
            log.info("param status(pm_om_purorderbill) all out of range");
        }
        return false;
    }

    /**
     * Expects "batchBills": a list of {orderBillId, billEntry:[{entryId, promiseDate}]} with dates
     * as yyyy-MM-dd. Always answers with an InvokeResult serialised to JSON; only the final date
     * parse can still throw out of this method.
     */
    @Override
    public String writeBackPromiseDate(Map<String, Object> parameter) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("om pur order promise date service in parameter-->{}", parameter);
        }
        try {
            // Validation runs first; any exception it throws, such as a ClassCastException when an
            // id is not a Long or a null "batchBills", is turned into a failure result carrying
            // the stack trace.
            InvokeResult checkQuotaCalculate = this.checkProsiseParameter(parameter);
            if (!checkQuotaCalculate.isSuccess()) {
                return SerializationUtils.toJsonString(checkQuotaCalculate);
            }
        } catch (Exception e) {
            String expMsg = String.format(
                    ResManager.loadKDString("工序委外订单改变承诺日期的微服务请求参数中，存在如下异常:%s", "OmPurOrderOpmServiceImpl_6",
                            "scmc-mm-om", new Object[0]),
                    Arrays.toString(e.getStackTrace()));
            log.error(expMsg);
            return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
        }
        // Safe to iterate here because the check above has already walked this list and required
        // every order to carry an id and entries.
        List<Map<String, Object>> parameterObject = (List<Map<String, Object>>) parameter.get("batchBills");
        // A set removes duplicate order ids before they go into the "in" filter.
        Set<Long> billIds = new HashSet<>(16);
        parameterObject.forEach(entity -> {
            billIds.add((Long) entity.get("orderBillId"));
        });
        String selectProperties = "id,billentry.id,billentry.promisedate";
        DynamicObject[] orderArray = BusinessDataServiceHelper.load("pm_om_purorderbill", selectProperties,
                new QFilter("id", "in", billIds).toArray());
        // The id set is only needed for the query and is emptied right after it.
        billIds.clear();
        // Fails only when none of the ids exist; if some exist, the unknown ones are skipped and
        // the call still reports success.
        if (orderArray.length <= 0) {
            return SerializationUtils.toJsonString(
                    InvokeResult.failure(ResManager.loadKDString("根据参数未查询出相关的单据，请检查传递订单的ID参数。",
                            "OmPurOrderOpmServiceImpl_7", "scmc-mm-om", new Object[0])));
        }
        // Created per call, so no formatter instance is shared between concurrent requests.
        SimpleDateFormat shortFomate = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject bill : orderArray) {
            Long id = (Long) bill.getPkValue();
            // Matches every loaded order against every parameter entry and then each entry row
            // against each requested entryId; rows not named keep their date, and when an entryId
            // appears twice the later value wins.
            for (Map<String, Object> xxdto : parameterObject) {
                Long parameterId = (Long) xxdto.get("orderBillId");
                List<Map<String, Object>> xxdtoEntry = (List<Map<String, Object>>) xxdto.get("billEntry");
                if (id.equals(parameterId)) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject row : rows) {
                        Long entryId = (Long) row.getPkValue();
                        /*更新订单明细的承诺日期*/
                        for (Map<String, Object> xxdtoentry : xxdtoEntry) {
                            Long parameterEntryId = (Long) xxdtoentry.get("entryId");
                            if (entryId.equals(parameterEntryId)) {
                                // Dates were already parsed once during validation, so this parse
                                // normally succeeds; a ParseException here would propagate because
                                // the method declares throws Exception.
                                row.set("promisedate", shortFomate.parse(xxdtoentry.get("promiseDate").toString()));
                            }
                        }
                    }
                }
            }
        }
        // All changed orders are saved together with one update.
        SaveServiceHelper.update(orderArray);
        String successResult = SerializationUtils.toJsonString(InvokeResult.success());
        return successResult;
    }

    /**
     * Takes a JSON string with orderBillId, type ("A" binds attachments, "B" deletes them) and
     * attachmentList; answers with an InvokeResult as JSON.
     */
    @Override
    public String writebackAttachment(String parameter) throws Exception {

        if (log.isInfoEnabled()) {
            log.info("pur order attachment  service in parameter-->{}", parameter);
        }
        try {
            // Parameter problems, including a null attachmentList or fields of the wrong type,
            // come back as a failure result instead of an exception.
            InvokeResult checkQuotaCalculate = this.checkAttachmentParameter(parameter);
            if (!checkQuotaCalculate.isSuccess()) {
                return SerializationUtils.toJsonString(checkQuotaCalculate);
            }
        } catch (Exception e) {
            String expMsg = String.format(
                    ResManager.loadKDString("协同订单附件的请求参数中，存在如下异常:%s", "OmPurOrderOpmServiceImpl_8", "scmc-mm-om", new Object[0]),
                    Arrays.toString(e.getStackTrace()));
            log.error(expMsg);
            return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
        }

        // The string is parsed a second time here; validation has already confirmed the fields
        // this block reads.
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(parameter, Map.class);
        Long orderBillId = (Long) map.get("orderBillId");
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");
        String type = (String) map.get("type");
        /* 开启新事务 */
        try (TXHandle tx = TX.requiresNew(OmPurOrderOpmServiceImpl.class.getName())) {
            try {
                // Validation guarantees type is "A" or "B", so one of the two branches always
                // runs.
                if ("A".equals(type)) {
                    for (Map<String, Object> attachment : attachmentList) {
                        String uid = (String) attachment.get("uid");
                        String name = (String) attachment.get("name");
                        Integer size = (Integer) attachment.get("size");
                        String url = (String) attachment.get("url");
                        // Each attachment is bound to the supplierattachmentpanel panel of the
                        // order; one failing bind sends control to the catch below.
                        AttachmentHelper.bindAttachmentFile("pm_om_purorderbill", "supplierattachmentpanel",
                                orderBillId, uid, name, size, url);
                    }
                } else if ("B".equals(type)) {
                    // Deletion only needs the uids, gathered into one list for a single delete
                    // call.
                    List<Object> uidList = attachmentList.stream().map(row -> row.get("uid"))
                            .collect(Collectors.toList());
                    AttachmentHelper.deleteAttachmentFile("pm_om_purorderbill", orderBillId, uidList);
                }
            } catch (Exception e) {
                // Marks the whole new transaction for rollback so binds made before the failure do
                // not stay half done, then returns a failure result.
                tx.markRollback();
                String expMsg = String.format(
                        ResManager.loadKDString("附件变更时，出现异常:%s", "OmPurOrderOpmServiceImpl_9", "scmc-mm-om",
                                new Object[0]),
                        Arrays.toString(e.getStackTrace()));
                log.error(expMsg);
                return SerializationUtils.toJsonString(InvokeResult.failure(expMsg));
            }
        }
        // Reached only when the transaction block finished without an exception.
        String successResult = SerializationUtils.toJsonString(InvokeResult.success());
        return successResult;
    }

    /**
     * 工序委外订单按转换规则下推下游单据
     */
    @Override
    public Map<String, Object> omPurOrderBillPush(Map<String, Object> paramMap) {
        // Reads sourceEntity and targetEntity with toString, so a missing key throws
        // NullPointerException before any work is done.
        String sourceEntity = paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        String botpNumber = paramMap.get("botpNumber") == null ? null : paramMap.get("botpNumber").toString();

        // Keys are source order ids, values are the billentry ids of that order to push;
        // rowSalOutInfoMap is keyed by source entry id as a string and is used later to split
        // rows.
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = (LinkedHashMap<String, List<Map<String, String>>>) paramMap
                .get("rowSalOutInfoMap");

        ConvertRuleElement convertRuleElementParam = null;
        // The loaded rules serve as a guard: with no rule between the two entities a KDException
        // with code SRMERRORCODE005 is thrown and nothing is pushed.
        List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        if (ruleList == null || ruleList.isEmpty()) {
            String errorMessage = ResManager.loadKDString("无可用的转换规则。", "OmPurOrderOpmServiceImpl_18", "scmc-mm-om", new Object[0]);
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[]{errorMessage});
        }else{

            // The rule named by botpNumber is used, else an empty element that leaves the rule to
            // the host; its source and target entity numbers are copied into PushArgs.
            convertRuleElementParam = getBotpRule(sourceEntity, targetEntity, botpNumber);
            if (convertRuleElementParam == null) {
                convertRuleElementParam = new ConvertRuleElement();
            }
            convertRuleElementParam.setSourceEntityNumber(sourceEntity);
            convertRuleElementParam.setTargetEntityNumber(targetEntity);
            PushArgs pushArgs = new PushArgs();
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            pushArgs.setSourceEntityNumber(convertRuleElementParam.getSourceEntityNumber());
            pushArgs.setTargetEntityNumber(convertRuleElementParam.getTargetEntityNumber());
            // A conversion report is requested so the failure branch of doPushStockBill can list
            // per-bill fail messages.
            pushArgs.setBuildConvReport(true);
            pushArgs.setRuleId(convertRuleElementParam.getId());
            // Every (order id, entry id) pair becomes one selected billentry row, so only the
            // listed entries are pushed. Example: {100:[1,2], 200:[5]} yields three selected rows.
            Iterator<Map.Entry<Long, Collection<Long>>> iterator = pushOrderData.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long, Collection<Long>> entry = iterator.next();
                Long entryKey = entry.getKey();
                Collection<Long> entryValue = entry.getValue();
                Iterator<Long> iteratorEntry = entryValue.iterator();
                while (iteratorEntry.hasNext()){
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    Long next = iteratorEntry.next();
                    listSelectedRow.setPrimaryKeyValue(entryKey);
                    listSelectedRow.setEntryEntityKey("billentry");
                    listSelectedRow.setEntryPrimaryKeyValue(next);
                    selectedRowList.add(listSelectedRow);
                }
            }
            pushArgs.setSelectedRows(selectedRowList);
            // The outbound-info map travels along so the pushed target rows can be split after
            // conversion.
            return doPushStockBill(pushArgs,rowSalOutInfoMap);
        }

    }
    /**
     * 按单下推
     */
    private Map<String, Object> doPushStockBill(PushArgs pushArgs, Map<String, List<Map<String, String>>> rowSalOutInfoMap) {
        // Production and expiry dates in the outbound info must use this full date-time pattern;
        // values with only a date fail to parse and are just logged.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Pessimistic defaults: "succed" false with a placeholder message, overwritten only when a
        // later step reaches a clear result; keys are succed, message and data.
        Map<String, Object> returnMap = new HashMap<String, Object>(2);
        {
            returnMap.put("succed",Boolean.FALSE);
            returnMap.put("message", ResManager.loadKDString("没有消息","OmPurOrderOpmServiceImpl_19", "scmc-mm-om", new Object[0]));
        }
        pushArgs.setBuildConvReport(true);
        // Passes the botp_outformula custom parameter as the string "true" to the push.
        pushArgs.addCustomParam("botp_outformula", String.valueOf(Boolean.TRUE));
        // The push builds target bills in memory only; nothing is stored until saveOperate below.
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (result.isSuccess()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // Provider that fills reference data for the loaded target objects, so base-data
            // fields such as material and unit are full objects when the split rows convert
            // quantities.
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            for (DynamicObject bill : targetData) {
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                //单据体行集合
                DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
                // Sequence restarts at 1 for each bill and counts across all split rows of that
                // bill.
                long seq=1l;
                for (DynamicObject billentry : billentrys) {
                    // mainbillentryid links a target row back to its source entry; it is read as a
                    // string to match the map keys.
                    String mainBillEntryId = billentry.getString("mainbillentryid");
                    //处理出库信息
                    if(rowSalOutInfoMap.containsKey(mainBillEntryId)){
                        List<Map<String,String>> entryParamList = rowSalOutInfoMap.get(mainBillEntryId);
                        for (Map<String,String> entryParamsMap  : entryParamList) {
                            //克隆行
                            DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(billentry, false, true);
                            // The copy is given the same parent bill object as the row it was
                            // cloned from.
                            splitEntry.setParent(billentry.getParent());
                            //更新分单行数据
                            setEntryProp(entryParamsMap,splitEntry,sf);
                            // Recomputes prices, discount, amounts, local-currency amounts and
                            // actual prices for the copied row from its new quantity.
                            propertyChange("qty",bill,splitEntry);
                            splitEntry.set("seq",seq);
                            splitBillEntrys.add(splitEntry);
                            seq++;
                        }
                    }
                }
                if(!splitBillEntrys.isEmpty()){
                    //设置行数据到单据
                    bill.set("billentry",splitBillEntrys);
                }
            }
            // Hands the loaded target data back to the push result once the rows have been
            // rebuilt.
            result.release(refDataProvider, mainType);
            List<Object> pkIds = new ArrayList<>(targetData.size());
            try {
                // The save runs with the operation variable "ishasright" set to "true".
                OperateOption operateOption  = OperateOption.create();
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                OperationResult operationResult = SaveServiceHelper.saveOperate(pushArgs.getTargetEntityNumber(), targetData.toArray(new DynamicObject[0]),operateOption);
                if (operationResult != null) {
                    // Success needs both a successful operation and at least one saved primary
                    // key; the saved keys are returned under "data".
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        pkIds.addAll(operationResult.getSuccessPkIds());
                        returnMap.put("data", pkIds);
                        returnMap.put("message", "ok");
                        returnMap.put("succed",Boolean.TRUE);
                    }else{
                        returnMap.put("succed",Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        messageError.append(operationResult.getMessage()).append(System.lineSeparator());
                        // On a failed save, the overall message and every error or validation
                        // message are joined one per line.
                        operationResult.getAllErrorOrValidateInfo().forEach(row->messageError.append(row.getMessage()).append(System.lineSeparator()));
                        returnMap.put("message",messageError.toString());
                    }
                }
            } catch (Throwable throwable) {
                log.error(throwable);
                returnMap.put("succed",Boolean.FALSE);
                returnMap.put("message",ExceptionUtil.getStackTrace(throwable));
            }
        } else {
            // The push itself failed; the message joins the localised prefix, the push message and
            // each bill's fail message from the conversion report.
            returnMap.put("succed",Boolean.FALSE);
            String loadKDString = ResManager.loadKDString("工序委外订单下推单据异常：", "OmPurOrderOpmServiceImpl_20", "scmc-mm-om", new Object[0]);
            StringBuilder message = new StringBuilder();
            message.append(loadKDString).append(System.lineSeparator());
            message.append(result.getMessage());
            result.getBillReports().forEach(row -> {
                message.append(row.getFailMessage());
            });
            returnMap.put("message",message.toString());
            log.info("@@@工序委外订单下推下游单据异常："+result.getMessage());
        }
        return returnMap;
    }

    /**
     * Every key in the outbound-info map carries the source entry id as suffix, e.g. "qty_123" and
     * "suplot_123" for the row whose mainbillentryid is 123; all values are strings.
     */
    private void setEntryProp(Map<String,String> paramMap,DynamicObject entry,SimpleDateFormat sf) {
        String mainBillEntryId = entry.getString("mainbillentryid");
        String qtystr=paramMap.get("qty_"+mainBillEntryId);
        String saloutNo=paramMap.get("saloutNo_"+mainBillEntryId);
        String saloutId=paramMap.get("saloutId_"+mainBillEntryId);
        String saloutEntryId=paramMap.get("saloutEntryId_"+mainBillEntryId);
        String suplot=paramMap.get("suplot_"+mainBillEntryId);
        String proddate=paramMap.get("proddate_"+mainBillEntryId);
        String duedate=paramMap.get("duedate_"+mainBillEntryId);

        // A non-numeric qty makes new BigDecimal throw NumberFormatException, which is caught
        // neither here nor in doPushStockBill.
        if(!kd.bos.orm.util.StringUtils.isEmpty(qtystr)){
            BigDecimal qty=new BigDecimal(qtystr);
            DynamicObject material=entry.getDynamicObject("material");
            DynamicObject baseUnit=entry.getDynamicObject("baseUnit");
            DynamicObject auxptyUnit=entry.getDynamicObject("unit2nd");
            DynamicObject unit=entry.getDynamicObject("unit");

            //转换主数量
            BigDecimal baseqty = this.getDesQtyConv(material, unit, qty, baseUnit);
            //转换辅数量
            BigDecimal auxQty=this.getDesQtyConv(material,baseUnit,baseqty,auxptyUnit);
            // qty is in the row's own unit; the base quantity is converted from unit to baseUnit,
            // and the second quantity from baseUnit to unit2nd using that converted base quantity.
            // A missing unit or conversion makes the derived value zero.
            entry.set("qty",qty);
            entry.set("baseqty",baseqty);
            entry.set("qtyunit2nd",auxQty);
        }
        String targetEntity=paramMap.get("targetEntity");
        // Blank outbound values leave the values the conversion put on the row untouched.
        if(!StringUtils.isEmpty(saloutNo)) {
            entry.set("saleoutstockbillno",saloutNo);
        }
        if(!kd.bos.orm.util.StringUtils.isEmpty(saloutId)) {
            entry.set("saleoutstockid",saloutId);
        }
        if(!kd.bos.orm.util.StringUtils.isEmpty(saloutEntryId)) {
            entry.set("saleoutstockentryid",saloutEntryId);

        }

        // The outbound bill and entry ids are also written as the row's source-system ids.
        if(!kd.bos.orm.util.StringUtils.isEmpty(saloutId)) {
            entry.set("srcsysbillid",saloutId);
        }
        if(!kd.bos.orm.util.StringUtils.isEmpty(saloutEntryId)) {
            entry.set("srcsysbillentryid",saloutEntryId);
        }

        if(!kd.bos.orm.util.StringUtils.isEmpty(suplot)) {
            entry.set("suplot",suplot);
        }
        // A date that does not match the pattern is only logged; if the production date fails, the
        // expiry date is not set either, since both sit in one try block.
        try{
            if(!kd.bos.orm.util.StringUtils.isEmpty(proddate)) {
                entry.set("producedate",sf.parse(proddate));
            }
            if(!kd.bos.orm.util.StringUtils.isEmpty(duedate)) {
                entry.set("expirydate",sf.parse(duedate));
            }
        }
        catch (Exception ex){
            log.error("时间格式转换异常"+ex.getMessage());
        }

        setExtEntryProp(paramMap, entry);

    }

    /**
     * Only the "qty" field triggers a recalculation; any other field name does nothing.
     */
    private void propertyChange(String filedName,DynamicObject bill,DynamicObject splitEnrty) {
        switch (filedName) {
            case QTY:
                qtyPropertyChange(bill, splitEnrty);
                break;
            default:
        }
    }

    /**
     * 数量更新将引起的相关字段联动计算
     *
     * @param dynamicObject 当前行
     */
    private void qtyPropertyChange(DynamicObject bill,DynamicObject dynamicObject) {
        // The header's istax flag decides which unit price is the source: tax-inclusive derives
        // price, tax-exclusive derives priceandtax.
        boolean istax = bill.getBoolean("istax");
        BigDecimal oneHundred = new BigDecimal("100.0");
        if (istax) {
            BigDecimal priceandtax = this.getNullToZero(PRICEANDTAX, dynamicObject);
            BigDecimal taxrate = this.getNullToZero(TAXRATE, dynamicObject);
            // Percentage to fraction, keeping two more decimals than the rate has: 13 becomes
            // 0.13, 13.00 becomes 0.1300.
            taxrate = taxrate.divide(oneHundred, taxrate.scale() + 2, RoundingMode.HALF_UP);
            // Example: priceandtax 11.3 with taxrate 13 gives 11.3 / 1.13 = 10.0000000000, always
            // 10 decimals.
            BigDecimal price = priceandtax.divide(taxrate.add(BigDecimal.ONE), 10, RoundingMode.HALF_UP);
            dynamicObject.set(PRICE, price);
        } else {
            BigDecimal price = this.getNullToZero(PRICE, dynamicObject);
            BigDecimal taxrate = this.getNullToZero(TAXRATE, dynamicObject);
            taxrate = taxrate.divide(oneHundred, taxrate.scale() + 2, RoundingMode.HALF_UP);
            // Example: price 10 with taxrate 13 gives 11.30; this result is not rounded.
            BigDecimal priceandtax = price.multiply(taxrate.add(BigDecimal.ONE));
            dynamicObject.set(PRICEANDTAX, priceandtax);
        }
        // Order matters: the discount amount is computed first because the amount steps read it,
        // the local-currency step reads the amounts, and the actual-price steps read discount,
        // amount and amountandtax.
        this.calDiscountAmount(istax, dynamicObject);
        // 根据含税计算 重新计算无税 反之则相同。
        calEntryAmountFileds(istax, dynamicObject);
        calEntryCurFileds(istax, bill, dynamicObject);
        calActualPrice(dynamicObject);
        calActualTaxPrice(dynamicObject);
    }

    /**
     * 单据体列表框中 金额相关的字段计算
     *
     * @param isTax         是否含税
     * @param dynamicObject 行
     */
    protected void calEntryAmountFileds(Boolean isTax, DynamicObject dynamicObject) {
        // Tax-inclusive rows start from the gross amount, derive tax from it and take amount as
        // the difference; tax-exclusive rows go the other way, from amount to tax to gross.
        if (isTax) {
            calAmountAndTax(isTax, dynamicObject);
            calTaxAmount(isTax, dynamicObject);
            calAmount(isTax, dynamicObject);
        } else {
            calAmount(isTax, dynamicObject);
            calTaxAmount(isTax, dynamicObject);
            calAmountAndTax(isTax, dynamicObject);
        }
    }

    private void calAmount(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            BigDecimal taxAmount = this.getNullToZero(AMOUNTANDTAX, dynamicObject);
            BigDecimal tax = this.getNullToZero(TAXAMOUNT, dynamicObject);
            // For tax-inclusive rows the net amount is whatever remains after tax; it inherits the
            // 2-decimal scale of the two inputs and is not rounded again.
            BigDecimal amount = taxAmount.subtract(tax);
            dynamicObject.set(AMOUNT, amount);
        } else {
            /* 不含税：无税金额 = 单价 * 数量 * (1-(折扣))  */
            BigDecimal price = this.getNullToZero(PRICE, dynamicObject);
            BigDecimal qty = this.getNullToZero(QTY, dynamicObject);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal discountRate = this.getNullToZero(DISCOUNTRATE, dynamicObject);
            String discountType = dynamicObject.getString(DISCOUNTTYPE);
            if (StringUtils.isNotEmpty(discountType)) {
                switch (discountType) {
                    case "A":
                        // Type A treats discountrate as a percentage. Example: price 10, qty 5,
                        // rate 10 gives 50 × 0.90 = 45.00.
                        BigDecimal reDiscountRate = discountRate.divide(ONEHUNDRED,
                                discountRate.scale() + 2, RoundingMode.HALF_UP);
                        amount = price.multiply(qty).multiply(BigDecimal.ONE.subtract(reDiscountRate))
                                .setScale(this.amountPrecision, RoundingMode.HALF_UP);
                        break;
                    case "B":
                    case "C":
                        // Types B and C treat discountrate as a per-unit deduction. Example: qty
                        // 5, price 10, rate 1 gives 5 × 9 = 45.00.
                        amount = qty.multiply(price.subtract(discountRate))
                                .setScale(this.amountPrecision, RoundingMode.HALF_UP);
                        break;
                    // "NULL" is a literal type code meaning no discount; any other unknown code
                    // leaves the amount at zero.
                    case "NULL":
                        amount = qty.multiply(price).setScale(this.amountPrecision, RoundingMode.HALF_UP);
                        break;
                    default:
                        break;
                }
            } else {
                // A missing or empty discount type means no discount: qty × price rounded to
                // amountPrecision.
                amount = qty.multiply(price).setScale(this.amountPrecision, RoundingMode.HALF_UP);
            }
            dynamicObject.set(AMOUNT, amount);

        }
    }

    private void calTaxAmount(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            /* 含税：税额 = 含税金额 * 税率/(1+税率) */
            BigDecimal taxAmount = this.getNullToZero(AMOUNTANDTAX, dynamicObject);
            BigDecimal taxRate = this.getNullToZero(TAXRATE, dynamicObject);
            BigDecimal tax = ZERO;

            // Tax is only computed when both the gross amount and the rate are non-zero; otherwise
            // it stays 0.00. Example: gross 113 at 13 gives 113 × 0.13 / 1.13 = 13.00.
            if (taxAmount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
                tax = taxAmount.multiply(taxRate).divide(taxRate.add(ONE), this.amountPrecision, RoundingMode.HALF_UP);
            }
            dynamicObject.set(TAXAMOUNT, tax);
        } else {
            BigDecimal amount = this.getNullToZero(AMOUNT, dynamicObject);
            BigDecimal taxRate = this.getNullToZero(TAXRATE, dynamicObject);
            BigDecimal tax = ZERO;
            if (amount.compareTo(BigDecimal.ZERO) != 0 && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
                // Example: amount 45 at 13 gives 45 × 0.13 = 5.85.
                tax = amount.multiply(taxRate).setScale(this.amountPrecision, RoundingMode.HALF_UP);
            }

            dynamicObject.set(TAXAMOUNT, tax);
        }
    }

    private void calAmountAndTax(Boolean isTax, DynamicObject dynamicObject) {
        if (isTax) {
            //含税金额 = 含税单价 * 订货数量 - 折扣额
            BigDecimal priceAndTax = this.getNullToZero(PRICEANDTAX, dynamicObject);
            BigDecimal qty = this.getNullToZero(QTY, dynamicObject);
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal discountAmount = this.getNullToZero(DISCOUNTAMOUNT, dynamicObject);
            BigDecimal discountRate = this.getNullToZero(DISCOUNTRATE, dynamicObject);
            String discountType = dynamicObject.getString(DISCOUNTTYPE);
            //根据折扣计算方式计算含税金额 若折扣率==100，则采用下述公式计算
            if ("A".equals(discountType) && discountRate.compareTo(ONEHUNDRED) == 0) {
                taxAmount = qty.multiply(priceAndTax).setScale(this.amountPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
            } else {
                taxAmount = qty.multiply(priceAndTax).subtract(discountAmount).setScale(this.amountPrecision, RoundingMode.HALF_UP);
            }
            // Throws a KDBizException when the gross exceeds MAX_BIGDECIMAL_VALUE, which aborts
            // the whole recalculation and, in the push path, the call itself.
            setTaxAmountErrorTip(taxAmount);
            dynamicObject.set(AMOUNTANDTAX, taxAmount);
        } else {
            /* 不含税：含税金额 = 无税金额 + 税额  */
            BigDecimal amount = this.getNullToZero(AMOUNT, dynamicObject);
            BigDecimal tax = this.getNullToZero(TAXAMOUNT, dynamicObject);
            // For tax-exclusive rows the gross is simply the sum of the already rounded net amount
            // and tax.
            BigDecimal taxAmount = amount.add(tax);
            setTaxAmountErrorTip(taxAmount);
            dynamicObject.set(AMOUNTANDTAX, taxAmount);
        }
    }


    /**
     * Mirrors calEntryAmountFileds: tax-inclusive rows convert the gross and derive the local net
     * amount as a difference, tax-exclusive rows convert the net and derive the local gross as a
     * sum.
     */
    protected void calEntryCurFileds(Boolean isTax, DynamicObject bill, DynamicObject dynamicObject) {
        if (isTax) {
            calCurAmountAndTax(isTax, bill, dynamicObject);
            calCurTaxAmount(bill, dynamicObject);
            calCurAmount(isTax, bill, dynamicObject);
        } else {
            calCurAmount(isTax, bill, dynamicObject);
            calCurTaxAmount(bill, dynamicObject);
            calCurAmountAndTax(isTax, bill, dynamicObject);
        }
    }

    private void calCurAmount(Boolean istax, DynamicObject bill, DynamicObject dynamicObject) {
        if (istax) {
            // Local net equals local gross minus local tax, so the three local values always add
            // up exactly.
            BigDecimal LocalTaxAmount = this.getNullToZero(CURAMOUNTANDTAX, dynamicObject);
            BigDecimal LocalTax = this.getNullToZero(CURTAXAMOUNT, dynamicObject);
            dynamicObject.set(CURAMOUNT, LocalTaxAmount.subtract(LocalTax));
        } else {
            BigDecimal amount = this.getNullToZero(AMOUNT, dynamicObject);
            BigDecimal exchangerate = this.getNullToZero(EXCHANGERATE, bill);
            Object quotation = bill.get("quotation");
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            // Quotation "0" multiplies by the exchange rate, "1" divides by it; any other value,
            // or a zero rate with "1", leaves zero. Example: amount 100 at rate 7 gives 700.00
            // direct and 14.29 indirect.
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = amount.multiply(exchangerate).setScale(this.curAmountPrecision, RoundingMode.HALF_UP);
            } else if (INDIRECT_QUTATION.equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                localTaxAmount = amount.divide(exchangerate, this.curAmountPrecision, RoundingMode.HALF_UP);
            }
            dynamicObject.set(CURAMOUNT, localTaxAmount);
        }
    }

    private void calCurTaxAmount(DynamicObject bill, DynamicObject dynamicObject) {
        Object quotation = bill.get("quotation");
        BigDecimal tax = this.getNullToZero(TAXAMOUNT, dynamicObject);
        BigDecimal exchangerate = this.getNullToZero(EXCHANGERATE, bill);
        BigDecimal localTax = BigDecimal.ZERO;
        // Same direct/indirect rule as the amount conversion, applied to the row's tax, rounded to
        // curAmountPrecision.
        if (DIRECT_QUTATION.equals(quotation)) {
            localTax = tax.multiply(exchangerate).setScale(this.curAmountPrecision, RoundingMode.HALF_UP);
        } else if (INDIRECT_QUTATION.equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) != 0) {
            localTax = tax.divide(exchangerate, this.curAmountPrecision, RoundingMode.HALF_UP);
        }
        dynamicObject.set(CURTAXAMOUNT, localTax);

    }

    private void calCurAmountAndTax(Boolean isTax, DynamicObject bill, DynamicObject dynamicObject) {
        if (isTax) {
            BigDecimal taxAmount = this.getNullToZero(AMOUNTANDTAX, dynamicObject);
            BigDecimal exchangerate = this.getNullToZero(EXCHANGERATE, bill);
            BigDecimal localTaxAmount = BigDecimal.ZERO;
            Object quotation = bill.getString("quotation");
            // Converts the gross amount with the bill's exchange rate under the same quotation
            // rule; a zero indirect rate leaves the local gross at zero.
            if (DIRECT_QUTATION.equals(quotation)) {
                localTaxAmount = taxAmount.multiply(exchangerate).setScale(this.curAmountPrecision, RoundingMode.HALF_UP);
            } else if (INDIRECT_QUTATION.equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) != 0) {
                localTaxAmount = taxAmount.divide(exchangerate, this.curAmountPrecision, RoundingMode.HALF_UP);
            }
            dynamicObject.set(CURAMOUNTANDTAX, localTaxAmount);
        } else {
            // For tax-exclusive rows the local gross is the sum of the already converted net and
            // tax.
            BigDecimal localAmount = this.getNullToZero(CURAMOUNT, dynamicObject);
            BigDecimal localTax = this.getNullToZero(CURTAXAMOUNT, dynamicObject);
            dynamicObject.set(CURAMOUNTANDTAX, localAmount.add(localTax));
        }
    }

    private void calActualPrice(DynamicObject dynamicObject) {
        BigDecimal discountAmount = this.getNullToZero(DISCOUNTAMOUNT, dynamicObject);
        // Without a discount the actual price is just the unit price; with one it is amount / qty.
        // Example: amount 45, qty 5 gives 9.0000000000 at pricePrecision.
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal price = this.getNullToZero(PRICE, dynamicObject);
            dynamicObject.set(ACTUALPRICE, price);
        } else {
            /* 金额/数量*/
            BigDecimal amount = this.getNullToZero(AMOUNT, dynamicObject);
            BigDecimal qty = this.getNullToZero(QTY, dynamicObject);
            // A zero amount or zero quantity sets the actual price to zero instead of dividing by
            // zero.
            if (BigDecimal.ZERO.compareTo(amount) != 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
                BigDecimal price = amount.divide(qty, this.pricePrecision, RoundingMode.HALF_UP);
                dynamicObject.set(ACTUALPRICE, price);
            } else {
                dynamicObject.set(ACTUALPRICE, BigDecimal.ZERO);
            }
        }
    }

    private void calActualTaxPrice(DynamicObject dynamicObject) {
        BigDecimal discountAmount = this.getNullToZero(DISCOUNTAMOUNT, dynamicObject);
        // Same rule as calActualPrice but on the tax-inclusive side: priceandtax when there is no
        // discount, otherwise amountandtax / qty.
        if (BigDecimal.ZERO.compareTo(discountAmount) == 0) {
            BigDecimal taxPrice = this.getNullToZero(PRICEANDTAX, dynamicObject);
            dynamicObject.set(ACTUALTAXPRICE, taxPrice);
        } else {
            /* 含税金额/数量*/
            BigDecimal amountAndTax = this.getNullToZero(AMOUNTANDTAX, dynamicObject);
            BigDecimal qty = this.getNullToZero(QTY, dynamicObject);
            // Guards against division by a zero quantity; a zero gross also yields a zero actual
            // tax price.
            if (BigDecimal.ZERO.compareTo(amountAndTax) != 0 && BigDecimal.ZERO.compareTo(qty) != 0) {
                BigDecimal taxPrice = amountAndTax.divide(qty, this.pricePrecision, RoundingMode.HALF_UP);
                dynamicObject.set(ACTUALTAXPRICE, taxPrice);
            } else {
                dynamicObject.set(ACTUALTAXPRICE, BigDecimal.ZERO);
            }
        }
    }

    /**
     * 最大金额错误提示
     *
     * @param taxAmount 金额
     */
    public static void setTaxAmountErrorTip(BigDecimal taxAmount) {
        // Checks only the upper bound, so negative amounts pass unchecked.
        if (taxAmount.compareTo(MAX_BIGDECIMAL_VALUE) > 0) {
            String message = ResManager.loadKDString("金额大于系统预制数据最大值。", "OmPurOrderOpmServiceImpl_21", "scmc-mm-om",
                    new Object[0]);
            throw new KDBizException(message);
        }
    }
    /**
     * 根据ErrorCode进行消息模板赋值
     *
     * @param errorCode 异常对象
     * @return 异常消息
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        // Builds an exception only to read its formatted message; nothing is thrown.
        KDException kde = new KDException(errorCode, new Object[0]);
        return kde.getMessage();
    }


    /**
     * 折扣率、折扣额、折扣类型 折扣率的计算
     *
     * @param isTax         是否含税
     * @param dynamicObject 当前行
     */
    public void calDiscountAmount(Boolean isTax, DynamicObject dynamicObject) {
        // The discount base is always the tax-inclusive price, whatever the istax flag. Type A
        // example: priceandtax 11.3, qty 5, rate 10 gives 56.5 × 0.10 = 5.65.
        BigDecimal price = this.getNullToZero(PRICEANDTAX, dynamicObject);
        BigDecimal qty = this.getNullToZero(QTY, dynamicObject);
        BigDecimal discountRate = this.getNullToZero(DISCOUNTRATE, dynamicObject);
        String discountType = dynamicObject.getString(DISCOUNTTYPE);
        BigDecimal discountAmount = BigDecimal.ZERO;
        if (StringUtils.isNotEmpty(discountType)) {
            switch (discountType) {
                case "A":
                    discountAmount = price.multiply(qty).multiply(discountRate.divide(
                            ONEHUNDRED, discountRate.scale() + 2, RoundingMode.HALF_UP))
                            .setScale(this.amountPrecision, RoundingMode.HALF_UP);
                    break;
                case "B":
                case "C":
                    // A per-unit discount above the tax-inclusive price is reset to zero and
                    // written back to the row before the amount is computed.
                    if (discountRate.compareTo(price) > 0) {
                        discountRate = BigDecimal.ZERO;
                        dynamicObject.set(DISCOUNTRATE, discountRate);
                    }
                    // Tax-inclusive rows use the per-unit discount as is; tax-exclusive rows scale
                    // it by 1 + tax rate. Example: qty 5, discount 1, tax 13 gives 5.00 and 5.65
                    // respectively.
                    if (isTax) {
                        discountAmount = qty.multiply(discountRate).setScale(this.amountPrecision, RoundingMode.HALF_UP);
                    } else {
                        // 不含税
                        BigDecimal taxRate = this.getNullToZero(TAXRATE, dynamicObject);
                        taxRate = taxRate.divide(ONEHUNDRED, taxRate.scale() + 2, RoundingMode.HALF_UP);
                        discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate))
                                .setScale(this.amountPrecision, RoundingMode.HALF_UP);
                    }
                    break;
                case "NULL":
                default:
                    // do nothing
                    break;
            }
        }
        // Always written, so an empty or unknown discount type resets any earlier discount amount
        // to zero.
        dynamicObject.set(DISCOUNTAMOUNT, discountAmount);
    }


    /**
     * Lets every calculation treat an empty numeric field as zero instead of checking for null.
     */
    public BigDecimal getNullToZero(String key, DynamicObject dynamicObject) {
        BigDecimal value = dynamicObject.getBigDecimal(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /*获取分单单据体扩展属性*/
    private void setExtEntryProp(Map<String, String> paramMap, DynamicObject entry) {
    }
    //获取两个单位之间数量的换算
    private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
                                     DynamicObject desUnit){
        BigDecimal qty = BigDecimal.ZERO;
        // Any missing material, unit or quantity gives zero rather than an exception.
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            qty = BigDecimal.ZERO;
        } else if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            qty = srcQty;
        } else {
            // The conversion is looked up by the material's master id together with the two unit
            // ids.
            Long materialId = material.getLong("masterid.id");
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId,
                    (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
            // No conversion record, or one whose numerator is zero, returns zero instead of
            // dividing by zero.
            if (muConv != null) {
                if (muConv.getInt("numerator") == 0)
                    return qty;
            } else {
                return qty;
            }
            // The rate is denominator / numerator at 10 decimals and the result is source / rate.
            // Example: numerator 1, denominator 12 turns 24 into 2.
            BigDecimal unitRate = new BigDecimal(muConv.getInt("denominator"))
                    .divide(new BigDecimal(muConv.getInt("numerator")), 10, RoundingMode.HALF_UP);
            if (unitRate != null && unitRate.compareTo(BigDecimal.ZERO) != 0) {
                int unitPrecision = desUnit.getInt("precision");
                // A target unit without a precision-rounding setting returns zero, not the
                // unconverted quantity.
                if (kd.bos.orm.util.StringUtils.isEmpty(desUnit.getString("precisionaccount"))) {
                    return qty;
                }
                int account = desUnit.getInt("precisionaccount");
                RoundingMode unitPrecisionType = RoundingMode.HALF_UP;
                // Rounding setting 2 truncates, 3 rounds up, anything else rounds half up, at the
                // target unit's precision.
                if (account == 2) {
                    unitPrecisionType = RoundingMode.DOWN;// 直接舍去
                } else if (account == 3) {
                    unitPrecisionType = RoundingMode.UP;// 直接进一
                }
                qty = srcQty.divide(unitRate, unitPrecision, unitPrecisionType);
            }
        }
        return qty;
    }


    /**
     * 设置操作员
     *
     * @param entitys 待处理列表
     */
    private void handleOperator(List<DynamicObject> entitys) {

        // Fills operator data only for bills that have an org and neither an operator nor an
        // operator group; bills that already carry either are left alone.
        for (DynamicObject bill : entitys) {
            DynamicObject org = bill.getDynamicObject("org");
            /* 组织不为空且未设置操作员时， 补充 默认的 操作员相关信息 */
            DynamicObject operator = bill.getDynamicObject("operator");
            DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
            if (org != null && operator == null && operatorGroup == null) {
                setOperator(bill, org);
            }
        }
    }
    /**
     * 设置操作员
     *
     * @param bill 订单
     * @param org  组织
     */
    private void setOperator(DynamicObject bill, DynamicObject org) {
        /* 筛选条件 操作员所在的操作员组 */
        QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org.getLong("id"));
        // Candidate groups are enabled bd_operatorgroup records of type KCZ that the bill's org
        // may use.
        QFilter qFilter02 = new QFilter("operatorgrouptype", "=", "KCZ");
        qFilter02.and("enable", "=", "1");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                "bd_operatorgroup", new QFilter[]{qFilter01, qFilter02});
        // With no candidate group the bill is left untouched, so existing empty values stay empty.
        if (map.size() != 0) {
            /* 获取操作员列表 */
            long userId = UserServiceHelper.getCurrentUserId();
            QFilter qFilter1 = new QFilter("operatorgrpid", "in", map.keySet());
            QFilter qFilter2 = new QFilter("operatorid", "=", userId);
            QFilter qFilter3 = new QFilter("invalid", "=", "0");
            DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator",
                    "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                    new QFilter[]{qFilter1, qFilter2, qFilter3});
            if (operator != null) {
                // The group is loaded again by the operator's operatorgrpid so the bill gets a
                // group object with its id.
                bill.set("operator", operator);
                /* 查询操作员 对应的操作员组的 id 信息 */
                DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingleFromCache("bd_operatorgroup", "id",
                        new QFilter("id", "=", Long.valueOf(operator.getLong("operatorgrpid"))).toArray());
                bill.set("operatorgroup", operatorGroup);
            } else {
                // No matching operator record for the current user leaves both fields explicitly
                // null.
                bill.set("operator", null);
                bill.set("operatorgroup", null);
            }
        }
    }

    private ConvertRuleElement getBotpRule(String sourceEntity,String targetEntity,String ruleId){
        ConvertRuleElement convertRuleElementParam=null;
        // A non-empty ruleId is loaded directly; without one the method returns null.
        if(!kd.bos.orm.util.StringUtils.isEmpty(ruleId)) {
            convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        }
        else
        {
            List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
            if (ruleList == null || ruleList.isEmpty()) {
                return convertRuleElementParam;
            }
        }
        return convertRuleElementParam;
    }
    /**
     * 校验附件同步接口的请求参数
     *
     * @param parameter 请求参数
     * @return 校验结果
     */
    private InvokeResult checkAttachmentParameter(String parameter) {
        // A null or empty string fails before any parsing.
        if (parameter == null || "".equals(parameter)) {
            return InvokeResult.failure(ResManager.loadKDString("订单同步供应商附件，参数不能为空，请您按照接口规范的请求参数调用微服务。",
                    "OmPurOrderOpmServiceImpl_10", "scmc-mm-om", new Object[0]));
        }
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(parameter, Map.class);
        // 工序委外订单id
        Long orderBillId = (Long) map.get("orderBillId");
        // The order id is required for both add and delete requests.
        if (orderBillId == null) {
            return InvokeResult.failure(ResManager.loadKDString("工序委外订单ID参数必填，不能为空。",
                    "OmPurOrderOpmServiceImpl_11", "scmc-mm-om", new Object[0]));
        }
        // 附件列表
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) map.get("attachmentList");
        // 操作类型 A：新增附件 B:删除附件
        String type = (String) map.get("type");

        // For adds, every attachment must have a non-empty uid, name and url and a size; the first
        // gap returns a failure naming that field. A null list throws here and the caller turns
        // that into a failure.
        if ("A".equals(type)) {
            for (Map<String, Object> attachment : attachmentList) {
                String uid = (String) attachment.get("uid");
                if (uid == null || "".equals(uid)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表uid参数不能为空。",
                            "OmPurOrderOpmServiceImpl_12", "scmc-mm-om", new Object[0]));
                }
                String name = (String) attachment.get("name");
                if (name == null || "".equals(name)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表name参数不能为空。",
                            "OmPurOrderOpmServiceImpl_13", "scmc-mm-om", new Object[0]));
                }
                Integer size = (Integer) attachment.get("size");
                if (size == null) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表size参数不能为空。",
                            "OmPurOrderOpmServiceImpl_14", "scmc-mm-om", new Object[0]));
                }
                String url = (String) attachment.get("url");
                if (url == null || "".equals(url)) {
                    return InvokeResult.failure(ResManager.loadKDString("同步供应商附件，附件列表url参数不能为空。",
                            "OmPurOrderOpmServiceImpl_15", "scmc-mm-om", new Object[0]));
                }
            }
        } else if ("B".equals(type)) {
            // Deletes only need each attachment's uid.
            for (Map<String, Object> attachment : attachmentList) {
                String uid = (String) attachment.get("uid");
                if (uid == null || "".equals(uid)) {
                    return InvokeResult.failure(ResManager.loadKDString("附件删除，附件列表uid参数不能为空。",
                            "OmPurOrderOpmServiceImpl_16", "scmc-mm-om", new Object[0]));
                }
            }
        } else {
            // Any type other than "A" or "B", including a missing one, is rejected.
            return InvokeResult.failure(ResManager.loadKDString("附件不在新增和删除类型中，请检测tpye的枚举范围。",
                    "OmPurOrderOpmServiceImpl_17", "scmc-mm-om", new Object[0]));
        }
        return InvokeResult.success();
    }

    /**
     * 承诺日期改变接口参数校验
     *
     * @param parameter 请求参数
     * @return 校验结果
     */
    private InvokeResult checkProsiseParameter(Map<String, Object> parameter) {
        // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
        // rather than failing the check below.
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (parameter == null) {
            return InvokeResult
                    .failure(ResManager.loadKDString("订单承诺日期的改变，参数不能为空，请您按照接口规范的请求参数调用微服务。",
                            "OmPurOrderOpmServiceImpl_0", "scmc-mm-om", new Object[0]));
        }
        // A missing "batchBills" throws a NullPointerException in the loop, which
        // writeBackPromiseDate catches and returns as a failure.
        List<Map<String, Object>> parameterList = (List<Map<String, Object>>) parameter.get("batchBills");
        // Stops at the first invalid order or entry and returns only that failure; nothing is
        // written for any order.
        for (Map<String, Object> orderBill : parameterList) {
            // 工序委外订单id
            Long orderBillId = (Long) orderBill.get("orderBillId");
            if (orderBillId == null) {
                return InvokeResult.failure(ResManager.loadKDString("工序委外订单ID参数必填，不能为空。",
                        "OmPurOrderOpmServiceImpl_1", "scmc-mm-om", new Object[0]));
            }
            // 工序委外订单分录信息
            List<Map<String, Object>> billEntry = (List<Map<String, Object>>) orderBill.get("billEntry");
            if (billEntry == null || billEntry.size() == 0) {
                return InvokeResult.failure(
                        ResManager.loadKDString("key值：billEntry的参数时必填项，不能为空，请您按照接口规范请求参数。",
                                "OmPurOrderOpmServiceImpl_2", "scmc-mm-om", new Object[0]));
            }
            for (Map<String, Object> orderBillEntry : billEntry) {
                // 承诺日期
                String promiseDate = (String) orderBillEntry.get("promiseDate");
                // promiseDate is cast to String, so a non-string value throws a ClassCastException
                // that the caller turns into a failure.
                if (promiseDate == null) {
                    return InvokeResult.failure(ResManager.loadKDString("承诺日期参数必填，不能为空。",
                            "OmPurOrderOpmServiceImpl_3", "scmc-mm-om", new Object[0]));
                }
                try {
                    shortFormat.parse(promiseDate);
                } catch (ParseException e) {
                    log.error(e.getMessage());
                    return InvokeResult.failure(ResManager.loadKDString("承诺日期参数不符合规范，请按照如下格式：yyyy-MM-dd。",
                            "OmPurOrderOpmServiceImpl_4", "scmc-mm-om", new Object[0]));
                }
                // 工序委外订单分录ID
                Long entryId = (Long) orderBillEntry.get("entryId");
                // The entry id is checked after the date, so a row lacking both reports the date
                // problem first.
                if (entryId == null) {
                    return InvokeResult.failure(ResManager.loadKDString("工序委外订单分录ID参数必填，不能为空。",
                            "OmPurOrderOpmServiceImpl_5", "scmc-mm-om", new Object[0]));
                }
            }
        }
        return InvokeResult.success();
    }

    /**
     * 序列化成复杂的集合对象
     *
     * @param o 集合对象
     * @return 返回序列化字符串
     */
    private String serialization(Object o) {
        // A null argument becomes "param is null", a Map or List becomes JSON, a Long becomes its
        // decimal text, and any other type yields an empty string.
        String jsonString = "";
        if (o == null) {
            jsonString = "param is null";
        } else if (o instanceof Map || o instanceof List) {
            jsonString = SerializationUtils.toJsonString(o);
        } else if (o instanceof Long) {
            jsonString = String.valueOf(o);
        }
        return jsonString;
    }
}
