/*
 * Declares the native functions that the Java layer calls into the C++ side. They cover store and
 * in-app purchase state, ad ids and banner size, feature checks, the consent signal, permission
 * results, file picking and web-view events. Each one is static with no Java body, so the native
 * library must be loaded before any of them is called.
 */
package fr.selretro.HomeDesign3D;

class CppBindings 
{ 
    public static native String getVersionTypeName();
    public static native String getProductName();

    public static native boolean hasObbPackage();
    
    public static native void setStoreAvailable(int storeAvailable);
    public static native void storeAvailableJustChecked();
    public static native void storeInAppDatasChanged();
    public static native void storeActivityJustFinished();
    public static native void setStoreActivityJustFinished();
    public static native String getStoreName();
    public static native String getFirstInAppName();
    public static native void clearSavedInApps();
    public static native void unlockInApp(String productId);
    public static native void lockInApp(String productId);
    
    public static native String getGoogleAnalyticsId();
    public static native String getAdMobAppId();
    public static native String getAdMobBannerId();
    /**
     * AdManager passes the banner height in pixels here, or 0 when it removes the banner.
     */
    public static native void setAdBannerSize(int adBannerSize);
    /**
     * AdManager calls this with "Store.adsDisabled" to decide whether to show a banner.
     */
    public static native boolean isFeatureUnlocked(String feature);
    
    /**
     * AdManager calls this once the consent flow ends, on both the success path and the failure
     * path.
     */
    public static native void setAppTrackingTransparencyResponded();
    
    public static native String qsTr(String stringToTranslate);
    public static native void onRequestPermissionsResult(int requestCode, boolean granted);
    
    public static native void pickFileCallback(String filePath);
    
    public static native void webViewNavigationStarted(String url);
    public static native void webViewNavigationFinished(String url);
    public static native void webViewNavigationFailed(String error);
    public static native void setFeedbackText(String text);
    public static native void webViewURLChanged(String url);
}
