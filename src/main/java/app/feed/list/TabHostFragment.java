package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.petro.gas.reading.R;

/** A forum module's screen: its tabs in the activity's tab strip, each tab's fragment below. */
public class TabHostFragment extends Fragment {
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
}
