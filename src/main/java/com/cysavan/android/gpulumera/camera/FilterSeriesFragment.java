/*
 * Shows a non-scrolling three-column grid of series entries read from JSON, where tapping a
 * launchable entry opens that app or its store page. The static loadSeries picks the JSON source:
 * a cached file, a remote request when the cache is older than the stored version, or the bundled
 * filter_series.json asset. deliverSeries then hands that JSON to parseSeries on the main thread
 * and reports the result to an OnSeriesLoadListener. parseSeries appends entries to the static
 * seriesList, which every fragment instance shares. The adapter keeps the list reference it
 * receives in onCreate, so seriesList has to exist before the fragment is created; refreshList
 * then redraws after later parses.
 */
package com.cysavan.android.gpulumera.camera;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.camera.base.display.DisplayHelper;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.RotationHelper;
import com.camera.base.util.log.Logger;
import com.camera.base.ui.LetterSpacingTextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterSeriesFragment extends AppTypefaceProvider {

    /**
     * Kept so onViewCreated and dismiss can fade the whole screen, and so the adapter can use its
     * context for Glide loads.
     */
    private View rootView;

    private ImageView closeButton;

    private RecyclerView recyclerView;

    private LetterSpacingTextView titleView;

    private SeriesAdapter adapter;

    /**
     * Number of grid columns; SeriesViewHolder also divides the screen width by it to size each
     * cell.
     */
    private final int spanCount = 3;

    /**
     * Static, so it is shared by all fragment instances and by the static loaders; parseSeries
     * appends to it and the adapter reads the same object.
     */
    private static ArrayList<SeriesItem> seriesList;

    public static boolean seriesReady = false;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before any view exists, and captures whatever seriesList
        // refers to at this moment; null gives an empty grid.
        setupAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_series, container, false);

        initViews(rootView);

        return rootView;
    }

    private void setupAdapter() {
        adapter = new SeriesAdapter(getActivity(), seriesList);
        adapter.setOnItemClickListener(new OnSeriesClickListener() {
            @Override
            public void onItemClick(final String packName) {
                launchPackage(packName);
            }
        });
    }

    private void initViews(View rootView) {
        // The grid itself never scrolls, so all rows must fit in the space the layout gives the
        // RecyclerView.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), spanCount) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        // A series cell takes one of the three columns and a footer row takes all three.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(adapter != null) {
                    switch (adapter.getItemViewType(position)) {
                        case R.layout.line_series:
                            return 1;
                        case R.layout.line_series_footer:
                            return spanCount;
                    }
                }
                return 0;
            }
        });

        titleView = (LetterSpacingTextView) rootView.findViewById(R.id.tv_title);
        closeButton = (ImageView) rootView.findViewById(R.id.btn_close);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_series);
        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(adapter);

        // Each hyphen in the title string becomes an HTML line break, so a resource such as "A-B"
        // shows as two lines.
        Spanned spanned = Html.fromHtml(getResources().getString(R.string.filter_series_title).replace("-", "<br/>"));
        titleView.setText(spanned);
        titleView.setCustomLetterSpacing(0.3f);
        int lineSpacing = DisplayHelper.getInstance(rootView.getContext()).convertJpDpToPx(15);
        // With a multiplier of 0, each line's height is just the added amount, which is 15
        // converted through convertJpDpToPx.
        titleView.setLineSpacing(lineSpacing, 0.0f);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button only acts when the host is ActivityCameraInternal; under any
                // other activity a tap does nothing.
                if(getActivity() instanceof ActivityCameraInternal) {
                    ((ActivityCameraInternal) getActivity()).closeSeries();
                }
            }
        });

        DisplayHelper displayHelper = DisplayHelper.getInstance(getActivity());
        displayHelper.applyTypeface(AppFonts.defaultFont, R.dimen.di_10, new TextView[]{titleView});
        // On scaled displays the close button's top margin is replaced with the di_8 dimension
        // converted through the display helper.
        if(displayHelper.getScaled()) {
            ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            layoutparams.topMargin = (int) displayHelper.convertJpDpToPxFromDimenId(R.dimen.di_8);
            closeButton.setLayoutParams(layoutparams);
        }
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(rootView != null) {
            // Clicks are off while the 200 ms fade-in runs and come back on at the end or on
            // cancel, so a cancelled fade still leaves the screen usable.
            setClickEnabled(false);
            rootView.setAlpha(0);
            rootView.animate().alpha(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setClickEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    setClickEnabled(true);
                }
            }).start();
        }
    }

    /**
     * Returns true only when the package is installed and has a launch intent; that intent is then
     * started and the host activity finished. An installed package without a launch intent does
     * nothing and returns false. A missing package opens its store page and returns false.
     */
    private boolean launchPackage(String packName) {
        boolean installed = false;


        if(getActivity() != null && packName != null && !packName.isEmpty()) {
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                // Used as the installed check: it throws NameNotFoundException for a package that
                // isn't installed, which sends control to the store branch.
                packageManager.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
                Intent inent = packageManager.getLaunchIntentForPackage(packName);
                if(inent != null) {
                    inent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(inent);
                    // Finishes the host activity once the other app is started.
                    getActivity().finish();
                    installed = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A market details link for the missing package; if no activity can handle it, the
                // failure is only logged.
                String url = "market://details?id=" + packName;
                Intent inent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(inent);
                } catch (ActivityNotFoundException e1) {
                    Logger.log("sam series : " + e1.toString());
                }
                installed = false;
            }
        }

        return installed;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewCleaner.clean(rootView);
    }

    /**
     * Fades out over 200 ms and removes the fragment when the fade ends; with no root view,
     * nothing happens and the fragment stays.
     */
    public void dismiss() {
        if(rootView != null) {
            rootView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    removeFragment();
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter makes later refreshList calls no-ops.
        if(adapter != null) {
            adapter = null;
        }
    }

    /**
     * Returns true when package info can be read for the name, false on NameNotFoundException; the
     * adapter calls it on each bind to choose the download marker.
     */
    private boolean isInstalled(String packName, PackageManager packageManager) {
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Redraws the grid after parseSeries has appended to the shared list, which works because the
     * adapter holds that same list object.
     */
    public void refreshList() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Carries a JSON object to deliverSeries together with whether it came from the network; that
     * flag is what onLoaded receives.
     */
    public static class SeriesPayload {
        JSONObject data;
        boolean fromNetwork;
    }

    /**
     * May answer later from a network callback. Every route ends in deliverSeries, except when the
     * bundled asset itself fails to parse, in which case the listener is never called.
     */
    public static void loadSeries(Context context, SharedPreferences sharedPreferences, OnSeriesLoadListener listener) {
        Logger.log("sam series init");
        // With no context or preferences, the method returns without calling the listener.
        if (context == null || sharedPreferences == null) {
            return;
        }

        // Creating the list here lets an adapter built after this call share the list that
        // parseSeries will later fill.
        if (seriesList == null) {
            seriesList = new ArrayList<>();
        }

        AQuery aQuery = new AQuery(context);

        // A cached copy exists, so its version decides between using it and requesting fresh data.
        if (aQuery.getCachedFile("") != null) {
            Logger.log("sam series init 0");
            try {
                // Example: cached version 3 with stored seriesVersion 5 gives 3 < 5, so a new
                // request is made. With no stored value the default is -1, so the cached copy is
                // used unless its version is below -1.
                JSONObject jsonObject = new JSONObject(RotationHelper.readFile(context, aQuery.getCachedFile("")));
                // Cached data older than the stored version is fetched again
                if (jsonObject.getInt("version") < sharedPreferences.getInt("seriesVersion", -1)) {
                    aQuery.ajax("", JSONObject.class, -1, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            handleResponse(url, object, status);
                        }

                        public void handleResponse(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);
                            // A null response object means the request gave no JSON, and the
                            // bundled asset is used in its place.
                            if(object != null) {
                                try {
                                    SeriesPayload payload = new SeriesPayload();
                                    payload.data = object;
                                    payload.fromNetwork = true;
                                    deliverSeries(payload, listener);
                                } catch (Exception e) {
                                    try {
                                        // Fallback to the bundled asset; a JSONException here is
                                        // swallowed and the listener hears nothing.
                                        JSONObject jsonObject1 = new JSONObject(RotationHelper.readAsset(context, "filter_series.json"));
                                        SeriesPayload payload = new SeriesPayload();
                                        payload.data = jsonObject1;
                                        payload.fromNetwork = false;
                                        deliverSeries(payload, listener);
                                    } catch (JSONException e1) {

                                    }
                                }
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(RotationHelper.readAsset(context, "filter_series.json"));
                                    SeriesPayload payload = new SeriesPayload();
                                    payload.data = jsonObject;
                                    payload.fromNetwork = false;
                                    deliverSeries(payload, listener);
                                } catch (JSONException e1) {

                                }
                            }
                        }
                    });
                } else {
                    // The cached copy is current, so it is delivered as not from the network.
                    SeriesPayload payload = new SeriesPayload();
                    payload.data = jsonObject;
                    payload.fromNetwork = false;
                    deliverSeries(payload, listener);
                }
            } catch (Exception e) {
                // Any failure while reading the cache, such as unreadable JSON or a missing
                // "version", falls back to the bundled asset.
                try {
                    JSONObject jsonObject = new JSONObject(RotationHelper.readAsset(context, "filter_series.json"));
                    SeriesPayload payload = new SeriesPayload();
                    payload.data = jsonObject;
                    payload.fromNetwork = false;
                    deliverSeries(payload, listener);
                } catch (JSONException e1) {

                }
            }
        } else {
            // No cached copy, so the data is requested directly, with the same asset fallback on a
            // null response.
            aQuery.ajax("", JSONObject.class, -1, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    handleResponse(url, object, status);
                }

                public void handleResponse(String url, JSONObject object, AjaxStatus status) {
                    super.callback(url, object, status);
                    if(object != null) {
                        try {
                            SeriesPayload payload = new SeriesPayload();
                            payload.data = object;
                            payload.fromNetwork = true;
                            deliverSeries(payload, listener);
                        } catch (Exception e) {
                            try {
                                JSONObject jsonObject = new JSONObject(RotationHelper.readAsset(context, "filter_series.json"));
                                SeriesPayload payload = new SeriesPayload();
                                payload.data = jsonObject;
                                payload.fromNetwork = false;
                                deliverSeries(payload, listener);
                            } catch (JSONException e1) {

                            }
                        }
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(RotationHelper.readAsset(context, "filter_series.json"));
                            SeriesPayload payload = new SeriesPayload();
                            payload.data = jsonObject;
                            payload.fromNetwork = false;
                            deliverSeries(payload, listener);
                        } catch (JSONException e1) {

                        }
                    }
                }
            });
        }
    }

    /**
     * Emits the payload once on the io scheduler and observes it on the Android main thread, so
     * parseSeries, the changes to the shared list and the listener calls all run on the main
     * thread, as the adapter does.
     */
    private static void deliverSeries(final SeriesPayload payload, final OnSeriesLoadListener listener) {
        Observable.create(new ObservableOnSubscribe<SeriesPayload>() {
            @Override
            public void subscribe(ObservableEmitter<SeriesPayload> e) {
                e.onNext(payload);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SeriesPayload>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(SeriesPayload result) {
                // A parse failure is reported as onError with an empty description, not onLoaded.
                if(parseSeries(result.data)) {
                    if(listener != null) {
                        listener.onLoaded(result.fromNetwork);
                    }
                } else {
                    if(listener != null) {
                        listener.onError("");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached only if the emission itself fails; the exception text is passed on.
                if(listener != null) {
                    listener.onError(e.toString());
                }
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Returns false for null input or on any JSONException. Entries are appended to what
     * seriesList already holds; nothing here clears it.
     */
    public static boolean parseSeries(JSONObject jsonObject) {
        boolean isSucess = false;
        if(jsonObject == null) {
            return isSucess;
        }
        try {
            if (seriesList == null) {
                seriesList = new ArrayList<>();
            }
            // Needs a "series" array; without it nothing is added and false is returned.
            JSONArray jsonSeries = jsonObject.getJSONArray("series");
            for (int i = 0; i < jsonSeries.length(); i++) {
                SeriesItem seriesItem = new SeriesItem();
                // Each entry needs all five keys. A missing key throws and ends the loop: entries
                // before it stay in the list, but the result is false.
                seriesItem.id = jsonSeries.getJSONObject(i).getString("id");
                seriesItem.packageName = jsonSeries.getJSONObject(i).getString("package");
                seriesItem.isLaunching = jsonSeries.getJSONObject(i).getBoolean("isLaunching");
                seriesItem.leftIcon = jsonSeries.getJSONObject(i).getString("leftIcon");
                seriesItem.url = jsonSeries.getJSONObject(i).getString("url");

                // Entries whose package name contains "sub1" are left out; the rest are appended.
                if (!seriesItem.packageName.contains("sub1")) {
                    if("sub1".equals("sub9")) {
                        if (!seriesItem.packageName.endsWith(".gpulumera")) {
                            seriesList.add(seriesItem);
                        }
                    } else {
                        seriesList.add(seriesItem);
                    }
                }
            }
            isSucess = true;
        } catch (JSONException e) {
            Logger.log("sam series : " + e.toString());
            e.printStackTrace();
        }

        return isSucess;
    }

    /**
     * One grid entry: id is the label, url the main icon, leftIcon an optional badge image and
     * isLaunching chooses between a launchable cell and a coming-soon cell.
     */
    public static class SeriesItem {
        String id;
        String packageName;

        String leftIcon;
        String url;

        boolean isLaunching;
    }

    /**
     * onLoaded gets whether the parsed data came from the network; onError gets a description,
     * which is empty when parsing fails.
     */
    public static interface OnSeriesLoadListener {
        public void onLoaded(boolean fromNetwork);
        public void onError(String des);
    }

    public interface OnSeriesClickListener {
        public void onItemClick(String packName);
    }

    /**
     * Non-static so it can use the fragment's rootView, spanCount and isInstalled.
     */
    public class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<SeriesItem> items;

        private Context context;
        private int padding;

        private OnSeriesClickListener listener;

        /**
         * Keeps the given list by reference, so later appends to it show up after
         * notifyDataSetChanged.
         */
        public SeriesAdapter(Context context, ArrayList<SeriesItem> items) {
            this.items = items;
            this.context = context;
            padding = DisplayHelper.getInstance(this.context).convertJpDpToPx(20);
        }

        public void setOnItemClickListener(OnSeriesClickListener listener) {
            this.listener = listener;
        }

        /**
         * No header rows, so positions map straight to list indexes.
         */
        public int getHeaderCount() {
            return 0;
        }

        /**
         * Every position reports the series cell layout, and that layout id also serves as the
         * view type for onCreateViewHolder and the span lookup.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.line_series;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == R.layout.line_series) {
                return new SeriesViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            } else if(viewType == R.layout.line_series_footer) {
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder.getItemViewType() == R.layout.line_series) {
                SeriesViewHolder seriesViewHolder = (SeriesViewHolder) holder;
                // Skips positions beyond the list and null entries, leaving the cell as it was.
                if(items != null && items.size() > position && items.get(position) != null) {
                    SeriesItem item = items.get(position);
                    Glide.with(rootView.getContext()).load(item.url).into(seriesViewHolder.iconView);
                    // A launching entry gets full opacity, the package stored on the holder for
                    // clicks, and a download marker when the package isn't installed.
                    if(item.isLaunching) {
                        String format = item.packageName;
                        seriesViewHolder.setSeriesPackage(format);

                        final PackageManager packageManager = context.getPackageManager();

                        // Both branches set the alpha and visibility of all five views, so a
                        // recycled holder keeps nothing from the item it showed before.
                        seriesViewHolder.launchable = true;
                        seriesViewHolder.iconView.setAlpha(1.0f);
                        seriesViewHolder.nameView.setText(item.id);
                        seriesViewHolder.nameView.setAlpha(1.0f);
                        seriesViewHolder.comingSoonView.setVisibility(View.GONE);
                        if(isInstalled(format, packageManager)) {
                            seriesViewHolder.downIconView.setVisibility(View.INVISIBLE);
                        } else {
                            seriesViewHolder.downIconView.setVisibility(View.VISIBLE);
                        }

                        // The badge image shows only when leftIcon is a non-empty string.
                        if(item.leftIcon != null && !item.leftIcon.isEmpty()) {
                            seriesViewHolder.leftIconView.setVisibility(View.VISIBLE);
                            Glide.with(rootView.getContext()).load(item.leftIcon).into(seriesViewHolder.leftIconView);
                        } else {
                            seriesViewHolder.leftIconView.setVisibility(View.GONE);
                        }
                    } else {
                        // A non-launching entry is dimmed to half opacity and shows the
                        // coming-soon image; launchable false makes its taps do nothing.
                        seriesViewHolder.launchable = false;
                        seriesViewHolder.iconView.setAlpha(0.5f);
                        seriesViewHolder.nameView.setText(item.id);
                        seriesViewHolder.nameView.setAlpha(0.5f);

                        seriesViewHolder.downIconView.setVisibility(View.INVISIBLE);
                        seriesViewHolder.leftIconView.setVisibility(View.GONE);

                        seriesViewHolder.comingSoonView.setVisibility(View.VISIBLE);
                        Glide.with(rootView.getContext()).load(R.drawable.camera_ic_comingsoon).into(seriesViewHolder.comingSoonView);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // List size plus the header count, or just the header count (zero) when the list is
            // null.
            return items != null ? items.size() + getHeaderCount() : getHeaderCount();
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder {
            private View root;

            private LetterSpacingTextView footerText;

            /**
             * Sets a full-width layout with a 20-unit top margin, plus the same letter spacing,
             * line spacing and font setup as the title.
             */
            public FooterViewHolder(final View itemView) {
                super(itemView);
                root = itemView;

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = DisplayHelper.getInstance(root.getContext()).convertJpDpToPx(20);
                root.setLayoutParams(params);

                footerText = (LetterSpacingTextView) root.findViewById(R.id.tv_footer);
                footerText.setCustomLetterSpacing(0.3f);
                int lineSpacing = DisplayHelper.getInstance(root.getContext()).convertJpDpToPx(15);
                footerText.setLineSpacing(lineSpacing, 0.0f);

                DisplayHelper.getInstance(root.getContext()).applyTypeface(AppFonts.defaultFont, R.dimen.di_10, new TextView[]{footerText});
            }
        }

        public class SeriesViewHolder extends RecyclerView.ViewHolder {
            private View root;

            private RelativeLayout iconWrapper;
            private ImageView iconView;
            private ImageView comingSoonView;
            private ImageView leftIconView;
            private ImageView downIconView;
            private TextView nameView;

            private String seriesPackage = "";
            private boolean launchable = false;
            private int iconSize;

            /**
             * Sizes the cell and its icons once at creation; binding only changes content and
             * visibility.
             */
            public SeriesViewHolder(final View itemView) {
                super(itemView);

                // Each cell takes one column of the screen width, for example 1080 px / 3 = 360
                // px.
                int itemWidth = AppConfig.screenSize.x / spanCount;

                root = itemView;
                root.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                iconWrapper = (RelativeLayout) root.findViewById(R.id.icon_wrapper);
                iconView = (ImageView) root.findViewById(R.id.iv_icon);
                comingSoonView = (ImageView) root.findViewById(R.id.iv_comingsoon);
                leftIconView = (ImageView) root.findViewById(R.id.iv_left);
                downIconView = (ImageView) root.findViewById(R.id.iv_down);
                nameView = (TextView) root.findViewById(R.id.tv_name);

                DisplayHelper displayHelper = DisplayHelper.getInstance(root.getContext());

                // The icon wrapper, the icon and the coming-soon image are all made squares of 70
                // converted through convertJpDpToPx.
                iconSize = displayHelper.convertJpDpToPx(70);
                if(displayHelper != null) {
                    displayHelper.applyTypeface(AppFonts.defaultFont, R.dimen.di_11, new TextView[]{nameView});
                    iconWrapper.getLayoutParams().width = iconSize;
                    iconWrapper.getLayoutParams().height = iconSize;
                    iconView.getLayoutParams().width = iconSize;
                    iconView.getLayoutParams().height = iconSize;

                    comingSoonView.getLayoutParams().width = iconSize;
                    comingSoonView.getLayoutParams().height = iconSize;

                    if(displayHelper.getScaled()) {
                        int topMargin = (int) displayHelper.convertJpDpToPxFromDimenId(R.dimen.di_20);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
                        lp.topMargin = topMargin;
                        nameView.setLayoutParams(lp);
                    }
                }

                // A tap reaches the click listener only when the last bind marked the cell
                // launchable, and it passes the package stored by setSeriesPackage.
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(launchable) {
                            if(listener != null) {
                                listener.onItemClick(seriesPackage);
                            }
                        }
                    }
                });
            }

            public void setSeriesPackage(String packName) {
                this.seriesPackage = packName;
            }
        }
    }
}
