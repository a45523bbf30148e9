package ca.torvotix;

/** The home config (layout settings), as the module management reads it; see {@link AppState2}. */
public class AppGlobals {

	public static final AppState2.Node settings = AppState2.homeConfig;
}
