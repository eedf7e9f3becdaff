package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.forum.browse.ForumBrowseCallback;
import app.core.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

/**
 * ForumBrowseHostFragment是ForumBrowseFragment的宿主Fragment
 */
public class ForumBrowseHostFragment extends Fragment {
    public ApplicationContext mApplicationContext;

    // The forum module id to display
    public long mModuleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // Use an Handler to trigger the fragment addition as soon
            // the UI
            // thread is ready
            Handler handler = new Handler();
            // Even with a 0 ms delay the Runnable goes onto the main looper's queue, so the child
            // is added after onActivityCreated has returned, not while the host is still being set
            // up.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // In case this task lives in the back stack, this
                    // test
                    // will fail because the activity has already called
                    // its
                    // onSavedInstanceState(). So it's necessary to
                    // ensure
                    // isAdded returns true before going on.
                    if (!isAdded()) {
                        return;
                    }
                    // Check to see if the child fragment already exists.
                    // If not (or first time running), we need
                    // to
                    // create it.
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        // Add the fragment child fragment
                        ForumBrowseFragment fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        // mModuleId is read when the Runnable runs, after onCreateView has filled
                        // it from the arguments. The child receives the same id under the
                        // "ModuleId" key.
                        args.putLong("ModuleId", mModuleId);
                        fragment.setArguments(args);
                        // With a retained instance the child survives activity recreation, and the
                        // tag check above prevents a second copy from being added on top of it.
                        fragment.setRetainInstance(true);
                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame,
                                fragment, "ForumBrowseFragment");
                        // Fragment open transition
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an ApplicationContext, or this cast throws.
        mApplicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "ModuleId" key yields 0 from getLong. A host created without an arguments
        // Bundle throws here.
        mModuleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            this.setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // The activity must be a MainActivity, or the cast throws and is only logged, leaving
            // no browse callback set. Every resume installs a fresh callback bound to this host.
            activity.setFragmentCallback(new ForumBrowseCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

}
