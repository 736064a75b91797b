/*
 * Keeps the app's list of sharing partners: setupPartners fills it with fixed defaults, and
 * callers reach it through a lazily created shared instance. Each default is added only if
 * partnerWithPartnerId finds no entry with the same id, so the list holds one default per id and
 * its order follows the order of the blocks in setupPartners. clear removes every entry, including
 * any flags callers have set, and rebuilds the defaults as new objects, so references obtained
 * earlier are no longer in the list. activePartners filters the list into a fresh ArrayList on
 * each call.
 */
package com.elvalio.kit.partners;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.app.AppBuild;

import java.util.ArrayList;

public class SharePartners
{
	/**
	 * Public and writable, so assigning null makes the next getInstance call build a fresh list.
	 */
	public static SharePartners instance = null;
	private ArrayList<SharePartner> sharePartners = new ArrayList<SharePartner>();
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call
	 * while the field stays non-null.
	 */
	public static SharePartners getInstance(Context context)
	{ 
		if(instance == null)
		{ 
			instance = new SharePartners(context); 
		} 
		return instance; 
	}
	
	/**
	 * Because the constructor is public, new SharePartners(context) builds a separate list
	 * alongside the shared instance.
	 */
	public SharePartners(Context context)
	{
		setupPartners();
	}

