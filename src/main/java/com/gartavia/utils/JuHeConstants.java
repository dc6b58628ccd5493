/*
 * The three type strings for doChannelSubmitGameData; in the tests they end up as the server's
 * create, level and login role events, in that order.
 */
package com.gartavia.utils;

/**
 * The kinds of game data that the host hands to doChannelSubmitGameData.
 */
public class JuHeConstants {
    public static final String JUHE_DATA_CREATE_ROLE = "create_role";
    public static final String JUHE_DATA_ROLE_LEVELUP = "role_levelup";
    public static final String JUHE_DATA_ROLE_LOGIN = "role_login";
}
