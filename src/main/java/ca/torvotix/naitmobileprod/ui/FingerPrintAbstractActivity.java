package ca.torvotix.naitmobileprod.ui;

/**
 * Base of the screens from which fingerprint login can be turned on or off (FingerPrintActivity is
 * started from them); everything else is the common screen behaviour of AbstractScreen.
 */
public abstract class FingerPrintAbstractActivity extends AbstractScreen {
}
