/*
 * Runs as a JUnit test under Robolectric with native graphics. It installs the phone stub,
 * optionally grants every permission and allows access, builds MainActivity, then builds whatever
 * activity MainActivity launched, using the same intent. After letting the main looper run for a
 * while, it prints the screen title and the visible texts, with list rows one per line, and saves
 * a PNG of the window.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.media.SettingsStore;
import app.ui.BaseActivity;
import com.calterix.ringtonemanagerlite.MainActivity;
import stubs.phone.MicrophoneShadow;
import stubs.phone.PhoneStub;

/**
 * The start: launches MainActivity under Robolectric on the seeded phone, follows the screen it
 * starts and prints what that screen shows. -Dstart.args=intro-done marks the intro done and the
 * permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStub.install(app);
        if (System.getProperty("start.args", "").contains("intro-done")) {
            // Both steps happen before MainActivity is built, so they are already in place when
            // its setup runs.
            shadowOf(app).grantPermissions(BaseActivity.allPermissions);
            SettingsStore.setAllowAccess(app, true);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the intent MainActivity started during setup and resolves its component through
        // the package manager to find the class to build.
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name).asSubclass(Activity.class);
        // The screen is built with that same intent, so it sees the same extras.
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // The lists load on the paging's own threads.
        for (int i = 0; i < 100; i++) {
            // Each round runs queued main-thread work, then sleeps 20 ms for the background loads;
            // 100 rounds give them about two seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Printing and the screenshot both start from the decor view, so the toolbar and the
        // content are both covered.
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName() + ": " + title(activity));
        print(root, "");
        screenshot(root, screen.getSimpleName());
    }

    private static CharSequence title(Activity activity) {
        Toolbar toolbar = activity.findViewById(com.calterix.ringtonemanagerlite.R.id.RV_Toolbar);
        // Falls back to the activity title when the layout has no toolbar with that id.
        return toolbar != null ? toolbar.getTitle() : activity.getTitle();
    }

    /**
     * Prints the texts of the views on screen, each list row on one line.
     */
    private static void print(View view, String indent) {
        // Skips views that are hidden or have no area on screen, along with their whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        // Only the attached children are visited, which are the rows laid out on screen.
        if (view instanceof RecyclerView) {
            System.out.println(indent + "list:");
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println(indent + "  - " + texts(list.getChildAt(i)).trim());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so blank labels add no lines.
            if (text.length() > 0)
                System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent);
        }
    }

    /**
     * Joins every text in a row's subtree in depth-first order, each followed by two spaces. A row
     * holding Song and 3:20 gives "Song  3:20" once the caller trims it.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "  ";
        StringBuilder row = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                row.append(texts(((ViewGroup) view).getChildAt(i)));
        return row.toString();
    }

    private static void screenshot(View root, String name) {
        try {
            // A zero-sized window makes createBitmap throw. The catch below turns that, and any
            // other graphics failure, into a printed line instead of a failed run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written under target, with the screen's class name in the file name.
            File file = new File("target/start-" + name + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file);
        } catch (Throwable e) {
            System.out.println("no screen image here: " + e);
        }
    }
}
