package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.menu;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** One entry of the floating icon's menu: its title and the page it opens; "more" opens the float window. */
public class IconMenuItem {
    public String title;
    public String url;
    public boolean showMore;

    /** The entries of a server list ({title, url} objects); empty for none. */
    public static ArrayList listFrom(JSONArray array) {
        ArrayList items = new ArrayList();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                IconMenuItem item = new IconMenuItem();
                item.title = json.optString("title");
                item.url = json.optString("url");
                items.add(item);
            }
        }
        return items;
    }
}
