/*
 * Drives a single-picture edit screen. It decodes a picture into the shared AppConfig.imgBitmap on
 * an io thread and hands that bitmap to a GL render view. It also offers filter, delete and share
 * actions from a bottom bar. Loading and rendering meet through shared flags (surfaceChanged,
 * gpuDataSet, imageLoaded, hasImage): the surface message and the loaders each hand the bitmap
 * over when they find the other side ready, and gpuDataSet stops a second hand-over. Saving goes
 * through PictureSaver, whose results arrive as callbacks or handler messages and can be parked
 * until the view exists. Most branches depend on fromAlbum and inAlbumPager.
 */
package com.cysavan.android.gpulumera.edit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.camera.android.engine.base.EngineSettings;
import com.camera.android.engine.base.util.DisplayRotation;
import com.camera.android.engine.filter.EffectFilter;
import com.camera.android.engine.filter.FilterRenderer;
import com.camera.android.engine.view.GLTextureBase;
import com.camera.android.engine.view.ImageRenderView;
import com.camera.android.filter.manager.FilterManager;
import com.camera.android.filter.model.FilterVo;
import com.camera.base.BaseActivity;
import com.camera.base.animation.effect.AnimEffect;
import com.camera.base.animation.effect.AnimatorBuilder;
import com.camera.base.ui.LetterSpacingTextView;
import com.camera.base.ui.ScaleRelativeLayout;
import com.camera.base.ui.flexibleadapter.items.FlexibleItem;
import com.camera.base.util.MessageHandler;
import com.camera.base.util.ResourceReleaser;
import com.camera.base.util.ViewCleaner;
import com.camera.base.util.log.Logger;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.AppTypefaceProvider;
import com.cysavan.android.gpulumera.camera.CameraActivity;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.AppFonts;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.common.fragment.BaseFilterFragment;
import com.cysavan.android.gpulumera.guide.GuideFragment;
import com.cysavan.android.gpulumera.filter.BeautyFilterManager;
import com.cysavan.android.gpulumera.filter.PictureSaver;
import com.cysavan.android.gpulumera.filter.StorageHelper;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.AlbumDetailFragment;
import com.cysavan.android.gpulumera.gallery.AlbumGridFragment;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.jni.ImageNativeLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PictureSaver.SaveCallback so the save calls below can pass this fragment and receive
 * onUriBitmapSaved, onUriSaved, onUriFlagSaved and onBitmapSaved.
 */
public class EditFragment extends AppTypefaceProvider implements PictureSaver.SaveCallback {

    /**
     * Marks that the user asked for a saved copy. startSave and commitEdit set it and
     * setEditBitmap clears it. For album entries, handleSaveResult reloads the album lists only
     * while it is true.
     */
    private boolean saveRequested = false;                  //저장 요청을 하였는지
    /**
     * Created in initViews with the fragment's handler so it can post to that handler. It stays
     * null when initViews ran without an activity.
     */
    private PictureSaver saver;                             //이미지 저장 API 클래스
    /**
     * False means the shown picture carries changes that are not yet saved. resetState starts it
     * true for album entries and false otherwise. A first back press in handleBack with it false
     * only sets it true and keeps the screen.
     */
    private boolean isSaved = false;                        //이미지저장이 되었는지
    /**
     * Set by the filter fragment's init listener and cleared when filter mode is left.
     * isFilterMode counts it even while the filter fragment is not visible.
     */
    private boolean filterApplied = false;                  //필터가 적용이 되었는지
    private boolean guideShowing = false;                   //가이드가 보이는 중인지
    /**
     * Turned on only by the filter_experience navigation in checkAutoAction. While set, cancel and
     * back run cancelAction, the filter ratio is 1x1 and animateSaveButton does nothing.
     */
    private boolean experienceMode = false;                 //체험 출력 모드인지
    private TextView toastView;                             //메시지 박스
    private BitmapDrawable randomIconDrawable = null;
    /**
     * Set by handleBack when it leaves filter mode, and cleared by the filter fragment's onExit
     * callback.
     */
    boolean exitingFilter = false;                          //필터를 나가는 중인지
    /**
     * Makes showViews run once until resetState clears it again, so repeated loadContent calls do
     * not replay the reveal.
     */
    private boolean viewsShown = false;                     //뷰를 보여주는 중인지
    /**
     * True from the start to the end of the fade-out in fadeOutViews. In pager mode it blocks
     * onClickView and the general branch of handleBack.
     */
    private boolean animating = false;                      //애니메이션 중인지
    private Animation fadeOutAnimation;                     //페이드아웃 애니메이션
    /**
     * Gate for onClickView in pager mode: until it is true, taps are ignored unless firstUse is
     * set. setImage clears it while a decode is running.
     */
    private boolean hasImage = false;                       //이미지가 있는지
    /**
     * Makes the navigation in checkAutoAction fire once. removeFragment and closeFragment clear it
     * for the next use.
     */
    private boolean autoActionDone = false;                 //자동 액션을 했는지
    private boolean fromAlbum = false;                      //앨범에서 들어왔는지
    /**
     * Navigation request taken from the arguments. checkAutoAction acts on "filter" and
     * "filter_experience", compared ignoring case. A non-null value also changes the cancel, back
     * and save-result paths.
     */
    private String navFunction = null;                      //네비게이션 액션이 있는지
    /**
     * Target for sharing and for the non-album delete. It is filled from the media store, from
     * save callbacks, or from applyImageUri.
     */
    private Uri savedUri;                                   //저장된 uri값
    private Uri videoUri;                                   //동영상 uri값
    /**
     * Set when a share chooser is started outside pager mode. onResume then treats the return to
     * this screen as a back press.
     */
    private boolean waitingShare = false;                   //공유하기 여부
    /**
     * Width and height of the first decoded picture. It is only written while null, so later loads
     * keep the first size.
     */
    private int[] loadedSize;                               //이미지 사이즈 값
    /**
     * Width and height of the last bitmap accepted by setEditBitmap.
     */
    private int[] imageSize;                                //이미지 사이즈 값
    /**
     * Asks that the saved picture be shared as soon as a save result arrives. onResume drops it
     * when no share is waiting.
     */
    private boolean pendingShare;                           //공유 대기
    /**
     * True after a filter apply until it is settled. handleBack then clears the rendered picture
     * instead of leaving the screen.
     */
    private boolean backToPager;                            //페이져로 돌아가는지
    /**
     * Marks a filter exit on back that restoreAfterBack still has to settle.
     */
    private boolean applyPending;                           //적용 중인지
    /**
     * Set by performDelete for non-album entries, so the next handleBack in pager mode removes
     * this fragment and returns false.
     */
    private boolean deleteRequested;                        //삭제 요청됨
    private boolean busy;                                   //작업 중인지
    /**
     * Save result parked by onUriBitmapSaved while the view does not exist yet, together with
     * pendingResultOk and pendingUri. finishShowAnimation replays it through handleSaveResult and
     * then clears it.
     */
    private boolean pendingResult;                          //결과를 대기 중인지
    private boolean pendingResultOk;                        //대기 중인 결과가 정상인지
    private Uri pendingUri;                                 //대기 중인 결과 Uri
    private boolean resultReady = false;                    //결과가 준비되었는지
    /**
     * Set by the surface message and not cleared anywhere in this class. The loaders hand the
     * bitmap to the view immediately only once it is set.
     */
    private boolean surfaceChanged = false;                 //서피스 사이즈가 바뀌었는지
    /**
     * True once the current bitmap was handed to the render view, so the surface message and the
     * loaders do not hand it over twice. hideGpuView and clearGpuImage clear it to allow a new
     * hand-over.
     */
    private boolean gpuDataSet = false;                     //GPU 데이터를 설정하였는지
    /**
     * Told when an album load starts and when saving, apply backs or clearing end. It may be null,
     * and each use checks for that.
     */
    private ProgressCallback progressListener;              //프로그래스 리스너
    /**
     * True while the delete confirmation is open. It is set only at the end or cancel of
     * animateDeleteConfirm, so during the 250 ms slide it still holds the old value.
     */
    private boolean confirmingDelete = false;               //삭제 확인 중인지
    private boolean isFromCamera;                           //카메라에서 왔는지
    private boolean isFromVideo;                            //동영상에서 왔는지
    private boolean hasVideo;                               //동영상을 가지고 있는지
    /**
     * Set by checkImageSize when either side of the shared bitmap is below 200 pixels.
     */
    private boolean smallImage;                             //이미지 사이즈가 작은지
    /**
     * Read from the arguments only when a navigation function is given. It lets taps through
     * before an image has loaded in pager mode.
     */
    private boolean firstUse = false;                       //첫 사용인지
    private int layoutWidth;                                //화면 너비
    private boolean imageLoaded = false;                    //이미지가 로드되었는지
    /**
     * Observers for the two async decodes. A new load disposes the previous one of its kind, and
     * releaseViews disposes both.
     */
    private DisposableObserver<Boolean> imageLoader;        //이미지 로더
    private DisposableObserver<Boolean> externalLoader;     //외부 이미지 로더
    /**
     * URI handed to setImage before the view existed. onViewCreated starts the load with it.
     */
    private Uri preloadUri;                                 //사전 로딩 URI
    /**
     * Supplied by setCancelAction. In experience mode, cancel and back run it instead of the
     * normal handling.
     */
    private Runnable cancelAction;                          //취소 액션
    /**
     * True from the press detected in onShowPress until the finger lifts. During that time the
     * render view shows the plain filter.
     */
    public boolean gestureActive = false;                   //길게 눌러 원본을 보는 중인지
    /**
     * Rotation in degrees, applied to labels when views are shown or a bitmap is set. Callers cast
     * it to int, so 89.9 becomes 89.
     */
    private float rotationHint;
    private DisplayHelper sizeHelper;

    /**
     * Notified from finishShowAnimation once the screen has been revealed in pager mode.
     * removeFragment and closeFragment set it to null.
     */
    public DismissCallback dismissListener;
    private View rootView;
    private RelativeLayout rootLayout;
    private ImageRenderView gpuView;
    private View touchLayer;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomOkCancelLayout;
    private ScaleRelativeLayout cancelButton;
    private ScaleRelativeLayout okButton;
    private ScaleRotateImageView contentInfoButton;
    private ImageView okIcon;
    private ScaleRelativeLayout deleteButton;
    private ScaleRelativeLayout filterButton;
    private ScaleRelativeLayout shareButton;
    private LetterSpacingTextView deleteLabel;
    private LetterSpacingTextView filterLabel;
    private LetterSpacingTextView shareLabel;
    private RelativeLayout confirmDeleteLayout;
    private LetterSpacingTextView confirmDeleteText;
    private RelativeLayout filterFragmentLayout;
    private LetterSpacingTextView filterExperienceText;
    private ProgressBar saveProgress;
    private FilterEditFragment filterFragment = null;
    private BeautyFilterManager filterController;
    private GuideFragment guideFragment = null;
    /**
     * True while a loadContent call is still owed because the view did not exist or the fragment
     * was hidden. onViewCreated and onHiddenChanged pay it off.
     */
    private boolean needsInit = true;                       //컨텐츠 로드가 연기되었는지
    /**
     * Whether this screen sits inside the album pager. It defaults to true and is changed by
     * setPagerMode; most click, back and save branches test it.
     */
    private boolean inAlbumPager = true;                    //앨범 페이져 모드인지
    /**
     * Set when the filter fragment is shown and cleared when its list closes.
     */
    private boolean filterVisible = false;                  //필터 화면이 보이는 중인지

