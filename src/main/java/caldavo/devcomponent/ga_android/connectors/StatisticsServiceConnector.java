/*
 * Requests statistics metadata over SOAP at three levels: the list of statistics, the categories
 * of one statistics ID, and the items of one category. The public getters set the method type and
 * ID and send at once, returning the response. The binder's bind methods set nameSpace, url, the
 * ID and the type but send nothing, so onHandleIntent sends later. callStatisticsService maps the
 * type to a SOAP method name and at most one argument.
 */
package caldavo.devcomponent.ga_android.connectors;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import caldavo.devcomponent.ga_android.connectors.arguments.SoapArgument;
import caldavo.devcomponent.ga_android.exception.GAException;

public class StatisticsServiceConnector extends GAServiceConnector {
	private enum StatisticsService_MethodType{
		List,
		Category,
		Item
	}
	private StatisticsService_MethodType methodType = StatisticsService_MethodType.List;
	/**
	 * Each ID is kept until it is overwritten. Only the one matching the current type is sent:
	 * statisicsId for Category and categoryId for Item.
	 */
	private int statisicsId = 0;
	private int categoryId = 0;
	/**
	 * Binder for bound clients. Its bind methods only record parameters, and abortService does
	 * nothing.
	 */
	private final IStatisticsServiceConnector.Stub binder = new IStatisticsServiceConnector.Stub() {
		@Override
		public void abortService() throws RemoteException {
		}

		@Override
		public void bindGetItemList(String nameSpace, String url, int categoryID)
				throws RemoteException {
			StatisticsServiceConnector.this.nameSpace = nameSpace;
			StatisticsServiceConnector.this.url = url;
			StatisticsServiceConnector.this.categoryId = categoryID;
			StatisticsServiceConnector.this.methodType = StatisticsService_MethodType.Item;
		}

		@Override
		public void bindGetStatisticsCategoryList(String nameSpace, String url,
				int statisticsID) throws RemoteException {
			StatisticsServiceConnector.this.nameSpace = nameSpace;
			StatisticsServiceConnector.this.url = url;
			StatisticsServiceConnector.this.statisicsId = statisticsID;
			StatisticsServiceConnector.this.methodType = StatisticsService_MethodType.Category;
		}

		@Override
		public void bindGetStatisticsList(String nameSpace, String url)
				throws RemoteException {
			StatisticsServiceConnector.this.nameSpace = nameSpace;
			StatisticsServiceConnector.this.url = url;
			StatisticsServiceConnector.this.methodType = StatisticsService_MethodType.List;
		}

		@Override
		public void addListener(ICallbackListener callback)
				throws RemoteException {
			StatisticsServiceConnector.this.gaListeners.register(callback);
		}

		@Override
		public void removeListener(ICallbackListener callback)
				throws RemoteException {
			StatisticsServiceConnector.this.gaListeners.unregister(callback);
		}
	};
	public StatisticsServiceConnector() {
		super("StatisticsServiceConnector");
	}

	public String getStatisticsList() throws GAException{
		this.methodType = StatisticsService_MethodType.List;
		return this.callStatisticsService();
	}
	
	public String getStatisticsCategoryList(int statisticsId) throws GAException{
		this.statisicsId = statisticsId;
		this.methodType =StatisticsService_MethodType.Category;
		return this.callStatisticsService();
	}
	
	public String getItemList(int statisticsCategoryId) throws GAException{
		this.categoryId = statisticsCategoryId;
		this.methodType = StatisticsService_MethodType.Item;
		return this.callStatisticsService();
	}

	private String callStatisticsService() throws GAException{
		String result = null;
		// Clears the reused argument list so that an earlier call's ID is not sent alongside the
		// new one.
		this.arguments.clear();
		// This default name covers List, which sends no arguments. The switch replaces it for the
		// other two types.
		this.methodName = "GetStatisticsList";
		switch (this.methodType) {
		case Category:
			this.methodName = "GetStatisticsCategoryList";
			// The ID goes as its decimal string; for example, 12 becomes StatisticsID=12.
			SoapArgument statisticsID = new SoapArgument("StatisticsID", Integer.toString(this.statisicsId));
			this.arguments.add(statisticsID);
			break;
		case Item:
			this.methodName = "GetStatisticsItemList";
			SoapArgument statisticsCategoryID = new SoapArgument("StatisticsCategoryID", Integer.toString(this.categoryId));
			this.arguments.add(statisticsCategoryID);
			break;
		case List:
		default:
			break;
		}
		result = this.requestForGA(3);
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sends the last bound request. A GAException is printed, not rethrown, and the response
		// is discarded.
		try {
			this.callStatisticsService();
		} catch (GAException e) {
			e.printStackTrace();
		}
	}

}
