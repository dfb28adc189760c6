/*
 * Parses a related-content response into named categories, each holding ContentItem2 entries built
 * for the same service.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.support.JsonObjectResult;

public final class RelatedCategories {

    public final ArrayList<Category> categories = new ArrayList<>();
    private final int serviceId;

    public RelatedCategories(int serviceId, JSONObject json) throws JSONException {
        this.serviceId = serviceId;
        JSONArray jCategories = json.getJSONArray("relatedContentsCategory");
        for (int i = 0; i < jCategories.length(); ++i) {
            // The cast requires the JSON tree to have been built from JsonObjectResult objects; a
            // plain JSONObject here throws ClassCastException.
            JsonObjectResult category = (JsonObjectResult) jCategories.getJSONObject(i);
            categories.add(new Category(category));
        }
    }

    /**
     * This is an inner class rather than a static one so each Category can pass the outer
     * serviceId to ContentItem2, with the target genre id left null.
     */
    public final class Category {

        public final String name;
        public final ArrayList<ContentItem2> contents = new ArrayList<>();

        Category(JsonObjectResult categoryResult) throws JSONException {
            this.name = categoryResult.optString("categoryName");
            JSONArray jContents = categoryResult.getJSONArray("relatedContents");
            for (int i = 0; i < jContents.length(); ++i) {
                JsonObjectResult content = (JsonObjectResult) jContents.getJSONObject(i);
                this.contents.add(new ContentItem2(serviceId, null, content));
            }
        }
    }
}
