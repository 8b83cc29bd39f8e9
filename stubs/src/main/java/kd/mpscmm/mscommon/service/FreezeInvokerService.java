package kd.mpscmm.mscommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Replacement of the inventory app's freeze service. A freeze locks a bill entry's apply
 * quantities on the stock balance that its nowinvid names (a lock row of im_inv_lock, keyed
 * "billId_entryId"); an unfreeze releases it. A balance that can't be found fails the whole call.
 * checkShelfLife sets balances' expiry dates.
 */
public class FreezeInvokerService {

    private static final String LOCK_ENTITY = "im_inv_lock";
    private static final String BALANCE_ENTITY = "im_inv_realbalance";

    /**
     * Answers {"data": {"billId_entryId": {"success": true|false}}}: false where the entry is locked
     * already, or its apply quantity is not above zero or is more than the balance has free.
     */
    public Map<String, Object> freeze(String billEntity, Map<Long, List<Long>> entryIds, String balanceEntity) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Item item : itemsOf(billEntity, entryIds, balanceEntity)) {
            BigDecimal qty = item.entry.getBigDecimal("applyqty");
            BigDecimal free = item.balance.getBigDecimal("qty")
                    .subtract(MpsReserveService.sum(locksOf(item.balance.getPkValue()), "qty"));
            boolean success = findLock(item.key).isEmpty() && qty.signum() > 0 && qty.compareTo(free) <= 0;
            if (success) {
                DynamicObject lock = new DynamicObject(new MainEntityType(LOCK_ENTITY));
                lock.set("billkey", item.key);
                lock.set("balance", item.balance.getPkValue());
                lock.set("qty", qty);
                lock.set("baseqty", item.entry.getBigDecimal("baseapplyqty"));
                MemoryStore.save(lock);
            }
            data.put(item.key, result(success));
        }
        return Collections.singletonMap("data", data);
    }

    /**
     * Answers as freeze does: false where the entry holds no lock.
     */
    public Map<String, Object> unfreeze(String billEntity, Map<Long, List<Long>> entryIds, String balanceEntity) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Item item : itemsOf(billEntity, entryIds, balanceEntity)) {
            List<DynamicObject> lock = findLock(item.key);
            if (!lock.isEmpty()) {
                MemoryStore.delete(LOCK_ENTITY, lock.get(0).getPkValue());
            }
            data.put(item.key, result(!lock.isEmpty()));
        }
        return Collections.singletonMap("data", data);
    }

    /**
     * Each item: the balance's id and its new expirydate. Answers {"data": {id: {"success": ...}}},
     * false for a balance that can't be found.
     */
    public Map<String, Object> checkShelfLife(List<Map<String, Object>> items) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            List<DynamicObject> balance = MemoryStore.query(BALANCE_ENTITY,
                    new QFilter("id", "=", item.get("id")).toArray());
            if (!balance.isEmpty()) {
                balance.get(0).set("expirydate", item.get("expirydate"));
                MemoryStore.save(balance.get(0));
            }
            data.put(String.valueOf(item.get("id")), result(!balance.isEmpty()));
        }
        return Collections.singletonMap("data", data);
    }

    static List<DynamicObject> locksOf(Object balanceId) {
        return MemoryStore.query(LOCK_ENTITY, new QFilter("balance", "=", balanceId).toArray());
    }

    private static List<DynamicObject> findLock(String key) {
        return MemoryStore.query(LOCK_ENTITY, new QFilter("billkey", "=", key).toArray());
    }

    private static Map<String, Object> result(boolean success) {
        return Collections.singletonMap("success", success);
    }

    private static List<Item> itemsOf(String billEntity, Map<Long, List<Long>> entryIds, String balanceEntity) {
        List<Item> items = new ArrayList<>();
        for (DynamicObject bill : MemoryStore.query(billEntity, new QFilter("id", "in", entryIds.keySet()).toArray())) {
            List<Long> ids = entryIds.get(bill.getLong("id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                if (!ids.contains(entry.getLong("id"))) {
                    continue;
                }
                String key = bill.getPkValue() + "_" + entry.getPkValue();
                List<DynamicObject> balance = MemoryStore.query(balanceEntity,
                        new QFilter("id", "=", entry.get("nowinvid")).toArray());
                if (balance.isEmpty()) {
                    throw new KDBizException(String.format("No %s %s for %s %s.",
                            balanceEntity, entry.get("nowinvid"), billEntity, key));
                }
                items.add(new Item(key, entry, balance.get(0)));
            }
        }
        return items;
    }

    private static final class Item {
        private final String key;
        private final DynamicObject entry;
        private final DynamicObject balance;

        private Item(String key, DynamicObject entry, DynamicObject balance) {
            this.key = key;
            this.entry = entry;
            this.balance = balance;
        }
    }
}
