package kd.scmc.pm.mservice.api;

import java.util.Map;

/**
 * 变更单确认状态修改接口
 */
public interface OmWxPurOrderBillService {
    /**
     * 修改采购订单对应变更单的确认状态
     * @param param
     * @return success / fail 信息
     */
    Map<String, String> updateWxPurOrderBillConfirmStatus(Map<String, Object> param);
}
