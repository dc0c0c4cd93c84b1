/*
 * Returns a new rewards API manager for the configured provider: Ap21 retail rewards is checked
 * first, then Capillary, with Omneo used otherwise.
 */
package jpos.rewards;

import jpos.capillary.CapillaryApiManager;
import jpos.omneo.OmneoApiManager;

public class RewardsApiFactory {

	public static IRewardsApiManager getApiManager() {
		if (RewardsUtils.usingAp21RetailRewards()) {
			return new RetailRewardsApiManager();
		} else if(RewardsUtils.usingCapillaryRewards()) {
			return new CapillaryApiManager();
		} else {
			return new OmneoApiManager();
		}
	}
}
