package com.camera.base.ui.flexibleadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.ui.flexibleadapter.items.IHeader;
import com.camera.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {

    static class Row extends FlexibleItem<FlexibleViewHolder> {
        final String text;

        Row(String text) {
            this.text = text;
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public FlexibleViewHolder newViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new FlexibleViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindView(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
            ((TextView) holder.getContentView().findViewById(android.R.id.text1)).setText(text);
        }
    }

    static class Header extends Row implements IHeader {
        Header(String text) {
            super(text);
            setEnabled(false);
            setSelectable(false);
        }

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_2;
        }
    }

    private FrameLayout parent;

    @Before
    public void setUp() {
        parent = new FrameLayout(RuntimeEnvironment.getApplication());
    }

    private String bind(FlexibleAdapter<Row> adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void itemsMakeAndBindTheirOwnRows_onTheAdaptersOwnList() {
        List<Row> list = new ArrayList<Row>(Arrays.asList(new Row("a"), new Row("b"), new Row("c")));
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(list, null);
        assertEquals("b", bind(adapter, 1));

        // the settings screen empties the adapter and refills it from the list it passed in
        adapter.removeRange(0, adapter.getItemCount());
        assertEquals(3, list.size());
        adapter.addItems(0, list);
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getGlobalPositionOf(list.get(2)));
        assertNull(adapter.getItem(3));

        adapter.removeItem(0);
        assertEquals("b", adapter.getItem(0).text);
        adapter.updateDataSet(Arrays.asList(new Row("z")));
        assertEquals(1, adapter.getCurrentItems().size());
        assertEquals("z", bind(adapter, 0));
    }

    @Test
    public void headerGetsItsOwnViewTypeAndHolder() {
        Header header = new Header("Section");
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<Row>(Arrays.asList(header, new Row("a")), null);

        assertEquals(android.R.layout.simple_list_item_2, adapter.getItemViewType(0));
        assertEquals(android.R.layout.simple_list_item_1, adapter.getItemViewType(1));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        assertTrue(holder.itemView.findViewById(android.R.id.text2) != null);
        assertEquals("Section", bind(adapter, 0));
        assertFalse(adapter.getItem(0).isEnabled());
        assertTrue(adapter.getItem(1).isEnabled());
    }

    @Test
    public void bindingNearTheEndAsksForMoreOnceUntilComplete() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            rows.add(new Row("r" + i));
        }
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(rows, null);
        final int[] asked = {0};
        adapter.setLoadMoreListener(new FlexibleAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked[0]++;
            }
        }, null);
        adapter.setEndlessScrollThreshold(4);

        bind(adapter, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("endless scroll is off", 0, asked[0]);

        adapter.setEndlessScrollEnabled(true);
        bind(adapter, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("above the threshold", 0, asked[0]);

        bind(adapter, 6);
        bind(adapter, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked[0]);

        adapter.onLoadMoreComplete();
        bind(adapter, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, asked[0]);
    }
}
