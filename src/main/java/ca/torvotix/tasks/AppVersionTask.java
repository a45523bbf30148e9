package ca.torvotix.tasks;

/**
 * VersionCheckTask under the name BaseSideBarActivity uses.
 */
public class AppVersionTask extends VersionCheckTask {}
