package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Device device = new Device(RuntimeEnvironment.getApplication());
        ActivityController<Radio53422> c = Robolectric.buildActivity(Radio53422.class).setup();
        Radio53422 a = c.get();
        device.until(() -> device.service(AudioService.class).isPlaying());
        System.out.println("title=" + a.getTitle());
        System.out.println("rows=" + a.recyclerView.getAdapter().getItemCount());
        System.out.println("now=" + ((TextView) a.findViewById(R.id.track_title)).getText());
        System.out.println("state=" + device.service(AudioService.class).getState());
    }
}
