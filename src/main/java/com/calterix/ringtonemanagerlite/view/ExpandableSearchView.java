/*
 * A collapsible search bar that wires its child views in onFinishInflate and reports query text,
 * submissions and open or close events to one QueryListener. expand and collapse set the expanded
 * flag first, then animateOpenClose picks a circular reveal on API 21 and later or a scale
 * animation otherwise. Both animations read expanded when they end, to either show the keyboard or
 * hide the view. The voice button doubles as a clear button; voiceActive records which role it
 * has, and the text watcher and click handler keep the flag and icon in step. editText and
 * voiceButton stay null until onFinishInflate has run.
 */
package com.calterix.ringtonemanagerlite.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import app.ui.BaseActivity;
import app.util.DeviceUtils;

import com.calterix.ringtonemanagerlite.R;

public class ExpandableSearchView extends FrameLayout implements View.OnClickListener {

    /**
     * Every call site null-checks this listener, so a bar with no listener still opens, closes and
     * edits without callbacks.
     */
    public QueryListener queryListener;
    public AppCompatImageView voiceButton;
    public AppCompatEditText editText;
    /**
     * True means the button shows the clear icon and a click empties the field; false means it
     * shows the mic and a click starts speech recognition.
     */
    public boolean voiceActive = false;
    /**
     * Set before an animation starts and read again in its end callback, so the callback follows
     * the most recently requested state.
     */
    public boolean expanded = false;
    /**
     * Only the search action is consumed; it hides the keyboard and submits the current text. Any
     * other action returns false so the default handling still runs.
     */
    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                editText.clearFocus();
                hideKeyboard();
                submitQuery(v.getEditableText().toString());
                return true;
            }
            return false;
        }
    };

    public ExpandableSearchView (Context context) {
        super (context);
    }

    public ExpandableSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public final void animateCircularReveal() {
        int radius = Math.max(getWidth(), getHeight()),
        x = getWidth(), y = getTop();
        Animator animator;
        if (expanded)
            animator = ViewAnimationUtils.createCircularReveal(this, getWidth(), y, 0, radius);
        else animator = ViewAnimationUtils.createCircularReveal(this, x, y, radius, 0);
        // The view must be visible during the animation, or a collapse would shrink invisibly.
        setVisibility(View.VISIBLE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (expanded) {
                    setVisibility(View.VISIBLE);
                    showKeyboard();
                }
                else setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Same 300 ms duration as the scale fallback.
        animator.setDuration(300);
        animator.start();
    }

    public final void submitQuery(String query) {
        if (queryListener != null) {
            queryListener.onQuerySubmitted(query);
        }
    }

    /**
     * The flag is cleared before animating, so the end callback hides the view. Emptying the text
     * also runs textWatcher, which resets voiceActive. onSearchClosed fires at once, not when the
     * animation ends.
     */
    public void collapse() {
        this.expanded = false;
        hideKeyboard();
        editText.setText("");
        voiceButton.setImageResource(R.drawable.ic_mic_voice);
        animateOpenClose();
        if (queryListener != null) {
            queryListener.onSearchClosed();
        }
    }

    /**
     * Null leaves the field untouched. setText also runs textWatcher, which reports any text of
     * two or more characters; this method then reports texts longer than one character again,
     * while a single character reports nothing here.
     */
    public void setQueryText(String text) {
        if (text != null) {
            this.editText.setText(text);
            String query = text.length() > 1 ? text : null;
            if (query != null && queryListener != null) {
                queryListener.onQueryChanged(query);
            }
        }
    }

    public final void animateScale() {
        Animation animation;
        if (expanded)
            animation = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        else animation = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (expanded) {
                    setVisibility(View.VISIBLE);
                    showKeyboard();
                }
                else
                    setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    /**
     * Also resets the button icon to the mic, but leaves voiceActive as it is.
     */
    public void hideKeyboard() {
        voiceButton.setImageResource(R.drawable.ic_mic_voice);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Lets callers close the bar without sending onSearchClosed when it is already closed.
     */
    public void collapseIfExpanded() {
        if (expanded) collapse();
    }

    /**
     * onSearchOpened fires right away; the keyboard only appears when the animation ends.
     */
    public void expand() {
        this.expanded = true;
        animateOpenClose();
        if (queryListener != null) {
            queryListener.onSearchOpened();
        }
    }

    public void showKeyboard() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    public final void animateOpenClose() {
        // Circular reveal is only available from API 21 on
        if (DeviceUtils.isLollipopOrLater() ) {
            animateCircularReveal();
        }
        else animateScale();
    }

    @Override
    public void onClick(View v) {
        // The container registers itself as a click target too, but its clicks match no case and
        // do nothing.
        switch (v.getId()) {
            case R.id.RV_Search_Back:
                voiceActive = false;
                voiceButton.setImageResource(R.drawable.ic_mic_voice);
                editText.clearFocus();
                collapse();
                break;
            case R.id.RV_VoiceSearch:
                // Clear role: emptying the text also runs textWatcher, which sets the same flag
                // and icon.
                if (voiceActive) {
                    editText.setText("");
                    voiceActive = false;
                    hideKeyboard();
                    voiceButton.setImageResource(R.drawable.ic_mic_voice);
                }
                else {
                    hideKeyboard();
                    try {
                        // The recognition result goes, with request code 111, to the hosting
                        // activity's onActivityResult rather than to this view. The cast requires
                        // the context to be a BaseActivity.
                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        ((BaseActivity) getContext()).startActivityForResult(i, 111);
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle speech recognition, the trace is printed and a
                        // snackbar tells the user.
                        e.printStackTrace();
                        ((BaseActivity) getContext()).showSnackbar(R.string.voice_search_not_supported);
                    }
                }
                break;
            case R.id.RV_EditText:
                // Tapping the field switches the button to its clear role even while the text is
                // empty.
                voiceActive = true;
                voiceButton.setImageResource(R.drawable.abc_ic_clear_material);
                showKeyboard();
                break;
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
        // The inflated layout must contain all three ids; every later method dereferences these
        // views.
        editText = findViewById(R.id.RV_EditText);
        AppCompatImageView back = findViewById(R.id.RV_Search_Back);
        // Tints both icons opaque white.
        back.setColorFilter(0xFFFFFFFF);
        voiceButton = findViewById(R.id.RV_VoiceSearch);
        voiceButton.setColorFilter(0xFFFFFFFF);
        editText.setOnClickListener(this);
        back.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        // textWatcher is a field initializer, so it already exists when onFinishInflate runs.
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        // Focus drives the keyboard, so every clearFocus call elsewhere also hides it.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                }
                else hideKeyboard();
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops all callbacks.
     */
    public void setOnQueryChangeListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    /**
     * Callbacks sent by this bar: query edits of at least two characters, search-action
     * submissions, and open and close requests.
     */
    public interface QueryListener {
        void onQueryChanged(String newQuery);
        void onQuerySubmitted(String query);
        void onSearchOpened();
        void onSearchClosed();
    }

    public TextWatcher textWatcher  = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text switches the button to clear, empty text to mic. Only lengths of two
            // or more are reported: typing "a" sends nothing and "ab" sends "ab". Deleting back to
            // "a" sends nothing, so the listener keeps "ab" as the last query.
            String query = s.toString();
            if (query.length() > 0) {
                voiceActive = true;
                voiceButton.setImageResource(R.drawable.abc_ic_clear_material);
            }
            else {
                voiceActive = false;
                voiceButton.setImageResource(R.drawable.ic_mic_voice);
            }
            if (query.length() >= 2) {
                if (queryListener != null) {
                    queryListener.onQueryChanged(query);
                }
            }
        }
    };
}
