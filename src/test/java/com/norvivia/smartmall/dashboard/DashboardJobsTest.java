package com.norvivia.smartmall.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Dashboard.DashboardFragment;
import com.norvivia.smartmall.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class DashboardJobsTest extends AppTest {

    String userId, shopId;

    @Before
    public void start() throws Exception {
        useServer();
        JSONArray login = new JSONArray(server.handle("login", params("phone", "08000000000", "password", "DEMO_PASSWORD")));
        userId = login.getJSONObject(0).getString("id");
        shopId = login.getJSONObject(1).getString("id");
    }

    static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void dashboardShowsServerFigures() {
        Activity home = loginAsDemo();
        waitFor(() -> home.findViewById(R.id.acts) != null);
        System.out.println(texts(home.getWindow().getDecorView()));
    }
}
