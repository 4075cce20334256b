/*
 * Drive-distance variant of the drive-area analysis command: activation selects the Distance
 * method, and the distance sent by the background request is set through this class.
 */
package caldavo.devcomponent.ga_android.commands;

import caldavo.devcomponent.ga_android.connectors.MAServiceConnector;
import caldavo.devcomponent.ga_android.exception.GAException;

public class AnalysisDriveAreaCommand extends AnalysisDriveCommand {

	@Override
	public void activate() throws GAException {

		super.activate();

		// Makes both the background task and the service connection take the distance branch.
		methodType = MAServiceConnector.MAService_MethodType.Distance;
	}

	/**
	 * 走行距離による商圏分析の走行距離を設定します
	 * 
	 * @param distance
	 *            新しい距離 0以下の場合、設定しません
	 */
	public void setDistance(double distance) {
		// Zero or negative values are ignored, and the previous value (default 1.5) is kept.
		if (0.0 < distance) {
			this.distance = distance;
		}
	}

	/**
	 * 現在の値を返します
	 * 
	 * @return 距離
	 */
	public double getDistance() {
		return this.distance;
	}
}
