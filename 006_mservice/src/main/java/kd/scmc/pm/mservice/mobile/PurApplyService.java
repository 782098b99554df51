/*
 * Fills in and recalculates a purchase application bill edited on a mobile client, working in
 * place on the bill's DynamicObject and returning it. createNewData4Mob sets header defaults,
 * addRow4Mob sets defaults on new rows, propChanged sends each changed field to a handler that
 * resets or derives row values, and deleteRow removes rows. These share one rule: the header
 * "totalallamount" is the sum of the rows' "amountandtax". materialChanged, calAmount and
 * reCalHeadAmount each keep it by adjusting it with the difference for one row, never by summing
 * again. On an apply-quantity change, changeQty must run before calAmount, because calAmount
 * prices the row from "qty".
 */
package kd.scmc.pm.mservice.mobile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.helper.AppParameterHelper;
import kd.scmc.pm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.pm.business.helper.CurrencyHelper;
import kd.scmc.pm.business.helper.MaterialHelper;
import kd.scmc.pm.business.helper.PurApplyBillHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.RowTerminateStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.enums.UnitConvertDirEnum;
import kd.scmc.pm.utils.DateUtil;

public class PurApplyService implements IPmEntityService {

    private static final String FIELD = "field";
    private static final String ENTRY_ID = "entryId";
    private static final String UNIT_CONVERT_DIR = "unitconvertdir";
    private static final String CUR_AMTPRECISION = "amtprecision";
    private static final String BILL_FORM_ID = "billformid";
    private static final String IS_DEFAULT = "isdefault";
    private static final String STATUS = "status";
    private static final String DEFAULT = "1";
    private static final String BASE_CURRENCY_ID = "baseCurrencyID";

    private static final String BILLENTRY_MATERIAL = "billentry.material";
    private static final String BILLENTRY_APPLY_QTY = "billentry.applyqty";
    private static final String BILLENTRY_PRICE_TAX = "billentry.priceandtax";

    private static final String BILLENTRY_TAX_RATE = "billentry.taxrateid";

    // DB
    private static final String BD_BIZTYPE = "bd_biztype";
    private static final String BD_CURRENCY = "bd_currency";
    private static final String BOS_ORG = "bos_org";
    private static final String BOS_BILL_TYPE = "bos_billtype";
    private static final String BOS_USER = "bos_user";

