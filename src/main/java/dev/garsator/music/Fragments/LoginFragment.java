/*
 * Builds the signed-out screen entirely in code: a centered column holding a themed prompt and a
 * sign-in button. Tapping the button launches VKLoginActivity for a result, passing a client id, a
 * comma-separated permission scope and the API version. This fragment never sees the result,
 * because the launch goes through the host activity, and it keeps no state of its own.
 */
package dev.garsator.music.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.VKLoginActivity;
import dev.garsator.music.AppTheme;
import dev.garsator.music.UI;

/**
 * The root screen while logged out. The sign-in result goes to BaseActivity.onActivityResult,
 * whose default branch stores the token and rebuilds the root.
 */
public class LoginFragment extends Fragment {
    private static final int CLIENT_ID = 1;
    // Any code BaseActivity does not handle in its own branches.
    private static final int REQUEST_LOGIN = 1001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // For a plain Fragment the base call returns null; the result is ignored because the whole
        // view tree is built below.
        super.onCreateView(inflater, viewGroup, bundle);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Equal padding of UI.dp(24) on every side keeps the wrapped prompt text away from the
        // screen edges.
        layout.setPadding(UI.dp(24), UI.dp(24), UI.dp(24), UI.dp(24));
        layout.setBackgroundDrawable(AppTheme.getInstance().getFragmentBg());

        TextView text = new TextView(getActivity());
        text.setText("Войдите, чтобы слушать свою музыку");
        text.setTextColor(AppTheme.getInstance().getTextColor());
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);

        Button button = new Button(getActivity());
        button.setText("Войти через ВКонтакте");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        // WRAP_CONTENT keeps the button at its text width instead of stretching it across the
        // column; the top margin separates it from the prompt.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UI.dp(16);
        layout.addView(button, params);
        // The click handler calls getActivity(), so it relies on the fragment still being attached
        // when the button is tapped.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the activity so the result reaches BaseActivity with this code.
                getActivity().startActivityForResult(new Intent(getActivity(), VKLoginActivity.class)
                        .putExtra("client_id", CLIENT_ID)
                        .putExtra("scope", "audio,friends,wall,groups,messages,offline")
                        .putExtra("version", API.VERSION), REQUEST_LOGIN);
            }
        });
        return layout;
    }

    /**
     * No arguments are needed because the screen has no per-instance data.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }
}
