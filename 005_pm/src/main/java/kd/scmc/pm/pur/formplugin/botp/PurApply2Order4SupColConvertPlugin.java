/*
 * Reworks the purchase requisition to purchase order conversion when it runs for supplier
 * collaboration, which is signalled by the option variable issuppcolla set to "true". Before field
 * mapping, afterGetSourceData blanks supplier and currency on the source rows. After mapping,
 * afterConvert picks a route from the invokebizservice and formId variables. The sourcing and
 * contract routes query the upstream bill named by formId for the entry ids carried as JSON in the
 * data variable, match those rows to order entries through srcbillentryid, and overwrite header
 * and entry fields in place. They load base data through a per-call cache and convert quantities
 * to the base unit, while any other route passes the orders to a remote service and re-parses what
 * it returns.
 */
package kd.scmc.pm.pur.formplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Holds no state besides the logger, so each event call works only on its own event arguments and
 * option variables.
 */
public class PurApply2Order4SupColConvertPlugin extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(PurApply2Order4SupColConvertPlugin.class);

    // 供应商协同下推时，清空源单的供应商和币别
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties(); // 属性集合

        List<DynamicObject> sourceRows = e.getSourceRows(); // 源单据

        @SuppressWarnings("deprecation")
        Map<String, String> variables = this.getOption().getVariables();

        // Because this is a string comparison, only the exact value "true" enables clearing; a
        // missing map, a missing key or any other value leaves the source rows untouched.
        if (variables != null && "true".equals(variables.get("issuppcolla"))) {
            for (DynamicObject bill : sourceRows) {
                // Clearing these on the source rows keeps the requisition's supplier and currency
                // out of the mapped order. When a sourcing or contract row is matched,
                // afterConvert fills these fields again.
                bill.set(fldProperties.get("supplier"), null);
                bill.set(fldProperties.get("currency"), null);
            }
        }
    }

    // 供应商协同下推时，按调用方传入的服务或来源单据重新设置采购订单的字段值
    @SuppressWarnings("deprecation")
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        // Only data entities of the target main type are gathered, i.e. the order headers, and
        // their entries are reached later through billentry.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(this.getTgtMainType().toString());

        Map<String, String> variables = this.getOption().getVariables();

        // Same switch as in afterGetSourceData; without it the mapped orders are left exactly as
        // the conversion produced them.
        if (variables != null && "true".equals(variables.get("issuppcolla"))) {
            // 目标单据
            List<DynamicObject> bills = new ArrayList(16);
            for (ExtendedDataEntity entity : entities) {
                // The wrap methods below set fields on these very objects and their return values
                // are discarded, so their edits reach the target only through the objects
                // collected here.
                bills.add(entity.getDataEntity()); // 获取数据
            }

            // 非空
            if (CollectionUtils.isEmpty(bills)) {
                return;
            }

            String type = variables.get("invokebizservice");
            // Even the contract route needs this variable to be non-blank, because the formId
            // check comes after this return.
            if (StringUtils.isBlank(type)) {
                return;
            }

            // An exact match on this four-part service string selects the local sourcing route
            // instead of a remote call to that service.
            if ("scm,sou,ISouPmOrdersWraper,wrapPmOrdersBill".equals(type)) { // 寻源
                wrapPmOrdersBill4Sou(bills, variables);
            } else if (variables != null && "src_contract".equals(variables.get("formId"))) {
                wrapPmOrdersBill4Src(bills, variables);
            } else {
                // The remote route expects cloud id, app id, service name and method name
                // separated by commas. For example, "scm,sou,ISouPmOrdersWraper,wrapPmOrdersBill"
                // splits into four parts, while three or five parts are logged as an error and
                // leave the orders as mapped.
                String[] splitParam = variables.get("invokebizservice").split(",");

                if (bills == null || variables.get("invokebizservice") == null || bills.size() <= 0
                        || variables.get("invokebizservice").split(",").length != 4) {
                    log.error("供应商协同调用【采购申请单-采购订单】botp参数异常--> 微服务名称异常");
                } else {
                    // 微服务信息：云id,应用id,服务名,方法名
                    String cloudId = splitParam[0];
                    String appId = splitParam[1];
                    String serviceName = splitParam[2];
                    String methodName = splitParam[3];

                    if (StringUtils.isNotBlank(cloudId) && StringUtils.isNotBlank(appId)
                            && StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(methodName)) { // 值非空
                        // 封装单据 - 获取数据
                        bills = (List) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                                new Object[]{bills, variables});

                        // The remote service receives the mapped orders and all option variables.
                        // Its returned orders are parsed as the target main type, but a null or
                        // empty result is skipped, so the mapped orders stay.
                        if (bills != null && bills.size() > 0) {
                            e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]),
                                    this.getTgtMainType());
                        }
                    } else {
                        log.error("供应商协同调用【采购申请单-采购订单】botp参数异常--> 微服务名称异常");
                    }
                }
            }
        }

    }

    // 按采购合同分录数据设置采购订单
    private List<DynamicObject> wrapPmOrdersBill4Src(List<DynamicObject> orders, Map<String, String> paramMap) {
        // Expects data to be a JSON object whose values are contract entry ids; the keys are not
        // used. A null map skips all work and returns the orders unchanged.
        if (paramMap != null) {
            String data = paramMap.get("data");
            String formId = paramMap.get("formId");
            String keyproperty = "entryentity.id".toString();

            Map<String, DynamicObject> storeMap = new HashMap<>();

            Map<String, Long> infosMap = (Map<String, Long>) SerializationUtils.fromJsonString(data, Map.class);
            // When the parsed map is null or empty no query runs, storeMap stays empty, and every
            // order entry below is skipped unchanged.
            if (infosMap != null && infosMap.size() > 0) {
                Collection<Long> values = infosMap.values(); // 分录id
                if (!values.isEmpty()) {
                    QFilter qFilter = new QFilter(keyproperty, "in", values);
                    // Each returned row carries header and entry fields side by side, as the
                    // dotted names in getSrcSelects show.
                    DynamicObjectCollection contractColls = QueryServiceHelper.query(formId, getSrcSelects(), new QFilter[]{qFilter}, null);
                    for (DynamicObject contractColl : contractColls) {
                        // Rows are keyed by the contract entry's sourceentryid so they line up
                        // with each order entry's srcbillentryid. If two contract entries share a
                        // source entry id, the later row wins.
                        storeMap.put(contractColl.getString("entryentity.sourceentryid"), contractColl);
                    }
                }
            }
            // 将采购合同分录数据，set到采购订单

            Map<Long, DynamicObject> baseInfoMap = new HashMap<>(orders.size());

            // One base-data cache is shared by all orders in this call, so a supplier or tax rate
            // id used on many entries is loaded once.
            for (DynamicObject order : orders) { // 订单头
                DynamicObjectCollection billentryColl = order.getDynamicObjectCollection("billentry"); // 订单分录
                for (DynamicObject entry : billentryColl) {
                    // Entries with no matching contract row keep the values from the standard
                    // mapping.
                    DynamicObject info = storeMap.get(entry.getString("srcbillentryid"));// 采购合同分录数据

                    if (info == null) {
                        continue;
                    }
                    //供应商
                    DynamicObject supplier = storeBaseData(baseInfoMap, info.getLong("entryentity.supplier"), "bd_supplier");
                    // Header fields are written once per matched entry, so when an order has
                    // several matched entries, the last one's contract values stay on the header.
                    order.set("supplier", supplier);
                    //业务类型
                    DynamicObject biztype = storeBaseData(baseInfoMap, info.getLong("biztype"), "bd_biztype");
                    order.set("biztype", biztype);
                    //结算币别
                    DynamicObject currency = storeBaseData(baseInfoMap, info.getLong("entryentity.currency"), "bd_currency");
                    order.set("settlecurrency",currency);
                    //税率
                    DynamicObject taxrateid = storeBaseData(baseInfoMap, info.getLong("entryentity.taxitem"), "bd_taxrate");
                    entry.set("taxrateid", taxrateid);
                    //汇率
                    order.set("exchangerate",info.getBigDecimal("entryentity.exrate"));
                    //报价类型
                    order.set("exchangetype",info.getString("entryentity.quotation"));
                    //汇率日期
                    order.set("exratedate",info.getDate("entryentity.exratedate"));
                    //数量
                    entry.set("qty", null);
                    // The order quantity and the receipt tolerance quantities are cleared; only
                    // baseqty is filled from the contract below.
                    entry.set("receiveqtyup", null);
                    entry.set("receiveqtydown", null);
                    entry.set("receivebaseqtyup", null);
                    entry.set("receivebaseqtydown", null);
                    //备注
                    entry.set("entrycomment", info.getString("entryentity.note"));
                    //单价
                    entry.set("price", info.getBigDecimal("entryentity.price"));
                    //含税单价
                    entry.set("priceandtax", info.getBigDecimal("entryentity.taxprice"));
                    //基本单位数量
                    BigDecimal cfmqty = info.getBigDecimal("entryentity.cfmqty");//确认数量
                    BigDecimal orderqty = info.getBigDecimal("entryentity.orderqty");//订货数量
                    // The base quantity is what remains unordered on the contract entry. For
                    // example, 100 confirmed minus 30 already ordered gives 70, which
                    // getDesQtyConv then converts from the entry unit to the base unit.
                    BigDecimal subtractQty = cfmqty.subtract(orderqty);//确认数量-订货数量
                    Long desmaterial = info.getLong("entryentity.material");
                    Long desUnitID = info.getLong("entryentity.unit");
                    Long desBaseUnitID = info.getLong("entryentity.baseunit");
                    BigDecimal baseQty = getDesQtyConv(
                            desmaterial,
                            desUnitID,
                            subtractQty,
                            desBaseUnitID);
                    entry.set("baseqty",baseQty);
                    //单位
                    entry.set("unit.id", info.getLong("entryentity.unit"));
                    //基本单位
                    entry.set("baseunit.id", info.getLong("entryentity.baseunit"));
                    //税率
                    entry.set("taxrate", info.getBigDecimal("entryentity.taxrate"));
                    //是否含税
                    BigDecimal dctrate = info.getBigDecimal("entryentity.dctrate");
                    String taxtype = info.getString("taxtype");
                    // Tax type "2" makes the order tax-exclusive; any other value, null included,
                    // sets istax to true.
                    if ("2".equals(taxtype)){
                        order.set("istax",false);
                    }else {
                        order.set("istax",true);
                    }
                    //折扣率
                    entry.set("discountrate",dctrate);
                    // Only a strictly positive rate gets discount type "A". Zero, negative or null
                    // rates get the literal string "NULL"; for example, 5 gives "A" and 0 gives
                    // "NULL".
                    if (dctrate != null && BigDecimal.ZERO.compareTo(dctrate) < 0) {
                        //折扣类型
                        entry.set("discounttype","A");
                    } else {
                        entry.set("discounttype","NULL");
                    }
                    // 记录上游单据信息
                    entry.set("soubillentity", "src_contract");
                    // The soubill fields record the contract header and entry that this order line
                    // was filled from.
                    entry.set("soubillid", info.getLong("id"));

                    entry.set("soubillentryid", info.getLong("entryentity.id"));
                    entry.set("soubillnumber", info.getString("billno"));
                    entry.set("soubillentryseq", info.getLong("entryentity.seq"));


                }
            }
        }


        return orders; // 订单
    }


    // 按寻源单据分录数据设置采购订单
    private List<DynamicObject> wrapPmOrdersBill4Sou(List<DynamicObject> orders, Map<String, String> paramMap) {
        // Uses the same matching scheme as the contract route, but against a sourcing bill whose
        // entries sit under materialentry. The exception is sou_bidbillcfm, which is filtered by
        // entryentity.id.
        if (paramMap != null) {
            String data = paramMap.get("data");
            String formId = paramMap.get("formId");
            String keyproperty = "materialentry.id".toString();
            if ("sou_bidbillcfm".equals(formId)) {
                keyproperty = "entryentity.id";
            }
            // 根据源单分录获取源单的数据，为下一步的赋值做准备
            Map<String, DynamicObject> storeMap = new HashMap<>();

            Map<String, Long> infosMap = (Map<String, Long>) SerializationUtils.fromJsonString(data, Map.class);
            if (infosMap != null && infosMap.size() > 0) {
                Collection<Long> values = infosMap.values();
                if (!values.isEmpty()) {
                    QFilter qFilter = new QFilter(keyproperty, "in", values);
                    // The select list comes from getSelects, which builds fields only for
                    // sou_compare; for any other formId it returns an empty string.
                    DynamicObjectCollection compareColls = QueryServiceHelper.query(formId, getSelects(formId), new QFilter[]{qFilter}, null);
                    for (DynamicObject compareColl : compareColls) {
                        // Rows are keyed by the requisition entry id recorded on the sourcing row,
                        // so each order entry's srcbillentryid can be looked up directly.
                        storeMap.put(compareColl.getString("materialentry.prentryid"), compareColl);
                    }
                }
            }

            // set采购订单值
            Map<Long, DynamicObject> baseInfoMap = new HashMap<>(orders.size());
            for (DynamicObject order : orders) { //采购订单
                DynamicObjectCollection billentryColl = order.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentryColl) {
                    DynamicObject info = storeMap.get(entry.getString("srcbillentryid"));
                    if (info == null) { // 源单中不存在这个数据
                        continue;
                    }

                    // 采购订单设置值

                    //采购员
                    DynamicObject person = storeBaseData(baseInfoMap, info.getLong("person.person"), "bd_operator");
                    order.set("operator",person);
                    //采购组
                    DynamicObject group = storeBaseData(baseInfoMap, info.getLong("person.group"), "bd_operatorgroup");
                    order.set("operatorgroup",group);
                    //结算类型
                    DynamicObject settletype = storeBaseData(baseInfoMap, info.getLong("settletype"), "bd_settlementtype");
                    order.set("settletype",settletype);
                    //付款条件
                    DynamicObject paycond = storeBaseData(baseInfoMap, info.getLong("paycond"), "bd_paycondition");
                    order.set("paycondition",paycond);
                    //供应商
                    DynamicObject supplier = storeBaseData(baseInfoMap, info.getLong("materialentry.supplier"), "bd_supplier");
                    order.set("supplier",supplier);
                    //结算币别
                    DynamicObject quoteCurr = storeBaseData(baseInfoMap, info.getLong("materialentry.quotecurr"), "bd_currency");
                    order.set("settlecurrency",quoteCurr);
                    //税率
                    DynamicObject taxrateid = storeBaseData(baseInfoMap, info.getLong("materialentry.taxrateid"), "bd_taxrate");
                    entry.set("taxrateid", taxrateid);
                    //汇率
                    order.set("exchangerate", info.getBigDecimal("materialentry.exrate"));
                    //报价类型
                    order.set("exchangetype", info.getString("materialentry.entryquotation"));
                    //币别
                    DynamicObject curr = storeBaseData(baseInfoMap, info.getLong("curr"), "bd_currency");
                    order.set("currency", curr);
                    //数量
                    entry.set("qty",null);
                    // Quantities are cleared as in the contract route. Here, however, baseqty
                    // comes from the sourcing row's own qty with nothing subtracted.
                    entry.set("receiveqtyup",null);
                    entry.set("receiveqtydown",null);
                    entry.set("receivebaseqtyup",null);
                    entry.set("receivebaseqtydown",null);
                    //单价
                    entry.set("price",info.getBigDecimal("materialentry.price"));
                    //含税单价
                    entry.set("priceandtax",info.getBigDecimal("materialentry.taxprice"));
                    //基本单位数量
                    Long desmaterial = info.getLong("materialentry.material");
                    Long desUnitID = info.getLong("materialentry.unit");
                    // The base unit is read from the material's own base unit rather than from an
                    // entry field.
                    Long desBaseUnitID = info.getLong("materialentry.material.baseunit");
                    BigDecimal baseQty = getDesQtyConv(
                            desmaterial,
                            desUnitID,
                            info.getBigDecimal("materialentry.qty"),
                            desBaseUnitID);
                    entry.set("baseqty",baseQty);

                    //税率
                    entry.set("taxrate",info.getBigDecimal("materialentry.taxrate"));
                    //折扣率
                    BigDecimal dctrate = info.getBigDecimal("materialentry.dctrate");
                    String taxtype = info.getString("taxtype");
                    // Same tax rule as the contract route: "2" means tax-exclusive, and anything
                    // else, null included, means tax-inclusive.
                    if ("2".equals(taxtype)){
                        order.set("istax",false);
                    }else {
                        order.set("istax",true);
                    }
                    entry.set("discountrate",dctrate);
                    if (dctrate != null && BigDecimal.ZERO.compareTo(dctrate) < 0) {
                        //折扣类型
                        entry.set("discounttype","A");
                    } else {
                        entry.set("discounttype","NULL");
                    }

                    //交货地址
                    entry.set("deliveraddress",info.getString("materialentry.entrydeliaddr"));

                    // 记录上游单据信息
                    entry.set("soubillentity", formId);
                    // soubillentity holds the formId that was passed in, so lines taken from
                    // sou_compare and from sou_bidbillcfm stay distinguishable.
                    entry.set("soubillid", info.getLong("id"));

                    entry.set("soubillentryid", info.getLong("materialentry.id"));
                    entry.set("soubillnumber", info.getString("billno"));
                    entry.set("soubillentryseq", info.getLong("materialentry.seq"));

                }
            }
        }


        return orders;
    }

    private List<DynamicObject> wrapPmOrdersBill4Mal(List<DynamicObject> orders, Map<String, String> paramMap) {
        return null;
    }


    // 按主键缓存基础资料，避免重复加载
    private DynamicObject storeBaseData(Map<Long, DynamicObject> baseInfoMap, Long pk, String baseFormId) {
        // Checks the map first and loads from the platform cache only on a miss, then stores the
        // loaded object so later entries in the same wrap call reuse it.
        DynamicObject baseData = baseInfoMap.get(pk);
        if (baseData == null) {
            baseData = BusinessDataServiceHelper.loadSingleFromCache(pk, baseFormId);
            baseInfoMap.put(pk, baseData);
        }
        return baseData;
    }



    private String getSelects(String formId) {
        StringBuilder sb = new StringBuilder(); // 查询字段

        // Only sou_compare gets a field list. It covers header fields such as person.person and
        // paycond plus the materialentry fields that wrapPmOrdersBill4Sou reads.
        if ("sou_compare".equals(formId)){
            sb.append("id,taxtype,billno,person.person").
                    append(",person.group,businesstype,settletype,curr,materialentry.material,materialentry.material.baseunit,materialentry.unit").
                    append(",paycond,materialentry.qty,materialentry.id,materialentry.entrypurorg").//paycond付款条件
                    append(",materialentry.prbillid,materialentry.prentryid,materialentry.price,materialentry.taxprice").//taxprice表体含税单价
                    append(",materialentry.taxrateid,materialentry.taxrate,materialentry.dctrate").//dctrate表体折扣率
                    append(",materialentry.supplier,materialentry.quotecurr,materialentry.entrydeliaddr").//报价币别
                    append(",materialentry.seq,materialentry.exrate,materialentry.entryquotation");//entryquotation报价类型，seq明细行序号，exrate表体汇率
        }
        return sb.toString();
    }

    private String getSrcSelects() {
        StringBuilder sb = new StringBuilder(); // 查询字段
        // These names must match what wrapPmOrdersBill4Src reads, e.g. entryentity.cfmqty and
        // entryentity.orderqty for the remaining quantity and entryentity.sourceentryid for
        // matching.
        sb.append("id,billno,taxtype").//billno单号
                append(",biztype, entryentity.material, entryentity.baseunit, entryentity.unit").
                append(",entryentity.cfmqty,entryentity.orderqty, entryentity.id, entryentity.entry_org").
                append(",entryentity.sourcebillid, entryentity.sourceentryid, entryentity.price, entryentity.taxprice").
                append(",entryentity.taxitem, entryentity.taxrate, entryentity.dctrate").
                append(",entryentity.supplier, entryentity.currency").
                append(",entryentity.seq, entryentity.exrate, entryentity.exratetable,entryentity.note, entryentity.exratedate, entryentity.quotation");
        return sb.toString();

    }


    /**
     * @param desmaterial 物料
     * @param desUnitID 单位id
     * @param srcQty 来源数量
     * @param desBaseUnitID 基本单位id
     * @return 基本单位数量
     */
    private BigDecimal getDesQtyConv(Long desmaterial, Long desUnitID, BigDecimal srcQty, Long desBaseUnitID) {
        BigDecimal desQty = BigDecimal.ZERO;
        // Any missing input yields zero rather than null, so the caller always stores a number in
        // baseqty.
        if (desmaterial == null || desUnitID == null || desBaseUnitID == null || srcQty == null) {
            desQty = BigDecimal.ZERO;
        } else if (desUnitID.equals(desBaseUnitID)) {

            // Identical units need no conversion, so 70 in the base unit stays 70 at its original
            // scale.
            desQty = srcQty;
        } else {
            // Differing units use the material's conversion as numerator over denominator. If no
            // conversion record exists or the denominator is zero, the result stays zero.
            DynamicObject muConv = BaseDataServiceHelper.getMUConv(desmaterial, desUnitID, desBaseUnitID);
            if (muConv != null) {
                int numerator = muConv.getInt("numerator");
                int denominator = muConv.getInt("denominator");
                if (denominator != 0) {

                    // Precision and rounding are taken from the base unit, the unit being
                    // converted to.
                    DynamicObject desUnitObj = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", "id,precision,precisionaccount", new QFilter[]{new QFilter("id", "=", desBaseUnitID)});

                    //默认四舍五入
                    int unitPrecisionType =4;
                    // The int rounding values are BigDecimal's constants: 4 rounds half up, 1
                    // rounds down and 0 rounds up. So precisionaccount 2 truncates, 3 rounds up,
                    // and any other value rounds half up, while a missing unit record leaves the
                    // result at zero.
                    if(desUnitObj != null){
                        int unitPrecision = desUnitObj.getInt("precision");
                        int account = desUnitObj.getInt("precisionaccount");
                        if(account==2){
                            unitPrecisionType =1;
                        }else if(account==3){
                            unitPrecisionType =0;
                        }

                        // For example, 5 with numerator 1, denominator 3 and precision 2 gives
                        // 1.666…, stored as 1.67 when rounding half up, 1.66 for account 2 and
                        // 1.67 for account 3. With 10, numerator 12 and denominator 1, the result
                        // is 120.00.
                        desQty =
                                srcQty.
                                        multiply(new BigDecimal(numerator)).
                                        divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);

                    }
                }
            }
        }
        return desQty;
    }






}
