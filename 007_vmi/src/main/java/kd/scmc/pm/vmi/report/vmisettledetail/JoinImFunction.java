/*
 * Fills settlement rows with fields taken from purchase inbound bill (im_purinbill) entries, one
 * group at a time. reduce copies the group's rows into a local DataSet and collects their non-zero
 * purinbillentryid values. It then queries im_purinbill entries with those ids plus the configured
 * filter and left-joins on purinbillentryid = entryid_im. The joined rows are emitted in the
 * original row layout. The constructor builds a position-to-field map from the row meta, and both
 * copying passes in reduce use it.
 */
package kd.scmc.pm.vmi.report.vmisettledetail;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *Package kd.scmc.pm.vmi.report.vmisettledetail
 *<p>关联采购入库单数据，回填到结算记录行中</p>
 *
 * */
public class JoinImFunction extends GroupReduceFunction {
    private RowMeta rowMeta;
    /**
     * Position to Field for every column of the input row meta, used to read values by position
     * and to look up names and data types.
     */
    private Map<Integer,Field> indexMap;
    private  Map<String, Integer> fieldMap;

    /**
     * Extra im_purinbill filter that each reduce ANDs onto the entry id condition.
     */
    private QFilter im_QFilter;

    /**
     * Select list for the im_purinbill query; it has to produce an entryid_im column because the
     * join uses that name as its right-hand key.
     */
    private String imSelectCols;

    // 进行join填充的字段,对vmi单据进行填充
    private String[] imShowCols;

    // 被join填充的字段,接收vmi单据的填充
    private String[] contractShowCols;

    /**
     * The row meta passed in is both the input layout and the result layout, so emitted rows have
     * exactly the same columns as incoming ones.
     */
    public JoinImFunction(RowMeta rowMeta
            ,String selectCols
            ,QFilter qFilter
            ,String[] imShowCols
            ,String[] contractShowCols) {
        this.rowMeta = rowMeta;
        imSelectCols = selectCols;
        im_QFilter = qFilter;
        this.imShowCols = imShowCols;
        this.contractShowCols = contractShowCols;
        Field[] fields = rowMeta.getFields();
        if (indexMap == null) {
            indexMap = new HashMap<>(fields.length);
        }
        if (fieldMap == null) {
            fieldMap = new HashMap<>(fields.length);
        }
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            indexMap.putIfAbsent(i,field);
            fieldMap.putIfAbsent(field.getName(), i);
        }
    }
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        //  储存所有的单据体id
        Set<Long> entryIds = new HashSet<>();
        Iterator<RowX> iterator = iterable.iterator();

        int size = indexMap.size();
        List<Object[]> list = new ArrayList<>();
        while (iterator.hasNext()){
            Object[] objs = new Object[size];
            RowX rowX = iterator.next();
            for (int i = 0; i < size; i++) {
                Object value = rowX.get(i);
                Field field = indexMap.get(i);
                // Null values in decimal columns are stored as zero in the copy, so a row with no
                // settleqty carries 0 rather than null into the rest of the report.
                if (value == null && field.getDataType() instanceof BigDecimalType){
                    objs[i] = BigDecimal.ZERO;
                } else {
                    objs[i] = value;
                }
                // Only non-null, non-zero entry ids are collected for the lookup, and the set
                // removes duplicates; the cast requires this column to hold Long values.
                if (value != null && "purinbillentryid".equals(field.getName()) && ((Long) value) != 0){
                    entryIds.add((Long) value);
                }
            }
            list.add(objs);
        }
        //将迭代器中的数据写到新建的DataSet中
        Algo algo = Algo.create("queryOrderData");
        DataSet srcData = algo.createDataSet(list.iterator(),rowMeta);
        // 获取getQFilter中的过滤条件
        QFilter imQFilter = new QFilter("billentry.id", "in", entryIds).and(im_QFilter);

        // join 操作  左表数据为空时,关联不上数据
        DataSet orderDataSet = QueryServiceHelper.queryDataSet("queryOrder", "im_purinbill",
                imSelectCols, imQFilter.toArray(), null);
        // When the query finds no inbound entries, the copied rows are emitted as they are, with
        // decimal nulls already turned into zero.
        if (orderDataSet.hasNext()) {
            // A left join keeps every settlement row, including rows whose purinbillentryid
            // matches no inbound entry. contractShowCols are taken from the settlement side and
            // imShowCols from the inbound side.
            DataSet finish = srcData.leftJoin(orderDataSet).on("purinbillentryid", "entryid_im")
                    .select(contractShowCols, imShowCols).finish();
            while(finish.hasNext()){
                Row next = finish.next();
                //将右表字段回填到新建的对象中，对象放到集合中
                Object[] objs = new Object[size];
                // Values are read back by field name, so the output column order follows the
                // original row meta whatever order the select produced.
                for (int i = 0; i < size; i++) {
                    Field field = indexMap.get(i);
                    Object value = next.get(field.getName());
                    objs[i] = value;
                }
                // 收集起来
                collector.collect(new RowX(objs));
            }
            finish.close();
        } else {
            for (Object[] objs : list) {
                collector.collect(new RowX(objs));
            }
        }
        // Both DataSets are closed after all rows have been collected; the joined result is closed
        // separately inside its branch.
        orderDataSet.close();
        srcData.close();
    }
}
