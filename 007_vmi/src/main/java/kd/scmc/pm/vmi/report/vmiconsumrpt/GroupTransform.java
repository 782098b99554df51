/*
 * Sorts the report's result rows by inventory organization, purchase organization, supplier,
 * material, project and unit, all ascending, but only when all six of those columns exist;
 * otherwise the data set is returned unchanged.
 */
package kd.scmc.pm.vmi.report.vmiconsumrpt;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * @Description VMI报表 -> 数据变换
 **/
public class GroupTransform implements IDataTransform {

    @Override
    public DataSet doTransform(DataSet srcData) {

        //字段齐全时，按库存组织、采购组织、供应商、物料、项目、单位排序
        boolean flag = hasField(srcData.getRowMeta(), new String[] {"entry_invorg", "entry_purorg", "entry_supplier", "entry_material", "entry_project" ,"unit"});

        return flag ? srcData.orderBy(new String[] {"entry_invorg asc","entry_purorg asc", "entry_supplier asc", "entry_material asc", "entry_project asc","unit asc"})
        : srcData;
    }


    /**
     * Returns false at the first name the row meta does not resolve, so a single missing column
     * skips the sort; an empty array would yield true.
     */
    private boolean hasField(RowMeta rowMeta, String[] fields) {

        for(String field : fields) {
            Field metaField = rowMeta.getField(field, false);
            if(metaField == null) {
                return false;
            }
        }
        return true;
    }
}
