/*
 * Shows the lyrics of one track under a colored toolbar, with "loading" text until the request
 * finishes. onCreateView reads the lyrics id from the arguments set by newInstance and fetches the
 * text on a background thread. It then swaps the result, or an error message, into the same
 * TextView on the UI thread. The back arrow asks the host, through FragmentListener, to remove
 * this fragment.
 */
package dev.garsator.music.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.R;
import dev.garsator.music.UI;

/**
 * Shows a track's lyrics (audio.getLyrics) under a toolbar with back.
 */
public class LyricsFragment extends Fragment {
    /**
     * Stays null when the host does not implement FragmentListener; the back arrow then does
     * nothing.
     */
    private FragmentListener fragmentListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host implementing FragmentListener gets back handling; any other host is left
        // unset without an error.
        if (activity instanceof FragmentListener)
            fragmentListener = (FragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());
        // Taps must not fall through to the screen below.
        layout.setClickable(true);

        FrameLayout appBar = new FrameLayout(getActivity());
        appBar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        // The top padding equals the status bar height, so the toolbar sits below the status bar
        // while the app bar color still fills the area behind it.
        appBar.setPadding(0, UI.statusBarHeight, 0, 0);
        Toolbar toolbar = new Toolbar(getActivity());
        // The title is colored white through HTML font markup, since the Toolbar is created in
        // code without a text style.
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">Текст песни</font>"));
        toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentListener != null)
                    fragmentListener.remove(LyricsFragment.this);
            }
        });
        appBar.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(56)));
        layout.addView(appBar);

        ScrollView scrollView = new ScrollView(getActivity());
        final TextView text = new TextView(getActivity());
        text.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        text.setTextColor(AppTheme.getInstance().getTextColor());
        text.setTextSize(16);
        text.setText("Загрузка...");
        scrollView.addView(text);
        // A height of 0 with weight 1 lets the scroll view take all the space left under the app
        // bar.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The fragment must be created by newInstance; without arguments getArguments() returns
        // null and this line throws.
        final int lyricsId = getArguments().getInt("lyrics_id");
        // The request runs off the main thread because Android forbids network calls on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String lyrics;
                try {
                    API.Params params = new API.Params("audio.getLyrics");
                    params.put("lyrics_id", lyricsId);
                    // Expects a JSON body of the form response.text; a missing key throws and is
                    // handled below.
                    lyrics = API.getInstance().get(params).getJSONObject("response").getString("text");
                } catch (Throwable e) {
                    lyrics = "Не удалось загрузить текст песни";
                }
                // Copied into a final local so the UI-thread runnable can capture it.
                final String result = lyrics;
                // The TextView is only touched on the UI thread.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        text.setText(result);
                    }
                });
            }
        }).start();
        return layout;
    }

    /**
     * Packs the id into the arguments Bundle, which onCreateView later reads back under the same
     * "lyrics_id" key.
     */
    public static LyricsFragment newInstance(int lyricsId) {
        Bundle args = new Bundle();
        args.putInt("lyrics_id", lyricsId);
        LyricsFragment fragment = new LyricsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
