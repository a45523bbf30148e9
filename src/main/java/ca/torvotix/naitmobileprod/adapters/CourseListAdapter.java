/*
 * Backs a course list with feed items, binding each one into a recycled row that shows a title, a
 * short date, an unread badge, an optional avatar and a detail arrow. setItems replaces the
 * contents, and setSelectedPosition records the chosen item in AppState.selectedCourse; both call
 * notifyDataSetChanged so the list rebinds. getView reuses a view holder kept in the row's tag and
 * resets each per-row state, since a recycled row still carries the last item's settings. The host
 * context must also be an ImageLoader, which fetches the avatar images.
 */
package ca.torvotix.naitmobileprod.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import static ca.torvotix.AppConfig.ProfileHolder;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.contracts.ImageLoader;
import ca.torvotix.naitmobileprod.ui.fragments.BaseReadUnreadFragment;

import com.c.a.model.FeedResult.Item;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CourseListAdapter extends BaseListAdapter {

    /**
     * Index of the highlighted row; getView marks only the row at this index as activated.
     */
    private int selectedPosition;
    private List<Item> items = new ArrayList<Item>();

    private boolean isTablet;

    private Context context;

    private BaseReadUnreadFragment fragment;

    private ImageLoader imageLoader = null;

    /**
     * Read once in the constructor, so a later change to the profile property needs a new adapter.
     */
    private boolean showAvatars;

    public CourseListAdapter(Context context, BaseReadUnreadFragment fragment) {
        this.context = context;
        isTablet = DeviceUtil.isTablet(context);
        this.fragment = fragment;
        showAvatars = isAvatarEnabled();

        // The context must implement ImageLoader, or this cast throws ClassCastException during
        // construction.
        imageLoader = (ImageLoader) context;
    }

    public static boolean isAvatarEnabled() {
        // A missing property gives false; any other value goes through Boolean.parseBoolean, so
        // only "true" in any letter case turns avatars on.
        return ProfileHolder.getInstance().getProperty("showAvatar") == null ? false : Boolean.parseBoolean(ProfileHolder.getInstance().getProperty("showAvatar"));
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public Item getCourse(int position) {
        return items.get(position);
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(List<Object> items) {
        // A null list is ignored and the current items stay. Otherwise the cast through Object
        // treats the list as Item objects without checking them, so a non-Item element fails only
        // when a row reads it.
        if (items != null) {
            this.items.clear();
            this.items.addAll((List<Item>) (Object) items);
            notifyDataSetChanged();
        }
    }

    @Override
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Publishes the chosen course app-wide before the rebind, so the position must be valid.
        AppState.selectedCourse = getCourse(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getCourse(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseViewHolder holder;
        if (convertView == null) {
            // Child views are looked up once, on inflation, and kept in the holder stored as the
            // view's tag.
            convertView = View.inflate(context, R.layout.widget_list_item_courses_details, null);
            holder = new CourseViewHolder();
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.readBadge = (TextView) convertView.findViewById(R.id.list_read_image_id);
            holder.title = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
            holder.dateText = (TextView) convertView.findViewById(R.id.courses_list_item_text2_id);
            holder.subtitle = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
            convertView.setTag(holder);
        }
        else {
            holder = (CourseViewHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(isTablet ? R.drawable.selector_tablet_events_list_item : R.drawable.selector_events_list_item);
        // The activated state drives the selector background, which highlights the selected row.
        convertView.setActivated(selectedPosition == position);

        if (Style.hasIconTint())
            holder.arrow.setColorFilter(Style.getIconTintColor(convertView.getContext()));

        Item course = getCourse(position);

        // Reset to visible first, because a recycled row may still have the arrow hidden.
        holder.arrow.setVisibility(View.VISIBLE);
        if (!isDetailVisible(course, position))
            holder.arrow.setVisibility(View.GONE);

        if (holder.readBadge != null) {
            Drawable background = context.getResources().getDrawable(R.drawable.count_shape);
            background.setColorFilter(Style.getBadgeColor(context), PorterDuff.Mode.SRC_IN);
            holder.readBadge.setBackgroundDrawable(background);
            holder.readBadge.setShadowLayer(0.1f, 0, 0, Style.getBadgeShadowColor(context));
        }

        // Without a uniqueKey the read cache is not consulted, and the badge is shown.
        String uniqueKey = course.getAttribute((Object) "uniqueKey");
        // a cached read marker hides the unread badge
        if (!StringUtils.isEmpty(!StringUtils.isEmpty(uniqueKey) ? (String) AppState.getReadCache(context).get(uniqueKey) : uniqueKey))
            holder.readBadge.setVisibility(View.GONE);
        else
            holder.readBadge.setVisibility(View.VISIBLE);

        // Column 1 : Title
        holder.title.setText(course.getTitle());

        // Column 2 : Date
        long startTime = course.getDate();

        // A zero date gives empty text; any other value is shown as month/day and a two-digit
        // year, without zero padding.
        String sDate = startTime == 0 ? "" : CommonUtil.formatDate("M/d/yy", startTime);
        holder.dateText.setText(sDate);

        if (showAvatars) {
            // Set the Image
            ImageView img = (ImageView) convertView.findViewById(R.id.list_image_id);
            img.setVisibility(View.VISIBLE);
            // An "image" attribute that starts with "http" wins; otherwise the media URL is used
            // only if a link exists and the URL contains "image".
            if (!StringUtils.isEmpty(course.getAttribute((Object) "image"))
                    && course.getAttribute((Object) "image").startsWith("http")) {
                imageLoader.load(course.getAttribute((Object) "image"), img);
            }
            else if (!StringUtils.isEmpty(course.getLink())
                    && !StringUtils.isEmpty(course.getMediaUrl())
                    && course.getMediaUrl().indexOf("image") >= 0) {
                imageLoader.load(course.getMediaUrl(), img);
            }
            else {
                // Clearing the drawable stops a recycled row from showing the previous course's
                // picture.
                img.setImageDrawable(null);
            }
        }

        // The base class's read-state styling is applied last, after all the row fields are
        // filled.
        super.applyReadState(fragment, convertView, course);

        return convertView;
    }

    /**
     * Returns false only when HideDetail equals "true" in any case; "TRUE" hides the arrow, while
     * "yes" or a missing value keeps it.
     */
    private boolean isDetailVisible(Item course, int position) {
        boolean visible = true;
        // The detail is shown unless "HideDetail" is set to true
        String hideDetailStr = course.getAttribute((Object) "HideDetail");

        if (StringUtils.isEmpty(hideDetailStr) || !hideDetailStr.equalsIgnoreCase("true")) {
            visible = true;
        }
        else {
            visible = false;
        }

        return visible;
    }

    private class CourseViewHolder {
        TextView title;
        TextView dateText;
        TextView subtitle;
        ImageView arrow;
        TextView readBadge;
    }
}
