/*
 * Orders audios by date, newest first; any exception while comparing, such as a null item, counts
 * as equal.
 */
package dev.garsator.music;

import dev.garsator.music.API.AudioVK;

import java.util.Comparator;

public class AudioSortDate implements Comparator<AudioVK> {

    @Override
    public int compare(AudioVK lhs, AudioVK rhs) {
        try {
            return lhs.date < rhs.date ? 1 : (lhs.date == rhs.date ? 0 : -1);
        } catch (Throwable e) {

        }
        return 0;
    }
}
