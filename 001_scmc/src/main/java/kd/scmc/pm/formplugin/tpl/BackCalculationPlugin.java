/*
 * Recalculates a purchase bill when the inputamount switch is on, so the user enters an amount and
 * BackCalculationHelper derives the other figures from it. propertyChanged handles edits to
 * quantity, unit, tax rate, discount, amounts, istax, exchange rate and settlement currency, then
 * redraws the changed rows and the header totals. The page cache holds the state that these event
 * handlers share: the stopChange guard against re-entry, the ispresent skip flag, the inputamount
 * toggle time, the changeSupplier and gainprice flags, and the old settlement currency. A total
 * discount is checked in beforeDoOperation, requested in a dialog opened by afterDoOperation and
 * split across rows in closedCallBack. A settlement currency change asks the user a question, and
 * confirmCallBack handles the answer.
 */
package kd.scmc.pm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.BackCalculationHelper;
import kd.scmc.pm.business.helper.BillImportHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.CommonUtils;

/**
 * @Descripiton: 反算
 */
public class BackCalculationPlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * Upper bound for a percentage discount rate: for the DISRATE discount type,
     * changeDiscountInfo rejects any rate greater than this.
     */
    private final static BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Page-cache key for the time in milliseconds when inputamount last changed. The inputamount
     * case of propertyChanged writes it, and isReturnOld reads and removes it.
     */
    private static final String CHANGE_INPUTAMOUNT_CACHE = "changeinputamountcache";
    /**
     * Window in milliseconds after an inputamount toggle during which isReturnOld restores amount
     * or price edits. An edit 300 ms after the toggle is undone; one at 600 ms is kept.
     */
    private static final long CHANGETIME = 500L;

    /**
     * Listens to the billentry grid for row clicks and data binding, and to the tbmainentry
     * toolbar for item clicks. Each control is null-checked, so the plugin still registers on a
     * form that lacks either one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        EntryGrid entry = this.getControl("billentry");
        if (entry != null) {
            entry.addRowClickListener(this);
            entry.addDataBindListener(this);
        }
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        
    }

    /**
     * After the data is bound, the loaded istax and inputamount values decide which one of the
     * price and amount fields is editable.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeInputAmount();
    }

    /**
     * Checks operations only in back-calculation mode. In forward mode the method returns before
     * super.beforeDoOperation, so the super call runs only when inputamount is on.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(!isBackCalculate()) {
            return;
        }
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            // The discount dialog needs a settlement currency, because afterDoOperation passes its
            // pk to the dialog. It also needs at least one row that can take a share: a row that
            // is not ispresent and has a positive amountandtax. If either is missing, the
            // operation is cancelled with a tip.
            case "discountamount":
                DynamicObject settleCurrency = (DynamicObject)getModel().getValue("settlecurrency");
                if (settleCurrency == null) {

                    getView().showTipNotification(ResManager.loadKDString("请先录入结算币。", "BackCalculationPlugin_10", "scmc-pm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                int rowCount = getModel().getEntryRowCount("billentry");
                Boolean isHasRow = Boolean.FALSE;
                // Stops at the first row that qualifies. closedCallBack uses the same filter to
                // choose the rows that share the discount.
                for (int i = 0; i < rowCount; i++) {
                    BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
                    boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                    if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                        isHasRow = Boolean.TRUE;
                        break;
                    }
                }

                if (!isHasRow) {
                    getView().showTipNotification(
                            ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_11", "scmc-pm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            // Price lookup is always refused here, because the switch is only reached while
            // isBackCalculate is true.
            case "gainprice":

                getView().showTipNotification(ResManager.loadKDString("“录入金额”开关为“是”时不支持获取价格，请把“录入金额”开关置为“否”，再进行获取价格。", "BackCalculationPlugin_2", "scmc-pm-formplugin", new Object[0]));
                args.setCancel(true);
                break;
            default:
                break;
        }

    }

    /**
     * Central change handler. It returns early for creation types that BillImportHelper.isSkip
     * flags, and while stopChange is "true". Every revert sets that flag around its own setValue,
     * so a restored value is not handled as a new edit. For any field except inputamount, forward
     * mode only calls isReturnOld and then stops. The switch is therefore reached only in
     * back-calculation mode or for inputamount itself.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs e) {

        String billcretype = this.getPageCache().get("billcretype");

        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
     // 获取分录字段变更数据
        ChangeData[] valueSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        if (!"inputamount".equals(propName)) {
            if(!isBackCalculate()) { //正算
                List<String> fields = getFieldList(new String[] {"amount", "amountandtax"});
                // In forward mode, amount and amountandtax are the fields that a toggle can
                // disturb. The result is ignored because the method returns either way.
                isReturnOld(propName,fields,valueSet);
                return;
            } else {  //反算
                // In back mode, price and priceandtax are checked instead. A restored change ends
                // the handling; any other change falls through to the switch.
                List<String> fields = getFieldList(new String[] {"price", "priceandtax"});
                if(isReturnOld(propName,fields,valueSet)) {
                    return;
                }
            }
        }

        switch (propName) {
            // For each row whose unit really changed and which passes isCheckDiscountRate
            // (otherwise the unit is restored), quantities are rebased on the new unit first. Only
            // then does backCalculationPrice run, so the helper sees the updated qty, baseqty and
            // auxqty.
            case "unit":
                // The bill entity is read once per event and shared by every row's helper call in
                // the loop.
                DynamicObject bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    if (!CommonUtils.isRealChanged(valueSet[i])) {
                        continue;
                    }
                    int rowIndex = valueSet[i].getRowIndex();
                    if (!isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                        continue;
                    }
                    ChangeData changeData = valueSet[i];
                    Object newValue = changeData.getNewValue();
                    changeUnit(newValue, rowIndex);

                    BackCalculationHelper.backCalculationPrice(bill, new int[] {rowIndex});
                }
                // After the loop, the touched rows are redrawn (or the whole grid when there are
                // more than ten changes), followed by the three header totals.
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // Same order as for unit. baseqty and auxqty are derived from the new qty before the
            // row is back-calculated. A row that fails the discount check gets its old qty back
            // and is skipped.
            case "qty":
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    ChangeData changeData = valueSet[i];
                    Object newValue = changeData.getNewValue();
                    if (!CommonUtils.isRealChanged(valueSet[i])) {
                        continue;
                    }
                    int rowIndex = valueSet[i].getRowIndex();
                    if (!isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                        continue;
                    }
                    changeQty(newValue, rowIndex);

                    BackCalculationHelper.backCalculationPrice(bill, new int[] {rowIndex});
                }
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // The entered auxqty drives baseqty and qty through changeAuxQty, and then the row is
            // back-calculated with backCalculationPrice.
            case "auxqty":
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    if (!CommonUtils.isRealChanged(valueSet[i])) {
                        continue;
                    }
                    int rowIndex = valueSet[i].getRowIndex();
                    if (!isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                        continue;
                    }
                    ChangeData changeData = valueSet[i];
                    Object newValue = changeData.getNewValue();
                    changeAuxQty(newValue, rowIndex);

                    BackCalculationHelper.backCalculationPrice(bill, new int[] {rowIndex});
                }
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // The row's taxrate is written from the new taxrateid before the discount check, so
            // the check sees the new rate. If the check fails, isCheckDiscountRate restores
            // taxrateid and the next call restores taxrate from the old record, which keeps the
            // two fields matched.
            case "taxrateid":
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    if (!CommonUtils.isRealChanged(valueSet[i])) {
                        continue;
                    }
                    int rowIndex = valueSet[i].getRowIndex();

                    changeTaxRateID((DynamicObject) valueSet[i].getNewValue(), rowIndex);
                    if(!isCheckDiscountRate(rowIndex, propName, valueSet[i])){
                        changeTaxRateID((DynamicObject) valueSet[i].getOldValue(), rowIndex);
                        continue;
                    }
                    BackCalculationHelper.backCalculationTaxRate(bill, new int[] {rowIndex},getModel());
                }
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // The whole case is skipped while the page cache has ispresent set to "true", and that
            // early return leaves the flag in place. Otherwise, changeDiscountInfo decides per row
            // whether the new type or rate needs recalculation, and only then does the discount
            // check run.
            case "discounttype":
            case "discountrate":
                String ispresent = (String) this.getPageCache().get("ispresent");
                if (ispresent != null && "true".equals(ispresent)) {
                    return;
                }
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    if (changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                        if (!isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            continue;
                        }

                        BackCalculationHelper.backCalculationPrice(bill, new int[] {rowIndex});
                    }
                }
                this.getPageCache().remove("ispresent");
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // Same flow as for discount type and rate, except that backCalculationPrice receives
            // Boolean.TRUE as a third argument.
            case "discountamount":
                ispresent = (String) this.getPageCache().get("ispresent");
                if (ispresent != null && "true".equals(ispresent)) {
                    return;
                }
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    if (changeDiscountInfo(valueSet[i], rowIndex, propName)) {
                        if (!isCheckDiscountRate(rowIndex, propName, valueSet[i])) {
                            continue;
                        }

                        BackCalculationHelper.backCalculationPrice(bill, new int[] {rowIndex}, Boolean.TRUE);
                    }
                }
                this.getPageCache().remove("ispresent");
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // Entered-amount path. A negative value is restored with a tip that shows a one-based
            // row number, so rowIndex 0 appears as row 1. A row that fails
            // checkDiscountRateToOther is restored and shows showErrMsg. Every other row goes to
            // backCalculation together with propName, so the helper is told which amount field was
            // entered.
            case "amount":
            case "amountandtax":
                ispresent = (String) this.getPageCache().get("ispresent");
                if (ispresent != null && "true".equals(ispresent)) {
                    return;
                }
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                for (int i = 0; i < valueSet.length; i++) {
                    if (!CommonUtils.isRealChanged(valueSet[i])) {
                        continue;
                    }
                    int rowIndex = valueSet[i].getRowIndex();
                    // A missing old value counts as zero, so the header delta below then equals
                    // the whole new amount.
                    BigDecimal oldValue = (BigDecimal) valueSet[i].getOldValue();
                    if (oldValue == null) {
                        oldValue = BigDecimal.ZERO;
                    }
                    BigDecimal newValue = (BigDecimal) valueSet[i].getNewValue();
                    if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                        if (propName.equals("amount")) {
                            getView().showTipNotification(
                                    String.format(ResManager.loadKDString("物料分录第%s行的金额不能小于0。", "BackCalculationPlugin_3", "scmc-pm-formplugin", new Object[0]), rowIndex + 1));
                        } else {
                            getView().showTipNotification(
                                    String.format(ResManager.loadKDString("物料分录第%s行的价税合计不能小于0。", "BackCalculationPlugin_4", "scmc-pm-formplugin", new Object[0]), rowIndex + 1));
                        }
                        revertEntryValue(valueSet[i], rowIndex, propName);
                        continue;
                    }
                    if (!BackCalculationHelper.checkDiscountRateToOther(new int[] {rowIndex},getModel())) {
                        revertEntryValue(valueSet[i], rowIndex, propName);
                        showErrMsg();
                        continue;
                    }
                    BackCalculationHelper.backCalculation(bill, new int[] {rowIndex}, propName, getModel());
                    // The header total is adjusted by the difference instead of being summed
                    // again. For example, old 100 and new 150 adds 50 to totalallamount for
                    // amountandtax, or to totalamount for amount. totalBalance restarts at zero
                    // for each row, so a row adds only its own delta.
                    BigDecimal totalBalance = BigDecimal.ZERO;
                    BigDecimal balance = newValue.subtract(oldValue);
                    totalBalance = totalBalance.add(balance);
                    if ("amountandtax".equals(propName)) {
                        this.getModel().setValue("totalallamount", bill.getBigDecimal("totalallamount").add(totalBalance));
                    } else {
                        this.getModel().setValue("totalamount", bill.getBigDecimal("totalamount").add(totalBalance));
                    }
                }
                this.getPageCache().remove("ispresent");
                this.getView().updateView("purbillentry_pay");
                doRefresh(valueSet);
                doRefreshHeadAmount();
                break;
            // Only the first change in the set is used. When cheackDiscountRateToEntry passes,
            // editability is applied again for the new tax mode before the whole bill is
            // recalculated. Otherwise istax is restored under the stopChange guard and the
            // discount error is shown. The whole grid is redrawn in both cases.
            case "istax":
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                if (BackCalculationHelper.cheackDiscountRateToEntry(bill)) {
                    changeInputAmount();
                    BackCalculationHelper.backCalculationWholeBillIsTax(bill, (Boolean) valueSet[0].getNewValue(),getModel());
                } else {
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    this.getPageCache().put("stopChange", "false");
                    showErrMsg();
                }

                doRefresh(null);
                doRefreshHeadAmount();
                break;
            // Ignored unless the first change really differs. After that, the whole bill is
            // recalculated and redrawn.
            case "exchangerate":
            case "exchangetype":
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
                doRefresh(null);
                doRefreshHeadAmount();
                break;
            // Applies the editability rule again and stamps the time that isReturnOld compares
            // against CHANGETIME.
            case "inputamount":
                changeInputAmount();
                this.getPageCache().put(CHANGE_INPUTAMOUNT_CACHE, String.valueOf(System.currentTimeMillis()));
                break;
            // Guarded by cheackDiscountRateToEntry, as istax is. A confirmation with callback id
            // switchsettlecurrency appears only when all of these hold: both currencies exist, the
            // form is pm_purorderbill, and neither changeSupplier nor gainprice is set to
            // something other than "0". In every other case that passes the guard, both flags are
            // reset to "0" and the bill is recalculated without converting amounts. That
            // recalculation is keyed on amountandtax when istax is on, otherwise on amount.
            case "settlecurrency":
                if (!CommonUtils.isRealChanged(valueSet[0])) {
                    return;
                }
                bill = (DynamicObject) this.getModel().getDataEntity(true);
                        

                String entityName = this.getView().getEntityId();
                        
                DynamicObject newSettleCurrency = (DynamicObject) valueSet[0].getNewValue();
                if (BackCalculationHelper.cheackDiscountRateToEntry(bill)) {
                    DynamicObject oldSettleCurrency = (DynamicObject) valueSet[0].getOldValue();
                    if (oldSettleCurrency != null && newSettleCurrency != null && entityName.equals("pm_purorderbill")
                            && (getPageCache().get("changeSupplier") == null || getPageCache().get("changeSupplier").equals("0"))
                            && (getPageCache().get("gainprice") == null || getPageCache().get("gainprice").equals("0")))
                    {
                        // Stored as strings for confirmCallBack. It parses the pk with
                        // Long.valueOf and uses the name in the missing-rate tip.
                        getPageCache().put("oldSettleCurrency", String.valueOf(oldSettleCurrency.getPkValue()));
                        getPageCache().put("oldSettleCurrencyName", oldSettleCurrency.getString("name"));
                        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("switchsettlecurrency", this);

                        this.getView().showConfirm(ResManager.loadKDString("结算币切换后，是否按新旧结算币间的汇率，重算单价、金额信息？", "BackCalculationPlugin_7", "scmc-pm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, confirmCallBack);
                    } else {
                        // Because the flags are reset here, a changeSupplier or gainprice value
                        // other than "0" suppresses the confirmation for only one currency change.
                        getPageCache().put("changeSupplier", "0");
                        getPageCache().put("gainprice", "0");
                        bill = (DynamicObject) this.getModel().getDataEntity(true);
                        if ((boolean) this.getModel().getValue("istax")) {
                            BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", getModel());
                        } else {
                            BackCalculationHelper.backCalculsettlecurrency(bill, "amount", getModel());
                        }
                    }
                } else {
                    // The currency is put back under the stopChange guard, so propertyChanged does
                    // not run again for the restored value.
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, valueSet[0].getOldValue());
                    this.getPageCache().put("stopChange", "false");
                    showErrMsg();
                }
                // The redraw runs at once, even while the confirmation is still open. The
                // confirmed path redraws again in confirmCallBack.
                this.getView().updateView("purbillentry_pay");
                doRefresh(null);
                doRefreshHeadAmount();
                break;

            default:
                break;
        }
    }

    /**
     * After a discountamount operation in back-calculation mode, opens pm_discountamount as a
     * modal form with the settlement currency pk under the key currency. Its result comes back to
     * closedCallBack under the action id pm_discountamount. In forward mode nothing is opened.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "discountamount":
                if(!isBackCalculate()) {
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("pm_discountamount");
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject settleCurrency = (DynamicObject)getModel().getValue("settlecurrency");
                customParams.put("currency", settleCurrency.getPkValue());
                formShowParameter.setCustomParams(customParams);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "pm_discountamount"));
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer to the settlement-currency question. Yes converts the existing amounts
     * from the old currency to the new one and then recalculates. No, or Yes with no usable rate,
     * recalculates without converting. For pm_purorderbill, the payment plan is recalculated with
     * AmountPlanHelper on each path.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        DynamicObject bill = (DynamicObject) this.getModel().getDataEntity(true);
        // When the dialog closes, the model already holds the new currency; the old one is read
        // back from the page cache.
        DynamicObject newSettleCurrency = (DynamicObject) this.getModel().getValue("settlecurrency");
        switch (key) {
            case "switchsettlecurrency":
                String entityId = this.getView().getEntityId();
                        
                if ("Yes".equals(evt.getResultValue())) {
                    DynamicObject exRateTable = (DynamicObject) this.getModel().getValue("exratetable");
                    Date bizTime = (Date) this.getModel().getValue("exratedate");

                    // With no rate table on the bill, the rate stays zero and the indirect flag
                    // stays false.
                    boolean isIndirectRate = false;
                    BigDecimal exchange = BigDecimal.ZERO;
                    if (exRateTable != null) {
                        // Looks up the rate from the cached old currency to the new one, for the
                        // bill's exratedate. exchangetype decides whether the rate is applied as
                        // an indirect rate.
                        Map<String, Object> exRateMap = CurrencyHelper.getExRateMap(Long.valueOf(this.getPageCache().get("oldSettleCurrency")),
                            (Long) newSettleCurrency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime);
                        exchange = (BigDecimal) exRateMap.get("exchangerate");
                        isIndirectRate = ExchangeTypeEnum.isIndirectRate(exRateMap.get("exchangetype"));
                    }
                    // Missing rate: shows a tip that names both currencies, recalculates without
                    // conversion, recalculates the payment plan for purchase orders, redraws, and
                    // returns. The conversion below and the final plan step are skipped.
                    if (BigDecimalUtil.isBlank(exchange)) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("汇率表中未查询到“%1$s”和“%2$s”间的有效汇率，单价、金额信息未更新。", "BackCalculationPlugin_8", "scmc-pm-formplugin", new Object[0])
                                , this.getPageCache().get("oldSettleCurrencyName"), newSettleCurrency.getString("name")));

                        if ((boolean) this.getModel().getValue("istax")) {
                            BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", getModel());
                        } else {
                            BackCalculationHelper.backCalculsettlecurrency(bill, "amount", getModel());
                        }
                        
                        if ("pm_purorderbill".equals(entityId)) {
                            AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
                        }
                        doRefresh(null);
                        doRefreshHeadAmount();
                        return;
                    }

                    // Converted amounts are rounded to the amount precision of the new currency.
                    int amtPrecision = newSettleCurrency.getInt("amtprecision");
                    
                    if ("pm_purorderbill".equals(entityId)) {
                        // Payment lines are converted only when ispayrate is false. When it is
                        // true, this loop leaves them as they are.
                        int entryRowCount = this.getModel().getEntryRowCount("purbillentry_pay");
                        boolean isPayRate = (boolean) this.getModel().getValue("ispayrate");
                        if (!isPayRate) {
                            for (int i = 0; i < entryRowCount; i++) {
                                BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount", i);
                                payAmount = AmountHelper.convertByExRate(payAmount, exchange, isIndirectRate, amtPrecision);
                                this.getModel().setValue("payamount", payAmount, i);
                            }
                        }
                    }

                    // Only the amount the user enters is converted: amountandtax with tax, amount
                    // without. A null istax counts as no tax here. backCalculsettlecurrency is
                    // then called with the same key.
                    Boolean isTax = (Boolean) this.getModel().getValue("istax");
                    String amountKey;
                    if(isTax != null && isTax) {
                        amountKey = "amountandtax";
                    }
                    else {
                        amountKey = "amount";
                    }
                    DynamicObjectCollection entries = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
                    // The row loop runs between beginInit and endInit, so the converted amounts
                    // are written as initialization rather than as row-by-row edits. A single
                    // helper call then follows for the whole bill.
                    this.getModel().beginInit();
                    for (int i = 0; i < entries.size(); i++) {
                        // getNotNull supplies a value for an empty amount before conversion.
                        BigDecimal amount = BigDecimalUtil.getNotNull(this.getModel().getValue(amountKey, i));
                        amount = AmountHelper.convertByExRate(amount, exchange, isIndirectRate, amtPrecision);
                        this.getModel().setValue(amountKey, amount, i);
                    }
                    this.getModel().endInit();
                    BackCalculationHelper.backCalculsettlecurrency(bill, amountKey, getModel());
                    doRefresh(null);
                    doRefreshHeadAmount();
                }
                else {
                    if ((boolean) this.getModel().getValue("istax")) {
                        BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", getModel());
                    } else {
                        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", getModel());
                    }
                    doRefresh(null);
                    doRefreshHeadAmount();
                }
                if ("pm_purorderbill".equals(entityId)) {
                    AmountPlanHelper.calAmountPlanForView(PurOrderBillHelper.getPayPlanCommonText(getView().getEntityId()), getView());
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Splits the total discount returned by the pm_discountamount dialog across the rows that
     * qualify, in proportion to their amountandtax. A result that is missing, empty, lacks
     * discountamount, or is zero or negative changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "pm_discountamount":
                if (returnData != null) {
                    Map<String, Object> discountMap = (Map<String, Object>)returnData;
                    if (discountMap == null || discountMap.isEmpty() || discountMap.get("discountamount") == null) {
                        break;
                    }
                    // The total stays fixed as the numerator of every share. The remainder is
                    // reduced row by row and goes in full to the last row.
                    BigDecimal totalDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                    BigDecimal remainDiscountAmount = new BigDecimal(discountMap.get("discountamount").toString());
                    DynamicObject settleCurrency = (DynamicObject)getModel().getValue("settlecurrency");
                    // Without a settlement currency, the shares are rounded to 10 decimal places.
                    int settleAmtPrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
                    
                    if (totalDiscountAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        getView().showTipNotification(
                            ResManager.loadKDString("总折扣额必须为正数。", "BackCalculationPlugin_12", "scmc-pm-formplugin", new Object[0]));
                        return;
                    }
                    int rowCount = getModel().getEntryRowCount("billentry");
                    // 所有行折扣方式置为空
                    for (int i = 0; i < rowCount; i++) {
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                        BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
                        if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("discounttype", DiscountTypeEnum.NULL.getValue(), i);
                        }
                    }
                    // 可分配折扣额的价税合计、可分配折扣额的行
                    BigDecimal allAmountAndTax = BigDecimal.ZERO;
                    List<Integer> allDistRows = new ArrayList<>(16);
                    for (int i = 0; i < rowCount; i++) {
                        BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", i);
                        boolean isPresent = (boolean) this.getModel().getValue("ispresent", i);
                        if (!isPresent && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                            allAmountAndTax = allAmountAndTax.add(amountAndTax);
                            allDistRows.add(i);
                        }
                    }
                    // Guards the division below, which needs a positive sum of qualifying amounts.
                    if (allAmountAndTax.compareTo(BigDecimal.ZERO) <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("赠品或“价税合计”为0时，不允许录入总折扣额。", "BackCalculationPlugin_11", "scmc-pm-formplugin", new Object[0]));
                        return;
                    }
                    
                    // 按照【价税合计*总折扣额/可分配折扣的价税合计】分配总折扣额，其中最后一行为【总折扣额-已分配折扣额】
                    for (int i = 0; i < allDistRows.size(); i++) {
                        int rowIndex = allDistRows.get(i);
                        BigDecimal amountAndTax = (BigDecimal) getModel().getValue("amountandtax", rowIndex);
                        BigDecimal rowDistAmount = BigDecimal.ZERO;
                        if (i == allDistRows.size() - 1) {
                            rowDistAmount = remainDiscountAmount;
                        } else {
                            // (价税合计*总折扣额/可分配折扣的价税合计)按金额精度四舍五入
                            rowDistAmount = totalDiscountAmount.multiply(amountAndTax).divide(allAmountAndTax, settleAmtPrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        remainDiscountAmount = remainDiscountAmount.subtract(rowDistAmount);
                        getModel().setValue("discounttype", DiscountTypeEnum.FIXEDDIS.getValue(), rowIndex);
                        getModel().setValue("discountamount", rowDistAmount, rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Makes one of the four fields editable and locks the other three, using row index -1. istax
     * with inputamount gives amountandtax; istax alone gives priceandtax; inputamount alone gives
     * amount; neither gives price. It also writes "1" under the page-cache key inputamount.
     */
    private void changeInputAmount() {
        getPageCache().put("inputamount","1");
        Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
        Boolean isTax = (Boolean) this.getModel().getValue("istax");
        // 根据是否含税、是否录入金额，只放开一个单价或金额字段可编辑
        if(isTax && inputAmount) {
            this.getView().setEnable(true, -1, new String[] {"amountandtax"});
            this.getView().setEnable(false, -1, new String[] {"priceandtax", "price", "amount"});
        } else if(isTax && !inputAmount) {
            this.getView().setEnable(true, -1, new String[] {"priceandtax"});
            this.getView().setEnable(false, -1, new String[] {"amount", "price", "amountandtax"});
        } else if(!isTax && inputAmount) {
            this.getView().setEnable(true, -1, new String[] {"amount"});
            this.getView().setEnable(false, -1, new String[] {"price", "priceandtax", "amountandtax"});
        }else if(!isTax && !inputAmount) {
            this.getView().setEnable(true, -1, new String[] {"price"});
            this.getView().setEnable(false, -1, new String[] {"amountandtax", "amount", "priceandtax"});
        }
    }

    /**
     * Decides whether a discount change should be back-calculated. The NULL type zeroes
     * discountrate under stopChange and returns true. DISRATE restores the value and returns false
     * when the rate is above 100, otherwise true. UNITDIS or FIXEDDIS returns true only while
     * inputamount is on. Any other type returns false, so no recalculation follows.
     */
    private boolean changeDiscountInfo(ChangeData changeData, int rowIndex, String propName) {
        String discountType = (String)this.getModel().getValue("discounttype",rowIndex);
        Boolean inputAmount = (Boolean) this.getModel().getValue("inputamount");
        if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
            this.getPageCache().put("stopChange", "false");
            return true;
        } else if(DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("discountrate",rowIndex);
            if (discountRate != null && discountRate.compareTo(ONE_HUNDRED) > 0) {
                revertEntryValue(changeData, rowIndex, propName);
                getView().showTipNotification(
                        ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)值范围为：0≤折扣<100。", "BackCalculationPlugin_9", "scmc-pm-formplugin", new Object[0]));
                return false;
            }
            return true;
        } else if((DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) && inputAmount){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Derives baseqty from the entered qty through BillQtyAndUnitHelper.getDesQtyConv, filling a
     * missing baseunit from the material master. It also derives auxqty when the row has an
     * auxunit and the master's unitconvertdir is UINV_U2ND or UINVANDU2ND. A non-decimal value, or
     * a row without material or unit, leaves the row unchanged.
     */
    private void changeQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            IDataModel model = getModel();

            // 数量
            BigDecimal qty = (BigDecimal)newValue;
            // 物料
            DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
            // 单位
            DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
            if (material == null || unit == null) {
                return;
            }
            // 物料主数据
            DynamicObject master = material.getDynamicObject("masterid");

            // 基本单位
            DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);
            // 辅助单位
            DynamicObject auxUnit = (DynamicObject)model.getValue("auxunit", rowIndex);

            // 基本单位为空，默认基本单位
            model.beginInit();
            if (baseUnit == null && master != null) {
                baseUnit = master.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }

            if (baseUnit != null && master != null) {
                // 单位数量换算为基本数量
                Long masterId = (Long)master.getPkValue();
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
                model.setValue("baseqty", baseQty, rowIndex);

                // 按物料换算方向，由基本数量换算辅助数量
                if (auxUnit != null) {
                    // auxqty is converted from baseqty, not directly from qty, so both derived
                    // figures rest on the same base quantity.
                    String unitConvertDir = master.getString("unitconvertdir");
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                        model.setValue("auxqty", auxQty, rowIndex);
                    }
                }
            }

            // The fields written between beginInit and endInit are redrawn explicitly afterwards.
            model.endInit();
            getView().updateView("baseunit", rowIndex);
            getView().updateView("baseqty", rowIndex);
            getView().updateView("auxqty", rowIndex);

        }
    }
    
    /**
     * Runs the chain in reverse: auxqty to baseqty, then baseqty to qty. This happens only when
     * unitconvertdir is U2ND_UINV or UINVANDU2ND. It needs material, auxunit, unit and a base
     * unit; otherwise baseqty and qty stay as they were.
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            IDataModel model = getModel();

            // 辅助数量
            BigDecimal auxQty = (BigDecimal)newValue;
            // 物料
            DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
            // 辅助单位
            DynamicObject auxUnit = (DynamicObject)model.getValue("auxunit", rowIndex);
            if (material == null || auxUnit == null) {
                return;
            }

            // 物料主数据
            DynamicObject master = material.getDynamicObject("masterid");

            // 基本单位
            DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);
            // 单位
            DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);

            // Unlike in changeQty, a defaulted baseunit is set outside beginInit and endInit here.
            if (baseUnit == null && master != null) {
                baseUnit = master.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }

            if (baseUnit != null && unit != null && master != null) {

                Long masterId = (Long)master.getPkValue();
                String unitConvertDir = master.getString("unitconvertdir");
                if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    // 基本单位和辅助单位互换
                    BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, auxUnit, auxQty, baseUnit);
                    // 基本单位和单位互换
                    BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, unit);

                    model.beginInit();
                    model.setValue("baseqty", baseQty, rowIndex);
                    model.setValue("qty", qty, rowIndex);

                    model.endInit();
                    getView().updateView("baseqty", rowIndex);
                    getView().updateView("qty", rowIndex);
                }
            }
        }
    }

    /**
     * First rounds the current qty to the new unit's precision and precision type, so with
     * precision 2 a qty of 2.456 keeps two decimals. It then recomputes baseqty and auxqty from
     * that qty, as changeQty does. A zero qty or a missing material stops the method after the
     * rounding.
     */
    private void changeUnit(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            // 新单位
            DynamicObject unit = (DynamicObject)newValue;
            IDataModel model = getModel();
            // 物料
            DynamicObject material = (DynamicObject)model.getValue("material", rowIndex);
            // 数量
            BigDecimal qty = (BigDecimal)model.getValue("qty", rowIndex);
            // 单位精度
            int precision = BillQtyAndUnitHelper.getPrecision(unit);
            int precisionaccount = BillQtyAndUnitHelper.getPrecisionType(unit);
            qty = qty.setScale(precision, precisionaccount);

            model.beginInit();
            model.setValue("qty", qty, rowIndex);
            model.endInit();

            if (material == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            // 物料主数据
            DynamicObject master = material.getDynamicObject("masterid");

            // 基本单位
            DynamicObject baseUnit = (DynamicObject)model.getValue("baseunit", rowIndex);

            // 辅助单位
            DynamicObject auxUnit = (DynamicObject)model.getValue("auxunit", rowIndex);

            if (baseUnit == null && master != null) {
                baseUnit = master.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }

            model.beginInit();
            if (baseUnit != null && master != null) {

                Long masterId = (Long)master.getPkValue();

                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
                model.setValue("baseqty", baseQty, rowIndex);
                if (auxUnit != null) {
                    String unitConvertDir = master.getString("unitconvertdir");
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                        model.setValue("auxqty", auxQty, rowIndex);
                    }
                }

            }

            model.endInit();
            getView().updateView("baseunit", rowIndex);
            getView().updateView("baseqty", rowIndex);
            getView().updateView("auxqty", rowIndex);
            getView().updateView("qty", rowIndex);
        }
    }

    /**
     * Copies the taxrate of the chosen tax-rate record into the row, or 0 when the record is
     * cleared. It always returns true, and the callers ignore the result.
     */
    private boolean changeTaxRateID(DynamicObject taxRateID, int rowIndex) {
        IDataModel model = getModel();
        if (taxRateID != null) {
            model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
        } else {
            model.setValue("taxrate", 0, rowIndex);
        }

        return true;
    }

    /**
     * Runs checkDiscountRateToOther for one row. On failure, it restores the changed field's old
     * value, shows showErrMsg's tip and returns false, so the caller skips the recalculation for
     * that row.
     */
    private boolean isCheckDiscountRate(int rowIndex, String propName, ChangeData changeData) {
        Boolean result = Boolean.TRUE;
        if (!BackCalculationHelper.checkDiscountRateToOther(new int[] {rowIndex},getModel())) {
            revertEntryValue(changeData, rowIndex, propName);
            showErrMsg();
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Shared tip for every failed discount check, used by both row-level and bill-level paths.
     */
    private void showErrMsg() {
        getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算价格，请修改。", "BackCalculationPlugin_6", "scmc-pm-formplugin", new Object[0]));
    }

    /**
     * Writes the old value back with stopChange set, so propertyChanged returns at its guard
     * instead of handling the restore as a new edit. stopChange must be set back to "false"
     * afterwards, or every later change would be ignored.
     */
    private void revertEntryValue(ChangeData changeData, int rowIndex, String propName) {
        this.getPageCache().put("stopChange", "true");
        this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
        this.getPageCache().put("stopChange", "false");
    }

    /**
     * A null set redraws the whole grid, and so do more than ten changes (for example 11 rows
     * changed at once). Otherwise each changed row is redrawn separately: 3 changes give 3 rows of
     * 10 fields each.
     */
    private void doRefresh(ChangeData[] valueSet){
        boolean batchRefresh = false;
        if (valueSet == null) {
            this.getView().updateView("billentry");
        } else {
            if (valueSet.length > BigDecimal.TEN.intValue()) {
                batchRefresh = true;
            }
            if (batchRefresh) {
                this.getView().updateView("billentry");
            } else {
                for (int i = 0; i < valueSet.length; i++) {
                    int rowIndex = valueSet[i].getRowIndex();
                    updateEntryAmountField(rowIndex);
                }
            }
        }
    }

    /**
     * Redraws the row's price, discount, amount and tax fields, including the cur-prefixed amounts
     * that the helpers also set.
     */
    private void updateEntryAmountField(int rowIndex) {
        IFormView view = this.getView();
        view.updateView("price", rowIndex);
        view.updateView("priceandtax", rowIndex);
        view.updateView("amount", rowIndex);
        view.updateView("taxamount", rowIndex);
        view.updateView("discountrate", rowIndex);
        view.updateView("discountamount", rowIndex);
        view.updateView("amountandtax", rowIndex);
        view.updateView("curamount", rowIndex);
        view.updateView("curtaxamount", rowIndex);
        view.updateView("curamountandtax", rowIndex);
    }

    /**
     * Redraws the three header totals that the amount case adjusts and the helpers recalculate.
     */
    private void doRefreshHeadAmount() {
        this.getView().updateView("totalallamount");
        this.getView().updateView("totaltaxamount");
        this.getView().updateView("totalamount");
    }
    
    // 是否反算：页面有“录入金额”字段且其值为是
    private boolean isBackCalculate() {
        // A form without an inputamount control is always treated as being in forward mode.
        Boolean inputamount = Boolean.FALSE;
        if (this.getControl("inputamount") != null) {
            inputamount = (Boolean) this.getModel().getValue("inputamount");
        }
        return inputamount;
    }
    
    //“录入金额”开关切换后短时间内引起的字段变化，还原为旧值并直接返回.
    private boolean isReturnOld(String propName,List<String> fields,ChangeData[] valueSet) {

        // The timestamp is removed at the first change to a listed field, whether or not that
        // change falls inside the window, so only one event after a toggle can be restored.
        // Example: stamp 1000 and change at 1300 gives 300 < 500, so each really changed row gets
        // its old value back and the method returns true. A change at 1600 returns false.
        if(null!=fields && fields.contains(propName)) {
            String startTimeStr = this.getPageCache().get(CHANGE_INPUTAMOUNT_CACHE);

            if (startTimeStr != null && Long.valueOf(startTimeStr) != null) {
                this.getPageCache().remove(CHANGE_INPUTAMOUNT_CACHE);
                long startTime = Long.parseLong(startTimeStr);
                long endTime = System.currentTimeMillis();

                if (endTime-startTime < CHANGETIME){
                    for(int i = 0;i<valueSet.length;i++) {
                        if (!CommonUtils.isRealChanged(valueSet[i])) {
                            continue;
                        }
                        int rowIndex = valueSet[i].getRowIndex();
                        Object oldValue = valueSet[i].getOldValue();
                        getModel().setValue(propName, oldValue, rowIndex);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the names into a new list sized to the array. A null array gives null, which
     * isReturnOld treats as no match.
     */
    private List<String> getFieldList(String[] fieldNames){
        List<String> fields = null;
        if(null!=fieldNames) {
            fields = new ArrayList<String>(fieldNames.length);
            for(String fieldName:fieldNames) {
                fields.add(fieldName);
            }
        }
        return fields;
    }

}
