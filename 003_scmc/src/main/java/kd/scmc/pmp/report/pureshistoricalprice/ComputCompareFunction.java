/*
 * Reduce step that copies each row's compared string into its compare column in place and re-emits
 * the same row. The schema is therefore unchanged and the source row meta serves as the result
 * meta. A null compared makes compare null.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class ComputCompareFunction extends GroupReduceFunction {

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		Iterator<RowX> iterator = rows.iterator();
        RowMeta meta = getSourceRowMeta();
        int comparedIndex = meta.getFieldIndex("compared");
        int compareIndex = meta.getFieldIndex("compare");
        while (iterator.hasNext()) {
            RowX output = iterator.next();
            // 将 compared 的值写入 compare 字段
            String compared = output.getString(comparedIndex);
            output.set(compareIndex, compared);
            collector.collect(output);
        }
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

}
