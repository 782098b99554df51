/*
 * Checks each change detail row of a batch change bill against the purchase application line it
 * points to. It rejects the row when the source bill is unaudited, cancelled, closed, row-closed,
 * in change or deleted; when its organization, unit, material or approved quantity differs; or
 * when its after-change base quantity falls below the already-linked quantity. validate makes two
 * passes over the same data entities. The first pass gathers source entry ids from the selected
 * rows, one query on pm_purapplybill loads their fields into a map keyed by entry id, and the
 * second pass compares each selected row with its map entry. Bills saved and submitted together in
 * one call are also kept from changing the same application bill. Any exception during validation
 * is logged and turned into one generic business error.
 */
package kd.scmc.pm.validation.apply;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 批量变更采购申请单原单校验器（单据状态、变更状态、作废状态、关闭状态、行关闭状态、关联数量校验）
 */
public class BatXPurApplyBillSrcBillValidator extends AbstractValidator {

    /**
     * Used only to record the exception caught in validate before it is replaced by the generic
     * message.
     */
    private static final Log log = LogFactory.getLog(BatXPurApplyBillSrcBillValidator.class);

    @Override
    public void validate() {
        try {
            // When the option carries no selected rows (null or empty set), both passes check
            // every row; otherwise only rows whose primary key is in the set are considered.
            Set<Long> selectRows = BatXBillHelper.getSelectRows(getOption());
            Set<Long> allSBEntryIds = new HashSet<>();
            for (ExtendedDataEntity extend : this.dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                if (entrys != null) {
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        //勾选变更明细后的行号，byid
                        if (selectRows != null && selectRows.size() != 0
                                && !selectRows.contains((Long) entry.getPkValue())) {
                            continue;
                        }
                        //收集变更状态为正常或带有原单的明细行对应的原单分录
                        String entryChangeStatus = entry.getString("changestatus");
                        // A row qualifies if its change status is the normal value or if it
                        // carries both source ids. Its source entry id is gathered so that a
                        // single query serves every bill in the batch.
                        if (BatChangeStatusEnum.NORMAL.getValue().equals(entryChangeStatus)
                                || (entry.getLong("xsbillid") != 0L && entry.getLong("xsbillentryid") != 0L)) {
                            allSBEntryIds.add(entry.getLong("xsbillentryid"));
                        }
                    }
                }
            }

            // With nothing collected there is nothing to look up, so validation ends before
            // querying with an empty in-filter.
            if (allSBEntryIds.size() == 0) {
                return;
            }

            // 采购申请单KEY：分录ID，VALUE：其他数据值
            Map<Long, Map<String, Object>> purApplyData = new HashMap<>(8);

            QFilter q = new QFilter("billentry.id", "in", allSBEntryIds);
            // The query returns one row per source entry, so the header fields (org and the four
            // bill-level statuses) are repeated on each row and stored per entry id.
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purapplybill",
                    "org,billstatus,changestatus,cancelstatus,closestatus,billentry.id entryid,billentry.rowclosestatus rowclosestatus,billentry.material material,billentry.unit unit,billentry.qty qty,billentry.joinbaseqty joinbaseqty",
                    new QFilter[]{q}, null);

