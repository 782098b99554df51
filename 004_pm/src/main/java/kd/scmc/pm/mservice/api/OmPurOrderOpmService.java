package kd.scmc.pm.mservice.api;

import java.util.Map;

/**
 * 采购订单服务接口
 */
public interface OmPurOrderOpmService {
    /**
     * 回写状态
     * @param param
     */
    boolean writeBackStatus(Map<String, Object> param);

    /**
     * 回写承诺日期
     * @param collect
     */
    String writeBackPromiseDate(Map<String, Object> collect) throws Exception;

    /**
     * 回写附件
     * @param path
     * @return
     */
    String writebackAttachment(String path) throws Exception;

    /**
     * 推送采购订单数据
     * @param param
     * @return
     */
    Map<String, Object> omPurOrderBillPush(Map<String, Object> param);
}
