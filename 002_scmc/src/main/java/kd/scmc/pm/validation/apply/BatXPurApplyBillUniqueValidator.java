/*
 * Ensures each source purchase application line is referenced at most once: within a bill, across
 * the bills in the same call, and against other batch change bills already stored. The first pass
 * flags rows with no source entry id and detects duplicates by comparing row counts with set
 * sizes. It also accumulates every referenced source entry id and the bills' own ids. A single
 * query on pm_batxpurapplybill then finds other bills, excluding these ids, that have
 * normal-status rows on those source entries, and the last pass flags every row pointing at one of
 * them.
 */
package kd.scmc.pm.validation.apply;

import java.util.HashSet;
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
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

/**
 * 批量变更采购申请单采购申请单行唯一性校验器
 */
public class BatXPurApplyBillUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {

        Set<Long> allSBEntryIds = new HashSet<>();
        // Ids of the bills being validated, used to exclude them from the database lookup.
        Set<Long> allIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            allIds.add((Long) bill.getPkValue());

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                Set<Long> sxBillEntryIds = new HashSet<>(entrys.size());
                int rows = 0;
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Long XSBillentryIds = entry.getLong("xsbillentryid");
                    if(XSBillentryIds != 0){
                        sxBillEntryIds.add(XSBillentryIds);
                        rows++;
                    } else {
                        String errorMsg = String.format(
                                ResManager.loadKDString("变更明细第%s行，原单分录数据为空，请修改。",
                                        "BatXPurOrderBillUniqueValidator_4", "scmc-pm-opplugin"),
                                i + 1);
                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    }
                }

                // Example: rows referencing source entries 5, 5 and 7 give rows 3 and a set of
                // size 2, so the bill is flagged once rather than per row.
                if (rows > sxBillEntryIds.size()) {
                    String errorMsg = ResManager.loadKDString("存在变更明细多行关联同一采购申请单行，请修改。",
                            "BatXPurApplyBillUniqueValidator_0", "scmc-pm-opplugin");
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }

                int beforeSize = allSBEntryIds.size();
                allSBEntryIds.addAll(sxBillEntryIds);
                // Example: earlier bills contributed 4 ids and this bill adds 2 distinct ids, but
                // the union grows only to 5. One id was already taken by an earlier bill, so this
                // later bill gets the error.
                if ((beforeSize + sxBillEntryIds.size()) > allSBEntryIds.size()) {
                    String errorMsg = ResManager.loadKDString("存在多单变更明细关联同一采购申请单行，请修改。",
                            "BatXPurApplyBillUniqueValidator_1", "scmc-pm-opplugin");
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }
            }
        }

        QFilter q1 = new QFilter("id", "not in", allIds);
        QFilter q2 = new QFilter("entryentity.xsbillentryid", "in", allSBEntryIds);
        // Only rows of other bills whose change status equals the normal value count as conflicts.
        QFilter q3 = new QFilter("entryentity.changestatus", "=", BatChangeStatusEnum.NORMAL.getValue());

        Set<Long> entryIds = new HashSet<>(8);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_batxpurapplybill",
                "id,entryentity.xsbillentryid xsbillentryid", new QFilter[]{q1, q2, q3}, null);

        try {
            if (ds != null) {
                for (Row row : ds) {
                    // Only the source entry ids are kept, so the message does not say which other
                    // bill holds the line.
                    entryIds.add(row.getLong("xsbillentryid"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }


        // 系统存在未生效的采购申请单行
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    long xsBillEntryId = entry.getLong("xsbillentryid");
                    // This pass looks at every row, not only the selected ones, and reports each
                    // row whose source entry appears in another stored bill.
                    if (entryIds.contains(xsBillEntryId)) {
                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，系统已存在未生效的采购申请单行，请修改。",
                                        "BatXPurApplyBillUniqueValidator_2", "scmc-pm-opplugin"),
                                i + 1);
                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
