/*
 * Static helpers that resize, style, animate and read Android views, build state-dependent
 * drawables and colour lists, load images, and manage the clipboard and soft keyboard. The class
 * holds no state, and each method acts only on the view, resources or context passed in. Most
 * methods cast the given View to the widget type they need, so the caller must pass the matching
 * widget or get a ClassCastException. Colour and drawable arguments are resource ids, resolved
 * through Resources at call time.
 */
package it.drabevan.android.midalib.graphics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.helpers.HardwareHelper;

public class ViewHelper {

    /**
     * Sets the height while keeping any existing layout params, so the width and subclass fields
     * such as margins survive. Only a view with no params yet gets new plain params, with width
     * MATCH_PARENT.
     */
    public static void setViewHeight(View mV, int pH){
        ViewGroup.LayoutParams layout = mV.getLayoutParams();
        if (layout == null)
            layout = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    pH);
        else
            layout.height = pH;

        mV.setLayoutParams(layout);
    }

    /**
     * Height is width divided by ratio, so ratio means width over height. The base is the display
     * width from HardwareHelper unless the params carry a positive explicit width. MATCH_PARENT
     * and WRAP_CONTENT are negative, so they fall back to the display width. Example: width 1080
     * with ratio 1.5 gives height 720.
     */
    public static void setViewHeightByRatio(View imageView, double ratio) {
        final Context mC = imageView.getContext();
        int height = (int) ((double) HardwareHelper.getDisplayWidth(mC) / ratio);
        ViewGroup.LayoutParams layout = imageView.getLayoutParams();
        if (layout != null){
            if (layout.width > 0) {
                height = (int)((double)layout.width / ratio);
            }
        }
        setViewHeight(imageView, height);
    }


    /**
     * Mirror of setViewHeight: it keeps existing params and changes only the width. A view without
     * params gets plain params whose height is MATCH_PARENT.
     */
    public static void setViewWidth(View mV, int pW){
        ViewGroup.LayoutParams layout = mV.getLayoutParams();
        if (layout == null)
            layout = new ViewGroup.LayoutParams(
                    pW,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        else
            layout.width = pW;

        mV.setLayoutParams(layout);
    }

    /**
     * Width is height times ratio, so ratio again means width over height, matching
     * setViewHeightByRatio. The base is the display height unless the params hold a positive
     * explicit height. Example: height 600 with ratio 1.5 gives width 900, and fractions are
     * truncated by the int cast.
     */
    public static void setViewWidthByRatio(View imageView, double ratio){
        final Context mC = imageView.getContext();
        int width = (int) ((double) HardwareHelper.getDisplayHeight(mC) * ratio);
        ViewGroup.LayoutParams layout = imageView.getLayoutParams();
        if (layout != null){
            if (layout.height > 0) {
                width = (int)((double)layout.height * ratio);
            }
        }
        setViewWidth(imageView, width);
    }


    /**
     * The button is shown only while the text needs more lines than the view's line limit, checked
     * on each text change. Text set before this call is not checked, so call it before setting the
     * text. A click expands the text and hides the button until a later text change shows it
     * again.
     */
    public static void setExpandAction(final View btExpand, final ExpandableTextView textV) {
        textV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btExpand.setVisibility(textV.getLineCount() > textV.getMaxLines() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btExpand.setOnClickListener(v -> {
            textV.expand();
            btExpand.setVisibility(View.GONE);
        });
    }

    /**
     * Builds a two-state drawable: the original while selected, and a copy transformed by
     * DrawableHelper otherwise. The selected entry goes first because StateListDrawable picks the
     * first matching entry, and the empty state set matches every state. A null drawable returns
     * null. A transform the switch does not handle leaves only the selected entry.
     */
    public static StateListDrawable makeFilterSelector(Resources mR, Drawable drawable, DrawableHelper.DrawableTransforms transform) {
        StateListDrawable stateListDrawable;
        if (drawable != null) {
            stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawable);
            switch (transform) {
                case GrayScale:
                    stateListDrawable.addState(new int[]{}, DrawableHelper.drawableMutateGreyscale(mR, drawable));
                    break;
                case Alpha50:
                    stateListDrawable.addState(new int[]{}, DrawableHelper.drawableMutateAlpha(mR, drawable, 0.5f));
                    break;
                case TintGrey:
                    stateListDrawable.addState(new int[]{}, DrawableHelper.drawableMutateTint(mR, drawable, R.color.grigiotint));
                    break;
            }
            return stateListDrawable;
        }
        return null;
    }

    /**
     * Gives colorSelector when the view is selected and colorDefault in every other state. The
     * order matters for the same first-match reason as makeFilterSelector, since the empty set
     * matches all states.
     */
    public static ColorStateList makeFilterTextSelector(Resources mR, int colorSelector, int colorDefault) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{} // default state
        };
        int[] colors = new int[]{
                mR.getColor(colorSelector),
                mR.getColor(colorDefault)
        };
        return new ColorStateList(states, colors);
    }

    public static boolean isDrawableResource(String imageSrc) {
        return imageSrc.startsWith("drawable://");
    }

    public static BitmapDrawable getDrawableFromURL(Resources mR, String img) {
        BitmapDrawable iDraw;
        if (img != null && !img.isEmpty()) {
            if (isDrawableResource(img)) {
                int imageRes = Integer.parseInt(img.replace("drawable://", ""));
                iDraw = (BitmapDrawable) mR.getDrawable(imageRes);
            } else {
                Bitmap iDrawableMarker = ImageLoader.getInstance().loadImageSync(img, new ImageSize(mR.getDimensionPixelSize(R.dimen.marker_size), mR.getDimensionPixelSize(R.dimen.marker_size)));
                iDraw = new BitmapDrawable(mR, iDrawableMarker);
            }
            return iDraw;
        }
        return null;
    }

    public static void simpleAnimate(View mV, int anim, boolean visible){
        simpleAnimate(mV, anim, visible, null);
    }

    /**
     * Visibility is set right after the animation starts, not when it ends. The after callback, if
     * given, runs when the animation ends.
     */
    public static void simpleAnimate(final View mV, final int anim, boolean visible, Runnable after){
        simpleAnimate(mV, anim, after);
        mV.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void simpleAnimate(final View mV, final int anim){
        simpleAnimate(mV, anim, null);
    }

    /**
     * Loads the animation resource and starts it on the view. A listener is attached only when
     * after is non-null, and it runs after from onAnimationEnd. An id that names no animation
     * resource makes loadAnimation throw.
     */
    public static void simpleAnimate(final View mV, final int anim, Runnable after){
        Animation animFadeIn = AnimationUtils.loadAnimation(mV.getContext(), anim);
        if (after != null) {
            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    after.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        mV.startAnimation(animFadeIn);
    }

    /**
     * Hands the URL to the shared Universal Image Loader, which fills the view asynchronously, so
     * the loader singleton must be initialised first. The animation runs only when loading
     * completes. Failure or cancellation leaves the view unanimated.
     */
    public static void imageLoadAndAnimate(final ImageView view, String url, final int anim){
        ImageLoadingListener loadListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Uses the listener's own view parameter, which shadows the method's view
                // argument.
                simpleAnimate(view, anim);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
        ImageLoader.getInstance().displayImage(url, view, loadListener);
    }


    /**
     * Decodes on the calling thread and animates at once. Null bytes do nothing. Undecodable bytes
     * give a null bitmap, which leaves the view with no visible image before the animation runs.
     */
    public static void imageLoadAndAnimate(final ImageView view, byte[] bytes, final int anim){
        if (bytes != null) {
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            view.setImageBitmap(b);
            simpleAnimate(view, anim);
        }
    }

    public static void setTextFont(View mV, Typeface font) {
        TextView tV = (TextView) mV;
        tV.setTypeface(font);
    }

    /**
     * color is a resource id resolved through the view's resources, not a raw colour value.
     */
    public static void setTextColor(View mV, int color) {
        TextView tV = (TextView) mV;
        tV.setTextColor(mV.getResources().getColor(color));
    }

    public static void setTextGravity(View mV, int gravity){
        TextView tV = (TextView)mV;
        tV.setGravity(gravity);
    }

    public static void setTextUnderlined(View mV) {
        // set Text Underlined
        TextView tV = (TextView) mV;
        // Copies the current text into a spannable so the underline can cover it from 0 to its
        // full length. Text set afterwards is not underlined.
        SpannableString content = new SpannableString(tV.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tV.setText(content);
    }

    /**
     * drawable is a resource id. The divider only appears when the layout's showDividers mode is
     * set.
     */
    public static void setDividerDrawable(View mV, int drawable) {
        LinearLayout lL = (LinearLayout) mV;
        lL.setDividerDrawable(lL.getResources().getDrawable(drawable));
    }

    /**
     * Returns null instead of throwing when the view is not an EditText, so callers must handle
     * null.
     */
    public static String getEditableText(View mV){
        if (mV instanceof EditText) {
            EditText eT = (EditText)mV;
            return eT.getText().toString();
        }
        return null;
    }

    /**
     * The float rating is truncated toward zero, so half stars are dropped: 3.5 becomes 3.
     */
    public static short getRating(View mV){
        RatingBar rB = (RatingBar)mV;
        return (short)rB.getRating();
    }

    /**
     * SRC_IN keeps the image's alpha and replaces the colour of each visible pixel with the
     * resolved tint.
     */
    public static void setImageTintColor(View mV, int resColor){
        ImageView imageView = (ImageView)mV;
        imageView.setColorFilter(mV.getResources().getColor(resColor), PorterDuff.Mode.SRC_IN);
    }

    public static void setProgressIndeterminateColor(View mV, int resColor){
        // -1 means no colour, and it makes the call a no-op, as does a null view.
        if (mV != null && resColor != -1) {
            ProgressBar pB = (ProgressBar) mV;
            pB.getIndeterminateDrawable().setColorFilter(mV.getResources().getColor(resColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mutates the background before filtering so the tint does not reach other views sharing the
     * drawable's constant state. A view without a background throws NullPointerException.
     */
    public static void setEditTextColor(View mV, int resColor){
        Drawable drawable = mV.getBackground();
        drawable = drawable.mutate();
        drawable.setColorFilter(mV.getResources().getColor(resColor), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses the standard rating-bar layer order of background, secondary progress, then progress.
     * The first two layers take the empty colour and the third takes the full colour. The progress
     * drawable must be a layer list with at least three layers.
     */
    public static void setRatingBarColor(View mV, int resColorFull, int resColorEmpty){
        LayerDrawable stars = (LayerDrawable) ((RatingBar)mV).getProgressDrawable();
        stars.getDrawable(0).setColorFilter(mV.getResources().getColor(resColorEmpty), PorterDuff.Mode.SRC_IN);
        stars.getDrawable(1).setColorFilter(mV.getResources().getColor(resColorEmpty), PorterDuff.Mode.SRC_IN);
        stars.getDrawable(2).setColorFilter(mV.getResources().getColor(resColorFull), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Replaces the star drawable from a resource id. A later setRatingBarColor needs it to be a
     * layer list with three layers.
     */
    public static void setRatingBarDrawable(View mV, int drawable){
        RatingBar rB = (RatingBar)(mV);
        rB.setProgressDrawable(mV.getResources().getDrawable(drawable));
    }

    /**
     * MULTIPLY scales each channel of the thumb and track by the colour, darkening them toward it
     * rather than replacing them. Both parts get the same colour in every state.
     */
    public static void setSwitchColor(View mV, int colorRes){
        Switch switch_= ((Switch)mV);
        switch_.getThumbDrawable().setColorFilter(mV.getResources().getColor(colorRes), PorterDuff.Mode.MULTIPLY);
        switch_.getTrackDrawable().setColorFilter(mV.getResources().getColor(colorRes), PorterDuff.Mode.MULTIPLY);
    }

    public static void setSwitchColor(View mV, int checkedColor, int uncheckedColor){
        // A state set with a negated attribute matches only when that state is absent, so each
        // switch state maps to exactly one entry. Thumb and track use the same colours.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] {  android.R.attr.state_checked}  // checked
        };
        int[] thumbColors = new int[] {
                mV.getResources().getColor(uncheckedColor), // unchecked
                mV.getResources().getColor(checkedColor)  // checked
        };
        int[] trackColors = new int[] {
                mV.getResources().getColor(uncheckedColor), // unchecked
                mV.getResources().getColor(checkedColor)  // checked
        };
        Switch switch_= ((Switch)mV);

        {
            Drawable wrappedDrawable = DrawableCompat.wrap(switch_.getThumbDrawable());
            DrawableCompat.setTintList(wrappedDrawable, new ColorStateList(states, thumbColors));
        }
        {
            Drawable wrappedDrawable = DrawableCompat.wrap(switch_.getTrackDrawable());
            DrawableCompat.setTintList(wrappedDrawable, new ColorStateList(states, trackColors));
        }
    }

    /**
     * The argument order is unchecked then checked, the reverse of setSwitchColor. The view must
     * be an AppCompatCheckBox.
     */
    public static void setCheckColor(View mV, int uncheckedColor, int checkedColor){
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] {  android.R.attr.state_checked}  // checked
        };
        int[] checkColors = new int[] {
                mV.getResources().getColor(uncheckedColor), // unchecked
                mV.getResources().getColor(checkedColor)  // checked
        };
        ColorStateList checkList = new ColorStateList(states, checkColors);
        CompoundButtonCompat.setButtonTintList((AppCompatCheckBox)mV, checkList);
    }

    public static void setSeekbarColor(View seekBar, int progressResColor, int thumbResColor) {
        SeekBar sB = (SeekBar) seekBar;
        // The progress drawable is multiplied by its colour. SRC_ATOP paints the thumb colour only
        // over the thumb's opaque pixels, which keeps its shape.
        sB.getProgressDrawable().setColorFilter(seekBar.getResources().getColor(progressResColor), PorterDuff.Mode.MULTIPLY);
        sB.getThumb().setColorFilter(seekBar.getResources().getColor(thumbResColor), PorterDuff.Mode.SRC_ATOP);
    }

    public static void copyToClipboard(Context context, String label, String content){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // label is the user-visible description of the clip. The new clip replaces whatever the
        // primary clip held.
        ClipData clip = ClipData.newPlainText(label, content);
        clipboard.setPrimaryClip(clip);
    }

    public static void focusAndDisplayKeyboard(final View mV){
        // The keyboard is requested only if the view actually takes focus. SHOW_IMPLICIT is a soft
        // request the system may ignore.
        if (mV.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) mV.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput (mV, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void forceCloseKeyboard(View view){
        // A null view is ignored. Otherwise the keyboard is hidden for the window identified by
        // the view's window token.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
