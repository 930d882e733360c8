/*
 * Shows a checkable list of tracks and collects the ids of the checked ones in the public selected
 * list, which the owning screen reads afterwards. Tracks whose album_id already equals selectedId
 * count as selected from the start but are left out of the displayed rows.
 */
package dev.garsator.music.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.R;

import java.util.ArrayList;

public class SelectAdapter extends BaseAdapter
{
    /**
     * Holds only the rows actually shown; getView indexes it by list position.
     */
    private ArrayList<AudioVK> audios = new ArrayList<>();
    /**
     * Holds track ids, not positions, and is public so the owning screen can read the final
     * choice.
     */
    public ArrayList<Integer> selected = new ArrayList<>();

    public SelectAdapter(int selectedId, ArrayList<AudioVK> _audios)
    {
        for (AudioVK audioVK : _audios)
        {
            if (audioVK.album_id == selectedId)
            {
                selected.add(audioVK.id);
                continue;
            }

            audios.add(audioVK);
        }
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_select, parent, false);
        }

        final AudioVK audioVK = audios.get(position);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(audioVK.title);

        TextView artist = (TextView) view.findViewById(R.id.artist);
        artist.setText(audioVK.artist);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The state comes from selected rather than from the recycled view, so a reused row never
        // keeps a previous track's tick.
        checkBox.setChecked(!(selected.indexOf(audioVK.id) == -1));

        // Replacing the listener on every bind ties the recycled checkbox to this row's track;
        // isChecked already reflects the new state when onClick runs.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkBox.isChecked())
                {
                    selected.add(audioVK.id);
                }
                else {
                    int index = selected.indexOf(audioVK.id);
                    if (index != -1)
                    {
                        selected.remove(index);
                    }
                }
            }
        });

        return view;
    }
}
