/*
 * Runs the app's ads and consent flow. initAdManager requests a UMP consent update, shows the
 * consent form if required, and then starts the Mobile Ads SDK only when remote config enables ads
 * and consent allows ad requests; the consent result is also passed to SmFlowsBridge and the
 * native layer. When the SDK reports it is ready, its callback builds the banner and loads the
 * interstitial. Later calls to setBannerVisible, setAdBannerId and loadAdInterstitial store the
 * wanted state and re-run the same update methods. View work is posted to the UI thread, and the
 * banner, interstitial and retry timer are plain fields shared by those callbacks.
 */
package fr.selretro.HomeDesign3D;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager 
{
	/**
	 * Log tag passed to android.util.Log calls.
	 */
	protected final static String TAG = "AdManager";	
	
    /**
     * Static, so every instance shares it; the constructor sets it to "admob" and each method
     * tests it before taking the AdMob path.
     */
    static String adManager;
    
    /**
     * Host activity for consent requests, runOnUiThread and adding the banner layout; some
     * callbacks use SingletonQtApplication's current activity instead.
     */
    HD3DActivity activity;
    
    // Admob AdView
    AdView mAdMobAdViewBanner = null;
    /**
     * Banner visibility the caller asked for; updateAdBanner builds a banner only while this is
     * true and an id is set.
     */
    boolean mBannerVisible;
    /**
     * Banner ad unit id; while null, no banner is built.
     */
    String mAdViewBannerId;
    
    // Admob Interstitials
    InterstitialAd mAdMobInterstitial = null;
    /**
     * Pending retry after a failed interstitial load; each update cancels it first, so this field
     * holds at most one scheduled retry.
     */
    Timer mAdMobInterstitialRequestRetryTimer;
    /**
     * Ad unit id still waiting to load; it is cleared once an interstitial loads, so later updates
     * do not load it again.
     */
    String mAdMobInterstitialRequestId;
    
    // Admob UMP
    private ConsentInformation consentInformation;
	
    // Admob Initialize
    AtomicBoolean mIsMobileAdsInitializing = new AtomicBoolean(false);
    /**
     * Set to true in the SDK's completion callback.
     */
    AtomicBoolean mIsMobileAdsInitialized = new AtomicBoolean(false);
    
    // Ads abilitate/disabilitate da remote config (SmFlowsBridge.adsEnabled()).
    // Quando sono disabilitate non si inizializza l'SDK AdMob e non si
    // caricano pubblicita'.
    private boolean mAdsEnabled = true;
	
	/**
	 * Only stores the activity and resets banner state; no consent or SDK work starts until
	 * initAdManager is called.
	 */
	public AdManager(HD3DActivity activity)
	{
		this.activity = activity;
		adManager = "admob";
		
        mBannerVisible = false;
        mAdViewBannerId = null;
        
		System.out.println("AdManager create : " + adManager);
	}
	
	public void initAdManager()
	{
	    System.out.println("Java AdManager.initAdManager");

	    // Cached once per call; every later method reads this field, so a changed remote-config
	    // value only applies after initAdManager runs again.
	    mAdsEnabled = SmFlowsBridge.adsEnabled();
	    // Used only to choose the log message below.
	    boolean kochavaConfigured = SmFlowsBridge.kochavaConfigured();

	    // Il consenso UMP si raccoglie sempre, anche con le ads disabilitate,
	    // e viene propagato a Kochava.
	    if (!mAdsEnabled && !kochavaConfigured) {
	        Log.i(TAG, "AdManager: ne' ads ne' kochavaGUID, ma il consenso si raccoglie lo stesso (decisione 2026-09-16); la voce 'Ads privacy settings' restera' nascosta perche' non ci sono ads");
	    }
	    if (!mAdsEnabled) {
	        Log.i(TAG, "AdManager: ads DISABILITATE da remote config (adsMode=off) -> nessun SDK AdMob, ma il consenso UMP si raccoglie comunque (kochavaGUID presente: serve a Kochava per l'attribuzione)");
	    }

	    if (adManager == "admob")
		{
		    ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
	        // Must be set before any update method runs, because updateLoadAdInterstitial reads it
	        // on every path past the ads-enabled check.
	        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
	        // The first callback runs after a successful update and shows the form only if it is
	        // required; the second runs if the update fails.
	        consentInformation.requestConsentInfoUpdate(
	            activity,
	            params,
	            () -> {
	                System.out.println("OnConsentInfoUpdateSuccess");
	                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
	                        activity,
	                        (FormError loadAndShowError) -> {
	                          if (loadAndShowError != null) {
	                              System.out.println("OnConsentFormDismissed error");
	                              Log.w(TAG, String.format("%s: %s",
	                                  loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
	                          } else {
	                              System.out.println("OnConsentFormDismissed success");
	                          }
	                          // initializeMobileAdsSdk returns at once if startup has already
	                          // begun, so calling it here as well as on the parallel path below
	                          // starts the SDK only once.
	                          if (mAdsEnabled && consentInformation.canRequestAds()) initializeMobileAdsSdk();
	                          // Propaga a Kochava il consenso appena ottenuto,
	                          // a prescindere da mAdsEnabled.
	                          SmFlowsBridge.updateKochavaConsent(consentInformation.canRequestAds());
	                          // Tells the native side that the consent step is over; both the
	                          // success and the failure paths call it.
	                          CppBindings.setAppTrackingTransparencyResponded();
	                        });
	              },
	            (FormError requestError) -> {
	                System.out.println("OnConsentInfoUpdateFailure");
	                Log.w(TAG, String.format("%s: %s",
	                        requestError.getErrorCode(), requestError.getMessage()));
	                // On failure, the consent state stored from earlier sessions is still
	                // reported.
	                SmFlowsBridge.updateKochavaConsent(consentInformation.canRequestAds());
	                CppBindings.setAppTrackingTransparencyResponded();
	            });

	        // Check if you can initialize the Google Mobile Ads SDK in parallel
	        // while checking for new consent information. Consent obtained in
	        // the previous session can be used to request ads.
	        if (mAdsEnabled && consentInformation.canRequestAds()) initializeMobileAdsSdk();

	        // Propaga a Kochava anche il consenso gia' noto all'avvio.
	        SmFlowsBridge.updateKochavaConsent(consentInformation.canRequestAds());
		}
	}
	
	/**
	 * Starts the Mobile Ads SDK; loading ads begins in the completion callback, not here.
	 */
	private void initializeMobileAdsSdk()
	{
        // getAndSet claims the start atomically, so the call from the form callback and the call
        // on the parallel path cannot both start the SDK.
        if (mIsMobileAdsInitializing.getAndSet(true)) return;
        
        System.out.println("AdManager.initializeMobileAdsSdk");
        
        // These AppLovin privacy flags are fixed values set before initialization, not values
        // taken from the UMP result.
        AppLovinPrivacySettings.setHasUserConsent(true, activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);
        AppLovinPrivacySettings.setDoNotSell(false, activity);
        
        MobileAds.initialize(activity, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
                System.out.println("AdManager.initializeMobileAdsSdk onInitializationComplete");
                
                // Logs each mediation adapter's state and latency for diagnosis.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) 
                {
                  AdapterStatus status = statusMap.get(adapterClass);
                  System.out.println(String.format(
                      "Adapter name: %s, Description: %s, Latency: %d",
                      adapterClass, status.getDescription(), status.getLatency()));
                }

                // Start loading ads here...
                mIsMobileAdsInitialized.set(true);
                // Banner and interstitial requests made before startup finished are picked up
                // here, because their ids and visibility were already stored.
                updateAdBanner();
                updateLoadAdInterstitial();
            }
        });
        
        // Runs straight after initialize returns, usually before the completion callback fires.
        System.out.println("AdManager.initializeMobileAdsSdk MobileAds.getVersionString() " + MobileAds.getVersion().toString());
	}
	
	/**
	 * Returns false if consent info was never requested or ads are off; otherwise it reflects the
	 * UMP privacy-options status, which tells whether a privacy settings entry should be offered.
	 */
	public boolean isPrivacyOptionsRequired()
	{
	    if (consentInformation == null) return false;
	    // Ads disabilitate da remote config: il form "privacy options" non serve.
	    if (!mAdsEnabled) { System.out.println("AdManager.isPrivacyOptionsRequired false (ads off)"); return false; }
	    boolean result = (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
	    System.out.println("AdManager.isPrivacyOptionsRequired " + result);
	    return result;
	}
	
	public void showPrivacyOptionsForm()
	{
	    System.out.println("AdManager.showPrivacyOptionsForm");
	    // The form is shown on the UI thread. Once it closes, the banner and interstitial are
	    // checked again, because consent may have changed.
	    activity.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	            // Uses the current activity from the Qt singleton rather than the stored one.
	            Activity activity = SingletonQtApplication.getInstance().getCurrentActivity();
	            
	            UserMessagingPlatform.showPrivacyOptionsForm(
	                    activity,
	                    (FormError showError) -> {
	                      if (showError != null) {
	                        System.out.println("AdManager.showPrivacyOptionsForm error");
	                        Toast.makeText(activity, showError.getMessage(), Toast.LENGTH_SHORT).show();
	                      }
	                      // Update your ad banner and load your ad here if needed...
	                      updateAdBanner();
	                      updateLoadAdInterstitial();
	                    });
	        }
	    });
	}
	
	/**
	 * Rebuilds the banner from scratch: any existing banner is removed first, then a new one is
	 * built if visibility, the unlock state, the id and consent all allow it.
	 */
	private void updateAdBanner()
	{
		System.out.println("updateAdBanner() " + mBannerVisible + " / " + mAdViewBannerId);
		// With ads off from remote config, nothing is built or removed.
		if (!mAdsEnabled) return;
		if (adManager == "admob" && mIsMobileAdsInitializing.get())
		{
			activity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	                if (mAdMobAdViewBanner != null)
					{
					if (mAdMobAdViewBanner == null) return;
		    					
					System.out.println("hide banner pubs");	

						mAdMobAdViewBanner.setVisibility(View.GONE);
						mAdMobAdViewBanner.destroy();
						// Its full-screen layout goes too, so rebuilds don't pile layouts up.
						ViewGroup bannerLayout = (ViewGroup) mAdMobAdViewBanner.getParent();
						if (bannerLayout != null) ((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
						mAdMobAdViewBanner = null;
						// Reports zero height so the native layout can take back the space; this
						// stays the reported size if no new banner is built.
						CppBindings.setAdBannerSize(0);
					}
				// When the "Store.adsDisabled" feature is unlocked, the banner is not rebuilt, so
				// unlocking it and then calling an update removes the banner.
				if (mBannerVisible && !CppBindings.isFeatureUnlocked("Store.adsDisabled") && (mAdViewBannerId != null))
					{
	    				// Returning here leaves no banner and a reported height of 0.
	    				if (!consentInformation.canRequestAds()) {return;}
						
					mAdMobAdViewBanner = new AdView(activity);
						// A full-screen RelativeLayout is added on top of the content; its bottom,
						// centre-horizontal gravity places the banner at the bottom centre.
						RelativeLayout layout = new RelativeLayout(activity);
						
						mAdMobAdViewBanner.setAdSize(AdSize.SMART_BANNER);
						mAdMobAdViewBanner.setAdUnitId(mAdViewBannerId);		        
						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						activity.addContentView(layout, layoutParams);
					AdRequest adRequest = new AdRequest.Builder().build();
					System.out.println("updateAdBanner isTestDevice " + adRequest.isTestDevice(activity));
					mAdMobAdViewBanner.loadAd(adRequest);
						layout.addView(mAdMobAdViewBanner);
						layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						layout.bringToFront();
						mAdMobAdViewBanner.setAdListener(new AdListener()
						{
							@Override
							public void onAdLoaded()
							{
		    					System.out.println("onAdBannerLoaded");
								mAdMobAdViewBanner.setVisibility(View.GONE);
		        				mAdMobAdViewBanner.setVisibility(View.VISIBLE);
	
		        				// Before layout the view can still report a height of 0; in that
		        				// case the standard smart-banner height in pixels for this context
		        				// is sent instead.
		        				if(mAdMobAdViewBanner.getHeight() == 0)
								{
	            					CppBindings.setAdBannerSize(AdSize.SMART_BANNER.getHeightInPixels(mAdMobAdViewBanner.getContext()));
								}
								else CppBindings.setAdBannerSize(mAdMobAdViewBanner.getHeight());
							}
						});	
					}
			}
	        });
		}
	}
	
	/**
	 * Only a change in value triggers a rebuild; repeating the current value does nothing.
	 */
	public void setBannerVisible(boolean visible)
	{
		System.out.println("setBannerVisible : " + visible);
		if (mBannerVisible != visible)
		{
			mBannerVisible = visible;
			updateAdBanner();
		}
	}
	
	/**
	 * When the id differs from the stored one, it is stored and the banner is rebuilt; passing
	 * null clears the id, so the rebuild only removes the banner.
	 */
	public void setAdBannerId(String bannerId)
	{
		System.out.println("setAdBannerId for " + adManager + " / id : " + bannerId);
		if (mAdViewBannerId != bannerId && (mAdViewBannerId == null || bannerId == null || mAdViewBannerId != bannerId))
		{
			mAdViewBannerId = bannerId;
			updateAdBanner();
		}
	}
	
	/**
	 * Starts a load only when the id differs from the pending one. After a successful load the
	 * pending id is null, so asking again for the same id, as happens after a dismissal, starts a
	 * fresh load.
	 */
	public void loadAdInterstitial(String interstitialId)
    {
		System.out.println("loadAdInterstitial for " + adManager + " / id : " + interstitialId);
		if (mAdsEnabled && adManager == "admob")
		{
			try
			{
				if (mAdMobInterstitialRequestId != interstitialId)
				{
					mAdMobInterstitialRequestId = interstitialId;
					updateLoadAdInterstitial();
					
					// Returning straight after the update keeps the catch block limited to errors
					// from the comparison and the update.
					return;
				}
			}
			catch( Exception e )
			{
				 e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels any pending retry, then loads only if SDK startup has begun, consent allows ads and
	 * an id is pending. A failed load schedules this method again, so retries continue until a
	 * load succeeds or one of those checks fails.
	 */
	public void updateLoadAdInterstitial()
	{	
		System.out.println("updateLoadAdInterstitial for " + adManager + " / id : " + mAdMobInterstitialRequestId);

		if (!mAdsEnabled) return;

		if (mAdMobInterstitialRequestRetryTimer != null)
		{
			mAdMobInterstitialRequestRetryTimer.cancel();
			mAdMobInterstitialRequestRetryTimer = null;
		}
		
		if (mIsMobileAdsInitializing.get() && consentInformation.canRequestAds() && mAdMobInterstitialRequestId != null)
		{
			activity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	// The load uses the current activity from the Qt singleton, taken at the
	            	// moment the UI-thread task runs.
	            	HD3DActivity activity = SingletonQtApplication.getInstance().getCurrentActivity();
	            	AdRequest adRequest = new AdRequest.Builder().build();
	            	System.out.println("loadAdInterstitial isTestDevice " + adRequest.isTestDevice(activity));
	            	InterstitialAd.load(activity, mAdMobInterstitialRequestId, adRequest,
	                new InterstitialAdLoadCallback()
	                {
	                    @Override
	                    public void onAdLoaded(InterstitialAd interstitialAd)
	                    {
	                        System.out.println("on AdInterstitial Loaded");
	                        // The loaded ad replaces any earlier one, and clearing the pending id
	                        // marks the load as finished.
	                        mAdMobInterstitial = interstitialAd;
	                        mAdMobInterstitialRequestId = null;
	                    }
	
	                    @Override
	                    public void onAdFailedToLoad(LoadAdError loadAdError)
	                    {
	                        System.out.println("on AdInterstitial Failed To Load - Error : " + loadAdError.toString());
	                        
	                        // Retry after two minutes
	                        mAdMobInterstitialRequestRetryTimer = new Timer(); 
	                        // The timer calls this method on its own thread; the method then posts
	                        // the actual load back to the UI thread.
	                        mAdMobInterstitialRequestRetryTimer.schedule(new TimerTask()
	                        {
							    @Override
							    public void run()
							    {
							    	updateLoadAdInterstitial();
							    }
	                        },
	                        120000);
	                    }
	                });					
	            }
	        });
		}
		else
		{
			// Logs every condition that failed, not just the first one, to help with diagnosis.
			if (mAdMobInterstitialRequestId == null) System.out.println("updateLoadAdInterstitial: mAdMobInterstitialRequestId null");
			if (!mIsMobileAdsInitializing.get()) System.out.println("updateLoadAdInterstitial: mIsMobileAdsInitializing false");
			if (!consentInformation.canRequestAds()) System.out.println("updateLoadAdInterstitial: consentInformation.canRequestAds() false");
			
			// An interstitial already held is dropped only when consent no longer allows ads; one
			// that has loaded (its pending id cleared) is kept for display.
			if (!consentInformation.canRequestAds()) mAdMobInterstitial = null;
		}
	}
	
	/**
	 * Shows only an interstitial whose ad unit id matches the argument, and only while consent
	 * allows ads; otherwise it just logs why nothing was shown.
	 */
	public void displayAdInterstitial(String interstitialId)
	{
		System.out.println("displayAdInterstitial " + interstitialId);
		if (!mAdsEnabled)
		{
			Log.i(TAG, "displayAdInterstitial ignorato: ads disabilitate da remote config");
			return;
		}

		if (adManager == "admob")
		{
			// Both the checks and the show call happen here, but the show itself runs later on the
			// UI thread.
			if (mAdMobInterstitial != null && mAdMobInterstitial.getAdUnitId().equals(interstitialId) && consentInformation.canRequestAds())
			{
				try
				{
					activity.runOnUiThread(new Runnable()
			        {
			            public void run()
			            {
			            	mAdMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback()
			            	{
						        @Override
						        public void onAdDismissedFullScreenContent()
						        {
						          // Called when fullscreen content is dismissed.
						        	System.out.println("The ad was dismissed.");
						            mAdMobInterstitial = null;
						        	// After dismissal a new load is requested for the same id, so
						        	// an ad is ready for the next display.
						        	loadAdInterstitial(interstitialId);
						        }
	
						        @Override
						        public void onAdFailedToShowFullScreenContent(AdError adError)
						        {
						          // Called when fullscreen content failed to show.
						        	System.out.println("The ad failed to show.");
						            // After a failure to show, the ad is dropped and no reload is
						            // started; a new loadAdInterstitial call is needed.
						            mAdMobInterstitial = null;
						        }
	
						        @Override
						        public void onAdShowedFullScreenContent()
						        {
						          // Called when fullscreen content is shown.
						          // Make sure to set your reference to null so you don't
						          // show it a second time.
						        	System.out.println("The ad was shown.");
						            // The field is cleared as soon as the ad is shown, which stops
						            // a second display call from showing it again.
						            mAdMobInterstitial = null;
						        }
						      });
			    			HD3DActivity activity = SingletonQtApplication.getInstance().getCurrentActivity();
			    			mAdMobInterstitial.show(activity);
			    		}
			        });
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			else if (mAdMobInterstitial == null) System.out.println("Interstitial ID '" + interstitialId + "' not loaded / Call 'loadAdInterstitial' method");
			else System.out.println("Interstitial ID '" + interstitialId + "' not loaded / Currently loaded interstitial is " + mAdMobInterstitial.getAdUnitId());
		}
	}
	
	/**
	 * Opens the SDK's ad inspector on the current activity; the listener only logs how it closed.
	 */
	public void displayAdInspector()
	{
		if (!mAdsEnabled) return;
		try
		{
			activity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	MobileAds.openAdInspector(SingletonQtApplication.getInstance().getCurrentActivity(),
	            	        new OnAdInspectorClosedListener()
	            	        {
	            	          @Override
	            	          public void onAdInspectorClosed(AdInspectorError error)
	            	          {
	            	              System.out.println("displayAdInspector openAdInspector error " + error);
	            	          }
	            	        });
	            }
	        });
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the activity's resume to the banner, if one exists.
	 */
	public void resume()
	{
		if (adManager == "admob")
		{
			if (mAdMobAdViewBanner != null)	mAdMobAdViewBanner.resume();
		}
	}
	
	/**
	 * Passes the activity's pause to the banner, if one exists.
	 */
	public void pause() 
	{
		if (adManager == "admob")
		{
			if (mAdMobAdViewBanner != null) mAdMobAdViewBanner.pause();
		}
	}
	
	public void destroy()
	{
		if (adManager == "admob")
		{
			if (mAdMobAdViewBanner != null) mAdMobAdViewBanner.destroy();
			// Cancelling the timer stops a retry from starting a load after teardown.
			if (mAdMobInterstitialRequestRetryTimer != null) mAdMobInterstitialRequestRetryTimer.cancel();
		}
	}
}
