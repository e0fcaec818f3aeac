package com.umeng.sdk;

import com.selbera.qctf.qihoo.R;

/**
 * The app's resource ids under the names its screens use: a_3 = ids, b_2 = layouts.
 */
public final class a_2 {

    public static final class a_3 {
        public static int container = R.id.container;
        public static int sp_layout = R.id.sp_layout;
    }

    public static final class b_2 {
        public static int activity_splash = R.layout.activity_splash;
        public static int activity_main_df = R.layout.activity_main_df;
    }
}
