/*
 * Gives a RecyclerView exactly one row: a full-size cell with a spinner centered in it. The
 * spinner's background is a drawable tinted with the theme's primary color. Nothing is bound per
 * position, so the row looks the same every time.
 */
package dev.garsator.music.Adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dev.garsator.music.AppTheme;
import dev.garsator.music.R;
import dev.garsator.music.UI;

public class ProgressAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new LoadingCell(parent.getContext());
        // MATCH_PARENT both ways, so the one row takes the full list area.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(view);
    }

    /**
     * Nothing to bind, since the cell holds no data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the state.
        return 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    class LoadingCell extends FrameLayout {
        public LoadingCell(Context context) {
            super(context);

            ProgressBar progressBar = new ProgressBar(context);
            // How the drawable is tinted depends on its type. Shape, gradient and color drawables
            // each take the primary color through their own setter, and any other type keeps its
            // own colors.
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_login_button);
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(AppTheme.getInstance().colorPrimary());
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(AppTheme.getInstance().colorPrimary());
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(AppTheme.getInstance().colorPrimary());
            }
            progressBar.setBackgroundDrawable(drawable);
            // 6dp padding on every side keeps the spinner inside its background.
            progressBar.setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));
            // WRAP_CONTENT keeps the spinner at its own size in the center.
            addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }
}
