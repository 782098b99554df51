/*
 * Maps an async type code to the name of a VMIAsyncSettle implementation class and builds a new
 * instance of it by reflection on each call. The static block registers A for the thread-pool
 * class and B for the message-queue class. setServiceMap can replace the whole map, and
 * getInstance then reads from the replacement.
 */
package kd.scmc.pm.vmi.business.service.settle.async;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异步结算工厂
 */

public class VMIAsyncSettleFactory {
    private static final Log log = LogFactory.getLog(VMIAsyncSettleFactory.class);
    /**
     * key：A、B、C...
     * value：不同的处理类字符串
     */
    private static Map<String, String> serviceMap;

    static {
        // A ConcurrentHashMap rejects null keys on get, which getInstance avoids by turning a
        // blank type into B before the lookup.
        serviceMap = new ConcurrentHashMap<>(5);

        serviceMap.put("A", "kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettleByThread");
        serviceMap.put("B", "kd.scmc.pm.vmi.business.service.settle.async.VMIAsyncSettleByMQ");
    }

    /**
     * 根据异步结算类型获取实现类(默认B的实现类)
     *
     * @param asyncSettleType 异步结算类型，A线程池、B消息队列
     * @return 异步结算子类
     */
    public static VMIAsyncSettle getInstance(String asyncSettleType) {
        // A null or blank type selects B, the message-queue class.
        if (StringUtils.isBlank(asyncSettleType)) {
            asyncSettleType = "B";
        }

        // An unregistered code gives a null class name, so getInstance returns null without
        // raising an error.
        String className = serviceMap.get(asyncSettleType);
        VMIAsyncSettle asyncSettle = null;
        if (StringUtils.isNotBlank(className)) {
            try {
                // A class that can't be loaded, has no usable no-arg constructor or isn't a
                // VMIAsyncSettle (failed cast) ends in a KDBizException.
                asyncSettle = (VMIAsyncSettle) Class.forName(className).newInstance();
            } catch (Exception e) {
                log.error("异步结算错误，未找到实现类，请检查。" + e.getMessage() + Arrays.toString(e.getStackTrace()));
                throw new KDBizException(ResManager.loadKDString("异步结算错误，未找到实现类，请检查。", "VMIAsyncSettleFactory_0", "scmc-pm-vmi", new Object[0]));
            }

            if (!(asyncSettle instanceof VMIAsyncSettle)) {
                log.error("异步结算错误，未找到实现类，请检查。");
                return null;
            }

        }
        return asyncSettle;
    }

    /**
     * @return serviceMap
     */
    public static Map<String, String> getServiceMap() {
        return serviceMap;
    }

    /**
     * @param serviceMap 异步结算类型与实现类的映射
     */
    public static void setServiceMap(Map<String, String> serviceMap) {
        // The new map is used by every later getInstance call in place of the registered A and B
        // entries.
        VMIAsyncSettleFactory.serviceMap = serviceMap;
    }
}
