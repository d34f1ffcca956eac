package pl.zenvetia.subbr;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would and prints what the screen shows. Given a folder, the folder is
 * the device's external storage: prints the storage list, then the storage entered. Given a
 * subtitle file, opens it with a VIEW intent and prints its subtitles.
 * <p>
 * mvn -q test-compile exec:exec@start -Dstart=PATH
 */
public class SubbrStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("subbr.start", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() {
            File start = new File(System.getProperty("subbr.start"));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (start.isDirectory()) {
                ShadowEnvironment.setExternalStorageDirectory(start.toPath());
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            } else
                intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(start));

            SubbrActivity activity = Robolectric.buildActivity(SubbrActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            if (start.isDirectory()) {
                ListView list = (ListView) activity.findViewById(R.id.file_list);
                list.performItemClick(list.getChildAt(0), 0, 0);
                shadowOf(Looper.getMainLooper()).idle();
                print(activity);
            }
        }

        private static void print(SubbrActivity activity) {
            TextView path = (TextView) activity.findViewById(R.id.folder_path_text);
            if (path == null)
                path = (TextView) activity.findViewById(R.id.file_path_text);
            if (path != null)
                System.out.println("[" + path.getText() + "]");
            ListView list = (ListView) activity.findViewById(R.id.file_list);
            if (list == null)
                list = (ListView) activity.findViewById(R.id.subtitle_list_view);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println(texts(list.getAdapter().getView(i, null, list)).trim());
        }

        private static String texts(View view) {
            if (view instanceof TextView)
                return ((TextView) view).getText() + " ";
            StringBuilder builder = new StringBuilder();
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    builder.append(texts(((ViewGroup) view).getChildAt(i)));
            return builder.toString();
        }
    }
}
