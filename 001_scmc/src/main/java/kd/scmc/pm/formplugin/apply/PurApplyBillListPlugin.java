/*
 * Backs the purchase apply bill list, and acts both before and after list operations and on a
 * toolbar click. Before the quota operation it checks the selected bills: no more than 10000
 * distinct bills, one shared org and bill type, and every bill audited and not closed. If the
 * checks pass it opens the quota order form in a new tab and passes the ids. For the cross-bill
 * purchase operations it groups the selected entry ids by bill before the operation runs, and
 * opens whatever form PurApplyMalHelper builds after it. The execution query button opens a report
 * filtered to the selected audited bills of one org, over their business date range.
 */
package kd.scmc.pm.formplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.PurApplyMalHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.provider.MateriaListDataProvider;
import kd.scmc.pm.utils.CommonUtils;

/**
 * 采购申请单列表界面插件
 */
public class PurApplyBillListPlugin extends AbstractListPlugin {
    // 配额下推单据最大数量
    private static final int    SETTLEMAXBILLCOUNT = 10000;

    /** 币别缓存中使用的币别金额精度变量名 */
    private static final String CUR_AMTPRECISION   = "amtprecision";
    /** 币别缓存中单价精度的变量名 */
    private static final String CUR_PRICEPRECISION = "priceprecision";

