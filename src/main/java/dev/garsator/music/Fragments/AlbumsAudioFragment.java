/*
 * Shows the tracks of one album in a list, with a mini player bar, search and pull-to-refresh.
 * onActivityCreated rebuilds the album from the "album" argument string, sets up the toolbar,
 * search and list, and subscribes to NotificationCenter events. It then either feeds in the
 * player's current queue (ownerId -1) or asks APIGet for the first page. Pages come back through
 * didReceivedNotification as audiosLoadet and are matched against a random activeId, so replies
 * meant for other screens are ignored. Scrolling near the end requests the next page, using the
 * adapter's item count as the offset, and player events refresh the rows and the bottom bar
 * through updatePlayer.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.EmptyAdapter;
import dev.garsator.music.Adapters.ProgressAdapter;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.RecyclerListView;
import dev.garsator.music.UI;

import java.util.ArrayList;

public class AlbumsAudioFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {
  /**
   * Swipe layout whose spinner is stopped by this screen's own audiosLoadet reply.
   */
  private SwipeRefreshLayout refresh;
  private Toolbar toolbar;
  private SearchView searchView;
  private MenuItem searchMenuItem;
  private AlbumVK albumVK;
  private RecyclerListView list;
  private ProgressBar player_progress;
  /**
   * loading blocks a second page request while one is in flight, and allList comes from each reply
   * and stops further paging once it is true.
   */
  private boolean loading, allList, searchActive = false;
  /**
   * Random token passed to APIGet with every request and checked on each audiosLoadet, so only
   * replies to this screen's requests are applied.
   */
  private int activeId;
  /**
   * The host activity when it implements FragmentListener, otherwise null; every navigation call
   * below checks it first.
   */
  private FragmentListener fragmentListener = null;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // When the activity does not implement the interface, all navigation from this screen does
    // nothing.
    if(activity instanceof FragmentListener)
      fragmentListener = (FragmentListener) activity;
  }

  /**
   * Posts the bar refresh through Helper.runOnUIThread. A null argument falls back to the player's
   * active audio, and when there is none the bar is hidden. Any exception, such as getView()
   * returning null after the view is gone, is swallowed.
   */
  private void updatePlayer(final AudioVK audio){
    Helper.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        try {
          AudioVK audioVK = audio;
          if(audioVK == null) audioVK = MusicPlayer.getInstance().activeAudio;
          getView().findViewById(R.id.player).setVisibility(audioVK == null ? View.GONE : View.VISIBLE);
          if(audioVK != null){
            ((TextView) getView().findViewById(R.id.player_title)).setText(audioVK.title);
            ((TextView) getView().findViewById(R.id.player_artist)).setText(audioVK.artist);
            final ImageView player_cover = (ImageView) getView().findViewById(R.id.player_cover);
            // 2 = playing, 3 = stopped, 4 = loading
            final int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
            // Loading and playing both show the pause icon; any other status leaves the icon
            // unchanged.
            switch (status){
              case MusicPlayer.STATUS_LOADING: player_cover.setImageResource(R.drawable.ic_player_pause); break;
              case MusicPlayer.STATUS_PLAY: player_cover.setImageResource(R.drawable.ic_player_pause); break;
              case MusicPlayer.STATUS_PAUSE: player_cover.setImageResource(R.drawable.ic_player_play); break;
            }
            player_cover.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Uses the status captured when this refresh ran, not the live one. For any status
                // other than play or pause it calls togglePlayPause and sets the icon from the
                // status that call returns.
                if(status == MusicPlayer.STATUS_PLAY)
                  MusicPlayer.getInstance().pause();
                else if(status == MusicPlayer.STATUS_PAUSE)
                  MusicPlayer.getInstance().play();
                else{
                  int status = MusicPlayer.getInstance().togglePlayPause();
                  switch (status){
                    case MusicPlayer.STATUS_LOADING: player_cover.setImageResource(R.drawable.ic_player_pause); break;
                    case MusicPlayer.STATUS_PLAY: player_cover.setImageResource(R.drawable.ic_player_pause); break;
                    case MusicPlayer.STATUS_PAUSE: player_cover.setImageResource(R.drawable.ic_player_play); break;
                  }
                }
              }
            });
            // The track duration becomes the bar's maximum; later updateDuration notifications
            // move only the position.
            player_progress.setMax(audioVK.duration);
            player_progress.setProgress(MusicPlayer.getInstance().currentDuration);
          }
        } catch (Throwable e) {}
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Keeps this fragment instance across activity re-creation, so fields such as albumVK and
    // activeId survive it.
    setRetainInstance(true);

    // Tapping the bar opens the full player screen through the listener.
    getView().findViewById(R.id.player).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(fragmentListener != null)
          fragmentListener.add(AudioPlayerFragment.newInstance());
      }
    });
    // Must be assigned before updatePlayer runs, because the refresh sets its maximum and
    // progress.
    player_progress= (ProgressBar) getView().findViewById(R.id.player_progress);
    updatePlayer(null);

    // Parses the string written by newInstance back into an album.
    albumVK = AlbumVK.newInstance(getArguments().getString("album"));
    // Without an album the screen sets up nothing more and is removed once the transaction adding
    // it has finished; a nested one would throw.
    if(albumVK == null) {
      if(fragmentListener != null) Helper.runOnUIThread(new Runnable() {
        @Override
        public void run() { fragmentListener.remove(AlbumsAudioFragment.this); }
      });
      return;
    }

    // ownerId -1 is the case where the list is the player's own queue, so it is logged only as a
    // playlist. Otherwise an owner_album content id is logged, e.g. owner 5 and album 7 give
    // "5_7", and a positive owner counts as a user while zero or a negative owner counts as a
    // group.
    if (albumVK.ownerId == -1) {
      Answers.getInstance().logContentView(new ContentViewEvent().putContentName("PlayList"));
    } else {
      String link = "http://vk.com/audios" + albumVK.ownerId + "?album_id=" + albumVK.id;
      Answers.getInstance().logContentView(new ContentViewEvent()
        .putContentName("AlbumsAudioFragment")
        .putContentType(albumVK.ownerId > 0 ? "user" : "group")
        .putContentId(albumVK.ownerId + "_" + albumVK.id)
        .putCustomAttribute("link", link));
    }

    View appBar = getView().findViewById(R.id.appBarAlbum);
    // Only when a status bar height is known is the app bar pushed down by it and coloured, so the
    // toolbar sits below the status bar while the colour fills behind it.
    if (UI.statusBarHeight != 0) {
      appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
      appBar.setPadding(0, UI.statusBarHeight, 0, 0);
    }

    // A fresh token each time the view is set up, so late replies to requests made by an earlier
    // view do not match.
    activeId = Helper.rand();

    toolbar = (Toolbar) getView().findViewById(R.id.AlbumToolBar);
    toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
    toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (fragmentListener != null)
          fragmentListener.remove(AlbumsAudioFragment.this);
      }
    });

    // Both are reset before inflating. If a step throws before searchView is assigned, it stays
    // null and the search wiring below is skipped.
    searchMenuItem = null;
    searchView = null;
    try {
      toolbar.inflateMenu(R.menu.menu);
      searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
      searchView = (SearchView) searchMenuItem.getActionView();
      Helper.setCursorDrawableColor((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text), Color.WHITE);
      // The shared menu resource also carries switch and move actions, which this screen hides.
      toolbar.getMenu().findItem(R.id.action_switch).setVisible(false);
      toolbar.getMenu().findItem(R.id.action_move).setVisible(false);
    } catch (Throwable ignore) {
    }

    if (searchView != null) {
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // Submitted text passes true to list.search, while typed text passes false.
          list.search(query, true);
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          list.search(newText, false);

          return true;
        }
      });
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          closeSearch();
          return true;
        }
      });
      searchView.setOnSearchClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // Search opens only while the list is not in file mode; otherwise a toast is shown and
            // the search view is collapsed again.
            if (!list.fileShow) {
              searchActive = true;
              toolbar.setNavigationIcon(R.drawable.ic_action_back);
              searchView.requestFocus();
            } else {
              Toast.makeText(getActivity(), "Поиск недоступен", Toast.LENGTH_LONG).show();
              closeSearch();
            }
          } catch (Throwable e){ NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0); }
        }
      });
    }
    setTitle(albumVK.title);

    refresh = (SwipeRefreshLayout) getView().findViewById(R.id.AlbumRefresh);
    refresh.setColorSchemeColors(AppTheme.getInstance().colorAccent());
    // A pull reloads from offset 0 with refresh set, which first swaps in the progress adapter.
    refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() { getList(0, true); }
    });
    if (AppTheme.isImageBg) {}

    list = (RecyclerListView) getView().findViewById(R.id.AlbumList);
    list.setClipToPadding(false);
    list.setItemAnimator(null);
    list.setLayoutAnimation(null);
    list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
      @Override
      public boolean onItemClick(View view, int position) {
        boolean flag = false;
        // Opens the audio menu only for AudioVK rows, yet returns true whenever the lookup did not
        // throw, even with no listener or a non-audio row.
        if (position != RecyclerView.NO_POSITION && list.getAdapter().getItemCount() > position) {
          try {
            if (fragmentListener != null) {
              Object object = ((AudioAdapter) list.getAdapter()).getItemByPosition(position);
              if (object instanceof AudioVK)
                fragmentListener.onAudioMenu((AudioVK) object);
            }
            flag = true;
          } catch (Throwable ignore) {}
        }
        return flag;
      }
    });
    // Predictive animations are off, and IndexOutOfBoundsException thrown during layout is caught,
    // with showAds posted instead.
    final LinearLayoutManager listManager = new LinearLayoutManager(getActivity()) {
      @Override
      public boolean supportsPredictiveItemAnimations() {
        return false;
      }

      @Override
      public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
          super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e){ NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0); }
      }
    };
    listManager.setOrientation(LinearLayoutManager.VERTICAL);
    list.setLayoutManager(listManager);
    list.setAdapter(new ProgressAdapter());
    list.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Starting a drag while a search filter is active hides the keyboard.
        if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          if(list.isSearch())
            Helper.hideKeyboard(getActivity().getCurrentFocus());
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int firstVisibleItem = listManager.findFirstVisibleItemPosition();
        int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
        int totalItemCount = recyclerView.getAdapter().getItemCount();

        if(list.isSearch()) {
          if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() == totalItemCount - 1) {

          }
        } else{
          // Requests the next page once the last visible row is within 10 of the end. For example,
          // with 100 rows and row 90 visible, 90 >= 90 gives getList(100). No request is made
          // while loading, after the last page, while searching or in file mode.
          if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() >= list.getAdapter().getItemCount() - 10 && !allList && !loading && !list.isSearch() && !list.fileShow)
            getList(list.getAdapter().getItemCount(), true);
        }
      }
    });
    list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        if (position != RecyclerView.NO_POSITION && list.getAdapter().getItemCount() > position) {
          RecyclerView.Adapter adapter = list.getAdapter();
          if(adapter instanceof AudioAdapter){
            AudioAdapter audioAdapter = (AudioAdapter) adapter;
            Object item = audioAdapter.getItemByPosition(position);
            if(item instanceof AudioVK){
              AudioVK audioVK = (AudioVK) item;
              // A track can play only when it is on the phone or has a URL; otherwise errorVK is
              // posted. Play pauses it, pause resumes it, and loading only shows a toast.
              if (audioVK.fromPhone || !TextUtils.isEmpty(audioVK.url)) {
                int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                if (status == MusicPlayer.STATUS_PLAY) {
                  MusicPlayer.getInstance().pause();
                } else if (status == MusicPlayer.STATUS_PAUSE) {
                  MusicPlayer.getInstance().play();
                } else if (status == MusicPlayer.STATUS_LOADING) {
                  try {
                    Toast.makeText(getContext(), "Идет загрузка...", Toast.LENGTH_LONG).show();
                  } catch (Throwable e) {}
                } else {
                  try {
                    // Any other status starts playback of the whole adapter list from the tapped
                    // item; a failure posts errorLoad with that track.
                    MusicPlayer.getInstance().setPlayer(audioAdapter.getAudios(), audioAdapter.getItemByPosition(position));
                  } catch (Throwable e){ NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, audioVK); }
                }
              } else {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
              }
            }
          }
        }
      }
    });

    // These nine subscriptions must match the removals in onDestroyView.
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.audiosLoadet);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicDownloadProgress);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.removeAudio);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.finishPlayer);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.showPlayer);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.updatePlayList);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateAllList);
    NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateDuration);

    // The playlist case feeds the player's queue straight in as a complete first page (offset 0,
    // allList true), with this screen's activeId so the handler accepts it.
    if(albumVK.ownerId == -1) this.didReceivedNotification(NotificationCenter.audiosLoadet, MusicPlayer.getInstance().audios, 0, activeId, true);
    else getList(0, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Setup runs in onActivityCreated each time the view is recreated, so observers removed here
    // are added again then.
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.audiosLoadet);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicDownloadProgress);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.removeAudio);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.finishPlayer);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showPlayer);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updatePlayList);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateAllList);
    NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateDuration);
  }

  private void getList(int offset, boolean refresh){
    // Offset 0 means a fresh load, so the list first shows the progress adapter; later pages
    // append to the existing audio adapter. No other page is asked for until the reply lands.
    if(offset == 0)
      list.setAdapter(new ProgressAdapter());
    loading = true;
    // The reply arrives later as audiosLoadet carrying this activeId and the same offset.
    APIGet.getInstance().getOwnerAudios(offset, refresh, albumVK.ownerId, activeId, albumVK.id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.list_tool, container, false);
    view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
    return view;
  }

  /**
   * The album is stored through String.valueOf, so its text form must be one that
   * AlbumVK.newInstance can parse. A null album is stored as "null".
   */
  public static AlbumsAudioFragment newInstance(AlbumVK albumVK){
    Bundle args = new Bundle();
    args.putString("album", String.valueOf(albumVK));

    AlbumsAudioFragment pageFragment = new AlbumsAudioFragment();
    pageFragment.setArguments(args);
    return pageFragment;
  }

  private void setTitle(CharSequence title){
    // The title is wrapped in a font tag to force white text; the title itself is escaped, so
    // markup characters in it show as they are.
    toolbar.setTitle( Html.fromHtml("<font color=\"#ffffff\">" + Html.escapeHtml(title) + "</font>"));
  }

  /**
   * Collapses the search view, clears focus, hides the keyboard, sets the drawer icon and clears
   * the filter with an empty query.
   */
  private void closeSearch(){
    searchActive = false;
    if (searchView != null) {
      searchView.onActionViewCollapsed();
      searchView.clearFocus();
      Helper.hideKeyboard(searchView);
    }
    toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_drawer));
    list.search("", false);
  }

  @Override
  public void didReceivedNotification(final int id, Object... args) {
    // Every branch shares this one try, so a wrong cast, a short args array or a null adapter ends
    // the handling silently.
    try {
      if (id == NotificationCenter.audiosLoadet) {
        // Only this screen's own audiosLoadet clears the loading flag and stops the refresh
        // spinner.
        int active = (int) args[2];
        // The args for audiosLoadet are the item list, the offset, the requester's activeId and
        // the all-loaded flag, in that order.
        if (active == activeId) {
          loading = false;
          refresh.setRefreshing(false);
          ArrayList<Object> audios = (ArrayList<Object>) args[0];
          int offset = (int) args[1];
          allList = (boolean) args[3];

          if (allList) Log.e("getList", "allList");

          // An empty first page shows the empty-list adapter, while an empty later page just adds
          // nothing to the existing list.
          if (audios.size() == 0 && offset == 0) {
            list.setAdapter(new EmptyAdapter("Список пуст"));
          } else {
            // Replaces the progress or empty adapter with an AudioAdapter; at offset 0 the old
            // rows are cleared first, so a refresh replaces the list instead of appending to it.
            if (!(list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter))
              list.setAdapter(new AudioAdapter());
            AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
            if (offset == 0)
              audioAdapter.clear();
            audioAdapter.addItems(audios);
            list.setClick(true);
          }
        }
      } else if (id == NotificationCenter.updateDuration) {
        // Only the second argument, the current position, is used here.
        final int current = (int) args[1];
        player_progress.setProgress(current);
      } else if (id == NotificationCenter.musicPlayerUpdate) {
        // The update carries either an AudioVK or a plain item id; with an id, the bar falls back
        // to the player's active audio.
        if (list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter && args.length >= 1 && args[0] != null) {
          AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
          if (args[0] instanceof AudioVK) {
            AudioVK audio = (AudioVK) args[0];
            audioAdapter.update(audio.getItemId());
            updatePlayer(audio);
          } else if (args[0] instanceof String) {
            audioAdapter.update(String.valueOf(args[0]));
            updatePlayer(null);
          }
        }
      } else if (id == NotificationCenter.musicDownloadProgress) {
        if (list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {
          AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
          // The first argument is the percentage and the second is the item id of the track being
          // downloaded.
          int progress = (int) args[0];
          String itemId = String.valueOf(args[1]);
          Log.e("download", itemId + ", progress: " + progress);
          audioAdapter.progress(progress, itemId);
        }
      } else if (id == NotificationCenter.removeAudio) {
        if (list.getAdapter() != null && list.getAdapter() instanceof AudioAdapter) {
          AudioAdapter audioAdapter = (AudioAdapter) list.getAdapter();
          // Removes the row whose item id matches the argument's text form.
          audioAdapter.remove(String.valueOf(args[0]));
        }
      } else if (id == NotificationCenter.finishPlayer) {
        // When the player finishes, this screen closes itself through the listener.
        if (fragmentListener != null)
          fragmentListener.remove(this);
      } else if (id == NotificationCenter.showPlayer) {
        updatePlayer((AudioVK) args[0]);
      } else if (id == NotificationCenter.updatePlayList) {
        // Only the playlist screen takes the new queue, treating args[0] as a complete first page.
        if(albumVK.ownerId == -1) this.didReceivedNotification(NotificationCenter.audiosLoadet, args[0], 0, activeId, true);
      } else if (id == NotificationCenter.updateAllList) {
        // Redraws whatever adapter is currently set, whether it is the progress, empty or audio
        // adapter.
        list.getAdapter().notifyDataSetChanged();
      }
    } catch (Throwable ignore) {}
  }
}
