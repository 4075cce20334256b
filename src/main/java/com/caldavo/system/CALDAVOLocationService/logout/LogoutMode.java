package com.caldavo.system.CALDAVOLocationService.logout;

/**
 * ログアウトモード
 */
public class LogoutMode {
    /**
     * ログアウト
     */
    public static final String LOGOUT = "1";

    /**
     * ログアウト後にアプリ再起動
     */
    public static final String RESTART = "2";

    /**
     * バージョンアップ / ログアウト後にアプリ再起動
     */
    public static final String UPDATE = "3";
}
