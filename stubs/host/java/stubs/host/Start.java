// The start: runs the app under Robolectric as Android would (the API server stand-in up, the
// application and the launcher activity created, the app's services hosted, the main looper run
// until the screen settles), then prints the activity shown with its visible texts and writes a
// PNG of the screen under target/. An argument names another activity to start after that.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * main passes the optional activity name through a system property, runs the nested Run test with
 * JUnitCore, prints failure traces and exits 0 or 1. In Run.start, launch starts an intent and
 * keeps following activities of the same package that the shown one starts, settling the looper
 * after each. A name without a dot is taken from the app's activity package, and a dialog is
 * reported only if it is showing and was not already the latest before that second launch.
 */
public class Start {
    public static void main(String[] args) {
        // A system property, because Robolectric loads this class again in its sandbox.
        System.setProperty("start.activity", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            AppHost.prepare();
            Application app = RuntimeEnvironment.getApplication();
            Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Dialog before = null;
            String target = System.getProperty("start.activity", "");
            if (!target.isEmpty()) {
                before = ShadowDialog.getLatestDialog();
                String name = target.contains(".") ? target : "com.jaldavan.rocketvpnfree.activity." + target;
                activity = launch(new Intent(app, Class.forName(name)));
            }
            System.out.println("Activity shown: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            snapshot(activity.getWindow().getDecorView(), "start-screen.png");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != before && dialog.isShowing()) {
                System.out.println("Dialog shown:");
                print(dialog.getWindow().getDecorView());
                snapshot(dialog.getWindow().getDecorView(), "start-dialog.png");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        /** Starts the activity, then follows each activity of the app that it starts in turn. */
        private Activity launch(Intent intent) throws Exception {
            Activity activity = AppHost.launch(intent);
            AppHost.settle(3000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            String pkg = activity.getPackageName();
            while (next != null && next.getComponent() != null && pkg.equals(next.getComponent().getPackageName())) {
                activity = AppHost.launch(next);
                AppHost.settle(6000);
                next = shadowOf(activity).getNextStartedActivity();
            }
            return activity;
        }

        private static void print(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static void snapshot(View view, String name) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target", name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + file.getPath());
        }
    }
}
