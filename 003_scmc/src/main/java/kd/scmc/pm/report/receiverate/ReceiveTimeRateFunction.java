/*
 * Copies each row and appends a delivertimerate column holding the on-time percentage, ontimenum
 * divided by expireordernum. Field order follows the source meta. getResultRowMeta declares the
 * same fields plus the new BigDecimal column last, so the two must stay in step.
 */
package kd.scmc.pm.report.receiverate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ReceiveTimeRateFunction extends GroupReduceFunction {

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = getSourceRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        final int expireordernumIndex = rowMeta.getFieldIndex("expireordernum");
        final int ontimenumIndex = rowMeta.getFieldIndex("ontimenum");
        Iterator<RowX> it = iterable.iterator();
        while (it.hasNext()) {
            RowX resultRow = new RowX(fieldNames.length + 1);
            RowX row = it.next();
            for (int i = 0; i < fieldNames.length; i++) {
                String name = fieldNames[i];
                // Looking the index up by name returns i itself, since the names come from the
                // same meta in order.
                int index = rowMeta.getFieldIndex(name);
                Object obj = row.get(index);
                resultRow.set(i, obj);
            }
            Integer expireordernum = row.getInteger(expireordernumIndex);
            Integer ontimenum = row.getInteger(ontimenumIndex);

            // A missing or zero count on either side yields 0 instead of dividing, so an entry
            // that was never due reports 0, not an error.
            if (expireordernum != null && expireordernum != 0 && ontimenum != null && ontimenum != 0) {
                // The quotient is rounded half up to four places before scaling. For example, 3 on
                // time out of 7 due gives 0.4286, then 42.8600.
                BigDecimal delivertimerate =
                    (new BigDecimal(ontimenum).divide(new BigDecimal(expireordernum), 4, RoundingMode.HALF_UP))
                        .multiply(new BigDecimal(100));
                resultRow.set(fieldNames.length, delivertimerate);
            } else {
                resultRow.set(fieldNames.length, BigDecimal.ZERO);
            }
            collector.collect(resultRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        // 创建一个比源数据表结构多一个字段的新数据表，新增 delivertimerate
        Field[] newFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        newFields[fields.length] = new Field("delivertimerate", DataType.BigDecimalType);
        RowMeta rowMeta = new RowMeta(newFields);
        return rowMeta;
    }

}
