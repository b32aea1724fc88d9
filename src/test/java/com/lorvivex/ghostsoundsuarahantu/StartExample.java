/*
 * Starts the app the way a launcher would, by asking the package manager for the launch intent and
 * building the activity it names, so it follows the manifest rather than a fixed class. The output
 * and the image follow from the screen only after AppHost has run. The image comes from drawing
 * the window's decor view into an ARGB bitmap and compressing it to PNG.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start example, not a test: Robolectric launches the manifest's launcher activity, with
 * AppHost doing the device's part; this prints what the screen shows and saves a screenshot to
 * target/screenshot.png. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            // asSubclass throws ClassCastException if the launch component is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            host.run();

            System.out.println(screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out in the list, not every item in its
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.row_description)).getText());
            }

            View window = screen.getWindow().getDecorView();
            // The bitmap matches the decor view after layout; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so the target folder must
            // already exist there or the stream fails to open.
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                // The quality argument has no effect on PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        }
    }
}
