// Stand-in for the support library's PagerAdapter. The pager asks it for a page view per position
// and gives the view back when the page leaves; notifyDataSetChanged makes the pager (and a
// TabLayout set up with it) read the count again.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Creates the page for position, adds it to container and returns it.
     */
    public abstract View instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, View page);

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /**
     * There is no way to unregister, unlike the library's adapter.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
}
