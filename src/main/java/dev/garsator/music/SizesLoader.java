package dev.garsator.music;

import android.widget.TextView;

import dev.garsator.music.API.AudioVK;

/**
 * The size and bitrate loader of the audio rows: CoverLoader's work under the name the lists use.
 * Build it on the UI thread, where CoverLoader binds its Handler.
 */
public class SizesLoader extends CoverLoader {

    /**
     * Any thread that calls this must have a Looper, because CoverLoader binds its Handler here.
     */
    public SizesLoader() {
        super(Application.applicationContext);
    }

    /**
     * The size view and the bitrate view take the places of displayCover's two views, in that
     * order.
     */
    public void display(AudioVK audioVK, TextView size, TextView bitrate) {
        displayCover(audioVK, size, bitrate);
    }
}
