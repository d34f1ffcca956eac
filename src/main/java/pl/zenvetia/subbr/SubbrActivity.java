/*
 * Hosts the app's single fragment container and picks its root screen: a subtitle list when the
 * activity is launched with intent data, and the file manager otherwise. The has_file_manager flag
 * is saved across recreation. It tells onCreate which tagged fragment to look up again, and it
 * tells onBackPressed which root fragment gets the first chance at Back. Startup dialogs run only
 * on a fresh launch, and configureActionBar has to run before setContentView.
 */
package pl.zenvetia.subbr;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

public class SubbrActivity extends ActionBarActivity {

    private boolean mDoubleBackToExitPressedOnce;
    private boolean mHasFileManager;
    private FileManagerFragment mFileManagerFragment;
    private SubtitleListFragment mSubtitleListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        // A window feature can only be requested before content is set, so this call has to come
        // before setContentView below.
        configureActionBar();

        // Overridable hook that runs before the layout exists; it is empty here.
        onLoadedApp(savedInstanceState);

        setContentView(R.layout.main);

        Analytics.initialize(this);

        if (savedInstanceState == null) {
            String filePath = null;

            Intent intent = getIntent();
            if (intent != null)
                filePath = intent.getDataString();

            // When opened with a file, the list is the root and mHasFileManager stays false, so
            // Back exits on the first press.
            if (filePath != null) {
                mSubtitleListFragment = new SubtitleListFragment();
                mSubtitleListFragment.setSourceFile(filePath, null);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mSubtitleListFragment, "SubtitleListFragment").commit();
            } else {
                mHasFileManager = true;

                mFileManagerFragment = new FileManagerFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, mFileManagerFragment, "FileManagerFragment").commit();
            }

            // Once per launch, not on recreation: the changelog, else a reminder.
            tryStartupDialogs();
        } else {
            // The fragment manager restores the fragments itself; only the field references are
            // fetched again by their tags.
            mHasFileManager = savedInstanceState.getBoolean("has_file_manager");

            if (mHasFileManager) {
                mFileManagerFragment = (FileManagerFragment) getSupportFragmentManager().
                        findFragmentByTag("FileManagerFragment");
            } else {
                mSubtitleListFragment = (SubtitleListFragment) getSupportFragmentManager().
                        findFragmentByTag("SubtitleListFragment");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("has_file_manager", mHasFileManager);
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.startActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Analytics.stopActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the activity always restarts the two-press exit sequence.
        mDoubleBackToExitPressedOnce = false;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // An empty back stack means the root fragment is showing.
        boolean isFirstFragment = fm.getBackStackEntryCount() == 0;

        Fragment fragment;
        if (isFirstFragment) {
            if (mHasFileManager)
                fragment = mFileManagerFragment;
            else
                fragment = mSubtitleListFragment;
        } else {
            // This relies on each back stack entry being named with the tag its fragment was added
            // under.
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            fragment = getSupportFragmentManager().findFragmentByTag(tag);
        }

        // A fragment that returns true from onBackPressed consumes the press, and nothing else
        // happens.
        if (fragment != null && fragment instanceof BackPressableFragment &&
                ((BackPressableFragment)fragment).onBackPressed()) {
            return;
        }

        if (isFirstFragment) {
            // At the file manager root, the first press only sets the flag and shows a toast. A
            // second press within 2000 ms falls to the else branch and exits. With the subtitle
            // list as root, Back exits at once.
            if (!mDoubleBackToExitPressedOnce && mHasFileManager) {
                mDoubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.msg_back_twice, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mDoubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            } else {
                // Overridable hook that runs just before the default handling closes the activity.
                onClosingApp();

                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Empty here; a subclass can override it to act once the app has loaded.
     */
    public void onLoadedApp(Bundle savedInstanceState) {

    }

    public void onClosingApp() {

    }

    public void onSubtitleSaved() {

    }

    private void configureActionBar() {
        // Runs only on API 14 and later. The bar is hidden while the action_bar layout replaces
        // the title, and then it is shown again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();

                View customActionBar = getLayoutInflater().inflate(R.layout.action_bar, null);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setCustomView(customActionBar);
                actionBar.show();
            }
        }
    }

    private boolean tryChangelogDialog() {
        boolean showed = false;

        if (ChangelogDialog.check(this)) {
            ChangelogDialog.show(this);
            showed = true;
        }

        return showed;
    }

    private void tryPurchaseAndRateReminder() {
        // When getBuild returns 1 and the buy reminder is due, the rate reminder is reset and only
        // the buy reminder shows. Otherwise the rate reminder shows if it is due.
        if (Build.getBuild(this) == 1 && BuyReminder.check(this)) {
            RateReminder.resetReminder(this);
            BuyReminder.showReminder(this);
        } else {
            if (RateReminder.check(this))
                RateReminder.showReminder(this);
        }
    }

    protected void tryStartupDialogs() {
        // The reminders are tried only when no changelog was shown, so at most one startup path
        // runs.
        if (!tryChangelogDialog()) {
            tryPurchaseAndRateReminder();
        }
    }
}
