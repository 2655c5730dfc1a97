package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Test
    public void audioEntrySendsAudioCommand() throws Exception {
        BleHost host = new BleHost().pair(0, "VS1", "00:11:22:33:44:55");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.audioView).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UploadAudioView.class.getName(), intent.getComponent().getClassName());
        UploadAudioView upload = Robolectric.buildActivity(UploadAudioView.class, intent).setup().get();
        host.accept("00:11:22:33:44:55");
        BleHost.idleFor(2100);
        assertEquals("[A]", host.awaitWrites(1, 3000).toString());
        Thread.sleep(300);
        BleHost.idle();
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(upload.getString(R.string.uploaddone), shadowOf(done).getMessage().toString());
    }
}
