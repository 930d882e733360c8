package dev.garsator.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): the replacement servers, the app created as Android does, sign-in through
 * the stand-in's page; prints the first screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.reset();
        BaseActivity base = Host.launch();
        Host.signIn(base, 100);
        // More than five texts means the first screen has loaded its list.
        Host.waitFor(() -> Host.texts(base).size() > 5);
        // Images and layout get time to settle before the capture.
        Host.idle(1500);
        for (String text : Host.texts(base)) System.out.println(text);
        View root = base.getWindow().getDecorView();
        // Real pixels are drawn only because of GraphicsMode NATIVE.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
