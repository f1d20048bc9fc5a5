package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A parent that shows lists in tabs; a list inside it leaves the title and toolbar to it.
 */
public class TabsFragment extends Fragment {
}
