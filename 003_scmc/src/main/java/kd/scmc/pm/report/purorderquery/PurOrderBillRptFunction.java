/*
 * Replaces the codes in the row close status, row terminate status and material type columns with
 * display names from the matching enums. The rows are changed in place and emitted one by one.
 * Grouping is not used here. The result layout is the source layout, so these columns carry the
 * names in place of the codes.
 */
package kd.scmc.pm.report.purorderquery;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.scmc.pm.enums.MaterialTypeEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;

public class PurOrderBillRptFunction extends GroupReduceFunction {

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowMeta rowMeta = this.getSourceRowMeta();
        Iterator<RowX> iterator = iterable.iterator();
        // Column positions are looked up once per group and reused for every row.
        int losesFieldIndex = rowMeta.getFieldIndex("rowclosestatus");
        int termFieldIndex = rowMeta.getFieldIndex("rowterminatestatus");
        int materialTypeIndex = rowMeta.getFieldIndex("materialtype");
        while(iterator.hasNext()) {
            RowX rowX = iterator.next();
            String rowCloseStatus = rowX.getString(losesFieldIndex);
            String rowTerminateStatus = rowX.getString(termFieldIndex);
            String materialType = rowX.getString(materialTypeIndex);
            // Null values are left as they are; only present codes are converted.
            if (rowCloseStatus!=null) {
                rowX.set(losesFieldIndex, RowCloseStatusEnum.getName(rowCloseStatus));
            }
            if (rowTerminateStatus!=null) {
                rowX.set(termFieldIndex, RowTerminateStatusEnum.getName(rowTerminateStatus));
            }
            if (materialType!=null) {
                String name = MaterialTypeEnum.getName(materialType);
                rowX.set(materialTypeIndex,name);
            }
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.getSourceRowMeta();
    }
}
