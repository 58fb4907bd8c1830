/*
 * Sets up camera image filters from one shared instance. On first use it loads shader sources from
 * raw resources, decrypts them with AES using a key from the native library, and writes them into
 * static fields of FilterParams and several filter classes. After that, the setup methods free the
 * bitmaps from any earlier setup, attach lookup, vignette and exposure shaders to the caller's
 * FilterParams, and wrap it in a FilterAdjuster. The two loadFilter methods rebuild a bitmap by
 * dropping byte ranges, listed in pairs by the native library, before decoding. preloadFilters
 * runs the shader loading on an io thread and then completes the loader Observer if one is set.
 */
package com.camera.android.engine.filter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.camera.android.engine.R;
import com.camera.base.util.log.Logger;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds bitmap slots that every setup call recycles, the last FilterParams passed in, and two
 * lists filled once from the native table that pair a chunk count with a number of bytes to skip.
 */
public class FilterManager {

    /**
     * Holds the renderEffect bitmap from the last setup call, and the next setup call recycles it,
     * so a caller must stop using a bitmap it passed in once setup runs again.
     */
    private Bitmap lookupBitmap;
    private Bitmap vignetteBitmap;
    private Bitmap sourceBitmap;
    private Bitmap outputBitmap;
    private Bitmap previewBitmap;

    /**
     * The FilterParams from the most recent setup call, returned by getShaderSource; it is null
     * until the first setup.
     */
    private FilterParams shaderSource;
    private LookupFilter lookupFilter;

    private Resources resources;

    private FilterCallback filterChain;
    private FilterCallback filterCallback;

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static FilterManager instance = null;

    /**
     * Set at the start of initFilters, before any shader is read, so once a load fails, later
     * calls do not retry it.
     */
    private boolean initialized;
    /**
     * Observer that notifyLoaded completes after preloading; when it is null, nothing is
     * signalled.
     */
    private Observer loader;
    /**
     * Set to true once preloadFilters has run initFilters, including when initFilters only logged
     * a failure.
     */
    private boolean ready = false;

    /**
     * Even-indexed entries of the native table, in read order: the chunk counts after which a skip
     * happens.
     */
    private ArrayList<Integer> candyFilterIds
            = new ArrayList<>();

    /**
     * Odd-indexed entries of the native table: the byte counts to skip, paired by index with
     * candyFilterIds.
     */
    private ArrayList<Integer> candyFilterOffsets
            = new ArrayList<>();

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FilterManager getInstance() {
        if(instance == null) {
            instance = new FilterManager();
        }

        return instance;
    }

