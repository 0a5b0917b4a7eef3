package com.umeng.message.push;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int notification_large_icon1 = 2131231446;

        public static final int notification_large_icon2 = 2131231447;

        public static final int notification_bar_image = 2131231445;

        public static final int notification_text = 2131231450;

        public static final int notification_title = 2131231451;

        public static final int upush_notification1 = 2131231886;

        public static final int upush_notification2 = 2131231887;

        private id() {
        }
    }

    public static final class layout {
        public static final int upush_notification = 2131427602;

        public static final int upush_bar_image_notification = 2131427601;

        private layout() {
        }
    }

    public static final class style {
        public static final int UPushNotifyActivity = 2131755414;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131886085;

        private xml() {
        }
    }
}
