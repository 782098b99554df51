/*
 * Checks change bills of model type "B" so that, for each entry, the quantity already pushed from
 * its process route operation stays within that operation's limit after the change. A first pass
 * over the bills collects operation entry ids and source order ids. Two batch queries then load
 * the source order entries' base quantities, keyed by entry id, and the sfc_manftech operation
 * rows, keyed by operation entry id with quantities converted to base units. A second pass over
 * the same bills looks up each entry in both maps and adds one error for every entry that exceeds
 * its limit. Each query runs at most once per validation, however many bills there are.
 */
package kd.scmc.pm.opplugin.om;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.common.om.helper.PurOrderHelper;

/**
 * 委外订单变更单工序基本数量校验器
 */
public class WXPurOrderBillOpmValidator  extends AbstractValidator {
    @Override
    public void validate() {
        // Sets drop duplicate ids, so the IN filters below stay small when several bills share a
        // source order or an operation entry.
        Set<Long> oprEntryIds=new HashSet<>(16);
        //收集工序分录ID及源单ID
        Set<Long> sourceIds=new HashSet<>(16);;
        for(ExtendedDataEntity data:this.dataEntities){
            DynamicObject bill=data.getDataEntity();
            String modelType=bill.getString("modeltype");
            // The same model type test is repeated in the checking loop, so both passes see
            // exactly the same bills.
            if("B".equals(modelType)){
                DynamicObjectCollection entryColl=bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entryColl){
                    long oprEntryId=entry.getLong("oprentryid");
                    oprEntryIds.add(oprEntryId);
                }
                Long srcBillID=bill.getLong("sourceid");
                sourceIds.add(srcBillID);
            }
        }
        //查询源单分录基本数量
        Map<Long,Map<String,Object>> srcBillEntryId_dataMap=new HashMap<>(16);
        // The query is skipped when no bill qualified, so no empty IN filter is sent.
        if(!sourceIds.isEmpty()){
            String algoKey="query-pm_om_purorder";
            QFilter[] qfs={
                    new QFilter("id","in",sourceIds),
            };
            StringBuilder selStr=new StringBuilder();
            selStr.append("id");
            selStr.append(",billentry.id");
            selStr.append(",billentry.baseqty");
            // Because the selection reaches into billentry, one row comes back per source order
            // entry, and the order id serves only as the filter.
            DataSet dataSet= QueryServiceHelper.queryDataSet(algoKey,"pm_om_purorderbill",selStr.toString(),qfs,null);
            try{
                while (dataSet.hasNext()){
                    Map<String,Object> dataMap=new HashMap<>(2);
                    Row next=dataSet.next();
                    Long entryId=next.getLong("billentry.id");
                    BigDecimal baseQty=next.getBigDecimal("billentry.baseqty");
                    dataMap.put("entryId",entryId);
                    dataMap.put("baseQty",baseQty);
                    // The map is keyed by entry id rather than order id, because the change
                    // entry's sourceentryid is what gets matched later.
                    srcBillEntryId_dataMap.put(entryId,dataMap);
                }

            }finally {
                if(dataSet!=null){
                    dataSet.close();
                }
            }
        }
        //查询工艺信息
        Map<Long,Map<String,Object>> techEntryId_dataMap=new HashMap<>(16);
        if(!oprEntryIds.isEmpty()){
            String algoKey=WXPurOrderBillOpmValidator.class.getName();
            QFilter[] qfs={
                    new QFilter("oprentryentity.id","in",oprEntryIds),
            };
            StringBuilder selStr=new StringBuilder();
            selStr.append("id");
            selStr.append(",baseunit.id");
            selStr.append(",baseunit.precision");
            selStr.append(",baseunit.precisionaccount");
            selStr.append(",material.id");
            selStr.append(",transactiontype.qtysource");
            selStr.append(",oprentryentity.id");
            selStr.append(",oprentryentity.operationqty");
            selStr.append(",oprentryentity.headqty");
            selStr.append(",oprentryentity.headunit");
            selStr.append(",oprentryentity.oprqty");
            selStr.append(",oprentryentity.oprtotalinqty");
            selStr.append(",oprentryentity.pushoproutorderbaseqty");
            // Each row is one operation entry of a process route, together with its header's unit,
            // material and transaction type.
            DataSet dataSet= QueryServiceHelper.queryDataSet(algoKey,"sfc_manftech",selStr.toString(),qfs,null);
            try{
                while (dataSet.hasNext()){
                    Row next=dataSet.next();
                    // This temporary map has the shape PurOrderHelper.getBaseQty reads, with the
                    // unit, precision, material, operation quantity and header quantity, so the
                    // helper can convert an operation quantity into the base unit.
                    Map<String, Object> oprEntry = new HashMap<>(16);
                    oprEntry.put("baseunit", next.getLong("baseunit.id"));
                    oprEntry.put("baseunit.precision", next.getInteger("baseunit.precision"));
                    oprEntry.put("baseunit.precisionaccount", next.getString("baseunit.precisionaccount"));
                    oprEntry.put("material", next.getLong("material.id"));
                    oprEntry.put("oprentryentity.operationqty", next.getBigDecimal("oprentryentity.operationqty"));
                    oprEntry.put("oprentryentity.headqty", next.getBigDecimal("oprentryentity.headqty"));
                    oprEntry.put("oprentryentity.headunit", next.getLong("oprentryentity.headunit"));
                    // Planned and transferred-in quantities are converted to base units here,
                    // while the pushed quantity is read as stored.
                    BigDecimal oprBaseQty= PurOrderHelper.getBaseQty(oprEntry,next.getBigDecimal("oprentryentity.oprqty"));
                    BigDecimal oprtotalInBaseQty= PurOrderHelper.getBaseQty(oprEntry,next.getBigDecimal("oprentryentity.oprtotalinqty"));
                    BigDecimal pushBaseQty= next.getBigDecimal("oprentryentity.pushoproutorderbaseqty");
                    Map<String,Object> dataMap=new HashMap<>(4);
                    String qtySource=next.getString("transactiontype.qtysource");
                    dataMap.put("qtysource",qtySource);
                    dataMap.put("oprBaseQty",oprBaseQty);
                    dataMap.put("oprtotalInBaseQty",oprtotalInBaseQty);
                    dataMap.put("pushBaseQty",pushBaseQty);
                    // The key matches the oprentryid held on the change bill entries.
                    techEntryId_dataMap.put(next.getLong("oprentryentity.id"),dataMap);

                }

            }finally {
                if(dataSet!=null){
                    dataSet.close();
                }
            }
        }
        //进行校验判断
        for(ExtendedDataEntity data:this.dataEntities){
            DynamicObject bill=data.getDataEntity();
            String modelType=bill.getString("modeltype");
            if("B".equals(modelType)){
                DynamicObjectCollection entryColl=bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry:entryColl){
                    long oprEntryId=entry.getLong("oprentryid");
                    Map<String,Object> dataMap=techEntryId_dataMap.get(oprEntryId);
                    // Entries whose operation entry was not returned by the route query are not
                    // checked.
                    if(dataMap!=null){
                        String qtySource=(String) dataMap.get("qtysource");
                        BigDecimal techBaseQty= BigDecimal.ZERO;
                        String filedName="";
                        // A transaction type quantity source of "A" sets the limit to the
                        // transferred-in base quantity. Any other value, including null, uses the
                        // planned base quantity. filedName carries the matching label into the
                        // error text.
                        if("A".equals(qtySource)){
                            techBaseQty=(BigDecimal) dataMap.get("oprtotalInBaseQty");
                            filedName=ResManager.loadKDString("已转入基本数量","WXPurOrderBillOpmValidator_0","scmc-mm-om",new Object[0]);
                        }else {
                            techBaseQty=(BigDecimal) dataMap.get("oprBaseQty");
                            filedName=ResManager.loadKDString("工序计划基本数量","WXPurOrderBillOpmValidator_1","scmc-mm-om",new Object[0]);
                        }
                        BigDecimal pushBaseQty=(BigDecimal) dataMap.get("pushBaseQty");
                        long srcEntryId=entry.getLong("sourceentryid");
                        Map<String,Object> srcDataMap=srcBillEntryId_dataMap.get(srcEntryId);
                        // A missing source entry counts as zero, so the whole new base quantity is
                        // treated as an increase.
                        BigDecimal srcBaseQty=srcDataMap==null?BigDecimal.ZERO:(BigDecimal)  srcDataMap.get("baseQty");
                        BigDecimal baseQty=entry.getBigDecimal("baseqty");
                        BigDecimal diffQty=baseQty.subtract(srcBaseQty);
                        // canPushQty is the pushed quantity after the change is applied. Example:
                        // pushed 80, source 100, new 120 gives diff 20 and canPushQty 100. With a
                        // limit of 90 the entry fails, while a new quantity of 105 gives 85 and
                        // passes.
                        BigDecimal canPushQty=pushBaseQty.add(diffQty);
                        // A value equal to the limit passes; only a value above it fails.
                        if(canPushQty.compareTo(techBaseQty)>0){
                            addErrorMessage(data,String.format(ResManager.loadKDString("变更基本数量应小于等于%s。","WXPurOrderBillOpmValidator_2","scmc-mm-om",new Object[0]),filedName));

                        }
                    }
                }

            }
        }
    }
}
