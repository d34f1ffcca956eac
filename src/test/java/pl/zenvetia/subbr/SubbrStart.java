package pl.zenvetia.subbr;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
            SubbrActivity activity = (start.isDirectory() ? AppDriver.launch(start) : AppDriver.open(start)).get();
            print(activity);
            if (start.isDirectory()) {
                AppDriver.click(AppDriver.list(activity), 0);
                print(activity);
            }
        }

        private static void print(SubbrActivity activity) {
            TextView path = (TextView) activity.findViewById(R.id.folder_path_text);
            if (path == null)
                path = (TextView) activity.findViewById(R.id.file_path_text);
            System.out.println("[" + path.getText() + "]");
            ListView list = AppDriver.list(activity);
            for (String row : AppDriver.rows(list))
                System.out.println(row);
        }
    }
}
