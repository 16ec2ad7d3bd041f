/*
 * Enumerates analytics event names. Each constant's identifier is the exact string that gets
 * logged, because callers pass its name property to the event builder.
 */
package com.quanorex.SMFlowsAndroid.analytics

enum class AnalyticEventNames {
   /**
    * Some events are also built from matching literal strings, so renaming a constant here does
    * not rename those call sites.
    */
   ce_first_open, ce_session_start, ce_getting_saved_option, ce_assigned_ok, ce_is_pro, sw_exp_segmentation_, ce_splash_move_to_home, ce_home_appeared, ce_review_dialog_showed, ce_review_dialog_error,
   ce_splashscreen_did_appear, ce_splash_continue_appeared, ce_splash_continue_tap, ce_onboarding_appear, ce_onboarding_move_to_home, ce_app_did_enter_background, ce_app_will_enter_foreground,
   ce_app_will_terminate, ce_sw_custom_callback_received, ce_paywall_custom_callback_dropped_native,
   ce_kochava_init_success, ce_kochava_consent_update, ce_kochava_purchase_event,
   ce_configuration_from_cloudflare, ce_error_getting_configuration_cloudflare,
   ce_get_config_cache, ce_return_config_cache
}
