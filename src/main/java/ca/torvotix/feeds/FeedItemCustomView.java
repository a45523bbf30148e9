package ca.torvotix.feeds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ca.torvotix.database.LocalFeedStore;
import ca.torvotix.email.cache.HtmlUtils;
import ca.torvotix.extensions.ViewUtils;
import ca.torvotix.feeds.item.FeedItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.databinding.FeedItemBinding;
import ca.torvotix.naitmobileprod.databinding.SwipeActionsBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Custom view that contains all the Feed item's views and related logic.
 */
public final class FeedItemCustomView extends ConstraintLayout {
  private FeedItemBinding binding;
  private final LocalFeedStore database;

  public FeedItemCustomView(Context context) {
    this(context, null, 0);
  }

  public FeedItemCustomView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FeedItemCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflates the layout with attach set to true, so its views become direct children of this
    // ConstraintLayout.
    this.binding = FeedItemBinding.inflate(LayoutInflater.from(context), this, true);
    // The store is built from the application context rather than the view's own context.
    this.database = new LocalFeedStore(context.getApplicationContext());
  }

  /**
   * Rebinds every visible field and listener on each call, so a reused view keeps nothing from the
   * previous item. The delegate array must hold at least five callbacks (indices 0 to 4). A
   * shorter array fails only when the matching action is clicked.
   */
  public final void setData(
    FeedItem item,
    Function2<? super FeedItem, ? super Integer, Unit>[] delegate,
    int position,
    ViewBinderHelper swipeBinder
  ) {
    bindActions(item, delegate, position, swipeBinder);

    binding.feedCategoryLabel.setText(item.getSource().getCategory());
    binding.feedTitle.setText(item.getTitle());
    binding.feedTimestamp.setText(item.getFormattedDate());
    binding.btnActionOne.setText(getContext().getString(R.string.feed_view_link_text));

    setImage(item);
    setDescription(item);

    // The notified flag set here is what the mark-read swipe action later reads to pick which
    // style to apply.
    if (database.isRead(item)) {
      applyUnreadStyle();
      item.setNotified(true);
    } else {
      applyReadStyle();
      item.setNotified(false);
    }
  }

  private void bindActions(
    final FeedItem item,
    final Function2<? super FeedItem, ? super Integer, Unit>[] delegate,
    final int position,
    final ViewBinderHelper swipeBinder
  ) {
      // Both branches set the guideline and visibility explicitly. This stops a reused view from
      // keeping the other layout: 0.5 splits the row when the second button shows, and 1.0 gives
      // the first button the full width.
      if (item.isRead()) {
          binding.actionsGuideline.setGuidelinePercent(0.5f);
          ViewUtils.showIf(binding.btnActionTwo, true);
      }
      else {
          binding.actionsGuideline.setGuidelinePercent(1.0f);
          ViewUtils.showIf(binding.btnActionTwo, false);
      }
      binding.btnActionOne.setOnClickListener(new ActionOneClickListener(delegate, item, position));
      binding.btnActionTwo.setOnClickListener(new ActionTwoClickListener(delegate, item, position));
      SwipeActionsBinding swipeActions = binding.swipeActions;
      // The swipe action views are null-checked, and any that are absent from the binding are
      // skipped silently.
      if (swipeActions != null) {
          Group markReadParent = swipeActions.actionMarkReadRightParent;
          if (markReadParent != null) {
              ViewUtils.onClick(markReadParent, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // Both branches notify callback index 2 the same way. Only the style applied
                      // immediately before it differs, so the row updates without waiting for a
                      // rebind.
                      if (item.isNotified()) {
                          applyReadStyle();
                          swipeBinder.closeLayout(item.getTitle());
                          delegate[2].invoke(item, position);
                          item.setNotified(false);
                      }
                      else {
                          applyUnreadStyle();
                          swipeBinder.closeLayout(item.getTitle());
                          delegate[2].invoke(item, position);
                          item.setNotified(true);
                      }
                  }
              });
          }
      }
      SwipeActionsBinding saveActions = binding.swipeActions;
      if (saveActions != null) {
          Group saveParent = saveActions.actionSaveRightParent;
          if (saveParent != null) {
              ViewUtils.onClick(saveParent, new ActionFourClickListener(delegate, item, position));
          }
      }
      binding.btnActionFive.setOnClickListener(new ActionFiveClickListener(delegate, item, position));
  }

  /**
   * Removes the timestamp dot and switches the swipe label and icon to their "mark unread"
   * variants.
   */
  private void applyUnreadStyle() {
    binding.feedTimestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    SwipeActionsBinding swipeActions = binding.swipeActions;
    if (swipeActions != null) {
      AppCompatTextView markRead = swipeActions.actionMarkRead;
      if (markRead != null) {
        markRead.setText(getResources().getString(R.string.swipe_mark_unread));
      }
    }
    SwipeActionsBinding imageActions = binding.swipeActions;
    if (imageActions != null) {
      ImageView markReadImg = imageActions.actionMarkReadImg;
      if (markReadImg != null) {
        markReadImg.setImageDrawable(
          ContextCompat.getDrawable(getContext(), R.drawable.icon_markunread)
        );
      }
    }
  }

  /**
   * Shows the green dot after the timestamp and switches the swipe label and icon to their "mark
   * read" variants.
   */
  private void applyReadStyle() {
    binding.feedTimestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_green_dot, 0);
    SwipeActionsBinding swipeActions = binding.swipeActions;
    if (swipeActions != null) {
      AppCompatTextView markRead = swipeActions.actionMarkRead;
      if (markRead != null) {
        markRead.setText(getResources().getString(R.string.swipe_mark_read));
      }
    }
    SwipeActionsBinding imageActions = binding.swipeActions;
    if (imageActions != null) {
      ImageView markReadImg = imageActions.actionMarkReadImg;
      if (markReadImg != null) {
        markReadImg.setImageDrawable(
          ContextCompat.getDrawable(getContext(), R.drawable.icon_markread)
        );
      }
    }
  }

  private void setDescription(FeedItem item) {
    // isEmpty treats null and "" alike, so both hide the description.
    if (TextUtils.isEmpty(item.getDescription())) {
        ViewUtils.showIf(binding.feedDescription, false);
    }
    else {
        CharSequence text;
        // Only text detected as HTML goes through fromHtml; anything else is shown verbatim.
        if (HtmlUtils.isHTML(item.getDescription())) {
            text = HtmlUtils.fromHtml(item.getDescription());
        }
        else {
            text = item.getDescription();
        }
        binding.feedDescription.setText(text);
        ViewUtils.showIf(binding.feedDescription, true);
    }
  }

  private void setImage(FeedItem item) {
    String imageSrc = item.getImage();
    // The thumbnail is used only when the image is null; an empty image string is still handed to
    // Glide.
    if (imageSrc == null) {
        imageSrc = item.getThumbnail();
    }
    if (imageSrc != null) {
        Glide
        .with(getContext())
        .load(imageSrc)
        .listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(
                Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource
            ) {
                ViewUtils.showIf(binding.imgFeed, true);
                // Returning false lets Glide go on and set the drawable into the target.
                return false;
            }

            @Override
            public boolean onLoadFailed(
                GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource
            ) {
                ViewUtils.showIf(binding.imgFeed, false);
                // Returning false leaves failure handling to Glide; the view itself is hidden.
                return false;
            }
        })
        .into(binding.imgFeed);
    }
    else {
        // With no image and no thumbnail the image view is hidden, so a reused view never shows a
        // stale picture.
        ViewUtils.showIf(binding.imgFeed, false);
    }
  }
}
