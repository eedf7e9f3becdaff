/*
 * Builds a forum module's five tabs in the activity's shared tab strip, shows the home tab frame
 * and sets the toolbar title to the module's name, then swaps the child fragment under
 * forum_topic_root_frame each time a tab is selected. Selection drives the content: on a fresh
 * creation, selecting tab 0 loads the browse screen. onDestroyView removes the listener and the
 * tabs and hides the frame, leaving the strip empty for the next screen.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.config.Constants.TopicDisplayMode;
import app.feed.helper.TitleFormatter;
import app.forum.topic.ForumAccountFragment;
import app.forum.topic.ForumBrowseHostFragment;
import app.forum.topic.ForumTopicFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.petro.gas.reading.R;

/** A forum module's screen: its tabs in the activity's tab strip, each tab's fragment below. */
public class TabHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    /**
     * The index here is the tab position that onTabSelected switches on: 0 is browse, 1 to 3 are
     * the topic modes and 4 is the account.
     */
    private static final int[] TAB_TITLES = {R.string.forum_browse, R.string.forum_subscribed,
            R.string.forum_unread, R.string.forum_timeline, R.string.account};

    private TabLayout tabLayout;

    public static TabHostFragment newInstance(Long moduleId) {
        TabHostFragment fragment = new TabHostFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        // The strip belongs to the activity, so tabs left by another screen are cleared first.
        tabLayout.removeAllTabs();
        for (int title : TAB_TITLES) {
            // Passing false keeps adding a tab from selecting it, so no fragment loads yet.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        getActivity().findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
        Module module = ((ApplicationContext) getActivity().getApplicationContext()).dao.getModule(getArguments().getLong("ModuleId"));
        ((MainActivity) getActivity()).setToolbarTitle(TitleFormatter.format(getActivity(), module.getName()));
        if (savedInstanceState == null) {
            // This fires onTabSelected, which was registered above; after a restore, the child
            // fragment comes back from saved state instead.
            tabLayout.getTabAt(0).select();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes onViewCreated on the shared strip, so no callback reaches this fragment once its
        // view is gone.
        tabLayout.removeOnTabSelectedListener(this);
        tabLayout.removeAllTabs();
        getActivity().findViewById(R.id.home_tab_frame).setVisibility(View.GONE);
    }

    /** Shows the tab's fragment, dropping whatever the previous tab opened on the back stack. */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        long moduleId = getArguments().getLong("ModuleId");
        Fragment fragment;
        Bundle args = new Bundle();
        switch (tab.getPosition()) {
            case 0:
                fragment = new ForumBrowseHostFragment();
                // The browse host reads "ModuleId", while the other tabs read "ARG_MODULE_ID".
                args.putLong("ModuleId", moduleId);
                break;
            case 4:
                fragment = new ForumAccountFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                break;
            default:
                fragment = new ForumTopicFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                TopicDisplayMode[] modes = {TopicDisplayMode.Subscribed, TopicDisplayMode.Unread, TopicDisplayMode.Timeline};
                // Positions 1 to 3 index modes from 0, so position 2 gives Unread.
                args.putSerializable("ARG_DISPLAY_MODE", modes[tab.getPosition() - 1]);
        }
        fragment.setArguments(args);
        FragmentManager manager = getChildFragmentManager();
        // A null name with the inclusive flag pops every entry, and it does so immediately, before
        // the replace.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // This allows the commit after the state was saved, at the cost of losing the change on
        // restore.
        manager.beginTransaction().replace(R.id.forum_topic_root_frame, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
