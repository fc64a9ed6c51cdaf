/*
 * Three zones. IapConfiguration.Builder starts from REAL when no zone is set.
 */
package com.cynovio.android;

/**
 * <p>
 * 서비스 존(ALPHA, BETA, REAL). 기본값은 {@link #REAL} 입니다.
 */
public enum ServiceZone {
    ALPHA,
    BETA,
    REAL
}
