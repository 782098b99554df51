/*
 * Adds invoiced and settled amounts from approved finance payable bills to the purchase order
 * report rows, one reduce call per group of rows. Each group is buffered into arrays, with null
 * decimal cells turned into zero. At the same time the code collects the supplier, settlement org,
 * order and order entry ids. These ids, plus the earliest audit date of the orders, filter the
 * ap_finapbill query. Its amounts are summed per order entry and left-joined back onto the
 * buffered rows. The input layout in rowMeta is also the output layout.
 */
package kd.scmc.pm.report.purorderquery;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单查询 关联财务应付单功能
 */
public class JoinFinApBillFunction extends GroupReduceFunction {
    /**
     * Layout of the incoming rows; returned unchanged by getResultRowMeta, so every output row
     * must follow it.
     */
    private RowMeta rowMeta;
    private Map<Integer, Field> indexMap;
    private Map<String, Integer> fieldMap;
    private String[] orderShowCols;
    /**
     * Fills indexMap (column position to Field), which reduce uses to read and rebuild rows by
     * position; putIfAbsent keeps the first field seen at each position or name.
     */
    public JoinFinApBillFunction(RowMeta rowMeta, String[] orderShowCols) {
        this.rowMeta = rowMeta;
        this.orderShowCols = orderShowCols;
        Field[] fields = rowMeta.getFields();
        if (indexMap == null) {
            indexMap = new HashMap<>(fields.length);
        }
        if(fieldMap == null) {
            fieldMap = new HashMap<>(fields.length);
        }
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            indexMap.putIfAbsent(i, field);
            fieldMap.putIfAbsent(field.getName(), i);
        }
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Distinct non-zero ids gathered from the whole group; they become the "in" conditions of
        // the payable query.
        Set<Long> asstactIds = new HashSet<>();
        Set<Long> settleorgIds = new HashSet<>();
        Set<Long> billIds = new HashSet<>();
        Set<Long> entryIds = new HashSet<>();
        // Stays at the current time when no order id is found or every audit date is null, so the
        // bizdate filter then starts from today.
        Date auditdateMin = new Date(System.currentTimeMillis());
        Iterator<RowX> iterator = iterable.iterator();
        int size = indexMap.size();
        List<Object[]> list = new ArrayList<>();
        while (iterator.hasNext()) {
            // Each row is copied into a fresh array because the iterable can only be walked once;
            // the arrays feed both srcData and the no-match branch.
            Object[] objs = new Object[size];
            RowX rowX = iterator.next();
            for (int i = 0; i < size; i++) {
                Object value = rowX.get(i);
                Field field = indexMap.get(i);
                if (value == null && field.getDataType() instanceof BigDecimalType) {
                    objs[i] = BigDecimal.ZERO;
                } else {
                    objs[i] = value;
                }
                // These four columns are cast to Long, so they must hold Long values or this
                // throws ClassCastException.
                if (value != null && "invoicesupplier".equals(field.getName())
                && ((Long) value).longValue() != 0L){
                    asstactIds.add((Long) value);
                }
                if(value != null && "entrysettleorg".equals(field.getName())
                && ((Long) value).longValue() != 0L) {
                    settleorgIds.add((Long) value);
                }
                if (value != null && "id".equals(field.getName())
                && ((Long) value).longValue() != 0L) {
                    billIds.add((Long) value);
                }
                if (value != null && "billentryid".equals(field.getName())
                && ((Long) value).longValue() != 0L) {
                    entryIds.add((Long) value);
                }
            }
            list.add(objs);
        }

