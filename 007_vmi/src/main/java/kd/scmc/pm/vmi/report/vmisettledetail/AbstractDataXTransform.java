/*
 * Runs a subclass's transform on report data only when the incoming rows carry the columns it
 * needs. doTransform reads the field names and asks validFields whether those columns are present.
 * Only then does it call transform; otherwise the data passes through unchanged.
 */
package kd.scmc.pm.vmi.report.vmisettledetail;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 *Package kd.scmc.pm.vmi.report.vmisettledetail
 *<p>抽象类</p>
 *
 * */
public abstract class  AbstractDataXTransform implements IDataXTransform{
    /**
     * Report context set once by the constructor; subclasses read the report configuration and
     * shown columns from it.
     */
    public ReportDataCtx ctx;

    public AbstractDataXTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }


    abstract boolean validFields(List<String> fields);

    abstract DataSetX transform(DataSetX srcData);

    public DataSetX doTransform(DataSetX srcData){
        RowMeta rowMeta = srcData.getRowMeta();
        String[] names = rowMeta.getFieldNames();
        List<String> fields = Arrays.asList(names);
        // Skipping the transform when required columns are absent keeps it from running against a
        // row layout it cannot read.
        if (validFields(fields)) {
            srcData = this.transform(srcData);
        }
        return srcData;
    }
}
