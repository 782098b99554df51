/*
 * Keeps a row only when its date column, named at construction, equals the given Date exactly.
 * compareTo works to the millisecond, so a stored time of day must match too.
 */
package kd.scmc.pm.report.receiverate;

import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class DateEqualsFilterFunction extends FilterFunction {

    private String dateField;

    private Date date;

    public DateEqualsFilterFunction(String dateField, Date date) {
        this.dateField = dateField;
        this.date = date;
    }

    @Override
    public boolean test(RowX rowX) {
        RowMeta rowMeta = getSourceRowMeta();
        int fieldIndex = rowMeta.getFieldIndex(dateField);
        Date dateX = (Date) rowX.get(fieldIndex);
        return dateX != null && dateX.compareTo(date) == 0;
    }

}
