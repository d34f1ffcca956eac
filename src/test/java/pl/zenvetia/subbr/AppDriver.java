package pl.zenvetia.subbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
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

    /** The system's restart after the process was killed: state goes through a parcel. */
    static ActivityController<SubbrActivity> restartThroughParcel(ActivityController<SubbrActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        state = parcel.readBundle(AppDriver.class.getClassLoader());
        parcel.recycle();
        controller = Robolectric.buildActivity(SubbrActivity.class, controller.getIntent()).setup(state);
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

    /** The action bar: appcompat's, at the top of the window. */
    static View actionBar(Activity activity) {
        return activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Select mode's bar, over the action bar. */
    static View actionModeBar(Activity activity) {
        return activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
    }

    /** The bar's menu, as it is laid out once the window has drawn. */
    static MenuItem item(View bar, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return menuView(bar).getMenu().findItem(id);
    }

    /**
     * Picks an enabled item of the bar as the user does: taps its icon, else the overflow or the
     * icon of its submenu, then the item in the list that opens.
     */
    static void pick(View bar, int id) {
        if (!item(bar, id).isEnabled())
            throw new AssertionError("menu item " + id + " is disabled");
        ActionMenuView menuView = menuView(bar);
        Menu menu = menuView.getMenu();
        View icon = bar.findViewById(id);
        if (icon != null) {
            icon.performClick();
            idle();
            return;
        }
        int parent = -1;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(id) != null)
                parent = menu.getItem(i).getItemId();
        if (parent != -1) {
            pick(bar, parent);
        } else {
            menuView.getChildAt(menuView.getChildCount() - 1).performClick();
            idle();
        }
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int position = 0; // past a submenu's header
        while (!(list.getAdapter().getItem(position) instanceof MenuItem)
                || ((MenuItem) list.getAdapter().getItem(position)).getItemId() != id)
            position++;
        click(list, position);
    }

    private static ActionMenuView menuView(View bar) {
        return find(bar, ActionMenuView.class);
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
        return find(view, ListView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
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
