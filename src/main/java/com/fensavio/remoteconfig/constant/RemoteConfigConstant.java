package com.fensavio.remoteconfig.constant;

/**
 * Key names looked up in remote config. Renaming a constant has no effect on lookups, but editing
 * a string value breaks the match with the remote key.
 */
public class RemoteConfigConstant {
    public static final String ADS_ON_OFF = "ads_on_off"; // 광고 ON/OFF
    public static final String BANNER_ADS_ON_OFF = "banner_ads_on_off"; // 배너 광고 ON/OFF
    public static final String UPDATE_NOTICE = "update_notice"; // 업데이트 공지
    /**
     * The key has an and_ prefix that the constant name lacks.
     */
    public static final String VERSION_INFO = "and_version_info"; // 버전 정보
    public static final String USER_INFO_VER = "user_info_ver"; // 유저 정보 버전
    public static final String GENRE_NAME_AB = "genre_name_ab"; // 장르명 A/B 정보
    /**
     * The constant name differs from its key: EVENT_INITPAGE reads notice_linkid.
     */
    public static final String EVENT_INITPAGE = "notice_linkid"; // notice 공지 아이디
    public static final String NOTICE_IMAGE = "notice_imagefile"; // notice 공지 이미지
    public static final String NATIVE_ADS_OPTION = "native_ads_option"; // native 광고 옵션
    public static final String DISCO_SF_DOWN = "disco_sf_down"; // 디스코 soundfont 바이너리 다운
    public static final String HIPHOP_SF_DOWN = "hiphop_sf_down"; // 힙합 soundfont 바이너리 다운
}
