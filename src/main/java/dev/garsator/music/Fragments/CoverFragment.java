/*
 * Shows the cover art, artist and title of one track from MusicPlayer's current audio list, picked
 * by the position stored in the fragment's arguments. Artist and title appear at once beside a
 * placeholder. Meanwhile a background thread reads AudioInfo from the local file when one exists,
 * or else from the track's URL, and swaps the placeholder for the cover bitmap on the UI thread.
 * When no cover is found, the placeholder stays.
 */
package dev.garsator.music.Fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.Helper;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.R;
import dev.garsator.music.audioinfo.AudioInfo;

import java.io.File;

public class CoverFragment extends Fragment {
    
    private ImageView coverView;
    private View placeholder;
    
    @Override
    public void onActivityCreated(Bundle data) {
        super.onActivityCreated(data);
        setRetainInstance(true);
        // A position outside the current audio list, a null entry or any exception leaves the view
        // as inflated, with nothing filled in.
        int position = getArguments().getInt("position");
        try {
            if (position>=0 && position<MusicPlayer.getInstance().audios.size()) {
                final AudioVK audioVK = MusicPlayer.getInstance().audios.get(position);
                if (audioVK!=null) {
                    coverView = (ImageView)getView().findViewById(R.id.cover);
                    placeholder = getView().findViewById(R.id.placeholder);
                    placeholder.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.GONE);
                    
                    TextView artist = (TextView)getView().findViewById(R.id._artist);
                    TextView title = (TextView)getView().findViewById(R.id._title);
                    
                    artist.setText(audioVK.artist);
                    title.setText(audioVK.title);
                    
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            AudioInfo info = null;
                            // The local file is read only when the track reports itself as a file
                            // and APIGet confirms the path; otherwise the URL is used. Both
                            // lookups are keyed by the track's item id.
                            if (audioVK.isFile() && APIGet.getInstance().isFile(audioVK.file)) {
                                info = AudioInfo.getAudioInfo(new File(audioVK.file), audioVK.getItemId());
                            } else info = AudioInfo.getAudioInfo(audioVK.url, audioVK.getItemId());
                            final Bitmap bitmap = (info!=null && info.getCover()!=null) ? info.getCover() : null;
                            if (bitmap!=null) {
                                // View changes must happen on the UI thread, so the bitmap is
                                // handed over through Helper.runOnUIThread.
                                Helper.runOnUIThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        placeholder.setVisibility(View.GONE);
                                        coverView.setVisibility(View.VISIBLE);
                                        coverView.setImageBitmap(bitmap);
                                    }

                                });
                            }
                        }

                    }).start();
                }
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle data) {
        super.onCreateView(inflater, container, data);
        View view = inflater.inflate(R.layout.cover, container, false);
        view.setBackgroundColor(Color.parseColor("#E0E0E0"));
        return view;
    }
    
    /**
     * The position is carried in the arguments Bundle, and onActivityCreated reads it back under
     * the same key.
     */
    public static Fragment newInstance(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        CoverFragment coverFragment = new CoverFragment();
        coverFragment.setArguments(bundle);
        return coverFragment;
    }
}
