/*
 * Draws a circular progress bar showing how far a rewards account is toward its next tier or next
 * reward, counting the current sale. updateProgressBar picks what to show from the DisplayType
 * given at construction and from the account's figures. It sets the bar's range to the target
 * spend and fills two segments: spend already counted and the rounded sale total. The caption
 * gives the spend still remaining after the sale, in the program's currency.
 */
package jpos.rewards;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;

import jpos.SP;
import jpos.ui.CircularProgressBar;
import jpos.ui.Colours;

public class RewardsProgressBar extends CircularProgressBar
{
	public enum DisplayType {NONE, NEXT_TIER, NEXT_REWARD, NEAREST_MILESTONE};
	
	private DisplayType displayType;
	/**
	 * Resource texts are wrapped in html tags so the caption can carry markup; MessageFormat later
	 * fills in the amount and, for tiers, the tier name.
	 */
	private static String tierProgressText =  String.format("<html>%s</html>", SP.getRS("Rewards_Progress_Next_Tier_Html"));
	private static String rewardProgressText =  String.format("<html>%s</html>", SP.getRS("Rewards_Progress_Next_Reward_Html"));
	
	public RewardsProgressBar(DisplayType displayType) 
	{
		this.displayType = displayType;
		this.init();
	}
	
	private void init() 		// setup progress bar colours
	{ 
		this.setBarColors(new Color[] { Colours.PROGRESS_GREEN, Colours.PROGRESS_LIGHT_GREEN });	   
	}
	
	// display either spend to next reward or next tier for the current person
	public boolean updateProgressBar(RewardsAccount rewardsAccount, double currentSaleTotal, boolean pointsCapped)
	{
		// The sale is rounded to whole units for the bar segment; the caption works from the
		// unrounded value.
		int saleTotal = (int) Math.round(currentSaleTotal); 
		// Returns false without touching the bar unless the account was loaded online.
		if(rewardsAccount == null || rewardsAccount.getAccountState() != RewardsAccount.AccountState.LOADED_ONLINE)
		{
			return false;
		}
		
		// check tier spending
		double tierQualifySpend = rewardsAccount.getNextTierQualifySpend();
		double spendToNextTier = rewardsAccount.getSpendToNextTier();
		// Progress is target minus remaining, with a negative remaining counted as zero; a 500
		// target with 120 left gives 380.
		int tierProgress = 
				(int) Math.round(tierQualifySpend)    	// total to next tier 
				  - Math.max(0, (int) Math.round(spendToNextTier)); 	// remaining to next tier
		
		// check reward spending
		double spendToRewardTotal = rewardsAccount.getSpendToRewardTotal();
		double spendToNextReward = rewardsAccount.getSpendToNextReward();
		int rewardProgress = 
				(int) Math.round(spendToRewardTotal)  	// total to next reward 
		          -  Math.max(0, (int) Math.round(spendToNextReward)); 	// remaining to next reward
			
		// work out what to display
		boolean canDisplay = false;
		DisplayType finalDisplay = DisplayType.NONE;
		// NEAREST_MILESTONE prefers the tier when a next tier exists and is no further away than
		// the next reward, or when there is no reward target. For example, 80 to the tier and 30
		// to a reward shows the reward.
		if(displayType == DisplayType.NEAREST_MILESTONE)
		{
			if(tierQualifySpend > 0 && rewardsAccount.getNextTier().getId() > 0 && 
					(spendToNextTier <= spendToNextReward || spendToRewardTotal <= 0)) 
				{
				// set to display tiers
				finalDisplay = DisplayType.NEXT_TIER;
				}
			else if(spendToRewardTotal > 0)
			{
				finalDisplay = DisplayType.NEXT_REWARD;
			} 
		}
		else if(displayType == DisplayType.NEXT_TIER && tierQualifySpend > 0 && 
				rewardsAccount.getNextTier().getId() > 0)
		{
			finalDisplay = DisplayType.NEXT_TIER;
		}
		else if(displayType == DisplayType.NEXT_REWARD && spendToRewardTotal > 0)
		{
			finalDisplay = DisplayType.NEXT_REWARD;
		}
		
		if(finalDisplay == DisplayType.NEXT_TIER)
		{
			// display next tier qualify spend
			this.setRange(0, (int) Math.round(tierQualifySpend));
			// intValue is clamped at zero but doubleValue is not. With 120.5 left and a 20 sale
			// the fraction 0.5 gives "100.50", while a sale past the target leaves a negative
			// difference that fails the fraction test and prints 0.
			int intValue = (int) Math.max(0, (spendToNextTier - currentSaleTotal));
			double doubleValue = spendToNextTier - currentSaleTotal;
			String value = "--";
			// When points are capped the caption shows -- instead of an amount.
			if(!pointsCapped)
	        {
	        	if(doubleValue - intValue > 0)
		        {
	        		DecimalFormat df = new DecimalFormat("#0.00");
	        		value = df.format(doubleValue);
		        }
	        	else
	        	{
	        		// formatting pattern for amount to next tier
		    		NumberFormat format =  NumberFormat.getInstance();
		    		// Whole amounts use the default locale's number format, which adds grouping
		    		// separators.
		    		value = format.format(intValue);
	        	}
	        }
			this.updateProgress(new int[] { tierProgress, saleTotal }, MessageFormat.format(
					tierProgressText, rewardsAccount.getRewardsProgram().getCurrency().prependSymbol(value), 
					rewardsAccount.getNextTier().getName()));		
			canDisplay = true;
		}
		else if(finalDisplay == DisplayType.NEXT_REWARD)
		{
			// display next reward spend
			this.setRange(0, (int) Math.round(spendToRewardTotal));
			int intValue = (int) Math.max(0, (spendToNextReward - currentSaleTotal));
			double doubleValue = spendToNextReward - currentSaleTotal;
			String value = "--";
			if(!pointsCapped)
	        {
	        	if(doubleValue - intValue > 0)
		        {
	        		DecimalFormat df = new DecimalFormat("#0.00");
	        		value = df.format(doubleValue);
		        }
	        	else
	        	{
	        		// formatting pattern for amount to next reward
		    		NumberFormat format =  NumberFormat.getInstance();
		    		value = format.format(intValue);
	        	}
	        }
			this.updateProgress(new int[] { rewardProgress, saleTotal }, MessageFormat.format(
					rewardProgressText, rewardsAccount.getRewardsProgram().getCurrency().prependSymbol(value)));
			canDisplay = true;
		}
		
		// True only when a tier or reward caption was set.
		return canDisplay;
	}
}
