/*
 * Declares four mobile bill hooks (new bill, field change, row add, row delete), each taking the
 * bill and returning it; every default returns the bill untouched, so an implementation overrides
 * only the hooks it uses.
 */
package kd.scmc.pm.mservice.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 移动端采购模块单据服务接口
 */
public interface IPmEntityService {

    public default DynamicObject createNewData4Mob(DynamicObject bill) {
        return bill;
    }

    public default DynamicObject propChanged(DynamicObject bill, List<Map<String, Object>> changedFields) {
        return bill;
    }

    public default DynamicObject addRow4Mob(DynamicObject bill, String entryKey, List<Long> rowIds) {
        return bill;
    }

    public default DynamicObject deleteRow(DynamicObject bill, String entity, List<Long> rowIds) {
        return bill;
    }
}
