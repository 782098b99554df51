// Stand-in for the host platform's database service (kd.bos): new long ids, from the same sequence as the store's.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {

	/** As many new ids as asked for, for the rows of the table. */
	public static long[] genLongIds(String tableName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = DataStore.newId();
		}
		return ids;
	}
}
