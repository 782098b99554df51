/*
 * Maps each row of a distributed dataset with RecPlanMapFunc, built from the source row layout.
 */
package kd.scmc.pm.report.recplan;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class RecPlanTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new RecPlanMapFunc(srcData.getRowMeta()));
    }
}
