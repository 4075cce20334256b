/*
 * Drive-time variant: activation selects the Time method, and the minutes sent by the background
 * request are set through this class.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.connectors.MAServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;

public class AnalysisDriveTimeCommand extends AnalysisDriveCommand {

	@Override
	public void activate() throws GAException {

		super.activate();

		// Makes both the background task and the service connection take the time branch.
		methodType = MAServiceConnector.MAService_MethodType.Time;
	}

	/**
	 * 走行時間による商圏分析の判定時間を設定します
	 * 
	 * @param minutes
	 *            分 0以下の場合、設定しません
	 */
	public void setMinutes(int minutes) {
		// Values of zero or less are ignored, and the previous value (default 10) is kept.
		if (minutes > 0) {
			this.minutes = minutes;
		}
	}

	/**
	 * 現在の値を返します
	 * 
	 * @return 分
	 */
	public int getMinutes() {
		return this.minutes;
	}
}
