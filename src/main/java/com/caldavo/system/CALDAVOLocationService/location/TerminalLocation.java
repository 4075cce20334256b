/*
 * Eager singleton that returns the DeviceLocation given by ComLBSOperator.getLastLocation, falling
 * back to a newly made DeviceLocation when that call throws.
 */
package com.caldavo.system.CALDAVOLocationService.location;

import com.ELTEVAN.tracking.lib.DeviceLocation;
import com.caldavo.system.CALDAVOLocationService.common.lbs.ComLBSOperator;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;

/*=================================================================
                PLS	全端末共通クラス：位置情報クラス
 ==================================================================*/
public final class TerminalLocation {

	private static final String TAG = "TerminalLocation";

	/* インスタンス */
	private static TerminalLocation instance = new TerminalLocation();

	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static TerminalLocation getInstance() {
        LOG.ProcessLog(TAG, "端末位置取得クラス", "",
                "getInstance()");
		// The instance is created when the class loads, so every call returns the same object and
		// logs the access.
		return instance;
	}
	
	/**
	 * 現在位置（日本測地系）の取得
     * @param  Category 取得区分
     * @return DeviceLocationオブジェクト
	 */
	public DeviceLocation getLastLocation(String Category) {
        // LBSから取得できない場合に備えて変数用意
        DeviceLocation loc = new DeviceLocation();

        LOG.ProcessLog(TAG, "現在位置取得（日本測地系）", "",
                "Android");

            try {
                ComLBSOperator lbsOp = ComLBSOperator.getInstance();
                // If ComLBSOperator fails, the error is logged and the default DeviceLocation
                // created above is returned, so the result is never null from this path.
                loc = lbsOp.getLastLocation();
            } catch (Exception e) {
                LOG.ErrorLog(TAG, "現在位置取得", e);
            }

        return loc;

	}

}
