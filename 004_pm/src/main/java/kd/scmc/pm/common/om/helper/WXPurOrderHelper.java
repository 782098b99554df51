/*
 * Supports the outsourcing purchase order and its change bill in four areas: picking a
 * manufacturing BOM for an entry row, applying an audited change bill to its source order,
 * generating and auditing component lists, and small lookups. In the BOM flow, showBomList opens a
 * filtered pdm_mftbom list built by getQFilters. On return, getSelectData or queryMftbomData read
 * the chosen BOM into a map keyed by field name, and setEntryData writes it into the row. In the
 * change flow, check confirms each change bill's statuses before updataPurOrder merges header,
 * material entries and payment plans into the source order, recomputes close status through
 * colseSrcBill, and adjusts operation quantities on process routings. checkAndGenStocks calls a
 * remote service for each qualifying order, then auditStock submits and audits the resulting
 * component lists and splits orders into successes and one returned error.
 */
package kd.scmc.pm.common.om.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.common.om.consts.WXPurOrderBillEntryConst;
import kd.scmc.pm.common.om.enums.ActiveStatusEnum;
import kd.scmc.pm.common.om.enums.BizCancelStatusEnum;
import kd.scmc.pm.common.om.enums.ChangeStatusEnum;
import kd.scmc.pm.common.om.enums.ChangeTypeEnum;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;
import kd.scmc.pm.common.om.enums.StatusEnum;
import kd.scmc.pm.utils.CommonUtils;

import org.apache.commons.collections4.map.HashedMap;

/**
 * 委外订单帮助类
 */
public class WXPurOrderHelper {
    /**
     * Written to only by genStocksNew, around the remote component-list call and on its failure.
     */
    private static final Log logger = LogFactory.getLog(WXPurOrderHelper.class);
    /**
     * 显示bom列表
     */
    public static void showBomList(AbstractBillPlugIn plugIn, IFormView view, IDataModel model, String sourcekey) {
        // Opens the BOM list for the first selected entry row only. It returns without a message
        // when no row is selected, warns when the row has no material, and returns when
        // getQFilters has already shown a tip. The close callback is tagged with sourcekey so the
        // plug-in's close handler can tell this lookup's return apart from others.
        String entityNumber = "pdm_mftbom";
        EntryGrid entryGrid = view.getControl("billentry");
        if(entryGrid.getSelectRows().length == 0 ){return;}
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject mftmaterial = (DynamicObject) model.getValue("material", rowIndex);
        if (mftmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请录入物料。", "WXPurOrderHelper_0", "scmc-mm-om"));
            return;
        }
        //设置表单参数
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        // The filter matches BOMs whose material shares this master id, so BOMs recorded against
        // any material record of the same master are offered.
        Object masterId = mftmaterial.getDynamicObject("masterid").getPkValue();
        List<QFilter> filters2 = getQFilters(view,model, entityNumber, rowIndex, masterId);
        // A null filter list means a tip about the transaction type has already been shown, so the
        // list form is not opened.
        if (filters2 == null) {
            return;
        }
        showParameter.getListFilterParameter().setQFilters(filters2);
        //设置返回的界面监听器
        CloseCallBack closeCallBack = new CloseCallBack(plugIn, sourcekey);
        showParameter.setCloseCallBack(closeCallBack);
        //打开界面
        view.showForm(showParameter);
    }

