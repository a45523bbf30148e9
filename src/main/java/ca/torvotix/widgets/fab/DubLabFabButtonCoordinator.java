package ca.torvotix.widgets.fab;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ca.torvotix.naitmobileprod.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A floating action button (floatingActionButton in the layout) with a menu of small buttons
 * above it. Each menu item is known by the drawable it was added with; clicks on items go to the
 * MenuItemClickHandler with that key. A click on the main button goes to the FabButtonClickHandler
 * and, unless an interceptor takes it or edit mode is on, opens or closes the menu.
 *
 * Several names reach the same operation: add (addMenuItem, addIcon, setIcon, setCount), show
 * (showMenuItem, setState), hide (hideMenuItem, setMode), change an item's icon keeping its key
 * (setMenuItemIcon, setCounts), close the menu (collapseMenu, collapse, close).
 */
public class DubLabFabButtonCoordinator extends LinearLayout implements View.OnClickListener {

	/** Receives clicks on menu items, with the key drawable of the item. */
	public interface MenuItemClickHandler {
		void onMenuItemClick(FloatingActionButton button, int iconRes);
	}

	public interface FabClickHandler extends MenuItemClickHandler {
		void onFabClick(FloatingActionButton button, int iconRes);

		@Override
		default void onMenuItemClick(FloatingActionButton button, int iconRes) {
			onFabClick(button, iconRes);
		}
	}

	public interface OnFabClickListener extends MenuItemClickHandler {
		void onFabClicked(FloatingActionButton fab, int buttonId);

		@Override
		default void onMenuItemClick(FloatingActionButton button, int iconRes) {
			onFabClicked(button, iconRes);
		}
	}

	public interface FabClickListener extends MenuItemClickHandler {
		void onFabButtonClicked(FloatingActionButton button, int drawable);

		@Override
		default void onMenuItemClick(FloatingActionButton button, int iconRes) {
			onFabButtonClicked(button, iconRes);
		}
	}

	/** Receives clicks on the main button. */
	public interface FabButtonClickHandler {
		void onFabButtonClick(View fab);
	}

	/** A main-button click it takes goes to the FabButtonClickHandler only, the menu stays. */
	public interface FabButtonInterceptor {
		boolean interceptFabButton();
	}

	/** The main button leaves selection mode: selection is switched back to its start. */
	public interface SelectionModeListener extends FabButtonClickHandler {
		void setSelectionEnabled(boolean enabled);

		@Override
		default void onFabButtonClick(View fab) {
			setSelectionEnabled(true);
		}
	}

	/** While selection mode is on, the main button belongs to it. */
	public interface SelectionStateProvider extends FabButtonInterceptor {
		boolean isSelectMode(boolean enabled);

		@Override
		default boolean interceptFabButton() {
			return isSelectMode(true);
		}
	}

	public interface FilterChangeListener {
		void onFilterChanged(boolean completedWithoutCancel);
	}

	public interface BackInterceptor {
		boolean shouldInterceptBack(boolean backPressed);
	}

	private final Map<Integer, FloatingActionButton> items = new LinkedHashMap<Integer, FloatingActionButton>();
	private LinearLayout menu;
	private View mainButton;
	private boolean expanded;
	private boolean editMode;
	private MenuItemClickHandler menuItemClickHandler;
	private FabButtonClickHandler fabButtonClickHandler;
	private FabButtonInterceptor fabButtonInterceptor;

	public DubLabFabButtonCoordinator(Context context) {
		this(context, null);
	}

