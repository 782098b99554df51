/*
 * For each group of purchase order entry rows, finds the latest business time of the audited
 * inbound bills linked to those entries and appends it to every row as biztime. The rows are first
 * copied into an in-memory DataSet. Their entryid values drive the inbound bill query, and two
 * left joins bring the maximum back per entry. Output rows keep the source columns in order
 * followed by biztime, matching getResultRowMeta.
 */
package kd.scmc.pm.report.receiverate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * @Description 求实际收货日期
 */
public class ReceiveMaxTimeFunction extends GroupReduceFunction {


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        Algo algo = Algo.create("getMaxReceiveTime");
        RowMeta rowMeta = getSourceRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        int length = fieldNames.length;
        List<Object[]> list = new ArrayList<>();
        // 用于收集关联的id
        int entryIdIndex = rowMeta.getFieldIndex("entryid");
        Set<Object> entryIds = new HashSet<>();
        // 按原列顺序生成新的 DataSet， 便于后续与其他表 join
        while (iterator.hasNext()) {
            final Object[] obj = new Object[length];
            RowX rowX = iterator.next();
            for (int i = 0; i < length; i++) {
                obj[i] = rowX.get(i);
                // 收集待关联的相关id
                if (entryIdIndex == i) {
                    // Duplicate entry ids collapse in the set, so the IN filter lists each id
                    // once.
                    entryIds.add(obj[i]);
                }
            }
            list.add(obj);
        }
        DataSet orderDataSet = algo.createDataSet(list.iterator(), rowMeta);
        DataSet salOutDataSet = null;
        DataSet finish1 = null;
        DataSet maxBizTimeDataSet = null;
        DataSet finish = null;
        try {

        // ########## 获取 要参与计算的数据集
        // 限定单据状态 为 审核，限定 业务类型
        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter bizType = new QFilter("biztype.number", "in", new String[] {"110", "130"});
        // Reads only inbound bills with status C and business type 110 or 130 whose entry points
        // at one of this group's order entries. One query runs per group.
        salOutDataSet = QueryServiceHelper.queryDataSet("queryReceiveMaxBizTime", "im_purinbill",
                "biztime,billentry.mainbillentryid as srcbillentryid",
                new QFilter[] {new QFilter("billentry.mainbillentryid", "in", entryIds), billStatus, bizType}, null);

        // The copy leaves orderDataSet available for the second join below. The selected supplier
        // and org columns must exist in the source rows.
        finish1 = orderDataSet.copy().join(salOutDataSet, JoinType.LEFT).on("entryid", "srcbillentryid")
                .select(new String[] {"biztime", "entryid", "srcbillentryid", "suppliernumber","suppliername","org"}).finish();

        // Several inbound entries for one order entry collapse to their latest biztime.
        maxBizTimeDataSet = finish1.groupBy(new String[] {"srcbillentryid"}).max("biztime").finish();

        // The left join keeps order entries with no matching inbound bill, and their biztime comes
        // back null.
        finish = orderDataSet.join(maxBizTimeDataSet, JoinType.LEFT).on("entryid", "srcbillentryid")
                .select(fieldNames, new String[] {"biztime"}).finish();

        while (finish.hasNext()){
            Row row = finish.next();
            RowX rowX = new RowX(length + 1);
            for (int i = 0; i < length; i ++){
                String name = fieldNames[i];
                Object obj = row.get(name);
                rowX.set(i, obj);
            }
            // Index length is the extra column that getResultRowMeta declares last.
            rowX.set(length, row.getDate("biztime"));
            collector.collect(rowX);
        }
        } finally {
            close(finish, maxBizTimeDataSet, finish1, salOutDataSet, orderDataSet);
            algo.close();
        }

    }

    private static void close(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        // 创建一个比源数据表结构多一个字段的新数据表，新增 biztime
        Field[] newFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        newFields[fields.length] = new Field("biztime", DataType.DateType);
        RowMeta rowMeta = new RowMeta(newFields);
        return rowMeta;
    }
}
