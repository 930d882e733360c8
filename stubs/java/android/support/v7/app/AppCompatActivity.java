// Stand-in for the support library's AppCompatActivity: a framework Activity whose support
// fragments run on its framework FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /**
     * This gives a fresh wrapper on each call; AppCompatActivity keeps one shared manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    /**
     * Pops the fragment back stack, or finishes when it is empty.
     */
    @Override
    public void onBackPressed() {
        android.app.FragmentManager fm = getFragmentManager();
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) finish();
    }
}
