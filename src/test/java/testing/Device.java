/*
 * Test setup shared by the Robolectric tests. ready returns the application after resetting static
 * state that would otherwise carry over between tests: the open database and the snackbar queue.
 * It also installs PhoneStub's data, grants every permission in BaseActivity.allPermissions and
 * recreates the storage root. Tests call ready before building activities or services, and
 * closeDatabase from tearDown.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import app.storage.StorageUtils;
import app.ui.BaseActivity;
import com.calterix.ringtonemanagerlite.dbhelper.RingtoneManagerDB;
import stubs.phone.PhoneStub;

/**
 * The phone as the tests use it: seeded, with the app's permissions. Write-settings access is
 * allowed until denyWriteSettings.
 */
public final class Device {

    private Device() {
    }

    public static Application ready() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test starts on its own database, whichever test ran before.
        closeDatabase();
        PhoneStub.install(app);
        // Everything is granted here; a test that needs a refusal denies it afterwards, as the
        // phone-state test does.
        shadowOf(app).grantPermissions(BaseActivity.allPermissions);
        // StorageUtils fixed its root when first loaded; Robolectric gives each test a new one.
        new File(StorageUtils.rootDirectory).mkdirs();
        resetSnackbars();
        return app;
    }

    /**
     * The snackbar queue is static as well: behind a snackbar an earlier test left current, this
     * test's would wait, weakly held, and be lost if garbage collected meanwhile.
     */
    private static void resetSnackbars() {
        try {
            Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            // Nulling the static singleton makes the library create a fresh manager, with an empty
            // queue, on next use.
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test loudly instead of leaving the old queue in
            // place.
            throw new AssertionError(e);
        }
    }

    public static void denyWriteSettings(boolean denied) {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED denies the write-settings app op for this app's uid, and MODE_ALLOWED
        // grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), denied ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
    }

    /**
     * The app keeps its database in a static field, which outlives a test's application.
     */
    public static void closeDatabase() {
        if (RingtoneManagerDB.instance != null)
            RingtoneManagerDB.instance.close();
        RingtoneManagerDB.instance = null;
    }

    /**
     * Runs the main looper until the condition holds, letting the paging's own threads load.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds of idle, check and 10 ms sleep, about five seconds, before
        // failing; the sleep gives other threads time between idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }
}
