// Stand-in for the support library's FragmentManager: a view of a framework FragmentManager that
// deals in support Fragments.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return manager.executePendingTransactions();
    }

    /**
     * The support fragments currently added, in the order they were added.
     */
    public List<Fragment> getFragments() {
        List<Fragment> list = new ArrayList<>();
        // Needs API 26, where the framework manager gained getFragments.
        for (android.app.Fragment f : manager.getFragments()) {
            if (f instanceof Fragment.Host && ((Fragment.Host) f).fragment != null) list.add(((Fragment.Host) f).fragment);
        }
        return list;
    }
}
