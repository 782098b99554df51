package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * pm_om_purorderbill采购订单单据查询接口
 */
public interface OmPurOrderbillService {
    /**
     * 按单据id及分录行id查询采购订单数据
     * @param descripts  单据id -> Set<分录行id>
     * @return
     */
    List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> descripts);
}
