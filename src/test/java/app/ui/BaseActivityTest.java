package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calterix.ringtonemanagerlite.R;
import com.calterix.ringtonemanagerlite.RingtoneManager;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void deniedMicrophoneExplainsTheMicrophone() {
        Application app = Device.ready();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RingtoneManager activity = Robolectric.buildActivity(RingtoneManager.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.RV_Menu_Record_Audio);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_record_permission),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    }
}
