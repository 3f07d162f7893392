/*
 * Launches the real launcher activity against a Device, waits until the AudioService reports
 * playback, then prints the action bar title, the text of each list row and the now-playing title.
 * Finally it draws the decor view into a bitmap and saves it as PNG. The native graphics mode on
 * the class lets the drawing produce real pixels.
 */
package com.mivorio.dev241278.app329489;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): runs the app as its users run it, with Device as the phone. Opens the
 * launcher screen, lets the playlist load and the first station play, prints what the screen
 * shows and writes a picture of the window to target/radio53422.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The Device is created before the activity so that the stations' media and the service
        // binders are registered when the screen binds and plays.
        Device device = new Device(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Radio53422.class.getName());
        // setup runs the activity through create, start and resume, so its bindings and first load
        // begin here.
        Radio53422 screen = Robolectric.buildActivity(Radio53422.class, launcher).setup().get();
        // until pumps the main looper and recorded service starts; its result is not checked, so
        // after ten seconds without playback the printing still runs.
        device.until(() -> device.service(AudioService.class).isPlaying());

        System.out.println("Title: " + screen.getActionBar().getTitle());
        // Only rows the RecyclerView has laid out as children are printed, not every item in the
        // playlist.
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            View row = screen.recyclerView.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so the target directory has to exist under the
        // working directory.
        String file = System.getProperty("user.dir") + "/target/radio53422.png";
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
