package com.quanorex.SMFlowsAndroid;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131099673;
        public static int grey = 2131099788;
        public static int transparent = 2131100649;
        public static int white = 2131100652;
    }

    public static final class dimen {
        private dimen() {}
        public static int title_splash_size = 2131166255;
    }

    public static final class drawable {
        private drawable() {}
        public static int review_dialog_image = 2131231139;
        public static int splash_app_image = 2131231143;
    }

    public static final class string {
        private string() {}
        public static int access_for_free = 2131951643;
        public static int already_purchased = 2131951698;
        public static int choose_your_plan = 2131951731;
        public static int continue_text = 2131951754;
        public static int due_today = 2131951760;
        public static int empty_string = 2131951761;
        public static int enable_free_access = 2131951762;
        public static int free_access_enabled = 2131951773;
        public static int free_for_days = 2131951774;
        public static int if_you_dont_cancel_hint = 2131951782;
        public static int leave_review = 2131951787;
        public static int most_popular = 2131951896;
        public static int next = 2131951969;
        public static int no_connection_description = 2131951970;
        public static int no_connection_retry = 2131951971;
        public static int no_connection_title = 2131951972;
        public static int no_purchase_to_restore = 2131951973;
        public static int not_sure_yet = 2131951975;
        public static int price_weekly_period = 2131951991;
        public static int price_yearly_period = 2131951992;
        public static int privacy_policy = 2131951993;
        public static int pro_feature = 2131951994;
        public static int review_dialog_app_name = 2131951998;
        public static int review_dialog_description = 2131951999;
        public static int review_dialog_title = 2131952000;
        public static int terms_and_conditions = 2131952024;
        public static int then = 2131952025;
        public static int unlock_advanced_tools = 2131952028;
        public static int weekly_offer_title = 2131952031;
        public static int yearly_offer_title = 2131952032;
    }

    public static final class style {
        private style() {}
        public static int Theme_SmFlowLib = 2132017891;
        public static int Theme_SmFlowLib_FullScreenDialog = 2132017892;
    }
}
