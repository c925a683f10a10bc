/*
 * Answers, vendor by vendor, whether the screen has a notch, reads a cutout's safe insets from
 * WindowInsets, and lets a window draw into curved side regions. The methods share no state, and
 * none of them calls another.
 */
package com.branozo.onesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏适配. The vendor queries go through reflection or vendor keys, so each answers false where
 * that vendor's API is absent.
 */
public class ScreenAdaptationUtil {

    /**
     * 华为刘海屏
     */
    public static boolean isHuaweiSupport() {
        try {
            Class<?> clazz = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            // The method is static, so invoke gets a null receiver, and its result is unboxed from
            // Boolean.
            return (Boolean) clazz.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OPPO刘海屏
     */
    public static boolean isOppoSupport(Context context) {
        // A plain feature flag, so there is no reflection here and no exception to catch.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * VIVO刘海屏 (0x20: the notch feature)
     */
    public static boolean isVivoSupport() {
        try {
            Class<?> clazz = Class.forName("android.util.FtFeature");
            return (Boolean) clazz.getMethod("isFeatureSupport", int.class).invoke(null, 0x00000020);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 联想刘海屏
     */
    public static boolean isLenovoSupport(Activity activity) {
        int resId = activity.getResources().getIdentifier("config_screen_has_notch", "bool", "android");
        // getIdentifier returns 0 when the resource does not exist, and this check keeps
        // getBoolean from being asked for it.
        return resId > 0 && activity.getResources().getBoolean(resId);
    }

    /**
     * 小米刘海屏
     */
    public static boolean hasNotchXiaoMi(Activity activity) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // The property defaults to 0 when unset, so only a value of exactly 1 counts as a
            // notch.
            return (Integer) clazz.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否在系统设置中隐藏了刘海
     */
    public static boolean isDisplayNotchStatus(Context context) {
        // An absent setting reads as 0, so only 1 gives true.
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
    }

    /**
     * 安全区域 ("top", "bottom", "left" or "right"); 0 without insets or cutout
     */
    public static int getSafeInset(WindowInsets insets, String type) {
        // A null insets object and insets without a cutout both end in the 0 below.
        DisplayCutout cutout = null == insets ? null : insets.getDisplayCutout();
        if (null == cutout) {
            return 0;
        }
        // Matching is exact and case-sensitive; any other string, null included, falls through to
        // 0.
        if ("top".equals(type)) {
            return cutout.getSafeInsetTop();
        } else if ("bottom".equals(type)) {
            return cutout.getSafeInsetBottom();
        } else if ("left".equals(type)) {
            return cutout.getSafeInsetLeft();
        } else if ("right".equals(type)) {
            return cutout.getSafeInsetRight();
        }
        return 0;
    }

    /**
     * Unlike getSafeInset, this gives null instead of zeros when there is no cutout, so callers
     * must check for null.
     */
    public static Rect getHuaweiSafeInsets(WindowInsets insets) {
        DisplayCutout cutout = null == insets ? null : insets.getDisplayCutout();
        if (null == cutout) {
            return null;
        }
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }

    /**
     * 华为曲面屏: let the window draw into the curved side regions (LayoutParamsEx.DISPLAY_SIDE_MODE_ALWAYS)
     */
    public static void setHuaweiSideRegionMode(Window window) {
        try {
            WindowManager.LayoutParams params = window.getAttributes();
            Class<?> clazz = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Object paramsEx = clazz.getConstructor(WindowManager.LayoutParams.class).newInstance(params);
            // Any failure here, including a missing vendor class, is swallowed before
            // setAttributes runs, so the window keeps its previous layout.
            clazz.getMethod("setDisplaySideMode", int.class).invoke(paramsEx, 1);
            window.setAttributes(params);
        } catch (Exception e) {
        }
    }
}
