/*
 * Maps recovery type codes "0" to "2" to display names from the SpnRecoveryType string array,
 * indexed in code order.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;

import com.caldavo.system.CALDAVOLocationService.R;

/**
 * 回収方法
 */
public class RecoveryType {
    /** 回収方法 */
    /** なし */
    public static final String NONE = "0";
    /** 機器回収 */
    public static final String EQUIPMENT_RECOVERY = "1";
    /** 物販回収 */
    public static final String PRODUCT_RECOVERY = "2";

    /**
     * 回収方法名取得
     * @param values リストコード
     * @return 回収方法名
     */
    public static String getName(Context context, String values) {
        // リソース
        String[] arr = context.getResources().getStringArray(R.array.SpnRecoveryType);
        String name = arr[0];

        // A null code makes the String switch throw. Any unrecognized code gets index 0, matching
        // NONE, so the array needs at least three entries.
        switch (values) {
            case EQUIPMENT_RECOVERY:
                name = arr[1];
                break;
            case PRODUCT_RECOVERY:
                name = arr[2];
                break;
            case NONE:
            default:
                name = arr[0];
        }
        return name;
    }

}