            try {
                if (ds != null) {
                    for (Row row : ds) {
                        Long entryid = row.getLong("entryid");

                        Map<String, Object> map = new HashMap<>();
                        map.put("org", row.getLong("org"));
                        map.put("billstatus", row.getString("billstatus"));
                        map.put("changestatus", row.getString("changestatus"));
                        map.put("cancelstatus", row.getString("cancelstatus"));
                        map.put("closestatus", row.getString("closestatus"));
                        map.put("rowclosestatus", row.getString("rowclosestatus"));
                        map.put("joinbaseqty", row.getBigDecimal("joinbaseqty"));
                        map.put("qty", row.getBigDecimal("qty"));
                        map.put("unit", row.getLong("unit"));
                        map.put("material", row.getLong("material"));

                        purApplyData.put(entryid, map);
                    }
                }
            } finally {
                // Closing in finally releases the data set even when reading a row throws.
                if (ds != null) {
                    ds.close();
                }
            }
            // allSrcBillIds holds the source bill ids claimed by bills already processed in this
            // call. srcBillIds gathers the ids of the current bill and is cleared at the start of
            // each bill.
            Set<Long> allSrcBillIds = new HashSet<>(8);
            Set<Long> srcBillIds = new HashSet<>(8);
            for (ExtendedDataEntity extend : this.dataEntities) {

                DynamicObject bill = extend.getDataEntity();
                // This is the batch change bill's own status, distinct from the source bill's
                // billstatus read from the map below.
                String billStatus = bill.getString("billstatus");

                DynamicObject org = bill.getDynamicObject("org");

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                srcBillIds.clear();
                if (entrys != null) {

                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);

                        //勾选变更明细后的行号，byid
                        if (selectRows != null && selectRows.size() != 0
                                && !selectRows.contains((Long) entry.getPkValue())) {
                            continue;
                        }

                        long xsBillId = entry.getLong("xsbillid");
                        long xsBillEntryId = entry.getLong("xsbillentryid");
                        if (xsBillId == 0l || xsBillEntryId == 0l) {
                            continue;
                        }

                        // A missing or empty map means the query did not return the source entry,
                        // which leads to the deleted-row error at the end.
                        Map<String, Object> data = purApplyData.get(xsBillEntryId);
                        if (dataNotNull(data)) {
                            String billstatus = (String) data.get("billstatus");
                            String changestatus = (String) data.get("changestatus");
                            String cancelstatus = (String) data.get("cancelstatus");
                            String closestatus = (String) data.get("closestatus");
                            String rowclosestatus = (String) data.get("rowclosestatus");
                            BigDecimal joinbaseqty = (BigDecimal) data.get("joinbaseqty");

                            // The bill's organization primary key is compared with the Long org
                            // stored from the query. If the bill has no organization, the check is
                            // skipped.
                            if (org != null && !org.getPkValue().equals(data.get("org"))) {
                                String errMsg = String.format(ResManager.loadKDString(
                                        "变更明细第%s行，采购申请单“采购组织”与批量变更单“采购组织”不一致，请修改。",
                                        "BatXPurApplyBillSrcBillValidator_12", "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }

                            // Each check below adds its own error rather than stopping, so one row
                            // can collect several messages.
                            if (!StatusEnum.AUDIT.getValue().equals(billstatus)) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("变更明细第%s行，原单据状态不是已审核，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_0",
                                                "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errorMsg, ErrorLevel.Error);

                            }

                            // The duplicate-source and in-change checks run only while the batch
                            // bill is still in saved status.
                            if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                                if ("submit".equals(this.getOperateKey())) {
                                    // Example: bill A has a row on source bill 100, so 100 enters
                                    // allSrcBillIds after A is processed, and a row of bill B on
                                    // source 100 then gets this error. Rows within one bill on the
                                    // same source bill do not clash, because srcBillIds is merged
                                    // only after that bill's loop.
                                    if (allSrcBillIds.contains(xsBillId)) {
                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，其他批量变更单中已存在同一采购申请单，无法同时提交。",
                                                "BatXPurApplyBillSrcBillValidator_9",
                                                "scmc-pm-opplugin"), i+ 1);
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    } else {
                                        srcBillIds.add(xsBillId);
                                    }
                                }
                                // Both the revising and the changing source states count as being
                                // in change.
                                if (ChangeStatusEnum.REVISING.getValue().equals(changestatus)
                                        || ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
                                    String errorMsg = String.format(
                                            ResManager.loadKDString("变更明细第%s行，原单据变更状态为变更中，无法变更。",
                                                    "BatXPurApplyBillSrcBillValidator_1",
                                                    "scmc-pm-opplugin"),
                                            i + 1);
                                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                }
                            }
                            if (BizCancelStatusEnum.CANCEL.getValue().equals(cancelstatus)) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("变更明细第%s行，原单据作废状态为已作废，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_2",
                                                "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errorMsg, ErrorLevel.Error);
                            }
                            if (BizCloseStatusEnum.CLOSE.getValue().equals(closestatus)) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("变更明细第%s行，原单据关闭状态为已关闭，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_3",
                                                "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errorMsg, ErrorLevel.Error);
                            }
                            if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowclosestatus)) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("变更明细第%s行，原单据行关闭状态为已关闭，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_4",
                                                "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errorMsg, ErrorLevel.Error);
                            }