	/**
	 * Builds two filter lists that share one base filter. One adds the expand-time validity window
	 * and the other adds version = 0. Each list is queried separately and the ids are merged into
	 * a single "id in" filter. Example: the window query finds {1,2} and the version-zero query
	 * finds {2,5}, giving id in {1,2,5}. Returns null after showing a tip when the header
	 * transaction type is empty or cannot be loaded.
	 */
	public static List<QFilter> getQFilters(IFormView view, IDataModel model, String entityNumber, int rowIndex, Object masterId) {
		List<QFilter> effectiveFilters = new ArrayList<>(6);
        List<QFilter> versionZeroFilters = new ArrayList<>(6);
        //打开列表，设置过滤条件
        QFilter qfilter = new QFilter("material.masterid", "=", masterId);
        Object transId = model.getValue("transactiontype");
        String errMsg = ResManager.loadKDString("委外事务类型为空。", "WXPurOrderHelper_1", "scmc-mm-om");
        if(transId == null){
            view.showTipNotification(errMsg);
            return null;
        }
        // A cache miss is treated the same as an empty transaction type, with the same message.
        DynamicObject transactiontype = BusinessDataServiceHelper.loadSingleFromCache(transId, "mpdm_transactout");
        if(transactiontype == null){
            view.showTipNotification(errMsg);
            return null;
        }
        String feedtype = transactiontype.getString("feedtype");
        // Only feed type "A" limits the BOM type. If that type lists no BOM types, no type
        // condition is added.
        if ("A".equals(feedtype)) {
            DynamicObjectCollection bomTypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (bomTypes != null && bomTypes.size() > 0) {
                Set<Long> bomTypeIds = new HashSet<>(16);
                for (DynamicObject bomType : bomTypes) {
                    bomTypeIds.add(bomType.getLong("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", "in", bomTypeIds));
            }
        }
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("enable", "=", "1"));

        // Narrows by configured code only when the row holds a base-data object. A null value
        // leaves the configured code unrestricted.
        Object configuredCode = model.getValue("configuredcode", rowIndex);
        if (configuredCode instanceof DynamicObject) {
            qfilter.and(new QFilter("configuredcode.id", "=", ((DynamicObject) configuredCode).getPkValue()));
        }
        effectiveFilters.add(qfilter);
        versionZeroFilters.add(qfilter);

        // Without an expand time, the first list holds just the base filter, so that query returns
        // every matching BOM whatever its validity dates.
        Date expendbomtime = (Date) model.getValue("expendbomtime",rowIndex);
        if(expendbomtime != null){
            // Half-open window: effectdate <= t < invaliddate. A version valid from day 1 to day
            // 10 matches t = day 1 but not t = day 10.
            QFilter effectFilter = new QFilter("version.effectdate", "<=", expendbomtime).and(new QFilter("version.invaliddate", ">", expendbomtime));
            effectiveFilters.add(effectFilter);
        }
        //版本为0的BOM
        versionZeroFilters.add(new QFilter("version", "=", 0L));
        List<QFilter> filters2 = new ArrayList<>();

        // A set, so a BOM found by both queries appears once in the final filter.
        Set<Object> ids = new HashSet<>();
        try (DataSet dataSetA = QueryServiceHelper.queryDataSet("query-pdm_mftbom",entityNumber, "id", effectiveFilters.toArray(new QFilter[0]), null);) {
            while (dataSetA.hasNext()) {
                Row next = dataSetA.next();
                Object id = next.get("id");
                ids.add(id);
            }
        }
        try (DataSet dataSetB = QueryServiceHelper.queryDataSet("query-pdm_mftbom",entityNumber, "id", versionZeroFilters.toArray(new QFilter[0]), null);) {
            while (dataSetB.hasNext()) {
                Row next = dataSetB.next();
                Object id = next.get("id");
                ids.add(id);
            }
        }
        filters2.add(new QFilter("id", "in", ids));
		return filters2;
	}
	/**
	 * Reads only the first selected row of the returned collection and queries that BOM, fetching
	 * at most one row. Returns an empty map when the return data is missing or is not a
	 * selected-row collection, and also when no BOM has that id.
	 */
	public static Map<String,Object> getSelectData(IFormView view, IDataModel model, Object returnData) {
		Map<String,Object> dataMap = new HashMap<>(6);
        if (returnData ==  null || !(returnData instanceof  ListSelectedRowCollection)) {return dataMap;}
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;

        Object pk = rows.get(0).getPrimaryKeyValue();
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", pk)};
        StringBuilder selects = new StringBuilder();
        selects.append("id");
        selects.append(",number");
        selects.append(",auxproperty");
        selects.append(",version");
        selects.append(",ecn");
        selects.append(",replaceno");
        selects.append(",configuredcode.id");
        // The map keys are exactly these names, including the dotted "configuredcode.id", which
        // setEntryData reads back by the same string.
        String sels = selects.toString();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", sels, qFilters, null,1);){
            if(dataSet.hasNext()) {
                Row next = dataSet.next();
                Arrays.stream(sels.split(",")).forEach(field ->{
                    dataMap.put(field,next.get(field));
                });
            }
        }
        return dataMap;
	}
	/**
	 * Same field map as getSelectData, but looked up by BOM number. Any value that is not a String
	 * skips the query and yields an empty map. If several BOMs share a number, the single row
	 * fetched is whichever the query returns first.
	 */
	public static Map<String,Object> queryMftbomData(Object bomNumber) {
		Map<String,Object> dataMap = new HashMap<>(6);
        if(bomNumber != null && (bomNumber instanceof String)){
            QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", bomNumber)};
            StringBuilder selects = new StringBuilder();
            selects.append("id");
            selects.append(",number");
            selects.append(",auxproperty");
            selects.append(",version");
            selects.append(",ecn");
            selects.append(",replaceno");
            selects.append(",configuredcode.id");
            String sels = selects.toString();
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("query-pdm_mftbom", "pdm_mftbom", sels, qFilters, null,1);){
            	if(dataSet.hasNext()) {
            		Row next = dataSet.next();
            		Arrays.stream(sels.split(",")).forEach(field ->{
            			dataMap.put(field,next.get(field));
            		});
            	}
            }
        }
        return dataMap;
	}

	/**
	 * Copies the BOM fields into the row, then turns the stored version, ECN and replace-number
	 * ids into names with one query each. When a lookup finds nothing, the name is set to null and
	 * the id to 0. All writes sit between beginInit and endInit, and that pair has to stay
	 * balanced for the model to leave init mode.
	 */
	public static void setEntryData(IFormView view, IDataModel model, Map<String,Object> selectData,int currentEntryIndex) {
        //设置选中的数据
        if(currentEntryIndex == -1){return;}
        model.beginInit();
        model.setValue("bomname",selectData.get("number"),currentEntryIndex);
        model.setValue("bomid",selectData.get("id"),currentEntryIndex);
        model.setValue("auxpty",selectData.get("auxproperty"),currentEntryIndex);
        model.setValue("configuredcode",selectData.get("configuredcode.id"),currentEntryIndex);

        Object version = selectData.get("version");
        String versionSel = "name,id";
        // version here is the id read from the BOM map, not a display name.
        QFilter[] versionQf = new QFilter[]{new QFilter("id","=",version)};
        try(DataSet versionDataSet = QueryServiceHelper.queryDataSet("query-version", "bd_bomversion", versionSel, versionQf, null);){
        	if(versionDataSet.hasNext()) {
        		Row next = versionDataSet.next();
        		model.setValue("bomversionname",next.get("name"),currentEntryIndex);
        		model.setValue("bomversion",next.get("id"),currentEntryIndex);
        	}else {
        		model.setValue("bomversionname",null,currentEntryIndex);
        		// 0 is written as the empty id, matching what cleanEntryData uses for the same
        		// column.
        		model.setValue("bomversion",0,currentEntryIndex);
        	}
        }

        Object ecn = selectData.get("ecn");
        String ecnSel = "number,id";
        QFilter[] ecnQf = new QFilter[]{new QFilter("id","=",ecn)};
        try(DataSet ecnDataSet = QueryServiceHelper.queryDataSet("query-version", "pdm_ecnversion", ecnSel, ecnQf, null);){
            if(ecnDataSet.hasNext()) {
                Row next = ecnDataSet.next();
                model.setValue("ecnversionname",next.get("number"),currentEntryIndex);
                model.setValue("ecnversion",next.get("id"),currentEntryIndex);
            }else {
                model.setValue("ecnversionname",null,currentEntryIndex);
                model.setValue("ecnversion",0,currentEntryIndex);
            }
        }

        Object replaceno = selectData.get("replaceno");
        String replacenoSel = "name,id";
        QFilter[] replacenoQf = new QFilter[]{new QFilter("id","=",replaceno)};
        try(DataSet replacenoDataSet = QueryServiceHelper.queryDataSet("query-version", "mpdm_replaceno", replacenoSel, replacenoQf, null);){
            if(replacenoDataSet.hasNext()) {
                Row next = replacenoDataSet.next();
                model.setValue("bomreplacenoname",next.get("name"),currentEntryIndex);
                model.setValue("bomreplaceno",next.get("id"),currentEntryIndex);
            }else {
                model.setValue("bomreplacenoname",null,currentEntryIndex);
                model.setValue("bomreplaceno",0,currentEntryIndex);
            }
        }
        model.endInit();
	}

    /**
     * Resets the BOM columns that setEntryData fills: name columns to null and id columns to 0.
     * configuredcode, which setEntryData also sets, is not reset here.
     */
    public static void cleanEntryData(IFormView view, IDataModel model,int currentEntryIndex) {
        if(currentEntryIndex == -1){return;}
        model.beginInit();
        model.setValue("bomname",null,currentEntryIndex);
        model.setValue("bomid",0,currentEntryIndex);
        model.setValue("auxpty",null,currentEntryIndex);
        model.setValue("bomversionname",null,currentEntryIndex);
        model.setValue("bomversion",0,currentEntryIndex);
        model.setValue("ecnversionname",null,currentEntryIndex);
        model.setValue("ecnversion",0,currentEntryIndex);
        model.setValue("bomreplacenoname",null,currentEntryIndex);
        model.setValue("bomreplaceno",0,currentEntryIndex);
        model.endInit();
    }

    /**
     * Returns the first selected row, or -1 when the grid reports no selection or a null array.
     */
    public static int getSelectEntryRowIndex(IFormView view) {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = view.getControl("billentry");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows != null && selectRows.length > 0){
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Stops the whole operation at the first bill that is not at once unactive, uncanceled and
     * audited. It sets the cancel flag and a message naming that bill's number, and returns false.
     * An empty array passes and returns true.
     */
    public static boolean check(BeforeOperationArgs args){
        DynamicObject[] dataEntities=args.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i];
            if(!ActiveStatusEnum.UNACTIVE.getCode().equals(bill.get("activestatus")) ||
                    !BizCancelStatusEnum.UNCANCEL.getCode().equals(bill.get("cancelstatus")) ||
                        !StatusEnum.AUDIT.getCode().equals(bill.get("billstatus"))){
                args.cancel=true;
                args.setCancelMessage(String.format(
                        ResManager.loadKDString("单据生效失败，委外订单变更单“%1$s”不是有效单据。","WXPurOrderHelper_2","scmc-mm-om"),
                        bill.get("billno")));
                return false;
            }
        }
        return true;
    }

    /**
     * For each change bill, reloads it and finds the source order in the same org whose billno
     * equals the change bill's sourceno. It then overwrites header fields, raises the version and
     * applies entry changes in three passes: UPDATE, then CANCEL, then ADDNEW. The payment plan
     * gets the same treatment, the close status is recomputed and the source order is saved. Bills
     * without a matching source order are skipped without saving. Routing quantity changes are
     * collected across all bills and applied once at the end.
     */
    public static void updataPurOrder(DynamicObject[] bills) {
        // Shared across every bill in the call. It maps a routing operation entry id to a map
        // whose "diffBaseQty" is the summed base-quantity change. Example: one row moving +5 and
        // another -2 on the same operation store 3.
        Map<Long, Map<String,Object>> techEntryId_dataMap = new HashMap<>(16);
    	for (int i = 0; i < bills.length; i++) {
            //是否有新增行
            boolean isAddNewEntry = false;

            DynamicObject bill = bills[i];
            //重新加载
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),bill.getDynamicObjectType().getName());

            //订单类型
            String modelType = bill.getString("modeltype");
            //源单编号
        	String srcBillNo = bill.getString("sourceno");

        	//组织 ID
        	Long orgId = (Long) bill.getDynamicObject("org").getPkValue();

        	//查询对应单据
        	QFilter qFilter1 = new QFilter("org","=",orgId);
        	QFilter qFilter2 = new QFilter("billno","=",srcBillNo);

        	// Only the id is fetched here. The full order is loaded next, so the entry collections
        	// are available for editing.
        	DynamicObject srcBill = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "id", new QFilter[] {qFilter1,qFilter2});

			if (srcBill != null) {
				srcBill = BusinessDataServiceHelper.loadSingle(srcBill.getPkValue(), "pm_om_purorderbill");
				// 用变更单覆盖源单抬头
				srcBill.set("comment", bill.get("comment"));
				srcBill.set("operatorgroup", bill.get("operatorgroup"));
				srcBill.set("operator", bill.get("operator"));
				srcBill.set("dept", bill.get("dept"));
				srcBill.set("linkman", bill.get("linkman"));
				srcBill.set("provideraddress", bill.get("provideraddress"));
				srcBill.set("providerlinkman", bill.get("providerlinkman"));
				srcBill.set("totalallamount", bill.get("totalallamount"));
				srcBill.set("totalamount", bill.get("totalamount"));
				srcBill.set("totaltaxamount", bill.get("totaltaxamount"));
				srcBill.set("address", bill.get("address"));
				// A missing version, "0" or "1.0" is treated as 1, so the source becomes version
				// 2; a change bill at "3" makes it 4. Any other string that is not a plain integer
				// makes Integer.parseInt throw NumberFormatException.
				String version = bill.getString("version");
				if (version == null || version.equals("0") || version.equals("1.0")) {
					version = "1";
				}
				srcBill.set("version", Integer.parseInt(version) + 1);
				srcBill.set("changestatus", ChangeStatusEnum.CHANGED.getCode());
				// The changer is set to the current user as a full bos_user object, and changedate
				// to the current time.
				srcBill.set("changer", BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));
				srcBill.set("changedate", new Date(System.currentTimeMillis()));
				// 更新源单物料分录
				DynamicObjectCollection billEntrys = srcBill.getDynamicObjectCollection("billentry");

				// 查询变更单物料分录
				DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection("billentry");

				// The three passes run in order UPDATE, CANCEL, ADDNEW. Deletions therefore never
				// meet rows added in the same call, and updates are matched against the original
				// rows.
				if (!CommonUtils.isNull(xBillEntrys)) {
					// --------------------------------更新 物料分录 UPDATE 重复循环
					for (int j = 0; j < xBillEntrys.size(); j++) {
						DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(j);
						// 获取源单分录ID

						Long xSrcBillEntryID = xBillEntry.getLong("sourceentryid");

						// Matches on sourceentryid against source entry primary keys. It stops at
						// the first match, and a change row whose source entry is gone is ignored.
						if (ChangeTypeEnum.UPDATE.getCode().equals(xBillEntry.get("entrychangetype"))) {
							// 更新
							for (int k = 0; k < billEntrys.size(); k++) {
								DynamicObject billEntry = (DynamicObject) billEntrys.get(k);
								Long billEntryID = (Long) billEntry.getPkValue();

								// Compared as primitives, since == on two Long objects compares
								// references rather than values.
								if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
									//计算基本入库数量变化
									if("B".equals(modelType)){
										//原订单的基本数量
										BigDecimal billBaseQty = billEntry.getBigDecimal("baseqty");
										BigDecimal xbillBaseQty = xBillEntry.getBigDecimal("baseqty");
										BigDecimal diffBaseQty = xbillBaseQty.subtract(billBaseQty);
										if(diffBaseQty.compareTo(BigDecimal.ZERO) != 0){
											//原订单的MO工序ID
											long oprEntryId = billEntry.getLong("oprentryid");
											Map<String,Object> dataMap = techEntryId_dataMap.computeIfAbsent(oprEntryId, key -> new HashMap<>(4));
											dataMap.merge("diffBaseQty", diffBaseQty, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
										}
									}
									
									// 用变更单覆盖源单物料分录
									billEntry.set("qty", xBillEntry.get("qty"));
									billEntry.set("baseqty", xBillEntry.get("baseqty"));
									billEntry.set("auxqty", xBillEntry.get("auxqty"));
									billEntry.set("price", xBillEntry.get("price"));
									billEntry.set("priceandtax", xBillEntry.get("priceandtax"));

									billEntry.set("taxrate", xBillEntry.get("taxrate"));
									billEntry.set("amount", xBillEntry.get("amount"));
									billEntry.set("amountandtax", xBillEntry.get("amountandtax"));
									billEntry.set("curamount", xBillEntry.get("curamount"));
									billEntry.set("curamountandtax", xBillEntry.get("curamountandtax"));
									billEntry.set("curtaxamount", xBillEntry.get("curtaxamount"));

									billEntry.set("discountamount", xBillEntry.get("discountamount"));
									billEntry.set("taxamount", xBillEntry.get("taxamount"));
									billEntry.set("entrycomment", xBillEntry.get("entrycomment"));

									billEntry.set("iscontrolqty", xBillEntry.get("iscontrolqty"));
									billEntry.set("receiveqtydown", xBillEntry.get("receiveqtydown"));
									billEntry.set("receiveqtyup", xBillEntry.get("receiveqtyup"));

									billEntry.set("receivebaseqtyup", xBillEntry.get("receivebaseqtyup"));
									billEntry.set("receivebaseqtydown", xBillEntry.get("receivebaseqtydown"));
									billEntry.set("receiveratedown", xBillEntry.get("receiveratedown"));

									billEntry.set("receiverateup", xBillEntry.get("receiverateup"));
									billEntry.set("deliverdate", xBillEntry.get("deliverdate"));

									break;
								}
							}
						}
					}

					// -----------------------------删除物料分录-----倒序循环
					for (int j = xBillEntrys.size() - 1; j >= 0 ; j--) {
						DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(j);

						// 获取源单分录ID
						Long xSrcBillEntryID = xBillEntry.getLong("sourceentryid");

						// 取消
						if (ChangeTypeEnum.CANCEL.getCode().equals(xBillEntry.get("entrychangetype"))) {
							for (int k = billEntrys.size() - 1; k >= 0; k--) {
								DynamicObject billEntry = (DynamicObject) billEntrys.get(k);
								Long billEntryID = (Long) billEntry.getPkValue();

								if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
									//清空交货计划子分录
									DynamicObjectCollection deliverBillEntrys = billEntry.getDynamicObjectCollection("purbillentry_deliver");
									if (!CommonUtils.isNull(deliverBillEntrys)) {
										deliverBillEntrys.clear();
									}
									//计算基本入库数量变化
									if("B".equals(modelType)){
										//原订单的基本数量
										BigDecimal billBaseQty = billEntry.getBigDecimal("baseqty");
										// A cancelled row counts as falling to zero, so an old
										// base quantity of 50 records -50 against its operation.
										BigDecimal xbillBaseQty = BigDecimal.ZERO;
										BigDecimal diffBaseQty = xbillBaseQty.subtract(billBaseQty);
										if(diffBaseQty.compareTo(BigDecimal.ZERO) != 0){
											//原订单的MO工序ID
											long oprEntryId = billEntry.getLong("oprentryid");
											Map<String,Object> dataMap = techEntryId_dataMap.computeIfAbsent(oprEntryId, key -> new HashMap<>(4));
											dataMap.merge("diffBaseQty", diffBaseQty, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
										}
									}
									billEntrys.remove(billEntry);

									break;
								}
							}
						}
					}

					// ************************** ADDNEW 增加行
					for (int j = 0; j < xBillEntrys.size(); j++) {
						DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(j);
						if (ChangeTypeEnum.ADDNEW.getCode().equals(xBillEntry.get("entrychangetype"))) {
							DynamicObject billEntry = billEntrys.addNew();
							for (int propIndex = 0; propIndex < billEntry.getDataEntityType().getProperties().size(); propIndex++) {
								IDataEntityProperty entityProperty = (IDataEntityProperty) (billEntry.getDataEntityType()
										.getProperties().get(propIndex));

								if (entityProperty instanceof EntryProp) {
									// 跳过 EntryProp 属性
									continue;

								} else {
									String propertyName = entityProperty.getName();
									if("id".equals(propertyName)){
										// 新增行需要回刷源单分录ID
										isAddNewEntry = true;
										xBillEntry.set("sourceentryid",billEntry.getPkValue());
									}

									if (xBillEntry.containsProperty(propertyName)) {
										// *******赋值*****************
										billEntry.set(propertyName, xBillEntry.get(propertyName));
									}
								}
							}
						}
					}

				}
				// ********************************************付款计划分录******************************

				// 更新源单付款计划分录
				DynamicObjectCollection payBillEntrys = srcBill.getDynamicObjectCollection("purbillentry_pay");

				// 查询变更单付款计划分录
				DynamicObjectCollection xPayBillEntrys = bill.getDynamicObjectCollection("purbillentry_pay");

				// The payment plan follows the same UPDATE, CANCEL, ADDNEW order, keyed by
				// sourcepayentryid and payentrychangetype.
				if (!CommonUtils.isNull(xPayBillEntrys)) {
					// --------------------------------更新 付款计划分录 UPDATE 重复循环
					for (int j = 0; j < xPayBillEntrys.size(); j++) {
						DynamicObject xPayBillEntry = (DynamicObject) xPayBillEntrys.get(j);
						// 获取源单分录ID

						Long xSrcBillEntryID = xPayBillEntry.getLong("sourcepayentryid");

						if (ChangeTypeEnum.UPDATE.getCode().equals(xPayBillEntry.get("payentrychangetype"))) {
							// 更新
							for (int k = 0; k < payBillEntrys.size(); k++) {
								DynamicObject payBillEntry = (DynamicObject) payBillEntrys.get(k);
								Long billEntryID = (Long) payBillEntry.getPkValue();

								if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
									// 用变更单覆盖源单付款计划分录
									payBillEntry.set("payname", xPayBillEntry.get("payname"));
									payBillEntry.set("paydate", xPayBillEntry.get("paydate"));
									payBillEntry.set("payrate", xPayBillEntry.get("payrate"));
									payBillEntry.set("payamount", xPayBillEntry.get("payamount"));
									payBillEntry.set("isprepay", xPayBillEntry.get("isprepay"));
									payBillEntry.set("paidamount", xPayBillEntry.get("paidamount"));

									break;
								}
							}
						}
					}

					// -----------------------------删除付款计划分录-----倒序循环
					for (int j =  xPayBillEntrys.size() - 1; j >= 0; j--) {
						DynamicObject xPayBillEntry = (DynamicObject) xPayBillEntrys.get(j);

						// 获取源单分录ID
						Long xSrcBillEntryID = xPayBillEntry.getLong("sourcepayentryid");

						// 取消
						if (ChangeTypeEnum.CANCEL.getCode().equals(xPayBillEntry.get("payentrychangetype"))) {
							for (int k = payBillEntrys.size() - 1; k >= 0; k--) {
								DynamicObject payBillEntry = (DynamicObject) payBillEntrys.get(k);
								Long billEntryID = (Long) payBillEntry.getPkValue();

								if (xSrcBillEntryID.longValue() == billEntryID.longValue()) {
									payBillEntrys.remove(payBillEntry);

									break;
								}
							}
						}
					}

					// ************************** ADDNEW 增加行
					for (int j = 0; j < xPayBillEntrys.size(); j++) {
						DynamicObject xPayBillEntry = (DynamicObject) xPayBillEntrys.get(j);
						if (ChangeTypeEnum.ADDNEW.getCode().equals(xPayBillEntry.get("payentrychangetype"))) {
							// New payment rows copy every property except nested entries, link
							// entries and id, so each keeps its own key. There is no write-back,
							// so payment rows never cause the change bill to be saved.
							DynamicObject payBillEntry = (DynamicObject) payBillEntrys.addNew();
							for (int propIndex = 0; propIndex < payBillEntry.getDataEntityType().getProperties()
									.size(); propIndex++) {
								IDataEntityProperty entityProperty = (IDataEntityProperty) (payBillEntry
										.getDataEntityType().getProperties().get(propIndex));

								if (entityProperty instanceof EntryProp) {
									// 跳过 EntryProp 属性
									continue;

								} else if (entityProperty instanceof LinkEntryProp || "id".equals(entityProperty.getName())) {

									// 跳过 LinkEntryProp 属性
									continue;
								}

								// *******赋值*****************
								payBillEntry.set(entityProperty.getName(), xPayBillEntry.get(entityProperty.getName()));
							}
						}
					}

				}

				// Run after all entry changes and before the save, so the close status reflects
				// the final rows and is persisted with them.
				colseSrcBill(srcBill);
                //保存源单
				SaveServiceHelper.save(new DynamicObject[] {srcBill});
                //保存变更单
                if(isAddNewEntry ){
                    // Saved only so that the sourceentryid values written back for new rows are
                    // persisted.
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                }
			}
		}
		//更新工序委外数量
    	if(!techEntryId_dataMap.isEmpty()){
			StringBuilder selStr = new StringBuilder();
			selStr.append("id");
			selStr.append(",baseunit.id");
			selStr.append(",baseunit.precision");
			selStr.append(",baseunit.precisionaccount");

			selStr.append(",material.id");

			selStr.append(",oprentryentity.id");
			selStr.append(",oprentryentity.operationqty");
			selStr.append(",oprentryentity.headqty");
			selStr.append(",oprentryentity.headunit");
			selStr.append(",oprentryentity.oprunit");
			selStr.append(",oprentryentity.oprunit.precision");
			selStr.append(",oprentryentity.oprunit.precisionaccount");
			selStr.append(",oprentryentity.pushoproutorderbaseqty");
			selStr.append(",oprentryentity.pushoproutorderqty");
			selStr.append(",oprentryentity.totaloproutorderbaseqty");//累计委外产出基本数量
			selStr.append(",oprentryentity.totaloproutorderqty");//累计委外产出数量
			QFilter[] qfs  = {new QFilter("oprentryentity.id","in", techEntryId_dataMap.keySet())};
			DynamicObject[] techs = BusinessDataServiceHelper.load("sfc_manftech",selStr.toString(), qfs, null);
			for (DynamicObject tech : techs) {
				DynamicObjectCollection entryColl = tech.getDynamicObjectCollection("oprentryentity");
				for (DynamicObject entry : entryColl) {
					long entryId = entry.getLong("id");
					// Operation entries with no recorded change are left as they are, although
					// their routing is saved with the rest.
					Map<String, Object> dataMap = techEntryId_dataMap.get(entryId);
					if(dataMap != null){
						BigDecimal diffBaseQty = (BigDecimal) dataMap.get("diffBaseQty");
						//重新计算累计委外产出工序数量
						Map<String,Object> manftechMap = PurOrderHelper.getManftechMap(tech,entry);
						BigDecimal opDiffQty = PurOrderHelper.getOprQty(manftechMap,diffBaseQty);
						// The base difference goes into both the pushed and the total base
						// quantities, and the converted difference into both unit quantities.
						// Example: pushed base 100 with a difference of -20 becomes 80.
						entry.set("pushoproutorderbaseqty",entry.getBigDecimal("pushoproutorderbaseqty").add(diffBaseQty));
						entry.set("totaloproutorderbaseqty",entry.getBigDecimal("totaloproutorderbaseqty").add(diffBaseQty));
						entry.set("pushoproutorderqty",entry.getBigDecimal("pushoproutorderqty").add(opDiffQty));
						entry.set("totaloproutorderqty",entry.getBigDecimal("totaloproutorderqty").add(opDiffQty));
					}
				}
			}
			SaveServiceHelper.save(techs);
		}
	}

    /**
     * Acts only on model type "B". Each row is set to "B" when its inventory base quantity has
     * reached its base quantity, otherwise to "A". The bill is set to "B", with closer 1L and the
     * current time, only if no row stayed open; otherwise closer and date are cleared. Example:
     * rows (10 of 10) and (5 of 8) give "B" and "A", so the bill is "A". With no rows at all, the
     * bill becomes "B".
     */
    private static void colseSrcBill(DynamicObject srcBill) {
        Objects.requireNonNull(srcBill);
        String modelType = srcBill.getString("modeltype");
        if(!"B".equals(modelType)){
            return ;
        }
        DynamicObjectCollection billEntrys = srcBill.getDynamicObjectCollection("billentry");
        boolean isBillColse = true;
        for (DynamicObject billEntry : billEntrys) {
            BigDecimal invBaseQty = billEntry.getBigDecimal("invbaseqty");
            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
            if(invBaseQty.compareTo(baseQty) >= 0){
                billEntry.set("rowclosestatus", "B");
            }else{
                isBillColse = false;
                billEntry.set("rowclosestatus", "A");
            }
        }
        //更新单据关闭状态
        if(isBillColse){
            srcBill.set("closestatus", "B");
            srcBill.set("closer", 1L);
            srcBill.set("closedate", TimeServiceHelper.now());
        }else{
            srcBill.set("closestatus", "A");
            srcBill.set("closer", null);
            srcBill.set("closedate", null);
        }
    }
	
	
	
	/**
	 * For each order whose transaction type has feed type ZBOM, SGLR or JWWJ, generates component
	 * lists. If any of those types asks for stock auditing, every order in the array is passed to
	 * auditStock afterwards. Returns null, without touching successObjs, when no audit is needed
	 * or objs is null.
	 */
	public static OperateErrorInfo checkAndGenStocks(DynamicObject[] objs, List<DynamicObject> successObjs) {
		OperateErrorInfo operateErrorInfo = null;
		if(Objects.isNull(objs)){return null;}
		boolean needAudit = false;
		for (int i = 0; i < objs.length; i++) {
			DynamicObject obj = objs[i];
			String stockname = "om_componentlist";
			Object typeId = obj.get("transactiontype");
			Map<String,Object> typeMap = queryTransactOut(typeId);
			// The first order whose transaction type is not found ends the method at once. Later
			// orders get no component list and no audit runs.
			if(typeMap.isEmpty()){return null;}
			Object feedType = typeMap.get("feedtype");
			Object isAuditStock = typeMap.get("isauditstock");
			List<String> feedTypeEnums = Arrays.asList(new String[]{FeedTypeEnum.ZBOM.getCode(), FeedTypeEnum.SGLR.getCode(),FeedTypeEnum.JWWJ.getCode()});
			if(Objects.nonNull(feedType) && feedTypeEnums.contains(feedType.toString())){
				genStocksNew(obj,stockname);
				// Only a value whose text reads "true", in any case, enables auditing.
				if(Objects.nonNull(isAuditStock) && Boolean.valueOf(isAuditStock.toString())){
					needAudit = true;
				}
			}
		}
		if(needAudit){
			Map<Object,DynamicObject> orders = loadMtfOrders(objs);
			operateErrorInfo = auditStock(orders,successObjs);
		}
		return operateErrorInfo;
	}
	/**
	 * Calls the remote genStocksNew service with the order, the action "save" and the
	 * component-list entity. Any failure is logged and rethrown as a KDBizException carrying the
	 * original message. That exception stops checkAndGenStocks before later orders are handled.
	 */
	public static void genStocksNew(DynamicObject obj, String stockname) {
    	try {
			logger.info("开始调用pom生成组件清单 ");
			//调用pom 服务生成组件清单
			DispatchServiceHelper.invokeBizService("bd", "mpdm","IMPDMMftGenStocksUtils", "genStocksNew", new Object[] { obj, "save",stockname });
			logger.info("调用pom生成组件清单结束 ");
		} catch (Exception ex) {
			logger.error("调用服务出现异常" + ex.getMessage(), ex);
			ErrorCode ec = new ErrorCode("order", ex.getMessage());
			throw new KDBizException(ec);
		}
    }
	/**
	 * Collects the entries of orders whose transaction type enables stock auditing, then finds
	 * their component lists. Lists in status "A" are submitted first, and those that pass join the
	 * lists already in status "B" for one audit call. Each failing list records the platform
	 * message against its order entry. Orders with no failed entry go into successObjs; the
	 * returned error describes only the last failing row found.
	 */
	public static OperateErrorInfo auditStock(Map<Object,DynamicObject> orders, List<DynamicObject> successObjs) {
		OperateErrorInfo errorInfo = null;
		Map<Object,Object> orderEntryIdtoBillIds = new HashedMap<>(orders.size());
		Map<Object,Object> submitStockIdtoOrderEntryIds = new HashedMap<>(orders.size());
		Map<Object,Object> auditStockIdtoOrderEntryIds = new HashedMap<>(orders.size());
		Map<Object,String> failOrderEntryIds = new HashedMap<>(orders.size());
		Set<Object> auditStockId = new HashSet<>(orders.size());
		for (DynamicObject order : orders.values()) {
			Map<String,Object> transactionType = queryTransactOut(order.get("transactiontype"));
			if(!transactionType.isEmpty()){
				boolean isAuditStock = Boolean.valueOf(transactionType.get("isauditstock").toString());
				if(isAuditStock){
					DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
					for (DynamicObject col : entryCol) {
						Object orderEntryId = col.getPkValue();
						orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
					}
				}
			}
		}
		// No order asks for auditing, so all orders count as successful and no error is returned.
		if (orderEntryIdtoBillIds.isEmpty()){
			successObjs.addAll(orders.values());
			return null;
		}
		String stockname = "om_componentlist";
		QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());

		try(DataSet ds = QueryServiceHelper.queryDataSet("PurOrderAuditAfterExeOp.auditStock",stockname, "id,billstatus,orderentryid", new QFilter[]{stockqfilter}, "");){
			while (ds.hasNext()){
				Row r = ds.next();
				Object stockId = r.get("id");
				Object orderEntryId = r.get("orderentryid");
				// Component lists in any status other than "A" or "B" are neither submitted nor
				// audited.
				if ("A".equals(r.get("billstatus"))){
					submitStockIdtoOrderEntryIds.put(stockId, orderEntryId);
				}else if ("B".equals(r.get("billstatus"))){
					auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					auditStockId.add(stockId);
				}
			}
		}
		if (submitStockIdtoOrderEntryIds.isEmpty() && auditStockIdtoOrderEntryIds.isEmpty()){
			successObjs.addAll(orders.values());
			return null;
		}
		// One option object serves both operations. The audit step later adds autoaudit = 1 on top
		// of the three flags set here.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");

		if (!submitStockIdtoOrderEntryIds.isEmpty()){
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", stockname,  submitStockIdtoOrderEntryIds.keySet().toArray(), option);
			Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
			// When no submit succeeded, every submitted list is recorded as failed. Otherwise
			// failures are recorded and successes are added to the map checked after the audit.
			if(submitSuccessIds.isEmpty()){
				setFailMes(submitResult, submitStockIdtoOrderEntryIds, failOrderEntryIds);
			}else {
				auditStockId.addAll(submitSuccessIds);
				for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
					Object stockId = stockIdtoOrderEntryId.getKey();
					Object orderEntryId =stockIdtoOrderEntryId.getValue();
					if(!submitSuccessIds.contains(stockId)){
						failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId,submitResult));
					}else {
						auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					}
				}
			}
		}
		// The audit covers lists already in status "B" plus those that were just submitted. Any of
		// these missing from the success ids records its error against its order entry.
		if(!auditStockId.isEmpty()){
			option.setVariableValue("autoaudit", "1");
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", stockname,  auditStockId.toArray(), option);
			Set<Object> auditSuccessIds = new HashSet<>(auditResult.getSuccessPkIds());
			for (Map.Entry<Object, Object> stockIdtoOrderEntryId : auditStockIdtoOrderEntryIds.entrySet()) {
				Object stockId = stockIdtoOrderEntryId.getKey();
				Object orderEntryId =stockIdtoOrderEntryId.getValue();
				if(!auditSuccessIds.contains(stockId)){
					failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId,auditResult));
				}
			}
		}
		if(!failOrderEntryIds.isEmpty()){
			for (DynamicObject order : orders.values()) {
				boolean errBoolean = false;
				DynamicObjectCollection entryCol = order.getDynamicObjectCollection("billentry");
				// i is a 1-based row number for the message. Example: a failure on the second row
				// shows 2 in the text and row index 1 in the error info.
				for (int i = 1; i <= entryCol.size(); i++) {
					Object orderEntryId = ((DynamicObject)entryCol.get(i - 1)).getPkValue();
					String orderEntryStr= failOrderEntryIds.get(orderEntryId);
					if (Objects.nonNull(orderEntryStr)) {
						errBoolean = true;
						// Each failing row overwrites errorInfo, so only the last one survives,
						// while every order with any failure stays out of successObjs.
						errorInfo = buildErrMessage(order, orderEntryStr, i);
					}
				}
				if(!errBoolean){
					successObjs.add(order);
				}
			}
		}else {
			successObjs.addAll(orders.values());
		}
		return errorInfo;
	}

	/**
	 * Records every submitted list missing from the submit success ids as failed, with its
	 * platform error message.
	 */
	private static void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds,
			Map<Object, String> failOrderEntryIds) {
		Set<Object> submitSuccessIds = new HashSet<>(submitResult.getSuccessPkIds());
		for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
			Object stockId = stockIdtoOrderEntryId.getKey();
			Object orderEntryId =stockIdtoOrderEntryId.getValue();
			if(!submitSuccessIds.contains(stockId)){
				failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId,submitResult));
			}
		}
	}
	/**
	 * Returns the message of the first error or validation entry whose key matches the list id
	 * when both are compared as text, so numeric key types still match. Returns an empty string
	 * when none matches.
	 */
	private static String getErrorBystockId(Object stockId,OperationResult submitResult){
		for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
			if(errInfo.getPkValue().toString().equals(stockId.toString())){
				return errInfo.getMessage();
			}
		}
		return "";
	}

	/**
	 * The message carries the order number, the 1-based row and the platform's reason. The info
	 * points at data index 0 and the 0-based row with error level Error.
	 */
	private static OperateErrorInfo buildErrMessage(DynamicObject order, String err, int i) {
		Object pkId = order.getPkValue();
		int dataIndex = 0;
        int rowIndex = i - 1;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = String.format(ResManager.loadKDString("订单编号%1$s的第%2$s行分录组件清单自动审核失败:%3$s", "WXPurOrderHelper_3", "scmc-mm-om"),
				order.getString("billno"),i,err);
		return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderAuditAfterExeOp_auditStock_Fail", "order", msg,
				errorLevel);
	}

	/**
	 * Keyed by primary key, so two objects with the same key keep only the later one. Null or
	 * empty input gives an empty map.
	 */
	private static Map<Object,DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0){return new HashedMap(0);}
		Map<Object,DynamicObject> orders = new HashedMap<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			orders.put(dataEntity.getPkValue(), dataEntity);
		}
		return orders;
	}
	/**
	 * Throws NullPointerException for a null id. Otherwise fetches at most one mpdm_transactout
	 * row and returns id, feedtype and isauditstock, or an empty map when the id does not exist.
	 */
	public static Map<String,Object> queryTransactOut(Object typeId) {
    	Map<String,Object> typeMap = new HashMap<>(6);
		Objects.requireNonNull(typeId);
    	String algoKey = "queryTransactOut";
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",feedtype");
        sb.append(",isauditstock");
        String sels = sb.toString();
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=",typeId)};
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_transactout", sels, qFilters, null,1);){
        	if(dataSet.hasNext()) {
        		Row next = dataSet.next();
        		Arrays.stream(sels.split(",")).forEach(field ->{
        			typeMap.put(field,next.get(field));
        		});
        	}
        }
        return typeMap;
    }

	/**
	 * Same single-row pattern for purchase info: a null id throws NullPointerException, and a
	 * missing row gives an empty map.
	 */
	public static Map<String,Object> queryMaterialPurchaseInfo(Object materialPurchaseInfoID) {
    	Map<String,Object> materialPurchaseInfoMap = new HashMap<>(6);
		Objects.requireNonNull(materialPurchaseInfoID);
    	String algoKey = "queryMaterialPurchaseInfo";
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",masterid");
        String sels = sb.toString();
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=",materialPurchaseInfoID)};
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialpurchaseinfo", sels, qFilters, null,1);){
        	if(dataSet.hasNext()) {
        		Row next = dataSet.next();
        		Arrays.stream(sels.split(",")).forEach(field ->{
        			materialPurchaseInfoMap.put(field,next.get(field));
        		});
        	}
        }
        return materialPurchaseInfoMap;
    }

	/**
	 * The caller supplies the whole filter. If several rows match, which one is returned depends
	 * on the query order.
	 */
	public static Map<String,Object> queryMaterialMftInfo(QFilter filter) {
    	Map<String,Object> materialMftInfoMap = new HashMap<>(6);
    	String algoKey = "queryMaterialMftInfo";
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",masterid");
        String sels = sb.toString();
        QFilter[] qFilters = new QFilter[] {filter};
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialmftinfo", sels, qFilters, null,1);){
        	if(dataSet.hasNext()) {
        		Row next = dataSet.next();
        		Arrays.stream(sels.split(",")).forEach(field ->{
        			materialMftInfoMap.put(field,next.get(field));
        		});
        	}
        }
        return materialMftInfoMap;
    }
	/**
	 * Returns the first BOM matching all given filters, with the same fields as getSelectData
	 * except the configured code.
	 */
	public static Map<String,Object> queryMftBOM(List<QFilter> qFilters) {
		Map<String,Object> dataMap = new HashMap<>(6);
        StringBuilder selects = new StringBuilder();
        selects.append("id");
        selects.append(",number");
        selects.append(",auxproperty");
        selects.append(",version");
        selects.append(",ecn");
        selects.append(",replaceno");
        String sels = selects.toString();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryMftBOM", "pdm_mftbom", sels, qFilters.toArray(new QFilter[qFilters.size()]), null,1);){
            if(dataSet.hasNext()) {
                Row next = dataSet.next();
                Arrays.stream(sels.split(",")).forEach(field ->{
                    dataMap.put(field,next.get(field));
                });
            }
        }
        return dataMap;
	}
	/**
	 * Returns id, number and name of the first material found for the master id, or an empty map.
	 */
	public static Map<String,Object> queryMaterial(Object masterid) {
		Map<String,Object> dataMap = new HashMap<>(6);
		QFilter[] qFilters = new QFilter[]{new QFilter("masterid","=",masterid)};
        StringBuilder selects = new StringBuilder();
        selects.append("id");
        selects.append(",number");
        selects.append(",name");
        String sels = selects.toString();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryMaterial", "bd_material", sels, qFilters, null,1);){
            if(dataSet.hasNext()) {
                Row next = dataSet.next();
                Arrays.stream(sels.split(",")).forEach(field ->{
                	dataMap.put(field,next.get(field));
                });
            }
        }
        return dataMap;
	}

	/**
	 * When the header transaction type has feed type ZBOM, UPDATE rows lock material, BOM and the
	 * listed org and tax fields, then enable the fields in WXPurOrderBillEntryConst.updateStr.
	 * ADDNEW rows get bomname enabled, and rows of other change types are left as they are. For
	 * any other feed type, bomname is locked on every row. An empty transaction type makes
	 * queryTransactOut throw.
	 */
	public static void setBomNameLock(IFormView view, IDataModel model) {
		Object transTypeId = model.getValue("transactiontype");
        Map<String,Object> transMap = queryTransactOut(transTypeId);
        Object feedType = transMap.get("feedtype");
        Boolean falg = Boolean.FALSE;
        if(FeedTypeEnum.ZBOM.getCode().equals(feedType)){
            falg = Boolean.TRUE;
        }
        DynamicObjectCollection billEntry = model.getEntryEntity("billentry");
        if(falg){
            for (int i = 0; i < billEntry.size(); i++) {
                String entryChangeType = ((DynamicObject)billEntry.get(i)).getString("entrychangetype");
                if(ChangeTypeEnum.UPDATE.getCode().equals(entryChangeType)){
                    view.setEnable(Boolean.FALSE,i,new String[]{
                            "material","bomname",
                            "entryreqorg","entryrecorg","entrysettleorg","entrypayorg",
                            "discounttype",
                            "deliveraddress","owner","project","expendbomtime","taxrateid"});
                    view.setEnable(Boolean.TRUE,i, WXPurOrderBillEntryConst.updateStr);
                }else if(ChangeTypeEnum.ADDNEW.getCode().equals(entryChangeType)){
                	view.setEnable(Boolean.TRUE,i,new String[]{"bomname"});
                }
            }
        }else{
            for (int i = 0; i < billEntry.size(); i++) {
                view.setEnable(falg,i,new String[]{"bomname"});
            }
        }
        view.updateView("billentry");
	}
	/**
	 * Finds one component list for the order entry and returns the tracker's isPush result for it.
	 * Returns false when the entry has no component list.
	 */
	public static boolean isGenBizOp(Object sourceEntryId) {
		QFilter[] qfilter = new QFilter[]{new QFilter("orderentryid", "=", sourceEntryId)};
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("quertComponentlist", "om_componentlist", "id", qfilter, null, 1);){
			if(dataSet.hasNext()) {
				Row next = dataSet.next();
				Object id = next.get("id");
				return BFTrackerServiceHelper.isPush("om_componentlist", Long.parseLong(id.toString()));
			}
		}
		return false;
	}
	/**
	 * Returns true when the organisation's fisproduce flag is set. Failing that, it returns true
	 * when OrgUnitServiceHelper.getFromOrgs with view "02" lists any organisation for it.
	 */
	public static boolean isProduceOrWT(Long orgId) {
		boolean flag = false;
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", orgId)};
	    try(DataSet dataSet = QueryServiceHelper.queryDataSet("isProduceOrWT", "bos_org", "id,fisproduce", qFilters, null);){
	        if(dataSet.hasNext()){
	            Row next = dataSet.next();
	            if(next.getBoolean("fisproduce")){
	                flag = true;
	            }
	        }
	    }
		if(!flag){
	        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("02", orgId, null, false);
	        if(!fromOrgs.isEmpty()){
	            flag = true;
	        }
		}
		return flag;
	}
	/**
	 * A null or zero type id returns false without a query. Otherwise the BOM is required only for
	 * feed type ZBOM.
	 */
	public static boolean checkBOMMustInput(Long typeId) {
		boolean bomMust = false; 
		if(null == typeId || "0".equals(typeId.toString())) {
			return false;
		}
		Map<String,Object> stransMap = queryTransactOut(typeId);
		if(FeedTypeEnum.ZBOM.getCode().equals(stransMap.get("feedtype"))){
			bomMust = true;
		}
		return bomMust;
	}
	/**
	 * Returns the ids from the given set that have a bos_datalock row with that objectid. Null or
	 * empty input returns an empty set without querying.
	 */
	public static Set<String> getLocked(Set<String> ids) {
		Set<String> lockIds = new HashSet<>(16);
		if ((ids == null) || (ids.isEmpty())) {return lockIds;}
		    QFilter[] qFilters = new QFilter[1];
		    qFilters[0] = new QFilter("objectid", "in", ids);
		    DynamicObject[] loads = BusinessDataServiceHelper.load("bos_datalock", "objectid,entitykey.id", qFilters);
			for (DynamicObject load : loads) {
				lockIds.add(load.getString("objectid"));
			}
		return lockIds;
	}



}
