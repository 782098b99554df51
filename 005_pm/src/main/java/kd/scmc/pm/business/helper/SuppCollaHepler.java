/*
 * Decides whether a supplier is in supplier collaboration. The DynamicObject overload reduces to
 * the supplier's primary key. The Long overload then checks three things in order: the purchase
 * app metadata loads, the supplier record has issuppcolla set, and the dispatch service reports
 * the isPUR2SCM configuration. A null key or any failed check returns false.
 */
package kd.scmc.pm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.scmc.pm.pur.business.service.SupColDispatchService;

public class SuppCollaHepler {

    public static boolean isSuppColla(DynamicObject supplier){
        if(supplier!=null&&supplier.getPkValue()!=null){
            // The primary key is cast to Long, so this overload depends on the supplier's key
            // being numeric.
            return isSuppColla((Long)supplier.getPkValue());
        }
        return false;
    }

    /**
     * 判断供应商是否为供应商协同
     */
    public static boolean isSuppColla(Long suppID){
        if(suppID==null){
            return false;
        }
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(
                BizAppServiceHelp.getAppIdByAppNumber("pur"), true);
        //采购应用元数据不存在时不算供应商协同
         if(appMetadata==null){
            return false;
        }
        //判断供应商是否开启供应商协同
        QFilter suppilerIDFilter = new QFilter("id","=",suppID);
        // Only id and issuppcolla are read, from the cache, to test the flag.
        DynamicObject supplier =BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                "id,issuppcolla",new QFilter[]{suppilerIDFilter});

        if(supplier==null||!supplier.getBoolean("issuppcolla")){
            return false;
        }

        //是否启用采购供应商协同配置
        boolean isCQConfig = (Boolean)SupColDispatchService
                        .invokeService4SupCol("isPUR2SCM","");
        return isCQConfig;

    }
}
