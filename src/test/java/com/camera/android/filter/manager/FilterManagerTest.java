/*
 * Tests FilterManager's loading of the filter list from shared preferences and its use afterwards.
 * Each test clears the static singleton, and start() builds a new manager and spins until it
 * reaches state START, idling the main looper as it waits. storeVisible writes the options JSON
 * into the "local_content" preferences before start() runs, so the manager reads it when it loads.
 * The cases cover which bundled filters are visible per category, moving between filters,
 * restoring the last selection, moving old likes into the favourites list (key -2), snapping
 * intensity values, and bought filters (key -1).
 */
package com.camera.android.filter.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.camera.android.filter.R;
import com.camera.android.filter.cache.ItemManager;
import com.camera.android.filter.model.FilterVo;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list manager over filter_beauty_new.json.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The singleton is static, so it is cleared to keep a manager from an earlier test out of
        // this one.
        FilterManager.instance = null;
    }

    private FilterManager start() {
        // Clearing the singleton again lets a test call start() a second time after changing
        // preferences and get a manager that reads the new values.
        FilterManager.instance = null;
        final FilterManager manager = FilterManager.getInstance(context);
        // Polls for at most 10 s, idling the main looper every 5 ms so that results posted from
        // the loading thread are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (manager.getState() != FilterManager.FilterState.START) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return manager;
    }

    /** Stores the list options as saveOptions writes them, with these bundled filters visible. */
    private void storeVisible(Object... categoryAndId) throws Exception {
        JSONArray options = new JSONArray();
        // Takes the arguments in (category, id) pairs, so it needs an even count; an odd count
        // makes categoryAndId[i + 1] throw.
        for (int i = 0; i < categoryAndId.length; i += 2) {
            options.put(new JSONObject().put("category", categoryAndId[i]).put("id", categoryAndId[i + 1]).put("visible", true));
        }
        // commit() writes before it returns, so the data is in place when start() builds the
        // manager and reads it.
        context.getSharedPreferences("local_content", Context.MODE_PRIVATE).edit()
                .putString("new_options", options.toString()).commit();
    }

    @Test
    public void bundledFiltersShowOnlyWhereStoredOptionsSaySoAndTheSelfieTabIsRestored() throws Exception {
        FilterManager manager = start();
        for (int category = 0; category <= 3; category++) {
            // With no stored options, categories 0 to 3 each come up empty.
            assertEquals(0, manager.getItems(category).size());
        }

        // Two filters go in category 0, two in category 1 and one in category 2; category 3 gets
        // none, as the assertion after the restart checks.
        storeVisible(0, "Champagne", 0, "Latte", 1, "BarbiePink", 1, "Monster", 2, "LookAtMe");
        manager = start();
        assertEquals(0, manager.getItems(3).size());
        assertEquals(2, manager.getItems(0).size());
        assertEquals(2, manager.getItems(1).size());
        assertEquals(1, manager.getItems(2).size());
        // Latte is at index 1 of category 0, the same order it was stored in; it is expected to
        // use the original-filter thumbnail and strength 100.
        FilterVo latte = manager.getItems(0).get(1);
        assertEquals(R.drawable.filter_thumb_original, latte.getIconRes());
        assertEquals(100, latte.getStrength());
        // After loading, the manager settles on category 1 and its first filter, BarbiePink.
        assertEquals(1, manager.getCurrentKey());
        assertEquals("BarbiePink", manager.getCurrent().getId());
    }

    @Test
    public void nextAndPreviousCrossTheCategories() throws Exception {
        storeVisible(1, "BarbiePink", 1, "Monster", 2, "LookAtMe");
        FilterManager manager = start();
        // Starting at BarbiePink, the first step goes to Monster inside category 1 (MoveContent).
        // The next step passes the end of category 1 and lands on LookAtMe in category 2
        // (MoveCategory). Stepping back crosses into category 1 again and returns to Monster.
        assertEquals(ItemManager.MoveResult.MoveContent, manager.moveToNextFilter(false));
        assertEquals("Monster", manager.getCurrent().getId());
        assertEquals(ItemManager.MoveResult.MoveCategory, manager.moveToNextFilter(false));
        assertEquals(2, manager.getCurrentKey());
        assertEquals("LookAtMe", manager.getCurrent().getId());
        assertEquals(ItemManager.MoveResult.MoveCategory, manager.moveToPreviousFilter(false));
        assertEquals("Monster", manager.getCurrent().getId());
    }

    @Test
    public void aReadyListenerSetBeforeTheListLoadsStillRestoresTheSelection() throws Exception {
        storeVisible(1, "BarbiePink", 1, "Monster");
        // The last selected filter is stored under the AppFlags preferences, and the test expects
        // the manager to bring back Monster rather than the first filter of the category.
        context.getSharedPreferences(com.camera.android.engine.config.AppFlags.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("lastBeautyFilterNameSelfie", "Monster").commit();
        // A TestScheduler replaces RxJava's io scheduler, so the list loads only when
        // triggerActions runs. That ordering makes sure the ready listener is set before the load
        // finishes.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            FilterManager manager = FilterManager.getInstance(context);
            manager.setReadyListener(null);
            io.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Monster", manager.getCurrent().getId());
        } finally {
            // The hook is reset in finally so that later tests get the normal io scheduler even if
            // an assertion fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void oldLikesMoveIntoTheFavourites() {
        // An old likes entry names Latte in category 0 and "Nobody" in category 2; only Latte
        // exists, so only Latte is expected among the favourites.
        context.getSharedPreferences(com.camera.android.engine.config.AppFlags.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("E.arrListLike_new", "[{\"cate\":0,\"name\":\"Latte\"},{\"cate\":2,\"name\":\"Nobody\"}]")
                .putInt("BEAUTY_FILTER_CATE_MODE", 0)
                .commit();
        FilterManager manager = start();
        // Favourites live under key -2. The moved entry is marked selected, and the old preference
        // key is removed once the move is done.
        assertEquals(1, manager.getItems(-2).size());
        assertEquals("Latte", manager.getItems(-2).get(0).getId());
        assertTrue(manager.getItems(-2).get(0).isSelected());
        assertNull(manager.getPreferences().getString("E.arrListLike_new", null));
        // With BEAUTY_FILTER_CATE_MODE set to 0, the current filter is expected to be Champagne.
        assertEquals("Champagne", manager.getCurrent().getId());
    }

    @Test
    public void intensityStepsRoundUpFromFive() {
        FilterManager manager = start();
        // Expected mapping: 4 gives 0, 5 gives 10, 40 gives 50, 99 and 100 both give 100, and a
        // negative value such as -3 comes back unchanged.
        assertEquals(0, manager.snapIntensity(4));
        assertEquals(10, manager.snapIntensity(5));
        assertEquals(50, manager.snapIntensity(40));
        assertEquals(100, manager.snapIntensity(99));
        assertEquals(100, manager.snapIntensity(100));
        assertEquals(-3, manager.snapIntensity(-3));
    }

    @Test
    public void boughtFiltersComeBackFromTheLocalCache() throws Exception {
        // A filter record in the cached form: an id, category -1, strength 40, and a shader and
        // colour.
        String vo = new JSONObject().put("id", "Mint").put("category", -1).put("strength", 40)
                .put("sync", false).put("shaderRes", "mint").put("color", 0xFF00FF00).toString();
        // filter_content is an array of objects, each keyed by filter id. Each value is a JSON
        // string holding a type and a data string with the record in it.
        JSONArray content = new JSONArray().put(new JSONObject().put("Mint",
                new JSONObject().put("type", "filter_vo").put("data", vo).toString()));
        context.getSharedPreferences("local_content", Context.MODE_PRIVATE).edit()
                .putString("filter_content", content.toString())
                .putString("filter_buy", "[\"Mint\",\"Gone\"]")
                .commit();
        FilterManager manager = start();
        // Only Mint loads into the bought list at key -1, and it keeps its cached strength of 40.
        assertEquals(1, manager.getItems(-1).size());
        FilterVo mint = manager.getItems(-1).get(0);
        assertEquals("Mint", mint.getName());
        assertEquals(40, mint.getStrength());

        // save() writes filter_buy again, leaving only the ids that loaded, so Gone is removed.
        manager.save();
        assertEquals("[\"Mint\"]", context.getSharedPreferences("local_content", Context.MODE_PRIVATE)
                .getString("filter_buy", null));
    }
}
