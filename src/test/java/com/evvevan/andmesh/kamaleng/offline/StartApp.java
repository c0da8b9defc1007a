/*
 * Starts every launcher activity of the app's package the way a launcher would, prints what each
 * shows and saves a PNG of it under target/. It expects exactly two entries, builds each activity
 * with its MAIN/LAUNCHER intent and settles the host. Screens with the recycler list print each
 * row's title and description and the player's title; screens with webView1 print the last URL
 * loaded. NATIVE graphics mode makes the drawn screenshot hold real pixels.
 */
package com.evvevan.andmesh.kamaleng.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start: launches each launcher entry of the manifest through its MAIN/LAUNCHER intent,
 * prints what the screen shows and writes a screenshot of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // A copy of the launcher intent, aimed at this entry's class.
            Intent intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name);
            Class<? extends Activity> cls = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            host.settle();
            System.out.println("== " + activity.getTitle() + " (" + cls.getSimpleName() + ")");
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Rows exist only once laid out, so layOut runs before they are read.
            if (list != null) {
                layOut(activity);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                            + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
                }
                System.out.println("  player: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            }
            WebView web = activity.findViewById(R.id.webView1);
            if (web != null) {
                System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
            }
            // Laid out again, here to capture; the target directory must already exist or
            // FileOutputStream throws.
            Bitmap shot = layOut(activity);
            String file = "target/" + cls.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }

    /**
     * Measures and lays out the window's decor view at exactly 480 by 800 and draws it into an
     * ARGB_8888 bitmap of the same size.
     */
    private static Bitmap layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
