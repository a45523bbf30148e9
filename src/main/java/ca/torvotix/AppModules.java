package ca.torvotix;

/** The campus config holders under the names the tablet courses screen uses; see {@link AppState2}. */
public class AppModules {

	public static final AppState2.Node BuildingsConfigHolder = AppState2.buildingsConfigHolder;
	public static final AppState2.Node ProfileHolder = AppState2.profileHolder;

	/** Whether the home module list has the module given by its type and key (in either order). */
	public static boolean isModuleEnabled(String first, String second) {
		return AppState2.hasFlag(first, second);
	}
}
