/*
 * Classifies each receiving-plan row as on time, late or unfinished and writes 1 into the matching
 * counter column, the same on-time and late columns that RecPlanGroupMapFunc reads. map asks
 * getRecResult, which combines the close status from isClosed, a quantity comparison and a date
 * comparison. The helpers fetch values by column name through the constructor's row meta and give
 * null for absent columns. When no result can be determined, the row is returned unchanged.
 */
package kd.scmc.pm.report.recplan;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * MapFunc
 * 计算收货计划结果
 *
 */
public class RecPlanMapFunc extends MapFunction {

    private static final long serialVersionUID = -4608626409625090570L;

    private final RowMeta rowMeta;

    private static final String ON_TIME_FILED = "ontimefield";
    private static final String OUT_TIME_FILED = "outtimefield";
    private static final String UNFINISHED_FILED = "unfinishedfield";
    /**
     * 关闭状态
     */
    private static final String BILL_CLOSE_STATUS_FILED = "billclosestatusfield";
    private static final String ROW_CLOSE_STATUS_FILED = "rowclosestatusfield";
    private static final String ROW_TERM_STATUS_FILED = "rowtermstatusfield";
    private static final String REC_QTY_FIELD = "recqtyfield";
    private static final String PLAN_REC_QTY_FIELD = "planrecqtyfield";
    private static final String REC_DATE_FIELD = "recdatefield";
    private static final String PLAN_REC_DATE_FIELD = "planrecdatefield";

    /**
     * Result codes returned by getRecResult; map only compares them to pick which counter column
     * receives 1.
     */
    private static final int UNFINISHED_TIME = -1;
    private static final int ON_TIME = 0;
    private static final int OUT_TIME = 1;

    @Override
    public RowX map(RowX rowX) {
        // getRecResult gives null when the close status, plan date or plan quantity is missing,
        // and that null must be caught here because the comparisons below unbox recResult. A
        // closed row counts as finished whatever its quantity. For example, with plan 10, received
        // 4 and receipt a day after the plan date, a closed row is late, while the same row still
        // open is unfinished.
        Integer recResult = getRecResult(rowX);
        if (recResult == null) {
            return rowX;
        }
        // At most one branch runs; the other two counter columns keep whatever value the row
        // already held.
        if (ON_TIME == recResult) {
            int onTimeIndex = rowMeta.getFieldIndex(ON_TIME_FILED, false);
            if (onTimeIndex != -1) {
                rowX.set(onTimeIndex, 1);
            }
        }
        if (OUT_TIME == recResult) {
            int outTimeIndex = rowMeta.getFieldIndex(OUT_TIME_FILED, false);
            if (outTimeIndex != -1) {
                rowX.set(outTimeIndex, 1);
            }
        }
        if (UNFINISHED_TIME == recResult) {
            int unfinishedIndex = rowMeta.getFieldIndex(UNFINISHED_FILED, false);
            if (unfinishedIndex != -1) {
                rowX.set(unfinishedIndex, 1);
            }
        }

        return rowX;
    }

    /**
     * 计算收货结果：按时、延迟或未完成，无法判断时返回null
     */
    private Integer getRecResult(RowX rowX) {
        // 关闭状态
        Boolean isClosed = isClosed(rowX);
        // 本期收货数量
        BigDecimal recQty = getBigDecimalField(rowX, REC_QTY_FIELD);
        // 计划收货数量
        BigDecimal planRecQty = getBigDecimalField(rowX, PLAN_REC_QTY_FIELD);
        // 实际收货日期
        Date recDate = getDateField(rowX, REC_DATE_FIELD);
        // 计划收货日期
        Date planRecDate = getDateField(rowX, PLAN_REC_DATE_FIELD);
        // 计划收货数量是否满足(收货数量>=计划收货数量)
        boolean isRecQtyFinished = isRecQtyFinished(planRecQty, recQty);
        // 收货是否延迟(收货日期>计划收货日期)
        boolean isRecOutTime = isRecOutTime(planRecDate, recDate);
        // 关闭状态、计划收货日期或计划收货数量缺失
        if (isClosed == null || planRecDate == null || planRecQty == null)
            return null;
        // 单据或者业务行关闭：按是否延迟计为按时或延迟完成
        if (isClosed)
            return isRecOutTime ? OUT_TIME : ON_TIME;
        // 满足计划数量：按是否延迟计为按时或延迟完成
        if (isRecQtyFinished)
            return isRecOutTime ? OUT_TIME : ON_TIME;
        else {
            // 不满足计划数量，未完成
            return UNFINISHED_TIME;
        }
    }

