/*
 * Static checks for whether the retail rewards and Capillary rewards features are active. The
 * retail rewards result and the auto-signup flag are cached after the first load and reread only
 * after reset(). The Capillary check is re-evaluated on every call.
 */
package jpos.rewards;

import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SystemSettings;
import jpos.basscom.utils.Utils;

public class RewardsUtils
{
  public static final int RETAIL_REWARDS_DISCOUNT = 786;
  public static final int RETAIL_REWARDS_LOYALTY = 787;
  // System defined discount card for retail rewards
  public static final String RETAIL_REWARDS_CARD = "RETAIL_REWARDS";
  private static boolean reload = true;
  private static boolean usingRewards;
  private static boolean usingCapillaryRewards;
  /**
   * Set only by loadSettings(), so isAutoSignup() returns false until usingAp21RetailRewards() has
   * loaded the settings.
   */
  private static boolean autoSignup = false;

  public static boolean usingAp21RetailRewards()
  {
    loadSettings();
    return usingRewards;
  }

  public static boolean usingCapillaryRewards()
  {
    loadCapillarySettings();
    return usingCapillaryRewards;
  }

  public static boolean isAutoSignup()
  {
    return autoSignup;
  }

  public static void reset()
  {
    reload = true;
  }

  private static void loadSettings()
  {
    if (reload)
    {
      // The feature needs both the system setting and at least one defined program.
      usingRewards = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RETAIL_REWARDS)
                     && RewardsProgram.getAllPrograms().size() > 0;

      Vector<String> params = new Vector<String>();
      // The setting text is split on character code 3, and the first token is read as the
      // auto-signup flag; if there are no tokens, auto-signup is false.
      Utils.stringTokenize(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.RETAIL_REWARDS), String.valueOf((char) 3), params);
      autoSignup = params.size() > 0 && PosUtils.booleanVal(params.elementAt(0));
      reload = false;
    }
  }

  private static void loadCapillarySettings()
  {
    // Capillary rewards are used when the CAPILLARY_LOYALTY_SETUP system setting has a
    // non-zero value and the store parameters enable Capillary rewards.
    if((SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP) > 0) 
            && SP.sParams.bUsingCapillaryRewards)
    {
      // Capillary rewards
      usingCapillaryRewards = true;
    }
  }
}
