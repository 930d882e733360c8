/*
 * Shows the player screen for the track that the MusicPlayer singleton marks as active, with
 * title, artist, size and bitrate, seek bar, times, play and pause, next and previous, replay and
 * shuffle toggles, and a pager of cover pages. The fragment keeps no playback state of its own.
 * Buttons and gestures call MusicPlayer, and MusicPlayer's notifications through
 * NotificationCenter bring the fragment back into update(), which redraws everything from the
 * singleton. Views are looked up and observers registered in onActivityCreated, and the observers
 * are removed in onDestroyView. Closing, opening other screens and showing ads go through the
 * hosting activity's FragmentListener, when there is one.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.Helper;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.SeekBarView;
import dev.garsator.music.UI;
import dev.garsator.music.ZoomOutPageTransformer;
import dev.garsator.music.audioinfo.AudioInfo;

import java.util.ArrayList;

public class AudioPlayerFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {

    private SeekBarView seekBar;
    private TextView music_title, music_artist, music_info, duration_start, duration_end, progressView;
    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * Track currently drawn. update() compares it with MusicPlayer's active track to tell a new
     * track from a refresh of the same one.
     */
    private AudioVK audioVK = null;
    /**
     * Last status read from MusicPlayer for audioVK, compared against STATUS_PLAY and
     * STATUS_LOADING when drawing.
     */
    private int status = -1;
    /**
     * Size details for music_info. They are shown only while their item id matches audioVK's.
     */
    private AudioInfo audioInfo = null;

    /**
     * Page count reported by ViewPagerAdapter.getCount(). It is copied from MusicPlayer's list in
     * updatePager() just before the adapter is notified.
     */
    private int pagerCount = 0;
    /**
     * True while the user drags the seek bar, so position updates from the player do not move the
     * thumb.
     */
    private boolean seekBarUser = false;
    private ImageView replay, shuffle, add, download_and_share, music_state;
    /**
     * Item ids added to the user's list while this fragment lives, so the add button stays hidden
     * for them after each redraw.
     */
    private ArrayList<String> addId;
    /**
     * Set in onAttach only when the activity implements FragmentListener. Otherwise it stays null
     * and every call through it is skipped.
     */
    private FragmentListener fragmentListener = null;

    /**
     * Pulls everything from the MusicPlayer singleton and redraws the screen. When no track is
     * active, the fragment closes itself as Back would, so its entry leaves the back stack.
     */
    private void update() {
        // Runs before the null check, so the page count is refreshed even when the screen is about
        // to close.
        updatePager();
        AudioVK newAudio = MusicPlayer.getInstance().activeAudio;
        if (newAudio == null) {
            // Closed once the transaction adding it has finished; a nested one would throw.
            if (fragmentListener != null) Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) getActivity().onBackPressed();
                }
            });
        } else {
            AudioVK oldAudio = audioVK;
            audioVK = newAudio;
            if (audioVK == null) {
                if (fragmentListener != null) fragmentListener.remove(this);
            } else {
                // Either the first draw (oldAudio null) or a redraw of the same track: times and
                // thumb follow the player's current position. Example: currentDuration 70,
                // duration 200 gives 70 on the left and 130 on the right.
                if (oldAudio == null || oldAudio.getItemId().equals(newAudio.getItemId())) {
                    duration_start.setText(Helper.duration(MusicPlayer.getInstance().currentDuration));
                    try {
                        // Remaining time is the absolute gap between position and length, in the
                        // same unit as duration.
                        duration_end.setText(Helper.duration(Math.abs(MusicPlayer.getInstance().currentDuration - audioVK.duration)));
                    } catch (Throwable e) {
                    }
                    seekBar.setMax(audioVK.duration);
                    seekBar.setProgress(MusicPlayer.getInstance().currentDuration);
                } else {
                    // A different track: size details are read afresh and the thumb starts from 0
                    // until the next position update.
                    audioInfo = MusicPlayer.getInstance().getAudioInfo();
                    seekBar.setMax(audioVK.duration);
                    seekBar.setProgress(0);
                }
                status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());

                music_title.setText(audioVK.title);
                music_artist.setText(audioVK.artist);

                music_state.setImageResource(status == MusicPlayer.STATUS_PLAY
                        ? R.drawable.ic_player_pause
                        : R.drawable.ic_player_play);

                // Size and bitrate are shown only after loading finishes and only when audioInfo
                // belongs to this track; otherwise a placeholder is shown.
                if (status == MusicPlayer.STATUS_LOADING) {
                    music_info.setText("...");
                } else if (audioInfo != null && audioInfo.getItemId().equals(audioVK.getItemId())) {
                    music_info.setText(Helper.size(audioInfo.getSize()) + ", " + Helper.bitrate(audioVK.duration, audioInfo.getSize()) + " kbps");
                } else {
                    music_info.setText("...");
                }

                int index = MusicPlayer.getInstance().activeIndex;
                // -1 means no index, and then the pager is left where it is. The onPageSelected
                // call this scroll triggers finds activeIndex equal to the position, so it does
                // not skip tracks again.
                if (index != -1) {
                    viewPager.setCurrentItem(index, true);
                }

                // Active toggles are tinted with the theme's dark primary color and inactive ones
                // with grey.
                if (MusicPlayer.getInstance().isReplay()) {
                    replay.getDrawable().setColorFilter(AppTheme.getInstance().colorPrimaryDark(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    replay.getDrawable().setColorFilter(Color.parseColor("#585858"), PorterDuff.Mode.SRC_ATOP);
                }
                if (MusicPlayer.getInstance().isShuffle())
                    shuffle.getDrawable().setColorFilter(AppTheme.getInstance().colorPrimaryDark(), PorterDuff.Mode.SRC_ATOP);
                else {
                    shuffle.getDrawable().setColorFilter(Color.parseColor("#585858"), PorterDuff.Mode.SRC_ATOP);
                }

                if (audioVK.fromPhone) {

                }
                // Add is offered only for tracks with a non-zero owner other than the logged-in
                // user that were not added from this screen already.
                if (audioVK.ownerId != 0 && audioVK.ownerId != API.getInstance().userId && addId.indexOf(audioVK.getItemId()) == -1) {
                    add.setVisibility(View.VISIBLE);
                } else {
                    add.setVisibility(View.GONE);
                }
                // Called again after the redraw so the pager reflects the list as it stands once
                // the current item has been set.
                updatePager();
            }
        }
    }

    private void updatePager() {
        // pagerCount must be set before notifyDataSetChanged, because the adapter reads it in
        // getCount(). Any exception is swallowed, and the pager keeps its old pages.
        try {
            pagerCount = MusicPlayer.getInstance().audios.size();
            ((ViewPagerAdapter) viewPager.getAdapter()).notifyDataSetChanged();
        } catch (Throwable e) {
        }
    }

    /**
     * Builds one CoverFragment per position in MusicPlayer's list. Because it extends
     * FragmentStatePagerAdapter, off-screen pages are destroyed with their state saved rather than
     * kept in memory.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return CoverFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pagerCount;
        }
    }

    /**
     * Every view is resolved here, because getView() returns the layout only after onCreateView.
     * All views the redraw touches are assigned before update() runs, and observers are added
     * last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance survives activity recreation, so the list below is reset on each
        // new view.
        setRetainInstance(true);
        addId = new ArrayList<>();

        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("AudioPlayerFragment"));
        View appBar = findViewById(R.id.appBarPlayer);
        // With a known status bar height, the app bar is colored and padded down by that height so
        // its content sits below the status bar.
        if (UI.statusBarHeight != 0) {
            appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
            appBar.setPadding(0, UI.statusBarHeight, 0, 0);
        }

        if (Application.showAds) {
        }

        try {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            // The ad view is made visible only once an ad has loaded.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            if (BaseActivity.LOAD_ADS) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } catch (Throwable e) {
            // If the ad view cannot be set up, showAds is posted for another part of the app to
            // handle.
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }

        music_info = (TextView) findViewById(R.id.music_info);
        progressView = (TextView) findViewById(R.id.progress);
        download_and_share = (ImageView) findViewById(R.id.download_and_share);
        // The percentage view is hidden here. musicDownloadProgress notifications still write into
        // it.
        progressView.setVisibility(View.GONE);
        download_and_share.setVisibility(View.VISIBLE);
        download_and_share.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_more_item));
        download_and_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioVK != null) {
                    // The item menu is opened through a showMenu notification that carries the
                    // track.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showMenu, audioVK);
                }
            }
        });
        replay = (ImageView) findViewById(R.id.replay);
        shuffle = (ImageView) findViewById(R.id.shuffle);
        add = (ImageView) findViewById(R.id.add);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the player's flag changes here; the new tint appears when musicPlayerUpdate
                // triggers update().
                MusicPlayer.getInstance().setReplay();
            }
        });
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayer.getInstance().setShuffle();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden at once, and the id recorded below keeps it hidden across
                // later redraws of this track.
                add.setVisibility(View.GONE);
                APIGet.getInstance().add_or_delete(audioVK);
                Toast.makeText(getContext(), "Добавлено", Toast.LENGTH_LONG).show();
                if (fragmentListener != null)
                    fragmentListener.showAds();
                try {
                    // If recording the id throws, for example with no track set, the fragment
                    // removes itself.
                    addId.add(audioVK.getItemId());
                } catch (Throwable e) {
                    if (fragmentListener != null) fragmentListener.remove(AudioPlayerFragment.this);
                }
            }
        });

        duration_start = (TextView) findViewById(R.id.duration_start);
        duration_end = (TextView) findViewById(R.id.duration_end);
        music_state = (ImageView) findViewById(R.id.music_state);
        music_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioVK != null) {
                    // Status is read fresh at click time rather than from the cached field.
                    // Statuses other than pause, play and loading do nothing.
                    int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                    if (status == MusicPlayer.STATUS_PAUSE) {
                        MusicPlayer.getInstance().play();
                    } else if (status == MusicPlayer.STATUS_PLAY) {
                        MusicPlayer.getInstance().pause();
                    } else if (status == MusicPlayer.STATUS_LOADING) {
                        Toast.makeText(getContext(), "Идет загрузка", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        findViewById(R.id.music_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayer.getInstance().next();
            }
        });
        findViewById(R.id.music_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayer.getInstance().prev();
            }
        });

        seekBar = (SeekBarView) findViewById(R.id.seekBar);
        seekBar.getProgressDrawable().setColorFilter(AppTheme.getInstance().colorPrimary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by the program are ignored, and a drag only updates the two time
                // labels. The player is asked to seek once, on release.
                if (fromUser) {
                    seekBarUser = true;
                    duration_start.setText(Helper.duration(progress));
                    try {
                        duration_end.setText(Helper.duration(Math.abs(progress - audioVK.duration)));
                    } catch (Throwable e) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarUser = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // The seek is sent with the thumb's final position. The flag is cleared
                    // afterwards, even when the seek throws.
                    MusicPlayer.getInstance().setDuration(seekBar.getProgress());
                } catch (Throwable e) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                }
                seekBarUser = false;
            }
        });

        music_artist = (TextView) findViewById(R.id.music_artist);
        music_title = (TextView) findViewById(R.id.music_title);

        toolbar = (Toolbar) findViewById(R.id.appBarPlayerToolBar);
        toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null) fragmentListener.remove(AudioPlayerFragment.this);
            }
        });
        try {
            toolbar.inflateMenu(R.menu.player);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // True is returned only for the playlist item, so other items are left to
                    // other handlers.
                    boolean ok = false;
                    if (menuItem.getItemId() == R.id.action_playlist) {
                        // The playlist screen is opened with a hand-built album whose id and owner
                        // id are both -1.
                        AlbumVK albumVK = new AlbumVK();
                        albumVK.title = "Плейлист";
                        albumVK.id = -1;
                        albumVK.ownerId = -1;
                        ok = true;
                        if (fragmentListener != null)
                            fragmentListener.add(AlbumsAudioFragment.newInstance(albumVK));
                    }
                    return ok;
                }
            });
        } catch (Throwable e) {
        }


        setTitle("Плеер");

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Child fragment manager, because the cover pages are nested inside this fragment.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // swiping the cover pager switches to the next or previous track
            @Override
            public void onPageSelected(int position) {
                if (MusicPlayer.getInstance().activeIndex != position) {
                    // Comparing with activeIndex turns a swipe into a single next() or prev()
                    // call. A swipe to the same position does nothing.
                    if (MusicPlayer.getInstance().activeIndex < position) {
                        MusicPlayer.getInstance().next();
                    } else {
                        MusicPlayer.getInstance().prev();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // First draw happens before observers are registered, so the screen shows the current
        // state at once.
        update();

        // These five registrations match the five removals in onDestroyView. Adding one here needs
        // a matching removal there.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.finishPlayer);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateDuration);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicCoverLoadet);
    }

    /**
     * Valid only between onCreateView and onDestroyView. Outside that window getView() returns
     * null and this throws.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.music_player_fragment, viewGroup, false);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    /**
     * The activity version of onAttach, which the support library still calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragmentListener)
            fragmentListener = (FragmentListener) activity;
    }

    private void setTitle(CharSequence title) {
        // The title is wrapped in a font tag and rendered through Html.fromHtml so it shows in
        // white whatever the toolbar theme is.
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + title + "</font>"));
    }

    public static Fragment newInstance() {
        return new AudioPlayerFragment();
    }

    @Override
    public void didReceivedNotification(final int id, final Object... args) {
        // Notifications may come from any thread, so all handling is moved to the UI thread, where
        // views can be touched.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    // A notification arriving after the fragment is detached asks the app to
                    // rebuild its fragments instead of touching views.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
                } else if (id == NotificationCenter.musicPlayerUpdate) {
                    update();
                } else if (id == NotificationCenter.updateDuration) {
                    // args[0] is the id of the playing item and args[1] its position. A different
                    // id means the track changed, so the whole screen is redrawn before the
                    // position is applied.
                    String from = String.valueOf(args[0]);
                    if (!from.equals(audioVK.getItemId())) {
                        update();
                    }
                    int duration = (Integer) args[1];
                    // While the user drags the seek bar, position updates are ignored so the thumb
                    // stays under the finger.
                    if (!seekBarUser) {
                        seekBar.setProgress(duration);
                        duration_start.setText(Helper.duration(duration));
                        try {
                            duration_end.setText(Helper.duration(Math.abs(duration - audioVK.duration)));
                        } catch (Throwable e) {
                        }
                    }
                } else if (id == NotificationCenter.musicDownloadProgress) {
                    // args[0] is the percentage and args[1] the item id. Progress for other tracks
                    // is ignored.
                    int progress = (Integer) args[0];
                    String audioId = String.valueOf(args[1]);
                    if (audioVK.getItemId().equals(audioId)) {
                        progressView.setText(progress + "%");
                    }
                } else if (id == NotificationCenter.musicCoverLoadet) {
                    // Size details are reread before update(), because update() reads them from
                    // MusicPlayer only when the track changes.
                    audioInfo = MusicPlayer.getInstance().getAudioInfo();
                    update();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers are dropped with the view, because every handler writes into views that no
        // longer exist.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateDuration);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.finishPlayer);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicCoverLoadet);
    }
}
