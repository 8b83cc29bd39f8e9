/*
 * Extracts, from a JSON array of operation records, which inventory inspection-plan bill entries
 * the records refer to. The result maps each source bill id to its entry ids.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectResultJsonHelper {

    /**
     * A record counts only if operate is audit or unaudit and metakey, ck_srcsystem and
     * ck_srcentitynumber equal qcnp_invbalinspec, inv and qcnp_invinspectplan. Each item of its
     * srcbills adds srcbillentryid under srcbillid, skipping duplicates. For example, items (5,1),
     * (5,1), (5,2) and (7,3) give {5:[1,2], 7:[3]}. Ids go through Long.parseLong, so a missing or
     * non-numeric id throws NumberFormatException.
     */
    public static Map<Long, List<Long>> getParaMap(JSONArray srcObjArray) {
        Map<Long, List<Long>> paraMap = new HashMap<>(10);
        for (Object obj : srcObjArray) {
            String operate = ((JSONObject) obj).getString("operate");
            if (!"unaudit".equals(operate) && !"audit".equals(operate)) {
                continue;
            }
            JSONArray srcbills = ((JSONObject) obj).getJSONArray("srcbills");
            String systemStr = ((JSONObject) obj).getString("ck_srcsystem");
            String metakey = ((JSONObject) obj).getString("metakey");
            String srcEntityNum = ((JSONObject) obj).getString("ck_srcentitynumber");
            if (!"qcnp_invbalinspec".equals(metakey) || !"inv".equals(systemStr)
                    || !"qcnp_invinspectplan".equals(srcEntityNum)) {
                continue;
            }
            for (Object secObj : srcbills) {
                JSONObject jsonSecObj = (JSONObject) secObj;
                String srcBill = jsonSecObj.getString("srcbillid");
                Long srcBillId = Long.parseLong(srcBill);
                String srcEntryBill = jsonSecObj.getString("srcbillentryid");
                Long srcBillEntryId = Long.parseLong(srcEntryBill);
                if (paraMap.containsKey(srcBillId)) {
                    List<Long> entryIdList = paraMap.get(srcBillId);
                    if (!entryIdList.contains(srcBillEntryId)) {
                        entryIdList.add(srcBillEntryId);
                        paraMap.put(srcBillId, entryIdList);
                    }
                } else {
                    List<Long> entryIdList = new ArrayList<>();
                    entryIdList.add(srcBillEntryId);
                    paraMap.put(srcBillId, entryIdList);
                }
            }
        }
        return paraMap;
    }
}
