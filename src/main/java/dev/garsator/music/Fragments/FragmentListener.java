/*
 * Hosting-activity callbacks that fragments use to add or remove fragments, request ads and open a
 * track's menu.
 */
package dev.garsator.music.Fragments;

import android.support.v4.app.Fragment;

import dev.garsator.music.API.AudioVK;

public interface FragmentListener {
    public void add(Fragment fragment);
    public void remove(Fragment fragment);
    public void showAds();
    public void onAudioMenu(AudioVK audio);
}
