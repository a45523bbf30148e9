package ca.torvotix;

/** The courses module's config, as the discussion screen reads it; see {@link AppState2}. */
public class ProfileState {

	public static final AppState2.Node ProfileHolder = AppState2.profileHolder;
}
