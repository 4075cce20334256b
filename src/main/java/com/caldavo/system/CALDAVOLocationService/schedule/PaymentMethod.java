/*
 * Maps payment method codes "0" to "3" to display names from the SpnPaymentMethod string array,
 * whose entries must follow the code order.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;

import com.caldavo.system.CALDAVOLocationService.R;

/**
 * 支払い方法
 */
public class PaymentMethod {

    /** 支払い方法 */
    /** なし */
    public static final String NONE             = "0";
    /** クレジット */
    public static final String CREDIT           = "1";
    /** 電子マネー */
    public static final String ELECTRONIC_MONEY = "2";
    /** 現金着払い */
    public static final String CASH_ON_DELIVERY = "3";

    /**
     * 支払い方法名取得
     * @param values リストコード
     * @return 支払い方法名
     */
    public static String getName(Context context, String values) {
        // リソース
        String[] arr = context.getResources().getStringArray(R.array.SpnPaymentMethod);
        String name;

        // A null code makes the String switch throw NullPointerException. An unknown code such as
        // "9" falls to default and gets index 0, the same as NONE, and the array needs at least
        // four entries.
        switch (values) {
            case CREDIT:
                name = arr[1];
                break;
            case ELECTRONIC_MONEY:
                name = arr[2];
                break;
            case CASH_ON_DELIVERY:
                name = arr[3];
                break;
            case NONE:
            default:
                name = arr[0];
                break;
        }
        return name;
    }

}
