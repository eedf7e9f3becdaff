package app.forum.topic;

import androidx.fragment.app.Fragment;

/** Lists the boards of a forum under "ForumId" (the root when absent). */
public class ForumBrowseFragment extends Fragment {
}