    /**
     * Makes sure the shaders are loaded, recycles the bitmaps held from a previous setup, then
     * stores source and renderEffect. It adds a LOOKUP shader with renderEffect attached and, when
     * supportExposure is true, an EXPOSURE shader, then returns a FilterAdjuster built on the same
     * source.
     */
    public EffectFilter setupFilter(Context context, FilterParams source, boolean supportExposure,
                                    Bitmap renderEffect) {

        // Fills the static shader fields on the first call; later calls return at once.
        initFilters(context);

        // Recycle images
        if (lookupBitmap != null) {
            // recycle frees the pixel memory now instead of waiting for garbage collection, and
            // nulling the field keeps it from being recycled twice.
            lookupBitmap.recycle();
            lookupBitmap = null;
        }
        if (vignetteBitmap != null) {
            vignetteBitmap.recycle();
            vignetteBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        // Taken from the first context only; contexts passed in later do not replace it.
        if (resources == null) {
            resources = context.getResources();
        }

        shaderSource = source;

        // Built from the same source object that the shaders are added to just below.
        EffectFilter effectFilter = new FilterAdjuster(source);

        lookupBitmap = renderEffect;

        // renderEffect is passed on unchanged, including when the caller passes null.
        source.addShader(FilterParams.ShaderType.LOOKUP, lookupBitmap);

        if (supportExposure) {
            source.addShader(FilterParams.ShaderType.EXPOSURE);
        }

        return effectFilter;
    }

    /**
     * Ignores all of its arguments and always returns null, so callers get no filter from it.
     */
    @Deprecated
    public EffectFilter setupFilterDeprecated(Context context, int lutresiId, String imageId,
                                              FilterParams shaderSourceParams,
                                              boolean supportExposure) {
        return null;
    }

    /**
     * Works like setupFilter but adds VIGNETTE before LOOKUP; with supportExposure true the source
     * receives VIGNETTE, LOOKUP and EXPOSURE in that order.
     */
    public EffectFilter setupVignetteFilter(Context context, FilterParams source,
                                        boolean supportExposure, Bitmap renderEffect) {
        initFilters(context);

        // Recycle images
        if (lookupBitmap != null) {
            lookupBitmap.recycle();
            lookupBitmap = null;
        }
        if (vignetteBitmap != null) {
            vignetteBitmap.recycle();
            vignetteBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (resources == null) {
            resources = context.getResources();
        }

        // Stored before the adjuster is built, which gives the same state as setupFilter because
        // nothing reads these fields in between.
        lookupBitmap = renderEffect;
        shaderSource = source;

        EffectFilter effectFilter = new FilterAdjuster(source);

        source.addShader(FilterParams.ShaderType.VIGNETTE);
        source.addShader(FilterParams.ShaderType.LOOKUP, lookupBitmap);

        if (supportExposure) {
            source.addShader(FilterParams.ShaderType.EXPOSURE);
        }

        return effectFilter;
    }

    /**
     * Returns the source from the most recent setup call, or null before any setup.
     */
    public FilterParams getShaderSource() {
        return shaderSource;
    }

    public LookupFilter getLookupFilter() {
        return lookupFilter;
    }

    public FilterCallback getFilterCallback() {
        return filterCallback;
    }

    public FilterCallback getFilterChain() {
        return filterChain;
    }

    /**
     * Reads resource id in chunks of up to 1024 bytes, drops the byte ranges given by the native
     * pair table, and decodes the kept bytes with default BitmapFactory options. It returns null
     * when resources is null, the table yields no pairs, or decoding fails.
     */
    public Bitmap loadFilterFromResource(Resources resources, int id) {
        byte[] byteArray = null;
        Bitmap bitmap = null;

        if (null == resources) {
            return bitmap;
        }

        // Fills both lists once per instance: even positions go to ids and odd positions to
        // offsets, so a table {0, 16, 3, 8} gives ids [0, 3] and offsets [16, 8].
        if (0 == candyFilterIds.size()) {
            final int[] candyFilters = ImageNativeLibrary.loadCandyFilters();

            for (int i=0; i<candyFilters.length; i++) {
                if (i % 2 == 0) {
                    candyFilterIds.add(candyFilters[i]);
                } else {
                    candyFilterOffsets.add(candyFilters[i]);
                }

                Logger.e("loadFilter init " + candyFilters[i]);
            }
        }

        // A one-entry table such as {5} yields ids [5] but no offsets, so both emptiness checks
        // are needed.
        if (0 == candyFilterIds.size()) {
            return bitmap;
        }

        if (0 == candyFilterOffsets.size()) {
            return bitmap;
        }

        // Works on copies because entries are removed as they are used, which leaves the cached
        // lists whole for the next load.
        List<Integer> idArray = new ArrayList<>();
        idArray.addAll(candyFilterIds);

        List<Integer> offsetArray = new ArrayList<>();
        offsetArray.addAll(candyFilterOffsets);

        // Opened outside the try block, so an unknown id throws Resources.NotFoundException to the
        // caller instead of returning null.
        InputStream inputStream = resources.openRawResource(id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int i;
        byte[] buff = new byte[1024];
        // Counts read calls rather than kilobytes, because read may return fewer than 1024 bytes.
        int counts = 0;

        try {
            // After the listed number of read chunks, skip the paired number of bytes
            if (0 == idArray.get(0)) {
                // A first id of 0 means a skip before any data is read: with ids [0, 3] and
                // offsets [16, 8], 16 bytes are skipped here, leaving [3] and [8].
                inputStream.skip(offsetArray.get(0));
                idArray.remove(0);
                offsetArray.remove(0);
            }

            // Continuing the example, after the third read 8 bytes are skipped, so only the data
            // outside the two dropped ranges reaches out.
            while ((i = inputStream.read(buff)) != -1) {
                out.write(buff, 0, i);
                counts++;

                // Stops the get(0) lookups once every pair has been used.
                if (0 < idArray.size() && 0 < offsetArray.size()) {
                    // Only the first remaining pair is checked, so ids must ascend; a count that
                    // has already been passed never matches and holds back every pair after it.
                    if (counts == idArray.get(0)) {
                        inputStream.skip(offsetArray.get(0));
                        idArray.remove(0);
                        offsetArray.remove(0);
                    }
                }
            }

            // Holds only the kept bytes, joined in read order.
            byteArray = out.toByteArray();

            if (null != byteArray) {
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // null is what the method returns.
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }

            out.close();
        } catch (Exception e) {
            // Any read or decode exception is logged, and the method returns null.
            Logger.e("loadFilter error : " + e.getLocalizedMessage());
        } finally {
            // Closed in finally, so the resource stream is released on both success and failure.
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger.e("loadFilter error : " + e.getLocalizedMessage());
            }
        }

        return bitmap;
    }

    /**
     * Applies the same skip scheme to a stream the caller provides, and decodes with fixed
     * options. It does not close inputStream, so the caller keeps ownership of it; it returns null
     * for a null stream or an empty table.
     */
    public Bitmap loadFilterFromStream(InputStream inputStream) {
        byte[] byteArray = null;
        Bitmap bitmap = null;

        if (null == inputStream) {
            return bitmap;
        }

        if (0 == candyFilterIds.size()) {
            final int[] candyFilters = ImageNativeLibrary.loadCandyFilters();

            for (int i=0; i<candyFilters.length; i++) {
                if (i % 2 == 0) {
                    candyFilterIds.add(candyFilters[i]);
                } else {
                    candyFilterOffsets.add(candyFilters[i]);
                }

                Logger.e("loadFilter init " + candyFilters[i]);
            }
        }

        if (0 == candyFilterIds.size()) {
            return bitmap;
        }

        if (0 == candyFilterOffsets.size()) {
            return bitmap;
        }

        List<Integer> idArray = new ArrayList<>();
        idArray.addAll(candyFilterIds);

        List<Integer> offsetArray = new ArrayList<>();
        offsetArray.addAll(candyFilterOffsets);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int i = 0;
        byte[] buff = new byte[1024];
        int counts = 0;

        try {
            // After the listed number of read chunks, skip the paired number of bytes
            if (0 == idArray.get(0)) {
                inputStream.skip(offsetArray.get(0));
                idArray.remove(0);
                offsetArray.remove(0);
            }

            while ((i = inputStream.read(buff)) != -1) {
                out.write(buff, 0, i);
                counts++;

                if (0 < idArray.size() && 0 < offsetArray.size()) {
                    // Same single-pair check as in loadFilterFromResource, so ids must ascend here
                    // too.
                    if (counts == idArray.get(0)) {
                        inputStream.skip(offsetArray.get(0));
                        idArray.remove(0);
                        offsetArray.remove(0);
                    }
                }
            }

            byteArray = out.toByteArray();

            if (null != byteArray) {
                // Turns off density scaling, decodes at full size and prefers ARGB_8888, so the
                // dimensions and pixel values stay as stored.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inMutable = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 1;

                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            }

            out.close();
        } catch (Exception e) {
            // Errors are logged and null is returned; the stream is left open for the caller.
            Logger.log("Sam", "loadFilter error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Runs on the io thread from preloadFilters, and onComplete is called directly, so the
     * Observer is not moved to the main thread by observeOn.
     */
    private void notifyLoaded() {
        if (loader != null) {
            loader.onComplete();
        }
    }

    /**
     * Does nothing once initFilters has run. Otherwise it subscribes an Observable whose body runs
     * initFilters on the io scheduler. The emitter is never signalled, so the empty subscribe gets
     * no events, and completion reaches the loader only through notifyLoaded.
     */
    public void preloadFilters(final Context context) {
        if(!initialized) {

            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) {

                    Logger.e("ifilter thread 1-1");

                    // Calls through getInstance, which is the same object as this when this
                    // instance came from getInstance.
                    FilterManager.getInstance().initFilters(context);

                    Logger.e("ifilter thread 2");

                    // Set after initFilters returns, whether or not any shader was stored.
                    ready = true;

                    notifyLoaded();

                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();

        }

    }

    /**
     * Runs once per instance. For each raw resource whose name contains vert or frag, it reads the
     * bytes, decrypts them with the native key and passes the text to storeShader. An exception
     * stops the loop and is only logged, leaving later shaders unset while initialized stays true.
     */
    public void initFilters(Context context) {

        if(!initialized) {
            initialized = true;
        } else {
            return;
        }

        Logger.e("init filters start");

        try {
            // If the native call returns null, the shaders are still read but never decrypted or
            // stored.
            final byte[] filterStringKey = ImageNativeLibrary.loadFilterStringKey();
            // Each public field name of the nested $raw class is used as a raw resource name and
            // turned back into an id through getIdentifier.
            Field[] fields = Class.forName(R.class.getName() + "$raw").getFields();
            for( int i=0;i < fields.length-1;i++){
                String value = fields[i].getName();

                // Matches on a substring, so any name containing vert or frag is read, and
                // storeShader then picks which ones it keeps.
                if (value.contains("vert") || value.contains("frag")) {
                    InputStream in = context.getResources().openRawResource(context.getResources().getIdentifier(value,
                            "raw", context.getPackageName()));

                    byte[] shader = new byte[in.available()];
                    in.read(shader);
                    in.close();
                    if (null != filterStringKey) {
                        shader = decryptShader(filterStringKey, shader);
                        // new String decodes the bytes with the platform default charset.
                        storeShader(value, new String(shader));
                    }

                }
            }

            Logger.log("init filters success");

        } catch (Exception e) {
            Logger.e("init filters fail " + e.getLocalizedMessage());
        }
    }

    /**
     * Routes one decrypted source into a static field by exact name, ignoring case; it drops null
     * or empty text and ignores names that match no branch. Many fragment sources have a generic
     * placeholder renamed first: for exposure_de_frag, every fragTexture becomes exposure.
     */
    private void storeShader(String value, String shader) {
        if (shader == null || shader.isEmpty()) {
            return;
        }

        // _vert is tested first, so a name containing both _vert and _frag is only looked up among
        // the vertex names.
        if(value.contains("_vert")) {
            if(value.equalsIgnoreCase("de_vert")) {
                FilterParams.deVertexShader = shader;
            } else if(value.equalsIgnoreCase("main_start_vert")) {
                FilterParams.mainStartVertexShader = shader;
            } else if(value.equalsIgnoreCase("main_end_vert")) {
                FilterParams.mainEndVertexShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_vert")) {
                BilateralBlurFilter.vertexShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_v_vert")) {
                SkinSmoothVerticalFilter.vertexShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_h_vert")) {
                SkinSmoothFilter.vertexShader = shader;
            }
        } else if(value.contains("_frag")) {
            if(value.equalsIgnoreCase("de_frag")) {
                FilterParams.deFragmentShader = shader;
            } else if(value.equalsIgnoreCase("main_start_frag")) {
                FilterParams.mainStartFragmentShader = shader;
            } else if(value.equalsIgnoreCase("main_end_frag")) {
                FilterParams.mainEndFragmentShader = shader;
            } else if(value.equalsIgnoreCase("exposure_de_frag")) {
                // String.replace renames every literal occurrence, not just the first.
                FilterParams.exposureDeFragmentShader = shader.replace("fragTexture", "exposure");
            } else if(value.equalsIgnoreCase("exposure_main_frag")) {
                FilterParams.exposureMainFragmentShader = shader.replace("fragTexture", "exposure");
            } else if(value.equalsIgnoreCase("contrast_de_frag")) {
                FilterParams.contrastDeFragmentShader = shader.replace("fragTexture", "contrast");
            } else if(value.equalsIgnoreCase("contrast_main_frag")) {
                FilterParams.contrastMainFragmentShader = shader.replace("fragTexture", "contrast");
            } else if(value.equalsIgnoreCase("brighteness_de_frag")) {
                FilterParams.brightnessDeFragmentShader = shader.replace("fragTexture", "brightness");
            } else if(value.equalsIgnoreCase("brighteness_main_frag")) {
                FilterParams.brightnessMainFragmentShader = shader.replace("fragTexture", "brightness");
            } else if(value.equalsIgnoreCase("invert_main_frag")) {
                FilterParams.invertMainFragmentShader = shader;
            } else if(value.equalsIgnoreCase("sg_main_frag")) {
                FilterParams.sgMainFragmentShader = shader;
            } else if(value.equalsIgnoreCase("scc_main_frag")) {
                FilterParams.sccMainFragmentShader = shader;
            } else if(value.equalsIgnoreCase("saturation_de_frag")) {
                FilterParams.saturationDeFragmentShader = shader.replace("fragTexture", "saturation");
            } else if (value.equalsIgnoreCase("saturation_main_frag")) {
                FilterParams.saturationMainFragmentShader = shader.replace("fragTexture", "saturation");
            } else if (value.equalsIgnoreCase("vignette_de_frag")) {
                // The vignette and preview vignette sources share the placeholders fragVal1,
                // fragValR, fragValG, fragValB, fragVal3 and fragVal4 but get different prefixes,
                // so the two sets end up with distinct names.
                FilterParams.vignetteDeFragmentShader = shader.replace("fragVal1", "vignetteCenter")
                        .replace("fragValR", "vignetteColorR").replace("fragValG", "vignetteColorG").replace("fragValB", "vignetteColorB")
                        .replace("fragVal3", "vignetteStart").replace("fragVal4", "vignetteEnd");
            } else if (value.equalsIgnoreCase("vignette_main_frag")) {
                FilterParams.vignetteMainFragmentShader = shader.replace("fragVal1", "vignetteCenter")
                        .replace("fragValR", "vignetteColorR").replace("fragValG", "vignetteColorG").replace("fragValB", "vignetteColorB")
                        .replace("fragVal3", "vignetteStart").replace("fragVal4", "vignetteEnd");
            } else if (value.equalsIgnoreCase("preview_vignette_de_frag")) {
                FilterParams.previewVignetteDeFragmentShader = shader.replace("fragVal1", "previewVignetteCenter")
                        .replace("fragValR", "previewVignetteColorR").replace("fragValG", "previewVignetteColorG").replace("fragValB", "previewVignetteColorB")
                        .replace("fragVal3", "previewVignetteStart").replace("fragVal4", "previewVignetteEnd");
            } else if (value.equalsIgnoreCase("preview_vignette_main_frag")) {
                FilterParams.previewVignetteMainFragmentShader = shader.replace("fragVal1", "previewVignetteCenter")
                        .replace("fragValR", "previewVignetteColorR").replace("fragValG", "previewVignetteColorG").replace("fragValB", "previewVignetteColorB")
                        .replace("fragVal3", "previewVignetteStart").replace("fragVal4", "previewVignetteEnd");
            } else if(value.equalsIgnoreCase("ds_de_frag")) {
                // The replacements are literal and chained: fragVal1 becomes sdCenter, then
                // fragVal2 becomes sdIntensity.
                FilterParams.dsDeFragmentShader = shader.replace("fragVal1", "sdCenter").replace("fragVal2", "sdIntensity");
            } else if(value.equalsIgnoreCase("ds_main_frag")) {
                FilterParams.dsMainFragmentShader = shader.replace("fragVal1", "sdCenter").replace("fragVal2", "sdIntensity");
            } else if(value.equalsIgnoreCase("ip_de_frag")) {
                FilterParams.ipDeFragmentShader = shader.replace("fragVal1", "pixelFractionalWidthOfPixel").replace("fragVal2", "pixelAspectRatio");
            } else if(value.equalsIgnoreCase("ip_main_frag")) {
                FilterParams.ipMainFragmentShader = shader.replace("fragVal1", "pixelFractionalWidthOfPixel").replace("fragVal2", "pixelAspectRatio");
            } else if(value.equalsIgnoreCase("cs_de_frag")) {
                FilterParams.csDeFragmentShader = shader.replace("fragVal1", "crossHatchSpacing").replace("fragVal2", "crossHatchLineWidth");
            } else if(value.equalsIgnoreCase("cs_main_frag")) {
                FilterParams.csMainFragmentShader = shader.replace("fragVal1", "crossHatchSpacing").replace("fragVal2", "crossHatchLineWidth");
            } else if(value.equalsIgnoreCase("ks_de_frag")) {
                FilterParams.ksDeFragmentShader = shader.replace("fragVal1", "texelWidth").replace("fragVal2", "texelHeight");
            } else if(value.equalsIgnoreCase("ks_main_frag")) {
                FilterParams.ksMainFragmentShader = shader.replace("fragVal1", "texelWidth").replace("fragVal2", "texelHeight");
            } else if(value.equalsIgnoreCase("hs_de_frag")) {
                FilterParams.hsDeFragmentShader = shader.replace("fragVal1", "simageWidthFactor")
                        .replace("fragVal2", "simageHeightFactor").replace("fragVal3", "sharpness");
            } else if(value.equalsIgnoreCase("hs_main_frag")) {
                FilterParams.hsMainFragmentShader = shader.replace("fragVal1", "simageWidthFactor")
                        .replace("fragVal2", "simageHeightFactor").replace("fragVal3", "sharpness");
            } else if(value.equalsIgnoreCase("ul_de_frag")) {
                // Two placeholders are renamed here: fragTexture becomes lookupTexture and
                // fragVal1 becomes lookup_intensity.
                FilterParams.ulDeFragmentShader = shader.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity");
            } else if(value.equalsIgnoreCase("ul_main_frag")) {
                FilterParams.ulMainFragmentShader = shader.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity");
            } else if(value.equalsIgnoreCase("bn_de_frag")) {
                // Each blend variant from here to bh renames fragTexture to its own texture name,
                // from nblendTexture through hblendTexture.
                FilterParams.bnDeFragmentShader = shader.replace("fragTexture", "nblendTexture");
            } else if(value.equalsIgnoreCase("bn_main_frag")) {
                FilterParams.bnMainFragmentShader = shader.replace("fragTexture", "nblendTexture");
            } else if(value.equalsIgnoreCase("bl_de_frag")) {
                FilterParams.blDeFragmentShader = shader.replace("fragTexture", "lblendTexture");
            } else if(value.equalsIgnoreCase("bl_main_frag")) {
                FilterParams.blMainFragmentShader = shader.replace("fragTexture", "lblendTexture");
            } else if(value.equalsIgnoreCase("bo_de_frag")) {
                FilterParams.boDeFragmentShader = shader.replace("fragTexture", "oblendTexture");
            } else if(value.equalsIgnoreCase("bo_main_frag")) {
                FilterParams.boMainFragmentShader = shader.replace("fragTexture", "oblendTexture");
            } else if(value.equalsIgnoreCase("bm_de_frag")) {
                FilterParams.bmDeFragmentShader = shader.replace("fragTexture", "mblendTexture");
            } else if(value.equalsIgnoreCase("bm_main_frag")) {
                FilterParams.bmMainFragmentShader = shader.replace("fragTexture", "mblendTexture");
            } else if(value.equalsIgnoreCase("bsl_de_frag")) {
                FilterParams.bslDeFragmentShader = shader.replace("fragTexture", "slblendTexture");
            } else if(value.equalsIgnoreCase("bsl_main_frag")) {
                FilterParams.bslMainFragmentShader = shader.replace("fragTexture", "slblendTexture");
            } else if(value.equalsIgnoreCase("bs_de_frag")) {
                FilterParams.bsDeFragmentShader = shader.replace("fragTexture", "sblendTexture");
            } else if(value.equalsIgnoreCase("bs_main_frag")) {
                FilterParams.bsMainFragmentShader = shader.replace("fragTexture", "sblendTexture");
            } else if(value.equalsIgnoreCase("bh_de_frag")) {
                FilterParams.bhDeFragmentShader = shader.replace("fragTexture", "hblendTexture");
            } else if(value.equalsIgnoreCase("bh_main_frag")) {
                FilterParams.bhMainFragmentShader = shader.replace("fragTexture", "hblendTexture");
            } else if(value.equalsIgnoreCase("ss_de_frag")) {
                // Stored exactly as decrypted, with no renaming.
                FilterParams.ssDeFragmentShader = shader;
            } else if(value.equalsIgnoreCase("ss_main_frag")) {
                FilterParams.ssMainFragmentShader = shader;
            } else if(value.equalsIgnoreCase("ss7_frag")) {
                // Fragment-only sources go straight into static fields of their own filter
                // classes.
                Ss7Shader.fragmentShader = shader;
            } else if(value.equalsIgnoreCase("ss8_frag")) {
                Ss8Shader.fragmentShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_frag")){
                BilateralBlurFilter.fragmentShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_v_frag")){
                SkinSmoothVerticalFilter.fragmentShader = shader;
            } else if(value.equalsIgnoreCase("bb_ss_h_frag")){
                SkinSmoothFilter.fragmentShader = shader;
            } else if(value.equalsIgnoreCase("bti_ss2_frag")){
                SkinSoftenFilter.fragmentShader= shader;
            } else if(value.equalsIgnoreCase("fl_frag")){
                // Every occurrence of the two characters }; is reduced to }, not just the last
                // one.
                FaceBeautyFilter.fragmentShader= shader.replace("};", "}");
            }
        }
    }

    /**
     * Cipher.getInstance("AES") uses the provider's default mode and padding. A wrong key length
     * or corrupt data throws, and the catch rethrows it unchanged to initFilters, which logs it
     * and stops loading.
     */
    private byte[] decryptShader(byte[] filterStringKey, byte[] shader) throws Exception {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(filterStringKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return cipher.doFinal(shader);
        } catch(Throwable th) {
            throw th;
        }
    }
}