    /**
     * Handles only "quota" and "malpurchase"; other operation keys fall through. The quota branch
     * only shows messages or opens a form and never calls setCancel on args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // With a null or empty selection neither branch runs, so quota and malpurchase get no
        // pre-processing.
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        switch (operateKey) {
            case "quota": // 配额下单
                // 获取被选中单据id
                Set<Long> purApplybillids = new HashSet<>(16);
                for (ListSelectedRow listSelectedRow : args.getListSelectedData()) {
                    // Assumes the list's primary key values are Long; another key type would throw
                    // ClassCastException here.
                    purApplybillids.add((Long)listSelectedRow.getPrimaryKeyValue());
                }
                // The cap is on distinct bill ids. 10000 bills pass, while 10001 bills show a tip
                // and return before any database query runs.
                if (purApplybillids.size() > SETTLEMAXBILLCOUNT) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u914d\u989d\u4e0b\u5355\u6570\u636e\u91cf\u8fc7\u5927\uff0c\u8bf7\u7f29\u5c0f\u8303\u56f4\u3002",
                            "PurApplyBillListPlugin_0", "scmc-pm-formplugin", new Object[0]));
                    return;
                }

                // 单据类型、组织校验
                QFilter pkFilter = new QFilter("id", "in", purApplybillids);
                // Reads only the header fields needed by the two checks below and by the error
                // message.
                DynamicObjectCollection purApplyBills =
                        QueryServiceHelper.query("pm_purapplybill",
                                "billstatus,closestatus,billno,billtype,org", new QFilter[] {pkFilter});
                if (purApplyBills == null || purApplyBills.size() == 0) {
                    return;
                }
                DynamicObject oneBill = purApplyBills.get(0);
                // A missing org or bill type becomes 0. Two bills that both lack an org therefore
                // compare as equal and pass the same-org check.
                Long firstOrgId = oneBill.get("org") == null ? Long.valueOf(0) : (Long)oneBill.get("org");
                Long firstBillTypeId = oneBill.get("billtype") == null ? Long.valueOf(0) : (Long)oneBill.get("billtype");
                // Every bill is compared with the first row returned by the query. Example: orgs
                // 100, 100 and 200 fail on the third bill, and the method stops after one tip.
                for (DynamicObject bill : purApplyBills) {
                    Long currentOrgId = bill.get("org") == null ? Long.valueOf(0) : (Long)bill.get("org");
                    Long currentBillTypeId = bill.get("billtype") == null ? Long.valueOf(0) : (Long)bill.get("billtype");
                    // 配额下单多选时下单组织、单据类型均一致才能下单,所以取第一行数据与循环数据行比较
                    if (currentOrgId != null && currentBillTypeId != null && firstBillTypeId.equals(currentBillTypeId)
                            && firstOrgId.equals(currentOrgId)) {
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7533\u8bf7\u7ec4\u7ec7\u201d\u548c\u201c\u5355\u636e\u7c7b\u578b\u201d\u5747\u76f8\u540c\u7684\u91c7\u8d2d\u7533\u8bf7\u5355\u3002", "PurApplyBillListPlugin_2",
                                        "scmc-pm-formplugin", new Object[0]));
                        return;
                    }
                }

                // 单据状态校验
                List<String> errorList = new ArrayList<>();
                // Unlike the org check, this loop visits every bill and collects one message per
                // bad bill, so the user sees all failures together. A bill fails if its status is
                // not audited or its close status is closed.
                for (DynamicObject bill : purApplyBills) {
                    String billStatus = bill.getString("billstatus");
                    String closeStatus = bill.getString("closestatus");
                    String billNo = bill.getString("billno");
                    if (!StatusEnum.AUDIT.getValue().equals(billStatus)
                            || BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
                        errorList.add(String
                                .format(ResManager.loadKDString("\u5355\u636e\u201c%1$s\u201d\u4e0d\u7b26\u5408\u914d\u989d\u4e0b\u5355\u6761\u4ef6\u3002",
                                    "PurApplyBillListPlugin_3", "scmc-pm-formplugin", new Object[0]), billNo));
                    }
                }
                if (errorList.size() > 0) {
                    // The list's toString gives "[A, B]". strip removes the brackets and replace
                    // removes every comma, giving "A B". Commas inside the messages themselves are
                    // removed too.
                    this.getView().showConfirm(
                            StringUtils.strip(errorList.toString(), "[]").replace(",", ""), MessageBoxOptions.None);
                    return;
                }

                // 查询条件组装
                this.showQuotaPushOrderForm(firstOrgId, firstBillTypeId, purApplybillids);
                break;
            case "malpurchase":
                // Entry ids are grouped per bill, then handed to PurApplyMalHelper together with
                // args; the matching form is opened in afterDoOperation.
                this.beforeMalPurchase(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default list data provider with one built from the entry's material name
        // field and material field keys.
        args.setListDataProvider(new MateriaListDataProvider("billentry.materialname", "billentry.material"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the operation; both keys only open a form when the helper returns a non-null
        // show parameter.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "malpurchase":
                this.showMalPurchase(afterDoOperationEventArgs);
                break;
            case "showmalorder":
                this.showMalOrder(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the bar_billexecquery toolbar item is handled here; other items go through
        // super.itemClick only.
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "bar_billexecquery":
                this.showBillExecForm();
                break;
            default:
                break;
        }
    }

    /**
     * 按单据分组收集选中的分录id，执行跨单据采购前处理
     */
    private void beforeMalPurchase(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if (listSelectedData == null) {
            return;
        }
        // Each map pairs bill primary keys with selected entry ids. Pairs with a null bill or
        // entry id are skipped.
        List<Map<Object, Object>> selectedIdMaps = listSelectedData.getPKEntryIdValues();
        if (selectedIdMaps == null) {
            return;
        }
        // Keys and values are strings. Example: rows (1,10), (1,11) and (2,20) become
        // {"1":["10","11"], "2":["20"]}.
        Map<String, List<String>> paramMap = new HashMap<>(16);
        for (Map<Object, Object> idMap : selectedIdMaps) {
            for (Map.Entry<Object, Object> entry : idMap.entrySet()) {
                Long billId = (Long)entry.getKey();
                Long entryId = (Long)entry.getValue();
                if (billId != null && entryId != null) {
                    String billIdStr = billId.toString();
                    List<String> entryIds = paramMap.get(billIdStr);
                    if (entryIds == null) {
                        entryIds = new ArrayList<>();
                    }
                    entryIds.add(entryId.toString());
                    // Putting the list back after the add also stores a newly created list; for an
                    // existing list it replaces the entry with the same object.
                    paramMap.put(billIdStr, entryIds);
                }
            }
        }

        PurApplyMalHelper.beforeMalPurchase(args, paramMap);
    }

