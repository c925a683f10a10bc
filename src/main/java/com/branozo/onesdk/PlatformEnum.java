package com.branozo.onesdk;

/**
 * The purchase and advertisement platforms the SDK knows. getPlatform() is the lower-case name
 * that keys the ad platforms; getChannel() is the number native code receives for the platform.
 */
public enum PlatformEnum {
    Google(1),
    Mediation(2),
    Tapjoy(3),
    Mopub(4),
    Ngad(5),
    Yumiad(6),
    Baiduad(7),
    Shenqiad(8),
    Oppoad(9),
    Huaweiad(10),
    Qihooad(11),
    Uparpuad(12),
    Tencentad(13),
    Toutiaoad(14),
    Vivoad(15),
    Xiaomiad(16);

    private final int _channel;

    PlatformEnum(int channel) {
        _channel = channel;
    }

    public String getPlatform() {
        return name().toLowerCase();
    }

    public int getChannel() {
        return _channel;
    }
}
