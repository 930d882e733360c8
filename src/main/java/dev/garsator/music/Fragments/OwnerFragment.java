package dev.garsator.music.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.ChatVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.Helper;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.UI;

import java.util.ArrayList;
import java.util.List;

public class OwnerFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ProgressBar player_progress;

    private int ownerId;

    private FragmentListener fragmentListener=null;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        if(activity instanceof FragmentListener){
            fragmentListener=(FragmentListener)activity;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showPlayer);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateDuration);
    }

    private void updatePlayer(final AudioVK audio){
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioVK audioVK = audio;
                    if(audio == null){
                        audioVK = MusicPlayer.getInstance().activeAudio;
                    }
                    getView().findViewById(R.id.player).setVisibility(audioVK == null ? View.GONE:View.VISIBLE);
                    if(audioVK!=null){
                        ((TextView)getView().findViewById(R.id.player_title)).setText(audioVK.title);
                        ((TextView)getView().findViewById(R.id.player_artist)).setText(audioVK.artist);
                        final ImageView player_cover=((ImageView) getView().findViewById(R.id.player_cover));

                        // 2 - playing, 3 - paused, 4 - buffering
                        final int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                        switch (status){
                            case MusicPlayer.STATUS_PAUSE:
                                player_cover.setImageResource(R.drawable.ic_player_play);
                                break;
                            case MusicPlayer.STATUS_LOADING:
                            case MusicPlayer.STATUS_PLAY:
                                player_cover.setImageResource(R.drawable.ic_player_pause);
                                break;
                        }
                        player_cover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(status == MusicPlayer.STATUS_PLAY){
                                    MusicPlayer.getInstance().pause();
                                }else if(status == MusicPlayer.STATUS_PAUSE){
                                    MusicPlayer.getInstance().play();
                                }else {
                                    int s = MusicPlayer.getInstance().togglePlayPause();
                                    switch (s){
                                        case MusicPlayer.STATUS_PAUSE:
                                            player_cover.setImageResource(R.drawable.ic_player_play);
                                            break;
                                        case MusicPlayer.STATUS_LOADING:
                                        case MusicPlayer.STATUS_PLAY:
                                            player_cover.setImageResource(R.drawable.ic_player_pause);
                                            break;
                                    }
                                }
                            }
                        });
                        player_progress.setMax(audioVK.duration);
                        player_progress.setProgress(MusicPlayer.getInstance().currentDuration);
                    }
                }catch (Throwable ignored){}
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true); //не пересоздавать

        findViewById(R.id.player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentListener!=null){
                    fragmentListener.add(AudioPlayerFragment.newInstance());
                }
            }
        });

        player_progress=(ProgressBar)findViewById(R.id.player_progress);
        updatePlayer(null);

        ownerId=getArguments().getInt("owner_id");

        Log.e("GetDialogs",String.valueOf(ownerId));
        String title = ownerId>0?"Профиль" : "Группа";

        {

            if(ownerId>2000000000){
                ChatVK c = API.getInstance().chats.get(Math.abs(ownerId - 2000000000));
                if(c != null) title = c.title;
                else title = "Чат";
            }else if(ownerId>0){
                UserVK u = API.getInstance().users.get(ownerId);
                if(u!=null) title = u.first_name+" "+u.last_name;
            }else {
                GroupVK g = API.getInstance().groups.get(Math.abs(ownerId));
                if(g!=null) title = g.title;
            }
            String link = "https://vk.com/";
            if(ownerId>2000000000){
                link+="im?sel=c"+(ownerId-2000000000);
            }else if(ownerId>0){
                link+="id"+ownerId;
            }else{
                link+="club"+Math.abs(ownerId);
            }

            Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("OwnerFragment")
                .putContentType(ownerId>2000000000?"chat":ownerId>0?"user":"group")
                .putContentId(String.valueOf(ownerId))
                .putCustomAttribute("link",link));

        }

        View appBar=findViewById(R.id.appBarOwner);
        if(UI.statusBarHeight!=0){

            appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
            appBar.setPadding(0, UI.statusBarHeight,0,0);
        }

        //admob
        if(Application.showAds){

        }
        try {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }catch (Throwable ignored){
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds,0);
        }

        toolbar = (Toolbar) findViewById(R.id.ownerToolBar);
        toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());

        toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentListener!=null){
                    fragmentListener.remove(OwnerFragment.this);
                }
            }
        });
        setTitle(title);


        viewPager=(ViewPager) findViewById(R.id.pager);
        if(AppTheme.isImageBg){

        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        if(ownerId<=2000000000) {
            adapter.addFragment(WallFragment.newInstance(ownerId), "Стена");
            adapter.addFragment(ListFragment.newInstance(ownerId), "Список");
            adapter.addFragment(AlbumsFragment.newInstance(ownerId), "Альбомы");
        }
        adapter.addFragment(ListFragment.newInstanceMsg(ownerId), "Диалог");
        viewPager.setAdapter(adapter);

        tabLayout=(TabLayout)findViewById(R.id.ownerTabs);
        tabLayout.setSelectedTabIndicatorColor(AppTheme.getInstance().colorAccent());
        tabLayout.setTabTextColors(Color.parseColor("#CCffffff"),Color.parseColor("#ffffff"));
        tabLayout.setSelectedTabIndicatorHeight(UI.dp(2));
        tabLayout.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        tabLayout.setupWithViewPager(viewPager);

        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.showPlayer);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateDuration);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if(id == NotificationCenter.musicPlayerUpdate){
            if(args[0] instanceof AudioVK){
                updatePlayer((AudioVK) args[0]);
            }else {
                updatePlayer(null);
            }
        }else if(id == NotificationCenter.showPlayer){
            updatePlayer((AudioVK) args[0]);
        }else if(id == NotificationCenter.updateDuration){
            int current=(Integer) args[1];
            player_progress.setProgress(current);
        }
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter  {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
            Log.e("ListFragment","ok adapter");
        }

        @Override
        public Fragment getItem(int position) {
            Log.e("ListFragment","get Fragment");
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            Log.e("ListFragment","add Fragment");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private View findViewById(int id){
         return getView().findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        View view = inflater.inflate(R.layout.owner_fragment, viewGroup, false);
        view.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
        return view;
    }

    public static OwnerFragment newInstance(int ownerId){
        Bundle args = new Bundle();
        args.putInt("owner_id",ownerId);
        OwnerFragment fragment = new OwnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setTitle(CharSequence title){
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + Html.escapeHtml(title) + "</font>"));
    }

}