    @Override
    public DynamicObject createNewData4Mob(final DynamicObject bill) {
        // queryDefaultBillType may return null; the null is still stored, and the business type
        // lookup below is then skipped.
        final DynamicObject billType = this.queryDefaultBillType(bill);
        bill.set("billtype", billType);
        if (billType != null) {
            final BillEntityType entityType = (BillEntityType) bill.getDataEntityType();
            if (entityType != null) {
                // The default business type comes from this entity's name and the chosen bill
                // type, read through the "pm_billtypeparameter" form; when none is found,
                // "biztype" is left as it was.
                final Long bizTypeId =
                        BizTypeHelper.getDefaultBizType(entityType.getName(), (Long) billType.getPkValue(),
                                "pm_billtypeparameter");
                if (bizTypeId != null) {
                    final DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, BD_BIZTYPE);

                    bill.set("biztype", bizType);
                }
            }
        }
        bill.set("biztime", DateUtil.getDate(new Date()));
        // The current user becomes both business user and creator, and "dept" is that user's main
        // org, the same lookup changeBizUser does when the user is edited later.
        final long userId = UserServiceHelper.getCurrentUserId();
        final DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, BOS_USER);
        bill.set("bizuser", user);
        bill.set("creator", user);
        final Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        final DynamicObject deptOrg = BusinessDataServiceHelper.loadSingleFromCache(deptId, BOS_ORG);
        bill.set("dept", deptOrg);
        // The base currency is filled only if the caller has already put an org on the bill; with
        // no org, or no "baseCurrencyID" in the org's currency map, "currency" stays unset and
        // calAmount later falls back to a precision of 10.
        final DynamicObject org = (DynamicObject) bill.getDynamicObject("org");
        if (org != null) {
            final Long orgId = (Long) org.getPkValue();
            final Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (currencyAndExRateMap != null) {
                final Long baseCurrencyId = currencyAndExRateMap.get("baseCurrencyID");
                if (baseCurrencyId != null) {
                    final DynamicObject currency =
                            BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, BD_CURRENCY);
                    bill.set("currency", currency);
                }
            }
        }
        // Tax-inclusive pricing means calAmount takes "priceandtax" as the input and derives
        // "price".
        bill.set("istax", Boolean.valueOf(true));
        bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
        bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
        return bill;
    }

    @Override
    public DynamicObject propChanged(final DynamicObject bill, final List<Map<String, Object>> changedFields) {
        // Each map carries "field" and, for row fields, "entryId"; a map without "field" makes the
        // string switch throw NullPointerException, and unknown keys fall through with no effect.
        for (final Map<String, Object> changedField : changedFields) {
            final DynamicObjectCollection billEntry = (DynamicObjectCollection) bill.getDynamicObjectCollection("billentry");

            final Long entryId = (Long) changedField.get("entryId");
            final String fieldKey = (String) changedField.get("field");
            int i;
            DynamicObject entry;
            Long pkValue;
            switch (fieldKey) {
                case "bizuser":
                    this.changeBizUser(bill);
                    break;
                // A row is matched by primary key; an entryId that is null or 0 matches no row, so
                // the change is ignored.
                case "billentry.material":
                    for (i = 0; i < billEntry.size(); ++i) {
                        entry = (DynamicObject) billEntry.get(i);
                        pkValue = (Long) entry.getPkValue();
                        if (entryId != null && entryId.compareTo(0L) != 0 && entryId.compareTo(pkValue) == 0) {
                            this.materialChanged(bill, i);
                        }
                    }
                    break;
                // changeQty runs first so that "qty" holds the new apply quantity before calAmount
                // reads it.
                case "billentry.applyqty":
                    for (i = 0; i < billEntry.size(); ++i) {
                        entry = (DynamicObject) billEntry.get(i);
                        pkValue = (Long) entry.getPkValue();
                        if (entryId != null && entryId.compareTo(0L) != 0 && entryId.compareTo(pkValue) == 0) {
                            this.changeQty(entry);
                            this.calAmount(bill, entry, i);
                        }
                    }
                    break;
                // The new price with tax is priced against the row's current "qty"; the quantity
                // is not converted again.
                case "billentry.priceandtax":
                    for (i = 0; i < billEntry.size(); ++i) {
                        entry = (DynamicObject) billEntry.get(i);
                        pkValue = (Long) entry.getPkValue();
                        if (entryId != null && entryId.compareTo(0L) != 0 && entryId.compareTo(pkValue) == 0) {
                            this.calAmount(bill, entry, i);
                        }
                    }
                    break;
                // The rate is copied from the chosen tax rate record, or set to 0 when the field
                // was cleared, before amounts are recalculated.
                case "billentry.taxrateid":
                    for (i = 0; i < billEntry.size(); ++i) {
                        entry = (DynamicObject) billEntry.get(i);
                        pkValue = (Long) entry.getPkValue();
                        if (entryId != null && entryId.compareTo(0L) != 0 && entryId.compareTo(pkValue) == 0) {
                            final DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
                            if (taxRateId != null) {
                                entry.set("taxrate", taxRateId.get("taxrate"));
                            } else {
                                entry.set("taxrate", 0);
                            }
                            this.calAmount(bill, entry, i);
                        }
                    }
                    break;
            }
        }
        return bill;
    }

    @Override
    public DynamicObject addRow4Mob(final DynamicObject bill, final String entryKey, final List<Long> rowIds) {
        // Only "billentry" is handled; any other entry key returns the bill unchanged.
        if ("billentry".equals(entryKey)) {
            final DynamicObject org = (DynamicObject) bill.getDynamicObject("org");
            final DynamicObjectCollection billentry = (DynamicObjectCollection) bill.getDynamicObjectCollection(entryKey);
            // Rows with no key (null or 0) are skipped; every row whose key is in rowIds gets the
            // defaults below, and other rows are left alone.
            for (final DynamicObject entry : billentry) {
                final Long rowId = (Long) entry.getPkValue();
                if (rowId == null || rowId.compareTo(0L) == 0) {
                    continue;
                }
                for (final Long id : rowIds) {
                    if (rowId.compareTo(id) != 0) {
                        continue;
                    }
                    // The row's purchase org copies the header org, which may be null.
                    entry.set("entrypurog", org);

                    final DynamicObject bizType = (DynamicObject) bill.getDynamicObject("biztype");
                    DynamicObject lineType;
                    // A line type is set only when the bill has a business type; otherwise
                    // "linetype" keeps its value.
                    if (bizType != null) {
                        lineType = BizTypeHelper.getDefaultLineTypeObject((Long) bizType.getPkValue());
                        entry.set("linetype", lineType);
                    }
                    // The request org comes from the header org's default org relation; with no
                    // header org the id is 0 and "entryreqorg" is not touched.
                    final Long reqOrgId = (org == null) ? Long.valueOf(0L)
                            : this.getDefaultOrgRelation(null, "02", (Long) org.getPkValue(), "fromorg");
                    if (reqOrgId != 0L) {
                        final DynamicObject reqOrg = BusinessDataServiceHelper.loadSingleFromCache(reqOrgId, BOS_ORG);
                        entry.set("entryreqorg", reqOrg);
                    }
                    // The receiving org is found the same way with different view types and
                    // direction; an id of 0 leaves "entryrecorg" unset.
                    final Long recOrgId = (org == null) ? Long.valueOf(0L)
                            : this.getDefaultOrgRelation("02", "05", (Long) org.getPkValue(), "toorg");
                    if (recOrgId != 0L) {
                        final DynamicObject recOrg = BusinessDataServiceHelper.loadSingleFromCache(recOrgId, BOS_ORG);
                        entry.set("entryrecorg", recOrg);
                    }
                    // Request date and purchase date share one value, today's date as returned by
                    // DateUtil.getDate.
                    final Date date = DateUtil.getDate(new Date());
                    entry.set("reqdate", date);
                    entry.set("purdate", date);
                    // New rows start neither row-closed nor row-terminated.
                    entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
                    entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
                }
            }
        }
        return bill;
    }

    @Override
    public DynamicObject deleteRow(final DynamicObject bill, final String entity, final List<Long> rowIds) {
        final DynamicObjectCollection entryColl = (DynamicObjectCollection) bill.getDynamicObjectCollection(entity);
        for (int i = 0; i < entryColl.size(); ++i) {
            final DynamicObject entry = (DynamicObject) entryColl.get(i);
            final Long pkValue = (Long) entry.getPkValue();
            if (pkValue != null && pkValue.compareTo(0L) != 0) {
                for (final Long row : rowIds) {
                    if (row != null && row.compareTo(pkValue) == 0) {
                        // reCalHeadAmount reads index i of "billentry", so it must run before
                        // remove while i still points at this row; for example, with a total of
                        // 300 and a row "amountandtax" of 100, the total becomes 200.
                        this.reCalHeadAmount(bill, i);
                        entryColl.remove(i);
                        // the following entry has moved into index i
                        --i;
                        // The row is gone, so the other ids are not checked against it; with rows
                        // A, B, C and ids A and B, A goes at i=0, i returns to 0, B goes, and C
                        // ends at index 0.
                        break;
                    }
                }
            }
        }
        return bill;
    }

    /**
     * Clears every value that depends on the material, takes the row's old "amountandtax" out of
     * the header total, then refills the row from the new material; a cleared material leaves the
     * row blank and zeroed.
     */
    private void materialChanged(final DynamicObject bill, final int index) {
        final DynamicObjectCollection billentry = (DynamicObjectCollection) bill.getDynamicObjectCollection("billentry");
        final DynamicObject entry = (DynamicObject) billentry.get(index);
        final DynamicObject material = (DynamicObject) entry.getDynamicObject("material");
        entry.set("materialname", null);
        entry.set("materialmasterid", null);
        entry.set("materialversion", null);
        entry.set("auxpty", null);
        entry.set("unit", null);
        entry.set("auxunit", null);
        entry.set("baseunit", null);
        entry.set("applyqty", BigDecimal.ZERO);

        entry.set("price", BigDecimal.ZERO);
        entry.set("priceandtax", BigDecimal.ZERO);

        entry.set("taxrateid", null);
        entry.set("taxrate", BigDecimal.ZERO);
        entry.set("amount", BigDecimal.ZERO);
        entry.set("taxamount", BigDecimal.ZERO);
        entry.set("qty", BigDecimal.ZERO);
        entry.set("auxqty", BigDecimal.ZERO);
        entry.set("baseqty", BigDecimal.ZERO);
        entry.set("entryoperator", null);
        entry.set("entryoperatorgroup", null);
        // Example: a total of 500 and an old row amount of 120 give 380, and the row's
        // "amountandtax" is now 0.
        final BigDecimal oldAmountAndTax = entry.getBigDecimal("amountandtax");
        entry.set("amountandtax", BigDecimal.ZERO);
        BigDecimal totalAllAmount = bill.getBigDecimal("totalallamount");
        if (oldAmountAndTax != null) {
            totalAllAmount = totalAllAmount.subtract(oldAmountAndTax);
        }
        bill.set("totalallamount", totalAllAmount);
        if (material != null) {
            // The name, auxiliary unit and base unit come from the material master; each is
            // written only when present, otherwise it stays null from the reset above.
            final DynamicObject master = (DynamicObject) material.getDynamicObject("masterid");
            if (master != null) {
                entry.set("materialmasterid", master);
                entry.set("materialname",
                        (master.getLocaleString("name") != null) ? master.getLocaleString("name").toString() : null);
                if (master.getDynamicObject("auxptyunit") != null) {
                    entry.set("auxunit", master.getDynamicObject("auxptyunit"));
                }
                if (master.getDynamicObject("baseunit") != null) {
                    entry.set("baseunit", master.getDynamicObject("baseunit"));
                }
            }
            if (material.getDynamicObject("purchaseunit") != null) {
                entry.set("unit", material.getDynamicObject("purchaseunit"));
            }

            // "supplier" is not cleared above, so the row's current supplier takes part in picking
            // the default tax rate.
            final DynamicObject supplier = (DynamicObject) entry.getDynamicObject("supplier");
            final DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(supplier, material);
            if (defaultTaxRate != null) {
                entry.set("taxrateid", defaultTaxRate);
                entry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
            }

            final DynamicObject org = (DynamicObject) bill.getDynamicObject("org");
            if (master != null && org != null) {
                final Long orgPkValue = (Long) org.getPkValue();
                final Long masterId = (Long) master.getPkValue();
                // The org's "purapplyfitoperator" parameter turns on operator matching only when
                // it is a Boolean true; a null or any other type counts as false.
                final Object isUpApplyObj = AppParameterHelper.getPmAppParameter(orgPkValue, "purapplyfitoperator");
                final String entityName = bill.getDataEntityType().getName();
                final boolean isUpApply =
                        Boolean.TRUE.equals(Boolean.valueOf(isUpApplyObj instanceof Boolean && (boolean) isUpApplyObj));
                // Not applied when the bill's entity is "pm_purplanbill".
                if (isUpApply && !entityName.equals("pm_purplanbill")) {
                    final Set<Long> materialIdSet = new HashSet<Long>();
                    materialIdSet.add(masterId);
                    // The lookup is keyed by material master id and gives "operator" and
                    // "operatorgroup" for that master; when nothing is found, both fields stay
                    // null from the reset.
                    final Map<Long, Map<String, Object>> operatorMap =
                            PurApplyBillHelper.getMaterialFitOperatorNew(orgPkValue, materialIdSet);
                    if (operatorMap != null && operatorMap.size() > 0) {
                        final Map<String, Object> materFitOpeInfo = operatorMap.get(masterId);
                        if (materFitOpeInfo != null) {
                            entry.set("entryoperator", materFitOpeInfo.get("operator"));
                            entry.set("entryoperatorgroup", materFitOpeInfo.get("operatorgroup"));
                        }
                    }
                }

            }
        }
    }

    /**
     * Sets "dept" to the business user's main org, or to null when the user was cleared or has no
     * key.
     */
    private void changeBizUser(final DynamicObject bill) {
        DynamicObject dept = null;
        final DynamicObject bizUser = (DynamicObject) bill.getDynamicObject("bizuser");
        if (bizUser != null) {
            final Long userId = (Long) bizUser.getPkValue();
            if (userId != null) {
                final Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                dept = BusinessDataServiceHelper.loadSingleFromCache(deptId, BOS_ORG);
            }
        }
        bill.set("dept", dept);
    }

    /**
     * Copies "applyqty" into "qty", converts it into the base unit, and converts that into the
     * auxiliary unit when the material allows it. If material or unit is missing, it returns
     * before touching anything, so "qty" keeps its old value.
     */
    private void changeQty(final DynamicObject entry) {
        final BigDecimal applyQty = entry.getBigDecimal("applyqty");
        final DynamicObject material = (DynamicObject) entry.getDynamicObject("material");
        final DynamicObject unit = (DynamicObject) entry.getDynamicObject("unit");
        if (material == null || unit == null) {
            return;
        }
        final DynamicObject materialMaster = (DynamicObject) material.getDynamicObject("masterid");
        DynamicObject baseUnit = (DynamicObject) entry.getDynamicObject("baseunit");
        final DynamicObject auxUnit = (DynamicObject) entry.getDynamicObject("auxunit");
        entry.set("qty", applyQty);

        // A row with no base unit takes the master's, which is also written back to the row.
        if (baseUnit == null && materialMaster != null) {
            baseUnit = (DynamicObject) materialMaster.getDynamicObject("baseunit");
            if (baseUnit != null) {
                entry.set("baseunit", baseUnit);
            }

        }
        if (baseUnit != null && materialMaster != null) {
            final Long materialMasterId = (Long) materialMaster.getPkValue();
            final BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, unit, applyQty, baseUnit);
            entry.set("baseqty", baseQty);
            if (auxUnit != null) {
                final String unitConvertDir = materialMaster.getString("unitconvertdir");
                // Auxiliary quantity is derived from the base quantity only for the two conversion
                // directions tested; for any other direction "auxqty" keeps its value.
                if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    final BigDecimal auxQty =
                            BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, baseUnit, baseQty, auxUnit);
                    entry.set("auxqty", auxQty);
                }
            }
        }
    }

    /**
     * Every caller passes entry = billentry.get(i), so reading from entry and writing to row touch
     * the same object.
     */
    private void calAmount(final DynamicObject bill, final DynamicObject entry, final int i) {
        final DynamicObjectCollection billEntry = (DynamicObjectCollection) bill.getDynamicObjectCollection("billentry");
        final DynamicObject row = (DynamicObject) billEntry.get(i);
        final boolean isTax = bill.getBoolean("istax");
        final DynamicObject currency = (DynamicObject) bill.getDynamicObject("currency");
        // Amounts are rounded to the currency's "amtprecision", or to 10 places when the bill has
        // no currency.
        final int currencyAmtPrecision = (currency == null) ? 10 : currency.getInt("amtprecision");
        final BigDecimal qty = entry.getBigDecimal("qty");
        final BigDecimal price = entry.getBigDecimal("price");
        final BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        final BigDecimal taxRate = entry.getBigDecimal("taxrate");
        final AmountInfo amountInfo = new AmountInfo();
        amountInfo.setTax(isTax);
        amountInfo.setQty(qty);
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setTaxRate(taxRate);
        amountInfo.setSettleAmtPrecision(currencyAmtPrecision);
        // AmountHelper.getAmount writes its results back into amountInfo, where they are read
        // below.
        AmountHelper.getAmount(amountInfo);
        // Only the price not given as input is replaced: a tax-inclusive bill derives "price", and
        // other bills derive "priceandtax".
        if (isTax) {
            row.set("price", amountInfo.getPrice());
        } else {
            row.set("priceandtax", amountInfo.getPriceAndTax());
        }
        final BigDecimal oldAmountAndTax = entry.getBigDecimal("amountandtax");
        final BigDecimal amountAndTax = amountInfo.getAmountAndTax();
        row.set("amount", amountInfo.getAmount());
        row.set("taxamount", amountInfo.getTaxAmount());
        row.set("amountandtax", amountAndTax);
        BigDecimal totalAllAmount = (BigDecimal) bill.get("totalallamount");
        // The header total changes by the row's difference: a total of 500, an old row amount of
        // 120 and a new one of 150 give 530.
        totalAllAmount = totalAllAmount.subtract(oldAmountAndTax).add(amountAndTax);
        bill.set("totalallamount", totalAllAmount);
    }

    /**
     * Takes row i's "amountandtax" out of the header total, passing both values through
     * BigDecimalUtil.getNotNull first.
     */
    private void reCalHeadAmount(final DynamicObject bill, final int i) {
        final DynamicObjectCollection billentry = (DynamicObjectCollection) bill.getDynamicObjectCollection("billentry");
        final DynamicObject entry = (DynamicObject) billentry.get(i);

        BigDecimal totalAllAmount = BigDecimalUtil.getNotNull(bill.getBigDecimal("totalallamount"));
        BigDecimal amountAndTax = BigDecimalUtil.getNotNull(entry.getBigDecimal("amountandtax"));
        totalAllAmount = totalAllAmount.subtract(amountAndTax);

        bill.set("totalallamount", totalAllAmount);
    }

    /**
     * Finds the bill type for this form that is marked default ("isdefault" = "1") and has audit
     * status; the result can be null, which createNewData4Mob allows.
     */
    private DynamicObject queryDefaultBillType(final DynamicObject bill) {
        final QFilter qFilter = new QFilter("billformid", "=", bill.getDataEntityType().getName());
        qFilter.and(new QFilter("isdefault", "=", "1"));
        qFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", qFilter.toArray());
    }

    /**
     * Wraps the org id, the from and to view types and the direction in an OrgRelationParam and
     * returns the org id that OrgUnitServiceHelper gives back.
     */
    private Long getDefaultOrgRelation(final String fromOrgType, final String toOrgType, final Long orgId,
            final String oRParam) {
        final OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromOrgType);
        param.setToViewType(toOrgType);
        param.setDirectViewType(oRParam);
        final Long orgIdFromRelation = OrgUnitServiceHelper.getDefaultOrgRelation(param);
        return orgIdFromRelation;
    }
}
