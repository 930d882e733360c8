/*
 * Fills a fixed list of settings rows, choosing each row's title and value text purely by adapter
 * position. The values are read live from the theme, settings and API singletons. Rows hold no
 * data of their own, so a rebind after a setting changes shows the new value.
 */
package dev.garsator.music.Adapters;

import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Application;
import dev.garsator.music.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder>
{

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position)
    {
        switch (position)
        {
            case 0:
                holder.title.setText(R.string.settings_color);
                // The mask drops the alpha byte so only six hex digits print: a colorPrimary of
                // 0xFF3F51B5 gives the bold text #3F51B5.
                holder.info.setText(Html.fromHtml("<b>" + String.format("#%06X", 0xFFFFFF & AppTheme.getInstance().colorPrimary()) + "</b>"));

                // Paints the value in the colour it names, overriding the grey or theme text
                // colour the holder set.
                holder.info.setTextColor(AppTheme.getInstance().colorPrimary());
                break;

            case 1:
                holder.title.setText("Показ битрейта и размера");
                holder.info.setText((AppSettings.getInstance().showCover()) ? "Да" : "Нет");
                break;

            case 2:
                holder.title.setText("Фон приложения");

                // Background types 0, 1 and 2 map to standard, transparent and image.
                switch (AppTheme.getInstance().getBgType())
                {
                    case 0: holder.info.setText("Стандартный"); break;
                    case 1: holder.info.setText("Прозрачный"); break;
                    case 2: holder.info.setText("Картинка"); break;
                    default: break;
                }

                break;

            case 3:
                holder.title.setText("Цвет текста");

                // Only an image background has a configurable text colour; otherwise the row
                // reports the fixed default.
                if (AppTheme.isImageBg)
                {
                    holder.info.setText(Html.fromHtml("<b>" + String.format("#%06X", 0xFFFFFF & AppTheme.getInstance().getTextColor()) + "</b>"));
                }
                else {
                    holder.info.setText("Черный");
                }
                break;

            case 4:
                holder.title.setText("Выйти");
                // Set user name

                ArrayMap<Integer, UserVK> users = API.getInstance().users;
                // Looks up the signed-in user in the cached user map; with no entry yet, a
                // fallback message is shown instead of a name.
                UserVK user = users.get(API.getInstance().userId);

                if (user != null)
                {
                    holder.info.setText(user.first_name + " " + user.last_name);
                }
                else
                {
                    holder.info.setText(Html.fromHtml("Вся загруженная музыка сохраняется"));
                }
                break;

            case 5:
                holder.title.setText("Оценить приложение");
                holder.info.setText("Поставить оценку");
                break;

            case 6:
                holder.title.setText(R.string.settings_folder);

                String audioDirectory = AppSettings.getInstance().getFolder();
                // A null folder means no storage location is available, which is shown as no
                // access.
                if (audioDirectory == null)
                {
                    holder.info.setText(Html.fromHtml("<b>Нет доступа</b>"));
                }
                else
                {
                    // Storage Access Framework tree URIs lose their primary-storage prefix, so
                    // only the part after it is shown, with a bold label in front.
                    if (audioDirectory.startsWith("content://"))
                    {
                        audioDirectory = "<b>Телефон и папка:</b> " + audioDirectory.replaceAll("content://com.android.externalstorage.documents/tree/primary", "");
                    }

                    // Bolds the fixed folder segment, so /storage/emulated/0/VKMusic is shown as
                    // /storage/emulated/0 followed by a bold /VKMusic.
                    holder.info.setText(Html.fromHtml(audioDirectory.replace("/VKMusic", "<b>/VKMusic</b>")));
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        // The row count depends on the Application.isDownload flag: 7 when it is set, 9 otherwise.
        return (Application.isDownload) ? 7 : 9;
    }

    class Holder extends RecyclerView.ViewHolder
    {
        TextView title;
        TextView info;

        public Holder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);

            // Text colours are fixed once per holder at creation, so a change to
            // AppTheme.isImageBg only reaches holders created afterwards.
            if (AppTheme.isImageBg)
            {
                title.setTextColor(AppTheme.getInstance().getTextColor());
                info.setTextColor(AppTheme.getInstance().getTextColor());
            }
            else {
                info.setTextColor(Color.parseColor("#88898B"));
            }
        }
    }
}
