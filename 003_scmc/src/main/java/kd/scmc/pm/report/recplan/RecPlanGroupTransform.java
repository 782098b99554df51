/*
 * Applies RecPlanGroupMapFunc to every row of the grouped data set, passing the set's own row meta
 * so the finish rate is filled in place.
 */
package kd.scmc.pm.report.recplan;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 分组汇总转化,计算收货计划达成率
 * 
 *
 */
public class RecPlanGroupTransform implements IDataXTransform {
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new RecPlanGroupMapFunc(srcData.getRowMeta()));
    }
}
