/*
 * Shows a paged list of albums for the owner id passed in the arguments, fetching pages through
 * APIGet and receiving each result later through NotificationCenter. onActivityCreated wires up
 * pull-to-refresh, scrolling and item clicks, registers for albumsLoadet, then requests the first
 * page. getList tags each request with activeId, and didReceivedNotification accepts only replies
 * carrying that same id. The loading and allList flags are shared between the scroll listener and
 * the reply handler, so no new page is requested while one is pending or after the last page has
 * arrived.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AlbumsAdapter;
import dev.garsator.music.Adapters.EmptyAdapter;
import dev.garsator.music.Adapters.ProgressAdapter;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Random tag set on each onActivityCreated and sent with every request; replies with a
     * different id are ignored, so results for other lists never land here.
     */
    private int activeId;
    /**
     * True from a getList call until its matching reply arrives; while set, the scroll listener
     * will not ask for another page.
     */
    private boolean loading;
    /**
     * Copied from args[3] of each reply; once true, scrolling stops fetching pages, though a
     * pull-to-refresh still reloads from offset 0.
     */
    private boolean allList;
    private SwipeRefreshLayout refresh;
    private RecyclerListView list;
    private int ownerId;
    private FragmentListener fragmentListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity is optional; without a FragmentListener, item clicks do nothing.
        if (activity instanceof FragmentListener) {
            this.fragmentListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setRetainInstance(true);
        this.activeId = Helper.rand();


        // Needs the owner_id argument that newInstance puts in; without any arguments
        // getArguments() returns null and this line throws.
        ownerId = this.getArguments().getInt("owner_id");
        String link = "http://vk.com/audios" + ownerId;
        // Any id that is not positive, including 0, is logged as a group.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("AlbumsFragment")
                .putContentType(ownerId > 0 ? "user" : "group")
                .putContentId(String.valueOf(ownerId))
                .putCustomAttribute("link", link));

        // Uses the private helper over getView(), which works here because onCreateView has
        // already returned the inflated layout.
        this.refresh = (SwipeRefreshLayout) this.findViewById(R.id.lRefresh);
        this.refresh.setColorSchemeColors(AppTheme.getInstance().colorAccent());
        this.refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from offset 0, which also swaps in the progress spinner before
                // the request.
                getList(0, true);
            }
        });

        this.list = (RecyclerListView) this.findViewById(R.id.lList);
        this.list.setClipToPadding(false);
        this.list.setItemAnimator(null);
        this.list.setLayoutAnimation(null);
        final LinearLayoutManager listManager = new LinearLayoutManager(getActivity()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }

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
        this.list.setLayoutManager(listManager);
        this.list.setAdapter(new ProgressAdapter());
        this.list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && list.isSearch()) {
                    Helper.hideKeyboard(getActivity().getCurrentFocus());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleItem = listManager.findFirstVisibleItemPosition();
                // Counts visible rows inclusively, e.g. first visible 3 and last visible 7 give 5.
                int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                if (list.isSearch()) {
                    if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() == totalItemCount - 1 ) { }
                }
                else if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10 && !allList && !loading && !list.isSearch() && !list.fileShow) {
                    // Prefetches when the last visible row is within 10 of the end: with 30 items
                    // and row 20 visible, 20 >= 20 requests offset 30, the adapter's count, so the
                    // next page starts after what is shown.
                    getList(list.getAdapter().getItemCount(), true);
                }
            }
        });
        this.list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Drops positions that are unset or past the end of the current adapter.
                if (position == RecyclerView.NO_POSITION || list.getAdapter().getItemCount() <= position)
                    return;

                RecyclerView.Adapter adapter = list.getAdapter();

                if (adapter instanceof AlbumsAdapter && fragmentListener != null) {
                    // The position indexes straight into the adapter's items, so this relies on
                    // AlbumsAdapter showing one row per album.
                    fragmentListener.add(AlbumsAudioFragment.newInstance(((AlbumsAdapter) adapter).getItems().get(position)));

                }
            }
        });
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.albumsLoadet);
        // The first load passes update false; refresh and paging pass true.
        getList(0, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering with the view means later replies can no longer touch refresh or list once
        // they are gone.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.albumsLoadet);
    }

    private void getList(int offset, boolean update) {
        if (offset == 0) {
            // Only a reload from 0 resets to the spinner; later pages keep the current adapter so
            // loaded albums stay visible.
            list.setAdapter(new ProgressAdapter());
        }

        loading = true;
        APIGet.getInstance().getAbums(ownerId, offset, update, activeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.list, container, false);
        layout.setBackgroundColor(Color.TRANSPARENT);
        return layout;
    }

    public static AlbumsFragment newInstance(int ownerId) {
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setArguments(args);

        return fragment;
    }


    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        Log.e("AlbumsFragment", "aldums: " + id);
        if (id == NotificationCenter.albumsLoadet) {
            // Reply arguments are the album list, the offset, the list id and the all-loaded flag,
            // in that order.
            int listId = (int) args[2];
            if (listId == activeId) {
                loading = false;
                refresh.setRefreshing(false);
                ArrayList<AlbumVK> albums = (ArrayList<AlbumVK>) args[0];
                Log.e("AlbumsFragment", "aldums: " + albums);
                int offset = (int) args[1];
                allList = (boolean) args[3];

                Log.e("AlbumsFragment", "offset: " + offset);

                // Only an empty first page shows the empty view; an empty later page just appends
                // nothing.
                if (albums.size() == 0 && offset == 0) {
                    this.list.setAdapter(new EmptyAdapter("Список пуст"));
                }
                else {

                    // The first data replaces the progress or empty adapter with a new
                    // AlbumsAdapter.
                    if(this.list.getAdapter() == null || !(this.list.getAdapter() instanceof AlbumsAdapter)) {
                        this.list.setAdapter(new AlbumsAdapter());
                    }

                    AlbumsAdapter albumsAdapter = (AlbumsAdapter) this.list.getAdapter();

                    // Clearing on offset 0 keeps a refresh from stacking the new page onto the old
                    // items.
                    if (offset == 0) {
                        albumsAdapter.clear();
                    }

                    albumsAdapter.addItems(albums);
                    this.list.setClick(true);
                }
            }
        }
    }



}
