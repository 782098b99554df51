// Stand-in for the host platform's algorithm context (kd.bos): makes data sets from rows in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.MemoryDataSet;

public class Algo {

	private final String name;

	private Algo(String name) {
		this.name = name;
	}

	public static Algo create(String name) {
		return new Algo(name);
	}

	public String getName() {
		return name;
	}

	/** Frees the context; its data sets live in memory, so nothing is held. */
	public void close() {
	}

	public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
		List<Object[]> copied = new ArrayList<>();
		rows.forEach(row -> copied.add(row.clone()));
		return new MemoryDataSet(rowMeta, copied);
	}

	public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
		List<Object[]> copied = new ArrayList<>();
		rows.forEachRemaining(row -> copied.add(row.clone()));
		return new MemoryDataSet(rowMeta, copied);
	}

	/** A builder that makes a data set of the rows appended to it. */
	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		List<Object[]> rows = new ArrayList<>();
		return new DataSetBuilder() {
			@Override
			public DataSetBuilder append(Object[] values) {
				rows.add(values.clone());
				return this;
			}

			@Override
			public DataSet build() {
				return new MemoryDataSet(rowMeta, rows);
			}
		};
	}
}
