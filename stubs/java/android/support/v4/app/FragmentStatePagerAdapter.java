// Stand-in for the support library's FragmentStatePagerAdapter: each page is a FrameLayout with a
// generated id, and the page's fragment is added to it through the given manager, so the fragment
// runs its whole lifecycle inside the page. A page leaving the pager removes its fragment.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager manager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        manager = fm;
        // Pages an earlier adapter left in this manager lost their containers when the owner's view
        // was re-created (e.g. popping a removed owner back in), so they go before new ones come.
        List<Fragment> old = fm.getFragments();
        if (!old.isEmpty()) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment f : old) transaction.remove(f);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    public abstract Fragment getItem(int position);

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        page.setId(View.generateViewId());
        container.addView(page);
        Fragment fragment = getItem(position);
        page.setTag(fragment);
        manager.beginTransaction().add(page.getId(), fragment).commitAllowingStateLoss();
        manager.executePendingTransactions();
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, View page) {
        // No state is saved, unlike the library's adapter, which restores a page fragment's saved
        // state when the page returns.
        manager.beginTransaction().remove((Fragment) page.getTag()).commitAllowingStateLoss();
        manager.executePendingTransactions();
        container.removeView(page);
    }
}