    /**
     * 根据操作结果打开跨单据采购页面
     * 
     * @param args
     *      {@link AfterDoOperationEventArgs }
     */
    private void showMalPurchase(AfterDoOperationEventArgs args) {
        // A null show parameter, for example when the helper finds nothing to open, leaves the
        // view unchanged.
        FormShowParameter showParameter = PurApplyMalHelper.getMalPurchaseShowParameter(args);
        if (showParameter != null) {
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 查看跨单据采购单操作
     */
    private void showMalOrder(AfterDoOperationEventArgs args) {
        FormShowParameter showParameter = PurApplyMalHelper.getMalOrderShowParameter(args);
        if (showParameter != null) {
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Copies apply quantity into empty quantities and recalculates amounts on the given bills in
     * memory. It returns only the bills where at least one entry was refilled; it saves nothing
     * itself. Null bills and bills without entries are skipped. A missing currency falls back to
     * precision 10 for both amount and price.
     */
    private List<DynamicObject> reCalQtyAndAmount(DynamicObject[] bills) {
        List<DynamicObject> saveBills = new ArrayList<>(16);
        for (DynamicObject purApply : bills) {
            if (purApply == null) {
                continue;
            }
            boolean flag = false;
            boolean isTax = purApply.getBoolean("istax");
            DynamicObject currency = purApply.getDynamicObject("currency");
            int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
            int currencyPricePrecision = currency == null ? 10 : currency.getInt(CUR_PRICEPRECISION);
            BigDecimal totalAllAmountOld = purApply.getBigDecimal("totalallamount");
            BigDecimal totalAllAmount = BigDecimal.ZERO;
            DynamicObjectCollection entrys = purApply.getDynamicObjectCollection("billentry");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            // 获取分录中的配置的属性
            DataEntityPropertyCollection properties = entrys.get(0).getDynamicObjectType().getProperties();
            DynamicProperty applyQtyP = (DynamicProperty)properties.get("applyqty");
            DynamicProperty qtyP = (DynamicProperty)properties.get("qty");
            DynamicProperty priceP = (DynamicProperty)properties.get("price");
            DynamicProperty priceAndTaxP = (DynamicProperty)properties.get("priceandtax");
            DynamicProperty taxRateP = (DynamicProperty)properties.get("taxrate");
            DynamicProperty amountP = (DynamicProperty)properties.get("amount");
            DynamicProperty taxAmountP = (DynamicProperty)properties.get("taxamount");
            DynamicProperty amountAndTaxP = (DynamicProperty)properties.get("amountandtax");
            for (DynamicObject entry : entrys) {
                BigDecimal applyQty = (BigDecimal)applyQtyP.getValueFast(entry);
                BigDecimal qty = (BigDecimal)qtyP.getValueFast(entry);
                // Entries with a null or zero apply quantity are skipped entirely and add nothing
                // to the total. Example: (applyqty 5, amountandtax 50) and (applyqty 0,
                // amountandtax 30) give a total of 50.
                if (applyQty == null || applyQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal amountAndTax = (BigDecimal)amountAndTaxP.getValueFast(entry);
                // Only a null or zero quantity is refilled. A non-zero quantity keeps its stored
                // amounts, and its stored amount with tax goes into the total.
                if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                    flag = true;
                    // 重新计算数量
                    qtyP.setValueFast(entry, applyQty);
                    // 重新计算金额
                    BigDecimal price = (BigDecimal)priceP.getValueFast(entry);
                    BigDecimal priceAndTax = (BigDecimal)priceAndTaxP.getValueFast(entry);
                    BigDecimal taxRate = (BigDecimal)taxRateP.getValueFast(entry);
                    AmountInfo amountInfo = new AmountInfo();
                    amountInfo.setTax(isTax);
                    amountInfo.setQty(applyQty);
                    amountInfo.setPrice(price);
                    amountInfo.setPriceAndTax(priceAndTax);
                    amountInfo.setTaxRate(taxRate);
                    amountInfo.setSettlePricePrecision(currencyPricePrecision);
                    amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
                    amountInfo = AmountHelper.getAmount(amountInfo);
                    // With tax included only the net price is overwritten, and otherwise only the
                    // price with tax. The price in the other field stays as the input that
                    // AmountHelper derived from.
                    if (isTax) {
                        priceP.setValueFast(entry, amountInfo.getPrice());
                    } else {
                        priceAndTaxP.setValueFast(entry, amountInfo.getPriceAndTax());
                    }
                    amountP.setValueFast(entry, amountInfo.getAmount());
                    taxAmountP.setValueFast(entry, amountInfo.getTaxAmount());
                    amountAndTax = amountInfo.getAmountAndTax();
                    amountAndTaxP.setValueFast(entry, amountAndTax);
                }
                if (amountAndTax != null) {
                    totalAllAmount = totalAllAmount.add(amountAndTax);
                }
            }
            // compareTo ignores scale, so an old 10.00 and a new 10.0 do not cause a write. A null
            // old total is always replaced.
            if (totalAllAmountOld == null || totalAllAmountOld.compareTo(totalAllAmount) != 0) {
                purApply.set("totalallamount", totalAllAmount);
            }
            // flag is set only by a refill. A bill whose total alone changed is still left out of
            // the returned list.
            if (flag) {
                saveBills.add(purApply);
            }
        }
        return saveBills;
    }

    /**
     * 采购申请单配额下单，跳转配额采购下单列表
     * @param orgId
     * @param billTypeId
     * @param purApplybillids
     */
    private void showQuotaPushOrderForm(Long orgId, Long billTypeId, Set<Long> purApplybillids) {
        // The quota order form reads org, bill type, the apply-bill flag and the bill ids from
        // these custom params. The id set is copied into a list.
        Map<String, Object> param = new HashMap<>(3);
        param.put("org", orgId);
        param.put("billtype", billTypeId);
        param.put("ispurapplybill", Boolean.TRUE);
        param.put("billids", new ArrayList<>(purApplybillids));

        FormShowParameter quotaPushOrderForm = new FormShowParameter();
        quotaPushOrderForm.setFormId("pm_quotaorder");
        quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        quotaPushOrderForm.setCustomParams(param);
        this.getView().showForm(quotaPushOrderForm);
    }

    /**
     * 执行查询
     */
    private void showBillExecForm() {
        // 获取被选中单据
        ListSelectedRowCollection selectRows = ((IListView)this.getView()).getSelectedRows();
        // An empty selection stops here with a tip and no query.
        if (CommonUtils.isNull(selectRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "PurOrderBillListPlugin_8",
                    "scmc-pm-formplugin", new Object[0]));
            return;
        }
        // Selected bills that are not audited are filtered out by the query. If none of the
        // selected bills are audited, the "no data" tip below is shown.
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        QFilter IDFilter =
                new QFilter("id", "in", selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList()));// 单据ID in 列表框选中行的单据ID
        DynamicObjectCollection billList =
                QueryServiceHelper.query("pm_purapplybill",
                        "id,biztime,org",
                        new QFilter[] {IDFilter, statusFilter});
        if (CommonUtils.isNull(billList)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u6682\u65e0\u6570\u636e\u3002", "PurOrderBillListPlugin_10", "scmc-pm-formplugin",
                    new Object[0]));
            return;
        }
        int rowCount = billList.size();
        List<Long> ids = new ArrayList<>(rowCount);
        List<Long> orgList = new ArrayList<>(rowCount);
        Date minDate = null;
        Date maxDate = null;
        // Collects ids and orgs, and tracks the earliest and latest business date. Example: dates
        // 3rd, 1st and 5th give a range from the 1st to the 5th.
        for (DynamicObject bill : billList) {
            ids.add(bill.getLong("id"));
            orgList.add(bill.getLong("org"));
            Date billDate = bill.getDate("biztime");
            if (null == minDate) {
                minDate = billDate;
            } else if (minDate.compareTo(billDate) > 0) {
                minDate = billDate;
            }
            if (null == maxDate) {
                maxDate = billDate;
            } else {
                if (billDate.compareTo(maxDate) > 0) {
                    maxDate = billDate;
                }
            }
        }
        // Only one org may be queried. Example: orgs [7, 7, 9] have two distinct values and are
        // refused.
        if (orgList.stream().distinct().count() > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u4e0d\u80fd\u8de8\u7ec4\u7ec7\u67e5\u8be2\u3002", "PurOrderBillListPlugin_9", "scmc-pm-formplugin", new Object[0]));

            return;
        }
        // 参数准备
        ReportShowParameter formParam = new ReportShowParameter();
        formParam.setFormId("pm_purapplyrpt");
        formParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        // The report's filter gets the bill ids, the single org and the date range as named filter
        // items. orgList.get(0) is valid because the check above leaves exactly one org.
        FilterInfo filter = queryParam.getFilter();
        filter.addFilterItem("selectbill", ids);
        filter.addFilterItem("headorg", orgList.get(0));
        filter.addFilterItem("startdate", minDate);
        filter.addFilterItem("enddate", maxDate);
        formParam.setQueryParam(queryParam);
        this.getView().showForm(formParam);
    }
}
