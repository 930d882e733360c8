/*
 * Lists preset theme colour sets as plain coloured rows. When a row is tapped, its primary,
 * primary-dark and accent colours are written into AppTheme and the choice is logged to Answers.
 * The activity then finishes with RESULT_OK. The colors list is built in onCreate before the
 * adapter is set. Both the adapter and the click handler index it by position, so a row's position
 * is its list index.
 */
package dev.garsator.music;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;

public class ColorsActivity extends android.app.ListActivity {

    public final static int PICK_COLOR = 666;
    private Toolbar toolbar;
    private ArrayList<ColorItem> colors;

    /**
     * Three ARGB colours parsed with Color.parseColor. Only primary is drawn in the list.
     */
    private class ColorItem {
        public int primary;
        public int primaryDark;
        public int accent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_list);

        colors = new ArrayList<>();

        // The order of the adds is the order of the rows on screen; there are eleven sets.
        ColorItem item = new ColorItem();
        item.primary = Color.parseColor("#009688");
        item.primaryDark = Color.parseColor("#00695C");
        item.accent = Color.parseColor("#B2DFDB");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#FF5722");
        item.primaryDark = Color.parseColor("#D84315");
        item.accent = Color.parseColor("#FFCCBC");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#607D8B");
        item.primaryDark = Color.parseColor("#37474F");
        item.accent = Color.parseColor("#CFD8DC");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#3F51B5");
        item.primaryDark = Color.parseColor("#283593");
        item.accent = Color.parseColor("#9FA8DA");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#587DA1");
        item.primaryDark = Color.parseColor("#486688");
        item.accent = Color.parseColor("#597EA5");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#E91E63");
        item.primaryDark = Color.parseColor("#AD1457");
        item.accent = Color.parseColor("#F8BBD0");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#4CAF50");
        item.primaryDark = Color.parseColor("#2E7D32");
        item.accent = Color.parseColor("#C8E6C9");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#03A9F4");
        item.primaryDark =Color.parseColor("#0277BD");
        item.accent = Color.parseColor("#E1F5FE");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#212121");
        item.primaryDark =Color.parseColor("#000000");
        item.accent = Color.parseColor("#BDBDBD");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#F44336");
        item.primaryDark = Color.parseColor("#C62828");
        item.accent = Color.parseColor("#FFCDD2");
        colors.add(item);

        item = new ColorItem();
        item.primary = Color.parseColor("#9C27B0");
        item.primaryDark = Color.parseColor("#6A1B9A");
        item.accent = Color.parseColor("#E1BEE7");
        colors.add(item);

        View toolbarContainer = findViewById(R.id.foldersBarList);
        // When a status bar height is known, the container is tinted and padded by that height so
        // the toolbar sits below the status bar. When it is zero, the container is left as laid
        // out.
        if (UI.statusBarHeight != 0) {
            toolbarContainer.setBackgroundColor(AppTheme.getInstance().colorPrimary());
            toolbarContainer.setPadding(0, UI.statusBarHeight, 0, 0);
        }

        toolbar = (Toolbar) findViewById(R.id.foldersToolBar);
        toolbar.setBackgroundColor(AppTheme.getInstance().colorPrimary());
        toolbar.setNavigationIcon(AppTheme.getInstance().getIcon(R.drawable.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorsActivity.this.finish();
            }
        });
        // The title is passed as HTML to force white text regardless of the toolbar's text colour.
        toolbar.setTitle(Html.fromHtml("<font color=\"#ffffff\">Выбор цвета</font>"));
        // The choose button is hidden because tapping a row applies the colour at once.
        findViewById(R.id.btnChoose).setVisibility(View.GONE);

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        setListAdapter(new ColorsAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ColorItem item = colors.get(position);
                AppTheme.getInstance().setColorAccent(item.accent);
                AppTheme.getInstance().setColorPrimary(item.primary);
                AppTheme.getInstance().setColorPrimaryDark(item.primaryDark);
                Answers.getInstance().logCustom(new CustomEvent("SelectColor")
                        .putCustomAttribute("color", (String.format("#%06X", (0xFFFFFF & item.primary)))));
                Intent intent = new Intent();
                // The intent carries no data. The caller learns only that a colour was picked and
                // must read the new values from AppTheme.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * The colour list is rebuilt in onCreate, so nothing here needs to survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }

    /**
     * getItem and getItemId return placeholder values. The click handler uses the position
     * directly, so nothing depends on them.
     */
    private class ColorsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are plain 50dp Views. A recycled row keeps its layout params, and only its
            // background is reset to the row's primary colour.
            if (convertView == null) {
                convertView = new View(ColorsActivity.this);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50));
                convertView.setLayoutParams(lp);
            }
            convertView.setBackgroundColor(colors.get(position).primary);
            return convertView;
        }
    }
}