    /**
     * Receives messages from the render view, which gets this handler through setHandler and
     * setImageBitmap, and from the saver built in initViews. releaseViews sets this field to null,
     * after which posts guarded by a null check are skipped.
     */
    private MessageHandler handler = new MessageHandler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5859:  //서피스 사이즈가 바뀌었음을 알림
                    Logger.log("gpuimage surface changed");
                    // Recording the surface first lets the loaders' onNext callbacks hand the
                    // bitmap over directly if they finish later.
                    surfaceChanged = true;
                    // Hands the bitmap over only when an image is present and no hand-over has
                    // happened yet; otherwise a later loader or applyBitmap does it once it sees
                    // surfaceChanged. Afterwards, outside pager mode or on first use,
                    // checkAutoAction may run the requested navigation.
                    if (gpuView != null && !gpuDataSet && hasImage) { //데이터가 설정되지 않고 이미지가 있을 경우
                        Logger.log("gpuimage set data " + (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()));
                        if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
                            gpuDataSet = true;
                            gpuView.setImageBitmap(AppConfig.imgBitmap, handler, new EffectFilter(new FilterRenderer()), DisplayRotation.NORMAL, false, false);
                            // Non-album entries fade the view in here. Album entries keep it
                            // transparent until showGpuView raises the alpha.
                            if (!fromAlbum) {
                                ((View) gpuView).setAlpha(1.0f);
                                ((View) gpuView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            }
                        }

                        //페이져 모드가 아니거나 첫번째 실행일 경우
                        if (!inAlbumPager || firstUse)
                            checkAutoAction();
                    }
                    break;
                // In pager mode, hides the spinner and reveals the render view through
                // onPreviewReady.
                case 806:
                    if (inAlbumPager)
                        onPreviewReady();
                    break;
                case 4000: //사진 저장결과 이벤트
                    if (progressListener != null) {
                        progressListener.onProgressEnd();
                    }
                    // msg.obj must hold a Long. It is passed to the album activity and also stored
                    // as text, so a missing value or a value of another type throws here.
                    if (getActivity() != null && (getActivity() instanceof ActivityAlbum)) {
                        ((ActivityAlbum) getActivity()).onImageSaved(((Long) msg.obj).longValue());
                    }
                    // The time is kept as the decimal text of that Long; for example, 12345L
                    // becomes "12345".
                    AppConfig.imageTime = "" + ((Long) msg.obj).longValue();
                    backToPager = false;
                    isSaved = true;
                    // Marks the save as done: the picture counts as saved and edited, the screen
                    // is no longer busy, and the album render view goes transparent.
                    AppConfig.hasEdits = true;
                    busy = false;
                    hideGpuView();
                    showToast(getString(R.string.saved), 700, true);
                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                        saveProgress.setVisibility(View.GONE);
                    }
                    // A share requested before the save finished runs now, with the current
                    // savedUri.
                    if (pendingShare) {
                        shareSavedImage();
                        pendingShare = false;
                    }
                    break;
                case 5863: //캐쉬 삭제
                    ResourceReleaser.releaseMemory();
                    break;
            }
        }
    };


    /**
     * Built in initViews and fed every touch on the touch layer.
     */
    private GestureDetector gestureDetector;
    /**
     * Minimum finger travel in pixels for a fling to count. The 120 default is replaced by a
     * dimension resource in initViews.
     */
    private int swipeDistance = 120;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them every flag keeps its default and navFunction stays
        // null.
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false); //앨범에서 왔는지?
            navFunction = getArguments().getString("navFunction", null); //특정 사용 액션이 필요한지?
            isFromCamera = getArguments().getBoolean("isFromCamera", false);
            isFromVideo = getArguments().getBoolean("isFromVideo", false);
            // firstUse is only read together with a navigation function; otherwise it stays false.
            if (navFunction != null) {
                firstUse = getArguments().getBoolean("isFirstUse");
            }
        }
        // Resets share and save flags, so isSaved starts true for album entries before any view
        // exists.
        resetState(); //상태초기화
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.layout_edit_fragment, container, false);
        sizeHelper = DisplayHelper.getInstance(getContext());

        // The layout width follows the stored screen width, not the container.
        layoutWidth = AppConfig.screenSize.x;
        int height = (int) (AppConfig.screenSize.x * 1.33333333333333);
        if (height % 2 == 1) {
            height++;
        }
        // Binding must come before updateLayoutSizes, which resizes the bound views and skips any
        // that are still null.
        initViews(parentView);
        updateLayoutSizes();
        // The root stays invisible until showViews makes it visible from loadContent.
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }
        return parentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.log("testt 5 " + needsInit);
        // loadContent asked to wait for the view, so it runs now and the debt is cleared.
        if (needsInit) {
            loadContent();
            needsInit = false;
        }

        // Entry from a video, or from the camera with its picture in AppConfig.imgBitmap, counts
        // as having content, so the buttons are not blocked by the hasImage check in onClickView.
        if (isFromCamera || isFromVideo) {
            hasImage = true;
        }
        //미리 로드할 uri 값이 설정되었을 경우
        if (preloadUri != null) {
            Logger.log("mRequestPreLoadingUri setImage!!");
            setImage(preloadUri); //이미지로딩 시작
        }
        Logger.log("testt 6");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("");
        // Returning from a share chooser outside pager mode acts like a back press. Otherwise the
        // render view is reset so it redraws.
        if (waitingShare) {
            handleBack();
        }
        else {
            if (pendingShare)
                pendingShare = false;
            refreshScreen();
        }
    }

    //다시 그리기
    private void refreshScreen() {
        // Resets the render view when there is one, and does nothing otherwise.
        if (gpuView != null)
            gpuView.reset();
    }

    @Override
    public void onPause() {
        Logger.log("");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.log("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.log("");
        //필터 컨트롤러의 리스너 제거
        if (filterController != null) {
            filterController.removeStateListener(filterListener);
            filterController.detachReadyListener();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.log("");
        releaseViews();
        super.onDestroyView();
    }

    private void releaseViews() { //뷰 메모리 제거
        // Nulling the handler first stops the guarded post in onPreviewReady. The loaders are
        // disposed so their onNext no longer touches released views.
        handler = null;
        if (imageLoader != null)
            imageLoader.dispose();
        if (externalLoader != null)
            externalLoader.dispose();
        gpuView = null;
        // gpuView is dropped before the view tree is recycled and memory released.
        ViewCleaner.recycleView(rootView);
        ResourceReleaser.releaseMemory();
    }

    @Override
    public void onDetach() {
        Logger.log("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.log("" + hidden + " " + (AppConfig.imgBitmap != null) + " " + (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()));
        // When shown, the root is hidden and content is reloaded, with album entries reloading
        // every time; loadContent's showViews then reveals it. When hidden, non-album entries
        // request one more render and the bottom bar fades out.
        if (!hidden) {
            if (rootView != null)
                rootView.setVisibility(View.INVISIBLE);
            if (needsInit || fromAlbum) { //프래그먼트 컨텐츠 로드
                loadContent();
                needsInit = false;
            }
        } else {
            if (!fromAlbum && gpuView != null) {
                gpuView.requestRender();
            }
            fadeOutViews();
        }
    }

    /**
     * Needs a created view and a visible fragment. Otherwise it records the debt in needsInit and
     * returns. Album entries with a navigation function start their image load here.
     */
    public void loadContent() { //컨텐츠를 로드함
        if (!viewCreated) { //뷰가 안그려졌을 경우 컨텐츠 로드 연기
            needsInit = true;
            return;
        }
        if (isHidden()) {
            needsInit = true;
            return;
        }
        resetState(); //상태 값 리셋

        Logger.log("mLayoutWidth : mLayoutWidth : " + layoutWidth + " " + (AppConfig.imgBitmap != null) + " " + (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()));

        //앨범에서 호출되고 화면 액션이 정의되었을 경우 이미지 로딩
        if (fromAlbum && navFunction != null) {
            loadInitialImage();
        }

        showViews();
    }

    /**
     * Also clears viewsShown so the next showViews runs again, and clears resultReady.
     */
    private void resetState() { //상태를 리셋함
        pendingShare = false;
        viewsShown = false;
        if (fromAlbum)
            isSaved = true;
        else
            isSaved = false;
        resultReady = false;
    }

    /**
     * Hides the spinner and shows the render view 100 ms later, but only while the handler still
     * exists.
     */
    private void onPreviewReady() { //미리보기가 준비되었을 때 사용
        if (saveProgress != null) {
            saveProgress.setVisibility(View.GONE);
        }

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuView();
                }
            }, 100);
        }
    }

    /**
     * Only stores the value. It reaches visible labels when showViews, applyBitmap or
     * setEditBitmap next calls rotateViews.
     */
    public void setRotationHint(float rotation) { //회전값
        rotationHint = rotation;
    }

    /**
     * Binds every view, listener and font. Without an activity nothing is bound and the view
     * fields stay null, which is why most methods below check them for null.
     */
    private void initViews(View parent) {
        if (getActivity() == null) {
            Logger.log("start get acitivity is null");
        }
        else {
            Logger.log("start");
            // The saver gets the handler so its results can be posted back here.
            saver = new PictureSaver(getActivity(), handler);
            rootView = parent;

            saveProgress = (ProgressBar) rootView.findViewById(R.id.pb_save);
            saveProgress.setVisibility(View.GONE);

            rootLayout = (RelativeLayout) rootView.findViewById(R.id.ly_root);

            // The render view starts visible but fully transparent. showGpuView and the fade-in
            // raise the alpha once a bitmap is set.
            gpuView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
            ((View) gpuView).setVisibility(View.VISIBLE);
            ((View) gpuView).setAlpha(0.0f); //투명
            ((GLTextureBase) gpuView).setHandler(handler);

            touchLayer = rootView.findViewById(R.id.layout_touch);

            // Feeds gestures to the detector and decides whether the touch layer keeps the event
            // stream.
            touchLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean reval = false;
                    // While the spinner shows, the event is not consumed and the detector never
                    // sees it.
                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                        return reval;
                    try {
                        boolean handled = gestureDetector.onTouchEvent(event);
                        Logger.log("reval " + handled + " " + event.getAction());
                        if (fromAlbum) {
                            //길게 누른 뒤 손가락을 뗄 때
                            if (gestureActive && event.getActionMasked() == MotionEvent.ACTION_UP) {
                                if (filterController != null) {
                                    filterController.switchFilter(false, false);
                                }
                                gestureActive = false;
                            }

                            // For album entries, the layer keeps events only when the render view
                            // is fully shown. Otherwise it returns the detector's result, so it
                            // releases the stream unless a gesture callback returned true, such as
                            // onDown in filter mode.
                            reval = gpuView != null && ((View) gpuView).getAlpha() == 1.0f && ((View) gpuView).getVisibility() == View.VISIBLE ? true : handled;
                        }
                        else {

                            if (gestureActive && event.getActionMasked() == MotionEvent.ACTION_UP) {
                                if (filterController != null) {
                                    filterController.switchFilter(false, false);
                                }
                                gestureActive = false;
                            }

                            reval = true; //여기서 처리함
                        }
                    } catch (Exception e) {
                    }
                    return reval;
                }
            });

            gestureDetector = new GestureDetector(getActivity(), new GestureListener());
            // Replaces the default swipe distance with the density-dependent dimension resource.
            swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
            bottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);

            contentInfoButton = (ScaleRotateImageView) rootView.findViewById(R.id.btn_content_info);
            contentInfoButton.setOnClickListener(this);

            //하단의 OK/CANCEL 레이아웃
            bottomOkCancelLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom_ox);
            cancelButton = (ScaleRelativeLayout) bottomOkCancelLayout.findViewById(R.id.btn_edit_cancel);
            okButton = (ScaleRelativeLayout) bottomOkCancelLayout.findViewById(R.id.btn_edit_ok);
            okIcon = (ImageView) okButton.findViewById(R.id.iv_edit_ok);

            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

            randomIconDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pic_icon_random);
            randomIconDrawable.setGravity(Gravity.CENTER);

            //하단 메뉴 (필터, 삭제, 공유)
            filterButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_filter);
            filterButton.setOnClickListener(this);
            deleteButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_delete);
            deleteButton.setOnClickListener(this);
            shareButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_share);
            shareButton.setOnClickListener(this);

            filterLabel = (LetterSpacingTextView) filterButton.findViewById(R.id.ro_edit_filter);
            deleteLabel = (LetterSpacingTextView) deleteButton.findViewById(R.id.ro_edit_delete);
            shareLabel = (LetterSpacingTextView) shareButton.findViewById(R.id.ro_edit_share);

            confirmDeleteLayout = (RelativeLayout) rootView.findViewById(R.id.layout_confirm_delete);
            confirmDeleteText = (LetterSpacingTextView) confirmDeleteLayout.findViewById(R.id.tv_edit_delete_check);
            sizeHelper.setFont(AppFonts.DEFAULT, R.dimen.di_12, new TextView[]{confirmDeleteText});


            filterFragmentLayout = (RelativeLayout) rootView.findViewById(R.id.ly_edit_filter_fragment);

            filterExperienceText = (LetterSpacingTextView) rootView.findViewById(R.id.tv_filter_experience);
            sizeHelper.setFont(AppFonts.DEFAULT, R.dimen.di_11, new TextView[]{filterExperienceText});
            // Needs the three bottom buttons and sizeHelper, which are bound above.
            updateButtonLayout();

            toastView = (TextView) rootView.findViewById(R.id.tv_edit_toast);
            sizeHelper.applyFont(toastView);
            sizeHelper.setFont(AppFonts.DEFAULT, R.dimen.bottom_menu_default_font_size, new TextView[]{deleteLabel, filterLabel, shareLabel});
            // Compound drawable padding is applied only when sizeHelper asks for it.
            if (sizeHelper.useDrawablePadding()) {
                deleteLabel.setCompoundDrawablePadding((int) sizeHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
                filterLabel.setCompoundDrawablePadding((int) sizeHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
                shareLabel.setCompoundDrawablePadding((int) sizeHelper.getDimension(R.dimen.bottom_btn_drawable_padding));
            }
        }
    }


    /**
     * Sizes the bottom areas from the stored screen metrics. For example, a screenHeight of 1920
     * with a 144 px navigation bar gives 1776 px for the bottom layout and the delete panel.
     */
    private void updateLayoutSizes() {
        ViewGroup.LayoutParams p;

        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            p = bottomLayout.getLayoutParams();
            p.height = AppConfig.screenHeight - AppConfig.navBarHeight;
            bottomLayout.setLayoutParams(p);
        }
        if (bottomOkCancelLayout != null) {
            p = bottomOkCancelLayout.getLayoutParams();
            p.height = AppConfig.navBarHeight;
        }
        // The OK button takes half the screen width and starts hidden and transparent.
        // animateDeleteConfirm and animateSaveButton bring it in.
        if (okButton != null) {
            p = okButton.getLayoutParams();
            p.width = AppConfig.screenSize.x / 2;
            okButton.setAlpha(0);
            okButton.setVisibility(View.GONE);
        }

        if (confirmDeleteLayout != null) {
            p = confirmDeleteLayout.getLayoutParams();
            p.height = AppConfig.screenHeight - AppConfig.navBarHeight;
            confirmDeleteLayout.setLayoutParams(p);
            // Places the panel's top at screenSize.y minus the navigation bar height, for example
            // 1920 - 144 = 1776. animateDeleteConfirm moves it up from there.
            confirmDeleteLayout.setY(AppConfig.screenSize.y - AppConfig.navBarHeight);
        }
    }

    private void shareSavedImage() {
        if (getActivity() == null)
            return;
        Logger.log("morgan : " + savedUri);
        if (savedUri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");

            Uri targetUri = savedUri;
            if (savedUri.toString().contains("content://") == false) {
                targetUri = toShareableUri(savedUri);
            }

            intent.putExtra(Intent.EXTRA_STREAM, targetUri);

            try {
                // Request code 1001 goes through the overridden startActivityForResult.
                // waitingShare is set only outside pager mode, so onResume can close this screen.
                startActivityForResult(intent, 1001);
                waitingShare = !inAlbumPager;
            } catch (Exception e) {
                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                playIntent.setData(Uri.parse("market://details?id=..."));
                startActivityForResult(playIntent, 1001);
            }
        }
    }

    /**
     * Starts through the host activity when there is one, so the result is delivered to the
     * activity rather than to this fragment.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() != null)
            getActivity().startActivityForResult(intent, requestCode);
        else
            super.startActivityForResult(intent, requestCode);
    }

    /**
     * Checks the scheme exactly instead of searching the text. A non-content URI goes through
     * toShareableUri.
     */
    private void shareImage(Uri targetUri) {
        if (getActivity() == null)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        intent.putExtra(Intent.EXTRA_STREAM, "content".equals(targetUri.getScheme()) ? targetUri : toShareableUri(targetUri));

        try {
            startActivityForResult(intent, 1001);
            waitingShare = !inAlbumPager;
        } catch (Exception e) {
            Intent playIntent = new Intent(Intent.ACTION_VIEW);
            playIntent.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(playIntent, 1001);
        }
    }

    /**
     * Shares only when both videoUri and hasVideo are set. The URI passes through toShareableUri
     * in every case.
     */
    private void shareVideo() {
        if (getActivity() == null)
            return;
        if (videoUri != null && hasVideo) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, toShareableUri(videoUri));

            try {
                startActivityForResult(intent, 1001);
                waitingShare = !inAlbumPager;
            } catch (Exception e) {
                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                playIntent.setData(Uri.parse("market://details?id=..."));
                startActivityForResult(playIntent, 1001);
            }
        }
    }

    /**
     * Copies the file at uri.getPath() to a fixed cache name, so each share overwrites the
     * previous one. It returns true only when the copy finishes and both streams close cleanly.
     */
    @TargetApi(24)
    private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String ext) {
        String original = uri.getPath();
        // reval and cacheFile name the same cache file, for example sharedPicture.png for ext
        // ".png", so each copy replaces the last one.
        String reval = context.getCacheDir() + "/sharedPicture" + ext;
        File cacheFile = new File(context.getCacheDir(), "sharedPicture" + ext);
        if (cacheFile != null && cacheFile.exists()) {
            Logger.log("morgan delete old shared file");
            cacheFile.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean done = false;
        boolean copied = false;
        try {
            // The source is opened through uri.getPath(), so the URI must point at a readable file
            // path.
            bis = new BufferedInputStream(new FileInputStream(original));
            bos = new BufferedOutputStream(new FileOutputStream(reval, false));
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024];

            int length;
            while ((length = bis.read(buf)) != -1) {
                bos.write(buf, 0, length);
            }
            copied = true;
        } catch (Throwable e) {
            //복사 중 오류가 나도 스트림을 닫은 뒤 결과를 반환
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                done = copied;
            } catch (IOException e) {
                done = false;
            }
        }

        return done;
    }

    /**
     * From API 24, a file URI placed in an intent throws FileUriExposedException. File paths are
     * therefore turned into FileProvider URIs with the package name plus ".provider" as authority.
     * Below API 24 the URI is returned unchanged.
     */
    private Uri toShareableUri(Uri original) {
        if (Build.VERSION.SDK_INT >= 24) {
            String sdcard = StorageHelper.getExternalSdPath(getActivity());

            // A file on the removable card is recognised by the card path appearing anywhere in
            // the URI text.
            boolean sdcardFile = original.toString().contains(sdcard);
            Logger.log("morgan Nougat file share, is from Sd ? " + sdcardFile);
            if (sdcardFile) {
                // The copy's extension follows the source: .png and .mp4 are kept, and anything
                // else becomes .jpg.
                String ext = ".jpg";
                if (original.toString().endsWith(".png"))
                    ext = ".png";
                else if (original.toString().endsWith(".mp4"))
                    ext = ".mp4";
                // Card files are copied into the cache and the provider URI points at the copy. If
                // the copy fails, the original URI is returned.
                if (copyToCache(getActivity(), original, ext)) {
                    original = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + ext));
                } else {
                    Logger.log("morgan fail to create file");
                }
            } else {
                String[] tree = original.toString().split(Environment.getExternalStorageDirectory().toString());
                if (tree != null && tree.length > 0)
                    original = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), tree[tree.length - 1]));
                else {
                    Logger.log("morgan fail to make content uri");
                }
            }
            Logger.log("morgan converted uri : " + original);
        }

        return original;
    }

    /**
     * Album entries and non-pager screens show the spinner and mark the save as requested and
     * edited. Other pager screens only save. Both paths end in performSave, which writes through
     * saveImage.
     */
    public void startSave() {
        if (fromAlbum || !inAlbumPager) {
            if (saveProgress != null)
                saveProgress.setVisibility(View.VISIBLE);
            saveRequested = true;
            performSave();
            backToPager = false;
            AppConfig.hasEdits = true;
        }
        else {
            performSave();
        }
    }

    //이미지 저장 요청
    private void saveWithPath() {
        // Looks up or registers the media row for the current image path first, so savedUri is set
        // even when nothing gets written.
        if (AppConfig.imagePath != null)
            savedUri = findOrInsertMediaUri(AppConfig.imagePath);

        //페이져 모드이고 앨범에서 오지 않았을 경우 저장하지 않음
        if (!fromAlbum && inAlbumPager) {
            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                saveProgress.setVisibility(View.GONE);
        } else {
            Logger.log("start " + (AppConfig.imgBitmap != null && AppConfig.imgBitmap.isRecycled()));
            // Without a live shared bitmap, nothing is saved and no result callback follows.
            if (AppConfig.imgBitmap == null || (AppConfig.imgBitmap != null && AppConfig.imgBitmap.isRecycled())) { //저장용 이미지가 없을 경우
                Logger.logWithTag("TAG", "!#!# C.imgBitmap is null");
                return;
            }
            // The current clock time in milliseconds becomes the saved record's time, and outside
            // pager mode also AppConfig.imageTime.
            long taken = System.currentTimeMillis(); //저장 시간 설정
            Logger.log("datataken : " + taken);

            //이미지 변수 업데이트
            if (!inAlbumPager) {
                // Outside pager mode the target is the camera file. The media ID is searched by
                // _data path, and the cursor is closed after use.
                File file = new File(AppConfig.cameraFile.getPath());
                AppConfig.imagePath = file.getPath(); //저장 경로
                AppConfig.imageName = file.getName(); //저장 파일
                AppConfig.imageTime = String.valueOf(taken); //저장 시간

                //ID 검색
                Uri uri = Uri.parse(file.getPath());
                String path = uri.getPath();
                Cursor c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null);
                if (c != null && c.getCount() > 0) {
                    // moveToNext moves from before the first row to the first row. Only that first
                    // match's _ID is kept.
                    c.moveToNext();
                    AppConfig.imageId = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                }
                if (c != null)
                    c.close();
            }

            // Writes the shared bitmap under the path, name and time set above. The location is
            // passed only when hasLocation is on.
            saver.saveAlbumAsync(getActivity(), taken, AppConfig.imgBitmap, getActivity().getContentResolver(), AppConfig.hasLocation ? AppConfig.location : null,
                    AppConfig.imagePath, AppConfig.imageName, AppConfig.imageTime);
        }
    }

    //이미지 저장 요청 2
    private void saveImage() {
        Logger.log("saveImage start " + (AppConfig.imgBitmap != null && AppConfig.imgBitmap.isRecycled()));

        //현재 출력되는 화면이 없을 경우
        if (gpuView == null) {
            Logger.logWithTag("TAG", "!#!# saveImage() mGPUImageView is null");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmapSaved(null, AppConfig.imgBitmap);
                }
            });
        } else if (AppConfig.imgBitmap == null || (AppConfig.imgBitmap != null && AppConfig.imgBitmap.isRecycled())) { //저장용 이미지가 없을 경우
            Logger.logWithTag("TAG", "!#!# saveImage() C.imgBitmap is null");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmapSaved(null, AppConfig.imgBitmap);
                }
            });
        } else {
            if (saveProgress != null)
                saveProgress.setVisibility(View.VISIBLE);

            long taken = System.currentTimeMillis();
            // The file name comes from the capture time. A non-empty name ending in neither .png
            // nor .jpg gets .jpg appended, so "name" becomes "name.jpg".
            String timestamp = PictureSaver.formatImageName(taken);
            Logger.log("datataken : " + taken);
            if (timestamp != null && !timestamp.isEmpty() && timestamp.endsWith(".png") == false && timestamp.endsWith(".jpg") == false)
                timestamp += ".jpg";
            // The two calls differ only in passing the location. Both use this fragment as the
            // callback and the same string for title and file name.
            if (AppConfig.hasLocation) { //위치정보가 있을 경우
                saver.saveAsync(AppConfig.imgBitmap, getActivity().getContentResolver(),
                        timestamp, taken,
                        AppConfig.location,
                        AppConfig.savePath, timestamp, this);
            } else { //위치정보가 없을 경우
                saver.saveAsync(AppConfig.imgBitmap, getActivity().getContentResolver(),
                        timestamp, taken,
                        null,
                        AppConfig.savePath, timestamp, this); //콜백을 통한 출력 결과 처리
            }
            ResourceReleaser.releaseMemory(null);
        }
    }

    private void performSave() {
        saveImage(); //이미지 저장
    }

    @Override
    public void onBitmapSaved(Bitmap result) {
    }

    /**
     * Makes sure the file behind uri has a media store row. It queries by _data path and, when
     * there is no row and the file is on disk, inserts a row holding only that path. Errors are
     * printed and ignored.
     */
    private void registerMediaUri(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            File imageFile = new File(uri.getPath());

            //미디어 저장소에서 파일 정보 조회
            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.MediaColumns.DATA + "=? ",
                    new String[]{imageFile.getPath()}, null);

            //이미 등록되어 있을 경우
            if (cursor != null && cursor.moveToFirst()) {

                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                //uri 값은 쓰이지 않음
                Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
            } else if (imageFile.exists()) { //파일이 존재할 경우 등록
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imageFile.getPath());

                getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Uri findOrInsertMediaUri(String absolutePath) {
        if (absolutePath == null) {
            return null;
        }
        try {
            File imageFile = new File(absolutePath);
            Cursor cursor = getContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.MediaColumns.DATA + "=? ",
                    new String[]{imageFile.getPath()}, null);

            // The inner finally closes the cursor on every return path.
            try {
                if (cursor != null && cursor.moveToFirst()) { //데이터를 찾았을 경우
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    return Uri.withAppendedPath(baseUri, "" + id);
                } else if (imageFile.exists()) { //데이터를 찾지 못했을 경우 추가
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, imageFile.getPath());
                    return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //사진이 저장되었을 때 외부에서 호출됨
    @Override
    public void onUriBitmapSaved(Uri path, Bitmap result) {
        // A non-null path is registered with the media store before the result is handled.
        if (path != null)
            registerMediaUri(path);

        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
            saveProgress.setVisibility(View.GONE);
        // Results are processed here only in pager mode without a navigation function, or when a
        // share waits for the save. Other cases call the activity's isBackBlocked.
        if ((inAlbumPager && navFunction == null) || pendingShare) {
            if (!viewCreated) { //뷰가 아직 준비되지 않음
                pendingResult = true; //대기하도록 설정
                // The result counts as successful when a live bitmap came back.
                pendingResultOk = result != null && !result.isRecycled() ? true : false;
                pendingUri = path;
            } else {
                handleSaveResult(path, (result != null && !result.isRecycled() ? true : false));
            }
        } else if (getActivity() != null) {
            ((BaseActivity) getActivity()).isBackBlocked();
        }
    }

    /**
     * On failure, shows the error toast and hides the spinner. On success, records savedUri and
     * marks the picture saved; album entries also reload the lists and free the shared bitmap
     * before any waiting share runs.
     */
    private void handleSaveResult(Uri path, boolean result) { //결과 처리
        Logger.log("result bitmap : " + result);

        if (progressListener != null) {
            progressListener.onProgressEnd();
        }

        if (!result) { //저장 실패
            if (getActivity() != null) {
                showToast(getString(R.string.not_saved_error), 700, false);
            }
            if (saveProgress != null)
                saveProgress.setVisibility(View.GONE);

        } else {
            showToast(getString(R.string.saved), 700, true); //이미지 저장 완료
            AppConfig.hasEdits = true;
            if (path != null) {
                savedUri = path;
            }

            isSaved = true;

            if (saveProgress != null)
                saveProgress.setVisibility(View.GONE);

            if (fromAlbum) { //앨범이면
                // Only an explicit save reloads the albums; the listener then refreshes the grid
                // and the detail screen.
                if (saveRequested) {

                    //앨범 데이터 리프레시
                    ((ActivityAlbum) getActivity()).loadAlbums(new ActivityAlbum.AlbumLoadListener() {
                        @Override
                        public void onLoaded() {
                            // After the reload, the grid refreshes, its enabled items are copied,
                            // and the detail fragment receives that list and selects the first
                            // entry. Each step is skipped when the activity or a fragment is gone.
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                AlbumGridFragment gridFragment = (AlbumGridFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                                if (gridFragment != null) {
                                    gridFragment.refresh();

                                    List items = gridFragment.getItems();
                                    ArrayList items2 = new ArrayList<>(items);

                                    // Walking backwards lets items be removed without shifting
                                    // indices not yet visited. For example, [on, off, off] loses
                                    // index 2, then index 1, leaving [on].
                                    for (int i = items2.size() - 1; i >= 0; i--) {
                                        if (!((FlexibleItem) items2.get(i)).isEnabled()) {
                                            items2.remove(i);
                                        }
                                    }

                                    //상세 화면 데이터 적용
                                    AlbumDetailFragment albumFragment = (AlbumDetailFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (albumFragment != null) {
                                        albumFragment.replaceDataList(items2);
                                        albumFragment.refreshAdapter();
                                        albumFragment.selectItem(0);
                                    }
                                }
                            }
                        }
                    });
                }
                backToPager = false;
                // After saving, the album entry frees and clears the shared bitmap, and
                // hideGpuView marks the view for a new hand-over.
                if (AppConfig.imgBitmap != null) {
                    if (!AppConfig.imgBitmap.isRecycled())
                        AppConfig.imgBitmap.recycle();
                    AppConfig.imgBitmap = null;
                }
                hideGpuView();
            }
            if (pendingShare) {
                shareSavedImage();
                pendingShare = false;
            }
        }
    }

    @Override
    public void onUriFlagSaved(Uri uri, boolean result) {
        Logger.log("morgan");
        Logger.log("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + result);
        if (getActivity() != null) {
            if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled())
                AppConfig.imgBitmap.recycle();
            ResourceReleaser.releaseMemory();
            getActivity().finish();
        }
    }

    @Override
    public void onUriSaved(Uri path) {
        savedUri = path;
    }

    @Override
    @TargetApi(23)
    public void onClickView(final View view) {
        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
            return;
        if (!animating || !inAlbumPager) {
            if (isGuideMode()) {
                guideFragment.toggleGuide();
                guideFragment = null;
                guideShowing = false;
            }

            if (!hasImage && inAlbumPager && firstUse == false) {
                Logger.log("morgan : " + (!hasImage) + " / " + inAlbumPager + " / " + (firstUse ? false : true));
                return;
            }

            switch (view.getId()) {
                case R.id.btn_edit_cancel: //이전 화면으로
                    // Cancel follows the same order as the start of handleBack: the experience
                    // action first, then finishing a non-pager navigation screen, otherwise the
                    // activity's isBackBlocked.
                    if (experienceMode && cancelAction != null) {
                        cancelAction.run();
                    } else if (!inAlbumPager && navFunction != null && getActivity() != null) {
                        getActivity().finish();
                    } else {
                        if (getActivity() != null)
                            ((BaseActivity) getActivity()).isBackBlocked();
                    }
                    break;
                case R.id.btn_edit_ok:
                    // OK confirms a pending delete first. In filter mode it applies the filter,
                    // but only with a live shared bitmap.
                    if (confirmingDelete) {
                        performDelete();
                    } else if (isFilterMode()) {
                        if (AppConfig.imgBitmap == null || (AppConfig.imgBitmap != null && AppConfig.imgBitmap.isRecycled()))
                            return;
                        applyFilterOrSave();
                    }
                    break;
                case R.id.btn_content_info:
                    if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                        if (fragment != null && fragment instanceof AlbumDetailFragment)
                            ((AlbumDetailFragment) fragment).showInfoDialog();
                    }
                    break;
                case R.id.btn_edit_share: //공유하기
                    shareResult();
                    break;
                case R.id.btn_edit_filter: //하단 메뉴 중 필터 모드 클릭
                    // Opens the filter list when not already in filter mode. With a live bitmap,
                    // the view and the fragment are shown at once. Otherwise loadEditImage decodes
                    // first, and its callback opens the list or, on failure, only hides the
                    // spinner.
                    if (gpuView != null && !isFilterMode()) {
                        if (saveProgress != null && saveProgress.getVisibility() != View.VISIBLE)
                            saveProgress.setVisibility(View.VISIBLE);

                        if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
                            showGpuView();
                            showFragment("frag_filter", false);

                            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                                saveProgress.setVisibility(View.GONE);
                        } else { //이미지 로딩
                            loadEditImage(new FilterCallback() {
                                @Override
                                public void onLoaded() {
                                    showFragment("frag_filter", false);

                                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                                        saveProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailed() {
                                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                                        saveProgress.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    break;
                case R.id.btn_edit_delete:
                    // The delete button toggles the confirmation panel open or closed.
                    if (confirmingDelete) {
                        animateDeleteConfirm(false);
                    } else {
                        animateDeleteConfirm(true);
                    }
                    break;
            }
        }
    }

    /**
     * isApply true writes the edited bitmap through performSave; false saves the current path
     * through saveWithPath. Outside pager mode the spinner stays up until the result arrives. In
     * pager mode the state is reset at once.
     */
    private void commitEdit(boolean isApply) {
        saveRequested = isApply;
        isSaved = true;
        ResourceReleaser.releaseMemory();

        if (isApply) {
            performSave();
        } else {
            saveWithPath();
        }

        if (!inAlbumPager) {
            saveProgress.setVisibility(View.VISIBLE);
        }
        else
            resetAfterAction();
    }

    private void resetAfterAction() {
        resetEditState(true);
    }

    /**
     * Leaves the screen saved and idle. doProgressHide decides whether the spinner is hidden too.
     */
    private void resetEditState(boolean doProgressHide) {
        backToPager = false;
        isSaved = true;
        busy = false;
        AppConfig.hasEdits = true;
        if (applyPending) {
            applyPending = false;
        }
        if (saveProgress != null && doProgressHide)
            saveProgress.setVisibility(View.GONE);
    }

    /**
     * Marks the freshly applied picture as unsaved and to be cleared on back. In applyFilterImage,
     * commitEdit(true) follows at once and sets isSaved again; in pager mode it also clears
     * backToPager through resetAfterAction.
     */
    private void onApplyDone() {
        Logger.log("morgan after apply!!!!!! : " + applyPending + " / " + backToPager + " / " + busy);
        backToPager = true;
        isSaved = false;
        busy = false;
        AppConfig.hasEdits = false;
        if (isFilterMode()) {
            if (isFilterMode())
                filterApplied = false;
        }
        else if (applyPending)
            applyPending = false;
    }

    /**
     * In filter mode, applies the selected shader to the full picture and closes the list; without
     * a view or a shader nothing happens. Outside filter mode it saves and calls the activity's
     * isBackBlocked.
     */
    private void applyFilterOrSave() { //필터 적용 및 저장 버튼 핸들러
        if (isFilterMode()) {
            if (gpuView == null || (gpuView != null && gpuView.getShader() == null))
                return;
            if (saveProgress != null)
                saveProgress.setVisibility(View.VISIBLE);
            applyFilterImage();
            filterFragment.hideFilterList(); //필터 리스트를 숨김
        } else {
            performSave();
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).isBackBlocked();
            }
        }
    }

    /**
     * Defaults to true. It switches the pager-specific handling in loading, saving, clicks and
     * back.
     */
    public void setPagerMode(boolean mode) {
        inAlbumPager = mode;
    }

    /**
     * Runs once per resetState: rotates the labels to rotationHint, shows the root and bottom bar,
     * and in pager mode finishes the reveal at once.
     */
    private void showViews() {
        if (viewsShown)
            return;
        viewsShown = true;
        if (gpuView != null)
            rotateViews((int) rotationHint, false);
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (inAlbumPager)
            finishShowAnimation();
    }

    /**
     * Ends the reveal: clears running animations, replays a save result parked while the view was
     * missing, notifies dismissListener and clears animating.
     */
    private void finishShowAnimation() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (bottomLayout != null) {
            bottomLayout.clearAnimation();
        }

        if (pendingResult) {
            handleSaveResult(pendingUri, pendingResultOk);
            pendingResult = false;
            pendingUri = null;
        }

        if (dismissListener != null) {
            dismissListener.onShown();
        }

        animating = false;
    }

    /**
     * Fades the bottom bar out. The listener is attached only while no fade is running. animating
     * is set when the animation starts, which keeps a second call from restarting it.
     */
    public void fadeOutViews() {
        if (!animating) {
            if (fadeOutAnimation == null) {
                fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            }

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (rootView != null) {
                        rootView.clearAnimation();
                    }
                    animating = false;
                }
            });
        }

        if (bottomLayout != null && !animating && !animating) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Renders the full-size picture with a copy of the current shader. On a live result, it
     * recycles and replaces the shared bitmap, caches it and shows it with a fresh default
     * EffectFilter. It then runs onApplyDone and commitEdit(true), so the result is saved.
     */
    private void applyFilterImage() {
        if (gpuView != null) {
            if (saveProgress != null)
                saveProgress.setVisibility(View.VISIBLE);

            saver.loadFullCapturedBitmap(AppConfig.imgBitmap, new PictureSaver.BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // A null or recycled result changes nothing here, including the visible
                    // spinner.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled())
                            AppConfig.imgBitmap.recycle();
                        AppConfig.imgBitmap = bitmap;
                        saver.cacheBitmap(bitmap);
                        gpuView.setImageBitmap(bitmap, new EffectFilter(new FilterRenderer()));
                        ResourceReleaser.releaseMemory(null);
                        onApplyDone();
                        commitEdit(true);
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                            saveProgress.setVisibility(View.GONE);
                    }
                }
            }, gpuView.getShader().copy());
        }
    }

    /**
     * Hides the whole screen, as the loaders do when a decode fails.
     */
    protected void hideImage() {
        rootView.setVisibility(View.INVISIBLE);
    }

    //필터 처리 리스너
    private FilterManager.StateListener filterListener = new FilterManager.StateListener() {
        @Override
        public void onReset() {
            if (gpuView != null) {
                gpuView.reset();
            }
        }

        @Override
        public void onFilterChanged(EffectFilter filter, FilterVo selected, boolean isManualStarted) {
            if (gpuView != null) {
                gpuView.setShader(filter);
            }
        }
    };

    //필터 컨트롤러 초기화
    private void initFilterController() {
        filterController = BeautyFilterManager.getInstance(getContext());
        filterController.setPreviewEnabled(false);

        filterController.setCameraMode(false);

        filterController.addStateListener(filterListener); //필터 리스너 추가
    }

    /**
     * Places a child screen into its container in this layout. Does nothing without an activity or
     * a fragment manager.
     */
    private void showFragment(String tag, boolean animate) {
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "frag_filter": //필터 리스트 프래그먼트를 보여줌
                filterVisible = true;

                //필터 컨트롤러 초기화
                if (filterController == null)
                    initFilterController();


                // A new filter fragment is created on every call. It starts on the filter found by
                // the name "Original", at index 0.
                filterFragment = new FilterEditFragment(); //필터 리스트 생성
                filterFragment.setFilterManager(filterController); //필터용 매니저를 등록
                filterController.setFilterIndex(Integer.valueOf(0));
                filterController.selectFilter(filterController.findFilter("Original"));

                filterFragment.setInitListener(new BaseFilterFragment.InitListener() { //초기화 리스너
                    @Override
                    public void onInit() {
                        // Once the fragment has initialised, the screen counts as in filter mode.
                        // Experience mode uses a 1x1 ratio and a dark hint text without shadow;
                        // other modes use the full ratio.
                        filterApplied = true;

                        if (experienceMode) {
                            if (filterExperienceText != null) {
                                filterExperienceText.setTextColor(0xFF454545);
                                filterExperienceText.setShadowLayer(0, 0, 0, 0);
                            }
                            filterFragment.setPictureRatio(CameraActivity.PictureRatio.PIC_1X1);
                        }
                        else
                            filterFragment.setPictureRatio(CameraActivity.PictureRatio.PIC_FULL);

                    }
                });


                if (filterController != null) {
                    filterController.setReadyListener(new FilterManager.ReadyListener() { //필터 준비 리스너
                        @Override
                        public void onReady() {
                            // When the filters become ready, any state other than START is set to
                            // NONE and the selection returns to Original, so the list opens
                            // unfiltered.
                            if (filterController.getState() != FilterManager.FilterState.START)
                                filterController.setState(FilterManager.FilterState.NONE);
                            filterController.setFilterIndex(Integer.valueOf(0));
                            filterController.selectFilter(filterController.findFilter("Original"));
                            filterFragment.resetFilter(); //필터 초기화
                        }
                    });
                }

                filterFragment.setIntensityListener(new BaseFilterFragment.IntensityListener() { //필터 세기 리스너
                    boolean checked = false;

                    @Override
                    public void onIntensityChanged(int value) {
                        if (!exitingFilter && !filterVisible) {
                        }
                    }
                });

                // Selecting a filter slides in the save button and clearing it slides the button
                // out. Closing the list clears filterVisible, and the exit callback clears
                // exitingFilter.
                filterFragment.setStateListener(new BaseFilterFragment.FilterStateListener() {
                    @Override
                    public void onFilterSelected() {
                        animateSaveButton(true);
                    }

                    @Override
                    public void onListClosed() {
                        filterVisible = false;
                    }

                    @Override
                    public void onFilterCleared() {
                        animateSaveButton(false);
                    }

                    @Override
                    public void onExit() {
                        exitingFilter = false;
                    }

                    @Override
                    public void onTabSelected() {
                    }

                    @Override
                    public void onTabReselected() {
                    }
                });

                filterFragment.setTouchStartListener(new FilterEditFragment.TouchStartListener() {
                    @Override
                    public void onTouchStart() {
                    }
                });

                filterFragment.setChangeListener(new BaseFilterFragment.ChangeListener() {
                    @Override
                    public void onChanged() {
                        if (filterController != null) {
                            filterController.setSkipFilterCheck(false);
                        }
                    }
                });

                // Filter checks are skipped until the user changes something; the change listener
                // then turns them back on.
                if (filterController != null)
                    filterController.setSkipFilterCheck(true);

                // Brings the container to the front so the list draws above the picture.
                rootLayout.findViewById(R.id.ly_edit_filter_fragment).bringToFront();

                transaction.replace(R.id.ly_edit_filter_fragment, filterFragment, tag); //필터 프래그먼트를 보여줌
                // commitAllowingStateLoss avoids the exception a normal commit throws after the
                // activity has saved its state.
                transaction.commitAllowingStateLoss();
                break;
            case "frag_guide": //가이드 프래그먼트 보여줌
                // Only one guide shows at a time; an older guide fragment is removed before a new
                // one replaces the container content.
                if (guideShowing)
                    break;
                guideShowing = true;
                //기존 가이드 프래그먼트 제거
                if (guideFragment != null && guideFragment.isAdded()) {
                    guideFragment.removeFragment();
                    guideFragment = null;
                } else if (guideFragment != null) {
                    guideFragment = null;
                }

                guideFragment = new GuideFragment();

                final RelativeLayout guideLayout = (RelativeLayout) rootLayout.findViewById(R.id.ly_fragment_guide);

                // When the guide reports a result, its container is hidden. A tap on the container
                // toggles the guide, and a true result ends guide mode.
                guideFragment.setCallback(new GuideFragment.Callback() {
                    @Override
                    public void onResult(boolean isDestroyed) {
                        if (guideLayout != null)
                            guideLayout.setVisibility(View.GONE);
                    }
                });

                guideLayout.setVisibility(View.VISIBLE);

                guideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (guideFragment != null && guideFragment.toggleGuide()) {
                            guideShowing = false;
                            guideLayout.setOnTouchListener(null);
                        }
                    }
                });

                transaction.replace(R.id.ly_fragment_guide, guideFragment, tag);
                // commitNow runs the transaction synchronously, so the guide is attached before
                // this method returns.
                transaction.commitNowAllowingStateLoss();
                break;
        }
    }

    /**
     * Rotates the labels over 250 ms.
     */
    public void rotateViewsWithAnimation(float degree) {
        rotateViews(degree, true);
    }

    /**
     * A duration of 0 jumps straight to the angle. The filter fragment receives the angle
     * truncated to int, so 89.9 gives 89.
     */
    public void rotateViews(float degree, boolean animate) {
        int duration = animate ? 250 : 0;
        if (filterLabel != null) {
            filterLabel.animate().setDuration(duration).rotation(degree);
        }
        if (deleteLabel != null) {
            deleteLabel.animate().setDuration(duration).rotation(degree);
        }
        if (this.shareLabel != null) {
            this.shareLabel.animate().setDuration(duration).rotation(degree);
        }

        if (contentInfoButton != null) {
            contentInfoButton.animate().setDuration(duration).rotation(degree);
        }

        if (isFilterMode())
            filterFragment.onScreenSizeChanged((int) degree, duration);
    }

    /**
     * Only album entries show the render view here. Other entries become visible through the
     * fade-in when the bitmap is set.
     */
    private void showGpuView() {
        if (fromAlbum && gpuView != null) {
            Logger.log("gpuimage visible");
            ((View) gpuView).setVisibility(View.VISIBLE);
            ((View) gpuView).setAlpha(1f);
        }
    }

    /**
     * Album entries only: makes the view transparent and clears gpuDataSet, so the next surface
     * message or load hands the bitmap over again.
     */
    public void hideGpuView() {
        Logger.log("morgan hide?");
        if (fromAlbum && gpuView != null) {
            gpuDataSet = false;
            ((View) gpuView).setAlpha(0.0f);
        }
    }

    /**
     * Album entries only: recycles the shared bitmap and resets the view's image and the load
     * flags, so a later load starts over.
     */
    public void clearGpuImage() {
        if (fromAlbum && gpuView != null) {
            Logger.log("casey gpuimage gone");
            if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled())
                AppConfig.imgBitmap.recycle();
            gpuDataSet = false;
            imageLoaded = false;
            ((GLTextureBase) gpuView).resetImage();
            ((View) gpuView).setAlpha(0.0f);
        }
    }

    public void releaseGpuImage() {
        if (gpuView != null) {
            Logger.log("casey gpuimage releaseGPUImage");
            gpuView.release();
        }
    }

    //이전 버튼을 눌렀을 때
    public boolean handleBack() {
        boolean reval = true;
        if (experienceMode && cancelAction != null) {
            cancelAction.run();
        } else if (!inAlbumPager && navFunction != null && getActivity() != null) {
            getActivity().finish();
        } else if (inAlbumPager && deleteRequested) {
            releaseFragments();
            removeFragment();
            deleteRequested = false;
            reval = false;
        } else if ((saveProgress == null || saveProgress.getVisibility() != View.VISIBLE) && (!animating || !inAlbumPager)) {
            Logger.log("casey ");
            if (isGuideMode()) { //가이드 모드일 때
                guideFragment.toggleGuide();
                guideFragment = null;
                guideShowing = false;
            } else {
                boolean exitFilter;
                if (isFilterMode()) { //필터모드일때
                    //해당 프래그먼트에서 Back을 처리하였는지 확인
                    boolean handled = filterFragment.onBackPressed();
                    // If the filter fragment handled back itself, nothing else happens.
                    if (handled)
                        return handled;
                    Logger.log("filter mode exit");
                    exitingFilter = true;

                    //효과 초기화
                    if (gpuView != null)
                        gpuView.setShader(new EffectFilter(new FilterRenderer()));
                    filterApplied = false;
                    bottomLayout.setVisibility(View.VISIBLE);
                    filterFragment.hideFilterList();
                    applyPending = true;
                    exitFilter = true;
                } else {
                    // Outside filter mode, an open delete panel is closed first.
                    if (confirmingDelete) {
                        animateDeleteConfirm(false);
                        return reval;
                    }
                    Logger.log("casey4 " + isSaved);
                    // A first back with unsaved changes only flips isSaved and stays; the next
                    // back goes on.
                    if (!isSaved) {
                        isSaved = true;
                        return reval;
                    }
                    // After an apply, back clears the album render view. It stays in pager mode;
                    // outside pager mode the caller is told to go on.
                    if (backToPager) {
                        Logger.log("morgan back to pager");
                        if (progressListener != null) {
                            progressListener.onProgressEnd();
                        }
                        backToPager = false;
                        applyPending = false;
                        clearGpuImage();
                        if (!inAlbumPager)
                            reval = false;
                        return reval;
                    }
                    // Outside pager mode, back closes the activity.
                    if (!inAlbumPager) {
                        if (getActivity() != null)
                            getActivity().finish();
                        return reval;
                    }
                    // In pager mode, the screen is hidden, the shared bitmap and render view are
                    // cleared, the child fragments are removed and this fragment is hidden.
                    if (bottomLayout != null) { //하단 레이아웃 처리
                        Logger.log("casey5 ");
                        rootView.setVisibility(View.INVISIBLE);
                        bottomLayout.setVisibility(View.INVISIBLE);
                        if (AppConfig.imgBitmap != null) { //캐쉬 처리
                            if (!AppConfig.imgBitmap.isRecycled())
                                AppConfig.imgBitmap.recycle();
                            AppConfig.imgBitmap = null;
                        }
                        clearGpuImage();
                        releaseFragments(); //프래그먼트 제거
                        closeFragment();
                    }
                    exitFilter = false;
                }
                // Only a filter exit goes through restoreAfterBack and reports back as handled.
                // The other paths that reach here return false.
                if (exitFilter) {
                    restoreAfterBack();
                } else {
                    reval = false;
                }
            }
        }
        return reval;
    }

    /**
     * Settles applyPending after a filter-exit back. In filter mode it clears the rendered picture
     * unless backToPager is set. Otherwise it only resets the flags, or for album entries ends
     * progress and clears the picture.
     */
    private void restoreAfterBack() {
        Logger.log("morgan back!!!!!! : " + applyPending + " / " + backToPager + " / " + busy);
        if (isFilterMode()) {
            if (!backToPager) {
                if (progressListener != null) {
                    progressListener.onProgressEnd();
                }
                clearGpuImage(); //GPUImage 비움

            }
            if (isFilterMode())
                filterApplied = false;
            applyPending = false;
        } else if (backToPager) {
            if (applyPending)
                applyPending = false;
        } else if (fromAlbum && applyPending) { //적용 중일 때 뒤로가기 버튼을 눌렀다면
            applyPending = false;
            if (progressListener != null) {
                progressListener.onProgressEnd();
            }
            clearGpuImage();
        }
    }

    /**
     * Resets the navigation and edit flags and drops the listener before the base removes the
     * fragment. closeFragment does the same but hides the fragment instead.
     */
    @Override
    public void removeFragment() {
        autoActionDone = false;
        backToPager = false;
        AppConfig.hasEdits = false;
        dismissListener = null;
        super.removeFragment();
    }

    public void closeFragment() {
        autoActionDone = false;
        backToPager = false;
        AppConfig.hasEdits = false;
        dismissListener = null;
        super.hideFragment();
    }

    /**
     * Removes the child filter and guide fragments if they are still attached, then forgets them.
     */
    private void releaseFragments() {
        if (filterFragment != null && !filterFragment.isDetached()) {
            filterFragment.removeFragment();
            filterFragment = null;
        }

        if (guideFragment != null && !guideFragment.isDetached()) {
            guideFragment.removeFragment();
            guideFragment = null;
        }
    }

    /**
     * Reads only the header and returns true when either dimension is exactly 512. An unreadable
     * file leaves both at -1 and gives false.
     */
    protected boolean isLargeImage(String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);
        if(options.outWidth == 512 || options.outHeight == 512)
            return true;
        else
            return false;
    }

    /**
     * Shrinks bitmaps whose longer side exceeds the texture limit (3000 when unknown) to 0.703125
     * of that limit, keeping proportions and even sides. With a limit of 4096 the target is 2880,
     * so 5760x4320 scales by 0.5 to 2880x2160. The input is recycled when resized.
     */
    private Bitmap resizeBitmap(Bitmap origin) {
        if (origin == null)
            return null;

        int maxSize = EngineSettings.maxTextureSize;
        if (maxSize == 0)
            maxSize = 3000;
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        if (originWidth > maxSize || originHeight > maxSize) {

            int reselutionSize = (int)((float)maxSize * 0.703125f);
            // The longer side decides the scale, so both sides end up within the limit.
            float scale = (float) reselutionSize / (float) Math.max(originWidth, originHeight);
            Logger.log("GGGG checkNResizeBitmap resized bitmap before " + originWidth + " " + originHeight + " after : " + originWidth * scale + " " + originHeight * scale);
            // The pixels are copied into the native library before the original is recycled.
            // getBitmapAndFree returns the scaled copy.
            ImageNativeLibrary jniLib = new ImageNativeLibrary(origin);
            origin.recycle();
            ResourceReleaser.releaseMemory();
            int resizeWidth = (int) (originWidth * scale);
            // An odd side loses one pixel, so 2305 becomes 2304.
            resizeWidth = resizeWidth % 2 == 1 ? resizeWidth - 1 : resizeWidth;
            int resizeHeight = (int) (originHeight * scale);
            resizeHeight = resizeHeight % 2 == 1 ? resizeHeight - 1 : resizeHeight;
            jniLib.scaleBitmap(resizeWidth, resizeHeight, ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
            origin = jniLib.getBitmapAndFree();
            Logger.log("GGGG checkNResizeBitmap resized bitmap result " + (origin != null));

        }
        return origin;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Mirrored and unknown orientations give 0, so
     * no rotation is applied for them.
     */
    private int getRotationDegrees(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        int rotate = 0;
        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }

    /**
     * Accepts a bitmap only when AppConfig.mSaveUri is set and its file is not 512 on a side;
     * otherwise, or for a missing bitmap, the fragment is removed. The passed bitmap itself is not
     * kept: its size is recorded, hasImage is set, and the shared bitmap is freed and cleared.
     */
    public void setEditBitmap(Bitmap bitmap) { //비트맵으로부터 이미지 설정
        if (bitmap != null && !bitmap.isRecycled()) { //이미지가 있을 경우
            if (AppConfig.mSaveUri == null)
                removeFragment();
            else if (isLargeImage(AppConfig.mSaveUri.getPath()))
                removeFragment();
            else {
                imageSize = new int[2];
                imageSize[0] = bitmap.getWidth();
                imageSize[1] = bitmap.getHeight();

                hasImage = true;
                Logger.log("casey " + bitmap.getWidth() + " " + bitmap.getHeight() + " " + viewCreated);
                // With the view ready, the labels are rotated and an open delete panel is closed.
                if (viewCreated) { //뷰가 준비되었을 때
                    rotateViews((int) rotationHint, false);
                    if (confirmingDelete)
                        animateDeleteConfirm(false);
                }
                saveRequested = false;

                if (AppConfig.imgBitmap != null) {
                    if (!AppConfig.imgBitmap.isRecycled())
                        AppConfig.imgBitmap.recycle();
                    AppConfig.imgBitmap = null;
                }
            }
        } else { //이미지가 없을 경우
            removeFragment();
        }
    }

    //편집 모드 이미지를 불러옴
    private void loadInitialImage() {
        loadEditImage(null);
    }

    //편집 모드 이미지 불러오기
    private void loadEditImage(final FilterCallback callback) {
        if (fromAlbum) { //앨범일 경우
            if (progressListener != null) {
                progressListener.onProgressStart();
            }
            if (AppConfig.mSaveUri != null && viewCreated) {
                // A running load is disposed, so only the newest one reports.
                if (externalLoader != null && !externalLoader.isDisposed()) {
                    Logger.log("from extern exist task cancel try : ");
                    externalLoader.dispose();
                }
                if (isLargeImage(AppConfig.mSaveUri.getPath()) == false) {

                    Logger.log("from extern");
                    externalLoader = new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            Logger.log("quinn interval onNext " + aBoolean + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                            // Results that arrive after the fragment is detached are dropped.
                            if (!isDetached()) {
                                if (!aBoolean) {
                                    hideImage();
                                    if (getActivity() != null)
                                        showToast(getString(R.string.fail_load_external_picture), 700, false);

                                    if (saveProgress != null)
                                        saveProgress.setVisibility(View.INVISIBLE);
                                    if (callback != null)
                                        callback.onFailed();
                                } else {
                                    Logger.log("");
                                    checkImageSize();
                                    if(!fromAlbum)
                                        applyImageUri(AppConfig.mSaveUri);
                                    else {
                                        //서피스가 먼저 준비된 경우 이미지를 바로 설정
                                        if (surfaceChanged && !gpuDataSet) {
                                            gpuDataSet = true;
                                            gpuView.setImageBitmap(AppConfig.imgBitmap, handler, new EffectFilter(new FilterRenderer()), DisplayRotation.NORMAL, false, false);
                                        }
                                        if (loadedSize == null && AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
                                            loadedSize = new int[2];
                                            loadedSize[0] = AppConfig.imgBitmap.getWidth();
                                            loadedSize[1] = AppConfig.imgBitmap.getHeight();
                                        }
                                        imageLoaded = true;
                                        checkAutoAction(); //시작 화면이 정의되었는지
                                    }

                                    if (callback != null)
                                        callback.onLoaded();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            Logger.log("quinn interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                        }
                    };

                    if (callback != null && !fromAlbum) {
                        if (saveProgress != null)
                            saveProgress.setVisibility(View.VISIBLE);
                    }

                    // The decode runs on an io thread and its result is observed on the main
                    // thread. Nothing is emitted when the observer was disposed before the
                    // subscription ran.
                    Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                            if (externalLoader != null && externalLoader.isDisposed() == false) {
                                e.onNext(decodeEditImage(externalLoader));
                                e.onComplete();
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(externalLoader);
                } else {
                    removeFragment();
                }
            } else {
                removeFragment();
            }
        }
    }

    /**
     * Decodes the picture from AppConfig.imagePath, or from AppConfig.mSaveUri when no path is
     * set, into AppConfig.imgBitmap. It reads the bounds, samples by 2 when a side reaches the
     * texture limit (4000 when unknown), resizes, trims to even sides and applies the EXIF
     * rotation. Returns true on success and false on cancellation or any exception.
     */
    private boolean decodeEditImage(DisposableObserver observer) {
        boolean reval = false;
        try {

            InputStream iStream;
            // The previous shared bitmap is recycled before decoding starts.
            if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled())
                AppConfig.imgBitmap.recycle();

            Logger.log("setEditImgFromUri pre : " + AppConfig.mSaveUri + " " + AppConfig.imagePath);

            if (AppConfig.imagePath != null)
                iStream = new FileInputStream(AppConfig.imagePath);
            else
                iStream = getActivity().getContentResolver().openInputStream(AppConfig.mSaveUri);


            // Cancellation is checked before decoding, after decoding and after resizing; each
            // time, whatever was made so far is released.
            if (observer != null && observer.isDisposed()) {
                if (iStream != null)
                    iStream.close();
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(iStream, null, options);

                if (iStream != null)
                    iStream.close();

                Logger.log("setEditImgFromUri pre : " + options.outWidth + " " + options.outHeight + " " + EngineSettings.maxTextureSize);

                // Bounds decoding consumed the stream, so it is opened again for the real decode.
                if (AppConfig.imagePath != null)
                    iStream = new FileInputStream(AppConfig.imagePath);
                else
                    iStream = getActivity().getContentResolver().openInputStream(AppConfig.mSaveUri);

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inMutable = true;
                decodeOptions.inPreferQualityOverSpeed = true;
                int maxSize = EngineSettings.maxTextureSize;
                if (maxSize == 0)
                    maxSize = 4000;
                // For example, a 4032x3024 picture with no known limit (4000) is decoded at half
                // size, 2016x1512.
                if (options.outWidth >= maxSize || options.outHeight >= maxSize) {
                    Logger.log("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + EngineSettings.maxTextureSize);
                    decodeOptions.inSampleSize = 2;
                }

                Bitmap decoded = BitmapFactory.decodeStream(iStream, null, decodeOptions);

                if (iStream != null)
                    iStream.close();

                if (observer != null && observer.isDisposed()) {

                    if (decoded != null && !decoded.isRecycled())
                        decoded.recycle();
                } else {

                    Bitmap bitmap = resizeBitmap(decoded);

                    // Sides are made even, so 2017x1513 is scaled to 2016x1512.
                    if(bitmap.getWidth() % 2 != 0 || bitmap.getHeight() % 2 != 0) {
                        Logger.log("setEditImgFromUri size % 2 is not , resizing");
                        int newWidth = bitmap.getWidth();
                        int newHeight = bitmap.getHeight();
                        newWidth -= newWidth % 2;
                        newHeight -= newHeight % 2;
                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                    }

                    if (observer != null && observer.isDisposed()) {
                        if (decoded != null && !decoded.isRecycled())
                            decoded.recycle();
                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        ResourceReleaser.releaseMemory(null);
                    } else {
                        try {
                            Logger.log("setEditImgFromUri post : " + bitmap.getWidth() + " " + bitmap.getHeight());
                            ExifInterface ei;
                            // EXIF comes from the file path; otherwise from a content stream on
                            // API 24 and later, where ExifInterface accepts streams; otherwise
                            // from the URI's path.
                            if (AppConfig.imagePath != null)
                                ei = new ExifInterface(AppConfig.imagePath);
                            else if (Build.VERSION.SDK_INT >= 24) {
                                InputStream exifStream = getActivity().getContentResolver().openInputStream(AppConfig.mSaveUri);
                                try {
                                    ei = new ExifInterface(exifStream);
                                } finally {
                                    exifStream.close();
                                }
                            } else
                                ei = new ExifInterface(AppConfig.mSaveUri.getPath());

                            if (ei != null) {
                                int rotation = getRotationDegrees(ei);
                                // A non-zero rotation copies the pixels into the native library,
                                // frees the source and rotates: 90 clockwise for 90, half a turn
                                // for 180, and 90 counter-clockwise for 270.
                                if (rotation != 0) {
                                    ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(bitmap);
                                    bitmap.recycle();
                                    bitmap = null;
                                    ResourceReleaser.releaseMemory(null);
                                    switch(rotation) {
                                        case 90:
                                            imageNativeLibrary.rotateBitmapCw90();
                                            break;
                                        case 180:
                                            imageNativeLibrary.rotateBitmap180();
                                            break;
                                        case 270:
                                            imageNativeLibrary.rotateBitmapCcw90();
                                            break;
                                    }

                                    AppConfig.imgBitmap = imageNativeLibrary.getBitmapAndFree();
                                } else
                                    AppConfig.imgBitmap = bitmap;
                            }
                        } catch(IOException e){
                            AppConfig.imgBitmap = bitmap;
                        }

                        reval = true;
                    }
                }
            }
        } catch (Exception e) { //예외상황에 대해서는 로그만 남김
            Logger.log("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
        }
        return reval;
    }

    //이미지 설정
    public boolean setImage(Uri uri) {
        boolean reval = false;
        if (uri == null) { //이미지의 uri 없음
            removeFragment();
        } else {

            if (viewCreated == false) { //view가 그려지지 않았다면 로딩 연기
                preloadUri = uri;
            } else { //직접 로딩 시작
                if (isLargeImage(uri.getPath())) {
                    removeFragment();
                    return false;
                }
                // hasImage stays false while decoding, which blocks pager taps until the picture
                // is in.
                hasImage = false;

                if (imageLoader != null && !imageLoader.isDisposed()) {
                    Logger.log("setImage cancel try : ");
                    imageLoader.dispose();
                }

                imageLoader = new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        Logger.log("quinn setImage onNext " + aBoolean + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                        if (!isDetached()) {
                            if (!aBoolean) {
                                hideImage();
                                if (getActivity() != null)
                                    showToast(getString(R.string.fail_load_external_picture), 700, false);
                                if (saveProgress != null)
                                    saveProgress.setVisibility(View.INVISIBLE);
                            } else {
                                Logger.log("");
                                checkImageSize();
                                // Non-album entries apply the decoded bitmap through
                                // applyImageUri. Album entries hand it to the view if the surface
                                // is ready, then mark the image loaded and check for navigation.
                                if(!fromAlbum)
                                    applyImageUri(AppConfig.mSaveUri);
                                else {
                                    //서피스가 먼저 준비된 경우 이미지를 바로 설정
                                    if (surfaceChanged && !gpuDataSet) {
                                        gpuDataSet = true;
                                        gpuView.setImageBitmap(AppConfig.imgBitmap, handler, new EffectFilter(new FilterRenderer()), DisplayRotation.NORMAL,false, false);
                                    }
                                    if (loadedSize == null && AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
                                        loadedSize = new int[2];
                                        loadedSize[0] = AppConfig.imgBitmap.getWidth();
                                        loadedSize[1] = AppConfig.imgBitmap.getHeight();
                                    }
                                    hasImage = true;
                                    imageLoaded = true;
                                    checkAutoAction(); //시작 화면이 정의되었는지
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        Logger.log("quinn setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                    }
                };

                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                        if (imageLoader != null && imageLoader.isDisposed() == false) {
                            e.onNext(decodeEditImage(imageLoader));
                            e.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoader);
            }
            reval = true;
        }
        return reval;
    }

    /**
     * Treats the decoded picture as already saved at imageUri: hands the bitmap to the view,
     * records its first size, hides the spinner and marks an image as present.
     */
    private void applyImageUri(Uri imageUri) {
        savedUri = imageUri;
        isSaved = true;
        AppConfig.hasEdits = true;
        pendingShare = false;
        applyBitmap(AppConfig.imgBitmap);

        if (loadedSize == null && AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
            loadedSize = new int[2];
            loadedSize[0] = AppConfig.imgBitmap.getWidth();
            loadedSize[1] = AppConfig.imgBitmap.getHeight();
        }

        if (saveProgress != null)
            saveProgress.setVisibility(View.INVISIBLE);

        hasImage = true;

        ResourceReleaser.releaseMemory();
    }

    //동영상 설정
    public void setVideoUri(Uri uri, boolean hasAudio) {
        videoUri = uri;
        hasVideo = hasAudio;


        hasImage = true;
        if (confirmingDelete)
            animateDeleteConfirm(false);

        Logger.log("morgan : " + videoUri + " / " + hasVideo);
    }

    /**
     * With a live bitmap, hands it to the view if the surface is ready and no hand-over has
     * happened; otherwise that is left to the surface message. It then rotates the labels and
     * checks for navigation. A null or recycled bitmap removes the fragment.
     */
    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (surfaceChanged && !gpuDataSet) {

                Logger.log("gpuimage set data imme");
                if (gpuView != null) {
                    gpuDataSet = true;
                    gpuView.setImageBitmap(bitmap, handler, new EffectFilter(new FilterRenderer()), DisplayRotation.NORMAL, false, false);

                    if (!fromAlbum) {
                        ((View) gpuView).setAlpha(1.0f);
                        ((View) gpuView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    }
                }

                if (saveProgress != null)
                    saveProgress.setVisibility(View.GONE);
            }

            rotateViews((int) rotationHint, false);

            if (!inAlbumPager) {
                if (saveProgress != null)
                    saveProgress.setVisibility(View.INVISIBLE);
            }

            checkAutoAction(); //시작 화면이 정의되었는지
        } else {
            removeFragment();
        }
    }

    public boolean isResultReady() {
        return resultReady;
    }

    /**
     * Filter mode lasts while the filter fragment exists and is either visible or has initialised.
     */
    protected boolean isFilterMode() {
        return (filterFragment != null && (filterFragment.isVisible() || filterApplied));
    }

    protected boolean isGuideMode() {
        return (guideFragment != null && (guideFragment.isVisible() || guideShowing));
    }

    /**
     * Fades the message in over 400 ms, keeps it for duration ms and fades it out over 500 ms.
     * Successes get a light pink background and failures a red one, both partly transparent.
     * Errors, such as a call before toastView is bound, are only logged.
     */
    public void showToast(String message, int duration, boolean isSuccess) {
        try{
            toastView.setText(message);
            toastView.bringToFront();
            if (isSuccess)
                toastView.setBackgroundColor(0xCCFFAEB4);
            else
                toastView.setBackgroundColor(0xCCFF2222);

            AnimatorBuilder.with(AnimEffect.FadeIn).duration(400).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AnimatorBuilder.with(AnimEffect.FadeOut).duration(500).delay(duration).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(toastView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(toastView);
        } catch (Exception e) {
            Logger.log("error : " + e.getLocalizedMessage());
        }
    }

    /**
     * From the camera, the three buttons each get a third of the screen width, for example 360 of
     * 1080 before scaling. Otherwise the filter button is hidden and delete and share get half
     * each.
     */
    private void updateButtonLayout() {
        if (isFromCamera)
            DisplayHelper.setWidth((int)sizeHelper.scaleSize(AppConfig.screenSize.x / 3f), new View[]{filterButton, deleteButton, shareButton});
        else {
            int width = (int)sizeHelper.scaleSize(AppConfig.screenSize.x / 2f);
            filterButton.setVisibility(View.GONE);
            DisplayHelper.setWidth(width, new View[]{deleteButton, shareButton});
        }
    }

    /**
     * Slides the cancel button's width from its current value to half the screen (open) or the
     * full screen (closed) over 250 ms, fading the OK button and moving the delete panel with it.
     * Clicks are off during the slide, and confirmingDelete takes isOn when the slide ends or is
     * cancelled.
     */
    private void animateDeleteConfirm(final boolean isOn) {
        if (cancelButton != null) {
            ValueAnimator anim;
            if (isOn)
                anim = ValueAnimator.ofFloat((float) cancelButton.getWidth(), (float) (AppConfig.screenSize.x / 2));
            else
                anim = ValueAnimator.ofFloat((float) cancelButton.getWidth(), (float) AppConfig.screenSize.x);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (cancelButton != null) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                        p.width = (int) value;
                        cancelButton.setLayoutParams(p);
                    }
                    if (okButton != null) {
                        // OK alpha is (W - width) / (W / 2). With W = 1080, a width of 540 gives 1
                        // and 1080 gives 0, so OK fades in as cancel shrinks.
                        float revalI = ((float) AppConfig.screenSize.x - value) / (float) (AppConfig.screenSize.x / 2);
                        okButton.setAlpha(revalI);
                    }

                    if (confirmDeleteLayout != null) {
                        // The panel rises by the same fraction of the height above the navigation
                        // bar. Halfway, at width 810, it rises 0.5 × 1776 = 888 px.
                        float curY = ((float) AppConfig.screenSize.x - value) / (float) (AppConfig.screenSize.x / 2) * (AppConfig.screenHeight - AppConfig.navBarHeight);
                        confirmDeleteLayout.setY(AppConfig.screenSize.y - AppConfig.navBarHeight - curY);
                    }
                }
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (isOn) {
                        confirmingDelete = true;
                    } else {
                        if (confirmDeleteLayout != null) {
                            confirmDeleteLayout.setVisibility(View.GONE);
                        }
                        confirmingDelete = false;
                    }
                    confirmingDelete = isOn;
                    setClickEnabled(true);
                    // Listeners are removed so that a later end or cancel does not run them again.
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isOn) {
                        confirmingDelete = true;
                    } else {
                        if (confirmDeleteLayout != null) {
                            confirmDeleteLayout.setVisibility(View.GONE);
                        }
                        confirmingDelete = false;
                    }
                    confirmingDelete = isOn;
                    setClickEnabled(true);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The OK icon becomes the confirm image and the button is shown only when
                    // opening. The panel becomes visible before it starts moving.
                    if (okButton != null) {
                        if (okIcon != null) {
                            okIcon.setImageResource(R.drawable.album_btn_ok);
                        }
                        if (isOn)
                            okButton.setVisibility(View.VISIBLE);
                        else
                            okButton.setVisibility(View.GONE);
                    }
                    if (confirmDeleteLayout != null && isOn) {
                        confirmDeleteLayout.setVisibility(View.VISIBLE);
                    }
                    setClickEnabled(false);
                }
            });
            anim.setDuration(250);
            anim.start();
        }
    }

    /**
     * Performs the same width slide as animateDeleteConfirm, but with the save icon and without
     * the delete panel or any state change. It is skipped in experience mode or before the buttons
     * exist.
     */
    private void animateSaveButton(final boolean isOn) {
        if (experienceMode || cancelButton == null)
            return;
        ValueAnimator anim;
        if (isOn)
            anim = ValueAnimator.ofFloat((float)cancelButton.getWidth(), (float) (AppConfig.screenSize.x / 2));
        else
            anim = ValueAnimator.ofFloat((float)cancelButton.getWidth(), (float) AppConfig.screenSize.x);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (cancelButton != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                    p.width = (int) value;
                    cancelButton.setLayoutParams(p);
                }
                if (okButton != null) {
                    float revalI = ((float)AppConfig.screenSize.x - value) / (float)(AppConfig.screenSize.x / 2);
                    okButton.setAlpha(revalI);
                }
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setClickEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setClickEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (okButton != null) {
                    if (okIcon != null)
                        okIcon.setImageResource(R.drawable.edit_btn_save);
                    if (isOn)
                        okButton.setVisibility(View.VISIBLE);
                    else
                        okButton.setVisibility(View.GONE);
                }
                setClickEnabled(false);
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    //삭제 확인 버튼 처리
    private void performDelete() {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).deleteSelectedImage();
            ((ActivityAlbum) getActivity()).closeDetail();
        } else {
            if (savedUri == null) {
                Logger.log("Error : Delete failed (mLastSavedUri is null");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (savedUri == null) {
                        Logger.log("Error : Delete failed (mLastSavedUri is null");
                    } else {
                        try {
                            if (new File(savedUri.getPath()).exists()) {
                                String[] args = {savedUri.getPath()};
                                getContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", args);
                                getActivity().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                            } else {
                                getActivity().getContentResolver().delete(savedUri, null, null);
                                getActivity().getContentResolver().notifyChange(savedUri, null);
                            }
                        } catch (Exception e) {
                            Logger.log("Error : Delete failed " + e.getMessage());
                        }
                        if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
                            AppConfig.imgBitmap.recycle();
                            AppConfig.imgBitmap = null;
                        }
                    }
                }
            }).start();
        }
        // Outside album entries, the next back in pager mode removes this fragment.
        if (!fromAlbum) {
            deleteRequested = true;
        }
        ((BaseActivity) getActivity()).isBackBlocked();
    }

    //공유 버튼 처리
    private void shareResult() {
        if (isFromCamera) {
            if (!AppConfig.hasEdits) {
                if (AppConfig.mSaveUri != null) {
                    shareImage(AppConfig.mSaveUri);
                } else {
                    pendingShare = true;
                    startSave();
                }
            } else if (AppConfig.mSaveUri != null) {
                shareImage(AppConfig.mSaveUri);
            } else {
                shareSavedImage();
            }
        } else if (isFromVideo || videoUri != null && videoUri.equals(AppConfig.mSaveUri)) {
            shareVideo();
        } else if (AppConfig.mSaveUri != null) {
            // The album's shown picture, or the one another app handed in.
            shareImage(AppConfig.mSaveUri);
        }
    }

    /**
     * Turns presses, taps and flings on the touch layer into filter previews, filter switching and
     * back.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                return true;
            if (!fromAlbum)
                return super.onDown(e);
            if (!isFilterMode())
                return super.onDown(e);
            return true;
        }

        /**
         * The press event is the down event, so the ACTION_DOWN case matches. The view shows the
         * plain filter until the finger lifts, when the touch listener ends the press.
         */
        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (gpuView != null) {
                        gestureActive = true;
                        gpuView.setShader(new EffectFilter(new FilterRenderer()));
                    }
                    break;
            }
        }

        /**
         * Once past the spinner check, a tap without an active press calls the activity's
         * isBackBlocked and is reported as unhandled.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.log("");
            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                return true;
            if (!gestureActive) {
                if (getActivity() != null)
                    ((BaseActivity)getActivity()).isBackBlocked();
                return false;
            }
            return true;
        }

        /**
         * A fling is horizontal when the x travel exceeds the y travel. With swipeDistance 120,
         * moving from x 500 to x 200 with little y change is a left swipe: in filter mode it
         * selects the next filter, while outside filter mode a pager screen returns false. A
         * downward swipe in filter mode acts as back.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.log("");
            try {
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    if (e1.getX() - e2.getX() > swipeDistance) { //한쪽으로 밀었을 경우
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                            return true;
                        if (isFilterMode() && filterController != null) {
                            filterController.moveToNextFilter(false);
                        } else if (inAlbumPager) {
                            if (!fromAlbum && getActivity() != null) {
                                ((BaseActivity)getActivity()).isBackBlocked();
                            }
                            return false;
                        }
                    } else if (e2.getX() - e1.getX() > swipeDistance) { //다른쪽으로 밀었을 경우
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                            return true;
                        if (isFilterMode() && filterController != null) {
                            filterController.moveToPreviousFilter(false);
                        } else if (inAlbumPager) {
                            if (!fromAlbum && getActivity() != null) {
                                ((BaseActivity)getActivity()).isBackBlocked();
                            }
                            return false;
                        }
                    }
                } else {
                    if (e1.getY() - e2.getY() > swipeDistance) { //위로 밀었을 경우
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                            return true;
                    } else if (e2.getY() - e1.getY() > swipeDistance) { //아래로 밀었을 경우
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE)
                            return false;
                        if (isFilterMode()) {
                            handleBack();
                        } else if (inAlbumPager && getActivity() != null) {
                            if (!fromAlbum && getActivity() != null) {
                                ((BaseActivity)getActivity()).isBackBlocked();
                            }
                            return false;
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
    }

    public void setProgressListener(ProgressCallback progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * For example, 150x800 counts as small. The flag keeps its old value when there is no live
     * bitmap.
     */
    private void checkImageSize() {
        if (AppConfig.imgBitmap != null && !AppConfig.imgBitmap.isRecycled()) {
            if (AppConfig.imgBitmap.getWidth() < 200 || AppConfig.imgBitmap.getHeight() < 200)
                smallImage = true;
            else
                smallImage = false;
        }
    }

    /**
     * Runs navigation actions such as opening filters. The navigation below runs once, after the
     * readiness test passes.
     */
    private void checkAutoAction() {
        if (autoActionDone)
            return;
        // Ready either for a loaded album image with a view and a bitmap, or outside pager mode
        // once the surface has received the bitmap.
        if ((AppConfig.imgBitmap != null && gpuView != null && imageLoaded && hasImage) ||
                (!inAlbumPager && surfaceChanged && gpuDataSet)) {
            autoActionDone = true;
        }
        if (!autoActionDone)
            return;
        if (navFunction != null) { //해당 값이 있을 경우 네비게이션 처리
            // "filter" opens the filter list by passing the filter button to onClickRipple.
            if (navFunction.equalsIgnoreCase("filter")) {
                onClickRipple(filterButton);
            } else if (navFunction.equalsIgnoreCase("filter_experience")) { //체험 모드
                // Experience mode also shows its hint, hides the info and OK buttons and centres
                // the cancel button.
                experienceMode = true;
                if (filterExperienceText != null)
                    filterExperienceText.setVisibility(View.VISIBLE);
                onClickRipple(filterButton);
                if (contentInfoButton != null)
                    contentInfoButton.setVisibility(View.GONE);
                if (okButton != null)
                    okButton.setVisibility(View.GONE);
                if (cancelButton != null) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                    p.addRule(RelativeLayout.CENTER_IN_PARENT);
                    cancelButton.setLayoutParams(p);
                }
            }
        }
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    /**
     * Reports the result of the image load started for the filter button.
     */
    public interface FilterCallback {
        void onLoaded();

        void onFailed();
    }

    /**
     * Started when an album load begins, and ended after saves, apply backs and clearing.
     */
    public interface ProgressCallback {
        void onProgressStart();

        void onProgressEnd();
    }

    /**
     * Told once the screen has been revealed in pager mode.
     */
    public interface DismissCallback {
        void onShown();
    }

    public interface SwipeLockCallback {
        void lockSwipe();

        void unlockSwipe();
    }
}
