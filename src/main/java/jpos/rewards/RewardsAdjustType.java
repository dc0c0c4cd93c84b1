/*
 * Selects whether RewardsAdjustDlg redeems from or reissues to a rewards balance.
 */
package jpos.rewards;

public enum RewardsAdjustType {
    REDEEM, REISSUE;
}
