package com.norvivia.smartmall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norvivia.smartmall.Home.BottomHomeTabbedActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): starts the backend stand-in, launches the launcher activity as a fresh
 * install would, prints the screen it ends on and saves its picture, then tries the demo and does the
 * same for home. Excluded from the test run; started with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        useServer();
        System.out.println("Backend stand-in at http://127.0.0.1:" + server.getPort() + "/");
        Activity login = follow(launch(BottomHomeTabbedActivity.class));
        show(login, "target/start-login.png");
        click(login.findViewById(R.id.signuplink));
        waitFor(login::isFinishing);
        show(follow(login), "target/start-home.png");
    }

    private void show(Activity activity, String png) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png + ")");
    }
}
