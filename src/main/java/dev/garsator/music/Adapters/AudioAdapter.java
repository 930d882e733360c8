/*
 * A RecyclerView adapter for a track list whose rows are AudioVK tracks or the String "ads", which
 * stands for a native ad row. It holds three lists: the full list, a search snapshot and a
 * snapshot of saved files. getItems shows saved files first, then search results, then the full
 * list. The parallel index list holds the id of each shown row, and updateIndex rebuilds it after
 * changes so that remove and update can turn a track id into a row position. Binding reads the
 * player's active track and the download state to pick each row's icons, and a drag that ends
 * writes the new order back into the player queue.
 */
package dev.garsator.music.Adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.DonutProgress;
import dev.garsator.music.DownloadServiceOld;
import dev.garsator.music.Helper;
import dev.garsator.music.ItemTouchHelperAdapter;
import dev.garsator.music.LoadingDrawable;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.R;
import dev.garsator.music.SizesLoader;

import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * The tag under which every failure in this adapter is written to AppLog.
     */
    public static String LOG = "AudiosList";

    /**
     * Holds the track being bound and is overwritten on each bind; click listeners read their
     * track from the view's tag instead.
     */
    private AudioVK audioVK;
    /**
     * The progress ring of the last row bound while its download was active; progress() updates
     * only this ring.
     */
    private DonutProgress mDonutProgress = null;
    /**
     * isSave wins over isSearch in getItems, so search results stay hidden while the saved view is
     * on.
     */
    private boolean isSearch = false;
    private boolean isSave = false;

    /**
     * Saved tracks whose files exist; showSaved builds it, and remove also takes entries out of
     * it.
     */
    private ArrayList files = new ArrayList<>();
    /**
     * Row i of the shown list has its track id, or "ads", at position i here; it goes stale until
     * updateIndex runs again.
     */
    private ArrayList<String> index = new ArrayList<>();
    /**
     * May hold AudioVK tracks and the "ads" placeholder string, which is why these lists are
     * untyped.
     */
    private ArrayList items = new ArrayList();
    private ArrayList search = new ArrayList();

    @Override
    public int getItemViewType(int position) {
        // The String "ads" placeholder gets view type 1, which onCreateViewHolder turns into an ad
        // row; every other entry gets type 0.
        Object object = getItems().get(position);
        if (object instanceof String) {
            return 1;
        }
        return 0;
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition, boolean end) {
        boolean moved = false;
        try {
            // With two or fewer tracks in the player queue nothing moves and false is returned,
            // which tells the caller the drag was not taken.
            if (MusicPlayer.getInstance().audios.size() > 2) {
                if (end){
                    // During a drag only the view moves; the player queue is reordered once when
                    // the gesture ends, then becomes the adapter's own list so both share one
                    // order. Positions are the adapter's, which count the ad row, so the queue
                    // indexes are those of the tracks at these positions.
                    // A row that is not in the queue leaves the queue as it is.
                    int from = MusicPlayer.audios.indexOf(getItems().get(fromPosition)), to = MusicPlayer.audios.indexOf(getItems().get(toPosition));
                    // Removing first and then inserting puts the track at the target index: moving
                    // from 1 to 4 in [A,B,C,D,E] takes out B and inserts it at 4, giving
                    // [A,C,D,E,B].
                    if (from != -1 && to != -1) MusicPlayer.audios.add(to, MusicPlayer.audios.remove(from));
                    Log.e("MusicPlayerMove", "List: " + items);
                    MusicPlayer.getInstance().move(MusicPlayer.audios);
                    this.items = MusicPlayer.audios;
                    // The order changed, so the positions in index are rebuilt before the redraw.
                    updateIndex();

                    try {
                        notifyDataSetChanged();
                    } catch (Throwable e){
                        Log.e("MusicPlayerMove", "#1 " + e);
                    }
                } else {
                    try {
                        notifyItemMoved(fromPosition, toPosition);
                    } catch (Throwable e){
                        Log.e("MusicPlayerMove", "#2" + e);
                    }
                }
                // True is returned for both the moving and the final step, but not when an
                // exception was caught first.
                moved = true;
            }
        } catch (Throwable e){
            AppLog.addLog(LOG, "onItemMove", String.valueOf(e));
        }

        return moved;
    }

    /**
     * Returns false only when a non-empty query matches no track; an empty query ends the search
     * and returns true.
     */
    public boolean search(String s) {
        boolean hasResults = true;
        if (TextUtils.isEmpty(s)) {
            isSearch = false;
            this.search.clear();
            notifyDataSetChanged();
            updateIndex();
        } else {
            // A new snapshot is built from the full list on each query; ad placeholders are
            // skipped, so search results contain no ad row.
            this.search = new ArrayList();
            for (Object object : this.items) {

                if (object instanceof AudioVK) {
                    AudioVK audioVK = (AudioVK) object;
                    if (audioVK.isSearch(s)) {
                        this.search.add(audioVK);
                    }
                }
            }
            this.isSearch = true;
            notifyDataSetChanged();
            if (this.search.size() == 0) {
                updateIndex();
                hasResults = false;
            } else {
                updateIndex();
            }
        }
        return hasResults;
    }

    private void updateIndex() {
        try {
            // The lock is the shown list object, which getItems can swap, so it only keeps out
            // code that locks the same list.
            synchronized (getItems()) {
                this.index = new ArrayList<>();
                ArrayList items = getItems();
                for (Object object : items) {
                    if (object instanceof AudioVK) {
                        AudioVK audio = (AudioVK) object;
                        this.index.add(audio.getItemId());
                    } else {
                        // Any entry that is not a track is recorded as "ads", so index stays the
                        // same length as the shown list.
                        this.index.add("ads");
                    }
                }
            }
        } catch (Throwable e){
            // If the rebuild fails, it logs, redraws everything and posts showAds.
            AppLog.addLog(LOG, "updateIndex", String.valueOf(e));
            notifyDataSetChanged();
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }

    /**
     * The position comes from the index of the shown list; the item shown there leaves the full
     * list, the search results and the saved files shown.
     */
    public void remove(String aid) {
        try {
            // An unknown id returns here and skips the redraw at the end; every other path, a
            // caught failure included, reaches it.
            int index = this.index.indexOf(aid);
            if (index == -1) {
                return;
            }
            Object item = getItems().get(index);
            // The item is removed as an object from all three lists, so a track found through the
            // search results also leaves the full list.
            this.items.remove(item);
            this.search.remove(item);
            this.files.remove(item);
            updateIndex();
        } catch (Throwable e){
            AppLog.addLog(LOG, "remove", String.valueOf(e));
            notifyDataSetChanged();
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each ad row gets a new NativeExpressAdView built in code; track rows are inflated from
        // the layout.
        return (viewType == 1) ?
                new AdsHolder(new NativeExpressAdView(parent.getContext())) :
                new AudioAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder _holder, int position) {
        // Ad rows need no binding, because their ad is requested when the holder is built.
        if (_holder instanceof AdsHolder) return;

        final Holder holder = (AudioAdapter.Holder) _holder;
        Object object = getItems().get(position);

        if (object instanceof AudioVK) {

            try {
                this.audioVK = (AudioVK) object;

                // A track that is not on the phone and has no URL cannot play, so its row is
                // dimmed to 0.2 alpha; every other row is set back to full alpha because the views
                // are recycled.
                if(!this.audioVK.fromPhone && TextUtils.isEmpty(this.audioVK.url)){
                    ViewCompat.setAlpha(holder.itemView, 0.2f);
                }else{
                    ViewCompat.setAlpha(holder.itemView, 1f);
                }


            }catch (Throwable e){
                // If reading the track fails, showAds is posted and the row keeps whatever the
                // recycled view showed.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                return;
            }

            // When Application.getFile returns a record for this id, that record is used for the
            // rest of the binding.
            if(Application.getFile(this.audioVK.getItemId()) != null){
                this.audioVK = Application.getFile(this.audioVK.getItemId());
            }

            holder.title.setText(this.audioVK.title);

            if(this.audioVK.lyrics_id > 0) {
                // A track with lyrics gets a bold TXT prefix before the artist name.
                holder.artist.setText(Html.fromHtml("<b>TXT</b> | " + this.audioVK.artist));
            } else {
                holder.artist.setText(this.audioVK.artist);
            }

            holder.duration.setText(Helper.duration(this.audioVK.duration));

            // Only the active track shows the state icon: loading an animated loader, paused play,
            // playing pause, not playing and queued hide it when covers are off; any other code
            // leaves the cover as the recycled view had it.
            if(MusicPlayer.activeAudio != null && MusicPlayer.activeAudio.getItemId().equals(this.audioVK.getItemId())){

                int status = MusicPlayer.getInstance().getStatusAudio(this.audioVK.getItemId());

                switch (status){

                    default:
                        break;

                    case MusicPlayer.STATUS_LOADING:
                        holder.cover.setVisibility(View.VISIBLE);
                        LoadingDrawable loadingDrawable = new LoadingDrawable();
                        loadingDrawable.start();
                        holder.cover.setImageDrawable(loadingDrawable);
                        break;

                    case MusicPlayer.STATUS_NOT_PLAY:
                    case MusicPlayer.STATUS_QUEUE:
                        if(!AppSettings.getInstance().showCover()){
                            holder.cover.setVisibility(View.GONE);
                        }
                        break;

                    case MusicPlayer.STATUS_PAUSE:
                        holder.cover.setVisibility(View.VISIBLE);
                        holder.cover.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_play));
                        break;

                    case MusicPlayer.STATUS_PLAY:
                        holder.cover.setVisibility(View.VISIBLE);
                        holder.cover.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_pause));
                        break;
                }

            }else{
                // Rows other than the active track always hide the cover slot, whatever the cover
                // setting.
                holder.cover.setVisibility(View.GONE);
            }

            // With downloads enabled the right-hand button shows download state; otherwise it
            // becomes a menu button that posts showMenu with the track.
            if(Application.isDownload){

                // The tag carries this row's track, because the audioVK field is overwritten by
                // the next bind before the button is clicked.
                holder.download.setTag(this.audioVK);

                // A track already stored as a file shows the done icon and uses the shared
                // downloadClick listener instead of starting a download.
                if (this.audioVK.isFile()) {
                    holder.download.setVisibility(View.VISIBLE);
                    holder.donutProgress.setVisibility(View.GONE);
                    holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_done));
                    holder.download.setOnClickListener(downloadClick);
                    // Size and bitrate are filled only when a real size is known, keeping a size
                    // of 0 or 1 from yielding a meaningless bitrate; otherwise they are blank.
                    if(this.audioVK.size > 1){
                        holder.size.setText(Helper.size(this.audioVK.size));
                        holder.bitrate.setText(Helper.bitrate(this.audioVK.duration, this.audioVK.size) + " kbps");
                    } else {
                        holder.size.setText("");
                        holder.bitrate.setText("");
                    }
                } else {

                    // While Helper.isDownload reports the track, an animated loader takes the
                    // download slot and the progress ring is hidden.
                    if (Helper.isDownload(this.audioVK)) {

                        holder.donutProgress.setVisibility(View.GONE);
                        holder.download.setVisibility(View.VISIBLE);
                        LoadingDrawable loadingDrawable = new LoadingDrawable();
                        loadingDrawable.start();
                        holder.download.setImageDrawable(loadingDrawable);

                    } else {
                        switch (DownloadServiceOld.isStatus(this.audioVK.getItemId())) {
                            case DownloadServiceOld.STATUS_ACTIVE:
                                holder.donutProgress.setVisibility(View.VISIBLE);
                                holder.download.setVisibility(View.GONE);
                                // Only one progress ring is tracked, the last one bound while
                                // active, so progress() updates just that row.
                                mDonutProgress = holder.donutProgress;
                                mDonutProgress.setTag(this.audioVK.getItemId());
                                mDonutProgress.setProgress(DownloadServiceOld.progress);
                                break;
                            // A queued download shows the ring but does not track it, so
                            // progress() does not update this row.
                            case DownloadServiceOld.STATUS_QUEUE:
                                holder.donutProgress.setVisibility(View.VISIBLE);
                                holder.download.setVisibility(View.GONE);
                                break;
                            default:
                                holder.donutProgress.setVisibility(View.GONE);
                                holder.download.setVisibility(View.VISIBLE);
                                holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_action_download));
                                holder.download.setScaleType(ImageView.ScaleType.CENTER);
                                break;
                        }

                        // A new listener is set on each bind of an unsaved track, and it reads the
                        // track from the tag set above.
                        holder.download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AudioVK audio = (AudioVK) v.getTag();
                                Log.e("DownloadService", "click: " + audio);
                                // Only a track that is not yet a file and has a URL starts a
                                // download; a click on any other track changes nothing.
                                if (!audio.isFile() && !TextUtils.isEmpty(audio.url)) {

                                    // The setting chooses the download route: DownloadServiceOld,
                                    // given the track's string form as the "audio" extra, or
                                    // Helper.androidDownloader.
                                    if (AppSettings.getInstance().isDefaultDownloader()) {
                                        Log.e("DownloadService", "isDefaultDownloader: true");
                                        Intent intent = new Intent(Application.applicationContext, DownloadServiceOld.class);
                                        intent.putExtra("audio", audio.toString());
                                        Application.applicationContext.startService(intent);
                                    } else {
                                        Log.e("DownloadService", "isDefaultDownloader: false");
                                        Helper.androidDownloader(audio);
                                    }

                                    // The ring replaces the button at once, before any status
                                    // comes back from the download.
                                    holder.download.setVisibility(View.GONE);
                                    holder.donutProgress.setVisibility(View.VISIBLE);
                                }
                                Log.e("DownloadService", "ok");
                            }
                        });
                    }
                }
            } else {

                holder.download.setVisibility(View.VISIBLE);
                holder.donutProgress.setVisibility(View.GONE);

                holder.download.setTag(this.audioVK);
                holder.download.setImageDrawable(AppTheme.getInstance().getIcon(R.drawable.ic_more_item));
                holder.download.setScaleType(ImageView.ScaleType.CENTER);

                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioVK audio = (AudioVK) v.getTag();
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showMenu, audio);
                    }
                });
            }

            // Both scale types are set after the branches, so CENTER_INSIDE overrides the CENTER
            // set earlier in this bind.
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.download.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The size loader fills the size and bitrate only for tracks that are not files and
            // only while the cover flag is on; saved files got theirs above.
            if (AppSettings.showCover && !this.audioVK.isFile()) {
                this.sizeLoader.display(this.audioVK, holder.size, holder.bitrate);
            }

        }
    }

    /**
     * Shared by every row whose track is a saved file; its tag is the track of the clicked row.
     */
    private View.OnClickListener downloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The counter is shared through BaseActivity: counting from 0, the eighth click takes
            // it to 8, which posts showAds and resets it to 0.
            BaseActivity.showAds++;
            if(BaseActivity.showAds > 7){
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                BaseActivity.showAds = 0;
            }

            AudioVK audioVK = (AudioVK) v.getTag();

            // A track whose ownerId is 0 posts showAds; any other track posts errorVK only if it
            // is not on the phone and has no URL.
            if(audioVK.ownerId == 0){
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }else {
                if(!audioVK.fromPhone && TextUtils.isEmpty(audioVK.url)){
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
                }
            }
        }
    };

    @Override
    public int getItemCount() {
        return getItems().size();
    }


    /**
     * Only AudioVK entries are taken, and a track is skipped when its id is already in index,
     * which lists the ids of the shown list.
     */
    public void addItems(ArrayList items) {

        try {

            // The count of the shown list before anything is appended; the insert notice starts at
            // this position.
            int total = getItemCount();

            for (Object object : items) {
                if (object instanceof AudioVK){
                    AudioVK audio = (AudioVK) object;
                    if (this.index.indexOf(audio.getItemId()) == -1) {
                        this.items.add(audio);
                    }
                }
            }

            updateIndex();


            try {
                // The new rows are reported inserted after the ones shown: with 10 shown and 5
                // added that is 5 rows from 10; a failure falls back to a full redraw.
                notifyItemRangeInserted(total, getItemCount() - total);
            } catch (Throwable e) {
                AppLog.addLog(LOG, "addItems", String.valueOf(e));
                try {
                    notifyDataSetChanged();
                } catch (Throwable eq) {
                    AppLog.addLog(LOG, "addItems", String.valueOf(eq));
                }
            }

        }catch (Throwable E){
            AppLog.addLog(LOG, "addItems", String.valueOf(E));
        }

        // A single ad placeholder goes in at position 3 of the full list once it holds more than
        // four items; the index is rebuilt so that it counts the placeholder too, and the row is
        // reported inserted when the full list is the one shown.
        if(BaseActivity.LOAD_ADS && this.items.size() > 4 && this.items.indexOf("ads") == -1){
            // Inserting at 3 moves the tracks after it down by one row, which is why the index is
            // rebuilt straight away.
            this.items.add(3, "ads");
            updateIndex();
            if (getItems() == this.items) notifyItemInserted(3);
        }
    }

    /**
     * Runs on the UI thread, so callers on other threads can use it.
     */
    public void update(final String _id) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null id into "null", so a null id and "list" both redraw
                // every row.
                String id = String.valueOf(_id);
                if (id.equals("list") || id.equals("null")) {
                    notifyDataSetChanged();
                } else {
                    int index = AudioAdapter.this.index.indexOf(id);
                    // An id missing from index redraws every row; a known id redraws just its own
                    // row.
                    if (index == -1) {
                        notifyDataSetChanged();
                    } else {
                        try {
                            notifyItemChanged(index);
                        }catch (Throwable e){
                            AppLog.addLog(LOG, "update", String.valueOf(e));
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the size and bitrate shown for tracks that are not saved files.
     */
    private SizesLoader sizeLoader = new SizesLoader();

    /**
     * Turning the view on keeps only tracks that are files and that APIGet still finds, and
     * returns the sum of their sizes: two files of 3000 and 5000 return 8000; turning it off
     * returns 0.
     */
    public long showSaved(boolean show) {
        long size = 0;

        try {
            if (show) {
                // A new snapshot on each call, so files saved later appear only after
                // showSaved(true) runs again.
                this.files = new ArrayList();

                for (Object object : this.items) {
                    if (object instanceof AudioVK) {
                        AudioVK audio = (AudioVK) object;
                        if (audio.isFile() && APIGet.getInstance().isFile(audio.file)) {
                            size = size + audio.size;
                            this.files.add(audio);
                        }
                    }
                }

                this.isSave = true;
                notifyDataSetChanged();
                if (this.files.size() == 0) {
                    updateIndex();
                } else {
                    updateIndex();
                }
            } else {
                this.isSave = false;
                this.files.clear();
                notifyDataSetChanged();
                updateIndex();
            }
        }catch (Throwable e){
            // On failure the sizes summed so far are still returned.
            AppLog.addLog(LOG, "showSaved", String.valueOf(e));
        }
        return size;
    }

    public void progress(int progress, String itemId) {
        // The ring changes only when the id matches the tag set on the tracked ring; otherwise the
        // mismatch is only logged.
        if(mDonutProgress != null && itemId.equals(String.valueOf(mDonutProgress.getTag()))) {
            Log.e("download", "set");
            mDonutProgress.setProgress(progress);
        }else{
            Log.e("download", "null");
            Log.e("download", "itemId: " + itemId);
            if (mDonutProgress == null) {
                Log.e("download", "mDonutProgress: null");
            }else {
                Log.e("download", String.valueOf(mDonutProgress.getTag()));
            }
        }
    }

    /**
     * Finds the row's views once, applies the theme's text colour to them with an image
     * background, and adds the download-all long press when downloads are enabled.
     */
    class Holder extends RecyclerView.ViewHolder {

        TextView title;
        TextView artist;
        ImageView cover;
        ImageView download;
        DonutProgress donutProgress;
        TextView duration;
        TextView size;
        TextView bitrate;

        public Holder(View itemView) {
            super(itemView);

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

            if(Application.isDownload) {
                download.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder alert;
                        // The long press asks for confirmation before anything is started, and
                        // both answers post showAds.
                        alert = new AlertDialog.Builder(download.getContext());
                        alert.setTitle("Скачать все?");
                        alert.setCancelable(false);
                        alert.setMessage("Вы действительно хотите скачать все песни?");

                        alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Goes over the full list rather than the shown one, so every
                                // unsaved track with a URL is started, even during a search or in
                                // the saved view.
                                for (Object object : items) {

                                    if (object instanceof AudioVK) {
                                        AudioVK audio = (AudioVK) object;
                                        if (!audio.isFile() && !TextUtils.isEmpty(audio.url)) {

                                            if (AppSettings.getInstance().isDefaultDownloader()) {
                                                Intent intent = new Intent(Application.applicationContext, DownloadServiceOld.class);
                                                intent.putExtra("audio", audio.toString());
                                                Application.applicationContext.startService(intent);
                                            } else {
                                                Helper.androidDownloader(audio);
                                            }
                                        }
                                    }
                                }

                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                            }
                        }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                            }
                        }).show();
                        return true;
                    }
                });
            }

        }
    }

    /**
     * Empties the full list and index without notifying; the search and saved snapshots are kept.
     */
    public void clear() {
        this.index.clear();
        this.items.clear();
    }

    private ArrayList getItems(){
        // Saved view first, then search, then the full list; every position and count in the
        // adapter refers to this choice.
        return  this.isSave ? this.files :isSearch ? this.search : this.items;
    }

    /**
     * Returns a new list of just the shown tracks, without ad placeholders, so its positions can
     * differ from row positions after an ad row.
     */
    public ArrayList getAudios(){
        ArrayList<AudioVK> audioVKs = new ArrayList<>();

        ArrayList items = getItems();

        for (Object object : items) {
            if (object instanceof AudioVK){
                audioVKs.add((AudioVK) object);
            }
        }

        return audioVKs;
    }

    public Object getItemByPosition(int position){
        // The entry may be the "ads" string rather than a track.
        return getItems().get(position);
    }

    public void onDestory(){
    }

    private class AdsHolder extends RecyclerView.ViewHolder {

        NativeExpressAdView nativeExpressAdView;

        public AdsHolder(View itemView) {
            super(itemView);

            // The row's view is the ad view itself, created in onCreateViewHolder.
            nativeExpressAdView = (NativeExpressAdView) itemView;
            nativeExpressAdView.setBackgroundColor(Color.parseColor("#BDBDBD"));

            // The ad stays hidden until onAdLoaded, so a failed load leaves an empty row.
            nativeExpressAdView.setVisibility(View.GONE);
            nativeExpressAdView.setAdUnitId(Helper.getString(R.string.native_ads1));
            // Width -1 asks for the full width of the row, with a height of 100 dp.
            nativeExpressAdView.setAdSize(new AdSize(-1, 100));
            nativeExpressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    nativeExpressAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdLeftApplication() {
                    // Once the user leaves the app through the ad, the row's view is hidden.
                    itemView.setVisibility(View.GONE);
                }
            });

            nativeExpressAdView.loadAd(new AdRequest.Builder().build());
        }
    }
}
