/*
 * Wires RadioActivity's player controls to their views. The constructor looks up six image buttons
 * by id, stores each in the activity's field, and attaches a click listener that forwards to the
 * matching activity method. It also looks up ivFAB, which gets no listener. Each clickable view is
 * kept in a field so that unbind() can detach its listener. unbind() clears the activity fields,
 * removes the listeners and drops the target; a second call throws.
 */
package com.cydavel.animeradio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cydavel.animeradio.base.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RadioActivity_ViewBinding<T extends RadioActivity> implements Unbinder {
    /**
     * Set to null by unbind(), which is how a repeated unbind is detected.
     */
    protected T target;

    /**
     * The six fields hold the views that received click listeners, so unbind() can detach them
     * even after the activity's own fields are cleared.
     */
    private View view2131558515;
    private View view2131558516;
    private View view2131558513;
    private View view2131558517;
    private View view2131558514;
    private View view2131558518;

    @UiThread
    public RadioActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // The required lookup fails if the layout has no view with this id. The description string
        // appears in that error and in the cast error on the next line when the view is not an
        // ImageButton.
        view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
        target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
        view2131558515 = view;
        // The debouncing listener drops a repeat click that arrives before the previous click has
        // been re-enabled, so one fast double tap calls btnPlayClick only once. The same pattern
        // repeats for each button below.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnPlayClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
        target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
        view2131558516 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnStopClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRec, "field 'btnRecord' and method 'btnRecClick'");
        target.btnRecord = Utils.castView(view, R.id.btnRec, "field 'btnRecord'", ImageButton.class);
        view2131558513 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnRecClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
        target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
        view2131558517 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnNextClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
        target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
        view2131558514 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnPrevClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
        target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
        view2131558518 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnRandomClick(p0);
            }
        });
        // ivFAB only gets its field assigned, so it has no stored view to clean up in unbind().
        target.ivFAB = Utils.findRequiredViewAsType(source, R.id.ivFAB, "field 'ivFAB'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind() call, or a call after the target is gone, fails here before anything
        // is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.btnPlay = null;
        target.btnStop = null;
        target.btnRecord = null;
        target.btnNext = null;
        target.btnPrev = null;
        target.btnRandom = null;
        target.ivFAB = null;

        // Removing the listeners releases their references to the target activity.
        view2131558515.setOnClickListener(null);
        view2131558515 = null;
        view2131558516.setOnClickListener(null);
        view2131558516 = null;
        view2131558513.setOnClickListener(null);
        view2131558513 = null;
        view2131558517.setOnClickListener(null);
        view2131558517 = null;
        view2131558514.setOnClickListener(null);
        view2131558514 = null;
        view2131558518.setOnClickListener(null);
        view2131558518 = null;

        // Clearing the target last marks the binding as released for the check above.
        this.target = null;
    }
}