        // 取订单中最早的审核日期
        if (billIds.size() > 0) {
            // Sorted by auditdate ascending, so the first non-null date read is the earliest one
            // in the group.
            DataSet podate = QueryServiceHelper.queryDataSet("queryPurOrder",
                    "pm_purorderbill",
                    "id,auditdate",
                    new QFilter[]{new QFilter("id", "in", billIds)},
                    "auditdate asc");
            Iterator<Row> podateIterator = podate.iterator();
            while (podateIterator.hasNext()) {
                Row row = podateIterator.next();
                if(row.getDate("auditdate") != null) {
                    auditdateMin = row.getDate("auditdate");
                    break;
                }
            }
            podate.close();
        }
        // Rebuilds a DataSet from the buffered arrays with the original layout so it can be joined
        // with the payable sums.
        Algo algo = Algo.create("queryFinApData");
        DataSet srcData = algo.createDataSet(list.iterator(), rowMeta);
        QFilter idsftr = new QFilter("detailentry.corebillid", "in", billIds);
        QFilter entryIdsftr = new QFilter("detailentry.corebillentryid", "in", entryIds);
        QFilter statusftr = new QFilter("billstatus", "=", 'C');
        QFilter settleorgftr = new QFilter("org", "in", settleorgIds);
        QFilter asstactftr = new QFilter("asstact", "in",asstactIds);
        QFilter iswrittenoff = new QFilter("iswrittenoff", "=",'0');
        QFilter hadwrittenoff = new QFilter("hadwrittenoff", "=", '0');
        QFilter ispremium = new QFilter("ispremium", "=", '0');
        QFilter expensebillidsftr = new QFilter("detailentry.e_expensebillids", "=", "");
        // getDate cuts the time part, so payables dated any time on the earliest audit day still
        // match.
        QFilter auditdate = new QFilter("bizdate",">=",getDate(auditdateMin));
        // All conditions are joined with and, so a payable line must match every id set as well as
        // the status and write-off flags.
        QFilter finApQfilter = settleorgftr
                .and(auditdate)
                .and(asstactftr)
                .and(statusftr)
                .and(iswrittenoff)
                .and(hadwrittenoff)
                .and(ispremium)
                .and(idsftr)
                .and(entryIdsftr)
                .and(expensebillidsftr);
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryFinAp",
                "ap_finapbill" ,
                "detailentry.corebillid as corebillid, " +
                        "detailentry.corebillentryid as corebillentryid, " +
                        "detailentry.e_invoicedamt as invoicedamt, " +
                        "detailentry.settledamt as settledamt",
                finApQfilter.toArray(),
                null);
        // If no payable line matches, the buffered rows are emitted as they are, with no
        // invoicedamt or settledamt filled in.
        if (finApDataSet.hasNext()) {
            // Sums per order and entry pair; for example, two payable lines for one entry with
            // invoiced 100 and 50 give one row with invoicedamt 150.
            DataSet finApDS = finApDataSet.groupBy(new String[]{"corebillid", "corebillentryid"})
                    .sum("invoicedamt")
                    .sum("settledamt")
                    .finish();
            // The left join keeps order rows that have no payable; their amounts arrive as null
            // and become zero below.
            DataSet finish = srcData.leftJoin(finApDS).on("billentryid", "corebillentryid")
                    .select(orderShowCols,
                            new String[]{"invoicedamt", "settledamt"}).finish();
            while (finish.hasNext()) {
                Row next = finish.next();
                Object[] objs = new Object[size];
                for (int i = 0; i < size; i++) {
                    Field field = indexMap.get(i);
                    // summarytype is always set to 0 in the joined output rows.
                    if ("summarytype".equals(field.getName())) {
                        objs[i] = 0;
                    } else {
                        // Values are read by column name, because the joined set's column order is
                        // not the order of rowMeta.
                        Object value = next.get(field.getName());
                        if (value == null && field.getDataType() instanceof BigDecimalType) {
                            objs[i] = BigDecimal.ZERO;
                        } else {
                            objs[i] = value;
                        }
                    }
                }
                collector.collect(new RowX(objs));
            }
            finish.close();
            finApDS.close();
        } else {
            for (Object[] objs : list) {
                collector.collect(new RowX(objs));
            }
        }
        // The payable set, the source set and the Algo context are closed on both branches.
        finApDataSet.close();
        srcData.close();
        algo.close();

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Drops the time of day by formatting as yyyy-MM-dd and parsing back in the default time zone,
     * so an instant at 15:30 becomes 00:00 of the same day; a parse failure is rethrown as
     * KDBizException.
     */
    private static Date getDate(Date date){
        DateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = dateFormate.format(date);
        Date targetDate = null;
        try{
            targetDate = dateFormate.parse(dateStr);
        }catch (ParseException e){
            throw new KDBizException(e.getMessage());
        }
        return targetDate;
    }
}
