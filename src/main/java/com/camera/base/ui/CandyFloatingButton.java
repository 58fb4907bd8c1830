/*
 * A scalable image button that animates its own scale on touch and uses its current mode to decide
 * what a finished tap does. The constructor inflates a layout holding a wrapper and an image view,
 * then builds the press, cancel and spring sets and the hide and show sets. It also centres the
 * scale pivot after the first layout pass. onTouchEvent starts these sets, and their listeners
 * swap between the normal, clicked and previous images, reset touchConsumed and copy baseMode into
 * mode when a cycle ends. setMode and setDefaultScale rebuild the press, cancel and spring sets
 * from the current defaultScale and scaleStep.
 */
package com.camera.base.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.base.R;
import com.camera.base.animation.interpolator.SpringInterpolator;
import com.camera.base.util.log.Logger;
import com.camera.base.fragment.SharedValues;

public class CandyFloatingButton extends FrameLayout {

    /**
     * The interpolators are static, so every instance of the button shares them.
     */
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final SpringInterpolator springInterpolator = new SpringInterpolator();
    private static final AnticipateOvershootInterpolator anticipateInterpolator = new AnticipateOvershootInterpolator(3f);
    private ImageView imageView;
    private RelativeLayout shineWrapper;
    private AnimatorSet showAnimation;
    private AnimatorSet hideAnimation;
    private AnimatorSet springAnimator;
    private AnimatorSet pressAnimator;
    private AnimatorSet confirmAnimator;
    private AnimatorSet cancelAnimator;

    /**
     * Resting scale: press and spring aim at defaultScale + scaleStep, cancel and show return to
     * it, and hide goes to 0.
     */
    private float defaultScale = 1.0f;
    /**
     * Cleared when the cancel animation ends; in CONFIRM mode it chooses the cancel animation over
     * the confirm set.
     */
    private boolean confirmPending;
    private Drawable drawable = null;
    private Drawable normalImage = null;
    private Drawable clickedImage = null;
    /**
     * The previous normal image, kept by setNormalImage and shown while a hide plays that no tap
     * started.
     */
    private Drawable beforeImage = null;
    /**
     * Transparent placeholder that onTouchEvent treats as having no image.
     */
    private ColorDrawable emptyImage = new ColorDrawable(0);
    /**
     * -1 means no resource id; the setters below store -1 when a drawable is passed directly.
     */
    private int normalImageId = -1;
    private int clickedImageId = -1;
    private int beforeImageId = -1;
    private int spareId = -1;
    private boolean highlighted = false;
    private int btnSize = SharedValues.screenWidth;
    /**
     * The mode that mode returns to when a show ends, or when a hide ends without a show.
     */
    private Mode baseMode;
    private Mode mode = Mode.NORMAL;
    /**
     * The mode of the tap that started the last hide, read by hideListener when that hide ends.
     */
    private Mode playMode = Mode.HIDENSHOW;
    private Type type = Type.ETC;
    /**
     * 0.15 by default and 0.25 for CAMERA; with defaultScale 1.0 a press peaks at 1.15, or at 1.25
     * for CAMERA.
     */
    private float scaleStep = 0.15f;

