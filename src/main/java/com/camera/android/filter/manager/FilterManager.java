package com.camera.android.filter.manager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.camera.android.engine.config.AppFlags;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.filter.FilterAdjuster;
import com.camera.android.engine.filter.FilterParams;
import com.camera.android.engine.filter.FilterIntensity;
import com.camera.android.filter.R;
import com.camera.android.filter.cache.ItemManager;
import com.camera.android.filter.model.BaseFilterVo;
import com.camera.android.filter.model.FilterEffects;
import com.camera.android.filter.model.FilterVo;
import com.camera.android.filter.model.SimpleSyncableVo;
import com.camera.base.util.RotationHelper;
import com.camera.base.util.log.Logger;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the filter list and builds the currently selected filter.
 */
public class FilterManager extends ItemManager<FilterVo> {

	public enum FilterState {
		START, SWIPE, RANDOM, SELECT, SHOT, NONE
	}

	protected static FilterManager instance;
	protected static final Object LOCK = new Object();
	/**
	 * A value of -1 turns this off. Only 0 adds the preview vignette in the switch methods; other
	 * values add nothing.
	 */
	public static int randomMode = -1;
	
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;
	protected boolean switching = false;
	
	private ArrayList<ReadyCallback> readyCallbacks;
	private ReadyListener readyListener;
	private FilterEffects filterConfig;
	/**
	 * Starts at 2, the same default that loadForceShowCount uses when the preference is absent.
	 */
	private int forceShowCount = 2;
	private String lastFilterName = "";
	private FilterState state;
	private FilterIntensity engineIntensity;
	
	protected boolean previewEnabled = true;
	protected Random random;
	protected FilterIntensity currentIntensity;
	private boolean initialized = false;
	private boolean initStarted = false;
	private boolean loaded = false;
	/**
	 * Reached both when loading completes and from setReadyListener. initOnce runs the setup only
	 * once and only after loading completes, and the listener is told only after initialized is set.
	 */
	private ReadyListener initCallback = new ReadyListener() {
		@Override
		public void onReady() {
			if (loaded) {
				initOnce();
			}
			if (readyListener != null && initialized) {
				readyListener.onReady();
			}
		}
	};

	protected FilterManager(Context c) {
		super(c);
		this.random = new Random();
		setFlags(true,true);
	}

	@Override
	public boolean hasFavorites() {
		return true;
	}

