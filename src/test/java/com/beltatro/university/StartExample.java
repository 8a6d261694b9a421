package com.beltatro.university;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beltatro.university.activity.ActivityHome;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as the README runs it: the stand-in server is up, the launcher starts the app, the
 * user enters as a guest on the first-run screen, the app loads, and its screen is saved as
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityHome home = startAsGuest();
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved in " + png.getAbsolutePath());
    }
}
