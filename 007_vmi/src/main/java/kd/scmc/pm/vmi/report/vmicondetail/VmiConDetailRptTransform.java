/*
 * Adds the remaining-quantity step to a report data set, running VmiConDetailRptFunction only when
 * expqty, excutedqty and remainexcutedqty are all present and otherwise returning the data
 * unchanged.
 */
package kd.scmc.pm.vmi.report.vmicondetail;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class VmiConDetailRptTransform implements IDataXTransform {
	@Override
    public DataSetX doTransform(DataSetX srcData) {
	    if (hasField(srcData.getRowMeta(), new String[]{"expqty","excutedqty","remainexcutedqty"})) {
            return srcData.reduceGroup(new VmiConDetailRptFunction());
        }
        return srcData;
    }

    /**
     * Returns false at the first name whose lookup comes back null, and returns true for an empty
     * array.
     */
    public boolean hasField (RowMeta rowMeta, String[] fields) {
        for (String f : fields) {
            Field metaField = rowMeta.getField(f, false);
            if (metaField == null) {
                return false;
            }
        }
        return true;
    }
}