    public CandyFloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Field initializers have already run at this point, so type is ETC and init builds every
        // animator set.
        init();
    }

    public void setBtnSize(int btnSize) {
        this.btnSize = btnSize;
    }

    /**
     * Switches both the current mode and the base mode at once.
     */
    public void setAnimationMode(Mode mode) {
        applyMode(mode, true);
    }

    /**
     * When not immediate, only baseMode changes, and mode takes it over at the end of a show or of
     * a hide that leaves the button hidden; a running cycle keeps its old mode until then.
     */
    public void applyMode(Mode mode, boolean immediate) {
        if (immediate)
            this.baseMode = this.mode = mode;
        else
            this.baseMode = mode;
    }

    public void setMode(Type mode) {
        this.type = mode;
        // Only CAMERA gets the larger step; ETC and any other value get 0.15.
        scaleStep = this.type == Type.CAMERA ? 0.25f : 0.15f;
        buildAnimators();
        // The hide and show sets already exist by now, so this call leaves them unchanged.
        buildHideShowAnimators();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_shine_button_navi, this, true);
        // Width and height are zero until the first layout, so the pivot can only be centred in
        // this one-shot listener.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                centerAndScale();

                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        shineWrapper = (RelativeLayout) view.findViewById(R.id.ly_shine_wrapper);
        imageView = (ImageView) view.findViewById(R.id.iv_main);
        // FIT_XY stretches the drawable to the view bounds, and the zeroed padding and margins let
        // it fill the wrapper.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setPadding(0, 0, 0, 0);
        ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, 0, 0);
        if (normalImage != null) {
            if (getLayoutParams() != null) {
                Logger.e("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
            }
            imageView.setImageDrawable(normalImage);
        }
        if (type != null) {
            if (type == Type.ETC) {
                buildAnimators();
                buildHideShowAnimators();
            }
        }
    }

    private void centerAndScale() {
        // Integer division: a width of 101 puts the pivot at 50.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        setScaleX(defaultScale);
        setScaleY(defaultScale);
    }

    private void buildAnimators() {
        // A zero duration makes the press a jump to the enlarged scale rather than a tween.
        ObjectAnimator pressScaleXAnim = ObjectAnimator.ofFloat(this, SCALE_X, defaultScale, defaultScale + scaleStep);
        pressScaleXAnim.setDuration(0);
        pressScaleXAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator pressScaleYAnim = ObjectAnimator.ofFloat(this, SCALE_Y, defaultScale, defaultScale + scaleStep);
        pressScaleYAnim.setDuration(0);
        pressScaleYAnim.setInterpolator(decelerateInterpolator);

        // With a single value, the animation starts from whatever scale the press or spring left,
        // so the cancel always returns to defaultScale over 150 ms.
        ObjectAnimator cancelXAnim = ObjectAnimator.ofFloat(this, SCALE_X, defaultScale);
        cancelXAnim.setDuration(150);
        cancelXAnim.setInterpolator(decelerateInterpolator);

        ObjectAnimator cancelYAim = ObjectAnimator.ofFloat(this, SCALE_Y, defaultScale);
        cancelYAim.setDuration(150);
        cancelYAim.setInterpolator(decelerateInterpolator);

        // The 800 ms spring runs from defaultScale to the enlarged scale, shaped by
        // SpringInterpolator.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, SCALE_X, defaultScale, defaultScale + scaleStep);
        scaleXAnim.setDuration(800);
        scaleXAnim.setInterpolator(springInterpolator);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, SCALE_Y, defaultScale, defaultScale + scaleStep);
        scaleYAnim.setDuration(800);
        scaleYAnim.setInterpolator(springInterpolator);

        pressAnimator = new AnimatorSet();
        pressAnimator.playTogether(pressScaleYAnim, pressScaleXAnim);
        pressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        springAnimator = new AnimatorSet();
        springAnimator.playTogether(scaleXAnim, scaleYAnim);
        springAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the mode is still SPRING, the button settles at the enlarged scale; otherwise
                // it shrinks back to defaultScale over 200 ms.
                if (getMode() == Mode.SPRING) {
                    animate().scaleX(defaultScale + scaleStep).scaleY(defaultScale + scaleStep).setDuration(200).start();
                } else {
                    animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(200).start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        cancelAnimator = new AnimatorSet();
        cancelAnimator.playTogether(cancelYAim, cancelXAnim);
        cancelAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
                // Starting the cancel puts the normal image back on the image view.
                if (imageView != null && normalImage != null) {
                    imageView.setImageDrawable(normalImage);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In NORMAL mode the click is delivered here, not on release: a release at 0 ms
                // clicks about 150 ms later, and only if the view still reports pressed.
                if (isPressed() && mode == Mode.NORMAL) {
                    performClick();
                    touchConsumed = false;
                }
                if (confirmPending) {
                    confirmPending = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    public void buildHideShowAnimators() {
        // The hide and show sets are built only once. setDefaultScale clears showAnimation, so
        // its target follows a later defaultScale.
        if (hideAnimation == null) {
            // The hide shrinks from the current scale to 0 over 350 ms, so it needs no rebuild
            // when defaultScale changes.
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, SCALE_X, 0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, SCALE_Y, 0f);

            hideAnimation = new AnimatorSet();
            hideAnimation.playTogether(scaleXAnim, scaleYAnim);
            hideAnimation.setInterpolator(decelerateInterpolator);
            hideAnimation.setDuration(350);
            hideAnimation.addListener(hideListener);
        }

        if (showAnimation == null) {
            // The show starts explicitly at 0 and ends at defaultScale, which is why
            // setDefaultScale rebuilds it.
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, SCALE_X, 0f, defaultScale);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, SCALE_Y, 0f, defaultScale);

            showAnimation = new AnimatorSet();
            showAnimation.playTogether(scaleXAnim, scaleYAnim);
            showAnimation.setInterpolator(decelerateInterpolator);
            showAnimation.setDuration(350);
            showAnimation.addListener(showListener);
        }
    }

    /**
     * Set on each animated tap release; cleared when a show ends, when a hide ends hidden, or when
     * the NORMAL click fires from the cancel end.
     */
    private boolean touchConsumed;

    /**
     * Exposed so other code can start a hide or show without a tap; in that case touchConsumed
     * stays false.
     */
    public AnimatorSet getHideAnimation() {
        return hideAnimation;
    }

    public AnimatorSet getShowAnimation() {
        return showAnimation;
    }

    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Only a hide not caused by a tap swaps in the previous image while shrinking; a
            // tap-driven hide keeps the current image.
            if (beforeImage != null && !touchConsumed) {
                imageView.setImageDrawable(beforeImage);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // After a hide ends, the button shows again when the current mode is HIDENSHOW and
            // playMode is not HIDE, or when playMode is HIDENSHOW. playMode is the mode of the tap
            // that started the hide, so a HIDE tap leaves the button hidden. The show only starts
            // when a normal image exists.
            if ((mode == Mode.HIDENSHOW && playMode != Mode.HIDE) || playMode == Mode.HIDENSHOW) {
                //show
                if (showAnimation != null && normalImage != null)
                    showAnimation.start();
            } else {
                //hide
                setVisibility(View.INVISIBLE);
                // Applies any mode set by a deferred applyMode now that the hide cycle is over.
                touchConsumed = false;
                mode = baseMode;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            // The show always makes the view visible and applies the latest normal image, which
            // setNormalImage itself never puts on screen.
            setVisibility(View.VISIBLE);
            if (normalImage != null) {
                imageView.setImageDrawable(normalImage);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.VISIBLE);
            touchConsumed = false;
            // Ends the cycle: a deferred applyMode takes effect here.
            mode = baseMode;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public Drawable getDrawableImage() {
        // Returns what the image view shows now, which can be the clicked or previous image rather
        // than getImage().
        return imageView.getDrawable();
    }

    public void setNormalImage(int image) {
        //history
        if (normalImageId > 0 && normalImage == null) {
            beforeImage = ContextCompat.getDrawable(getContext(), normalImageId);
        } else {
            beforeImage = normalImage;
        }
        beforeImageId = normalImageId;

        normalImageId = image;
        // Ids of 0 or less clear the normal image; the id is stored as given.
        if (image > 0) {
            normalImage = ContextCompat.getDrawable(getContext(), image);
        } else {
            normalImage = null;
        }
        // Logging only: the image view is not changed here.
        if ((imageView != null) && (normalImage != null) && (getLayoutParams() != null))
            Logger.debug("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);

    }

    public void setNormalImage(Drawable drawable) {
        //history
        beforeImage = normalImage;
        // A drawable has no resource id, so both ids fall back to -1.
        beforeImageId = -1;

        normalImage = drawable;
        normalImageId = -1;
        if ((imageView != null) && (normalImage != null) && (getLayoutParams() != null))
            Logger.debug("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
    }

    public void setBeforeImageResourceID(int beforeImageResId) {
        this.beforeImageId = beforeImageResId;
        // Ids of 0 or less clear the previous image.
        if (beforeImageResId > 0) {
            beforeImage = ContextCompat.getDrawable(getContext(), beforeImageResId);
        } else {
            beforeImage = null;
        }
    }

    public Drawable getBeforeImageResource() {
        return beforeImage;
    }

    public int getBeforeImageResourceID() {
        return beforeImageId;
    }

    public void setClickedImage(int image) {
        clickedImageId = image;
        // Ids of 0 or less clear the clicked image used on a NORMAL release.
        if (image > 0) {
            clickedImage = ContextCompat.getDrawable(getContext(), image);
        } else {
            clickedImage = null;
        }
    }

    @Deprecated
    public void setCircleMargin(int margin) {
        if (imageView != null) {
            // Applies the same margin on all four sides of the image view.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.topMargin = margin;
            params.leftMargin = margin;
            params.rightMargin = margin;
            params.bottomMargin = margin;
            imageView.setLayoutParams(params);
        }
    }

    public void setShowDefaultAnimation(boolean show) {
        // Passing false does nothing; animators already built stay in place.
        if (show) {
            buildAnimators();
        }
    }

    public void setCircleWrapperPadding(int padding) {
        if (shineWrapper != null) {
            // Padding goes on the wrapper around the image view, shrinking the image inside the
            // button.
            shineWrapper.setPadding(padding, padding, padding, padding);
        }
    }

    public void setCirclePadding(int padding) {
        if (imageView != null) {
            imageView.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // Touches are handled only while the button is enabled, not fully transparent and has
        // content: a resource id, a normal image other than the empty placeholder, or a
        // background. Otherwise the event is returned unconsumed, so it falls through to views
        // behind.
        if (isEnabled() && getAlpha() != 0 && (getImageId() != -1 || (getImage() != null && getImage() != emptyImage) || getBackground() != null)) {
            // every event is consumed while the button is visible and has content
            consumed = true;

            // Masking drops the pointer index bits, so multi-touch actions compare by their base
            // type.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // touch down code
                case MotionEvent.ACTION_DOWN:
                    // Stops a running shrink-back so it does not pull the scale down during the
                    // new press.
                    if (cancelAnimator != null) {
                        cancelAnimator.cancel();
                    }
                    // SPRING has its own grow animation on release, and NO_ANIMATION keeps the
                    // scale unchanged.
                    if (pressAnimator != null && mode != Mode.NO_ANIMATION && mode != Mode.SPRING)
                        pressAnimator.start();
                    setPressed(true);
                    break;

                // touch move code
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    boolean pressed = true;

                    // Bounds are strict: with a width of 100, x = 100 or x = 0 counts as outside
                    // and clears the pressed state.
                    if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
                        pressed = false;
                    }

                    if (isPressed() != pressed) {
                        setPressed(pressed);
                    }

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is no release: it only plays the cancel animation.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)
                        setPressed(false);
                    // Pressed here means the finger was released inside the bounds.
                    if (isPressed()) {
                        // NO_ANIMATION clicks at once and leaves touchConsumed unchanged.
                        if (mode == Mode.NO_ANIMATION) {
                            performClick();
                        } else {
                            touchConsumed = true;
                            //play click animation
                            switch (mode) {
                                case SHOW:
                                    if (showAnimation != null && !showAnimation.isRunning()) {
                                        showAnimation.start();
                                    }
                                    performClick();
                                    break;
                                case HIDE:
                                case HIDENSHOW:
                                    // Recorded so hideListener knows whether this tap asked for
                                    // hide-only or hide-and-show.
                                    playMode = mode;
                                    // A hide already running is not restarted, but the click still
                                    // fires.
                                    if (hideAnimation != null && !hideAnimation.isRunning()) {
                                        hideAnimation.start();
                                    }
                                    performClick();
                                    break;
                                case SPRING:
                                    if (springAnimator != null && !springAnimator.isRunning()) {
                                        springAnimator.start();
                                    }
                                    performClick();
                                    break;
                                case NORMAL:
                                    // NORMAL does not click here; the click comes from the cancel
                                    // animation's end.
                                    if (clickedImage != null) {
                                        imageView.setImageDrawable(clickedImage);
                                    }
                                    if (pressAnimator != null && pressAnimator.isStarted()) {
                                        pressAnimator.cancel();
                                    }
                                    if (cancelAnimator != null) {
                                        cancelAnimator.start();
                                    }
                                    break;
                                case CONFIRM:
                                    // With a confirm pending, the shrink-back plays; otherwise the
                                    // confirm set runs if one exists. The click fires at once in
                                    // both cases.
                                    if (confirmPending) {
                                        if (cancelAnimator != null) {
                                            cancelAnimator.start();
                                        }
                                    }
                                    else {
                                        if (confirmAnimator != null && !confirmAnimator.isRunning()) {
                                            confirmAnimator.start();
                                        }
                                    }
                                    performClick();
                                    break;
                            }
                        }
                    } else {
                        // A release outside the bounds, or a cancelled gesture, only shrinks the
                        // button back, with no click.
                        if (cancelAnimator != null)
                            cancelAnimator.start();
                    }
                    break;
            }
        }
        // True for every event once the content check passed, so the button keeps the whole
        // gesture.
        return consumed;
    }

    public Drawable getImage() {
        return normalImage;
    }

    public int getImageId() {
        return normalImageId;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public AnimatorSet getCancelAnimator() {
        return cancelAnimator;
    }

    public Mode getMode() {
        return mode;
    }

    public Mode getPlayMode() {
        return playMode;
    }

    public void setDefaultScale(float defaultScale) {
        // The press, cancel and spring sets capture the scale when built, so they are rebuilt with
        // the new value.
        this.defaultScale = defaultScale;
        buildAnimators();
        // Clearing the show set forces a rebuild toward the new defaultScale; the hide set is kept
        // because it always ends at 0.
        showAnimation = null;
        buildHideShowAnimators();
    }


    public float getDefaultScale() {
        return defaultScale;
    }

    /**
     * The release behaviour each value selects is chosen in onTouchEvent; HIDE and HIDENSHOW
     * differ only in what hideListener does when the hide ends.
     */
    public enum Mode {
        NORMAL, HIDE, SHOW, HIDENSHOW, CONFIRM, SPRING, NO_ANIMATION
    }

    /**
     * CAMERA only widens scaleStep; ETC is the value set at construction.
     */
    public enum Type {CAMERA, ETC}
}
