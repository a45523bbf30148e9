/*
 * Inflates a two-button bottom bar, each side having a button and an icon, and fills icons, labels
 * and a shared text color from optional XML attributes. It then tints the positive icon from the
 * theme and routes clicks. A click on the positive button or icon runs the positive callback, and
 * a click on the negative button or icon runs the negative one. Both callbacks start null and must
 * be assigned through their setters before the first click, because each getter throws while its
 * field is still null.
 */
package ca.torvotix.feeds.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ResourceIds;
import ca.torvotix.naitmobileprod.databinding.BottomButtonBinding;

import org.jetbrains.annotations.NotNull;

public final class BottomButtonView extends ConstraintLayout {
    /**
     * Holds the views inflated in the constructor. The click listeners are attached to those
     * views, so a binding assigned later through setBinding does not carry them.
     */
    private BottomButtonBinding binding;

    /**
     * Both callbacks stay null until assigned. The getters throw on null, so a click before
     * assignment fails instead of doing nothing.
     */
    @NotNull
    public Function0<Unit> positive;
    @NotNull
    public Function0<Unit> negative;

    public final BottomButtonBinding getBinding() {
        return binding;
    }

    public final void setBinding(BottomButtonBinding bottomButtonBinding) {
        Intrinsics.checkParameterIsNotNull(bottomButtonBinding, "<set-?>");
        binding = bottomButtonBinding;

    }

    @NotNull
    public final Function0<Unit> getPositive() {
        Function0<Unit> f = positive;
        if (f == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positive");
        }

        return f;

    }

    public final void setPositive(@NotNull Function0<Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "<set-?>");
        positive = callback;
    }

    /**
     * Main constructor, reached from every other one. Attribute indices are positions in the
     * TwoButtonBottomMenu styleable: 2 and 0 give the positive and negative icons, 3 and 1 give
     * the positive and negative labels, and 4 gives the text color for both buttons.
     */
    public BottomButtonView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
        Intrinsics.checkParameterIsNotNull(context, "context");

        BottomButtonBinding inflate = BottomButtonBinding.inflate(LayoutInflater.from(context), this, true);

        this.binding = inflate;
        // Without XML attributes the layout keeps its own icons, labels and colors, and only the
        // tint and listeners below are applied.
        if (attrs != null) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleable.TwoButtonBottomMenu, 0, 0);
            // getResourceId returns the -1 default when the attribute is not set, so an icon is
            // replaced only when one is given.
            if (obtainStyledAttributes.getResourceId(2, -1) != -1) {
                this.binding.positiveIcon.setImageDrawable(obtainStyledAttributes.getDrawable(2));
            }
            if (obtainStyledAttributes.getResourceId(0, -1) != -1) {
                this.binding.negativeIcon.setImageDrawable(obtainStyledAttributes.getDrawable(0));
            }
            Button button;
            CharSequence valueOf;
            // Both branches set the label, reading a resource reference with getString and
            // anything else with getText. The label is written even when the attribute is missing,
            // so it replaces any text the inflated layout gave the button.
            if (obtainStyledAttributes.getResourceId(3, -1) != -1) {
                button = this.binding.btnPositive;
                Intrinsics.checkExpressionValueIsNotNull(button, "binding.btnPositive");
                valueOf = obtainStyledAttributes.getString(3);
            } else {
                button = this.binding.btnPositive;
                Intrinsics.checkExpressionValueIsNotNull(button, "binding.btnPositive");
                valueOf = obtainStyledAttributes.getText(3);
            }
            button.setText(valueOf);
            Button negativeButton;
            CharSequence negativeText;
            if (obtainStyledAttributes.getResourceId(1, -1) != -1) {
                negativeButton = this.binding.btnNegative;
                Intrinsics.checkExpressionValueIsNotNull(negativeButton, "binding.btnNegative");
                negativeText = obtainStyledAttributes.getString(1);
            } else {
                negativeButton = this.binding.btnNegative;
                Intrinsics.checkExpressionValueIsNotNull(negativeButton, "binding.btnNegative");
                negativeText = obtainStyledAttributes.getText(1);
            }
            negativeButton.setText(negativeText);
            // The color is applied to both buttons only when the attribute resolves to a resource
            // id; otherwise the layout's text colors stay in place.
            if (obtainStyledAttributes.getResourceId(4, -1) != -1) {
                int color = obtainStyledAttributes.getColor(4, R.color.feed_black);
                this.binding.btnNegative.setTextColor(color);
                this.binding.btnPositive.setTextColor(color);
            }
            // The TypedArray must not be read after recycle, so every attribute lookup has to stay
            // above this call.
            obtainStyledAttributes.recycle();
        }
        // Runs with or without attributes, and after any XML icon was set, so the final positive
        // icon is the one tinted.
        ThemeTintUtils.tintImageWithTheme(this.binding.positiveIcon);
        setupListeners();
    }

    /**
     * Each listener calls the getter at click time, not at setup, so callbacks assigned after
     * construction are the ones that run.
     */
    private void setupListeners() {
        binding.btnPositive.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                BottomButtonView.this.getPositive().invoke();
            }
        });

        binding.positiveIcon.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                BottomButtonView.this.getPositive().invoke();
            }
        });

        binding.btnNegative.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                BottomButtonView.this.getNegative().invoke();
            }
        });

        binding.negativeIcon.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                BottomButtonView.this.getNegative().invoke();
            }
        });
    }

    /**
     * Default-argument bridge: bit 2 of the mask replaces attributeSet with null, and bit 4
     * replaces defStyle with 0. The marker only distinguishes this signature.
     */
    public BottomButtonView(Context context, AttributeSet attributeSet, int defStyle, int mask, DefaultConstructorMarker marker) {

        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyle);
    }

    @NotNull
    public final Function0<Unit> getNegative() {
        Function0<Unit> f = negative;
        if (f == null) {
            Intrinsics.throwUninitializedPropertyAccessException("negative");
        }
        return f;
    }

    public final void setNegative(@NotNull Function0<Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "<set-?>");
        negative = callback;
    }

    /**
     * Mask 4 keeps the given attributes and sets the style to 0.
     */
    public BottomButtonView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    /**
     * Mask 6 sets both bits, so the attributes become null and the style 0.
     */
    public BottomButtonView(Context context) {
        this(context, null, 0, 6, null);
    }
}
