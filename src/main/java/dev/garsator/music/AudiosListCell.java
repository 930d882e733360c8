/*
 * Shows a fixed list of audios as a vertical stack of inflated rows, one per item, and rebuilds
 * all rows whenever setAudios runs. Tapping a row pauses, resumes or starts playback with the
 * whole list as the queue. A long press asks for the item menu. Each row's look comes from the
 * file registry in Application, the player status and the download state. While attached, the cell
 * listens for player updates, which rebuild the list, and for download progress, which updates
 * only the one tracked progress ring.
 */
package dev.garsator.music;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import java.util.ArrayList;

public class AudiosListCell extends LinearLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The list last passed to setAudios. Row tags index into it. It stays null until the first
     * call, which stops player updates from rebuilding an empty cell.
     */
    private ArrayList<AudioVK> audios;


    /**
     * Every constructor calls this, so sizesLoader exists before setAudios can use it.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        sizesLoader = new SizesLoader();
    }

    public AudiosListCell(Context context) {
        super(context);
        init();
    }

    public AudiosListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudiosListCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Drops every row and builds new ones. The two listeners are shared by all rows, and each row
     * is identified by the Integer tag set in the loop.
     */
    public void setAudios(ArrayList<AudioVK> audios) {
        removeAllViews();
        this.audios = audios;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                final AudioVK audioVK = audios.get(position);
                // An item that is not on the phone and has no URL cannot be played, so an errorVK
                // notification is posted instead.
                if (!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
                } else {
                    // Playing pauses, paused resumes, loading only says so. Any other status
                    // starts playback with the whole list as the queue.
                    int status = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                    if (status == MusicPlayer.STATUS_PLAY) {
                        MusicPlayer.getInstance().pause();
                    } else if (status == MusicPlayer.STATUS_PAUSE) {
                        MusicPlayer.getInstance().play();
                    } else if (status == MusicPlayer.STATUS_LOADING) {
                        Toast.makeText(getContext(), "Идет загрузка...", Toast.LENGTH_LONG).show();
                    } else {
                        // The tapped row's cover shows a spinner at once, before the player
                        // reports a status.
                        ImageView cover = (ImageView) v.findViewById(R.id.cover);
                        cover.setVisibility(VISIBLE);
                        LoadingDrawable loadingDrawable = new LoadingDrawable();
                        loadingDrawable.start();
                        cover.setImageDrawable(loadingDrawable);
                        // The player gets the whole list and the tapped item, so the list becomes
                        // the queue.
                        MusicPlayer.getInstance().setPlayer(audios, audios.get(position));
                    }
                    // Posted now, and again 150 ms later on the UI thread, so observers (this cell
                    // included) refresh a second time after the player may have changed status.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                        }
                    }, 150);
                }

            }
        };
        View.OnLongClickListener onLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The tag is the row index set in the loop below.
                int position = (int) v.getTag();
                AudioVK audioVK = audios.get(position);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showMenu, audioVK);
                // Returning true consumes the long press, so it is not also handled as a click.
                return true;
            }
        };

        for (int i = 0; i < audios.size(); i++) {
            AudioVK audioVK = audios.get(i);
            // Inflated against this layout for its layout params but not attached; it is added at
            // the end of the loop.
            Holder holder = new Holder(LayoutInflater.from(getContext()).inflate(R.layout.audio_item, this, false));
            holder.itemView.setTag(i);
            holder.itemView.setOnLongClickListener(onLong);
            holder.itemView.setOnClickListener(click);
            // When the registry holds a downloaded copy of a non-file item, that copy is used for
            // display. The row tag still indexes the original list, so a click acts on the
            // original item.
            if (Application.getFile(audioVK.getItemId()) != null && !audioVK.isFile()) {
                audioVK = Application.getFile(audioVK.getItemId());
            }

            if (AppSettings.getInstance().showCover()) {
                // Sizes and bitrate are filled in only when the showCover setting is on.
                sizesLoader.display(audioVK, holder.size, holder.bitrate);
            }

            // Unplayable rows are dimmed to half opacity. Alpha is set both ways, so no value is
            // left over.
            if (!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)) {
                ViewCompat.setAlpha(holder.itemView, 0.5f);
            } else {
                ViewCompat.setAlpha(holder.itemView, 1f);
            }

            holder.title.setText(audioVK.title);
            holder.artist.setText(audioVK.artist);
            holder.duration.setText(Helper.duration(audioVK.duration));
            // Every row starts with the play icon. Only the active audio's row changes it below:
            // pause while playing, a spinner while loading. Any other status, paused included,
            // keeps play.
            holder.cover.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_play));
            holder.cover.setVisibility(VISIBLE);
            if (MusicPlayer.activeAudio != null && MusicPlayer.activeAudio.getItemId().equals(audioVK.getItemId())) {
                int playStatus = MusicPlayer.getInstance().getStatusAudio(audioVK.getItemId());
                switch (playStatus) {
                    case MusicPlayer.STATUS_PLAY:
                        holder.cover.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_pause));
                        break;
                    case MusicPlayer.STATUS_LOADING:
                        LoadingDrawable loadingDrawable = new LoadingDrawable();
                        loadingDrawable.start();
                        holder.cover.setImageDrawable(loadingDrawable);
                        break;
                }
            }

            // With downloads enabled, the trailing slot shows download state. Otherwise it becomes
            // a menu button that posts showMenu.
            if (Application.isDownload) {
                // A local file shows the done icon, its size and a bitrate worked out from
                // duration and size, and has no click action.
                if (audioVK.isFile()) {
                    holder.download.setVisibility(VISIBLE);
                    holder.donutProgress.setVisibility(GONE);
                    holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_done));
                    holder.download.setOnClickListener(null);
                    holder.size.setText(Helper.size(audioVK.size));
                    holder.bitrate.setText(Helper.bitrate(audioVK.duration, audioVK.size) + " kbps");
                } else {
                    holder.size.setText("");
                    holder.bitrate.setText("");
                    // The static flag picks the path. When it is false, a running download
                    // (Helper.isDownload) shows a spinner, and otherwise the button hands the
                    // audio to Helper.androidDownloader.
                    if (!AppSettings.isDefaultDownloader) {
                        holder.download.setVisibility(VISIBLE);
                        holder.donutProgress.setVisibility(GONE);
                        if (Helper.isDownload(audioVK)) {
                            LoadingDrawable loadingDrawable = new LoadingDrawable();
                            loadingDrawable.start();
                            holder.download.setImageDrawable(loadingDrawable);
                        } else {
                            holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_download));
                            holder.download.setScaleType(ImageView.ScaleType.CENTER);
                            holder.download.setTag(audioVK);
                            holder.download.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AudioVK audioVK = (AudioVK) v.getTag();
                                    Helper.androidDownloader(audioVK);
                                }
                            });
                        }
                    } else {
                        // The download service's status for this id decides between progress ring,
                        // download button, queued ring and done icon.
                        switch (DownloadServiceOld.isStatus(audioVK.getItemId())) {
                            case DownloadServiceOld.STATUS_ACTIVE: // progress
                                holder.download.setOnClickListener(null);
                                holder.download.setVisibility(GONE);
                                holder.donutProgress.setVisibility(VISIBLE);
                                // Starts from the service's shared progress value.
                                holder.donutProgress.setProgress(DownloadServiceOld.progress);
                                holder.donutProgress.setTag(audioVK.getItemId());
                                // Only one ring is tracked. If several rows were active, the last
                                // one built gets the progress updates.
                                mDonutProgress = holder.donutProgress;
                                break;
                            case DownloadServiceOld.STATUS_NOT_ACTIVE: // download
                                holder.download.setVisibility(VISIBLE);
                                holder.donutProgress.setVisibility(GONE);
                                holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_download));
                                holder.download.setScaleType(ImageView.ScaleType.CENTER);
                                holder.download.setTag(audioVK);
                                holder.download.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final AudioVK audioVK = (AudioVK) v.getTag();
                                        if (!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)) {
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
                                        } else {
                                            // The choice of downloader is made again at tap time
                                            // through the instance setting. The service path
                                            // passes the audio as its toString form under the
                                            // audio extra.
                                            if (AppSettings.getInstance().isDefaultDownloader()) {
                                                Intent intent = new Intent(Application.applicationContext, DownloadServiceOld.class);
                                                intent.putExtra("audio", audioVK.toString());
                                                Application.applicationContext.startService(intent);
                                            } else {
                                                Helper.androidDownloader(audioVK);
                                            }
                                        }
                                    }
                                });
                                break;
                            case DownloadServiceOld.STATUS_QUEUE: // wait
                                holder.download.setOnClickListener(null);
                                holder.download.setVisibility(GONE);
                                holder.donutProgress.setVisibility(VISIBLE);
                                // Queued items show an empty ring and ignore taps.
                                holder.donutProgress.setProgress(0);
                                break;
                            case DownloadServiceOld.STATUS_SAVE: // done
                                holder.download.setVisibility(VISIBLE);
                                holder.donutProgress.setVisibility(GONE);
                                holder.download.setTag(audioVK);
                                holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_done));
                                holder.download.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final AudioVK audioVK = (AudioVK) v.getTag();
                                        // A saved item posts downloadNew with the audio when
                                        // tapped.
                                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.downloadNew, audioVK);
                                    }
                                });
                                break;
                        }
                    }
                }
            } else {
                holder.download.setVisibility(VISIBLE);
                holder.donutProgress.setVisibility(GONE);
                holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_more_item));
                holder.download.setScaleType(ImageView.ScaleType.CENTER);
                holder.download.setTag(audioVK);
                holder.download.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AudioVK audioVK = (AudioVK) v.getTag();
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showMenu, audioVK);
                    }
                });
            }
            // These scale types replace the CENTER type set on the download button in the branches
            // above.
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.download.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(holder.itemView);
        }
    }


    /**
     * The ring of the row last marked as actively downloading, matched against incoming progress
     * by its item id tag. It is null until such a row is built.
     */
    private DonutProgress mDonutProgress;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attach and detach, so a detached cell receives no notifications.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicDownloadProgress);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
    }

    private SizesLoader sizesLoader;

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.musicDownloadProgress) {
            final String itemId = String.valueOf(args[1]);
            final int progress = (int) args[0];
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (mDonutProgress != null && itemId.equals(String.valueOf(mDonutProgress.getTag()))) {
                        mDonutProgress.setProgress(progress);
                    }
                }
            });

        } else if (id == NotificationCenter.musicPlayerUpdate) {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Any player update rebuilds the whole list from the stored audios, once set.
                    if (audios != null) setAudios(audios);
                }
            });
        }
    }

    /**
     * Looks up a row's child views once. When the theme uses an image background, it recolors all
     * five text views with the theme's text color.
     */
    class Holder {

        View itemView;
        TextView title;
        TextView artist;
        ImageView cover;
        ImageView download;
        DonutProgress donutProgress;
        TextView duration;
        TextView size;
        TextView bitrate;

        public Holder(View itemView) {
            this.itemView = itemView;
            title = (TextView) itemView.findViewById(R.id.title);
            artist = (TextView) itemView.findViewById(R.id.artist);
            cover = (ImageView) itemView.findViewById(R.id.cover);
            download = (ImageView) itemView.findViewById(R.id.download);
            donutProgress = (DonutProgress) itemView.findViewById(R.id.progress);
            duration = (TextView) itemView.findViewById(R.id.duration);
            size = (TextView) itemView.findViewById(R.id.size);
            bitrate = (TextView) itemView.findViewById(R.id.bitrate);

            if (AppTheme.isImageBg) {
                bitrate.setTextColor(AppTheme.getInstance().getTextColor());
                duration.setTextColor(AppTheme.getInstance().getTextColor());
                artist.setTextColor(AppTheme.getInstance().getTextColor());
                size.setTextColor(AppTheme.getInstance().getTextColor());
                title.setTextColor(AppTheme.getInstance().getTextColor());
            }
        }
    }
}
