package ca.torvotix.common;

/**
 * Status of a dining meal: the status icon (open, restricted or closed drawable), the meal type
 * (1 breakfast, 2 lunch, 3 dinner, -1 unknown) and its hours. icon, iconId and iconResId name the
 * same value, as do mealType and meal; the constructor sets all names, later changes go to iconResId
 * and mealType, which the dining screens read.
 */
public class IconStatus {
	public int icon;
	public int iconId;
	public int iconResId;
	public int mealType;
	public int meal;
	public TimeRange hours;

	public IconStatus(int icon, int mealType) {
		this.icon = icon;
		this.iconId = icon;
		this.iconResId = icon;
		this.mealType = mealType;
		this.meal = mealType;
	}
}
