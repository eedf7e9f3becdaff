package app.forum.topic;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.common.BackgroundTask;
import app.core.config.Constants.TopicDisplayMode;
import app.core.data.forum.ForumBoard;
import app.core.data.model.ForumModule;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the boards of a forum under "ForumId" (the root when absent). */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    private ListView listView;
    private final List<ForumBoard> boards = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId", "-1");
        listView = new ListView(getActivity());
        boolean dark = appContext.themeManager.isDarkTheme();
        listView.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        // The boards start below the toolbar and the tab strip (50 dp), which lie over this screen.
        TypedArray barSize = getActivity().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
        listView.setPadding(0, barSize.getDimensionPixelSize(0, 0) + DisplayUtils.dpToPx(appContext, 50), 0, 0);
        barSize.recycle();
        listView.setClipToPadding(false);
        int rowLayout = dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
        listView.setAdapter(new ArrayAdapter<ForumBoard>(getActivity(), rowLayout, R.id.title, boards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBoard(boards.get(position));
            }
        });
        new LoadBoardsTask().execute();
        return listView;
    }

    /** A board with children opens another level, a leaf its topics; both on the parent's back stack. */
    public void openBoard(ForumBoard board) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (hasChildren(board)) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", board.id);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", board.id);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Browse);
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    private boolean hasChildren(ForumBoard board) {
        if (board.isCategory) {
            return true;
        }
        for (ForumBoard other : appContext.forumManager.getForumModule(moduleId).forums) {
            if (board.id.equals(other.parentId)) {
                return true;
            }
        }
        return false;
    }

    /** Loads the forum's configuration and boards when missing, then lists this level's boards. */
    public class LoadBoardsTask extends BackgroundTask<Void, Void, List<ForumBoard>> {
        @Override
        public List<ForumBoard> doInBackground(Void... params) {
            try {
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                if (module.info == null || module.forums.isEmpty()) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                List<ForumBoard> result = new ArrayList<>();
                for (ForumBoard board : module.forums) {
                    if (forumId.equals(board.parentId)) {
                        result.add(board);
                    }
                }
                return result;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<ForumBoard> result) {
            if (!isAdded()) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            boards.clear();
            boards.addAll(result);
            ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
