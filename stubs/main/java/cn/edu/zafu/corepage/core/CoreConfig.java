// Stand-in for corepage's CoreConfig (cn.edu.zafu.corepage.core): the registry of page names to fragment classes.
package cn.edu.zafu.corepage.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CoreConfig {
    private static final Map<String, String> pages = new HashMap<>();

    /** pageJson: an array of {name, class, params}; org.json also reads the single-quoted form. */
    public static void init(Context context, String pageJson) {
        try {
            JSONArray array = new JSONArray(pageJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject page = array.getJSONObject(i);
                pages.put(page.getString("name"), page.getString("class"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad page config: " + pageJson, e);
        }
    }

    public static String getPageClass(String name) {
        return pages.get(name);
    }
}
