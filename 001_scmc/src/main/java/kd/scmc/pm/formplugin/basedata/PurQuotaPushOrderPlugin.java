/*
 * Splits selected purchase-requisition entries among suppliers with a quota scheme and shows the
 * split as rows of a result entry on a new form. The opener passes the selected entry ids and the
 * quota pattern as custom parameters, and only pattern "B" does any work. The plugin asks the
 * quota service which match keys the scheme uses, queries just those requisition fields, and sends
 * one data map per entry to the quota calculation service. It then turns each successful entry's
 * per-rank supplier lists into result rows, converting base quantities into purchase and auxiliary
 * units. A label reports how many entries were split and into how many rows.
 */
package kd.scmc.pm.formplugin.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;

/**
 * Form plugin whose only work happens when the new form's data is created; the one helper method
 * just derives a packing batch count.
 */
public class PurQuotaPushOrderPlugin extends AbstractFormPlugin {
    
    private static final Log log = LogFactory.getLog(PurQuotaPushOrderPlugin.class);
	
	/** 组织 */
	private static final String ORG = "org";
	/** 采购申请单行ID */
	private static final String ENTRYID = "entryid";
	/** 计量单位动态表单 */
	private static final String BD_MEASUREUNITS = "bd_measureunits";
	/** 计量单位id */
	private static final String BD_MEASUREUNITS_ID = "id";
	// 0
	private static final int zero = 0;
	
