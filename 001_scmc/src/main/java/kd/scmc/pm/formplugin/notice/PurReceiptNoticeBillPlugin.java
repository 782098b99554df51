/*
 * Form behaviour for a receipt notice bill, which has header fields (receiving org, clerk, group,
 * department, suppliers, addresses) and a billentry grid of material rows. registerListener wires
 * the lookup and click handlers. beforeF7Select then narrows each lookup list by the selected
 * receiving org, the supplier or a lot-service filter, and cancels when a required header value is
 * empty. propertyChanged drops changes that leave the value the same and sends the rest by field
 * to helpers that fill dependent values: clerk to group and department, requesting org to owner,
 * lot to lot return fields, qty to receipt limits, and gift flag and prices to discount settings.
 * setLotEnable turns the lot columns on or off per row from a JSON map of material to its
 * enablelot flag held in the page cache; settlement-org and owner lookups are memoized in the same
 * page cache.
 */
package kd.scmc.pm.formplugin.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.OperatorGroupHelper;
import kd.scmc.pm.business.helper.OrgHelper;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.EnableStatusEnum;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;
import kd.scmc.pm.enums.OwnerTypeEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 功能描述：采购收料通知单界面插件
 **/
public class PurReceiptNoticeBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * Page-cache key for the JSON map from material master ID to its enablelot flag, which
     * setLotEnable reads and extends so each material is queried once per page.
     */
    private final static String LOT_ENABLE = "lotenable";
    /**
     * Entry-qualified lot field path handed to the lot master-file service, both when building the
     * lot list filter and when asking which lot values to copy back.
     */
    private static final String DT_LOT = "billentry.lot";
    /**
     * Hidden F7 controls behind the plain address text fields: click() forwards a text-field click
     * to them, and propertyChanged copies the picked record's detailaddress into the text field.
     */
    private static final String ADDRESSF7 = "addressf7";
    private static final String PROVIDERADDRESSF7 = "provideraddressf7";
    private static final Log log = LogFactory.getLog(PurReceiptNoticeBillPlugin.class);

    /**
     * Every control except lotnumber is null-checked before a listener is added, so the plugin
     * still runs on layouts that lack some of these fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit receiveGroup = view.getControl("receivegroup");
        if (receiveGroup != null) {
            receiveGroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit receiveClerk = view.getControl("receiveclerk");
        if (receiveClerk != null) {
            receiveClerk.addBeforeF7SelectListener(this);
        }
        BasedataEdit receiveDept = view.getControl("receivedept");
        if (receiveDept != null) {
            receiveDept.addBeforeF7SelectListener(this);
        }

        BasedataEdit receiveOrg = view.getControl("receiveorg");
        if (receiveOrg != null) {
            receiveOrg.addBeforeF7SelectListener(this);
        }

        // Warehouse is registered here, but beforeF7Select has no branch for it, so it only gets
        // the common receiving-org check.
        BasedataEdit warehouse = getView().getControl("warehouse");
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }

        BasedataEdit owner = getView().getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }

        // The entry toolbar's item clicks reach itemClick, which re-applies lot enablement when
        // bar_save is clicked.
        Toolbar toolbar = getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        // address and provideraddress are read-only text; clicks on them are routed through
        // click() to open the matching hidden F7.
        if (view.getControl("address") != null) {
            this.addClickListeners("address");
        }

        if (view.getControl("provideraddress") != null) {
            this.addClickListeners("provideraddress");
        }

        // The hidden address F7s get their supplier filters in beforeF7Select and write back
        // through propertyChanged.
        BasedataEdit addressF7 = view.getControl(ADDRESSF7);
        if (addressF7 != null) {
            addressF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit providerAddressF7 = view.getControl(PROVIDERADDRESSF7);
        if (providerAddressF7 != null) {
            providerAddressF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit lot = getView().getControl("lot");
        if (null != lot) {
            lot.addBeforeF7SelectListener(this);
        }
        // A click on lotnumber opens the lot F7 through click(), but only when the system lot
        // parameter is on.
        addClickListeners("lotnumber");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("receiveorg");
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        long userId = UserServiceHelper.getCurrentUserId();
        Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId, userId);
        // Only the "operator" entry of the returned map is used; an empty map or a missing
        // operator leaves all three fields blank.
        if (!operatorAndGroup.isEmpty()) {
            DynamicObject operator = operatorAndGroup.get("operator");
            if (operator != null) {
                model.setValue("receiveclerk", operator.getPkValue());
                model.setValue("receivegroup", operator.get("operatorgrpid"));

                // The department is the current user's main org, not one read from the operator
                // record.
                Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                model.setValue("receivedept", deptId);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IDataModel model = this.getModel();
        int entryCount = model.getEntryRowCount("billentry");
        if (entryCount > 0) {
            List<Integer> rowIndex = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                rowIndex.add(i);
            }
            this.setLotEnable(rowIndex);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The grid listener must be added before binding starts, or entryGridBindData would miss
        // the first bind.
        super.beforeBindData(e);
        EntryGrid entryGrid = this.getView().getControl("billentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        int entryCount = model.getEntryRowCount("billentry");
        if (entryCount > 0) {
            List<Integer> rowIndex = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                rowIndex.add(i);
            }
            this.setLotEnable(rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // Skips changes that leave the value the same: both null, equal objects, two base-data
            // objects with the same primary key, or two decimals equal by compareTo, so 1.0 to
            // 1.00 is ignored where equals would report a change.
            if (newValue == null && oldValue == null) {
                continue;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }

            if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                continue;
            }

            if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                continue;
            }

            switch (fieldName) {
                // Changing the clerk recomputes group and department in changeOperator; the
                // handler reads the value from newValue, so clearing the clerk clears both.
                case "receiveclerk":
                    this.changeOperator(newValue);
                    break;
                // A new requesting org on a row can change that row's owner when its owner type is
                // org.
                case "entryreqorg":
                    this.changeEntryReqOrg(rowIndex);
                    break;
                // After the lot's mapped values are copied into the row, the grid is redrawn and
                // lot enablement is re-applied to every row from the cached material flags.
                case "lot":
                    this.setLotReturnInfo(rowIndex);
                    this.getView().updateView("billentry");
                    int entryCount = this.getModel().getEntryRowCount("billentry");
                    if (entryCount > 0) {
                        List<Integer> rowIndexs = new ArrayList<>(entryCount);
                        for (int j = 0; j < entryCount; j++) {
                            rowIndexs.add(j);
                        }
                        this.setLotEnable(rowIndexs);
                    }
                    break;
                // A hand-typed lot number clears the linked lot record inside beginInit/endInit so
                // no "lot" change fires; that change would run setLotReturnInfo, which clears
                // lotnumber when lot is null and so would wipe the typed value.
                case "lotnumber":
                    this.getModel().beginInit();
                    this.getModel().setValue("lot", null, rowIndex);
                    this.getModel().endInit();
                    // The silent model write is not pushed to the screen by itself, so only the
                    // lot cell of this row is refreshed.
                    this.getView().updateView("lot", rowIndex);
                    break;
                // Each qty change recomputes the four receipt limit fields of the row in
                // changeQty.
                case "qty":
                    this.changeQty(newValue, rowIndex);
                    break;
                // Picking an address record copies its detailaddress into the text field; clearing
                // the F7 leaves the text as it was.
                case ADDRESSF7:
                    DynamicObject addressF7 = (DynamicObject) newValue;
                    if (addressF7 != null) {
                        this.getModel().setValue("address", addressF7.getString("detailaddress"));
                    }
                    break;
                case PROVIDERADDRESSF7:
                    DynamicObject providerAddressF7 = (DynamicObject) newValue;
                    if (providerAddressF7 != null) {
                        this.getModel().setValue("provideraddress", providerAddressF7.getString("detailaddress"));
                    }
                    break;
                // Switching the tax flag re-runs lot enablement for all rows; no price or discount
                // is recalculated here.
                case "istax":
                    int entryCount1 = this.getModel().getEntryRowCount("billentry");
                    if (entryCount1 > 0) {
                        List<Integer> rowIndexs = new ArrayList<>(entryCount1);
                        for (int x = 0; x < entryCount1; x++) {
                            rowIndexs.add(x);
                        }
                        this.setLotEnable(rowIndexs);
                    }
                    break;
                // On gift rows only, a nonzero price gets discount type DISRATE with rate 100 and
                // a zero price gets type NULL with rate 0; for example, setting a gift row's price
                // to 8.50 sets the rate to 100. The ispresent value is unboxed, so the row must
                // hold a boolean there.
                case "price":
                case "priceandtax":
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", rowIndex);
                    if (isPresent) {
                        BigDecimal price = (BigDecimal) newValue;
                        if (BigDecimalUtil.isZero(price)) {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                        } else {
                            this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                            this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                        }
                    }
                    break;
                case "ispresent":
                    this.changeIsPresent(newValue, rowIndex);
                    break;
            }
        }
    }

    /**
     * 赠品改变
     * @param newValue
     * @param rowIndex
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        // For a gift row, the header istax flag picks which price decides the discount:
        // priceandtax when true, price when false. A positive price gives DISRATE at rate 100 and
        // zero gives NULL at rate 0. The row's amounts are then zeroed and the header totals are
        // re-summed; unticking the flag only resets the discount.
        if (newValue instanceof Boolean) {
            IDataModel model = this.getModel();
            boolean isPresent = (Boolean) newValue;
            boolean isTax = (boolean) this.getModel().getValue("istax");
            if (isPresent) {//是赠品
                // The stopChange page-cache flag stays "true" from here until it is reset below,
                // covering every discount and amount write for this row.
                this.getPageCache().put("stopChange", "true");
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
                if (isTax) {
                    // A negative price matches neither branch, so the discount fields stay as they
                    // were; a null price would throw on compareTo.
                    if (priceAndTax.compareTo(BigDecimal.ZERO) > 0) {//含税单价大于0
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    } else if (priceAndTax.compareTo(BigDecimal.ZERO) == 0) {//含税单价为零
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                } else {
                    if (price.compareTo(BigDecimal.ZERO) > 0) {//不含税单价大于0
                        this.getModel().setValue("discounttype", DiscountTypeEnum.DISRATE.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    } else if (price.compareTo(BigDecimal.ZERO) == 0) {//不含税单价为零
                        this.getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
                        this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                    }
                }
                // All seven amount and tax fields of the row are set to zero before the header is
                // re-summed, so a gift row adds nothing to the totals.
                model.setValue("amount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("taxamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("discountamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("amountandtax", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curtaxamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curamountandtax", BigDecimalUtil.ZERO, rowIndex);
                this.getPageCache().put("stopChange", "false");
                // Header totals are recalculated only on the gift path, after the amounts above
                // are written.
                calcTotalAmount();
            } else {//不是赠品
                // Clearing the gift flag resets the row to no discount without recalculating
                // amounts or header totals.
                model.setValue("discountrate", BigDecimal.ZERO, rowIndex);
                model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(), rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equalsIgnoreCase("provideraddress")) {
            BasedataEdit providerAddressF7 = this.getView().getControl(PROVIDERADDRESSF7);
            if (providerAddressF7 != null) {
                providerAddressF7.click();
            }
        } else if (key.equalsIgnoreCase("address")) {
            BasedataEdit addressF7 = this.getControl(ADDRESSF7);
            if (addressF7 != null) {
                addressF7.click();
            }
        }
        if ("lotnumber".equals(key)) {
            if (isUseLot()) {
                BasedataEdit lotf7 = this.getControl("lot");
                if (null != lotf7) {
                    lotf7.click();
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u542f\u7528\u6279\u53f7\u4e3b\u6863\u3002",
                        "PurReceiptNoticeBillPlugin_0", "scmc-pm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        int row = e.getRow();
        DynamicObject receiveOrg = (DynamicObject) model.getValue("receiveorg");
        if (!"receiveorg".equals(fieldKey)) {
            if (receiveOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6536\u8d27\u7ec4\u7ec7\u3002",
                        "PurReceiptNoticeBillPlugin_1", "scmc-pm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            Long receiveOrgId = (Long) receiveOrg.getPkValue();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            switch (fieldKey) {
                case "receiveclerk":
                    // Clerk list: operators not marked invalid who belong to the receiving org's
                    // inventory-type operator groups. If the group lookup throws, the error is
                    // logged and only the invalid filter applies, so the list still opens.
                    QFilter q1 = new QFilter("invalid", "=", Boolean.FALSE);
                    try {
                        QFilter q3 = new QFilter("operatorgrpid", "in", OperatorGroupHelper.getOperatorGroupByOrg(receiveOrgId, OperatorGrpTypeEnum.INVENTORYGRP.getValue()));
                        showParameter.getListFilterParameter().getQFilters().add(q1.and(q3));
                    } catch (Exception ee) {
                        log.error(ee.getMessage());
                        showParameter.getListFilterParameter().getQFilters().add(q1);
                    }
                    break;
                // The owner list is narrowed only for the org owner type. Example: receiving org
                // 100 whose relation lists orgs [200, 300], with 100 as its own settlement org,
                // gives id in [200, 300, 100]. An empty relation falls back to every org with
                // fisaccounting true.
                case "owner":
                    String ownerType = (String) model.getValue("ownertype", row);
                    if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
                        List<Long> orgIds = new ArrayList<>();
                        Long recOrgId = null;
                        recOrgId = (Long) receiveOrg.getPkValue();
                        Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
                        if (orgRelation != null && orgRelation.get("orgId") != null) {
                            orgIds = (List<Long>) orgRelation.get("orgId");
                        }

                        QFilter filter;
                        if (orgIds == null || orgIds.isEmpty()) {
                            filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
                        } else {
                            Long recSettleOrg = this.getSettleOrg(recOrgId);
                            if (recOrgId.equals(recSettleOrg)) {
                                orgIds.add(recOrgId);
                            }
                            filter = new QFilter("id", "in", orgIds);
                        }
                        showParameter.getListFilterParameter().getQFilters().add(filter);
                    }
                    break;
                case "lot":
                    // Lot list: the filter comes from the lot master-file service, given the whole
                    // bill and the current row; a null filter is replaced by the always-false
                    // condition 1!=1, so the list comes up empty rather than unfiltered.
                    DynamicObject selectEntry = this.getModel().getEntryRowEntity("billentry", row);
                    QFilter qFilter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm",
                            "mscommon", "LotMainFileService", "getLotMainfFileFilter",
                            new Object[]{this.getModel().getDataEntity(true), selectEntry, DT_LOT});
                    if (null != qFilter) {
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    } else {
                        showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1", new Object[0]));
                    }
                    break;
                // Both address lists replace any existing filters with the chosen supplier's
                // addresses that are not invalid; with no supplier (or no delivery party for the
                // provider address), a tip is shown and the selection is cancelled.
                case ADDRESSF7:
                    DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                    if (supplier == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f9b\u5e94\u5546\u3002",
                                "PurReceiptNoticeBillPlugin_3", "scmc-pm-formplugin", new Object[0]));
                        e.setCancel(true);
                    } else {
                        QFilter id1 = new QFilter("supplierid", "in", supplier.getPkValue().toString());
                        QFilter id2 = new QFilter("invalid", "=", Boolean.FALSE);
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
                    }
                    break;
                case PROVIDERADDRESSF7:
                    DynamicObject providerSupplier = (DynamicObject) model.getValue("providersupplier");
                    if (providerSupplier == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9001\u8d27\u65b9\u3002",
                                "PurReceiptNoticeBillPlugin_4", "scmc-pm-formplugin", new Object[0]));
                        e.setCancel(true);
                    } else {
                        QFilter id1 = new QFilter("supplierid", "in", providerSupplier.getPkValue().toString());
                        QFilter id2 = new QFilter("invalid", "=", Boolean.FALSE);
                        showParameter.getListFilterParameter().setQFilters(Arrays.asList(id1, id2));
                    }
                    break;
                // Department list: the orgs OrgHelper.getAllToOrg returns for the receiving org,
                // plus the main org of the user behind the current clerk, so that department is
                // offered too.
                case "receivedept":
                    List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", (Long) receiveOrg.getPkValue(), true);
                    DynamicObject operator = (DynamicObject) model.getValue("receiveclerk");
                    if (operator != null) {
                        DynamicObject user = operator.getDynamicObject("operatorid");
                        if (user != null) {
                            Long userID = (Long) user.getPkValue();
                            Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                            deptIDs.add(deptID);
                        }
                    }
                    QFilter q6 = new QFilter("id", "in", deptIDs);
                    showParameter.getListFilterParameter().getQFilters().add(q6);
                    break;
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
            EntryGrid entryGrid = this.getControl("billentry");
            int[] selectRows = entryGrid.getSelectRows();
            StringBuilder rowStr;
            switch (key) {
                case "rowclose":
                case "rowunclose":
                    // The selected row indexes are passed to the operation as a comma-separated
                    // "selectRows" variable; for example, rows 0, 2 and 5 give "0,2,5". With no
                    // selection, a tip is shown and the operation is cancelled.
                    if (selectRows != null && selectRows.length != 0) {
                        rowStr = new StringBuilder(String.valueOf(selectRows[0]));

                        for (int i = 1; i < selectRows.length; ++i) {
                            rowStr.append(',').append(String.valueOf(selectRows[i]));
                        }
                        operate.getOption().setVariableValue("selectRows", rowStr.toString());
                    } else {
                        String tip = ResManager.loadKDString("\u8bf7\u9009\u62e9\u5206\u5f55\u884c\u3002",
                                "PurReceiptNoticeBillPlugin_2", "scmc-pm-formplugin", new Object[0]);
                        this.getView().showTipNotification(tip);
                        args.setCancel(true);
                        return;
                    }
                    break;
                // Batch fill for the discount type, discount rate, amount and tax-inclusive amount
                // columns copies the focused cell's value to that row and every row below it,
                // skipping gift rows, then cancels the standard operation. Example: focus on row
                // 2's discountrate = 5 with six rows sets rows 2 to 5 that are not gifts. Other
                // fields, no focus row (-1) or a null value leave the standard batch fill to run.
                case "batchfillentry":
                    EntryGrid entry = this.getControl("billentry");
                    String focusField = entry.getEntryState().getFocusField();
                    int focusRow = entry.getEntryState().getFocusRow();
                    List<String> fields = Arrays.asList("discounttype", "discountrate", "amount", "amountandtax");
                    if (focusRow > -1 && fields.contains(focusField)) {
                        Object value = this.getModel().getValue(focusField, focusRow);
                        if (value != null) {
                            for (int i = focusRow; i < this.getModel().getEntryRowCount("billentry"); i++) {
                                boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                                if (!isPresent) {
                                    this.getModel().setValue(focusField, value, i);
                                }
                            }
                            args.setCancel(true);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String key = operate.getOperateKey();
            switch (key) {
                case "rowclose":
                case "rowunclose":
                    this.getView().updateView();
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_save".equals(itemKey)) {
            int entryCount = this.getModel().getEntryRowCount("billentry");
            if (entryCount > 0) {
                List<Integer> rowIndexs = new ArrayList<>(entryCount);
                for (int j = 0; j < entryCount; j++) {
                    rowIndexs.add(j);
                }
                this.setLotEnable(rowIndexs);
            }
        }
    }

    /**
     * 更改收货员。
     *
     * @param newValue
     */
    private void changeOperator(Object newValue) {
        // The group is written inside beginInit/endInit so its write raises no change event, while
        // the department is written after endInit so its change is handled normally. Clearing the
        // clerk, or a clerk with no linked user, leaves deptID null and so clears the department.
        Long deptID = null;
        getModel().beginInit();
        if (newValue instanceof DynamicObject) {
            DynamicObject operator = (DynamicObject) newValue;
            getModel().setValue("receivegroup", operator.get("operatorgrpid"));

            Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
        } else {
            getModel().setValue("receivegroup", null);
        }
        getModel().endInit();
        getModel().setValue("receivedept", deptID);
        // The silently written group is not shown until this view refresh.
        getView().updateView("receivegroup");
    }

    /**
     * 取组织相应结算组织，结果缓存在页面缓存中
     *
     * @param orgId 组织ID
     * @return Long 结算组织
     */
    private Long getSettleOrg(Long orgId) {
        // Memoizes the settlement org per org ID under the page-cache key "<orgId>settleorg", for
        // example "100settleorg". A cache miss asks OrgHelper.getCompanyByOrg and stores the
        // result; a null org or an empty result returns null and caches nothing, so the lookup
        // repeats next time.
        if (orgId != null) {
            String settleOrgValue = this.getPageCache().get(orgId + "settleorg");
            if (StringUtils.isNotBlank(settleOrgValue)) {
                return Long.valueOf(settleOrgValue);
            }

            Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                Long settleOrgId = (Long) map.get("id");

                this.getPageCache().put(orgId + "settleorg", settleOrgId.toString());

                return settleOrgId;
            }
        }
        return null;
    }

    /**
     * 分录“物料申请组织”组织改变后，更新所有者
     *
     * @param rowIndex
     */
    private void changeEntryReqOrg(int rowIndex) {
        // Recomputes the owner only when the row's owner type is org and the header org is set;
        // the owner is written even if getOrgOwner returns null, which clears it.
        IDataModel model = this.getModel();

        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                Long orgOwner = this.getOrgOwner(rowIndex);
                model.setValue("owner", orgOwner, rowIndex);
            }
        }
    }

    /**
     * 获取分录行的组织所表示的所有者ID
     * <p>
     * 申请组织的结算组织在收货组织供货关系的需求组织中时取该结算组织，
     * 否则取供货关系中标记为缺省的组织；结果缓存在页面缓存中。
     * @param rowIndex
     * @return
     */
    private Long getOrgOwner(int rowIndex) {
        // The result is cached under "<reqOrgId>_<recOrgId>owner", for example "11_22owner". On a
        // miss, the requesting org's settlement org is used if the receiving org's relation lists
        // it; otherwise the first detail entry flagged isDefault is used. A null owner is not
        // cached, and a missing requesting or receiving org returns null.
        IDataModel model = this.getModel();

        DynamicObject entryReqOrg = (DynamicObject) model.getValue("entryreqorg", rowIndex);
        DynamicObject entryRecOrg = (DynamicObject) model.getValue("receiveorg");
        Long reqOrgId = null;
        Long recOrgId = null;
        Long ownerId = null;
        if (entryReqOrg != null && entryRecOrg != null) {
            reqOrgId = (Long) entryReqOrg.getPkValue();
            recOrgId = (Long) entryRecOrg.getPkValue();

            String ownerCacheKey = reqOrgId + "_" + recOrgId + "owner";
            if (reqOrgId != null && recOrgId != null) {
                String owner = this.getPageCache().get(ownerCacheKey);
                if (StringUtils.isNotBlank(owner)) {
                    return Long.valueOf(owner);
                }
            }

            // 供货关系中符合条件的需求组织IDs
            Map<String, Object> orgRelation = OrgHelper.getOrgRelation(recOrgId, "10", "05", "fromorg");
            List<Long> orgIds = (List<Long>) orgRelation.get("orgId");
            Long reqSettleId = this.getSettleOrg(reqOrgId);
            // Example: relation orgs [200, 300] and a requesting-org settlement org of 300 give
            // owner 300; a settlement org of 400 falls through to the isDefault scan.
            if (orgIds != null && orgIds.contains(reqSettleId)) {
                ownerId = reqSettleId;
            } else {
                List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelation.get("data");
                if (detailList != null) {
                    Iterator iterator = detailList.iterator();

                    while (iterator.hasNext()) {
                        Map<String, Object> detailMap = (Map<String, Object>) iterator.next();
                        Boolean isDefault = (Boolean) detailMap.get("isDefault");
                        if (isDefault != null && isDefault) {
                            ownerId = (Long) detailMap.get("orgId");
                            break;
                        }
                    }
                }
            }
            if (ownerId != null) {
                getPageCache().put(ownerCacheKey, ownerId.toString());
            }
        }
        return ownerId;
    }

    /**
     * 判断批号主档参数
     */
    private static boolean isUseLot() {
        // Reads the enable flag of the scmc app-level parameter record with number INV0003 from
        // cache; a missing record counts as lot master disabled.
        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam",
                "enable", new QFilter("number", "=", "INV0003").toArray());
        return (null != systemCallParam) ? systemCallParam.getBoolean("enable") : false;
    }

    /**
     * 设置批号主档资料返回内容
     *
     * @param rowIndex 行号
     */
    private void setLotReturnInfo(int rowIndex) {
        // Clearing the lot clears lotnumber silently and stops there. Otherwise the service
        // returns a map from lot-record property to bill field path, and every mapped value is
        // copied from the lot inside beginInit/endInit so those writes trigger no further change
        // handling. A null or empty map copies nothing.
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity();
        DynamicObject lot = (DynamicObject) model.getValue("lot", rowIndex);
        if (null == lot) {
            model.beginInit();
            model.setValue("lotnumber", null, rowIndex);
            model.endInit();
            return;
        }
        DynamicObject selectEntry = model.getEntryRowEntity("billentry", rowIndex);
        Map<String, String> returnMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("mpscmm",
                "mscommon", "LotMainFileService", "getReturnParamMapping",
                new Object[]{bill, selectEntry, DT_LOT});
        if (null == returnMap || returnMap.isEmpty()) {
            return;
        }
        model.beginInit();
        returnMap.entrySet().forEach(entry -> {
            PurReceiptNoticeBillPlugin.setParamField(entry, model, lot, rowIndex);
        });
        model.endInit();
    }

    /**
     * The last node of a dotted path is the field to write on this row, for example
     * "billentry.lotnumber" writes lotnumber at rowIndex; a path without a dot is written without
     * a row index.
     */
    private static void setParamField(Map.Entry<String, String> entry, IDataModel model, Object newValue, int rowIndex) {
        String param = entry.getValue();
        String[] paramNodes = param.split("\\.");
        if (paramNodes.length > 1) {
            model.setValue(paramNodes[paramNodes.length - 1], ((DynamicObject) newValue).get(entry.getKey()), rowIndex);
        } else {
            model.setValue(entry.getValue(), ((DynamicObject) newValue).get(entry.getKey()));
        }
    }

    /**
     * Recomputes the receipt limits for both the delivery unit and the base unit from the row's
     * tolerance rates. baseqty is read from the model rather than derived from the new qty, so the
     * base limits use whatever base quantity the row holds when this runs. A new value that is not
     * a BigDecimal, such as null, leaves all four limits unchanged.
     */
    private void changeQty(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        //基本单位
        DynamicObject baseUnit = (DynamicObject) this.getModel().getValue("baseunit", rowIndex);
        //交货单位
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", rowIndex);
        if (newValue instanceof BigDecimal) {
            BigDecimal qty = (BigDecimal) newValue;
            //基本数量
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("baseqty", rowIndex));

            //超收上限
            BigDecimal receiveRateUp = BigDecimalUtil.getNotNull(model.getValue("receiverateup", rowIndex));
            //超收下限
            BigDecimal receiveRateDown = BigDecimalUtil.getNotNull(model.getValue("receiveratedown", rowIndex));

            //交货数量上限(超收上限)
            BigDecimal receiveQtyUp = getReceiveQtyUp(qty, receiveRateUp, unit);
            //交货数量下限(超收下限)
            BigDecimal receiveQtyDown = getReceiveQtyDown(qty, receiveRateDown, unit);

            //基本单位交货数量上限(超收上限)
            BigDecimal receiveBaseQtyUp = getReceiveQtyUp(baseQty, receiveRateUp, baseUnit);
            //基本单位交货数量下限(超收下限)
            BigDecimal receiveBaseQtyDown = getReceiveQtyDown(baseQty, receiveRateDown, baseUnit);


            // Example: qty 100 with receiverateup 10 and receiveratedown 5 in a unit of precision
            // 2 gives receiveqtyup 110.00 and receiveqtydown 95.00.
            model.setValue("receiveqtyup", receiveQtyUp, rowIndex);
            model.setValue("receiveqtydown", receiveQtyDown, rowIndex);
            model.setValue("receivebaseqtyup", receiveBaseQtyUp, rowIndex);
            model.setValue("receivebaseqtydown", receiveBaseQtyDown, rowIndex);
        }
    }

    /**
     * 汇总分录金额、税额等到表头
     */
    private void calcTotalAmount() {
        // AmountHelper returns a map from header field key to the sum over all entries; each entry
        // is written straight to the header.
        IDataModel model = this.getModel();
        Map<String, BigDecimal> calcTotalAmount = AmountHelper.calcTotalAmount(model.getDataEntity(true));
        for (Map.Entry<String, BigDecimal> entry : calcTotalAmount.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 交货数量上限(超收上限)
     * = 数量 * (1+超收上限)
     *
     * @param qty
     * @param receiveRateUp
     * @return
     */
    private BigDecimal getReceiveQtyUp(BigDecimal qty, BigDecimal receiveRateUp, DynamicObject unit) {
        // The rate is stored as a percentage, so div100 turns 10 into 0.10 before growing qty by
        // it; the result is rounded to the unit's precision with the unit's rounding mode.
        BigDecimal receiveQtyUp = BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
                .setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
        return receiveQtyUp;
    }

    /**
     * 交货数量下限(超收下限)
     * = 数量 * (1-超收下限)
     *
     * @param qty
     * @param receiveRateDown
     * @param unit            小数精度、舍入规则取自该单位
     * @return
     */
    private BigDecimal getReceiveQtyDown(BigDecimal qty, BigDecimal receiveRateDown, DynamicObject unit) {
        // Same scaling as the upper limit, but the quantity is reduced by the rate; for example,
        // 100 with rate 5 gives 95.
        BigDecimal receiveQtyDown = BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
                .setScale(BillQtyAndUnitHelper.getPrecision(unit), BillQtyAndUnitHelper.getUnitRoundingMode(unit));
        return receiveQtyDown;
    }

    /**
     * 设置分录行的控制启用状态
     *
     * @param rowIndex
     */
    private void setLotEnable(List<Integer> rowIndex) {
        // The first pass collects master IDs of row materials not yet in the cached map, loads
        // their flags in a single query, and stores the merged map back as JSON. The second pass
        // enables lot and lotnumber where the flag is true and disables them otherwise. Rows
        // without a material are not touched.
        IDataModel model = this.getModel();
        String lotEnableCache = this.getPageCache().get(LOT_ENABLE);
        Map<Long, Boolean> lotCache = new HashMap<>();
        if (StringUtils.isNotEmpty(lotEnableCache)) {
            lotCache = SerializationUtils.fromJsonString(lotEnableCache, Map.class);
        }

        Set<Long> materialIDs = new HashSet<>();
        for (Integer index : rowIndex) {
            Object masterObj = model.getValue("material", index);
            if (masterObj instanceof DynamicObject) {
                DynamicObject masterIdDy = ((DynamicObject) masterObj).getDynamicObject("masterid");
                Long materialID = (Long) masterIdDy.getPkValue();
                if (!lotCache.containsKey(materialID)) {
                    materialIDs.add(materialID);
                }
            }
        }
        // Only materials missing from the cache trigger a query, so later calls on an unchanged
        // grid run no query.
        if (materialIDs.size() > 0) {
            Map<Long, Boolean> LotEnable = getLotCache(materialIDs);

            lotCache.putAll(LotEnable);

            this.getPageCache().put(LOT_ENABLE, SerializationUtils.toJsonString(lotCache));
        }
        for (Integer index : rowIndex) {
            Object masterObj = model.getValue("material", index);
            if (masterObj instanceof DynamicObject) {
                DynamicObject masterIdDy = ((DynamicObject) masterObj).getDynamicObject("masterid");
                Long materialID = (Long) masterIdDy.getPkValue();
                Boolean aBoolean = lotCache.get(materialID);
                // A material with no matching inventory record has no map entry, gets null here,
                // and so is disabled like one with enablelot false.
                if (Boolean.TRUE.equals(aBoolean)) {
                    this.getView().setEnable(Boolean.TRUE, index, "lotnumber");
                    this.getView().setEnable(Boolean.TRUE, index, "lot");
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, "lotnumber");
                    this.getView().setEnable(Boolean.FALSE, index, "lot");
                }
            }
        }
    }


    /**
     * 根据物料ID获取对应物料的启用批号
     *
     * @param materialIDs
     * @return
     */
    private Map<Long, Boolean> getLotCache(Set<Long> materialIDs) {
        // Loads inventory-info records that are audited and enabled for the given material master
        // IDs and maps each master ID to its enablelot flag. Materials without such a record are
        // left out of the result. Null or empty input returns an empty map without querying.
        if (materialIDs == null || materialIDs.size() == 0) {
            return new HashMap<>();
        }
        QFilter materialFilter = new QFilter("masterid.id", "in", materialIDs);
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                "enablelot,masterid", new QFilter[]{materialFilter, statusFilter, enableFilter});

        Set<Map.Entry<Object, DynamicObject>> entrySet = result.entrySet();
        Map<Long, Boolean> materialEnableLot = new HashMap<>(entrySet.size());

        for (Map.Entry<Object, DynamicObject> entry : entrySet) {
            DynamicObject materialInvInfo = entry.getValue();
            Boolean enableLot = materialInvInfo.getBoolean("enablelot");
            // 物料主档ID
            Long materialPK = (Long) materialInvInfo.getDynamicObject("masterid").getPkValue();

            materialEnableLot.put(materialPK, enableLot);
        }
        return materialEnableLot;
    }

}
