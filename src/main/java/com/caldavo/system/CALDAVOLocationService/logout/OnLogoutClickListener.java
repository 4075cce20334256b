package com.caldavo.system.CALDAVOLocationService.logout;

/**
 * ログアウトクリックリスナー
 */
public interface OnLogoutClickListener {
    /**
     * OKクリック
     *
     * @param msgNo メッセージNO
     */
    void onLogoutClick(String msgNo);
}
