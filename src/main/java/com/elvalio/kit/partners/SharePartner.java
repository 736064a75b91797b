/*
 * Data holder for one sharing destination: an id and a display name set at construction, plus an
 * optional API name, links, a drawable resource id and two flags set afterwards. SharePartners
 * creates one instance per id constant below and looks instances up by partnerId.
 */
package com.elvalio.kit.partners;

public class SharePartner
{
	private String apiName;
	private String displayName;
	private String signupURL;
	private String infoURL;
	/**
	 * Lookup key for SharePartners.partnerWithPartnerId. It must be non-null because the lookup
	 * calls equals on it, and it is expected to be one of the k...PartnerId constants.
	 */
	private String partnerId;
	/**
	 * Both flags default to false, and SharePartners.activePartners includes a partner only when
	 * both are true.
	 */
	private boolean isActive;
	private boolean canShareWorkout;

	/**
	 * Android drawable resource id, which stays 0 when it is never set.
	 */
	private int imageResource;
	
	public SharePartner(String displayName,String partnerId)
	{
		this.displayName = displayName;
		this.partnerId = partnerId;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	public String getApiName()
	{
		return apiName;
	}
	public void setApiName(String apiName)
	{
		this.apiName = apiName;
	}
	public String getPartnerId()
	{
		return partnerId;
	}
	public void setPartnerId(String partnerId)
	{
		this.partnerId = partnerId;
	}
	public String getSignupURL()
	{
		return signupURL;
	}
	public void setSignupURL(String signupURL)
	{
		this.signupURL = signupURL;
	}
	public String getInfoURL()
	{
		return infoURL;
	}
	public void setInfoURL(String infoURL)
	{
		this.infoURL = infoURL;
	}
	public int getImageResource()
	{
		return imageResource;
	}
	public void setImageResource(int imageResource)
	{
		this.imageResource = imageResource;
	}
	public boolean isActive()
	{
		return isActive;
	}
	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}
	public boolean isCanShareWorkout()
	{
		return canShareWorkout;
	}
	public void setCanShareWorkout(boolean canShareWorkout)
	{
		this.canShareWorkout = canShareWorkout;
	}

	/**
	 * Returns true for any non-null value, so among the defaults only entries given a signup URL
	 * in SharePartners report true.
	 */
	public boolean hasSignupURL()
	{
		return signupURL != null;
	}

	/**
	 * Returns true for every instance, and no field affects the result.
	 */
	public boolean isPreferredPartner()
	{
		return true;
	}

	/**
	 * These ids are the lookup keys, and SharePartners.setupPartners creates one default entry for
	 * each of these seventeen constants.
	 */
	public static final String kFacebookPartnerId = "facebook";
	public static final String kTwitterPartnerId = "twitter";
	public static final String kEmailPartnerId = "email";
	public static final String kEmailCSVPartnerId = "csv";
	public static final String kFitbitPartnerId = "fitbit";
	public static final String kWithingsPartnerId = "withings";
	public static final String kStravaPartnerId = "strava";
	public static final String kRunKeeperPartnerId = "runkeeper";
	public static final String kMyFitnessPalPartnerId = "myfitnesspal";
	public static final String kDailyMilePartnerId = "dailymile";
	public static final String kLoseItPartnerId = "loseit";
	public static final String kJawboneUpPartnerId = "jawboneup";
	public static final String kGarminPartnerId = "garmin";
	public static final String kTrainingPeaksPartnerId = "trainingpeaks";
	public static final String kNewLeafPartnerId = "newleaf";
	public static final String kMisfitPartnerId = "misfit";
	public static final String kGoogleFitPartnerId = "googlefit";
}
