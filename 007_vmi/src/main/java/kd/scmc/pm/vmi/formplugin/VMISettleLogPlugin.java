/*
 * Fills the progress entry of a settlement log from a JSON array kept in the progressjson_tag
 * field before the form binds its data. Each array element is a map whose keys are written as
 * field values on the matching entry row. The first element's begin time and the last element's
 * end time give the total cost time in seconds. The model is then marked unchanged so this loading
 * does not count as an edit.
 */
package kd.scmc.pm.vmi.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.vmi.common.utils.DateUtil;

public class VMISettleLogPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(VMISettleLogPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String progressJson = (String) getModel().getValue("progressjson_tag");
        if (StringUtils.isBlank(progressJson)) {
            return;
        }
        List<Object> list =
                (List<Object>) SerializationUtils.fromJsonString(progressJson, List.class);
        if (list == null || list.isEmpty()) {
            return;
        }
        // One row is created per element up front, so index i in the loop below addresses the row
        // for element i.
        this.getModel().batchCreateNewEntryRow("progressentry", list.size());
        Date beginTime = null;
        Date endTime = null;
        try {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map = (Map<String, Object>) list.get(i);
                // Only the first and last elements supply times; e.g. a begin in the first and an
                // end in the last that lie 12345 ms apart feed the total below.
                if (i == 0) {
                    beginTime = DateUtil.getDateFormat(TimeServiceHelper.getDateTimeFormatString())
                            .parse(map.get("begintime").toString());
                }
                if (i == list.size() - 1) {
                    endTime = DateUtil.getDateFormat(TimeServiceHelper.getDateTimeFormatString())
                            .parse(map.get("endtime").toString());
                }
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Every key is set as a field name on row i, so the map keys must match the
                    // entry's field names.
                    getModel().setValue(entry.getKey(), entry.getValue(), i);
                }
            }
            if (endTime != null && beginTime != null) {
                long costTime = endTime.getTime() - beginTime.getTime();
                // Rounding mode 4 is half-up to one decimal place, so 12345 ms gives 12.345 and
                // then 12.3 seconds, and 12350 ms gives 12.4.
                getModel().setValue("allcosttime",
                        BigDecimal.valueOf(costTime).divide(BigDecimal.valueOf(1000L), 1, 4));
            }
        } catch (Exception ee) {
            log.error("解析进度json出错", ee);
        }
        // Clears the dirty flag raised by the setValue calls so the loaded values don't count as
        // unsaved changes.
        getModel().setDataChanged(false);
    }
}
