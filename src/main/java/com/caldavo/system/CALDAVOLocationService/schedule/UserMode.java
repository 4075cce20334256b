package com.caldavo.system.CALDAVOLocationService.schedule;

/**
 * UserModeクラス.<br><br>
 * ユーザモードの取得を行うクラス
 */
public class UserMode {
    /**
     * 自分自身
     */
    public static final int MYSELF      = 0;
    /**
     * 上長
     */
    public static final int OTHERS      = 1;

}
