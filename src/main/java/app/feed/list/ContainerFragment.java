package app.feed.list;

import androidx.fragment.app.Fragment;

/** A host fragment for a nested list; a list inside it hides the app-bar search box. */
public class ContainerFragment extends Fragment {
}
