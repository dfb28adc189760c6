/*
 * Parses an HTTP JSON response into a WorkList. Status codes "00" and "01" go on to parsing. "21",
 * "88" and "99" throw JSONException with a status message, and any other value throws a generic
 * one. A missing data object leaves count at 0 and the list empty. Each workList entry becomes a
 * ContentItem2 with category 10 and service 2, and entries without workInfo are dropped.
 */
package app.anime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;
import app.model.ContentItem2;
import app.ui.support.JsonObjectResult;

public final class WorkListResponse extends WorkList {

    public WorkListResponse() {
        super();
    }

    public static WorkListResponse parseWorkList(HttpClient.Response response) throws JSONException {
        JsonObjectResult json = response.getJsonObject();
        WorkListResponse conts = new WorkListResponse();
        String status = json.optString("resultCd");
        if (status.equals("00") || status.equals("01")) {
            // 成功 data まで含めて解析
        } else {
            // エラー判定処理
            if(status.equals("21")) {
                throw new JSONException("json status ng code "+status+":パラメータ不良.");
            } else if (status.equals("88")) {
                throw new JSONException("json status ng code "+status+":ステージング不正アクセス.");
            } else if (status.equals("99")) {
                throw new JSONException("json status ng code "+status+":システムエラー.");
            } else {
                throw new JSONException("json status ng unknown");
            }
        }

        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            // count is the server's total, 0 when absent, and is not recomputed from the works
            // actually parsed.
            conts.count = data.optLong("count");

            JSONArray workList = data.optJSONArray("workList");
            // An absent or empty workList yields an empty list but keeps the parsed count.
            if (workList != null && workList.length() > 0) {
                for (int i = 0; i < workList.length(); ++i) {
                    JsonObjectResult workListObj = (JsonObjectResult) workList.getJSONObject(i);
                    ContentItem2 item = new ContentItem2();
                    item.category = 10;
                    item.titleId = workListObj.optString("workId");
                    item.serviceId = 2;

                    JSONObject workInfo = workListObj.optJSONObject("workInfo");
                    if (workInfo != null) {
                        item.thumbnailUrl = workInfo.optString("mainKeyVisualPath");
                        item.titleName = workInfo.optString("workTitle");
                        JSONArray workTypes = workInfo.optJSONArray("workTypeList");
                        // remarks works as a music flag. It is "0" by default and becomes "1" as
                        // soon as any workTypeList entry equals "music". For example,
                        // ["tv","music"] gives "1".
                        item.remarks = "0";
                        if (workTypes != null) {
                            for (int j = 0; j < workTypes.length(); ++j) {
                                if (workTypes.getString(j).equals("music")) {
                                    item.remarks = "1";
                                    break;
                                }
                            }
                        }
                    } else {
                        // Works without workInfo are skipped, so getWorks can hold fewer items
                        // than count.
                        item = null;
                    }
                    if (item != null) {
                        conts.works.add(item);
                    }
                }
            }
        }
        return conts;
    }

}
