/*
 * Formats a settlement amount for display with the default locale's digit grouping, followed by
 * the MoneyUnit string resource.
 */
package com.caldavo.system.CALDAVOLocationService.schedule;

import android.content.Context;

import com.caldavo.system.CALDAVOLocationService.R;

import java.text.NumberFormat;

/**
 * 決済金額
 */
public class SettlementAmount {

    /**
     * 変換処理
     * @param settlementamount 決済金額
     * @return 桁区切りと金額単位を付けた文字列
     */
    public static String toString(Context context, long settlementamount) {
        String strAmount;

        NumberFormat format = NumberFormat.getNumberInstance();

        // With comma grouping, 1234567 becomes "1,234,567" before the unit is appended.
        strAmount = format.format(settlementamount);

        strAmount = strAmount +  context.getString(R.string.MoneyUnit);

        return strAmount;
    }

}
