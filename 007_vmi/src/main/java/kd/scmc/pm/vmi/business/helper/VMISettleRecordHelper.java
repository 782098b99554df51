/*
 * Builds VMI settle record data from transfer bills, tracks the purchase-in and inventory bills
 * generated for each transfer row, and writes the records as pm_vmisettlerecord objects.
 * buildTransferBillInfo4Record returns record infos keyed by transfer bill id, and it also assigns
 * bill numbers and one shared lot number. The status and message methods take and return that same
 * map, while saveVMIRecord and updateVMIRecord re-key it by record id to match stored objects.
 * convertDynamic2Info rebuilds infos from stored records, updateRecordVirBillStatus refreshes
 * generated bill statuses from the database, and groupBySettle and queryTransferBillAndRecord
 * select records by lot number. The static paramFileList decides which row fields go into each
 * record's settle parameter snapshot, and setFieldList4Param can replace it.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordEntryInfo;
import kd.scmc.pm.vmi.business.pojo.VMISettleRecordInfo;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.scmc.pm.vmi.common.utils.DateUtil;

public class VMISettleRecordHelper {

    /**
     * Row fields copied into the settle parameter snapshot by buildCurrenctSettleParam; it is
     * public, static and mutable, so replacing or changing it affects every later snapshot in the
     * process.
     */
    public static List<String> paramFileList = new ArrayList<>(
        Arrays.asList("qty", "baseqty", "auxqty", "istax", "price", "taxrateid", "taxrate", "priceandtax", "amountandtax"));

    /**
     * Table name used for id generation in addBillNoAndLotNo, where the generated ids become
     * fallback bill numbers.
     */
    public static String VMISETTLERECORD_TABLE = "t_pm_vmisrecord";

    public final static String dateTimeFormatString = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final Log log = LogFactory.getLog(VMISettleRecordHelper.class);

    /**
     * Builds one settle record info per transfer bill, keyed by the transfer bill id.
     */
    public static Map<Long, VMISettleRecordInfo> buildTransferBillInfo4Record(List<DynamicObject> transferBills,
        VMISettleParam settleParam) {
        // Each transfer bill becomes one record with one entry per bill row; the map is keyed by
        // transfer bill id, not record id, and the message methods below expect that key.
        Map<Long, VMISettleRecordInfo> recordInfoMap = new HashMap<>(10);
        // The settle date defaults to now and is replaced only when the param map carries
        // "settledate", parsed as epoch milliseconds; a non-numeric value throws
        // NumberFormatException.
        Date settleDate = new Date();
        Map<String, String> paramMap = settleParam.getParam();
        if (paramMap != null) {
            String settledate = paramMap.get("settledate");
            if (settledate != null) {
                settleDate = new Date(Long.parseLong(settledate));
            }
        }
        // One id per bill is generated up front and matched to the bill by index i, so every
        // record has its primary key before anything is saved; the update paths later find records
        // by these ids.
        long[] recordPks = DB.genLongIds("t_pm_vmisrecord", transferBills.size());
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (int i = 0; i < transferBills.size(); i++) {
            DynamicObject bill = transferBills.get(i);
            // The parameter JSON is built per bill, so each record stores only its own rows'
            // parameters.
            String paramJson = buildSettleParam(bill, paramMap);
            Long id = (Long)bill.getPkValue();
            Long invOrgId = (Long)bill.getDynamicObject("org").getPkValue();
            Long purOrgId = (Long)bill.getDynamicObject("purorg").getPkValue();

            VMISettleRecordInfo recordInfo =
                new VMISettleRecordInfo(settleDate, invOrgId, purOrgId, settleParam.getSettleType().getValue(), currentUserId, paramJson);
            recordInfo.setId(recordPks[i]);
            String srcBillForm = bill.getDynamicObject("srcbillform").getPkValue().toString();
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            Map<Long, VMISettleRecordEntryInfo> recordEntryInfos = new HashMap<>(10);
            String billno = bill.getString("billno");
            for (int j = 0; j < billEntry.size(); j++) {
                DynamicObject row = (DynamicObject)billEntry.get(j);
                // Material is stored as its master id rather than the row's own material id.
                Long material = row.getLong("material.masterid.id");
                Long supplier = (Long)row.getDynamicObject("supplier").getPkValue();
                Long entryid = row.getLong("id");
                Long unit = (Long)row.getDynamicObject("unit").getPkValue();
                Long baseunit = (Long)row.getDynamicObject("baseunit").getPkValue();
                DynamicObject auxunitDym = row.getDynamicObject("auxunit");
                // A row without an auxiliary unit gets 0 instead of null.
                Long auxunit = (auxunitDym == null) ? Long.valueOf(0L) : (Long)auxunitDym.getPkValue();
                Integer seq = row.getInt("seq");
                BigDecimal qty = row.getBigDecimal("qty");
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                BigDecimal auxqty = row.getBigDecimal("auxqty");
                // The source is fixed to "pm_transferbill", with bill id, row id, seq and bill
                // number as the link; later matching by srcbillentryid relies on this entry id.
                VMISettleRecordEntryInfo entryInfo = new VMISettleRecordEntryInfo(material, supplier, unit, baseunit, auxunit,
                    "pm_transferbill", id, entryid, seq, billno, srcBillForm, qty, baseqty, auxqty);
                // Keyed by entry id; a duplicate entry id would keep only the last row.
                recordEntryInfos.put(entryid, entryInfo);
            }
            recordInfo.setEntryInfos(recordEntryInfos);
            recordInfoMap.put(id, recordInfo);
        }
        // Bill numbers and the lot number are filled only after all records exist, because the
        // code rule is requested for the whole batch in one call.
        recordInfoMap = addBillNoAndLotNo(recordInfoMap);
        return recordInfoMap;
    }

    /**
     * Assigns a bill number from the code rule and a shared settle lot number to every record.
     */
    private static Map<Long, VMISettleRecordInfo> addBillNoAndLotNo(Map<Long, VMISettleRecordInfo> recordInfoMap) {
        // Empty input, or no built objects, returns the map unchanged with billno and lot number
        // left unset.
        if (CommonUtils.isNull(recordInfoMap)) {
            return recordInfoMap;
        }
        // Full record objects are built here only so the code rule can be evaluated against them;
        // they are not saved by this method.
        Map<Long, DynamicObject> recordDymMap = getAllRecordDym(recordInfoMap);
        if (CommonUtils.isNull(recordDymMap)) {
            return recordInfoMap;
        }

        List<Long> billIdList = new ArrayList<>(10);
        List<DynamicObject> recordList = new ArrayList<>(10);
        // Both lists are filled in one pass over the same map, so index i in billIdList matches
        // index i in recordList and in the numbers produced for it.
        recordDymMap.entrySet().forEach(entry -> {
            billIdList.add(entry.getKey());
            recordList.add(entry.getValue());
        });

        // generated ids serve as bill numbers when the code rule yields none
        List<String> billNos = new ArrayList<>(8);
        // Ids are generated before the code rule call, so a fallback exists for every record
        // whether the rule returns blanks or fails.
        long[] ids = DBServiceHelper.genLongIds(VMISETTLERECORD_TABLE, recordList.size());
        try {
            // The numbers are matched back by index, so their order must follow recordList.
            billNos = CodeRuleServiceHelper.getNumbers("pm_vmisettlerecord", recordList);
            // Blank numbers are replaced one by one; for example numbers ["A1", "", "A3"] with ids
            // [7, 8, 9] become ["A1", "8", "A3"].
            for (int i = 0; i < billNos.size(); i++) {
                String billNo = billNos.get(i);
                if (StringUtils.isEmpty(billNo)) {
                    billNos.set(i, String.valueOf(ids[i]));
                }
            }
        } catch (Exception e) {
            // The error is logged with the stack trace and every record is numbered from its
            // generated id; when getNumbers itself throws, billNos is still the empty list created
            // above.
            log.error("\u83b7\u53d6VMI\u7ed3\u7b97\u8bb0\u5f55\u7f16\u7801\u89c4\u5219\u51fa\u9519\uff1a" + Arrays.toString(e.getStackTrace()));
            for (int i = 0; i < ids.length; i++) {
                billNos.add(String.valueOf(ids[i]));
            }
        }

        // One lot number, the current server time formatted with milliseconds, is shared by every
        // record of this call; groupBySettle and queryTransferBillAndRecord later select records
        // by it.
        String settleRecordLotNumber = DateUtil.formatDateHasMs(TimeServiceHelper.now());

        // Numbers are written back through billIdList, which maps position i to the transfer bill
        // key of recordInfoMap.
        for (int i = 0; i < billNos.size(); i++) {
            String billNo = billNos.get(i);
            Long billId = billIdList.get(i);
            VMISettleRecordInfo recordInfo = recordInfoMap.get(billId);
            recordInfo.setBillno(billNo);
            recordInfo.setSettleLotNo(settleRecordLotNumber);
        }
        return recordInfoMap;
    }

    /**
     * Builds a new, unsaved pm_vmisettlerecord object for each record info, keyed as the input map
     * is; the entity metadata is fetched once and reused for all records.
     */
    public static Map<Long, DynamicObject> getAllRecordDym(Map<Long, VMISettleRecordInfo> recordInfoMap) {
        Map<Long, DynamicObject> records = new HashMap<>(10);
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType("pm_vmisettlerecord");
        for (Entry<Long, VMISettleRecordInfo> recordInfoEntry : recordInfoMap.entrySet()) {
            VMISettleRecordInfo recordInfo = recordInfoEntry.getValue();
            DynamicObject record = buildRecord2DynamicObject(recordInfo, type);
            records.put(recordInfoEntry.getKey(), record);
        }
        return records;
    }

    /**
     * The two status maps map generated bill ids to status codes; a record counts as successful
     * only when every row has both bill ids and both statuses equal "C". Null is returned only
     * when all three maps are empty, otherwise the maps are read directly and should be non-null.
     */
    public static Map<Long, VMISettleRecordInfo> updateRecordStatusBySettle(Map<Long, String> purInBillIdAndStatusMap,
        Map<Long, String> invBillIdAndStatusMap, Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        if (CommonUtils.isNull(purInBillIdAndStatusMap) && CommonUtils.isNull(invBillIdAndStatusMap)
            && CommonUtils.isNull(settleRecordInfoMap)) {
            return null;
        }

        for (Map.Entry<Long, VMISettleRecordInfo> recordInfoEntry : settleRecordInfoMap.entrySet()) {
            // Null records and records without entries are skipped and keep their current result.
            VMISettleRecordInfo record = recordInfoEntry.getValue();
            if (CommonUtils.isNull(record)) {
                continue;
            }
            Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }

            // hasVirBill turns true once a row with both bill ids is seen; the loop breaks at the
            // first row lacking either id, so which rows get checked depends on the entry map's
            // iteration order.
            boolean success = true;
            boolean hasVirBill = false;
            for (Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo recordEntryInfo = entry.getValue();
                Long purInBillId = recordEntryInfo.getPurInBillId();
                Long invBillId = recordEntryInfo.getInvBillId();
                // a row without both generated bills makes the whole record unsuccessful
                if (purInBillId == null || purInBillId.compareTo(0L) == 0 || invBillId == null || invBillId.compareTo(0L) == 0) {
                    success = false;
                    break;
                }

                hasVirBill = true;
                // A bill id missing from the status map gives null, which fails the "C" check and
                // is stored as null on the row.
                String purInStatus = purInBillIdAndStatusMap.get(purInBillId);
                if (!"C".equals(purInStatus)) {
                    success = false;
                }
                recordEntryInfo.setPurInBillStatus(purInStatus);
                if (invBillId != null && invBillId.compareTo(0L) != 0) {
                    String invStatus = invBillIdAndStatusMap.get(invBillId);
                    if (!"C".equals(invStatus)) {
                        success = false;
                    }
                    recordEntryInfo.setInvBillStatus(invStatus);
                }
            }
            // Worked cases: if the first row visited lacks a bill id, hasVirBill stays false and
            // the result becomes WARNNING; if a later row lacks one, or any status is not "C", the
            // result is left as it was; only rows that are all complete with all "C" statuses
            // clear the details and set SETTLESCUESS.
            if (!hasVirBill) {
                record.setSelttleResult(VMISettleResultEnum.WARNNING);
            } else if (success) {
                record.setSettledetails(null);
                record.setSelttleResult(VMISettleResultEnum.SETTLESCUESS);
            }
        }
        return settleRecordInfoMap;
    }

    /**
     * Appends operation failure messages, keyed by generated bill id, to the records whose rows
     * reference that bill, and sets resultEnum on every record that has rows, whether any message
     * matched or not.
     */
    public static Map<Long, VMISettleRecordInfo> addTargetBillOpFailMsg(Map<Long, VMISettleRecordInfo> records,
        Map<Long, String> opFialMsg, VMISettleResultEnum resultEnum) {
        if (CommonUtils.isNull(records) || CommonUtils.isNull(opFialMsg)) {
            return records;
        }
        for (Map.Entry<Long, VMISettleRecordInfo> recordEntry : records.entrySet()) {
            // Each record works on its own copy, so a message is added at most once per record
            // even when several rows share a bill, while other records can still pick up the same
            // message.
            HashMap<Long, String> tempFailMsg = new HashMap<>(opFialMsg);
            VMISettleRecordInfo recordInfo = recordEntry.getValue();
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            if (CommonUtils.isNull(entryInfos)) {
                continue;
            }
            recordInfo.setSelttleResult(resultEnum);
            for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                VMISettleRecordEntryInfo entryInfo = entry.getValue();
                Long purInBillId = entryInfo.getPurInBillId();
                Long invBillId = entryInfo.getInvBillId();

                // A purchase-in message takes precedence: when one is found, continue skips the
                // inventory bill check for that row, so a row whose two bills both failed adds
                // only the purchase-in message.
                if (purInBillId != null) {
                    String purInErrorMsg = tempFailMsg.get(purInBillId);
                    if (StringUtils.isNotEmpty(purInErrorMsg)) {
                        tempFailMsg.remove(purInBillId);
                        recordInfo.addSettledetails(purInErrorMsg);
                        continue;
                    }
                }
                if (invBillId != null) {
                    String invErrorMsg = tempFailMsg.get(invBillId);
                    if (StringUtils.isNotEmpty(invErrorMsg)) {
                        tempFailMsg.remove(invBillId);
                        recordInfo.addSettledetails(invErrorMsg);
                    }
                }
            }
        }
        return records;
    }

    /**
     * Sets resultEnum on the records of the listed transfer bills and appends the same exception
     * message to each; every id in transferBillIds is expected to be a key of records, since the
     * looked-up record is used without a null check.
     */
    public static Map<Long, VMISettleRecordInfo> addExceptionMsg(Map<Long, VMISettleRecordInfo> records, Collection<Long> transferBillIds,
        String exceptionMsg, VMISettleResultEnum resultEnum) {
        if (CommonUtils.isNull(records) || CommonUtils.isNull(transferBillIds) || CommonUtils.isNull(exceptionMsg)) {
            return records;
        }
        for (Long transferBillId : transferBillIds) {
            VMISettleRecordInfo recordInfo = records.get(transferBillId);
            recordInfo.setSelttleResult(resultEnum);
            recordInfo.addSettledetails(exceptionMsg);
        }
        return records;
    }

    /**
     * Rebuilds record infos from stored pm_vmisettlerecord objects, with details reset to an empty
     * string and the result set to tarSettleSult; the entries carry the transfer, inventory and
     * purchase-in links and quantities.
     */
    public static Map<Long, VMISettleRecordInfo> convertDynamic2Info(List<DynamicObject> records, VMISettleResultEnum tarSettleSult) {
        Map<Long, VMISettleRecordInfo> settleNoAndRecrods = new HashMap<>(10);
        // Null or empty input returns an empty map rather than null.
        if (records == null || records.size() == 0) {
            return settleNoAndRecrods;
        }
        for (DynamicObject recordDym : records) {
            VMISettleRecordInfo info = new VMISettleRecordInfo();
            String lotNo = recordDym.getString("settlelotno");
            Long id = recordDym.getLong("id");
            info.setId(id);
            info.setSettleLotNo(lotNo);
            info.setSettledetails("");
            info.setSelttleResult(tarSettleSult);
            Map<Long, VMISettleRecordEntryInfo> entryInfos = new HashMap<>();
            // The map key is the srcbillid of the last row read, so all rows of a record are taken
            // to share one transfer bill; a record with no rows is put under a null key.
            Long tranferBillId = null;
            DynamicObjectCollection billEntry = recordDym.getDynamicObjectCollection("billentry");
            for (DynamicObject rowDym : billEntry) {
                tranferBillId = rowDym.getLong("srcbillid");
                String tranferBillNo = rowDym.getString("srcbillnumber");

                // The source form is read as a String primary key, so srcbillform must be loaded
                // and non-null on every row.
                String srcForm = (String)rowDym.getDynamicObject("srcbillform").getPkValue();

                Long tranferEntryId = rowDym.getLong("srcbillentryid");
                BigDecimal qty = rowDym.getBigDecimal("qty");
                BigDecimal baseQty = rowDym.getBigDecimal("baseqty");
                BigDecimal auxQty = rowDym.getBigDecimal("auxqty");
                Long invBillId = rowDym.getLong("invbillid");
                String invbillentity = rowDym.getString("invbillentity");
                String invBillNo = rowDym.getString("invbillnumber");
                int invSeq = rowDym.getInt("invbillentryseq");
                long invBillEntryID = rowDym.getLong("invbillentryid");
                String invbillStatus = rowDym.getString("invbillstatus");

                String purinentity = rowDym.getString("purinbillentity");
                Long purInBillId = rowDym.getLong("purinbillid");
                String purInBillNo = rowDym.getString("purinbillnumber");
                int purInSeq = rowDym.getInt("purinbillentryseq");
                long purInEntryId = rowDym.getLong("purinbillentryid");
                String purInBillStatus = rowDym.getString("purinbillstatus");
                VMISettleRecordEntryInfo recordEntryInfo = new VMISettleRecordEntryInfo(tranferBillId, tranferEntryId, invBillId, invbillentity,
                    invBillEntryID, invSeq, invBillNo, invbillStatus, purInBillId, purinentity, purInEntryId, purInSeq, purInBillNo,
                    purInBillStatus, srcForm);
                recordEntryInfo.setSrcBillId(tranferBillId);
                recordEntryInfo.setSrcBillNumber(tranferBillNo);
                recordEntryInfo.setQty(qty);
                recordEntryInfo.setBaseQty(baseQty);
                recordEntryInfo.setAuxQty(auxQty);
                // Entries are keyed by the transfer bill entry id, the same key
                // getAllUpdateRecordDym uses to match stored rows.
                entryInfos.put(tranferEntryId, recordEntryInfo);
            }
            info.setEntryInfos(entryInfos);
            settleNoAndRecrods.put(tranferBillId, info);
        }
        return settleNoAndRecrods;
    }

    /**
     * With firstSave, records are built fresh and run through the save operation; otherwise
     * existing records are loaded by id with only the result and bill link fields, the new values
     * are copied in, and they are saved through the operation.
     */
    public static void saveVMIRecord(Map<Long, VMISettleRecordInfo> records, boolean firstSave) {
        if (records == null || records.isEmpty()) {
            return;
        }
        if (firstSave) {
            Map<Long, DynamicObject> allRecordDym = getAllRecordDym(records);
            if (CommonUtils.isNull(allRecordDym)) {
                return;
            }
            Collection<DynamicObject> values = allRecordDym.values();
            SaveServiceHelper.saveOperate("pm_vmisettlerecord", values.toArray(new DynamicObject[0]), OperateHelper.getOperateOption());
        } else {
            Map<Long, VMISettleRecordInfo> recordIdMap = new HashMap<>(10);
            // The input is keyed by transfer bill id, so it is re-keyed by record id to match the
            // loaded objects' primary keys; if two infos share an id, the later one wins.
            records.values().forEach(recordInfo -> {
                VMISettleRecordInfo info = recordIdMap.put(recordInfo.getId(), recordInfo);
            });
            // Only the fields from getUpdateRecordFields are loaded, so only those can be changed
            // by this save.
            DynamicObject[] recordDyms = BusinessDataServiceHelper.load("pm_vmisettlerecord", getUpdateRecordFields(),
                new QFilter[] {new QFilter("id", "in", recordIdMap.keySet())});
            List<DynamicObject> updateRecordDym = getAllUpdateRecordDym(recordIdMap, Arrays.asList(recordDyms));
            SaveServiceHelper.saveOperate("pm_vmisettlerecord", updateRecordDym.toArray(new DynamicObject[0]),
                OperateHelper.getOperateOption());
        }
    }

    /**
     * Loads and copies exactly like the non-first branch of saveVMIRecord, but writes through
     * SaveServiceHelper.update instead of saveOperate, and returns early when no loaded record
     * matched.
     */
    public static void updateVMIRecord(Map<Long, VMISettleRecordInfo> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        Map<Long, VMISettleRecordInfo> recordIdMap = new HashMap<>(10);
        records.values().forEach(recordInfo -> {
            VMISettleRecordInfo info = recordIdMap.put(recordInfo.getId(), recordInfo);
        });
        DynamicObject[] recordDyms = BusinessDataServiceHelper.load("pm_vmisettlerecord", getUpdateRecordFields(),
            new QFilter[] {new QFilter("id", "in", recordIdMap.keySet())});
        List<DynamicObject> updateRecordDym = getAllUpdateRecordDym(recordIdMap, Arrays.asList(recordDyms));
        if (CommonUtils.isNull(updateRecordDym)) {
            return;
        }
        SaveServiceHelper.update(updateRecordDym.toArray(new DynamicObject[0]));
    }

    /**
     * Field list shared by both update paths; any field set in getAllUpdateRecordDym must be
     * listed here to be loaded.
     */
    private static String getUpdateRecordFields() {
        String fields = "settleresult,settledetail,settledetail_tag,billentry,billentry.srcbillentryid,billentry.srcbillid,"
            + "billentry.purinbillstatus,billentry.purinbillentity,"
            + "billentry.purinbillid,billentry.purinbillnumber,billentry.purinbillentryid,billentry.purinbillentryseq,"
            + "billentry.invbillstatus,billentry.invbillentity,"
            + "billentry.invbillid,billentry.invbillnumber,billentry.invbillentryid,billentry.invbillentryseq";

        return fields;
    }

    /**
     * Copies result, details and generated bill links from each info onto its loaded record,
     * matching records by primary key and rows by srcbillentryid.
     */
    private static List<DynamicObject> getAllUpdateRecordDym(Map<Long, VMISettleRecordInfo> settleRecordInfoMap,
        List<DynamicObject> recordList) {
        List<DynamicObject> updateRecordList = new ArrayList<>(10);
        if (CommonUtils.isNull(settleRecordInfoMap) || CommonUtils.isNull(recordList)) {
            return updateRecordList;
        }
        for (DynamicObject recordDym : recordList) {
            // The primary key is passed as Object to a Long-keyed map, so the lookup matches only
            // when the loaded key is a Long.
            Object pkValue = recordDym.getPkValue();
            VMISettleRecordInfo recordInfo = settleRecordInfoMap.get(pkValue);
            // Loaded records with no matching info are skipped and not returned, so they are not
            // saved.
            if (CommonUtils.isNull(recordInfo)) {
                continue;
            }
            DynamicObjectCollection billEntry = recordDym.getDynamicObjectCollection("billentry");
            String settledetails = recordInfo.getSettledetails();
            recordDym.set("settleresult", recordInfo.getSelttleResult());
            recordDym.set("settledetail_tag", settledetails);
            // The full details go to the _tag field and at most 512 characters to settledetail, as
            // in buildRecord2DynamicObject.
            recordDym.set("settledetail", getShortMsg(settledetails));
            Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
            for (DynamicObject row : billEntry) {
                Long transferBillEntryId = row.getLong("srcbillentryid");
                // Each stored row's srcbillentryid must be a key in the info's entries; a missing
                // one gives a null entry info, and the set calls below then throw.
                VMISettleRecordEntryInfo recordEntryInfo = entryInfos.get(transferBillEntryId);
                row.set("purinbillstatus", recordEntryInfo.getPurInBillStatus());
                row.set("purinbillid", recordEntryInfo.getPurInBillId());
                row.set("purinbillentity", recordEntryInfo.getPurInBillEntity());
                row.set("purinbillentryid", recordEntryInfo.getPurInBillEntryId());
                row.set("purinbillentryseq", recordEntryInfo.getPurInBillEntrySeq());
                row.set("purinbillnumber", recordEntryInfo.getPurInBillNumber());
                row.set("invbillstatus", recordEntryInfo.getInvBillStatus());
                row.set("invbillid", recordEntryInfo.getInvBillId());
                row.set("invbillentity", recordEntryInfo.getInvBillEntity());
                row.set("invbillentryid", recordEntryInfo.getInvBillEntryId());
                row.set("invbillentryseq", recordEntryInfo.getInvBillEntrySeq());
                row.set("invbillnumber", recordEntryInfo.getInvBillNumber());
            }
            updateRecordList.add(recordDym);
        }
        return updateRecordList;
    }

    /**
     * Converts a VMISettleRecordInfo into a new pm_vmisettlerecord DynamicObject.
     */
    private static DynamicObject buildRecord2DynamicObject(VMISettleRecordInfo recordInfo, DynamicObjectType type) {
        // The id is copied when present, so the saved record keeps the id generated in
        // buildTransferBillInfo4Record and the update paths can later find it by that id.
        DynamicObject record = new DynamicObject(type);
        Long id = recordInfo.getId();
        if (id != null) {
            record.set("id", id);
        }
        // pur org
        record.set("org_id", recordInfo.getPurOrdId());
        // inv org
        record.set("recorg_id", recordInfo.getRecOrgId());
        record.set("billno", recordInfo.getBillno());
        record.set("settlelotno", recordInfo.getSettleLotNo());
        record.set("settledate", recordInfo.getSettleDate());
        record.set("settlementman_id", recordInfo.getSettlementMan());
        record.set("settletype", recordInfo.getSettleType());
        record.set("settleresult", recordInfo.getSelttleResult());
        // full text goes to the _tag field, a truncated copy to the plain field
        record.set("settleparam_tag", recordInfo.getSettlePram());
        record.set("settleparam", getShortMsg(recordInfo.getSettlePram()));
        String settledetails = recordInfo.getSettledetails();
        record.set("settledetail_tag", settledetails);
        record.set("settledetail", getShortMsg(settledetails));
        // Creator and create time come from the current user and server time when the object is
        // built, not from the info.
        record.set("creator_id", UserServiceHelper.getCurrentUserId());
        record.set("createtime", TimeServiceHelper.now());
        Map<Long, VMISettleRecordEntryInfo> entryInfos = recordInfo.getEntryInfos();
        DynamicObjectCollection billEntry = record.getDynamicObjectCollection("billentry");
        // One new row is added per entry info, in the entry map's iteration order; fields ending
        // in _id take bare ids rather than objects.
        for (Map.Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
            VMISettleRecordEntryInfo entryInfo = entry.getValue();
            DynamicObject row = billEntry.addNew();
            row.set("material", entryInfo.getMaterial());
            row.set("supplier", entryInfo.getSupplier());
            row.set("qty", entryInfo.getQty());
            row.set("baseqty", entryInfo.getBaseQty());
            row.set("auxqty", entryInfo.getAuxQty());
            row.set("unit", entryInfo.getUnit());
            row.set("baseunit", entryInfo.getBaseUnit());
            row.set("auxunit", entryInfo.getAuxUnit());
            row.set("srcbillentity", entryInfo.getSrcBillEntity());
            row.set("srcbillentryid", entryInfo.getSrcBillEntryId());
            row.set("srcbillentryseq", entryInfo.getSrcBillEntrySeq());
            row.set("srcbillid", entryInfo.getSrcBillId());
            row.set("srcbillnumber", entryInfo.getSrcBillNumber());
            row.set("invbillentity", entryInfo.getInvBillEntity());
            row.set("invbillentryid", entryInfo.getInvBillEntryId());
            row.set("invbillentryseq", entryInfo.getInvBillEntrySeq());
            row.set("invbillid", entryInfo.getInvBillId());
            row.set("invbillnumber", entryInfo.getInvBillNumber());
            row.set("invbillstatus", entryInfo.getInvBillStatus());
            row.set("purinbillentity", entryInfo.getPurInBillEntity());
            row.set("purinbillentryid", entryInfo.getPurInBillEntryId());
            row.set("purinbillentryseq", entryInfo.getPurInBillEntrySeq());
            row.set("purinbillid", entryInfo.getPurInBillId());
            row.set("purinbillnumber", entryInfo.getPurInBillNumber());
            row.set("purinbillstatus", entryInfo.getPurInBillStatus());
            row.set("srcbillform_id", entryInfo.getSrcBillForm());
        }
        return record;
    }

    /**
     * When CommonUtils.isNull reports the text as null, an empty string is returned; otherwise at
     * most the first 512 characters, so a 600-character message keeps characters 0 to 511 and a
     * 300-character one is returned whole.
     */
    private static String getShortMsg(String largeMsg) {
        if (CommonUtils.isNull(largeMsg)) {
            return "";
        }
        return largeMsg.length() > 512 ? largeMsg.substring(0, 512) : largeMsg;
    }

    /**
     * Serializes the settle parameters of the given bill's entries to JSON.
     */
    protected static String buildSettleParam(DynamicObject bill, Map<String, String> param) {
        // With a param map, its "entryinfo" JSON must hold per-row data keyed by entry id strings;
        // only this bill's rows are kept, re-keyed by Long id, and rows absent from the JSON map
        // to null. Without a param map, the rows' current field values are captured instead.
        Map<String, Object> paramMap = new HashMap<>(10);
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        if (param != null) {
            Map<Long, Object> currentParam = new HashMap<>();
            String entryinfo = param.get("entryinfo");
            Map entryInfoMap = (Map)SerializationUtils.fromJsonString(entryinfo, HashMap.class);
            for (DynamicObject row : billEntry) {
                Long pkValue = (Long)row.getPkValue();
                // JSON object keys are strings, so the entry id goes through String.valueOf before
                // lookup; for example row 12345 is found under "12345".
                Object oneRowInfo = entryInfoMap.get(String.valueOf(pkValue));
                currentParam.put(pkValue, oneRowInfo);
            }
            // settledate is copied as given, so an absent key gives a null value in the JSON.
            paramMap.put("settledate", param.get("settledate"));
            paramMap.put("entryinfo", currentParam);
        } else {
            Map<Long, Map<String, Object>> map = buildCurrenctSettleParam(billEntry);
            paramMap.put("entryinfo", map);
        }
        return SerializationUtils.toJsonString(paramMap);
    }

    /**
     * Builds a map for each entry id holding the paramFileList fields read from that row.
     */
    protected static Map<Long, Map<String, Object>> buildCurrenctSettleParam(DynamicObjectCollection billEntry) {
        Map<Long, Map<String, Object>> param = new HashMap<>(16);
        for (DynamicObject oneRow : billEntry) {
            Long entryId = (Long)oneRow.getPkValue();
            Map<String, Object> para = new HashMap<>(16);
            for (String field : paramFileList) {
                Object value = oneRow.get(field);
                // Null values become 0L and reference fields are reduced to their primary key, so
                // the JSON holds only plain values; for example a taxrateid reference becomes its
                // id and an empty auxqty becomes 0.
                if (value == null) {
                    value = 0L;
                } else if (value instanceof DynamicObject) {
                    value = ((DynamicObject)value).getPkValue();
                }
                para.put(field, value);
            }
            param.put(entryId, para);
        }
        return param;
    }

    /**
     * Replaces the shared field list with the given list object itself, not a copy, so later
     * changes to that list show up in every following snapshot.
     */
    public static void setFieldList4Param(List<String> fieldList) {
        paramFileList = fieldList;
    }

    public static Map<String, HashSet<Long>> buildEntityAndVBillIds(List<VMISettleRecordInfo> recordInfoList) {
        Map<String, HashSet<Long>> map = new HashMap<>(16);
        for (VMISettleRecordInfo record : recordInfoList) {
            String settlelotno = record.getSettleLotNo();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(settlelotno)) {
                Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
                for (Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                    VMISettleRecordEntryInfo row = entry.getValue();
                    Long purinbillid = row.getPurInBillId();
                    Long invbillid = row.getInvBillId();
                    String invBillEntity = row.getInvBillEntity();
                    String purInBillentity = row.getPurInBillEntity();
                    // Both sets are fetched before either is stored, and both entity keys are put
                    // even when no id was added, so an entity can map to an empty set.
                    HashSet<Long> purinbillids = map.get(purInBillentity);
                    HashSet<Long> invbillids = map.get(invBillEntity);
                    if (purinbillids == null) {
                        purinbillids = new HashSet<Long>(16);
                    }
                    if (invbillids == null) {
                        invbillids = new HashSet<Long>(16);
                    }
                    if (purinbillid != null && !purinbillid.equals(0L)) {
                        purinbillids.add(purinbillid);
                    }
                    if (invbillid != null && !invbillid.equals(0L)) {
                        invbillids.add(invbillid);
                    }
                    map.put(purInBillentity, purinbillids);
                    map.put(invBillEntity, invbillids);
                }
            }
        }
        return map;
    }

    /**
     * Groups record primary keys by lot number, keeping the array order within each lot.
     */
    public static Map<String, ArrayList<Long>> groupBySettle(DynamicObject[] records) {
        Map<String, ArrayList<Long>> result = new HashMap<>(10);
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            String lotNo = record.getString("settlelotno");
            ArrayList<Long> recordList = result.get(lotNo);
            if (recordList == null) {
                recordList = new ArrayList<>(10);
            }
            recordList.add((Long)record.getPkValue());
            result.put(lotNo, recordList);
        }
        return result;
    }

    /**
     * Refreshes each row's generated bill statuses from the database, with one query per bill
     * entity returning id and billstatus for the collected ids.
     */
    public static Map<Long, VMISettleRecordInfo> updateRecordVirBillStatus(Map<Long, VMISettleRecordInfo> settleRecordInfoMap) {
        if (CommonUtils.isNull(settleRecordInfoMap)) {
            return settleRecordInfoMap;
        }

        List<VMISettleRecordInfo> list = new ArrayList<>(settleRecordInfoMap.values());
        Map<String, HashSet<Long>> buildEntityAndVBillIds = buildEntityAndVBillIds(list);

        for (Entry<String, HashSet<Long>> bill : buildEntityAndVBillIds.entrySet()) {
            String key = bill.getKey();
            HashSet<Long> billIds = bill.getValue();
            // Entities with an empty name or no ids are skipped, so rows of those entities keep
            // their stored status.
            if (StringUtils.isEmpty(key) || CommonUtils.isNull(billIds)) {
                continue;
            }
            DynamicObjectCollection vBillStatusCol =
                QueryServiceHelper.query(key, "id,billstatus", new QFilter[] {new QFilter("id", "in", billIds)});
            // bill id -> current bill status
            Map<Long, String> vBillStatusMap = new HashMap<>(5);
            vBillStatusCol.forEach(billDB -> {
                String s = vBillStatusMap.put(billDB.getLong("id"), billDB.getString("billstatus"));
            });

            // Every record is scanned again for each entity, and only rows whose bill entity
            // equals the current key are changed.
            for (VMISettleRecordInfo record : settleRecordInfoMap.values()) {
                String settlelotno = record.getSettleLotNo();
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(settlelotno)) {
                    Map<Long, VMISettleRecordEntryInfo> entryInfos = record.getEntryInfos();
                    for (Entry<Long, VMISettleRecordEntryInfo> entry : entryInfos.entrySet()) {
                        VMISettleRecordEntryInfo row = entry.getValue();
                        String invBillEntity = row.getInvBillEntity();
                        String purInBillentity = row.getPurInBillEntity();
                        Long purinbillid = row.getPurInBillId();
                        Long invbillid = row.getInvBillId();
                        // bills no longer found are cleared from the row
                        if ((purinbillid != null && purinbillid.compareTo(0L) != 0) || (invbillid != null && invbillid.compareTo(0L) != 0)) {
                            // For example, with key P and a row whose purchase-in bill 5 belongs
                            // to P, a returned status is written to the row and a missing id 5
                            // clears the purchase-in link; the inventory side works the same way
                            // when its entity matches.
                            if (StringUtils.isNotEmpty(invBillEntity) && StringUtils.isNotEmpty(key) && invBillEntity.equals(key)) {
                                String invBillStatus = vBillStatusMap.get(invbillid);
                                if (CommonUtils.isNull(invBillStatus)) {
                                    row.clearInvInfo();
                                } else {
                                    row.setInvBillStatus(invBillStatus);
                                }
                            }
                            if (StringUtils.isNotEmpty(purInBillentity) && StringUtils.isNotEmpty(key) && purInBillentity.equals(key)) {
                                String purInBillStatus = vBillStatusMap.get(purinbillid);
                                if (CommonUtils.isNull(purInBillStatus)) {
                                    row.clearPurInInfo();
                                } else {
                                    row.setPurInBillStatus(purInBillStatus);
                                }
                            }
                        }

                    }
                }
            }
        }
        return settleRecordInfoMap;
    }

    /**
     * Returns one row per transfer bill, lot number and record id for the given lots, each with
     * isintertransaction taken from the transfer bill.
     */
    public static DataSet queryTransferBillAndRecord(String[] settleLotNos, QFilter settleResultFilter) {
        List<QFilter> fitlers = new ArrayList<>(10);
        fitlers.add(new QFilter("settlelotno", "in", settleLotNos));
        // A null settleResultFilter selects records in the lots regardless of result.
        if (settleResultFilter != null) {
            fitlers.add(settleResultFilter);
        }
        // The query yields one row per record entry, so a record with three rows from transfer
        // bill 9 gives three identical rows before grouping.
        DataSet record = QueryServiceHelper.queryDataSet(VMISettleReverseService.class.getName(), "pm_vmisettlerecord",
            "id as recordid," + "settlelotno," + "billentry.srcbillid as transferbillid", fitlers.toArray(new QFilter[0]), null);
        // one row per transfer bill, lot number and record id
        DataSet recordDataSet =
            record.groupBy(new String[] {"transferbillid", "settlelotno", "recordid"}).finish()
                .select(new String[] {"transferbillid", "settlelotno", "recordid"});
        // Only inter-transaction transfer bills are read, so after the left join
        // isintertransaction is true for those and null for every other transfer bill.
        QFilter innerDealFilter = new QFilter("isintertransaction", "=", Boolean.TRUE);
        DataSet trnasferBillDataSet = QueryServiceHelper.queryDataSet(VMISettleReverseService.class.getName(), "pm_transferbill",
            "id as transferbillid,isintertransaction", new QFilter[] {innerDealFilter}, null);
        DataSet finish = recordDataSet.leftJoin(trnasferBillDataSet).on("transferbillid", "transferbillid")
            .select(new String[] {"transferbillid", "settlelotno", "recordid"}, new String[] {"isintertransaction"}).finish();
        return finish;
    }

}
