/*
 * Builds the purchase historical price report. It queries purchase order entries that match the
 * report filter and computes two unit prices for each entry. From those it derives each material's
 * highest, lowest and weighted average price, then labels each entry by where its own price falls
 * among them. The labelled rows are built into an in-memory dataset, joined back onto the raw
 * query by material, entry id and bill id, then filtered and sorted. query is the entry point.
 * createDataSet, createRow and getRowMeta share one six-column layout that must stay in step.
 */
package kd.scmc.pmp.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pmp.report.helper.PurHistoricalPriceRptHelper;
import kd.scmc.pmp.report.pojo.PurHistoricalPriceInfo;

public class PurHistoricalPriceRptQuery extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // These three fixed conditions are appended after the user's filter conditions, so every
        // query keeps only billstatus "C", a nonzero tax-inclusive entry price and a changestatus
        // other than "B".
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter priceAndTax = new QFilter("billentry.priceandtax", "!=", BigDecimal.ZERO);
        QFilter changeStatus = new QFilter("changestatus", "!=", "B");
        FilterInfo filter = reportQueryParam.getFilter();
        // getFilters calls getPkValue on orgfield with no null check, so the filter must carry an
        // organisation. It also adds the date range and any chosen materials, departments,
        // operator groups, operators, business types and suppliers.
        List<QFilter> allFilters = PurHistoricalPriceRptHelper.getFilters(filter);
        allFilters.add(billStatus);
        allFilters.add(priceAndTax);
        allFilters.add(changeStatus);
        // With virtualfield unset, virtual bills are excluded; with it set, no isvirtualbill
        // condition is added, so both kinds are returned.
        boolean isvirtual = filter.getBoolean("virtualfield");
        if (!isvirtual){
            allFilters.add(new QFilter("isvirtualbill", "=", false));
        }

        //获取需要查询的字段
        String selectField = PurHistoricalPriceRptHelper.getSelectField();

        // Each row is one purchase order entry. The final result is re-sorted at the end, so this
        // order only affects the intermediate steps.
        DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill", selectField,
                allFilters.toArray(new QFilter[allFilters.size()]), "billentry.material desc, biztime desc");

        // Zero base quantities and zero amounts are removed first, so the curamountandtax/baseqty
        // division below always has a nonzero divisor.
        price = price.where("baseqty != 0");
        price = price.where("curamountandtax != 0");

        //计算历史价
        DataSet hisPrice = price.copy().select(new String[]{"amountandtax/qty as historyprice",
                "curamountandtax/baseqty as curhistoryprice","material", "entryid", "auxpty","id",
                "curamountandtax","baseqty","currency","settlecurrency"});
        // historyprice is amountandtax over qty and curhistoryprice is curamountandtax over
        // baseqty; for example 1000 over 40 gives 25. copy() is used here and for each statistic
        // below, leaving price available for the final join.
        hisPrice = hisPrice.where("curhistoryprice != 0");

        //最高价
        DataSet recordHighPrice = hisPrice.copy().groupBy(new String[]{"material"}).max("curhistoryprice").finish();
        // Each material's highest unit price, renamed recordhighprice so the joins below can tell
        // the statistics apart.
        recordHighPrice = recordHighPrice.select(new String[]{"material","curhistoryprice as recordhighprice"});
        //最低价
        DataSet  recordLowPrice= hisPrice.copy().groupBy(new String[]{"material"}).min("curhistoryprice").finish();
        recordLowPrice = recordLowPrice.select(new String[]{"material","curhistoryprice as recordlowprice"});
        //平均价
        DataSet recordAvgPrice = hisPrice.copy().groupBy(new String[]{"material"}).sum("curamountandtax").sum("baseqty").finish();
        // The average is weighted by quantity, not a mean of unit prices. For example, 100 units
        // at 10 and 300 units at 20 give (1000+6000)/400 = 17.5.
        recordAvgPrice = recordAvgPrice.select(new String[]{"material","curamountandtax/baseqty as recordavgprice"});

        // Each left join attaches one per-material statistic to every hisPrice row. Every
        // statistic is grouped from hisPrice itself, so each material finds its match.
        DataSet  dataSet = hisPrice.join(recordHighPrice, JoinType.LEFT).on("material",
                "material")
                .select(new String[]{"material", "entryid", "id","historyprice","curhistoryprice",
                                "currency","settlecurrency","auxpty","curamountandtax","baseqty",},
                        new String[]{"recordhighprice"}).finish();
        dataSet =  dataSet.join(recordLowPrice, JoinType.LEFT).on("material",
                "material").
                select(new String[]{"material","entryid", "id","historyprice","curhistoryprice",
                                "currency","settlecurrency","auxpty","curamountandtax","baseqty","recordhighprice",},
                        new String[]{"recordlowprice"}).finish();

        DataSet allSet =  dataSet.join(recordAvgPrice, JoinType.LEFT).on("material",
                "material").
                select(new String[]{"material","entryid", "id","historyprice","curhistoryprice",
                                "currency","settlecurrency","auxpty","curamountandtax","baseqty","recordhighprice",
                                "recordlowprice"},
                        new String[]{"recordavgprice"}).finish();

        allSet = allSet.where("curhistoryprice != 0");

        //历史价与物料价格对比
        List<PurHistoricalPriceInfo> infos = new ArrayList<>(16);
        // Currencies are loaded once, with an always-true filter, so each row's price precision is
        // a map lookup instead of a query inside the loop.
        Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency",
                "id, priceprecision, amtprecision", new QFilter[]{QFilter.of("1=1",new Object[0])});
        for (Row row:allSet) {
            PurHistoricalPriceInfo priceInfo = new PurHistoricalPriceInfo();
            priceInfo.setMaterial(row.getLong("material"));
            priceInfo.setEntryId(row.getLong("entryid"));
            priceInfo.setId(row.getLong("id"));

            Long currencyID = row.getLong("currency");
            Long settleCurrencyID = row.getLong("settlecurrency");
            // Precision falls back to 2 decimals when the map or the currency record is missing.
            int pricePrecision = 2;
            int priceSettlePrecision = 2;
            //价格精度
            if (currencyMap != null) {
                DynamicObject currency = currencyMap.get(currencyID);
                if (currency != null) {
                    pricePrecision = currency.getInt("priceprecision");
                }
                DynamicObject settleCurrency = currencyMap.get(settleCurrencyID);
                if (settleCurrency != null) {
                    priceSettlePrecision = settleCurrency.getInt("priceprecision");
                }
            }
            // Values are rounded before they are compared below, so prices that differ only beyond
            // the currency's price precision count as equal.
            BigDecimal curHistoryprice = row.getBigDecimal("curhistoryprice").setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal recordhighprice = row.getBigDecimal("recordhighprice").setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal recordlowprice = row.getBigDecimal("recordlowprice").setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal recordavgprice = row.getBigDecimal("recordavgprice").setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal historyprice = row.getBigDecimal("historyprice").setScale(priceSettlePrecision, BigDecimal.ROUND_HALF_UP);
            // Order matters: equal to the average gives C, then at or above the high gives A, at
            // or below the low gives B, and otherwise above or below the average gives D or E.
            // With high 20, low 10 and average 17.5: 20 gives A, 10 gives B, 18 gives D, 12 gives
            // E and 17.5 gives C. A material whose prices are all equal gets C throughout.
            if (curHistoryprice.compareTo(recordavgprice)==0){
                priceInfo.setCompare("C");
            } else if(curHistoryprice.compareTo(recordhighprice) >= 0){
                priceInfo.setCompare("A");
            }else if (curHistoryprice.compareTo(recordlowprice) <= 0){
                priceInfo.setCompare("B");
            }else if (curHistoryprice.compareTo(recordavgprice) > 0) {
                priceInfo.setCompare("D");
            }else {
                priceInfo.setCompare("E");
            }
            priceInfo.setHistoryPrice(historyprice);
            priceInfo.setCurHistoryPrice(curHistoryprice);
            infos.add(priceInfo);
        }

        DataSet buildSet = createDataSet(infos);

        // The left join keeps every queried entry and adds compare and both prices where material,
        // entryid and id all match.
        DataSet finish = price.join(buildSet,JoinType.LEFT).on("material",
                "material").on("entryid","entryid").on("id","id")
                .select(new String[]{"material", "modelnum","auxpty", "org","supplier","dept","operatorgroup","operator",
                        "biztime","billno","rowseq","currency","exchangerate","settlecurrency","unit",
                        "qty","priceandtax","discounttype","discountrate"},
                new String[]{"compare", "historyprice","curhistoryprice"}).finish();
        // historyprice here is the value rounded to the settlement currency's precision, so a
        // price that rounds to zero is dropped.
        return finish.where("historyprice != 0").orderBy(new String[]{"material desc", "biztime desc", "billno desc", "rowseq asc"});
    }
    /**
     * Turns the computed entries into a DataSet with the getRowMeta columns. A null or empty list
     * appends no rows and gives an empty dataset.
     */
    private DataSet createDataSet(List<PurHistoricalPriceInfo> list) {
        List<Object[]> rows = createRow(list);
        Algo algo = Algo.create(this.getClass().getName() + ".query");
        DataSetBuilder builder = algo.createDataSetBuilder(this.getRowMeta());
        if (rows != null && rows.size() > 0) {
            for (Object[] values : rows) {
                builder.append(values);
            }
        }
        return builder.build();
    }

    private List<Object[]> createRow(List<PurHistoricalPriceInfo> list) {
        if (list == null) {
            return null;
        } else {
            List<Object[]> rows = new ArrayList<>(16);

            for (int i = 0; i < list.size(); ++i) {
                PurHistoricalPriceInfo info = list.get(i);
                // Array positions must follow getRowMetaField's order: material, entryid, id,
                // compare, historyprice, curhistoryprice.
                Object[] row = new Object[6];
                row[0] = info.getMaterial();
                row[1] = info.getEntryId();
                row[2] = info.getId();
                row[3] = info.getCompare();
                row[4] = info.getHistoryPrice();
                row[5] = info.getCurHistoryPrice();
                rows.add(row);
            }

            return rows;
        }
    }

    private RowMeta getRowMeta() {
        List<Field> fields = this.getRowMetaField();
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * These names are the join keys and selected columns in query, so renaming one here means
     * changing it there too.
     */
    private List<Field> getRowMetaField() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("entryid", DataType.LongType));
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("compare", DataType.StringType));
        fields.add(new Field("historyprice", DataType.BigDecimalType));
        fields.add(new Field("curhistoryprice", DataType.BigDecimalType));
        return fields;
    }
}
