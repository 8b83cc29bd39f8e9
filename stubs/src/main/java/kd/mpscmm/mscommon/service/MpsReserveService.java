package kd.mpscmm.mscommon.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Replacement of the inventory app's reserve service: the quantities of stock balances and what
 * the freezes (FreezeInvokerService) hold locked on them.
 */
public class MpsReserveService {

    /**
     * params: material and org, each a collection of ids. Answers JSON text
     * {"success":"true","col":[{id, qty, lockqty, baseqty, lockbaseqty, qty2nd, lockqty2nd}]}.
     */
    public String getInventoryAvbQty(String balanceEntity, Map<String, Object> params) {
        QFilter filter = new QFilter("material", "in", params.get("material"))
                .and(new QFilter("org", "in", params.get("org")));
        JSONArray col = new JSONArray();
        for (DynamicObject balance : MemoryStore.query(balanceEntity, filter.toArray())) {
            List<DynamicObject> locks = FreezeInvokerService.locksOf(balance.getPkValue());
            JSONObject row = new JSONObject(true);
            row.put("id", balance.getPkValue());
            row.put("qty", balance.getBigDecimal("qty"));
            row.put("lockqty", sum(locks, "qty"));
            row.put("baseqty", balance.getBigDecimal("baseqty"));
            row.put("lockbaseqty", sum(locks, "baseqty"));
            row.put("qty2nd", balance.getBigDecimal("qty2nd"));
            row.put("lockqty2nd", sum(locks, "qty2nd"));
            col.add(row);
        }
        JSONObject result = new JSONObject(true);
        result.put("success", "true");
        result.put("col", col);
        return result.toJSONString();
    }

    static BigDecimal sum(Collection<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
