/*
 * Keeps a row whose named date column lies within startDate to endDate, with both ends inclusive.
 */
package kd.scmc.pm.report.receiverate;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class DateRangeFilterFunction extends FilterFunction {

    private String dateField;

    private Date startDate;

    private Date endDate;

    public DateRangeFilterFunction(String dateField, Date startDate, Date endDate) {
        this.dateField = dateField;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean test(RowX rowX) {
        RowMeta rowMeta = getSourceRowMeta();
        int fieldIndex = rowMeta.getFieldIndex(dateField);
        Date date = (Date) rowX.get(fieldIndex);
        // A row dated exactly at endDate passes, so callers wanting whole days must pass an end
        // bound at the day's last instant.
        return date != null && date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0;
    }

}