	/**
	 * Each block follows the same pattern: look up the id, and only when it is missing create the
	 * partner, set its optional fields and append it. Calling this on a populated list therefore
	 * adds nothing, while on an empty list it adds seventeen entries in this order.
	 */
	void setupPartners()
	{
		SharePartner googleFit;

		googleFit = partnerWithPartnerId(SharePartner.kGoogleFitPartnerId);
		if(googleFit == null)
		{
			googleFit = new SharePartner("Google Fit", SharePartner.kGoogleFitPartnerId);
			googleFit.setApiName("GoogleFit");
			// Only some defaults get an apiName and an image resource, and the rest keep null and
			// 0.
			googleFit.setImageResource(R.drawable.partners_account_google_fit_login);
			sharePartners.add(googleFit);
		}

		//========== EMAIL PARTNER
		SharePartner email;
		email = partnerWithPartnerId(SharePartner.kEmailPartnerId);
		if(email == null)
		{
			email = new SharePartner("Email", SharePartner.kEmailPartnerId);
			sharePartners.add(email);
		}

		SharePartner facebook;
		facebook = partnerWithPartnerId(SharePartner.kFacebookPartnerId);
		if(facebook == null)
		{
			facebook = new SharePartner("Facebook", SharePartner.kFacebookPartnerId);
			sharePartners.add(facebook);
		}
		
		SharePartner twitter;
		twitter = partnerWithPartnerId(SharePartner.kTwitterPartnerId);
		if(twitter == null)
		{
			twitter = new SharePartner("Twitter", SharePartner.kTwitterPartnerId);
			sharePartners.add(twitter);
		}

		SharePartner emailAsCSV;
		emailAsCSV = partnerWithPartnerId(SharePartner.kEmailCSVPartnerId);
		if(emailAsCSV == null)
		{
			emailAsCSV = new SharePartner("Email .csv, .tcx", SharePartner.kEmailCSVPartnerId);
			sharePartners.add(emailAsCSV);
		}

		{
			SharePartner newLeaf = partnerWithPartnerId(SharePartner.kNewLeafPartnerId);
			if(newLeaf == null)
			{
				newLeaf = new SharePartner("New Leaf", SharePartner.kNewLeafPartnerId);
				sharePartners.add(newLeaf);
			}

			SharePartner loseItPartner = partnerWithPartnerId(SharePartner.kLoseItPartnerId);
			if(loseItPartner == null)
			{
				loseItPartner = new SharePartner("Lose It!", SharePartner.kLoseItPartnerId);
				sharePartners.add(loseItPartner);
			}


			SharePartner trainingPeaks = partnerWithPartnerId(SharePartner.kTrainingPeaksPartnerId);
			if(trainingPeaks == null)
			{
				trainingPeaks = new SharePartner("Training Peaks", SharePartner.kTrainingPeaksPartnerId);
				trainingPeaks.setApiName("TrainingPeaks");
				trainingPeaks.setImageResource(R.drawable.partners_account_trainingpeaks_login);
				sharePartners.add(trainingPeaks);
			}

			{
				SharePartner garmin = partnerWithPartnerId(SharePartner.kGarminPartnerId);
				if(garmin == null)
				{
					garmin = new SharePartner("Garmin", SharePartner.kGarminPartnerId);
					garmin.setApiName("Garmin");
					garmin.setImageResource(R.drawable.partners_account_garmin_login);
					sharePartners.add(garmin);
				}
			}

			//========== STRAVA PARTNER
			SharePartner strava = partnerWithPartnerId(SharePartner.kStravaPartnerId);
			if(strava == null)
			{
				strava = new SharePartner("Strava", SharePartner.kStravaPartnerId);
				sharePartners.add(strava);
			}

			//========== DAILYMILE PARTNER
			SharePartner dailymile = partnerWithPartnerId(SharePartner.kDailyMilePartnerId);
			if(dailymile == null)
			{
				dailymile = new SharePartner("dailymile", SharePartner.kDailyMilePartnerId);
				dailymile.setApiName("dailymile");
				dailymile.setInfoURL("https://www.vendor.example/partners.html");
				dailymile.setImageResource(R.drawable.partners_account_daily_mile_login);
				sharePartners.add(dailymile);
			}

			//========== RUNKEEPER PARTNER
			SharePartner runkeeper = partnerWithPartnerId(SharePartner.kRunKeeperPartnerId);
			if(runkeeper == null)
			{
				runkeeper = new SharePartner("RunKeeper", SharePartner.kRunKeeperPartnerId);
				runkeeper.setApiName("RunKeeper");
				runkeeper.setInfoURL("http://www.runkeeper.com");
				// This is the only default with canShareWorkout set, so it is the only entry
				// activePartners can return until a caller changes the flags.
				runkeeper.setCanShareWorkout(true);
				runkeeper.setImageResource(R.drawable.partners_account_runkeeper_login);
				sharePartners.add(runkeeper);
			}

			//========== FITBIT PARTNER
			SharePartner fitbit = partnerWithPartnerId(SharePartner.kFitbitPartnerId);
			if(fitbit == null)
			{
				fitbit = new SharePartner("Fitbit", SharePartner.kFitbitPartnerId);
				fitbit.setApiName("Fitbit");
				// The entries for kFitbitPartnerId and kWithingsPartnerId are the only defaults
				// given a signup URL, so only they report hasSignupURL() as true.
				fitbit.setSignupURL("https://www.fitbit.com/signup");
				fitbit.setImageResource(R.drawable.partners_account_fitbit_login);
				sharePartners.add(fitbit);
			}

			//========== MYFITNESSPAL PARTNER
			SharePartner myfitnesspal = partnerWithPartnerId(SharePartner.kMyFitnessPalPartnerId);
			if(myfitnesspal == null)
			{
				myfitnesspal = new SharePartner("MyFitnessPal", SharePartner.kMyFitnessPalPartnerId);
				myfitnesspal.setApiName("MyFitnessPal");
				myfitnesspal.setImageResource(R.drawable.partners_account_my_fitness_pal_login);
				sharePartners.add(myfitnesspal);
			}

			//========== WITHINGS PARTNER
			SharePartner withings = partnerWithPartnerId(SharePartner.kWithingsPartnerId);
			if(withings == null)
			{
				withings = new SharePartner("Nokia Health", SharePartner.kWithingsPartnerId);
				withings.setApiName("Withings");
				withings.setSignupURL("https://health.nokia.com/");
				withings.setImageResource(R.drawable.partners_account_withings_login);
				sharePartners.add(withings);
			}

			{
				// Jawbone
				SharePartner jawbone = partnerWithPartnerId(SharePartner.kJawboneUpPartnerId);
				if (jawbone == null) {
					jawbone = new SharePartner("Jawbone", SharePartner.kJawboneUpPartnerId);
					jawbone.setApiName("Up");
					jawbone.setInfoURL("http://blog.vendor.example/tag/jawbone/");
					jawbone.setImageResource(R.drawable.partners_account_jawbone_login);
					sharePartners.add(jawbone);
				}

				// Misfit
				SharePartner misfit = partnerWithPartnerId(SharePartner.kMisfitPartnerId);
				if (misfit == null) {
					misfit = new SharePartner("Misfit", SharePartner.kMisfitPartnerId);
					misfit.setApiName("Misfit");
					misfit.setInfoURL(String.format("http://blog.vendor.example/tag/misfit/", AppBuild.getAppName(), AppBuild.getDeviceName()));
					misfit.setImageResource(R.drawable.partners_account_misfit_login);
					sharePartners.add(misfit);
				}
			}
		}
	}

	/**
	 * Rebuilds the default list from scratch, so active flags and any other changes made to the
	 * old objects are lost.
	 */
	void clear()
	{
		sharePartners.clear();
		setupPartners();
	}

	/**
	 * Scans the list in order and returns the first entry whose id matches, or null when none
	 * does. A null partnerId matches nothing because equals(null) is false.
	 */
	public SharePartner partnerWithPartnerId(String partnerId)
	{
		for(SharePartner partner : sharePartners)
		{
			if(partner.getPartnerId().equals(partnerId))
			{
				return partner;
			}
		}
		return null;
	}

	/**
	 * Requires both isActive() and isCanShareWorkout() to be true. isActive defaults to false and
	 * setupPartners never sets it, so the result is empty until a caller activates an entry.
	 */
	ArrayList<SharePartner> activePartners()
	{
		ArrayList<SharePartner> activeSharePartners = new ArrayList<SharePartner>();
		for(SharePartner partner : sharePartners)
		{
			if(partner.isActive() && partner.isCanShareWorkout())
			{
				activeSharePartners.add(partner);
			}
		}
		return activeSharePartners;
	}
}
