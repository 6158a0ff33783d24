package com.norvivia.smartmall.UserGuide;

import com.sysdata.widget.accordion.Item;

/**
 * One help entry (gethelp item): an id, a title shown collapsed and a body shown when expanded.
 */
public class HelpObject extends Item {
    private final String id;
    private final String title;
    private final String body;

    public HelpObject(String id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int getUniqueId() {
        return id.hashCode();
    }
}
