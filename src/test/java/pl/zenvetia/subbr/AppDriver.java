package pl.zenvetia.subbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests and the start example: starts SubbrActivity as the launcher
 * or a VIEW intent does, runs background tasks in place, reads back what the screen shows.
 */
final class AppDriver {

    private AppDriver() {
    }

    /** The launcher's start, with storage as the device's mounted external storage. */
    static ActivityController<SubbrActivity> launch(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** "Open with": a VIEW intent whose data is the file. */
    static ActivityController<SubbrActivity> open(File file) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static ActivityController<SubbrActivity> start(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SubbrActivity> controller =
                Robolectric.buildActivity(SubbrActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list on top: the subtitle list, else the file list. */
    static ListView list(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.subtitle_list_view);
        return list != null ? list : (ListView) activity.findViewById(R.id.file_list);
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Each row's texts, joined by spaces. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        return rows;
    }

    /** Presses an enabled button of the dialog. */
    static void press(AlertDialog dialog, int button) {
        if (!dialog.getButton(button).isEnabled())
            throw new AssertionError("button " + button + " is disabled");
        dialog.getButton(button).performClick();
        idle();
    }

    /** The first list in the view's tree, e.g. a dialog's. */
    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
        return builder.toString();
    }
}