	public DubLabFabButtonCoordinator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.END | Gravity.BOTTOM);
		menu = new LinearLayout(context);
		menu.setOrientation(VERTICAL);
		menu.setGravity(Gravity.CENTER_HORIZONTAL);
		menu.setVisibility(GONE);
		addView(menu, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mainButton = findViewById(R.id.floatingActionButton);
		if (mainButton == null) {
			FloatingActionButton button = new FloatingActionButton(getContext());
			button.setId(R.id.floatingActionButton);
			button.setImageResource(android.R.drawable.ic_input_add);
			addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mainButton = button;
		}
		mainButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == mainButton || view.getId() == R.id.floatingActionButton) {
			boolean wasEditing = editMode;
			boolean intercepted = fabButtonInterceptor != null && fabButtonInterceptor.interceptFabButton();
			if (fabButtonClickHandler != null && (fabButtonInterceptor == null || intercepted)) {
				fabButtonClickHandler.onFabButtonClick(view);
			}
			if (!intercepted && !wasEditing) {
				setExpanded(!expanded);
			}
		} else if (view.getTag() instanceof Integer && menuItemClickHandler != null) {
			menuItemClickHandler.onMenuItemClick((FloatingActionButton) view, (Integer) view.getTag());
		}
	}

	public void setMenuItemClickHandler(MenuItemClickHandler handler) {
		menuItemClickHandler = handler;
	}

	public void setFabButtonClickHandler(FabButtonClickHandler handler) {
		fabButtonClickHandler = handler;
	}

	public void setFabButtonInterceptor(FabButtonInterceptor interceptor) {
		fabButtonInterceptor = interceptor;
	}

	// ----- items

	/** Adds the item with this drawable as icon and key, or shows it when it is already there. */
	public void addMenuItem(int iconRes) {
		FloatingActionButton item = items.get(iconRes);
		if (item == null) {
			item = new FloatingActionButton(getContext());
			item.setSize(FloatingActionButton.SIZE_MINI);
			item.setImageResource(iconRes);
			item.setTag(iconRes);
			item.setOnClickListener(this);
			items.put(iconRes, item);
			menu.addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		item.setVisibility(VISIBLE);
	}

	public void addIcon(int iconRes) {
		addMenuItem(iconRes);
	}

	public void setIcon(int iconRes) {
		addMenuItem(iconRes);
	}

	public void setCount(int iconRes) {
		addMenuItem(iconRes);
	}

	public void showMenuItem(int iconRes) {
		addMenuItem(iconRes);
	}

	public void setState(int iconRes) {
		showMenuItem(iconRes);
	}

	public void hideMenuItem(int iconRes) {
		FloatingActionButton item = items.get(iconRes);
		if (item != null) {
			item.setVisibility(GONE);
		}
	}

	public void setMode(int iconRes) {
		hideMenuItem(iconRes);
	}

	/** Shows another icon on the item; its key, which clicks report, stays the same. */
	public void setMenuItemIcon(int key, int iconRes) {
		FloatingActionButton item = items.get(key);
		if (item != null) {
			item.setImageResource(iconRes);
		}
	}

	public void setCounts(int key, int iconRes) {
		setMenuItemIcon(key, iconRes);
	}

	/** The item shown with previousIcon now shows, and is known by, currentIcon. */
	public void setIcons(int previousIcon, int currentIcon) {
		FloatingActionButton item = items.remove(previousIcon);
		if (item == null) {
			addMenuItem(currentIcon);
			return;
		}
		item.setImageResource(currentIcon);
		item.setTag(currentIcon);
		items.put(currentIcon, item);
	}

	public void setButtonDescription(int key, String description) {
		FloatingActionButton item = items.get(key);
		if (item != null) {
			item.setContentDescription(description);
		}
	}

	// ----- menu and modes

	public boolean isMenuExpanded() {
		return expanded;
	}

	public boolean isExpanded() {
		return isMenuExpanded();
	}

	public void open() {
		setExpanded(true);
	}

	public void collapseMenu() {
		setExpanded(false);
	}

	public void collapse() {
		collapseMenu();
	}

	public void close() {
		collapseMenu();
	}

	/** In edit mode the main button is turned to a close mark and only ends the mode. */
	public void enterEditMode() {
		editMode = true;
		if (mainButton != null) {
			mainButton.setRotation(45f);
		}
	}

	public void exitEditMode() {
		editMode = false;
		if (mainButton != null) {
			mainButton.setRotation(0f);
		}
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		menu.setVisibility(expanded ? VISIBLE : GONE);
	}
}
