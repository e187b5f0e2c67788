/*
 * Draws an image with a panel in one corner (or none) that shows a repost icon, a user picture and
 * a user name. Measuring fixes the view size, and prepareResources scales every layout constant
 * from a 640-unit reference width to that size. onDraw then paints the scaled background and the
 * current Watermark, whose path, bitmaps and positions processWatermark computes. The setBorder
 * methods move the panel: they slide the old one out, then after the same delay build and slide in
 * the new one. diff is the shared vertical offset, and isAnimatingWatermark marks a slide in
 * progress. The theme methods swap panel colors and icon and fade the frame color.
 */
package com.calsalin.repost.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.calsalin.repost.R;
import com.calsalin.repost.helpers.Utils;
import com.calsalin.repost.objects.Watermark;

/**
 * All scaled sizes are valid only after onMeasure has run prepareResources; until then onDraw
 * paints nothing.
 */
public class RepostView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rectangleFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Latest slide animator, used for both the hide and the show slides; the theme fades use their
     * own local animators.
     */
    private ValueAnimator valueAnimator;

    private Context context;
    /**
     * Copy of backgroundImage scaled to the view width with its aspect ratio kept, rebuilt on each
     * measure.
     */
    private Bitmap scaledBackgroundImage;
    private String userName;
    /**
     * PANEL_HEIGHT scaled to the view, e.g. viewWidth 1280 gives 1280 * 44 / 640 = 88 px; also the
     * distance every slide travels.
     */
    float panelHeight;
    private float cornerRadius;
    private Bitmap backgroundImage;
    private Bitmap userImage;
    /**
     * Last rendered icon bitmap; if a later render throws, this older bitmap (or null) is what
     * gets attached to the panel.
     */
    private Bitmap repostIconBitmap;

    /**
     * Extra downward shift added to every text baseline.
     */
    private float paddingTop;
    /**
     * Gap between the end of the name and the right edge in right-hand panels.
     */
    private float paddingRightEnd;

    private float padding1Px;
    private Watermark watermark;

    /**
     * Pixel height of the letter "a" at the chosen text size, used to center the name's baseline
     * in the panel.
     */
    float textHeight;

    /**
     * Icon for the current theme, resized to imageRepostWidth by imageRepostHeight before each
     * render to a bitmap.
     */
    private SVG repostIconSVG;
    private PictureDrawable repostPictureDrawable;
    /**
     * Drawable resource size scaled as if its pixels were measured on the 640-wide reference.
     */
    int imageRepostWidth;
    int imageRepostHeight;
    int userImageWidth;

    private float padding4px;
    private float padding5px;
    private float padding8px;

    /**
     * Taken straight from the measure spec sizes; every position in the panel is computed from
     * these two.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Vertical offset in pixels applied to the whole panel while it slides: positive moves it
     * down, negative moves it up, 0 means at rest.
     */
    private float diff;

    /**
     * Values held in borderPosition; BORDER_NONE means no panel is shown or rebuilt.
     */
    private final int BORDER_NONE = -1;
    private final int BORDER_BOTTOM_LEFT = 0;
    private final int BORDER_BOTTOM_RIGHT = 1;
    private final int BORDER_TOP_RIGHT = 2;
    private final int BORDER_TOP_LEFT = 3;

    /**
     * Reference width: every size constant below is in units of this width and is multiplied by
     * viewWidth / IMAGE_WIDTH in prepareResources.
     */
    private final float IMAGE_WIDTH = 640f;
    private final float USER_IMAGE_WIDTH = 32.6f;
    private final float TEXT_HEIGHT = 12f;
    private final float PANEL_HEIGHT = 44f;
    private final float RADIUS_VALUE = 5f;
    private final float PADDING_WIDTH = 8.4f;
    private final float PADDING_WIDTH_5PX = 10f;
    private final float PADDING_WIDTH_8PX = 13.2f;
    private final float PADDING_TOP = 2f;
    private final float PADDING_1PX = 1.6f;
    private final float PADDING_RIGHT = 11.6f;

    /**
     * True from the start of a hide or show slide until watermarkShown fires at the end of a show;
     * onDraw reads it so it does not start the first panel twice.
     */
    private boolean isAnimatingWatermark;

    // Ends isAnimatingWatermark once a watermark has been shown
    private final AnimatorListenerAdapter watermarkShown = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimatingWatermark = false;
        }
    };

    private final int THEME_LIGHT = 1;
    private final int THEME_DARK = 2;

    /**
     * Starting value, so the first panel onDraw builds and any rebuild on measure use the bottom
     * left corner unless another was picked.
     */
    private int borderPosition = BORDER_BOTTOM_LEFT;

    /**
     * 0 only until init calls setThemeLight.
     */
    private int currentTheme = 0;

    /**
     * Milliseconds used for each slide, each color fade, and the delay before a new panel is
     * built.
     */
    private int animationShowDuration = 200;

    /**
     * Every constructor ends in init, so paints and the icon are set up before the first measure.
     */
    public RepostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RepostView(Context context) {
        super(context);
        init(context);
    }

    public RepostView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialise all the colors and the typeface used to draw the text
     *
     * @param context the context
     */
    private void init(Context context) {
        // Kept because the theme methods load the SVG icon from resources later.
        this.context = context;

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd-Roman.otf"));
        // No panel exists yet here, so this only sets the light colors and loads the blue icon.
        setThemeLight();

        imagePaint.setAntiAlias(true);
        // Filtering smooths the bitmaps that are drawn after being scaled.
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);

        rectangleFramePaint.setStyle(Paint.Style.FILL);
        rectangleFramePaint.setAntiAlias(true);
    }

    public boolean isAnimatingWatermark() {
        return isAnimatingWatermark;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            // The redraw runs later, so it sees the values prepareResources sets next; an
            // exception there is swallowed and leaves resourcesProcessed unchanged.
            invalidate();
            prepareResources();
        } catch (Exception e) {
        }

    }
    /**
     * Set once the first prepareResources completes and never cleared; onDraw draws nothing while
     * it is false.
     */
    boolean resourcesProcessed;

    private void prepareResources(){
        // Each size is reference value times viewWidth / 640, e.g. at viewWidth 1280 cornerRadius
        // is 1280 * 5 / 640 = 10.
        panelHeight = (viewWidth * PANEL_HEIGHT / IMAGE_WIDTH);
        cornerRadius = (viewWidth * RADIUS_VALUE / IMAGE_WIDTH);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the drawable's dimensions into options without allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_repost_watermark_blue, options);
        // viewWidth times outWidth is an int product before the float division; the result is
        // truncated to whole pixels.
        imageRepostWidth = (int) (viewWidth * options.outWidth / IMAGE_WIDTH);
        imageRepostHeight = (int) (viewWidth * options.outHeight / IMAGE_WIDTH);
        userImageWidth = (int) (viewWidth * USER_IMAGE_WIDTH / IMAGE_WIDTH);

        padding4px = (viewWidth * PADDING_WIDTH / IMAGE_WIDTH);
        padding5px = (viewWidth * PADDING_WIDTH_5PX / IMAGE_WIDTH);
        padding8px = (viewWidth * PADDING_WIDTH_8PX / IMAGE_WIDTH);

        paddingTop = (viewWidth * PADDING_TOP / IMAGE_WIDTH);
        paddingRightEnd = (viewWidth * PADDING_RIGHT / IMAGE_WIDTH);

        padding1Px = (viewWidth * PADDING_1PX / IMAGE_WIDTH);

        // Target letter height, 12 px at viewWidth 640 and 24 px at 1280.
        float maxTextValue = viewWidth * TEXT_HEIGHT / IMAGE_WIDTH;
        float scaledSizeInPixels = 1;
        Rect bounds = new Rect();
        // Text size grows from 1.5 in steps of 0.5 until the height of "a" reaches the target, so
        // the result is the first size whose letter is at least that tall.
        while (bounds.height() < maxTextValue) {
            scaledSizeInPixels += 0.5f;
            textPaint.setTextSize(scaledSizeInPixels);
            textPaint.getTextBounds("a", 0, 1, bounds);
        }
        textHeight = bounds.height();

        // Rebuilds a visible panel at the new scale without a slide, keeping its corner.
        if (watermark != null) {
            switch (borderPosition) {
                case BORDER_BOTTOM_LEFT:
                    setBorderBottomLeft(true);
                    break;
                case BORDER_BOTTOM_RIGHT:
                    setBorderBottomRight(true);
                    break;
                case BORDER_TOP_LEFT:
                    setBorderTopLeft(true);
                    break;
                case BORDER_TOP_RIGHT:
                    setBorderTopRight(true);
                    break;
            }
        }

        if (backgroundImage != null) {
            // A square source becomes viewWidth by viewWidth.
            if (backgroundImage.getWidth() == backgroundImage.getHeight()) {
                scaledBackgroundImage = Bitmap.createScaledBitmap(backgroundImage, viewWidth, viewWidth, true);
            } else {
                // Height keeps the ratio with integer math, e.g. a 1080 by 1350 source at
                // viewWidth 720 gives 1350 * 720 / 1080 = 900.
                scaledBackgroundImage = Bitmap.createScaledBitmap(backgroundImage, viewWidth, (backgroundImage.getHeight() * viewWidth / backgroundImage.getWidth()), true);
            }
        }

        resourcesProcessed = true;

    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (resourcesProcessed) {

                //draw the background
                if (backgroundImage != null) {
                    // Only reached after a measure has produced scaledBackgroundImage from the
                    // current backgroundImage.
                    canvas.drawBitmap(scaledBackgroundImage, 0, 0, imagePaint);
                } else {
                    //draw transparent background if the bg is not loaded.
                    canvas.drawColor(Color.TRANSPARENT);
                }
                if (watermark != null) {
                    //SHIFT THE WATERMARK WHILE IT IS ANIMATING
                    if (diff != 0.0f) {
                        // Save and translate only while sliding; the matching restore below checks
                        // the same condition.
                        canvas.save();
                        canvas.translate(0, diff);
                    }
                    //PATH
                    if (watermark.getPath() != null) {
                        // The frame path is filled with the theme color, then the icon, picture
                        // and name are drawn over it.
                        canvas.drawPath(watermark.getPath(), rectangleFramePaint);
                    }
                    //REPOST ICON
                    if (watermark.getRepostIcon() != null) {
                        canvas.drawBitmap(
                                watermark.getRepostIcon(),
                                watermark.getRepostIconLeft(),
                                watermark.getRepostIconTop(),
                                imagePaint
                        );
                    }
                    //USER IMAGE
                    if (watermark.getUserImage() != null) {
                        canvas.drawBitmap(
                                watermark.getUserImage(),
                                watermark.getUserImageLeft(),
                                watermark.getUserImageTop(),
                                imagePaint
                        );
                    }
                    //USER NAME
                    if (watermark.getText() != null) {
                        // textTop is a baseline, since drawText places text by its baseline.
                        canvas.drawText(
                                watermark.getText(),
                                watermark.getTextLeft(),
                                watermark.getTextTop(),
                                textPaint
                        );
                    }
                    //RESTORE DRAW POSITION
                    if (diff != 0.0f) {
                        canvas.restore();
                    }
                } else {
                    //NO WATERMARK YET BUT A BORDER IS SELECTED: BUILD THE BOTTOM LEFT ONE, ONCE, WHEN THE NAME IS THERE
                    if (borderPosition != BORDER_NONE && userName != null && !isAnimatingWatermark) {
                        // Set before the call so redraws during the post delay do not post another
                        // build; processWatermark then keeps it true until the slide ends.
                        isAnimatingWatermark = true;
                        setBorderBottomLeft(false);
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    public void setCustomBackground(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
        // requestLayout leads to onMeasure, which rebuilds scaledBackgroundImage.
        requestLayout(); // measuring scales it to the view
    }

    /**
     * Only stores the picture; a visible panel keeps its old picture until rebuilt, unlike
     * updateUserImage.
     */
    public void setUserImage(Bitmap userImage) {
        this.userImage = userImage;
    }

    /**
     * With usingImage true only the picture and name are required; otherwise the background must
     * be set too.
     */
    public boolean hasRequiredComponents(boolean usingImage) {
        if (usingImage) {
            return !(userImage == null || userName == null);
        }
        return !(userImage == null || userName == null || backgroundImage == null);
    }

    public void updateUserImage(Bitmap userImage) {
        this.userImage = userImage;
        // Rebuilds the panel at once at its current corner with no slide; with BORDER_NONE this
        // just clears it again.
        processWatermark(true, borderPosition);
    }

    public void setUserName(String userName) {
        // The name sets the panel width when a panel is built, and onDraw waits for a non-null
        // name before building the first one.
        this.userName = userName;
    }

    /**
     * Black frame, white text and the white icon; if a panel is shown, the icon is re-rendered and
     * the frame fades from white to black.
     */
    public void setThemeDark() {
        currentTheme = THEME_DARK;
        rectangleFramePaint.setARGB(255, 0, 0, 0);
        textPaint.setARGB(255, 255, 255, 255);
        try {
            // currentTheme was set just above, so the white icon is loaded here.
            if (currentTheme == THEME_DARK) {
                repostIconSVG = SVG.getFromResource(context, R.raw.repost_white_icon);
            } else {
                repostIconSVG = SVG.getFromResource(context, R.raw.repost_blue_icon);
            }
        } catch (SVGParseException e) {
            e.printStackTrace();
        }

        // Without a panel only the paints and icon change; they are used when the next panel is
        // built.
        if (watermark != null) {
            try {
                repostIconSVG.setDocumentHeight(imageRepostHeight);
                repostIconSVG.setDocumentWidth(imageRepostWidth);
                repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                // Bitmap width comes from the rendered picture, height from the scaled icon
                // height.
                repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                        imageRepostHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvasImage = new Canvas(repostIconBitmap);
                canvasImage.drawPicture(repostPictureDrawable.getPicture());
            } catch (Exception ignored) {

            }
            // If rendering threw, the previous repostIconBitmap, possibly null, is attached.
            watermark.setRepostIcon(repostIconBitmap);
            int colorFrom = Color.argb(255, 255, 255, 255);
            int colorTo = Color.argb(255, 0, 0, 0);
            // Fades white to black over animationShowDuration; the text color has already switched
            // at once.
            final ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            valueAnimator.setDuration(animationShowDuration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Each frame sets the frame paint color and redraws.
                    rectangleFramePaint.setColor((Integer) valueAnimator.getAnimatedValue());
                    invalidate();
                }

            });
            valueAnimator.start();
        }
    }

    /**
     * True when the panel is at rest (diff 0) or there is no panel; false during a slide, e.g.
     * halfway through a bottom slide diff is panelHeight / 2.
     */
    public boolean allowRepost() {
        try {
            return diff == 0.0f || borderPosition == BORDER_NONE;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * White frame, dark gray text and the blue icon, re-rendering the icon and fading the frame if
     * a panel is shown.
     */
    public void setThemeLight() {
        currentTheme = THEME_LIGHT;
        rectangleFramePaint.setARGB(255, 255, 255, 255);
        textPaint.setARGB(255, 40, 40, 40);
        try {
            if (currentTheme == THEME_DARK) {
                repostIconSVG = SVG.getFromResource(context, R.raw.repost_white_icon);
            } else {
                repostIconSVG = SVG.getFromResource(context, R.raw.repost_blue_icon);
            }
        } catch (SVGParseException e) {
            e.printStackTrace();
        }

        if (watermark != null) {
            try {
                repostIconSVG.setDocumentHeight(imageRepostHeight);
                repostIconSVG.setDocumentWidth(imageRepostWidth);
                repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                        imageRepostHeight,
                        Bitmap.Config.ARGB_8888);
                Canvas canvasImage = new Canvas(repostIconBitmap);
                canvasImage.drawPicture(repostPictureDrawable.getPicture());
            } catch (Exception ignored) {

            }
            watermark.setRepostIcon(repostIconBitmap);
            int colorFrom = Color.argb(255, 255, 255, 255);
            int colorTo = Color.argb(255, 0, 0, 0);
            // Arguments are in reverse order to setThemeDark, so the frame fades from black to
            // white.
            final ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
            valueAnimator.setDuration(animationShowDuration);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    rectangleFramePaint.setColor((Integer) valueAnimator.getAnimatedValue());
                    invalidate();
                }
            });
            valueAnimator.start();
        }

    }

    /**
     * With animation, the current panel slides out and the new top right panel is built and slid
     * in after animationShowDuration; without it the panel is rebuilt at once.
     */
    public void setBorderTopRight(final boolean noAnimate) {
        if (watermark != null) {
            if (!noAnimate) {
                animateCurrentWatermarkHide();
            }
        }
        if (!noAnimate) {
            // The hide listener reads borderPosition on each frame, so the old corner must remain
            // until the hide ends; posting the rebuild after the hide duration keeps that order.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    processWatermark(noAnimate, BORDER_TOP_RIGHT);
                }
            }, animationShowDuration);
        } else {
            // Synchronous path, used by prepareResources to rescale a visible panel.
            processWatermark(noAnimate, BORDER_TOP_RIGHT);
            invalidate();
        }
    }

    /**
     * Same sequence as setBorderTopRight for the top left corner.
     */
    public void setBorderTopLeft(final boolean noAnimate) {
        if (watermark != null) {
            if (!noAnimate) {
                animateCurrentWatermarkHide();
            }
        }

        if (!noAnimate) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    processWatermark(
                            noAnimate,
                            BORDER_TOP_LEFT
                    );
                }
            }, animationShowDuration);
        } else {
            processWatermark(noAnimate,
                    BORDER_TOP_LEFT
            );
            invalidate();
        }
    }

    /**
     * Always slides the current panel out, then clears it after the delay.
     */
    public void setBorderNone() {
        if (watermark != null) {
            animateCurrentWatermarkHide();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // BORDER_NONE drops the watermark, and isAnimatingWatermark becomes false because
                // the border is none.
                processWatermark(false, BORDER_NONE);
            }
        }, animationShowDuration);
        invalidate();

    }

    /**
     * Same sequence as setBorderTopRight for the bottom right corner.
     */
    public void setBorderBottomRight(final boolean noAnimate) {
        if (watermark != null) {
            if (!noAnimate) {
                animateCurrentWatermarkHide();
            }
        }
        if (!noAnimate) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    processWatermark(noAnimate, BORDER_BOTTOM_RIGHT);
                }
            }, animationShowDuration);
        } else {
            processWatermark(noAnimate, BORDER_BOTTOM_RIGHT);
            invalidate();
        }
    }

    /**
     * Builds a new Watermark for the given corner: the name bounds fix the panel width, the frame
     * path rounds only the corner facing into the image, and icon, picture and name are centered
     * vertically in the panel. Requires a non-null userName for any corner other than BORDER_NONE,
     * and the sizes from prepareResources.
     */
    private void processWatermark(boolean noAnimate, int border) {
        // Only an animated show sets the flag; watermarkShown clears it when that slide ends.
        isAnimatingWatermark = !noAnimate && border != BORDER_NONE; // until watermarkShown
        Path rectFrame;

        switch (border) {
            case BORDER_NONE:
                borderPosition = BORDER_NONE;
                watermark = null;
                invalidate();
                break;
            case BORDER_BOTTOM_RIGHT:
                borderPosition = BORDER_BOTTOM_RIGHT;
                watermark = new Watermark();

                //NAME
                Rect textRect = new Rect();
                // Measures the exact pixel width of the name; every position below depends on it.
                textPaint.getTextBounds(userName, 0, userName.length(), textRect);
                // Items are laid out from the right edge, e.g. at viewWidth 640 with a 24-wide
                // icon and an 80-wide name: 1.6 + 10 + 24 + 8.4 + 32 + 10 + 80 + 11.6 = 177.6, so
                // the left edge is 462.4.
                watermark.setLeft(viewWidth - (padding1Px + padding5px + imageRepostWidth + padding4px + userImageWidth + padding5px + textRect.width() + paddingRightEnd));
                watermark.setTop(viewHeight - panelHeight);
                watermark.setRight(viewWidth);
                watermark.setBottom(viewHeight);

                //FRAME
                rectFrame = new Path();
                // Right edge down, along the bottom, up the left side, then a quadratic curve
                // rounds the top left corner; filling the path closes it.
                rectFrame.moveTo(watermark.getRight(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getBottom());
                rectFrame.lineTo(watermark.getLeft(), watermark.getBottom());
                rectFrame.lineTo(watermark.getLeft(), watermark.getTop() + cornerRadius);
                rectFrame.quadTo(watermark.getLeft(), watermark.getTop(),
                        watermark.getLeft() + cornerRadius, watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getTop());
                watermark.setPath(rectFrame);

                //REPOST IMAGE
                try {
                    // Same render as in the theme methods, with failures leaving the older bitmap
                    // in place.
                    repostIconSVG.setDocumentHeight(imageRepostHeight);
                    repostIconSVG.setDocumentWidth(imageRepostWidth);
                    repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                    repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                            imageRepostHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvasImage = new Canvas(repostIconBitmap);
                    canvasImage.drawPicture(repostPictureDrawable.getPicture());
                } catch (Exception ignored) {

                }
                watermark.setRepostIcon(repostIconBitmap);
                // Sits padding4px to the left of the picture.
                watermark.setRepostIconLeft(
                        viewWidth -
                                (imageRepostWidth + padding4px + userImageWidth + padding5px + textRect.width() + paddingRightEnd));

                // Subtracting half the panel and half the icon height centers the icon vertically
                // in the panel.
                watermark.setRepostIconTop(
                        viewHeight -
                                (panelHeight / 2) -
                                (imageRepostHeight / 2f)
                );

                //USER IMAGE
                Bitmap roundImage;
                if (userImage != null) {
                    // Scaled to a square of userImageWidth before the rounding helper is applied;
                    // with no picture the position is still computed but nothing is drawn.
                    roundImage = Bitmap.createScaledBitmap(userImage, userImageWidth, userImageWidth, true);
                    roundImage = Utils.getRoundedCornerNoCircleBitmap(roundImage);
                    watermark.setUserImage(roundImage);
                }

                watermark.setUserImageLeft(viewWidth - (userImageWidth + padding5px + textRect.width() + paddingRightEnd));
                watermark.setUserImageTop(viewHeight - (panelHeight / 2) - (userImageWidth / 2f));

                watermark.setText(userName);
                watermark.setTextLeft(viewWidth - (textRect.width() + paddingRightEnd));
                // Baseline is panel middle plus half the letter height plus paddingTop, e.g.
                // viewHeight 800 at viewWidth 640: 756 + 22 + 6 + 2 = 786 for a letter height of
                // 12.
                watermark.setTextTop(viewHeight - panelHeight + (panelHeight / 2) + (textHeight / 2) + paddingTop);

                if (!noAnimate) {
                    // diff goes from panelHeight to 0, so the panel rises into view from below the
                    // bottom edge.
                    valueAnimator = ValueAnimator.ofFloat(0f, panelHeight);
                    valueAnimator.setDuration(animationShowDuration);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            try {
                                diff = panelHeight - (float) animator.getAnimatedValue();
                                invalidate();
                            } catch (Exception ignored) {
                                invalidate();
                            }
                        }

                    });
                    valueAnimator.addListener(watermarkShown);
                    valueAnimator.start();
                } else {
                    invalidate();
                }
                break;
            case BORDER_TOP_RIGHT:
                borderPosition = BORDER_TOP_RIGHT;
                watermark = new Watermark();

                //NAME
                textRect = new Rect();
                textPaint.getTextBounds(userName, 0, userName.length(), textRect);
                watermark.setLeft(viewWidth - (padding1Px + padding5px + imageRepostWidth + padding4px + userImageWidth + padding5px + textRect.width() + paddingRightEnd));
                // Top panels span 0 to panelHeight, so vertical centers are panelHeight / 2 with
                // no viewHeight term.
                watermark.setTop(0);
                watermark.setRight(viewWidth);
                watermark.setBottom(panelHeight);

                //FRAME
                rectFrame = new Path();
                // Along the top, down the right side, along the bottom, then a curve rounds the
                // bottom left corner.
                rectFrame.moveTo(watermark.getLeft(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getBottom());
                rectFrame.lineTo(watermark.getLeft() + cornerRadius, watermark.getBottom());
                rectFrame.quadTo(
                        watermark.getLeft(), watermark.getBottom(),
                        watermark.getLeft(), watermark.getBottom() - cornerRadius);
                rectFrame.lineTo(watermark.getLeft(), watermark.getTop());
                watermark.setPath(rectFrame);

                //REPOST IMAGE
                try {
                    repostIconSVG.setDocumentHeight(imageRepostHeight);
                    repostIconSVG.setDocumentWidth(imageRepostWidth);
                    repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                    repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                            imageRepostHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvasImage = new Canvas(repostIconBitmap);
                    canvasImage.drawPicture(repostPictureDrawable.getPicture());
                } catch (Exception ignored) {

                }
                watermark.setRepostIcon(repostIconBitmap);
                watermark.setRepostIconLeft(
                        viewWidth -
                                (imageRepostWidth + padding4px + userImageWidth + padding5px + textRect.width() + paddingRightEnd));
                watermark.setRepostIconTop(
                        (panelHeight / 2) -
                                (imageRepostHeight / 2f)
                );

                //USER IMAGE
                if (userImage != null) {
                    roundImage = Bitmap.createScaledBitmap(userImage, userImageWidth, userImageWidth, true);
                    roundImage = Utils.getRoundedCornerNoCircleBitmap(roundImage);
                    watermark.setUserImage(roundImage);
                }

                watermark.setUserImageLeft(viewWidth - (userImageWidth + padding5px + textRect.width() + paddingRightEnd));
                watermark.setUserImageTop((panelHeight / 2) - (userImageWidth / 2f));

                watermark.setText(userName);
                watermark.setTextLeft(viewWidth - (textRect.width() + paddingRightEnd));
                watermark.setTextTop((panelHeight) / 2 + (textHeight / 2) + paddingTop);
                if (!noAnimate) {
                    valueAnimator = ValueAnimator.ofFloat(0f, panelHeight);
                    valueAnimator.setDuration(animationShowDuration);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            try {
                                // diff goes from -panelHeight to 0, so the panel drops into view
                                // from above the top edge.
                                diff = -panelHeight + (float) animator.getAnimatedValue();
                                invalidate();
                            } catch (Exception ignored) {
                                invalidate();
                            }
                        }

                    });
                    valueAnimator.addListener(watermarkShown);
                    valueAnimator.start();
                } else {
                    invalidate();
                }
                break;
            case BORDER_TOP_LEFT:

                borderPosition = BORDER_TOP_LEFT;
                watermark = new Watermark();

                //NAME
                textRect = new Rect();
                textPaint.getTextBounds(userName, 0, userName.length(), textRect);
                watermark.setLeft(0);
                watermark.setTop(0);
                // Width is the sum of the left-to-right items; with the same example numbers 8.4 +
                // 24 + 8.4 + 32 + 10 + 80 + 13.2 + 1.6 = 177.6.
                watermark.setRight(
                        padding4px +

                                imageRepostWidth +
                                padding4px +
                                userImageWidth +
                                padding5px +
                                textRect.width() +
                                padding8px +
                                padding1Px
                );
                watermark.setBottom(panelHeight);

                //FRAME
                rectFrame = new Path();
                // Along the top, down the right side, a curve rounds the bottom right corner, then
                // back along the bottom.
                rectFrame.moveTo(watermark.getLeft(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight(), watermark.getBottom() - cornerRadius);
                rectFrame.quadTo(
                        watermark.getRight(),
                        watermark.getBottom(),
                        watermark.getRight() - cornerRadius,
                        watermark.getBottom()
                );
                rectFrame.lineTo(watermark.getLeft(), watermark.getBottom());
                watermark.setPath(rectFrame);

                //REPOST IMAGE
                try {
                    repostIconSVG.setDocumentHeight(imageRepostHeight);
                    repostIconSVG.setDocumentWidth(imageRepostWidth);
                    repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                    repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                            imageRepostHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvasImage = new Canvas(repostIconBitmap);
                    canvasImage.drawPicture(repostPictureDrawable.getPicture());
                } catch (Exception ignored) {

                }
                watermark.setRepostIcon(repostIconBitmap);
                // Left panels lay out from x = 0: icon, then picture, then name, each offset by
                // the widths before it.
                watermark.setRepostIconLeft(padding4px);
                watermark.setRepostIconTop(
                        (panelHeight / 2) -
                                (imageRepostHeight / 2f)
                );

                //USER IMAGE
                if (userImage != null) {
                    roundImage = Bitmap.createScaledBitmap(userImage, userImageWidth, userImageWidth, true);
                    roundImage = Utils.getRoundedCornerNoCircleBitmap(roundImage);
                    watermark.setUserImage(roundImage);
                }

                watermark.setUserImageLeft(
                        padding4px +
                                imageRepostWidth +
                                padding4px
                );
                watermark.setUserImageTop(
                        (panelHeight / 2) -
                                (userImageWidth / 2f)
                );

                watermark.setText(userName);
                watermark.setTextLeft(
                        padding4px +
                                imageRepostWidth +
                                padding4px +
                                userImageWidth +
                                padding5px
                );

                watermark.setTextTop(
                        (panelHeight / 2) +
                                (textHeight / 2) +
                                paddingTop
                );
                if (!noAnimate) {
                    valueAnimator = ValueAnimator.ofFloat(0f, panelHeight);
                    valueAnimator.setDuration(animationShowDuration);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            try {
                                diff = -panelHeight + (float) animator.getAnimatedValue();
                                invalidate();
                            } catch (Exception ignored) {
                                invalidate();
                            }
                        }

                    });
                    valueAnimator.addListener(watermarkShown);
                    valueAnimator.start();
                } else {
                    invalidate();
                }
                break;
            case BORDER_BOTTOM_LEFT:
                borderPosition = BORDER_BOTTOM_LEFT;
                watermark = new Watermark();

                //NAME
                textRect = new Rect();
                textPaint.getTextBounds(userName, 0, userName.length(), textRect);
                watermark.setLeft(0);
                watermark.setTop(viewHeight - panelHeight);
                watermark.setRight(
                        padding4px +
                                imageRepostWidth +
                                padding4px +
                                userImageWidth +
                                padding5px +
                                textRect.width() +
                                padding8px +
                                padding1Px
                );
                watermark.setBottom(viewHeight);

                //FRAME
                rectFrame = new Path();
                // Along the top, a curve rounds the top right corner, down the right side and back
                // along the bottom.
                rectFrame.moveTo(watermark.getLeft(), watermark.getTop());
                rectFrame.lineTo(watermark.getRight() - cornerRadius, watermark.getTop());
                rectFrame.quadTo(
                        watermark.getRight(),
                        watermark.getTop(),
                        watermark.getRight(),
                        watermark.getTop() + cornerRadius
                );
                rectFrame.lineTo(watermark.getRight(), watermark.getBottom());
                // viewHeight equals the bottom set above.
                rectFrame.lineTo(watermark.getLeft(), viewHeight);
                watermark.setPath(rectFrame);

                //REPOST IMAGE
                try {
                    repostIconSVG.setDocumentHeight(imageRepostHeight);
                    repostIconSVG.setDocumentWidth(imageRepostWidth);
                    repostPictureDrawable = new PictureDrawable(repostIconSVG.renderToPicture());

                    repostIconBitmap = Bitmap.createBitmap(repostPictureDrawable.getIntrinsicWidth(),
                            imageRepostHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvasImage = new Canvas(repostIconBitmap);
                    canvasImage.drawPicture(repostPictureDrawable.getPicture());
                } catch (Exception ignored) {

                }
                watermark.setRepostIcon(repostIconBitmap);
                watermark.setRepostIconLeft(padding4px);
                watermark.setRepostIconTop(
                        viewHeight -
                                (panelHeight / 2) -
                                (imageRepostHeight / 2f)
                );

                //USER IMAGE
                if (userImage != null) {
                    roundImage = Bitmap.createScaledBitmap(userImage, userImageWidth, userImageWidth, true);
                    roundImage = Utils.getRoundedCornerNoCircleBitmap(roundImage);
                    watermark.setUserImage(roundImage);
                }

                watermark.setUserImageLeft(
                        padding4px +
                                imageRepostWidth +
                                padding4px
                );
                watermark.setUserImageTop(
                        viewHeight -
                                (panelHeight / 2) -
                                (userImageWidth / 2f)
                );

                watermark.setText(userName);
                watermark.setTextLeft(
                        padding4px +
                                imageRepostWidth +
                                padding4px +
                                userImageWidth +
                                padding5px
                );
                watermark.setTextTop(
                        viewHeight -
                                panelHeight +
                                (panelHeight / 2) +
                                (textHeight / 2) +
                                paddingTop
                );
                if (!noAnimate) {
                    valueAnimator = ValueAnimator.ofFloat(0f, panelHeight);
                    valueAnimator.setDuration(animationShowDuration);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            try {
                                // Same upward slide as the bottom right panel.
                                diff = panelHeight - (float) animator.getAnimatedValue();
                                invalidate();
                            } catch (Exception ignored) {
                                invalidate();
                            }
                        }
                    });
                    valueAnimator.addListener(watermarkShown);
                    valueAnimator.start();
                } else {
                    invalidate();
                }
                break;
        }
    }

    /**
     * Slides the current panel off its edge by moving diff from 0 to panelHeight: downward for
     * bottom corners and upward for top corners, so the panel leaves the way it came in.
     */
    private void animateCurrentWatermarkHide() {
        isAnimatingWatermark = true;
        valueAnimator = ValueAnimator.ofFloat(0f, panelHeight);
        valueAnimator.setDuration(animationShowDuration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                try {
                    // Reads borderPosition on each frame, so the corner in force while this runs
                    // decides the direction.
                    if (borderPosition == BORDER_TOP_LEFT || borderPosition == BORDER_TOP_RIGHT) {
                        diff = -(float) animator.getAnimatedValue();
                    } else {
                        diff = (float) animator.getAnimatedValue();
                    }
                    invalidate();
                } catch (Exception ignored) {
                    invalidate();
                }
            }

        });
        // No watermarkShown listener here, so the flag stays true until the posted rebuild sets it
        // again.
        valueAnimator.start();

    }

    /**
     * Same sequence as setBorderTopRight for the bottom left corner; onDraw also uses it to show
     * the first panel.
     */
    public void setBorderBottomLeft(final boolean noAnimation) {
        if (watermark != null) {
            if (!noAnimation) {
                animateCurrentWatermarkHide();
            }
        }
        if (!noAnimation) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    processWatermark(noAnimation, BORDER_BOTTOM_LEFT);
                }
            }, animationShowDuration);
        } else {
            processWatermark(noAnimation, BORDER_BOTTOM_LEFT);
            invalidate();
        }
    }

    /**
     * Recycles and drops the source picture and background; onDraw then paints a transparent
     * background because backgroundImage is null.
     */
    public void clearBitmaps() {
        try {
            if (userImage != null) {
                // Nulled after recycling so later checks treat the bitmap as absent.
                userImage.recycle();
                userImage = null;
            }
            if (backgroundImage != null) {
                backgroundImage.recycle();
                backgroundImage = null;
            }
        } catch (Exception ignored) {

        }
    }
}