	/**
	 * Fills resultentryentity from nothing, so it relies on the entry being empty when the form is
	 * new. Every failure path shows a tip and returns before any rows are created, which leaves
	 * the result entry blank.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {

		// 获取模型
		IDataModel model = this.getModel();
		// 获取参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 选中采购申请单行id
        @SuppressWarnings("unchecked")
        List<Long> applyBillEntryId = (List<Long>) formShowParameter.getCustomParam(ENTRYID);
		// 配额模式
		String quotaParam = (String) formShowParameter.getCustomParam("quotaPattern");
		
		// 配额模式为方案模式
		if ("B".equals(quotaParam)) {
		    // 隐藏配额来源单据编号、配额来源单据名称、配额类型
            this.getView().setVisible(false, "quotasrcbillno","quotasrcbillname","quotatype");
		    //获取基准业务时间
            Date bizDate = (Date) this.getModel().getValue("biztime");
            // The business time is sent to the quota service as text, to the second. Every entry
            // shares the same value, for example "2024-01-31 08:00:00" formatted from biztime.
            SimpleDateFormat simpleFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String bizTime = simpleFormate.format(bizDate);
		    // 配额应用方案
            Long quotaScheme = (Long) formShowParameter.getCustomParam("quotascheme");
            // 查询配额应用方案匹配条件 
            Set<String> matchKeys = (Set<String>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService", "quotaQueryMatchKey", new Object[] { quotaScheme });
            // 为空时提示
		    if (matchKeys.size() == 0) {
                // With no match keys there is nothing to match the scheme on, so the requisition
                // query is skipped entirely.
                this.getView().showTipNotification(ResManager.loadKDString("未找到配额应用方案或者匹配条件为空。", "PurQuotaPushOrderPlugin_0", "scmc-pm-formplugin", new Object[0]));
		        return;
		    }
		    //拼装采购申请单查询条件
            QFilter qFilter = new QFilter("billentry.id", "in", applyBillEntryId);
            //拼装查询字段
            Set<String> selectlistFields = new HashSet<String>();
            // A set is used so that no field is selected twice. Org and the material fields are
            // fetched only when the scheme matches on them. The material row id feeds the result
            // rows, and the master id is what the quota service receives.
            if (matchKeys.contains(ORG)) {
                selectlistFields.add(ORG);
            }
            if (matchKeys.contains("material")) {
                selectlistFields.add("billentry.material");
                selectlistFields.add("billentry.materialmasterid");
            }
            // These fields are always needed: ids to key results and fill the source links, and
            // quantities and units for the conversions below. The query orders rows by entry id,
            // and that order fixes both the order of dataInfos and the order of result rows.
            Collections.addAll(selectlistFields, "id","billno","billentry.id", "billentry.seq");
            Collections.addAll(selectlistFields, "billentry.qty","billentry.joinqty","billentry.unit","billentry.baseqty","billentry.joinbaseqty","billentry.baseunit","billentry.auxqty","billentry.auxunit");
            //将匹配条件(字段)拼接成查询字段字符串
            String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
            //查询出采购申请单信息
            DynamicObjectCollection rows = QueryServiceHelper.query("pm_purapplybill", selectFields, new QFilter[] { qFilter }, "billentry.id");
            
            //判断是否为空
            if (!rows.isEmpty()) {
                //赋值需要反显的订单数量
                Integer dataNum = rows.size();
                //计算方案入参map，用于作为入参调用配额应用方案
                Map<String,Object> QuotaCalParam = new HashMap<>(16);
                //数据信息，用于作为配额应用方案的明细
                Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>(16);
                //遍历采购申请单，获取配额应用方案所需信息
                for(DynamicObject row:rows) {
                    //数据信息map
                    Map<String, Object> dataInfo = new HashMap<>(16);
                    // Each entry's map carries only the keys the scheme matches on, plus the
                    // remaining quantity and its base unit.
                    if(matchKeys.contains(ORG)){
                        dataInfo.put(ORG, row.get(ORG));
                    }
                    if(matchKeys.contains("material")){
                        dataInfo.put("material", row.get("billentry.materialmasterid"));
                    }
                    if(matchKeys.contains("validdate")){
                        dataInfo.put("validdate", bizTime);
                    }
                    // 剩余可引用基本数量
                    BigDecimal quotaQty = row.getBigDecimal("billentry.baseqty").subtract(row.getBigDecimal("billentry.joinbaseqty"));
                    // The quantity still open for ordering is sent, not the full quantity. For
                    // example, baseqty 100 with joinbaseqty 30 sends 70.
                    dataInfo.put("baseQty", quotaQty);
                    dataInfo.put("baseUnit", row.get("billentry.baseunit"));
                    //将申请单分录id作为key值，数据信息map作为value值，封装到dataInfos集合中
                    dataInfos.put(row.get("billentry.id").toString(), dataInfo);
                }
                
                //封装配额应用方案相关信息到入参map中
                QuotaCalParam.put("quotaSchemeID", quotaScheme);
                // Results come back per entry with a dataKey equal to the entry id string used as
                // the key here, which is how they are matched to rows later.
                QuotaCalParam.put("dataInfos", dataInfos);

                //调用配额应用方案
                Map<String, Object> quotaResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm","msbd", "msbdQuotaService", "quotaCalculateService", new Object[]{QuotaCalParam});
                //返回结果
                Boolean isSuccess = (Boolean)quotaResult.get("success");
                // A missing success flag counts as failure. The service's detail text is shown
                // when it is non-empty, otherwise a generic hint, and no rows are created either
                // way.
                if(isSuccess == null || !isSuccess) {
                    if(quotaResult.get("detail") != null && !quotaResult.get("detail").equals("")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据%1$s", "PurQuotaPushOrderPlugin_1", "scmc-pm-formplugin", new Object[0]), quotaResult.get("detail")));
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("请检查采购配额定义、配额应用方案配置，或者匹配条件的符合情况。", "PurQuotaPushOrderPlugin_2", "scmc-pm-formplugin", new Object[0]));
                    }
                    return;
                }
                log.info("配额结果呈现到界面开始");
                // When the service returns no detail list, nothing is shown, not even the summary
                // label.
                List<Map<String, Object>> quotaRecordDetails = (List<Map<String, Object>>)quotaResult.get("quotaRecordDetails");
                if(quotaRecordDetails != null) {
                    //单位id set集合
                    HashSet<Long> unitColl = new HashSet<>(rows.size());
                    //分录id和单据id键值对
                    Map<Long,Long> idMap = new HashMap<>(rows.size());
                    // The first pass gathers every unit id so all units come from one cached load,
                    // and records each entry's bill id for srcbillid.
                    for(DynamicObject row:rows) {
                        //单位id
                        Long unitId = row.getLong("billentry.unit");
                        Long baseUnitId = row.getLong("billentry.baseunit");
                        Long auxUnitId = row.getLong("billentry.auxunit");
                        unitColl.add(unitId);
                        unitColl.add(baseUnitId);
                        // An auxiliary unit id of 0 means the entry has none, so it is kept out of
                        // the lookup set.
                        if(auxUnitId != null && auxUnitId != zero) {
                            unitColl.add(auxUnitId);
                        }
                        // 分录id
                        Long entryId = row.getLong("billentry.id");
                        // 单据id
                        Long billId = row.getLong("id");
                        idMap.put(entryId, billId);
                    }
                    // 根据单位id从缓存中获取单位信息
                    QFilter qFilter1 = new QFilter(BD_MEASUREUNITS_ID, "in", unitColl);
                    // Units are keyed by primary key and looked up below with the entry's unit,
                    // base unit and auxiliary unit ids.
                    Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache(BD_MEASUREUNITS, new QFilter[]{qFilter1});
                    // 结果分录行号
                    int rowId = zero;
                    // 遍历采购申请单信息
                    for(DynamicObject rowData:rows) {
                        //遍历配额返回数据
                        for(int n = 0; n < quotaRecordDetails.size(); n++) {
                            //配额结果详细信息
                            Map<String,Object> recordDetail = quotaRecordDetails.get(n);
                            //判断是否配额成功，判断是否为当前数据的配额信息
                            if((recordDetail.get("dataSuccess") != null && (Boolean)recordDetail.get("dataSuccess"))
                               &&( rowData.getString("billentry.id").equals(recordDetail.get("dataKey").toString()))) {
                                // 获取该行数据的配额信息
                                Map<Integer,List<Map<String,Object>>> quotaInfos =(Map<Integer, List<Map<String, Object>>>) recordDetail.get("quotaCalculateResultInfos");
                                // Rows are matched by requirement: the detail must be flagged
                                // successful and its dataKey must equal this entry's id. Ranks are
                                // the map keys. The loop visits ranks 1 to 998 in ascending order,
                                // so result rows are grouped by rank, and absent ranks are
                                // skipped.
                                if(quotaInfos != null) {
                                    // 按照1到999的顺序将供应商有序拼接
                                    for(int m = 1; m < 999; m++) {
                                        //获取该供应商信息
                                        List<Map<String,Object>> quotaedInfoLst = quotaInfos.get(m);
                                        // One row is created per supplier in this rank, and rowId
                                        // advances once per supplier as each is filled. It
                                        // therefore always points at the next unfilled row, and at
                                        // the end it equals the total rows shown.
                                        if(quotaedInfoLst != null) {
                                            // 创建新行
                                            model.batchCreateNewEntryRow("resultentryentity", quotaedInfoLst.size());
                                            // 放置值
                                            for(int i = 0; i < quotaedInfoLst.size(); i++) {
                                                // 缺省的零值
                                                BigDecimal qtyZero = new BigDecimal(zero);
                                                //本次配额基本最大值
                                                BigDecimal maxBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("maxBaseQty") != null?quotaedInfoLst.get(i).get("maxBaseQty").toString():qtyZero.toString());
                                                // 本次配额基本最小值
                                                BigDecimal minBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("minBaseQty") != null?quotaedInfoLst.get(i).get("minBaseQty").toString():qtyZero.toString());
                                                //本次包装基本数量
                                                BigDecimal packageBaseQty = new BigDecimal(quotaedInfoLst.get(i).get("packageBaseQty") != null?quotaedInfoLst.get(i).get("packageBaseQty").toString():qtyZero.toString());
                                                // 分配级别
                                                model.setValue("supplyrank", m, rowId);
                                                // 配额物料
                                                model.setValue("resultmaterial", rowData.getLong("billentry.material"), rowId);
                                                // 配额供应商
                                                model.setValue("resultsupplier", quotaedInfoLst.get(i).get("supplier"), rowId);
                                                // 配额比例
                                                model.setValue("quotarate", quotaedInfoLst.get(i).get("quotarate"), rowId);
                                                // Any missing numeric value from the service becomes
                                                // zero. For example, no quotaedBaseQty gives an
                                                // allotted quantity of 0.
                                                BigDecimal allotbaseqty = new BigDecimal(quotaedInfoLst.get(i).get("quotaedBaseQty") != null ? quotaedInfoLst.get(i).get("quotaedBaseQty").toString():qtyZero.toString());
                                                //基本数量
                                                BigDecimal baseQty = new BigDecimal(quotaedInfoLst.get(i).get("srcAdjustBaseQty") != null?quotaedInfoLst.get(i).get("srcAdjustBaseQty").toString():qtyZero.toString());
                                                // 基本单位
                                                DynamicObject baseUnit = units.get(rowData.getLong("billentry.baseunit"));
                                                //配额单位
                                                DynamicObject unit = units.get(rowData.getLong("billentry.unit"));
                                                //辅助单位
                                                DynamicObject auxUnit = units.get(rowData.getLong("billentry.auxunit"));
                                                // The unit conversions need the material id from the
                                                // supplier record. Without it, the purchase,
                                                // allotted, auxiliary, max, min and packing
                                                // quantities stay unset, while the base quantity and
                                                // the units are still filled.
                                                if(quotaedInfoLst.get(i).get("material") != null) {
                                                    //配额物料id
                                                    Long materialID = Long.valueOf(quotaedInfoLst.get(i).get("material").toString());
                                                    // 套用单位转换
                                                    //配额比例数量
                                                    BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, baseQty, unit);
                                                    //已分配数量
                                                    BigDecimal allotqty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, allotbaseqty, unit);
                                                    //辅助数量
                                                    BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, baseQty, auxUnit);
                                                    //本次配额单据最大数量
                                                    BigDecimal maxQty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, maxBaseQty, unit);
                                                    // 本次配额单据最小数量
                                                    BigDecimal minQty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, minBaseQty, unit);
                                                    //本次包装数量
                                                    BigDecimal packageQty = BillQtyAndUnitHelper.getDesQtyConv(materialID, baseUnit, packageBaseQty, unit);
                                                    // 购货数量
                                                    model.setValue("quotaqty", qty, rowId);
                                                    // 已分配数量
                                                    model.setValue("allotqty", allotqty, rowId);
                                                    // 辅助数量
                                                    model.setValue("auxqty", auxQty, rowId);
                                                    // 本次配额单据最大数量
                                                 	model.setValue("maxbillqty",maxQty,rowId);
                                                 	// 本次配额单据最小数量
                                                 	model.setValue("minbillqty",minQty,rowId);
                                                 	// 本次包装数量
                                                 	model.setValue("packingqty",packageQty,rowId);
                                                 	// 本次包装批次数量
                                                 	model.setValue("packagebatchqty", calPackageBatchQty(packageQty), rowId);
                                                }
                                                // 基本数量
                                                model.setValue("baseqty", baseQty, rowId);
                                                // 基本单位
                                                model.setValue("baseunit", baseUnit, rowId);
                                                // 购货单位
                                                model.setValue("resultunit", unit, rowId);
                                                // 辅助单位
                                                model.setValue("auxunit", auxUnit, rowId);
                                                // 配额字段
                                                DynamicObject purQuota = BusinessDataServiceHelper.loadSingleFromCache("pm_purquota", new QFilter[]{new QFilter("id", "in", quotaedInfoLst.get(i).get("quotaId"))});
                                                // The quota record is read per supplier using its
                                                // quotaId. The calculation rule, read next, comes
                                                // from the entry's detail, so every supplier row of
                                                // one entry gets the same rule.
                                                model.setValue("purquotanum", purQuota, rowId);
                                                
                                                // 配额计算规则
                                                DynamicObject quotacalrule = BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule", new QFilter[]{new QFilter("id", "in", recordDetail.get("quotaCalRuleID"))});
                                                model.setValue("quotacalrule", quotacalrule, rowId);
                                                // 配额来源明细id
                                                model.setValue("srcbillentryid", Long.valueOf(rowData.getLong("billentry.id")), rowId);
                                                // 配额来源单据id
                                                model.setValue("srcbillid", idMap.get(rowData.get("billentry.id")), rowId);
                                                // 下标加一
                                                rowId ++;
                                            }
                                        }
                                        
                                    }
                                }
                                
                            }
                        }
                    }
                //提示拆分结果
                String result = String.format(ResManager.loadKDString("按照配额计算，选中的%1$s行采购申请单分录中有%2$s行被拆分为%3$s行。","PurQuotaPushOrderPlugin_3","scmc-pm-formplugin",new Object[0]),dataNum,quotaRecordDetails.stream().filter(d -> Boolean.TRUE.equals(d.get("dataSuccess"))).count(),rowId);
                // The summary uses the number of selected entries, the details flagged successful,
                // and rowId. For example, 3 entries with 2 split into 2 and 3 suppliers give 3, 2
                // and 5.
                Label labelAp = this.getView().getControl("labelap");
                labelAp.setText(result);
                log.info("配额结果呈现到界面结束");
                }
            }

		}
		
	}

    /**
     * 计算包装批次数量，0<确认包装数量<1 =1，其他值向下取整并保留整数
     */
    private long calPackageBatchQty(Object newValue) {
        // Input that is not a BigDecimal, including null, yields 0.
        long packQtyLong=0;
        if (newValue instanceof BigDecimal) {
            BigDecimal packingQty = (BigDecimal)newValue;
            // Any positive amount below one still needs one batch. For example, 0.4 gives 1.
            if (packingQty.compareTo(BigDecimal.ZERO) > 0 && packingQty.compareTo(BigDecimal.ONE)<0 ) {
                packQtyLong = 1;
            }else {
                // DOWN truncates toward zero. For example, 2.7 gives 2, 0 gives 0, and -1.5 gives
                // -1.
                packQtyLong = packingQty.setScale(0, RoundingMode.DOWN).longValue();
            }
        }
        return packQtyLong;
    }
}
