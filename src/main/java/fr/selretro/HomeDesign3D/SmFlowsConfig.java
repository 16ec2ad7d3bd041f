package fr.selretro.HomeDesign3D;

/**
 * Valori specifici dell'app per l'integrazione SM Flows.
 */
public final class SmFlowsConfig {

    /** ID di integrazione SM Flows. */
    public static final String DOC_ID = "YOUR_SMFLOWS_DOC_ID";
    /** ID app per il supporto. */
    public static final String SUPPORT_APP_ID = "home-design-3d";
    /** URL scheme per gli URL dei QR Flows. */
    public static final String QR_URL_SCHEME = "hd3d-android";

    /** Dornetia API key. */
    public static final String DORNETIA_KEY = "YOUR_DORNETIA_API_KEY";

    /** Nome app Zendesk di ripiego. */
    public static final String ZENDESK_APP_NAME_FALLBACK = "home-design-3d";
    /** Email di supporto. */
    public static final String SUPPORT_EMAIL = "";
    /** URL legali. */
    public static final String PRIVACY_URL = "https://en.appmaker.example/privacy-policy";
    /**
     * The legal URLs, like the other values here, are fixed at compile time; changing them means a
     * new build.
     */
    public static final String TERMS_URL = "https://terms.appmaker.example/android-terms-conditions";
    /** Pagina informativa sugli abbonamenti Google Play. */
    public static final String SUBSCRIPTION_INFO_URL = "https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid";

    /** Product ID del prodotto nativo. */
    public static final String NATIVE_PRODUCT_ID = "pro_subs";

    /** InAppId del prodotto Pro. */
    public static final String PRO_INAPP_ID = "freemium_free_to_gold_plus_hd3d_google_play";

    /**
     * Constants only; the private constructor stops instances from being made.
     */
    private SmFlowsConfig() {}
}
