/*
 * Drives BeautyFilterManager, which holds the app's filter list, through the calls the edit screen
 * makes and through FilterAdapter's strip. The manager is a singleton kept in
 * FilterManager.instance2; clearing that field makes the next getInstance build a new one, as on a
 * new start of the app, and start() then waits for its state to reach START once the list has
 * loaded. Lasting choices such as strength and favourites are set and saved on one manager, then
 * read back from a newly built one. waitFor, which MediaLoaderTest also uses, polls while draining
 * the main looper so that callbacks posted there run.
 */
package com.cysavan.android.gpulumera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.filter.cache.ItemManager;
import com.camera.android.filter.manager.FilterManager.FilterState;
import com.camera.android.filter.manager.FilterManager.StateListener;
import com.camera.android.filter.model.FilterVo;
import com.camera.android.filter.ui.BaseFilterAdapter;
import com.camera.android.filter.ui.FilterAdapter;
import com.camera.android.filter.ui.FilterButtonHolder;
import com.camera.android.filter.ui.FilterItemViewHolder;
import com.camera.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's filter list (filter.json) driven the way the edit screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyFilterManagerTest {

    /**
     * The application context, taken again before each test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clears the singleton so that no test reuses a manager from an earlier one.
        newManager();
    }

    /** The next getInstance makes a new manager, as on a new start of the app. */
    public static void newManager() {
        FilterManager.instance2 = null;
    }

    /** A new manager, as on the next start of the app, once its list has loaded. */
    private BeautyFilterManager start() {
        FilterManager.instance2 = null;
        // Builds a new manager because the field was cleared just before.
        BeautyFilterManager manager = BeautyFilterManager.getInstance(context);
        waitFor(() -> manager.getState() == FilterState.START);
        return manager;
    }

    /**
     * Polls for up to ten seconds and throws AssertionError on timeout, so, unlike a silent wait,
     * a hang fails the test right here.
     */
    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Drains the main looper before each sleep so that results posted there can make the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void loadsTheListFromItsAssetAndRestoresTheDefaultFilter() {
        BeautyFilterManager manager = start();
        // Further calls return the same instance while the field stays set.
        assertSame(manager, BeautyFilterManager.getInstance(context));

        // List 0 is the full filter list; list -2 holds the favourites, as a later test shows.
        ArrayList<FilterVo> items = manager.getItems(0);
        assertEquals(3, items.size());
        assertEquals("Original", items.get(0).getId());
        assertEquals(R.drawable.thumb2_original, items.get(0).getIconRes());
        assertFalse(items.get(0).isSkippable());
        // The second item's strength of 80 comes from the list's asset.
        assertEquals(80, items.get(1).getStrength());
        // the default of the restore is wedding_01
        assertEquals("wedding_01", manager.getCurrentFilter().getId());
    }

    @Test
    public void selectAndMoveNextAndPreviousAcrossTheEnds() {
        BeautyFilterManager manager = start();
        final List<int[]> moves = new ArrayList<>();
        // Records the from and to index of each move the manager reports.
        manager.addFilterListener((result, from, to, isSwitch) -> moves.add(new int[]{from, to}));

        // Picks list 0 before a filter in it is selected.
        manager.setFilterIndex(0);
        assertTrue(manager.selectFilter(manager.findFilter("Original")));
        assertEquals("Original", manager.getCurrentFilter().getId());

        assertEquals(ItemManager.MoveResult.MoveContent, manager.moveToNextFilter(false));
        assertEquals("wedding_01", manager.getCurrentFilter().getId());
        assertEquals(ItemManager.MoveResult.MoveContent, manager.moveToNextFilter(false));
        assertEquals("Soft Pink", manager.getCurrentFilter().getId());
        // past the last item the empty favourite and purchased lists are skipped back to the first
        assertEquals(ItemManager.MoveResult.MoveContent, manager.moveToNextFilter(false));
        assertEquals("Original", manager.getCurrentFilter().getId());
        // Going back from the first item wraps round to the last one.
        assertEquals(ItemManager.MoveResult.MoveContent, manager.moveToPreviousFilter(false));
        assertEquals("Soft Pink", manager.getCurrentFilter().getId());
        // Soft Pink is the third item, so its index is 2.
        assertEquals(2, manager.getSelectedIndex());

        // Four entries, from the three forward moves and the one backward; selectFilter added
        // none, since the first entry goes from 0 to 1, that is from Original to wedding_01.
        assertEquals(4, moves.size());
        assertEquals(0, moves.get(0)[0]);
        assertEquals(1, moves.get(0)[1]);
    }

    @Test
    public void theListenerIsToldWithTheNewFilter() {
        BeautyFilterManager manager = start();
        final List<Object[]> changes = new ArrayList<>();
        manager.addStateListener(new StateListener() {
            @Override
            public void onReset() {
            }

            @Override
            public void onFilterChanged(EffectFilter op, FilterVo vo, boolean updateSettings) {
                changes.add(new Object[]{op, vo});
            }
        });
        manager.setPreviewEnabled(false);
        manager.setFilterIndex(0);
        manager.selectFilter(manager.findFilter("Original"));

        // The listener is called later, so the test waits for its first call.
        manager.switchFilter(false, false);
        waitFor(() -> changes.size() == 1);
        // An EffectFilter was built for the chosen filter.
        assertNotNull(changes.get(0)[0]);
        // The list item passed is the same object findFilter returns.
        assertSame(manager.findFilter("Original"), changes.get(0)[1]);
    }

    @Test
    public void strengthIsSnappedSavedAndRestored() {
        BeautyFilterManager manager = start();
        final int[] changes = {0};
        manager.addStateListener(new StateListener() {
            @Override
            public void onReset() {
            }

            @Override
            public void onFilterChanged(EffectFilter op, FilterVo vo, boolean updateSettings) {
                changes[0]++;
            }
        });
        // Applies the current filter, wedding_01 by default, and waits for the listener before its
        // strength is changed.
        manager.switchFilter(false, false);
        waitFor(() -> changes[0] > 0);

        manager.applyIntensity(47, true);
        // 47 lies 7 past 40 and 3 short of 50, so it snaps to 50, the nearer step of 10.
        assertEquals(50, manager.getCurrentFilter().getStrength());

        BeautyFilterManager restarted = start();
        // The new manager reads the saved 50 back for wedding_01.
        assertEquals(50, restarted.findFilter("wedding_01").getStrength());
        // the step rule of this list: 5 still rounds down, 100 stays
        assertEquals(0, restarted.snapIntensity(5));
        assertEquals(10, restarted.snapIntensity(6));
        assertEquals(100, restarted.snapIntensity(100));
    }

    @Test
    public void favouriteAndUnfavouriteAreKeptOverARestart() {
        BeautyFilterManager manager = start();
        FilterVo pink = manager.findFilter("Soft Pink");
        // Making a filter a favourite sets its selected flag.
        manager.favorite(pink);
        assertTrue(pink.isSelected());
        // save writes the favourite so the next manager can read it back.
        manager.save();

        BeautyFilterManager restarted = start();
        // List -2 holds only the favourites.
        ArrayList<FilterVo> favourites = restarted.getItems(-2);
        assertEquals(1, favourites.size());
        assertEquals("Soft Pink", favourites.get(0).getId());
        assertTrue(favourites.get(0).isSelected());

        restarted.unfavorite(favourites.get(0));
        restarted.save();
        // The removal is saved too, so a third manager finds no favourites.
        assertEquals(0, start().getItems(-2).size());
    }

    @Test
    public void theStripShowsTheListAndReportsATap() {
        BeautyFilterManager manager = start();
        manager.favorite(manager.findFilter("Soft Pink"));
        FilterAdapter adapter = new FilterAdapter(manager, DisplayHelper.getInstance(context), 0, false);
        final List<Integer> taps = new ArrayList<>();
        adapter.setItemListener(new BaseFilterAdapter.OnFilterEventListener() {
            @Override
            public void onFilterTap(View view, int position) {
                taps.add(position);
            }

            @Override
            public void onSelectedChanged(Integer index) {
            }

            @Override
            public boolean shouldInterceptClick(int index) {
                return false;
            }

            @Override
            public FilterVo resolveFilterForClick(View view, int index) {
                return null;
            }
        });
        // RecyclerView makes view holders only in a layout pass, so the list is measured and laid
        // out before positions are looked up.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // An exact width of 2000 leaves room for all four positions, whose holders the lookups
        // below need.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 300);

        // Three filters plus one footer.
        assertEquals(4, adapter.getItemCount());
        FilterItemViewHolder current = (FilterItemViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("wedding_01", current.nameText.getText().toString());
        // Position 1, wedding_01, is the current filter: its selection mark shows and, as it is no
        // favourite, its liked icon does not.
        assertEquals(View.VISIBLE, current.selectionView.getVisibility());
        assertEquals(View.GONE, current.likedIcon.getVisibility());
        FilterItemViewHolder pink = (FilterItemViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(View.GONE, pink.selectionView.getVisibility());
        // Soft Pink was made a favourite above, so it shows the liked icon but no selection mark.
        assertEquals(View.VISIBLE, pink.likedIcon.getVisibility());
        // The last position holds a button holder titled with the sticker-setting string.
        FilterButtonHolder footer = (FilterButtonHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals(context.getString(R.string.sticker_setting), footer.titleView.getText().toString());

        // Tapping the image reports its adapter position, 2, to the listener.
        pink.filterImage.performClick();
        assertEquals(2, (int) taps.get(0));
        adapter.release();
    }

    @Test
    public void withAHeaderTheLastPositionIsTheFooter() {
        // Forces a header by overriding hasHeader on an anonymous subclass.
        FilterAdapter adapter = new FilterAdapter(start(), DisplayHelper.getInstance(context), 0, false) {
            @Override
            public boolean hasHeader() {
                return true;
            }
        };
        int last = adapter.getItemCount() - 1;
        // With a header, type 3 sits at position 0, the last filter has type 1 and the footer type
        // 4.
        assertEquals(3, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(last - 1));
        assertEquals(4, adapter.getItemViewType(last));
        adapter.release();
    }
}
