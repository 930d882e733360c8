/*
 * Lists the audio tracks of a user or group, or of a message conversation, and lets a tap play,
 * pause or resume a track. Requests go through APIGet, and results come back asynchronously as an
 * audiosLoadet notification, which this fragment matches to itself by the random activeId. The
 * RecyclerListView switches between a progress adapter, an empty adapter and an audio adapter as
 * pages arrive. Scrolling near the end asks for the next page until a reply marks the list
 * complete. Player, download and removal notifications update rows in place, with observers added
 * in onActivityCreated and removed in onDestroyView.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.EmptyAdapter;
import dev.garsator.music.Adapters.ProgressAdapter;
import dev.garsator.music.AppTheme;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.Helper;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;

import java.util.ArrayList;

public class ListFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
    
    private RecyclerListView list;
    private SwipeRefreshLayout refresh;
    /**
     * ownerId is positive for a user and negative for a group, as the link built in
     * onActivityCreated shows. activeId tags this view's requests.
     */
    private int ownerId, activeId;
    /**
     * msg picks the message-audio request over the owner's. allList comes from the last reply and
     * stops further paging. loading blocks a second page request while one is outstanding.
     */
    private boolean msg = false, allList, loading;
    private FragmentListener fragmentListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener) {
            fragmentListener = (FragmentListener)activity;
        }
    }

    //key owner_id
    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        setRetainInstance(true);
        Log.e("ListFragment", "create");
        // A fresh random tag is made on every creation, so replies to requests from an earlier
        // view of this retained fragment no longer match.
        activeId = Helper.rand();
        ownerId = getArguments().getInt("owner_id");
        msg = getArguments().getBoolean("msg");
        String url = "https://vk.com/";
        // For example, owner 42 gives a link ending in id42, and owner -42 one ending in club42.
        if (ownerId>0) url += "id"+ownerId;
        else url += "club"+Math.abs(ownerId);
        
        // Logs a content view to Crashlytics Answers, typed as user or group by the sign of
        // ownerId.
        Answers.getInstance().logContentView(new ContentViewEvent()
                                         .putContentName("ListFragment")
                                         .putContentType((ownerId>0) ? "user" : "group")
                                         .putContentId(String.valueOf(ownerId))
                                         .putCustomAttribute("link", url));

        refresh = (SwipeRefreshLayout)findViewById(R.id.lRefresh);
        refresh.setColorSchemeColors(AppTheme.getInstance().colorAccent());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the first page with update set. Since offset is 0, getList also
                // swaps in the progress adapter.
                getList(0, true);
            }
        });
        list = (RecyclerListView)findViewById(R.id.lList);
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        final LinearLayoutManager listManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }

            // An IndexOutOfBoundsException thrown during layout is caught here and turned into a
            // showAds notification instead of reaching the RecyclerView.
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
        
        // The progress adapter stays until the first reply replaces it.
        list.setAdapter(new ProgressAdapter());
        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                // The long click counts as handled only when the adapter is an AudioAdapter; with
                // the progress or empty adapter, the cast throws and false is returned. When
                // fragmentListener is null, the click is still reported as handled although no
                // menu opens.
                boolean isMenu = false;
                if (position!=RecyclerView.NO_POSITION && list.getAdapter().getItemCount()>position) {
                    try {
                        if (fragmentListener!=null) {
                            Object item = ((AudioAdapter)list.getAdapter()).getItemByPosition(position);
                            if (item instanceof AudioVK) fragmentListener.onAudioMenu((AudioVK)item);
                        }
                        isMenu = true;
                    } catch (Throwable t) {
                        isMenu = false;
                    }
                }
                return isMenu;
            }
        });
        list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting a drag while searching hides the keyboard of the focused view.
                if (newState==RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (list.isSearch())
                        Helper.hideKeyboard(getActivity().getCurrentFocus());
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                int pastVisibleItems = listManager.findFirstVisibleItemPosition();
                int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - pastVisibleItems)+1;
                int total = recyclerView.getAdapter().getItemCount();
                // While searching, reaching the last row triggers nothing and no page is
                // requested.
                if (list.isSearch()) {
                    if (visibleItemCount>0 && listManager.findLastVisibleItemPosition()==total-1) {
                        
                    }
                } else {
                    // A page is requested when the last visible row is within 10 of the end. With
                    // 50 rows and row 40 visible, 40 >= 40 asks for offset 50. The loading flag
                    // stops repeated scroll events from sending the same request again until the
                    // reply arrives.
                    if (visibleItemCount>0 && listManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount()-10 && !allList && !loading && !list.isSearch() && !list.fileShow) {
                        getList(list.getAdapter().getItemCount(), true);
                    }
                }
            }
        });
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every tap advances a shared static counter. On the 21st tap since the last reset
                // it passes 20, which posts showAds and sets the counter back to 0.
                BaseActivity.showAds++;
                if (BaseActivity.showAds > 20) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                    BaseActivity.showAds = 0;
                }
                try {
                    if (position!=RecyclerView.NO_POSITION && list.getAdapter().getItemCount()>position) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter instanceof AudioAdapter) {
                            final AudioAdapter audioAdapter = (AudioAdapter)adapter;
                            Object object = audioAdapter.getItemByPosition(position);
                            if (object instanceof AudioVK) {
                                final AudioVK audioVK = (AudioVK)object;
                                // A track that is not from the phone and has no URL cannot be
                                // played, so an errorVK notification is posted instead.
                                if (!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)) {
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
                                } else {
                                    // The player's status for this track decides the action: pause
                                    // or resume, warn while it loads, or otherwise start a new
                                    // queue.
                                    int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                                    // 2 = playing, 3 = paused, 4 = loading
                                    if (status == MusicPlayer.STATUS_PLAY) {
                                        MusicPlayer.getInstance().pause();
                                    } else if (status == MusicPlayer.STATUS_PAUSE) {
                                        MusicPlayer.getInstance().play();
                                    } else if (status == MusicPlayer.STATUS_LOADING) {
                                        Toast.makeText(getContext(), "Идет загрузка...", Toast.LENGTH_LONG).show();
                                    } else {
                                        try {
                                            // Starts playback with the adapter's whole track list
                                            // as the queue and the tapped item as the starting
                                            // track. A failure posts errorLoad with the track.
                                            MusicPlayer.getInstance().setPlayer(audioAdapter.getAudios(), audioAdapter.getItemByPosition(position));
                                        } catch (Throwable e) {
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, audioVK);
                                        }

                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any other failure during the tap posts errorLoad with an empty string.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, "");
                }
            }
        });
        // Each observer added here has a matching removal in onDestroyView. Keep the two lists in
        // step so no notification reaches a destroyed view.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.audiosLoadet);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.removeAudio);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);
        // Loads the first page without the update flag.
        getList(0, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.audiosLoadet);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.removeAudio);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);
    }
    
    private void getList(int offset, boolean update) {
        // A first page replaces the list with a progress spinner; later pages keep the current
        // rows. Scrolling asks for no other page until this list's reply has landed.
        if (offset==0) list.setAdapter(new ProgressAdapter());
        loading = true;
        // didReceivedNotification accepts a reply only when its args[2] equals activeId, which is
        // why the tag goes along with the request.
        if (msg) APIGet.getInstance().getMailAudios(offset, update, ownerId, activeId);
        else APIGet.getInstance().getOwnerAudios(offset, update, ownerId, activeId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle data) {
        super.onCreateView(inflater, container, data);
        View view = inflater.inflate(R.layout.list, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }
    
    /**
     * Both factories store the id under owner_id and differ only in the msg flag: owner audios
     * here, message audios in newInstanceMsg.
     */
    public static ListFragment newInstance(int owner_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", owner_id);
        bundle.putBoolean("msg", false);
        ListFragment listFragment = new ListFragment();
        listFragment.setArguments(bundle);
        return listFragment;
    }
    
    public static ListFragment newInstanceMsg(int peer_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", peer_id);
        bundle.putBoolean("msg", true);
        ListFragment listFragment = new ListFragment();
        listFragment.setArguments(bundle);
        return listFragment;
    }
    
    /**
     * Works only once onCreateView has returned its view.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }
    
    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.audiosLoadet) {
            // Only this list's own reply ends its loading and stops the spinner.
            int currentId = (int)args[2];
            if (currentId==activeId) {
                loading = false;
                refresh.setRefreshing(false);
                final ArrayList<AudioVK> audios = (ArrayList)args[0];
                int offset = (int)args[1];
                allList = (boolean)args[3];
                // An empty first page shows an empty-list message, while an empty later page
                // leaves the rows as they are. Otherwise an AudioAdapter is installed if needed
                // and cleared when offset is 0, so a refresh replaces the rows, and the new tracks
                // are appended.
                if (audios.size()==0 && offset==0) {
                    list.setAdapter(new EmptyAdapter("Список пуст"));
                } else {
                    if (list.getAdapter()==null || !(list.getAdapter() instanceof AudioAdapter)) {
                        list.setAdapter(new AudioAdapter());
                    }
                    final AudioAdapter audioAdapter = (AudioAdapter)list.getAdapter();
                    if (offset==0) audioAdapter.clear();
                    audioAdapter.addItems(audios);
                    list.setClick(true);
                }
            }
        } else if (id == NotificationCenter.musicPlayerUpdate) {
            if (list.getAdapter()!=null && list.getAdapter() instanceof AudioAdapter) {
                // args[0] names the changed track either as an AudioVK, updated by its item id, or
                // directly as a String id. Anything else is ignored.
                if (args.length>=1 && args[0]!=null) {
                    AudioAdapter audioAdapter = (AudioAdapter)list.getAdapter();
                    if (args[0] instanceof AudioVK) {
                        AudioVK audioVK = (AudioVK)args[0];
                        audioAdapter.update(audioVK.getItemId());
                    } else if (args[0] instanceof String) {
                        audioAdapter.update(String.valueOf(args[0]));
                    }
                }
            }
        } else if (id == NotificationCenter.musicDownloadProgress) {
            // args[0] is the progress value and args[1] the track's item id. Rows update only
            // while the audio adapter is showing.
            if (list.getAdapter()!=null && list.getAdapter() instanceof AudioAdapter) {
                AudioAdapter audioAdapter = (AudioAdapter)list.getAdapter();
                int progress = (int)args[0];
                String itemId = String.valueOf(args[1]);
                audioAdapter.progress(progress, itemId);
            }
        } else if (id == NotificationCenter.removeAudio) {
            if (list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {
                AudioAdapter audioAdapter = (AudioAdapter)list.getAdapter();
                // args[0] is turned into a String id for the adapter's remove.
                audioAdapter.remove(String.valueOf(args[0]));
            }
        } else if (id == NotificationCenter.updateAllList) {
            try {
                // Redraws whatever adapter is showing. A failure, such as no adapter being set, is
                // ignored.
                list.getAdapter().notifyDataSetChanged();
            } catch (Throwable t) {

            }
        }
    }
    
}
