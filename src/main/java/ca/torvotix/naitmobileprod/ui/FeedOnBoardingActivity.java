/*
 * Shows the feed-layout onboarding screen, running an animated walkthrough and letting the user
 * skip or open a configuration fragment. A one-second delay after each resume starts StepAnimator,
 * which schedules the three steps 1.5 s apart on the main looper. The Configure button swaps in
 * the configuration fragment, whose apply event marks the feed configured, while Skip/Done or a
 * skip event go through finishOrConfirm. That path asks for confirmation when nothing was
 * configured, saves the feed layout when it is selected and always hands control to Main.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.torvotix.common.AccessibilityHelper;
import ca.torvotix.common.OrientationUtil;
import ca.torvotix.common.events.ApplyEvent;
import ca.torvotix.common.events.SkipEvent;
import ca.torvotix.common.helpers.EventBusHelper;
import ca.torvotix.common.helpers.LayoutSwitcher;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.modulesmanagement.internals.LayoutConfigStore;
import ca.torvotix.modulesmanagement.ui.fragments.FeedOnBoardingFragment;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.fab.DubLabFabButtonCoordinator;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class FeedOnBoardingActivity extends AbstractScreen implements View.OnClickListener {

    /**
     * Layout name from the launching intent's extra; set to "FeedLayout" once an apply event
     * arrives.
     */
    private String layout;
    /**
     * Read from shared preferences on each resume, and set to true by an apply event.
     */
    private boolean configured;
    private FeedOnBoardingActivity.StepAnimator stepAnimator;
    private SharedPreferences prefs;
    private Button skipDoneButton;
    private AccessibilityHelper transitionHelper = new AccessibilityHelper(this);


    private void bindButtons() {
        skipDoneButton = findViewById(R.id.btnSkipDone);
        skipDoneButton.setOnClickListener(this);
        Button configure = findViewById(R.id.btnConfigure);
        configure.setOnClickListener(this);
        ThemeTintUtils.tintButtonWithTheme(configure);
    }

    private void readLayoutExtra() {
        if(getIntent() != null && getIntent().getExtras() != null) {
            layout = getIntent().getExtras().getString("com.dub.app.vanilla.app.design.layout");
        }
    }

    /**
     * Accessibility handling runs before the fragment replaces the root content, so screen readers
     * stop reaching the old views.
     */
    private void showConfigureFragment() {
        runTransition();

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left).replace(R.id.root, new FeedOnBoardingFragment()).commit();
    }

    private void runTransition() {
        if (transitionHelper.isAccessibilityEnabled()) {
            transitionHelper.hideChildrenFromAccessibility((ViewGroup) findViewById(R.id.root));
        }
    }

    /**
     * Without configuration, the user must acknowledge a notice dialog, and setup completes only
     * when OK is pressed.
     */
    private void finishOrConfirm() {
        if(!configured) {
            DialogFactory.createDialog(this, getString(R.string.feed_not_configured), getString(R.string.ok), null, (d, i) -> {
                completeSetup();
                d.dismiss();
            }).show();
        } else {
            completeSetup();
        }
    }

    /**
     * Layout settings are stored and applied only when the layout is the feed layout, compared
     * ignoring case; Main starts in every case.
     */
    private void completeSetup() {
        if("FeedLayout".equalsIgnoreCase(layout)) {
            prefs.edit().putString("com.dub.app.vanilla.app.design.layout", layout).apply();
            new LayoutConfigStore(this).saveLayout(layout);
            new LayoutSwitcher(this).applyLayout();
        }
        Main.getInstance().start(this);
    }






    /**
     * Treats the feed as configured with the feed layout, so finishOrConfirm completes without a
     * dialog.
     */
    @Subscribe
    public void onApplyEvent(ApplyEvent e) {
        configured = true;
        layout = "FeedLayout";

        finishOrConfirm();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfigure:
                showConfigureFragment();
                return;

            case R.id.btnSkipDone:
                finishOrConfirm();
                return;
        }
    }

    /**
     * The content view must be set before StepAnimator and bindButtons, which both look up views
     * in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtil.setScreenOrientation(this);
        prefs = getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        readLayoutExtra();
        setContentView(R.layout.activity_feed_on_boarding);
        stepAnimator = new FeedOnBoardingActivity.StepAnimator(this);
        bindButtons();
        EventBusHelper.registerSafely(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregisterSafely(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed each resume so the button reads Done once the feed is configured and Skip
        // otherwise.
        configured = prefs.getBoolean("key_feed_configured", false);
        skipDoneButton.setText(this.getString(configured ? R.string.done : R.string.skip));
        // startSteps schedules only steps not yet scheduled, so later resumes do not replay the
        // walkthrough.
        skipDoneButton.postDelayed(() -> stepAnimator.startSteps(), TimeUnit.SECONDS.toMillis(1));
    }










    @Subscribe
    public void onSkipEvent(SkipEvent e) {
        finishOrConfirm();
    }

    /**
     * Animates the onboarding steps one after another.
     */
    static class StepAnimator {

        /**
         * Views that the included layout's bottom edge is pinned to, one per step; their count
         * bounds the step counter.
         */
        private int[] stepIds = {R.id.step2, R.id.step3, R.id.step4};
        /**
         * Index of the next step to schedule, not of the one on screen.
         */
        private int step = 0;
        private final View slider;
        private final DubLabFabButtonCoordinator fabCoordinator;
        private final View fab;
        private final LinearLayout tabs;
        private final ConstraintLayout root;
        /**
         * Dimension resource value truncated to an int.
         */
        private final int animDuration;
        private Handler handler = new Handler(Looper.getMainLooper());

        interface StepListener {
            void onComplete();
        }

        /**
         * Wall-clock time when the previous step was scheduled; 0 before the first one.
         */
        private long lastStepTime;
        private StepAnimator.StepListener listener;

        /**
         * No completion listener, so onComplete never fires for this animator.
         */
        StepAnimator(FeedOnBoardingActivity activity) {
            this(activity, null);
        }

        /**
         * Must run after the layout is set, as every view is looked up here; the first tab is
         * selected as the starting state.
         */
        StepAnimator(FeedOnBoardingActivity activity, StepAnimator.StepListener listener) {
            this.root = activity.findViewById(R.id.root);
            this.slider = activity.findViewById(R.id.slider);
            this.fabCoordinator = activity.findViewById(R.id.feed_view_fab_menu_coordinator);
            this.fab = activity.findViewById(R.id.floatingActionButton);
            this.animDuration = (int) activity.getResources().getDimension(R.dimen.slider_animation);
            this.listener = listener;
            fabCoordinator.addIcon(R.drawable.filter_inactive);
            fabCoordinator.addIcon(R.drawable.edit_inactive);

            tabs = activity.findViewById(R.id.tabs);
            initTabIcons(tabs);
            selectTab(step, tabs);

        }

        private void selectTab(int step, LinearLayout tabs) {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).setSelected(i == step);
            }
        }

        /**
         * Every child of tabs is cast to ImageView, so each must be one.
         */
        private void initTabIcons(LinearLayout tabs) {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                ImageView icon = (ImageView) tabs.getChildAt(i);
                ThemeTintUtils.tintImageWithTheme(icon);
            }
        }

        /**
         * Animates the layout change for one step over 1.5 s. Steps 0 and 1 tap the fab through
         * its coordinator, and step 2 also removes the slider's right margin and calls the
         * listener once the transition time has passed. The tab one past the step is then
         * selected.
         */
        private void animateStep(int step) {
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setDuration(1500L);
            TransitionManager.beginDelayedTransition(root, changeBounds);
            if(step <= 1) {
                fabCoordinator.onClick(fab);
            }

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.connect(R.id.include, ConstraintSet.BOTTOM, stepIds[step], ConstraintSet.TOP, 0);
            constraintSet.applyTo(root);

            if(step == 2) {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
                params.rightMargin = 0;
                slider.setLayoutParams(params);

                if(listener != null) {
                    handler.postDelayed(listener::onComplete, 1500L);
                }
            }
            selectTab(step + 1, tabs);
        }

        /**
         * Schedules every remaining step at once; each scheduleNextStep call advances step, so the
         * loop runs stepIds.length - step times.
         */
        void startSteps() {
            for (int i = step; i < stepIds.length; i++) {
                scheduleNextStep();
            }
        }

        /**
         * Example from a fresh animator: step 0 is posted at once, since 0 ms history gives a huge
         * gap. Step 1, scheduled microseconds later, waits 1 × 1500 ms minus that gap (about 1.5
         * s), and step 2 waits about 3 s. Once step reaches 3, calls do nothing.
         */
        void scheduleNextStep() {
            if (step < stepIds.length) {

                long timeSinceLast = System.currentTimeMillis() - lastStepTime;
                if(timeSinceLast > 1500L) {
                    // The step is copied into a local so the posted action keeps its value after
                    // the counter is incremented.
                    int currentStep = step;
                    handler.post(() -> {
                        animateStep(currentStep);
                    });
                } else {
                    int currentStep = step;
                    handler.postDelayed(() -> animateStep(currentStep), (step * 1500L) - timeSinceLast);
                }
                lastStepTime = System.currentTimeMillis();

                step += 1;
            }
        }

    }

}
