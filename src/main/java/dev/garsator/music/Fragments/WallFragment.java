/*
 * Shows the paged wall of posts for one owner id in a swipe-to-refresh list. Pages are requested
 * through APIGet with a random tag. Replies come back asynchronously as NotificationCenter
 * broadcasts, and didReceivedNotification matches each one against that tag before it touches the
 * list. The adapter is swapped as state changes: a progress spinner while a first page loads, an
 * empty-state adapter for an empty first page, and a PostAdapter that later pages append to. The
 * loading and allList flags keep the scroll listener from asking for a page while one is pending,
 * or after the last one has arrived.
 */
package dev.garsator.music.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.EmptyAdapter;
import dev.garsator.music.Adapters.PostAdapter;
import dev.garsator.music.Adapters.ProgressAdapter;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;

import java.util.ArrayList;

@SuppressWarnings("all")
public class WallFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {

    private SwipeRefreshLayout refresh;
    private RecyclerListView list;
    /**
     * loading is true from a getList call until this fragment's matching reply arrives; allList
     * holds the end-of-list flag from the latest reply and stops further paging.
     */
    private boolean loading, allList;
    /**
     * ownerId comes from the "owner_id" argument; activeId is a per-fragment tag sent with every
     * request, so replies meant for other screens are ignored.
     */
    private int ownerId, activeId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // Drawn before any request is made, so every getList call carries it.
        activeId = Helper.rand();
        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        ownerId = getArguments().getInt("owner_id");
        String link = "http://vk.com/wall" + ownerId;
        // Positive ids are logged as a user wall, and zero or negative ids as a group wall.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("WallFragment")
                .putContentType(ownerId > 0 ? "user" : "group")
                .putContentId(String.valueOf(ownerId))
                .putCustomAttribute("link",  link));

        refresh = (SwipeRefreshLayout) findViewById(R.id.lRefresh);
        refresh.setColorSchemeColors(AppTheme.getInstance().colorAccent());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts from offset 0, which also puts the progress adapter back until
                // the reply arrives.
                getList(0, true);
            }
        });

        list = (RecyclerListView) findViewById(R.id.lList);
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        final LinearLayoutManager listManager = new LinearLayoutManager(getActivity()) {

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }

            // An IndexOutOfBoundsException thrown during layout is caught instead of propagating,
            // and a showAds notification with argument 0 is posted in its place.
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                }
            }
        };
        listManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(listManager);
        list.setAdapter(new ProgressAdapter());
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag while the list is in search mode hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && list.isSearch()) {
                    Helper.hideKeyboard(getActivity().getCurrentFocus());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleItem = listManager.findFirstVisibleItemPosition();
                // Number of rows on screen, counting the first and last visible rows inclusively.
                int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
                int totalItemCount = recyclerView.getAdapter().getItemCount();

                if(list.isSearch()) {
                    if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() == totalItemCount - 1) {
                    }
                } else {
                    // Prefetch trigger: with 50 rows and the last visible row at position 40, the
                    // test 40 >= 50 - 10 holds, and the next request uses offset 50, the current
                    // row count.
                    if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10) {
                        // loading is set by getList and cleared by this wall's reply, so no
                        // page is asked for twice while one is pending.
                        if(!allList && !loading && !list.isSearch() && !list.fileShow) {
                            getList(list.getAdapter().getItemCount(), true);
                        }
                    }

                }
            }

        });

        // Removed again in onDestroyView; both notification ids must be added and removed
        // together.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.postLoadet);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);

        // The first load passes clear as false, unlike a pull to refresh or a page fetch.
        getList(0, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.postLoadet);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);
    }
    /**
     * Offset 0 means a fresh load, so the list shows the progress adapter; any other offset keeps
     * the current rows. activeId is passed along so the reply can be recognised.
     */
    private void getList(int offset, boolean clear) {
        if(offset == 0) list.setAdapter(new ProgressAdapter());
        loading = true;
        APIGet.getInstance().getWall(ownerId, offset, clear, activeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Works only after onCreateView has returned a view; before that, getView() is null.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if(id == NotificationCenter.postLoadet) {
            // Runs for every postLoadet broadcast, before the tag check, so an installed
            // AudioAdapter is released even by another fragment's reply.
            if(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {
                ((AudioAdapter)list.getAdapter()).onDestory();
            }

            // args layout: [0] item list, [1] offset, [2] request tag, [3] end-of-list flag.
            // Loading and refresh state reset only on this fragment's own reply.
            int listId = (int)args[2];
            if(listId == activeId) {
                loading = false;
                refresh.setRefreshing(false);
                ArrayList items = (ArrayList)args[0];
                int offset = (int)args[1];
                allList = (boolean) args[3];

                // Only an empty first page shows the empty-state adapter; an empty later page just
                // appends nothing.
                if(items.size() == 0 && offset == 0) {
                    list.setAdapter(new EmptyAdapter("Список пуст"));
                } else {
                    // Replaces a progress, empty or other adapter with a fresh PostAdapter, so the
                    // first page of posts lands in an empty adapter.
                    if (list.getAdapter() == null || !(list.getAdapter() instanceof PostAdapter)) {
                        list.setAdapter(new PostAdapter());
                    }
                    PostAdapter postAdapter = (PostAdapter) list.getAdapter();
                    // Offset 0 replaces the earlier posts, as after a pull to refresh.
                    if(offset == 0) postAdapter.clear();
                    postAdapter.addItems(items);
                    list.setClick(false);
                }

            }

        } else if(id == NotificationCenter.updateAllList) {
            // Any failure here, such as no adapter being set, is swallowed.
            try {
                list.getAdapter().notifyDataSetChanged();
            } catch (Throwable e) {}
        }
    }

    /**
     * The only shown way to supply the owner id that onActivityCreated reads.
     */
    public static WallFragment newInstance(int ownerId) {
        Bundle b = new Bundle();
        b.putInt("owner_id", ownerId);

        WallFragment fragment = new WallFragment();
        fragment.setArguments(b);

        return fragment;
    }
}