	@Override
	protected void onCreating() {
		// Creates the preferences, editor and callback list. restoreSelection, restoreFilter and
		// parseFilterArray read the preferences.
		preferences = getContext().getSharedPreferences(AppFlags.PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.editor = this.preferences.edit();
		this.readyCallbacks = new ArrayList<>();
	}

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

	@Override
	public String isSyncable() {
		return "filter";
	}

	/**
	 * Returns a Singleton instance of the FilterManager, initializing it if it wasn't.<br>
     * @param c - the context associated to this instance.
	 * @return A FilterManager, or <code>null</code> if none exists yet and the context is <code>null</code>.
	 */
	public static FilterManager getInstance(Context c) {
		// With no instance yet and a null context, nothing is created and null is returned.
		if (FilterManager.instance == null) {
			synchronized (FilterManager.LOCK) {
				if (FilterManager.instance == null && c != null) {
					FilterManager.instance = new FilterManager(c);
				}
			}
		}
		return FilterManager.instance;
	}

    /**
	 * Moves the liked filters stored under the old preference key into the favorites bucket
	 * when that bucket is empty, then removes the old key.
     */
	private void loadLikedFilters() {
		// A missing key yields an empty array, which means there is nothing to migrate.
		String filter_like_list = this.getPreferences().getString("E.arrListLike_new", new JSONArray().toString());
		try {
			JSONArray jLike = new JSONArray(filter_like_list);
			if (jLike.length() > 0) {
				Bucket bucket = getBucket(-2);
				if (bucket!=null){
					ArrayList<FilterVo> items =  bucket.getItems();
					// Migration happens only into an empty favorites bucket. The old key is
					// removed only after every entry has been handled, so an exception leaves it
					// in place.
					if (items!=null && items.size() == 0) {
						for (int nIdx = 0; nIdx < jLike.length(); nIdx++) {
							// Each entry needs "cate" and "name". A missing field throws, and the
							// catch below skips the remaining entries.
							JSONObject obj = (JSONObject) jLike.get(nIdx);
							Bucket catBucket = getBucket(obj.getInt("cate"));
							if (catBucket!=null) {
								FilterVo item = catBucket.findByName(obj.getString("name"));
								if (item != null)
									favorite(item);
							}
						}
						if (this.editor != null) {
							this.editor.remove("E.arrListLike_new");
							this.editor.apply();
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("HJ", "Exception : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Restores the last filter of each category and the selected category from the preferences.
	 */
	protected void restoreSelection() {
		// Defaults to tab 1 when no tab was saved.
		int category = preferences.getInt("BEAUTY_FILTER_CATE_MODE", 1);
		
		// The tab indices 3, 0, 1, 2 match the categories parsed in reload. -1 is the server
		// tab, whose default name is empty.
		restoreFilter("lastBeautyFilterNameCn", "Oops", 3);
		
		restoreFilter("lastBeautyFilterNameClassic", "Champagne", 0);
		restoreFilter("lastBeautyFilterNameSelfie", "BarbiePink", 1);
		restoreFilter("lastBeautyFilterNameUnique", "LookAtMe", 2);
		restoreFilter("lastBeautyFilterNameServer", "", -1);

		// A saved value of 5 stands for the liked tab. The selection moves to the liked item's own
		// category, and that category is written back so the next start takes the else branch.
		if (category == 5) {
			FilterVo item = (FilterVo)findItemInAll(preferences.getString("lastBeautyFilterNameLike", ""), false);
			if (item != null) {
			
				//force restore tab
				selectKey(item.getCategory());
				
				editor.putInt("BEAUTY_FILTER_CATE_MODE", item.getCategory());
	
				editor.apply();
			}
		} else {
			selectKey(category);
		}
		
		// Reselects the item of the restored tab, then migrates likes, sets the START state and
		// reloads the force show count, in that order.
		selectItem(getSelectedItem());
		loadLikedFilters();
		this.state = FilterState.START;
		reloadSettings();
	}
	
	/**
	 * Reloads the stored filter settings.
	 */
	public void reloadSettings() {
		loadForceShowCount();
	}
	
	/**
	 * Loads the forced show count from the preferences.
	 */
	public void loadForceShowCount() {
		forceShowCount = preferences.getInt("filterForceShowCount", 2);
	}
	
	/**
	 * Restores the last selected filter of a tab.
	 * @param keyName - the preference key holding the filter name to restore.
	 * @param defaultName - a filter name to use if keyName is not found.
	 * @param tabIndex - the tab to restore.
	 */
	protected void restoreFilter(String keyName, String defaultName, Object tabIndex) {
		// If any argument is null, nothing is restored for that tab.
		if (keyName == null || defaultName == null || tabIndex == null)
			return;
		
		String name = preferences.getString(keyName, defaultName);
		Bucket bucket = getBucket(tabIndex);
		if (bucket != null) {
			FilterVo filter = (FilterVo)bucket.findByName(name);
			bucket.setSelection(indexInBucket(bucket, filter), filter);
		}
	}

	/**
	 * Loads the filter list on a worker thread and notifies readiness when done.
	 */
	@Override
	protected void onInitialized() {
		// Without a query service the list is never loaded and readiness is never signalled.
		if (getQueryService() != null) {
			Observable.create(new ObservableOnSubscribe<Void>(){
				@Override
				public void subscribe(ObservableEmitter<Void> e) {
					 reload();
					e.onComplete();
				}}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
				@Override
				public void onNext(Object o) {
					handleNext((Void) o);
				}

				@Override
				public void onSubscribe(Disposable d) {
				}

				public void handleNext(Void v) {
				}

				@Override
				public void onError(Throwable e) {
					Logger.error("HJ", "Exception e: " + e.toString());
					e.printStackTrace();
				}

				@Override
				public void onComplete() {
					// Set before the callback runs, because initCallback notifies the listener
					// only when initialized is true.
					FilterManager.this.initialized = true;
					FilterManager.this.loaded = true;
					if (FilterManager.this.initCallback != null) {
						FilterManager.this.initCallback.onReady();
					}
				}
			});
		}
	}

	/**
	 * Parses the bundled filter list into the category buckets.
	 */
	@Override
	protected void reload() {
		String filter_beauty = null;
		Context context = getContext();
		if (context != null) {
			try {
				filter_beauty = RotationHelper.readAsset(context, "filter_beauty_new.json");
				JSONObject jObject = new JSONObject(filter_beauty);
				// Bucket categories are 3 premium, 0 classic, 1 selfie and 2 unique; restoreFilter
				// uses the same indices.
				parseFilterArray(jObject, "premium_filters", "p_filter_thumb_", 3);
				parseFilterArray(jObject, "classic_filters", "c_filter_thumb_", 0);
				parseFilterArray(jObject, "selfie_filters", "filter_thumb_", 1);
				parseFilterArray(jObject, "unique_filters", "u_filter_thumb_", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads an array of filters with given parameters to their respective buckets.
	 * @param jObject - the JSONObject containing the information to load into the array.
	 * @param jArrName - the name of the array to access on JSON data.
	 * @param iconPath - the drawable name prefix of the thumbnails.
	 * @param Category - the category of the tab.
	 */
	protected void parseFilterArray(JSONObject jObject, String jArrName, String iconPath, int Category) {
		try {
			JSONArray jsonArr = jObject.getJSONArray(jArrName);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = (JSONObject) jsonArr.get(i);
				String temp = obj.getString("id");
				String resName = temp;
				// For example, id "B-Cross" with prefix "c_filter_thumb_" gives the drawable name
				// "c_filter_thumb_b_cross".
				resName = resName.toLowerCase().replace("-", "_").replace(".", "_").replace(" ", "_");
				resName = iconPath + resName;

				String key;
				// The value -1 means the JSON has no strength. Otherwise a value stored under
				// beauty_<category>_<id>, the key applyIntensity writes, overrides the JSON
				// default.
				int strength=-1;
				if (!obj.isNull("strength")) {
					key = "beauty_" + Category + "_" + temp;
					strength = preferences.getInt(key, obj.getInt("strength"));
				}
				// getIdentifier returns 0 for an unknown name, and that case falls back to the
				// original thumbnail.
				int nResource = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
				boolean enabled = obj.isNull("isEnablePreviewFilter") ? true : obj.getBoolean("isEnablePreviewFilter");
				String name = obj.isNull("name") ? temp : obj.getString("name");
				String shaderKey = obj.isNull("oldname") ? temp : obj.getString("oldname");
				String color = obj.isNull("color") ? "#54CDC3" : obj.getString("color");

				FilterVo vo = new FilterVo();
				vo.setId(temp);
				vo.setName(name);
				vo.setShaderKey(shaderKey);
				vo.setSyncable(false);
				// Color.parseColor throws on a malformed color. The catch below then stops this
				// array.
				vo.setColor(Color.parseColor(color));
				vo.setCategory(Category);
				vo.setIconRes(nResource == 0 ? R.drawable.filter_thumb_original : nResource);

				// Items without a strength are enabled. Items with one only get the strength set.
				if (strength==-1) {
					vo.setEnabled(true);
				} else {
					vo.setStrength(strength);
				}
				// isEnablePreviewFilter, which defaults to true, is stored as the skippable flag.
				// That flag decides whether the random vignette applies.
				vo.setSkippable(enabled);
				addItem(Category, vo);
			}
		} catch (Exception e) {
			Logger.error("HJ", "Exception e: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs the one-time setup after the filter list has been loaded, then calls the ready callbacks.
	 */
	protected void initOnce() {
		// Guards the setup against both the load completion and setReadyListener calls.
		if (!initStarted) {
    		initStarted = true;
			restoreSelection();
			if (hasFavorites()) {
				loadOptions();
			}
			notifyReadyCallbacks();
		}
    }

	/**
	 * Sets the listener notified when the manager is ready.
	 * @param listener - the callback to run.
	 */
	public void setReadyListener(ReadyListener listener) {
    	// Also runs initOnce right away once loading has finished. The new listener hears onReady
    	// now only if loading has already finished or a listener was detached earlier.
    	this.readyListener = listener;
    	if (this.initCallback != null) {
    		this.initCallback.onReady();
    	}
    }

	/**
	 * Detaches the current listener for init status.
	 */
	public void detachReadyListener() {
    	if (this.readyListener != null) {
    		this.readyListener = null;
    		// Detaching marks the manager initialized, so the next setReadyListener notifies at
    		// once.
    		this.initialized = true;
    	}
    }

	/**
	 * Calls all the callbacks added to this object.
	 */
	protected void notifyReadyCallbacks() {
		if (this.readyCallbacks != null && this.readyCallbacks.size() > 0) {
			for (ReadyCallback cb:this.readyCallbacks) {
				cb.run();
			}
		}
	}

	// filter listeners
	private ArrayList<FilterListener> filterListeners = new ArrayList<>();

	/**
	 * Calls all the filter listeners when filter is moved to another.
	 * @param movedResult - the result of the movement.
	 * @param fromPosition - the previous position.
	 * @param toPosition - the new position.
	 * @param isSwitchFilter - whether the current movement also applied a filter swap.
	 */
	public void notifyFilterListeners (MoveResult movedResult, int fromPosition, int toPosition, boolean isSwitchFilter) {
		if (this.filterListeners != null) {
			for (FilterListener listener:this.filterListeners) {
				listener.onFilterMoved(movedResult, fromPosition, toPosition, isSwitchFilter);
			}
		}
	}

	/**
	 * Adds a filter listener to this object.
	 * @param listener - the listener to add.
	 */
	public void addFilterListener (FilterListener listener) {
		if (this.filterListeners != null) {
			if (listener != null) {
				this.filterListeners.add(listener);
			}
		}
	}

	/**
	 * Sets the filter effects and creates the exposure renderer if needed.
	 * @param config - the object holding all effects to add to the filter.
	 */
	public void setEffects(FilterEffects config) {
		// The exposure renderer is created once, here only. updateEffects never creates it.
		if(engineIntensity == null){
			engineIntensity = new FilterIntensity(null);
		}
		filterConfig = config;
	}

	/**
	 * Replaces the stored filter effects.
	 * @param config - the config object.
	 */
	public void updateEffects(FilterEffects config) {
		filterConfig = config;
	}
	
	private int pendingIntensity = -1;
	/**
	 * Updates last intensity and sets the renderer parameters so that it can be used later.<br><br>
	 * Note that this call won't update current intensity for currently set beauty filter.<br>
	 * To update current filter intensity, must call {@link #applyIntensity(int, boolean)} instead.
	 * @param value - the new intensity value.
	 */
	public void setPendingIntensity(int value){
		// Stored even when no renderer exists. switchFilterAsync reapplies it when it is at least
		// 0 and updateSettings is true.
		pendingIntensity = value;
		if(engineIntensity != null){
			engineIntensity.setIntensity(value);
			notifyReset();
		}
	}
	
	/**
	 * Applies new beauty intensity to current filter and updates settings for current item.
	 * @param value the new intensity to apply.
	 * @param updateSettings Boolean-like value to update settings for current item
	 */
	public void applyIntensity(int value, boolean updateSettings){
		if (this.currentIntensity != null) {
			// Snapped to a step first, so the renderer, the preference and the item all hold the
			// same value.
			value = snapIntensity(value);
			currentIntensity.setIntensity(value);
			notifyReset();
			if (updateSettings && getSelectedItem() != null && editor != null) {
				// Same key format that parseFilterArray reads back as the stored strength.
				String key = "beauty_" + getSelectedItem().getCategory() + "_"+getSelectedItem().getId();
				editor.putInt(key,value);
				editor.apply();
				getSelectedItem().setStrength(value);
			}
		}
	}

	/**
	 * Maps an intensity in [0, 100) to a step of ten.
	 * @param value the current intensity value.
	 * @return the step for the given intensity. Values outside [0, 100) are returned unchanged.
	 */
	public int snapIntensity(int value) {
		// Values from 5 up round up to the next ten. For example 3 gives 0, 5 gives 10, 47 gives
		// 50 and 95 gives 100. Negative values and values of 100 or more pass through.
		if (value >= 0 && value < 5) {
			value = 0;
		} else if (value >= 5 && value < 10) {
			value = 10;
		} else if (value >= 10 && value < 20) {
			value = 20;
		} else if (value >= 20 && value < 30) {
			value = 30;
		} else if (value >= 30 && value < 40) {
			value = 40;
		} else if (value >= 40 && value < 50) {
			value = 50;
		} else if (value >= 50 && value < 60) {
			value = 60;
		} else if (value >= 60 && value < 70) {
			value = 70;
		} else if (value >= 70 && value < 80) {
			value = 80;
		} else if (value >= 80 && value < 90) {
			value = 90;
		} else if (value >= 90 && value < 100) {
			value = 100;
		}
		return value;
	}
	
	private boolean skipFilterCheck = false;
	/**
	 * Stores whether the filter check is skipped.
	 * @param value - the boolean value.
	 */
	public void setSkipFilterCheck(boolean value){
		skipFilterCheck = value;
	}

    /**
	 * Creates the engine filter for the given item.
     * @param params - the filter params.
     * @param vo - the filter to load.
     * @param notifyMainScreen - boolean value passed to the filter engine.
     * @return The created filter.
     */
    protected EffectFilter createFilterOp(FilterParams params, FilterVo vo, boolean notifyMainScreen) {
		// Category -1 filters are built from the item's bitmap. All others are built from the
		// category and name.
		if (vo.getCategory() == -1) {
			return com.camera.android.engine.filter.FilterManager.getInstance().setupFilter(getContext(), params, notifyMainScreen, vo.loadBitmap(getResources(), getCache()));
		} else {
			return com.camera.android.engine.filter.FilterManager.getInstance().setupFilterDeprecated(getContext(), vo.getCategory(), vo.getName(), params, notifyMainScreen);
		}
	}

	/**
	 * Creates the engine filter for the given item.
	 * @param params - the filter params.
	 * @param vo - the filter to load.
	 * @param notifyMainScreen - boolean value passed to the filter engine.
	 * @return The created filter.
	 */
	protected EffectFilter createFilter(FilterParams params, FilterVo vo, boolean notifyMainScreen) {
		if (vo.getCategory() == -1) {
			return com.camera.android.engine.filter.FilterManager.getInstance().setupFilter(getContext(), params, notifyMainScreen, vo.loadBitmap(getResources(), getCache()));
		} else {
			return com.camera.android.engine.filter.FilterManager.getInstance().setupFilterDeprecated(getContext(), vo.getCategory(), vo.getName(), params, notifyMainScreen);
		}
	}

	/**
	 * Builds the current filter with the configured effects on a worker thread and notifies the state listeners.
	 * @param notifyMainScreen - boolean value passed to the filter engine.
	 */
	public void switchFilterRandom(final boolean notifyMainScreen) {
		final FilterVo current = getCurrent();
		if (current != null) {
			Observable.create(new ObservableOnSubscribe<EffectFilter>(){
				@Override
				public void subscribe(ObservableEmitter<EffectFilter> e) {
					Logger.debug("randomFilter switchfilter " + randomMode);
					FilterParams params = new FilterParams();
					if (FilterManager.this.engineIntensity != null) {
						FilterManager.this.engineIntensity.apply(params, FilterParams.ShaderType.EXPOSURE);
					}
					// The vignette is added only for skippable items when randomMode is 0.
					if (current.isSkippable() && randomMode > -1) {
						switch (randomMode) {
							case 0:
								PointF center = new PointF(0.50f, 0.50f);
								float colors[] = new float[]{0.0f, 0.0f, 0.0f};
								params.setVignette(FilterParams.ShaderType.PREVIEW_VIGNETTE, center, colors, 0.3f, 0.85f);
								break;
							default:
						}
					}
					// notifyMainScreen goes to the engine here, while the listeners below always
					// receive false.
					EffectFilter filter = createFilterOp(params, current, notifyMainScreen);
					if (FilterManager.this.previewEnabled) {
						if (filter instanceof FilterAdjuster && FilterManager.this.filterConfig != null) {
							if (AppFlags.ENABLE_EFFECTS &&
							    AppFlags.ENABLE_VIGNETTE) {

								filter.setVignetteEffect(FilterManager.this.filterConfig.getVignetteEffect());
							}
							filter.setBaseEffect(FilterManager.this.filterConfig.getBaseEffect());
							filter.setGlowEffect(FilterManager.this.filterConfig.getGlowEffect());
							filter.setBlurEffect(FilterManager.this.filterConfig.getBlurEffect());
						}
					}

					// Runs before the filter is emitted, so currentIntensity matches the new item
					// when listeners are called.
					updateRenderer();
					e.onNext(filter);
					e.onComplete();
					Logger.debug("randomFilter switchfilter end");
				}
			}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
				@Override
				public void onNext(Object o) {
					handleNext((EffectFilter) o);
				}

				@Override
				public void onSubscribe(Disposable d) {
				}

				public void handleNext(EffectFilter op) {
					Logger.debug("randomFilter switchfilter notified");
					notifyFilterChanged(op, current, false);
				}

				@Override
				public void onError(Throwable e) {
					Logger.error("HJ", "Exception : " + e.toString());
					e.printStackTrace();
				}

				@Override
				public void onComplete() {

				}
			});
		}
	}

	/**
	 * Performs a switch to the current filter and notifies the state listeners.
	 * @param notifyMainScreen - passed to the state listeners.
	 * @param updateSettings - whether the pending intensity is applied; also passed to the filter engine.
	 */
    public void switchFilter(final boolean notifyMainScreen, final boolean updateSettings) {
    	switchFilterAsync(notifyMainScreen, updateSettings, false);
    }

	/**
	 * Performs a switch to the current filter asynchronously.
	 * @param notifyMainScreen - passed to the state listeners.
	 * @param updateSettings - whether the pending intensity is applied; also passed to the filter engine.
	 * @param skipNotify - whether the state listeners are not notified of the new filter.
	 */
	public void switchFilterAsync(final boolean notifyMainScreen, final boolean updateSettings, final boolean skipNotify) {
		final FilterVo current = getCurrent();
		Logger.error("HJ", "filter : " + (current==null ? "Null" : current.getId()) + " / isBackground : " + notifyMainScreen);
		if (current != null) {
			Observable.create(new ObservableOnSubscribe<EffectFilter>(){
				@Override
				public void subscribe(ObservableEmitter<EffectFilter> emitter) {
					Logger.debug("randomFilter switchfilter " + randomMode);
					FilterParams params = new FilterParams();
					if (FilterManager.this.engineIntensity != null) {
						FilterManager.this.engineIntensity.apply(params, FilterParams.ShaderType.EXPOSURE);
						// The pending intensity only takes effect when updateSettings is true and
						// the value is not negative.
						if (pendingIntensity >= 0 && updateSettings) {
							FilterManager.this.engineIntensity.setIntensity(pendingIntensity);
						}
					}
					if (current.isSkippable() && randomMode > -1) {
						switch (randomMode) {
							case 0:
								PointF center = new PointF(0.50f, 0.50f);
								float colors[] = new float[]{0.0f, 0.0f, 0.0f};
								params.setVignette(FilterParams.ShaderType.PREVIEW_VIGNETTE, center, colors, 0.3f, 0.85f);
								break;
							default:
						}
					}
					// The engine receives updateSettings here, not notifyMainScreen.
					EffectFilter filter = createFilter(params, current, updateSettings);
					if (FilterManager.this.previewEnabled) {
						if (filter instanceof FilterAdjuster && FilterManager.this.filterConfig != null) {
							if (isCaptureEffectAllowed()) {
								if (AppFlags.ENABLE_EFFECTS) {
									if (AppFlags.ENABLE_VIGNETTE) {
										filter.setVignetteEffect(FilterManager.this.filterConfig.getVignetteEffect());
									}
								}
							}
							filter.setBaseEffect(FilterManager.this.filterConfig.getBaseEffect());
							filter.setGlowEffect(FilterManager.this.filterConfig.getGlowEffect());
							filter.setBlurEffect(FilterManager.this.filterConfig.getBlurEffect());
						}
					}

					updateRenderer();
					emitter.onNext(filter);
					emitter.onComplete();
					Logger.debug("randomFilter switchfilter end");
				}
			}).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
				@Override
				public void onNext(Object o) {
					handleNext((EffectFilter) o);
				}

				@Override
				public void onSubscribe(Disposable d) {
				}

				public void handleNext(EffectFilter op) {
					Logger.debug("randomFilter switchfilter notified");
					if (!skipNotify) {
						notifyFilterChanged(op, current, notifyMainScreen);
					}
				}

				@Override
				public void onError(Throwable e) {
					// Cleared on both error and completion, undoing markSwitching.
					switching = false;
					Logger.error("HJ", "Exception : " + e.toString());
					e.printStackTrace();
				}

				@Override
				public void onComplete() {
					switching = false;
				}
			});
		}
	}
	
	protected boolean isCaptureEffectAllowed(){
		return true;
	}

	/**
	 * Attempts to parse a string into an integer number.
	 * @param o - the object to parse.
	 * @return The parsed integer or <code>null</code> if the object cannot be parsed into an integer.
	 */
	private Integer parseIntOrNull(Object o) {
		Integer ret = null;
		try {
			ret = Integer.parseInt(o.toString());
		} catch(Exception e) {}
		return ret;
	}

	/**
	 * Creates the renderer matching the selected filter and applies its strength.
	 */
	public void updateRenderer() {
		FilterVo cur = getSelectedItem();
		// A key that does not parse as an integer, or no selection, leaves the renderer unchanged.
		Integer currentKey = parseIntOrNull(getCurrentKey());
		if (cur == null || currentKey == null) return;
		int category = currentKey;
		if (category == -2) {
			currentIntensity = new FilterIntensity(com.camera.android.engine.filter.FilterManager.getInstance().getShaderSource(), FilterParams.ShaderType.LOOKUP);
			applyIntensity(getStrength(cur), false);
		} else if (category == 1) {
			//overwrite for special effect
			String key = cur.getId();
			// For these selfie ids the previous renderer and intensity are left untouched.
			if (key.equals("Sketch") || key.equals("B-Cross") || key.equals("Sobel-B") || key.equals("Painting")
					|| key.equals("X-ray") || key.equals("4-Picaso")) {
				return;
			}
			com.camera.android.engine.filter.FilterManager manager = com.camera.android.engine.filter.FilterManager.getInstance();
			if (key.equals("Monster")) {
				currentIntensity = new FilterIntensity(manager.getShaderSource(), FilterParams.ShaderType.STRETCHDISTORTION);
			} else if (key.equals("W-Cross")) {
				currentIntensity = new FilterIntensity(manager.getShaderSource(), FilterParams.ShaderType.CROSSHATCH);
			} else if (key.equals("Sobel-W")) {
				currentIntensity = new FilterIntensity(manager.getLookupFilter());
			} else if (key.equals("CarToon")) {
				currentIntensity = new FilterIntensity(manager.getFilterCallback());
			} else if (key.equals("Picaso")) {
				currentIntensity = new FilterIntensity(manager.getFilterChain());
			} else if (key.equals("Mosaic")) {
				currentIntensity = new FilterIntensity(manager.getShaderSource(), FilterParams.ShaderType.PIXELLATE);
			} else {
				currentIntensity = new FilterIntensity(manager.getShaderSource(), FilterParams.ShaderType.LOOKUP);
			}
			applyIntensity(getStrength(cur), false);
		} else {
			currentIntensity = new FilterIntensity(com.camera.android.engine.filter.FilterManager.getInstance().getShaderSource(),FilterParams.ShaderType.LOOKUP);
			applyIntensity(getStrength(cur), false);
		}
	}

	/**
	 * Returns the strength of the given item.
	 * @param item - the filter item to analyze.
	 * @return The item's strength, or 0 if the item is <code>null</code>.
	 */
	public int getStrength(FilterVo item) {
		return item == null ? 0 : item.getStrength();
	}

	/**
	 * Returns current bucket/tab name based on its index.
	 * @return The tab name, or an empty string for an unknown index.
	 */
	public String getCategoryName() {
		String callback = "";
		
		// Both -2 and -1 map to "Star". Any key without a case gives an empty string.
		switch ((int)getCurrentKey()) {
			case -2:
			case -1:
				callback = "Star";
				break;
			case 0:
				callback = "Classic";
				break;
			case 1:
				callback = "Selfie";
				break;
			case 2:
				callback = "Unique";
				break;
		}
		
		return callback;
	}

	private ArrayList<StateListener> stateListeners = new ArrayList<>();

	/**
	 * Notifies all the registered listeners that the filter state has changed.
	 */
	public void notifyReset() {
		if (this.stateListeners != null) {
			for (StateListener listener: this.stateListeners) {
				if (listener != null) {
					listener.onReset();
				}
			}
		}
	}

	/**
	 * Notifies all the listeners that current filter state has changed.
	 * @param op - the created filter.
	 * @param vo - the filter item that has been updated.
	 * @param updateSettings - boolean value passed to the listeners.
	 */
	public void notifyFilterChanged(EffectFilter op, FilterVo vo, boolean updateSettings) {
		if (this.stateListeners != null) {
			for (StateListener listener: this.stateListeners) {				
				if (listener != null) { 
					listener.onFilterChanged(op, vo, updateSettings);
				}
			}
		}
	}

	/**
	 * Adds a listener registered for current state changes.
	 * @param state - the listener to add.
	 */
	public void addStateListener(StateListener state) {
		// Null listeners are accepted here and skipped during notification.
		if (this.stateListeners != null) {
			this.stateListeners.add(state);
		}
	}

	/**
	 * Removes a listener from current registered listeners list.
	 * @param state - the listener to remove.
	 */
	public void removeStateListener(StateListener state) {
		if (this.stateListeners != null) {
			this.stateListeners.remove(state);
		}
	}
	
	/**
	 * Moves to the next filter and switches to it.
	 * @param notifyCallback - passed as updateSettings to {@link #switchFilter(boolean, boolean)}.
	 * @return the object holding all changes from moving to the next item.
	 */
	@NonNull
	public MoveResult moveToNextFilter(boolean notifyCallback){
		// Indices are read after the move, before the asynchronous switch finishes. switching
		// stays true until that switch completes or fails.
		markSwitching();
		MoveResult movedResult = super.moveNext();
		final int currentIndex = getSelectedIndex();
		switchFilter(false, notifyCallback);
		notifyFilterListeners(movedResult, getPreviousIndex(), currentIndex, true);
		return movedResult;
	}

	/**
	 * Moves back to the previous filter and switches to it.
	 * @param notifyCallback - passed as updateSettings to {@link #switchFilter(boolean, boolean)}.
	 * @return the object holding all changes from moving back to the previous item.
	 */
	@NonNull
	public MoveResult moveToPreviousFilter(boolean notifyCallback){
		// Same order as moving forward, but to the previous item.
		markSwitching();
		MoveResult movedResult = super.movePrevious();
		final int currentIndex = getSelectedIndex();
		switchFilter(false, notifyCallback);
		notifyFilterListeners(movedResult, getPreviousIndex(), currentIndex, true);
		return movedResult;
	}
	/**
	 * Gets filter state for current filter.
	 * @return the state for current filter.
	 */
	public FilterState getState() {
		return this.state;
	}

	/**
	 * Sets the filter state for current filter.
	 * @param state - the status for current filter.
	 */
	public void setState(FilterState state) {
		this.state = state;
	}
	
	/**
	 * Gets the selected item's strength value or -1 if no item is currently selected.
	 * @return If an item is selected, returns the selected item's strength, otherwise returns -1.
	 */
	public int getSelectedStrength() {
		return (getSelectedItem() != null ? getSelectedItem().getStrength() : -1);
	}

	/**
	 * Listener for filter state changes.
	 */
	public interface StateListener {
		/**
		 * Callback for filter changes.
		 */
		void onReset();
		/**
		 * Callback for a newly created filter.
		 * @param op - the created filter.
		 * @param vo - the filter item that has been updated or changed.
		 * @param updateSettings - boolean value passed by the caller.
		 */
		void onFilterChanged(EffectFilter op, FilterVo vo, boolean updateSettings);
	}

	/**
	 * Listener notified when the selected filter is moved.
	 */
	public interface FilterListener {
		/**
		 * Callback for moved filter on current bucket.
		 * @param movedResult - the object holding all movement data.
		 * @param from - the index this item was moved from.
		 * @param to - the index this item was moved to.
		 * @param isSwitchFilter - whether the current movement switched filters or not.
		 */
		void onFilterMoved(MoveResult movedResult, int from, int to, boolean isSwitchFilter);
	}

	/**
	 * Listener for filter loading completion.
	 */
	public interface ReadyListener {
		/**
		 * Method to be called when initialization is complete.
		 */
		void onReady();
	}
	
	@Override
	public BaseFilterVo createItem(String syncableType, String file) {
		// Returns null for an unrecognized type.
		if (FilterVo.isFilterVoType(syncableType)) {
			return new FilterVo().fromJson(file);
		} else if (SimpleSyncableVo.isSimpleSyncableType(syncableType)) {
			return new SimpleSyncableVo().createWithText(file);
		}
		return null;
	}

	/**
	 * Callback for generic completion.
	 */
	public interface ReadyCallback {
		/**
		 * Runs the callback.
		 */
		void run();
	}
	
	/**
	 * Marks that the plugin is switching from a filter to another one.
	 */
	public void markSwitching() {
		this.switching = true;
	}

	@Override
	public void updateBucketVisibility() {
		super.updateBucketVisibility();
	}
}
