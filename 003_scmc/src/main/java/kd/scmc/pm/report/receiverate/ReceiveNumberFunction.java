/*
 * Flags each purchase order entry row with 0/1 counters for the receiving timeliness report,
 * judged against the delivery window given at construction. The counters are written in place into
 * expireordernum, todaynum, overduenum, ontimenum and overnum. These columns must already exist in
 * the source row meta, because getResultRowMeta returns it unchanged. Rows without a delivery date
 * are dropped, not emitted.
 */
package kd.scmc.pm.report.receiverate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description 收货按时效率自定义函数
 * 
 */
public class ReceiveNumberFunction extends GroupReduceFunction {

    private Date startDate;

    private Date endDate;

    public ReceiveNumberFunction(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();
        final int deliverdateIndex = rowMeta.getFieldIndex("deliverdate");
        final int expireordernumIndex = rowMeta.getFieldIndex("expireordernum");
        final int todaynumIndex = rowMeta.getFieldIndex("todaynum");
        final int overduenumIndex = rowMeta.getFieldIndex("overduenum");
        final int ontimenumIndex = rowMeta.getFieldIndex("ontimenum");
        final int overnumIndex = rowMeta.getFieldIndex("overnum");
        final int bizTimeIndex = rowMeta.getFieldIndex("biztime");

        final int invQtyIndex = rowMeta.getFieldIndex("invqty");
        final int qtyIndex = rowMeta.getFieldIndex("qty");
        final int rowCloseStatusIndex = rowMeta.getFieldIndex("rowclosestatus");
        final int rowTerminateStatusIndex = rowMeta.getFieldIndex("rowterminatestatus");
        final int closeStatusIndex = rowMeta.getFieldIndex("closestatus");
        Iterator<RowX> it = iterable.iterator();
        while (it.hasNext()) {
            RowX row = it.next();
            Date deliverDate = row.getDate(deliverdateIndex);
            // 交货日期为null时，该行均无
            if (deliverDate != null) {
                // expireordernum marks an entry due inside the inclusive window. For example, with
                // a window from day 1 to day 10, a deliverdate on day 10 gives 1 and a deliverdate
                // on day 11 gives 0.
                if ((deliverDate.compareTo(startDate) >= 0) && (deliverDate.compareTo(endDate) <= 0)) {
                    // 交货日期在区间内
                    row.set(expireordernumIndex, 1);
                } else {
                    // 不在
                    row.set(expireordernumIndex, 0);
                }

                BigDecimal invQty = row.getBigDecimal(invQtyIndex);
                BigDecimal qty = row.getBigDecimal(qtyIndex);
                String rowCloseStatus = row.getString(rowCloseStatusIndex);
                String rowTerminateStatus = row.getString(rowTerminateStatusIndex);
                String closeStatus = row.getString(closeStatusIndex);

                // todaynum ignores the window. It counts any entry not fully received (invqty
                // below qty) whose row close, row terminate and bill close statuses are all A,
                // compared case-insensitively.
                if ((invQty.compareTo(qty) < 0) && "A".equalsIgnoreCase(rowCloseStatus)
                    && "A".equalsIgnoreCase(rowTerminateStatus) && "A".equalsIgnoreCase(closeStatus)) {
                    // 今日未交
                    row.set(todaynumIndex, 1);
                } else {
                    // 不是
                    row.set(todaynumIndex, 0);
                }

                // overduenum is todaynum restricted to the delivery window, except that
                // closeStatus here must be exactly A.
                if ((deliverDate.compareTo(startDate) >= 0) && (deliverDate.compareTo(endDate) <= 0)
                    && (invQty.compareTo(qty) < 0) && "A".equalsIgnoreCase(rowCloseStatus)
                    && "A".equalsIgnoreCase(rowTerminateStatus) && ("A".equals(closeStatus))) {
                    row.set(overduenumIndex, 1);
                } else {
                    row.set(overduenumIndex, 0);
                }

                // ontimenum stays 0 outside the window. An entry received after its due date
                // (bizDate later than deliverDate) counts only when the bill is closed B with
                // nothing received. Otherwise, an entry with an open shortfall counts if the row
                // is closed, the row is terminated, or the bill is closed while the row is still
                // open. A fully received entry counts.
                int isRight = 0;
                Date bizDate = row.getDate(bizTimeIndex);
                if ((deliverDate.compareTo(startDate) >= 0) && (deliverDate.compareTo(endDate) <= 0)) {
                    if (bizDate != null && (deliverDate.compareTo(bizDate) < 0)) {
                        if ("B".equalsIgnoreCase(closeStatus) && invQty.compareTo(BigDecimal.ZERO) == 0) {
                            isRight = 1;
                        }
                    } else if (invQty.compareTo(qty) < 0) {
                        if ("B".equalsIgnoreCase(rowCloseStatus) || "B".equalsIgnoreCase(rowTerminateStatus)
                            || ("A".equalsIgnoreCase(rowTerminateStatus) && "B".equalsIgnoreCase(closeStatus)
                                && "A".equalsIgnoreCase(rowCloseStatus))) {
                            isRight = 1;
                        }
                    } else if (invQty.compareTo(qty) >= 0) {
                        isRight = 1;
                    }
                }
                row.set(ontimenumIndex, isRight);

                // overnum counts entries in the window whose latest receipt came after the due
                // date and that are either fully received, or short but closed at row level,
                // terminated, or closed at bill level with row terminate A. For example, qty 10
                // and invqty 10 with a receipt two days late gives ontimenum 0 and overnum 1.
                if (deliverDate.compareTo(startDate) >= 0 && deliverDate.compareTo(endDate) <= 0 && bizDate != null
                    && (((deliverDate.compareTo(bizDate) < 0 && invQty.compareTo(qty) >= 0))
                        || (deliverDate.compareTo(bizDate) < 0 && invQty.compareTo(qty) < 0 && ("B".equals(rowCloseStatus))
                            || (deliverDate.compareTo(bizDate) < 0 && invQty.compareTo(qty) < 0
                                && ("B".equals(rowTerminateStatus)))
                            || (deliverDate.compareTo(bizDate) < 0 && invQty.compareTo(qty) < 0
                                && "B".equals(closeStatus) && "A".equals(rowTerminateStatus))))) {
                    row.set(overnumIndex, 1);
                } else {
                    row.set(overnumIndex, 0);
                }
                // This collect sits only inside the deliverDate null check, so rows without a date
                // never reach the output.
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
