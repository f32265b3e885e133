/*
 * A single test method does the whole run in order. ServiceHost.bindable is called for
 * AudioCacheService before the activity is built, the looper runs until the list has rows, and
 * ServiceHost settles. Only then are the rows read and the window drawn. There are no assertions;
 * the run fails only if something throws.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric, as Android starts it: the player screen is built and
 * shown, the main looper and the services run until the track list shows, the titles on screen
 * are printed and the window is saved as target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceHost.bindable(AudioCacheService.class);
        // setup() takes the activity through create, start, resume and visible, so the window has
        // been laid out before the looper is run.
        Audioplayer_1623252671_fbbbbb6afa activity =
                Robolectric.buildActivity(Audioplayer_1623252671_fbbbbb6afa.class).setup().get();
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        ServiceHost.runUntil(() -> trackList.getChildCount() > 0);
        ServiceHost.settle();
        // Each row of the track list is cast to TextView; any other row view would throw
        // ClassCastException.
        for (int i = 0; i < trackList.getChildCount(); i++)
            System.out.println(((TextView) trackList.getChildAt(i)).getText());
        View window = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what makes draw produce real pixels in this
        // bitmap.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
