package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A parent that hosts a list inside another screen; a list inside it shows no app-bar search.
 */
public class ContainerFragment extends Fragment {
}
