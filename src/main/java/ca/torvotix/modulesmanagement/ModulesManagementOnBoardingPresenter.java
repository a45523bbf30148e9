/*
 * Onboarding presenter contract: row swapping plus the two ways out, finishing or skipping
 * onboarding.
 */
package ca.torvotix.modulesmanagement;

import ca.torvotix.common.interfaces.Presenter;
import ca.torvotix.common.interfaces.Swapper;

public interface ModulesManagementOnBoardingPresenter
    extends Presenter, Swapper {
  void finishOnBoarding();

  void skipOnBoarding();
}
