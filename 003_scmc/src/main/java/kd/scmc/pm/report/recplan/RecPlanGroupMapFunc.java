/*
 * Fills a finish-rate column on each grouped report row with (on-time count + late count) / plan
 * count × 100, rounded to two decimals. map looks up the rate column in the row meta given to the
 * constructor and passes the row through untouched when that column is absent. calcFinishRate
 * reads the plan, on-time and late columns, treating an absent column or a null value as zero. The
 * result row meta is the input one, so the rate column must already exist in the source data set.
 */
package kd.scmc.pm.report.recplan;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * MapFunc
 * 计算收货计划达成率
 *
 */
public class RecPlanGroupMapFunc extends MapFunction {
    private static final long serialVersionUID = -575927404129022346L;

    private final RowMeta rowMeta;

    private static final String PLAN_FIELD = "planfield";// 计划总数
    private static final String ON_TIME_FILED = "ontimefield";// 按时数量
    private static final String OUT_TIME_FILED = "outtimefield";// 延迟数量
    private static final String FINISH_RATE_FILED = "finishratefield";// 计划达成率

    @Override
    public RowX map(RowX rowX) {
        int finishRateIndex = rowMeta.getFieldIndex(FINISH_RATE_FILED, false);
        if (finishRateIndex == -1) {
            return rowX;
        }
        rowX.set(finishRateIndex, calcFinishRate(rowX));
        return rowX;
    }

    /**
     * 计算完成率
     * 计算公式：(按时数量+延迟数量)/计划数量*100
     */
    private BigDecimal calcFinishRate(RowX rowX) {
        // 计划总数
        int planIndex = rowMeta.getFieldIndex(PLAN_FIELD, false);
        if (planIndex == -1) {
            return BigDecimal.ZERO;
        }
        // A null or zero plan count returns zero below, which also keeps the division at the end
        // from dividing by zero.
        Integer planNum = rowX.getInteger(planIndex);
        // 完成数量=按时+延迟
        int finishedNum = 0;

        // 计划总数为空或为0，完成率为0
        if (planNum == null || planNum == 0) {
            return BigDecimal.ZERO;
        }
        // 按时数
        int onTimeIndex = rowMeta.getFieldIndex(ON_TIME_FILED, false);
        if (onTimeIndex != -1) {
            Integer onTimeNum = rowX.getInteger(onTimeIndex);
            if (onTimeNum != null) {
                finishedNum += onTimeNum;
            }
        }
        // 延迟数
        int outTimeIndex = rowMeta.getFieldIndex(OUT_TIME_FILED, false);
        if (outTimeIndex != -1) {
            Integer outTimeNum = rowX.getInteger(outTimeIndex);
            if (outTimeNum != null) {
                finishedNum += outTimeNum;
            }
        }
       // 完成数量为0，完成率为0
        if (finishedNum == 0) {
            return BigDecimal.ZERO;
        }
        // 计算完成率
        return new BigDecimal(finishedNum).movePointRight(2)
            .divide(new BigDecimal(planNum), 2, RoundingMode.HALF_UP);

    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * The same row meta serves for every field lookup and as the result meta, so it must describe
     * the rows passed to map.
     */
    public RecPlanGroupMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
}