    /**
     * 是否延迟
     */
    private boolean isRecOutTime(Date planRecDate, Date recDate) {
        // A missing actual date counts as not late, so a closed row with no receipt date is
        // classed on time.
        if (planRecDate == null || recDate == null)
            return false;
        // after is strict, so a receipt at exactly the planned instant is on time.
        return recDate.after(planRecDate);
    }

    /**
     * 计划收货数量是否满足
     */
    private boolean isRecQtyFinished(BigDecimal planRecQty, BigDecimal recQty) {
        // A missing quantity counts as not met, which makes an open row unfinished.
        if (planRecQty == null || recQty == null)
            return false;
        // compareTo ignores scale, so 10 and 10.00 count as equal, and receiving more than planned
        // also counts as met.
        return recQty.compareTo(planRecQty) >= 0;
    }

    /**
     * Returns null when the column is absent from the row meta, which getRecResult handles like a
     * missing value.
     */
    private Date getDateField(RowX rowX, String dateFiled) {
        int recDateFieldIndex = rowMeta.getFieldIndex(dateFiled, false);
        if (recDateFieldIndex == -1)
            return null;
        return rowX.getDate(recDateFieldIndex);
    }

    private BigDecimal getBigDecimalField(RowX rowX, String qtyField) {
        int recQtyFieldIndex = rowMeta.getFieldIndex(qtyField, false);
        if (recQtyFieldIndex == -1)
            return null;
        return rowX.getBigDecimal(recQtyFieldIndex);
    }

    /**
     * 判断是否关闭
     * 判断是否关闭：单据关闭、行关闭、或行业务关闭
     * 状态字段均不存在时返回null
     */
    private Boolean isClosed(RowX rowX) {
        // The bill close, row close and row termination statuses are checked in that order, and
        // the first one equal to "B" returns TRUE. fieldMiss records whether any of the three
        // columns exists. The result is null only if none exists, and FALSE if at least one exists
        // and none is "B".
        int closeStatusIndex = rowMeta.getFieldIndex(BILL_CLOSE_STATUS_FILED, false);
        boolean fieldMiss = true;
        if (closeStatusIndex != -1) {
            fieldMiss = false;
            String billClose = rowX.getString(closeStatusIndex);
            if ("B".equals(billClose))
                return Boolean.TRUE;
        }
        int rowCloseStatusIndex = rowMeta.getFieldIndex(ROW_CLOSE_STATUS_FILED, false);
        if (rowCloseStatusIndex != -1) {
            fieldMiss = false;
            String rowClose = rowX.getString(rowCloseStatusIndex);
            if ("B".equals(rowClose))
                return Boolean.TRUE;
        }
        int rowTermStatusIndex = rowMeta.getFieldIndex(ROW_TERM_STATUS_FILED, false);
        if (rowTermStatusIndex != -1) {
            fieldMiss = false;
            String rowTerm = rowX.getString(rowTermStatusIndex);
            if ("B".equals(rowTerm))
                return Boolean.TRUE;
        }
        if (fieldMiss)
            return null;
        return Boolean.FALSE;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * The row meta given here is used for all lookups in map and is also returned as the result
     * meta.
     */
    public RecPlanMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
}
