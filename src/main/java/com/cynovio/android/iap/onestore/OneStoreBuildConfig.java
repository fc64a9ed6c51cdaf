package com.cynovio.android.iap.onestore;

/**
 * Build information of the ONE store library.<br>
 * ONE store 라이브러리의 빌드 정보입니다.
 */
public final class OneStoreBuildConfig {

    /**
     * Indicates that this library is compiled in debug build type.<br>
     * 이 라이브러리가 '디버그 빌드 타입'으로 컴파일되었음을 나타냅니다.
     */
    public static final boolean DEBUG = false;

    /**
     * The library package name.<br>
     * 라이브러리 패키지 명.
     */
    public static final String LIBRARY_PACKAGE = "com.cynovio.android.iap.onestore";

    /**
     * The build type of the library SDK: debug or release.<br>
     * 라이브러리 SDK의 빌드 유형: 디버그 / 릴리스.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The library SDK version name.<br>
     * 라이브러리 SDK 버전 이름.
     */
    public static final String VERSION_NAME = "2.2.0";
}
