package com.pridalio.android.gamebase.tokeninfo;

/**
 * The token of a login; a new one stands for "not logged in".
 */
public class TokenInfo {
}
