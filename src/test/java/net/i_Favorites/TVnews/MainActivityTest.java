/*
 * Starts MainActivity and checks that the first module's article list, with module id 1, is placed
 * in main_content_frame under the tag ContentFrameFragment. It also checks that the bottom bar has
 * a button named after each metadata module, in order, then one more.
 */
package net.i_Favorites.TVnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.feed.list.FeedArticleListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.metadata.MetadataModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsWithFirstModuleOpenAndAButtonPerModule() {
        MainActivity activity = startMain().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertTrue(fragment instanceof FeedArticleListFragment);
        assertTrue(fragment.isAdded());
        assertEquals(R.id.main_content_frame, ((android.view.View) fragment.getView().getParent()).getId());
        assertEquals(1L, (long) ((FeedArticleListFragment) fragment).moduleId);

        LinearLayout bar = activity.findViewById(R.id.bottom_bar);
        // One button per metadata module plus the trailing "All" button, which is checked as the
        // last child.
        assertEquals(app.metadataSettings.MetadataModules.size() + 1, bar.getChildCount());
        assertEquals("All", ((Button) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        for (int i = 0; i < bar.getChildCount() - 1; i++) {
            MetadataModule module = app.metadataSettings.MetadataModules.get(i);
            assertEquals(module.Name, ((Button) bar.getChildAt(i)).getText().toString());
        }
    }
}
