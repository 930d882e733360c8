/*
 * The static errorVK(AudioVK) has an empty body, so calling it does nothing.
 */
package dev.garsator.music;

import dev.garsator.music.API.AudioVK;

public class DownloadMsg{

    public static void errorVK(AudioVK audioVK) {
    }
}
