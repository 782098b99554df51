/*
 * Sets the confirmation status of the change bills (pm_om_wxpurorderbill) that belong to given
 * purchase orders. The param map's "ids" purchase order ids are looked up in pm_om_purorderbill to
 * get each order's current version. Change bills whose sourceid and version match one of those
 * pairs are loaded, given the requested "confirmstatus" and saved. The returned map always holds
 * "success" and "fail" keys; "success" stays empty on every path, and each rejection returns early
 * with a localized "fail" message.
 */
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.mservice.api.OmWxPurOrderBillService;

/**
 * 变更单确认状态修改接口实现
 */
public class OmWxPurOrderBillServiceImpl implements OmWxPurOrderBillService { 
	private static Log log = LogFactory.getLog(OmWxPurOrderBillServiceImpl.class);
	
	/**
     * 按采购订单id及版本查找变更单并修改其确认状态
     * @param param  entry: 实体标识, ids: 采购订单id集合, confirmstatus: 确认状态
     * @return success / fail 信息
     */
    @Override
    public Map<String, String> updateWxPurOrderBillConfirmStatus(Map<String, Object> param) {

        log.info("update pm_om_wxpurorderbill_om service param --> " + param);
        // Both keys are seeded with empty strings, so callers can read either key without a null
        // check; an empty "fail" means no rejection happened.
        Map<String, String> res = new HashMap<>();
        res.put("success", "");
        res.put("fail", "");
        
        if (param == null || param.size() < 1) {
            log.info("service param is null");
            res.put("fail", String.format(ResManager.loadKDString("接口传递进来参数尺寸为0或者为空", "OmWxPurOrderBillServiceImpl_0", "scmc-mm-om", new Object[0])));
            return res;
        }
        String entity = (String) param.get("entry");
        Object tempt1 = param.get("ids");
        if(tempt1 == null) {
        	log.info("OmWxPurOrderOpmServiceImpl param(ids) exception is null");
        	res.put("fail", String.format(ResManager.loadKDString("接口传递进来参数的ids属性为空", "OmWxPurOrderBillServiceImpl_1", "scmc-mm-om", new Object[0])));
        	return res;
        }
        // Only the List type is checked; element types are not, so a non-String element fails at
        // the cast in the Long conversion below.
        if(!(tempt1 instanceof List<?>)) {
        	log.info("OmWxPurOrderOpmServiceImpl param(ids) type exception");
        	res.put("fail", String.format(ResManager.loadKDString("接口传递进来参数的ids类型错误", "OmWxPurOrderBillServiceImpl_4", "scmc-mm-om", new Object[0])));
        	return res;
        }
        List<String> ids = (List<String>) param.get("ids");
        if (StringUtils.isBlank(entity) || ids.isEmpty()) {
            log.info("OmWxPurOrderOpmServiceImpl param(entity/ids) exception is null");
            res.put("fail", String.format(ResManager.loadKDString("接口传递进来参数的entry为空/ids为空集合", "OmWxPurOrderBillServiceImpl_5", "scmc-mm-om", new Object[0])));
        	return res;
        }
        
        List<Long> queryIds = new ArrayList<>();
        // Each id must be a decimal string; a value such as "abc" makes Long.valueOf throw
        // NumberFormatException, which escapes this method instead of producing a "fail" message.
        ids.forEach(t -> {
            queryIds.add(Long.valueOf(t));
        });
        QFilter[] qFilter = new QFilter[]{new QFilter("id","in",queryIds)};
        // Any other entry value skips all queries and returns the map with both messages empty.
        if(entity.equals("pm_om_wxpurorderbill")) {		//校验传递过来的实体标识
        	
        		DataSet dataSet = QueryServiceHelper.queryDataSet("query_ompurorderbill_bybillno",
                        "pm_om_purorderbill", "id,version",
                        qFilter,"");
                // Try-with-resources closes the DataSet on every exit, including the early returns
                // inside the block.
                try(DataSet temp = dataSet) {
                    // Keys are purchase order ids and values are their current versions; a change
                    // bill only matches when it carries the same version as its order.
                    Map<Long, String> omPurIds = new HashMap<>(16);
                    while (temp.hasNext()) {
                        Row next = temp.next();
                        Long id = next.getLong("id");
                        String version = next.getString("version");
                        omPurIds.put(id, version);
                    }
                    if(omPurIds.isEmpty()) {
                        log.info("OmWxPurOrderOpmServiceImpl omPurIds size == 0");
                        res.put("fail", String.format(ResManager.loadKDString("传递进来的ids检索不到数据", "OmWxPurOrderBillServiceImpl_6", "scmc-mm-om", new Object[0])));
                        return res;
                    }
                    // For example, orders 1001 at version "2" and 1002 at version "3" yield
                    // (sourceid=1001 and version="2") or (sourceid=1002 and version="3").
                    QFilter qf = null;		//(sourceid and version) or (sourceid and version) ...
                    for(Map.Entry<Long,String> entry : omPurIds.entrySet()) {
                        Long id = entry.getKey();
                        String version = entry.getValue();
                        QFilter filter = new QFilter("sourceid","=",id).and(new QFilter("version","=",version));
                        if(qf == null) {
                            qf = filter;
                            continue;
                        }
                        qf = qf.or(filter);
                    }
                    QFilter[] qFilters = new QFilter[1]; //or条件
                    // qf is non-null here because omPurIds was checked to be non-empty, so the
                    // one-slot placeholder array is always replaced.
                    if(qf != null) {
                        qFilters = qf.toArray();
                    }
                    // Only id and confirmstatus are loaded, which is all the update below writes
                    // back.
                    DynamicObject[] loads = BusinessDataServiceHelper.load("pm_om_wxpurorderbill","id,confirmstatus",qFilters);
                    if (loads == null || loads.length < 1) {
                        log.info("param ids(pm_om_wxpurorderbill) no exist in database");
                        res.put("fail", String.format(ResManager.loadKDString("参数传递进来ids所查询到的符合条件的变更单单据查询为无，可能已被删除", "OmWxPurOrderBillServiceImpl_2", "scmc-mm-om", new Object[0])));
                        return res;
                    }
                    // These four codes are the only accepted confirmation status values.
                    List<String> confirmstatus = Arrays.asList("A","B","C","D");

                    boolean isChangeConfirmStatus = false; //是否可以进行确认状态修改 默认false

                    String confirmStatus = (String) param.get("confirmstatus");

                    // The status is checked only after the change bills are found, so a "no change
                    // bill found" failure takes precedence over an out-of-range status.
                    if (StringUtils.isNotBlank(confirmStatus) && confirmstatus.contains(confirmStatus)) {
                        isChangeConfirmStatus = true;
                    }
                    if (!isChangeConfirmStatus) {
                        log.info("param status(pm_om_purorderbill) all out of range");
                        res.put("fail", String.format(ResManager.loadKDString("参数传递进来的确认状态不在规定的参数范围中", "OmWxPurOrderBillServiceImpl_3", "scmc-mm-om", new Object[0])));
                        return res;
                    }
                    for(DynamicObject load : loads){
                        if(isChangeConfirmStatus){
                            load.set("confirmstatus",confirmStatus);
                        }

                    }
                    // All matched change bills receive the same status in one update call.
                    SaveServiceHelper.update(loads);
                    return res;
                }
        	
        }
        
        return res;
    }
}
