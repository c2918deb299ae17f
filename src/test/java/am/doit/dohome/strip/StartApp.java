package am.doit.dohome.strip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import am.doit.dohome.strip.Activity.BTControlActivity;
import standin.LedStrips;

/** The start: the app run from its launcher activity in its host, with two stand-in strips in range. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] STRIPS = {"C4:4F:33:00:00:01", "C4:4F:33:00:00:02"};

    @Test
    public void start() throws Exception {
        Host.start(STRIPS);
        List<Activity> shown = new ArrayList<>();
        BTControlActivity main = Host.launch(shown);
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.bt_topbar_title)).getText());
        for (String strip : STRIPS) System.out.println("Frames to " + strip + ": " + LedStrips.framesOf(strip));
        File dir = new File("target/start");
        dir.mkdirs();
        for (Activity a : shown) {
            View root = a.getWindow().getDecorView();
            // Math.max keeps the bitmap at least 1 by 1, because Bitmap.createBitmap throws on a
            // zero width or height, which a window that was never laid out reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            // Real pixels are rendered here only because the class runs in Robolectric's native
            // graphics mode.
            root.draw(new Canvas(bitmap));
            File png = new File(dir, a.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }
}
