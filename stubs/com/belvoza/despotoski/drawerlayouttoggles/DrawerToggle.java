// Stand-in for the DrawerLayoutToggles library (not served here): a drawer listener that syncs its indicator.
package com.belvoza.despotoski.drawerlayouttoggles;

import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;

public interface DrawerToggle extends DrawerLayout.DrawerListener {
    void syncState();

    void onConfigurationChanged(Configuration newConfig);
}
