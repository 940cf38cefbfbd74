/*
 * Shows the menu of one signed-in account and fills in the group counts from two chained loaders.
 * onCreate builds one row per entry of VIEW_MODES and starts the analyzer. When the analyzer
 * delivers its list of counts, those become the subtexts of the leading rows and the blocking
 * loader starts; the blocking loader's finish closes the progress dialog. onResume refreshes the
 * fix-member count, and a row tap opens the screen for that row's mode, passing the token.
 */
package com.dalvilix.app.followtool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dalvilix.app.followtool.twitterapi.TwitterBlockingUser;
import com.dalvilix.app.followtool.twitterapi.TwitterFixMember;
import com.dalvilix.app.followtool.twitterapi.TwitterFollowerAnalyzer;

import java.util.List;

/**
 * Menu of one account: a row per group with its count, plus history and search. Opening it runs
 * the follower analysis once, then stores the blocked ids.
 */
public class MenuActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<String>>, AdapterView.OnItemClickListener {

    /**
     * Distinct ids, so the LoaderManager keeps the two loads apart and onLoadFinished can tell
     * them apart by loader.getId().
     */
    private static final int LOADER_ID_ANALYZE = 10011;
    private static final int LOADER_ID_BLOCKING = 10012;

    /**
     * Row order; it matches AppInfo.getIconArr and, for the first six, the analyzer's counts.
     */
    private static final int[] VIEW_MODES = {
            AppInfo.VIEWMODE_STOKER, AppInfo.VIEWMODE_ONESIDED, AppInfo.VIEWMODE_LOVERS,
            AppInfo.VIEWMODE_NEWFOLLOWER, AppInfo.VIEWMODE_NEWBETRAYER, AppInfo.VIEWMODE_NEWLEAVER,
            AppInfo.VIEWMODE_FIXMEMBER, AppInfo.VIEWMODE_HISTORY, AppInfo.VIEWMODE_SEARCH
    };
    /**
     * Position of VIEWMODE_FIXMEMBER in VIEW_MODES; it must move with it if the array is
     * reordered.
     */
    private static final int FIXMEMBER_ROW = 6;

    private String mToken;
    private MenuAdapter mAdapter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        getWindow().setStatusBarColor(Color.BLACK);
        RelativeLayout rl = findViewById(R.id.activity_menu);
        rl.setBackground(getDrawable(AppInfo.getWallpaperResouce(getApplicationContext())));

        Intent intent = getIntent();
        mToken = intent.getStringExtra("token");
        ((TextView) findViewById(R.id.titleMenu)).setText(intent.getStringExtra("screen_name"));

        // Indexed by the same i as VIEW_MODES, so it needs at least nine entries in the same
        // order.
        int[] icons = AppInfo.getIconArr(getApplicationContext());
        mAdapter = new MenuAdapter(this);
        for (int i = 0; i < VIEW_MODES.length; i++) {
            ListItemInfo item = new ListItemInfo();
            item.setIconImg(getDrawable(icons[i]));
            // History and search are screens rather than groups, so they take fixed string labels
            // instead of a view-mode title.
            if (VIEW_MODES[i] == AppInfo.VIEWMODE_HISTORY) {
                item.setMaintext(getString(R.string.history));
            } else if (VIEW_MODES[i] == AppInfo.VIEWMODE_SEARCH) {
                item.setMaintext(getString(R.string.search));
            } else {
                item.setMaintext(AppInfo.getTitleFromViewMode(VIEW_MODES[i], this));
            }
            mAdapter.add(item);
        }
        ListView listView = findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The dialog stays up across both loads and is closed only when the blocking loader
        // finishes.
        showProgressDialog();
        // initLoader reuses a loader that already exists for this id, so a recreated activity gets
        // the earlier result instead of a new analysis.
        getSupportLoaderManager().initLoader(LOADER_ID_ANALYZE, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every return, since the detail screen adds and removes fix members.
        mAdapter.getItem(FIXMEMBER_ROW).setSubtext(String.valueOf(new TwitterFixMember(this, mToken).getCountOfList()));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_ANALYZE) {
            return new TwitterFollowerAnalyzer(this, mToken);
        }
        // Any id other than the analyzer's gets the blocking loader.
        return new TwitterBlockingUser(this, mToken);
    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
        if (loader.getId() == LOADER_ID_ANALYZE) {
            // On failure the dialog turns into the error message and the blocking load is never
            // started.
            if (data == null) {
                showErrorDialog();
                return;
            }
            // Counts in the analyzer's order: stoker, one-sided, lovers, newcomers, betrayers,
            // new leavers.
            for (int i = 0; i < data.size(); i++) {
                // Row i gets count i; for example, data.get(0) goes to the stoker row and
                // data.get(5) to the new-leaver row.
                mAdapter.getItem(i).setSubtext(data.get(i));
            }
            mAdapter.notifyDataSetChanged();
            // The analyzer has written followStatusMap, which the blocking loader reads.
            getSupportLoaderManager().initLoader(LOADER_ID_BLOCKING, null, this);
        } else {
            // Only the blocking loader reaches here; its data is not used, and its finish only
            // ends the wait.
            dismissProgressDialog();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Rows map one to one onto VIEW_MODES, so the position picks the mode directly.
        if (VIEW_MODES[position] == AppInfo.VIEWMODE_HISTORY) {
            intent = new Intent(this, GraphActivity.class);
        } else if (VIEW_MODES[position] == AppInfo.VIEWMODE_SEARCH) {
            intent = new Intent(this, SearchActivity.class);
        } else {
            intent = new Intent(this, UserListActivity.class);
            // Only group lists need the mode; UserListActivity uses it for the title and for the
            // key of the stored id list.
            intent.putExtra("viewMode", VIEW_MODES[position]);
        }
        // Every target screen gets the token, which names the preference file holding that
        // account's data.
        intent.putExtra("token", mToken);
        startActivity(intent);
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.show();
    }

    public void showErrorDialog() {
        // Reuses the dialog that showProgressDialog created, swaps in the error text and closes it
        // after 1000 ms.
        mProgressDialog.setMessage(getString(R.string.fetch_error));
        mProgressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        }, 1000);
    }

    public void dismissProgressDialog() {
        // The null check makes every call after the first do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Binds each ListItemInfo to a list_menu row.
     */
    private class MenuAdapter extends ArrayAdapter<ListItemInfo> {

        private LayoutInflater mInflater;

        public MenuAdapter(Context context) {
            // The layout id given to the superclass is not used for rows, since getView inflates
            // list_menu itself.
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // A recycled row is reused as it is; only a missing one is inflated.
            if (row == null)
                row = mInflater.inflate(R.layout.list_menu, null);

            ListItemInfo item = getItem(position);
            ((ImageView) row.findViewById(R.id.menu_icon)).setImageDrawable(item.getIconImg());
            ((TextView) row.findViewById(R.id.menu_maintext)).setText(item.getMaintext());
            ((TextView) row.findViewById(R.id.menu_subtext)).setText(item.getSubtext());
            return row;
        }
    }
}
