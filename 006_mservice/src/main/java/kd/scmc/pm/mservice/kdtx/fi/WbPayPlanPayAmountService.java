/*
 * Writes back payment amounts onto payment plans for a distributed-transaction call. The method
 * rejects an argument that is not a CommonParam or whose map is empty, then records the map with
 * TrackLogService. It hands the map's "list" entry to PurFiServiceImpl.WbPayPlanPayAmount and
 * converts that method's success and message into a DtxResponse via
 * DealServiceParamHelper.buildDtxResult. Idempotency properties are keyed on this class name and
 * the parameter.
 */
package kd.scmc.pm.mservice.kdtx.fi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.pm.mservice.PurFiServiceImpl;
import kd.scmc.pm.mservice.helper.DealServiceParamHelper;

/**
 * 反写付款计划付款金额
 */
public class WbPayPlanPayAmountService extends BaseECService implements IdempotentService {

    private static final Log log = LogFactory.getLog(WbPayPlanPayAmountService.class);
    /**
     * The track log is ended on every exit, but it is started only once both parameter checks have
     * passed.
     */
    private static final TrackLogService trackLog = new TrackLogService(WbPayPlanPayAmountService.class, "pm");
    private static final String KEY_LIST = "list";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    @Override
    public DtxResponse doExecute(Object obj, Object lastObj) {
        log.info("scmc-pm-WbPayPlanPayAmountService begin：");

        if (!(obj instanceof CommonParam)) {
            log.info("param exception");
            trackLog.endInfo("param exception");
            return DealServiceParamHelper.buildDtxResult(false,
                    ResManager.loadKDString("接口参数异常", "WbPayPlanPayAmountService_0", "scmc-pm-mservice", new Object[0]));
        }
        // 获取参数封装对象
        Map<String, Object> all = ((CommonParam) obj).getAll();
        // An empty map fails here before the track log is started.
        if (all.isEmpty()) {
            log.info("param exception is null");
            trackLog.endInfo("param exception is null");
            return DealServiceParamHelper.buildDtxResult(false,
                    ResManager.loadKDString("接口参数为空。", "WbPayPlanPayAmountService_1", "scmc-pm-mservice", new Object[0]));
        }
        // 生成日志
        trackLog.startInfo(SerializationUtils.toJsonString(all));

        // 获取服务入参集合
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) all.get(KEY_LIST);
        // A missing "list" key leaves paramList null, and the implementation receives it as is.
        log.info("scmc-pm-WbPayPlanPayAmountService param : " + paramList);

        PurFiServiceImpl service = new PurFiServiceImpl();
        Map<String, Object> result = service.WbPayPlanPayAmount(paramList);

        // 结果校验
        if (DealServiceParamHelper.isNullValue(result)) {
            String message = "execute PurFiServiceImpl.WbPayPlanPayAmount exception：result is null";
            trackLog.endInfo(message);
            log.info("scmc-pm-WbPayPlanPayAmountService end.");

            return DealServiceParamHelper.buildDtxResult(false, message);
        }
        trackLog.endInfo(SerializationUtils.toJsonString(result));
        log.info("scmc-pm-WbPayPlanPayAmountService end.");
        // The result must carry a Boolean under "success" and a String under "message", or these
        // casts throw ClassCastException.
        return DealServiceParamHelper.buildDtxResult((Boolean) result.get(SUCCESS),(String)result.get(MESSAGE));
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        // The same parameter always yields properties built from the same class name and
        // parameter.
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }

}