                            DynamicObject unit = entry.getDynamicObject("unit");
                            Object srcUnit = data.get("unit");
                            // The unit and material checks are skipped when the row has no value
                            // for them.
                            if (unit != null && !unit.getPkValue().equals(srcUnit)) {
                                String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“计量单位”不一致，无法变更。",
                                        "BatXPurApplyBillSrcBillValidator_6", "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }

                            DynamicObject material = entry.getDynamicObject("material");
                            Object srcMaterial = data.get("material");
                            if (material != null && !material.getPkValue().equals(srcMaterial)) {
                                String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“物料编码”不一致，无法变更。",
                                        "BatXPurApplyBillSrcBillValidator_7", "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }

                            BigDecimal qty = entry.getBigDecimal("qty");
                            BigDecimal srcQty = (BigDecimal) data.get("qty");
                            // compareTo ignores scale, so 10 and 10.00 count as equal; a row with
                            // no quantity skips the check.
                            if (qty != null && qty.compareTo(srcQty) != 0) {
                                String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与原单据行“核准数量”不一致，无法变更。",
                                        "BatXPurApplyBillSrcBillValidator_8", "scmc-pm-opplugin"),
                                        i + 1);
                                this.addMessage(extend, errMsg, ErrorLevel.Error);
                            }

                            BigDecimal afterBaseQty = entry.getBigDecimal("afterbaseqty");
                            // Example: with a linked base quantity of 30, an after-change base
                            // quantity of 25 is rejected and 30 or more is accepted. With no
                            // linked quantity, the check is skipped.
                            if (joinbaseqty != null) {
                                if (afterBaseQty.compareTo(joinbaseqty) < 0) {
                                    String errorMsg = String.format(
                                            ResManager.loadKDString("变更明细第%s行，变更后数量必须大于等于原单据“关联数量”，请修改。",
                                                    "BatXPurApplyBillSrcBillValidator_5",
                                                    "scmc-pm-opplugin"),
                                            i + 1);
                                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                }
                            }
                        } else {
                            // Reached for a linked, selected row whose source entry no longer
                            // exists in pm_purapplybill.
                            String errorMsg = String.format(
                                    ResManager.loadKDString("变更明细第%s行，原单行被删除，无法变更。",
                                            "BatXPurApplyBillSrcBillValidator_11",
                                            "scmc-pm-opplugin"),
                                    i + 1);
                            this.addMessage(extend, errorMsg, ErrorLevel.Error);
                        }
                    }
                }
                // Merging here, after all rows of the bill, is what lets later bills in this call
                // see this bill's source bills.
                allSrcBillIds.addAll(srcBillIds);
            }
        } catch (Exception exception) {
            // The original cause goes only to the log; the caller sees the generic 校验失败 message.
            log.error(exception);
            throw new KDBizException(ResManager.loadKDString("校验失败。",
                    "BatXPurApplyBillSrcBillValidator_10", "scmc-pm-opplugin"));
        }
    }

    /**
     * True only for a non-null map with at least one entry.
     */
    private boolean dataNotNull(Map<String, Object> data) {
        return data != null && data.size() > 0;
    }

}
