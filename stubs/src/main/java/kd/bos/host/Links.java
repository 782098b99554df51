// Part of the host platform stand-in (kd.bos): the links between bill rows that a conversion made and the source rows
// they came from, as the host's conversion tracking keeps them. A pushed target row carries its source row (lk_stableid,
// lk_sbillid, lk_sid, set by Conversions); when its bill is saved, the store keeps one record of botp_link per such
// row (stableid, sbillid, sid, smaintableid: the source; ttableid, tbillid, tid, tmaintableid: the target), put back
// when it is saved again and dropped when it is deleted. A bill's header and each entry are tables with ids, handed
// out on first use. A link writes its target row's quantities back to its source row as the conversion's write-back
// in the app registry says, and takes them back when it is dropped:
//   convert.<source>.<target>.writeback=<source row field>:<target row field>,...   added to the source row
//   convert.<source>.<target>.writebackstatus=<status field>:<joined field>:<full field>   A none joined, B part, C all
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Links {

	public static final String ENTITY = "botp_link";

	private static final Map<String, TableDefine> BY_KEY = new ConcurrentHashMap<>();
	private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

	private Links() {
	}

	/** The table of the entity's header (the entity key is the entity's own) or of one of its entries. */
	public static TableDefine table(String entityNumber, String entityKey) {
		return BY_KEY.computeIfAbsent(entityNumber + "#" + entityKey, key -> {
			TableDefine table = new TableDefine(DataStore.newId(), entityNumber, entityKey);
			BY_ID.put(table.getTableId(), table);
			return table;
		});
	}

	public static TableDefine table(Long tableId) {
		return BY_ID.get(tableId);
	}

	/** Marks a target row as made from the row of the source bill's entry. */
	static void mark(DynamicObject targetRow, String source, String srcEntry, Object billId, Object entryId) {
		targetRow.set("lk_stableid", table(source, srcEntry).getTableId());
		targetRow.set("lk_sbillid", billId);
		targetRow.set("lk_sid", entryId);
	}

	/** The bill was stored: its links are those its rows carry now. */
	static void saved(DynamicObject bill) {
		String entity = bill.getDataEntityType().getName();
		if (ENTITY.equals(entity)) {
			return;
		}
		deleted(entity, bill.getPkValue());
		for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
			if (!(bill.get(property.getName()) instanceof DynamicObjectCollection)) {
				continue;
			}
			Long entryTable = null;
			for (DynamicObject row : bill.getDynamicObjectCollection(property.getName())) {
				if (row.getLong("lk_stableid") == 0L) {
					continue;
				}
				entryTable = entryTable == null ? table(entity, property.getName()).getTableId() : entryTable;
				TableDefine source = table(row.getLong("lk_stableid"));
				DynamicObject link = new DynamicObject(MetadataServiceHelper.getDataEntityType(ENTITY));
				link.set("stableid", source.getTableId());
				link.set("smaintableid", table(source.getEntityNumber(), source.getEntityNumber()).getTableId());
				link.set("sbillid", row.getLong("lk_sbillid"));
				link.set("sid", row.getLong("lk_sid"));
				link.set("ttableid", entryTable);
				link.set("tmaintableid", table(entity, entity).getTableId());
				link.set("tbillid", bill.getLong("id"));
				link.set("tid", row.getLong("id"));
				for (String pair : Registry.list(writeBackKey(link) + ".writeback")) {
					link.set(pair.split(":")[0].trim(), row.getBigDecimal(pair.split(":")[1].trim()));
				}
				DataStore.save(link);
				writeBack(link, BigDecimal.ONE);
			}
		}
	}

	/** The bill was deleted: so are the links of its rows to their sources. */
	static void deleted(String entity, Object pk) {
		if (ENTITY.equals(entity) || pk == null || !pk.toString().matches("\\d{1,18}")) {
			return;
		}
		TableDefine main = BY_KEY.get(entity + "#" + entity);
		if (main == null) {
			return;
		}
		long billId = Long.parseLong(pk.toString());
		for (DynamicObject link : DataStore.find(ENTITY,
				link -> link.getLong("tmaintableid") == main.getTableId() && link.getLong("tbillid") == billId)) {
			DataStore.delete(ENTITY, link.getPkValue());
			writeBack(link, BigDecimal.ONE.negate());
		}
	}

	/** The registry's key of the conversion that made the link: convert.<source>.<target>. */
	private static String writeBackKey(DynamicObject link) {
		return "convert." + table(link.getLong("smaintableid")).getEntityNumber() + "."
				+ table(link.getLong("tmaintableid")).getEntityNumber();
	}

	/** Adds the quantities the link carries to its source row (sign 1) or takes them back (-1), and sets its status. */
	private static void writeBack(DynamicObject link, BigDecimal sign) {
		String key = writeBackKey(link);
		List<String> pairs = Registry.list(key + ".writeback");
		TableDefine source = table(link.getLong("stableid"));
		DynamicObject bill = pairs.isEmpty() ? null : DataStore.find(source.getEntityNumber(), link.getLong("sbillid"));
		if (bill == null) {
			return;
		}
		String[] status = Registry.get(key + ".writebackstatus").split(":");
		for (DynamicObject row : bill.getDynamicObjectCollection(source.getEntityKey())) {
			if (row.getLong("id") == link.getLong("sid")) {
				for (String pair : pairs) {
					String field = pair.split(":")[0].trim();
					row.set(field, row.getBigDecimal(field).add(link.getBigDecimal(field).multiply(sign)));
				}
				BigDecimal joined = row.getBigDecimal(status[1]);
				row.set(status[0], joined.signum() <= 0 ? "A"
						: joined.compareTo(row.getBigDecimal(status[2])) < 0 ? "B" : "C");
			}
		}
		DataStore.save(bill);
	}

	/**
	 * The links from the bills' rows (of the table, or of any of the entity's tables when it is null); where the rows'
	 * ids are given, from those rows, whatever bills are named, as a row id names its row.
	 */
	public static List<BFRow> down(String entity, Long table, Collection<Long> billIds, Collection<Long> entryIds) {
		Long mainTable = table(entity, entity).getTableId();
		return rows(DataStore.find(ENTITY, link -> link.getLong("smaintableid") == mainTable
				&& (table == null || link.getLong("stableid") == table)
				&& (entryIds == null ? billIds.contains(link.getLong("sbillid")) : entryIds.contains(link.getLong("sid")))));
	}

	/** The links to the bills' rows from their sources. */
	public static List<BFRow> up(String entity, Collection<Long> billIds) {
		Long mainTable = table(entity, entity).getTableId();
		return rows(DataStore.find(ENTITY,
				link -> link.getLong("tmaintableid") == mainTable && billIds.contains(link.getLong("tbillid"))));
	}

	/** The entity whose header table is the row id's main table. */
	public static String entity(BFRowId id) {
		return table(id.getMainTableId()).getEntityNumber();
	}

	private static List<BFRow> rows(List<DynamicObject> links) {
		List<BFRow> rows = new ArrayList<>();
		for (DynamicObject link : links) {
			rows.add(new BFRow(
					new BFRowId(link.getLong("ttableid"), link.getLong("tid"), link.getLong("tbillid"),
							link.getLong("tmaintableid")),
					new BFRowId(link.getLong("stableid"), link.getLong("sid"), link.getLong("sbillid"),
							link.getLong("smaintableid"))));
		}
		return rows;
	}
}
