/*
 * Keeps the app's persisted settings as strings in one SharedPreferences file named "pls". Each
 * setting has a private key constant and a pair of same-named methods: the one-argument form
 * stores the value and the no-argument form reads it back with a fixed default. Every store and
 * read goes through setStrPrm and getStrPrm, which fetch the preferences from mContext on each
 * call and write each value with its own synchronous commit. Numbers are turned into text on write
 * and parsed back on read, so the stored text must suit that parser. Four credentials pass through
 * ComCipher with the current UserId as key base. Bluetooth devices are packed into two numbered
 * comma-separated slots, and the overlay helpers combine the startup setting, the SDK level and
 * AppOverlaySettings to decide whether to show the overlay settings screen.
 */
package com.caldavo.system.CALDAVOLocationService.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.LinkedHashMap;

/**
 * Instances cache no setting values: every getter reads the preferences file again. Two instances
 * built on contexts of the same app therefore see the same stored values, and a value written
 * through one is visible to the other once its commit returns.
 */
public class AppSettings {
    /**
     * Each key string below is the name the value is saved under in the preferences file. Renaming
     * one leaves the value saved under the old name unread, and its getter then falls back to its
     * default.
     */
    private final String BOOT_FLAG = "BootFlag";                                        // アプリの起動フラグ
    private final String COMPANY_ID = "CompanyId";                                      // 会社ID
    private final String TERMINAL_ID = "TerminalId";                                    // 端末ID
    /**
     * The values under this key, PASSWORD, LBS_REGISTRATION_ID and LBS_AUTH_KEY are not saved as
     * the plain text passed in. Each is saved as the result of ComCipher's Encrypt.
     */
    private final String PLS_KEY = "PlsKey";                                            // 端末比較用のキー
    private final String PASSWORD = "Password";                                         // 端末比較用のキー
    private final String BUSINESS_DATE = "BusinessDate";                                // 業務日付
    private final String GROUP_ID = "GroupId";                                          // グループID
    private final String USER_ID = "UserId";                                            // ユーザID
    private final String USER_NAME = "UserName";                                        // ユーザ名
    private final String CAR_ID = "CarId";                                              // 車種コード
    private final String CAR_NAME = "CarName";                                          // 車種名
    /**
     * Saved as the decimal text of an int, e.g. 15 is written as "15", and parsed back to an int
     * by the getter.
     */
    private final String SEND_INTERVAL = "PointSendInterval";                           // 地点送信間隔（分ごと）
    private final String CAR_NO = "CarNo";                                              // 車両番号
    private final String USE_AUTHORITY = "UseAuthority";                                // 権限区分
    private final String USE_AUTHORITY_ID = "UseAuthorityId";                           // 権限リスト
    private final String COMPANY_LAT = "CompanyLat";                                    // 会社緯度
    private final String COMPANY_LON = "CompanyLon";                                    // 会社経度
    private final String CONNECT_FLAG = "ConnectFlag";                                  // 接続フラグ
    private final String USE_FLAG = "UseFlag";                                          // 利用状態フラグ
    private final String BLUETOOTH_ENABLED = "BluetoothEnabled";                        // BluetoothLE接続可否
    private final String BLUETOOTH_SWITCH = "BluetoothSwitchAvicViu";                   // 連携設定
    /**
     * Used only as a prefix: device slots are saved under this text followed by a slot number,
     * "BluetoothLeDevice1" and "BluetoothLeDevice2".
     */
    private final String BLUETOOTH_DEVICE = "BluetoothLeDevice";                        // BluetoothLeデバイス情報
    private final String BLUETOOTH_WAIT_VALUE = "BluetoothLeWaitValue";                 // BluetoothLeスキャン待機時間
    private final String CAR_NAVI_COOPERATIVE = "CarNaviCooperative";                   // カーナビ連携Flag
    private final String MOBILE_ID = "MobileId";                                        // モバイルPC-ID
    private final String MAP_URL = "MapUrl";                                            // マップURL
    private final String MAP_SCALE = "MapScale";                                        // マップデフォルト縮尺
    private final String MAP_LOCATION_ICON_ONOFF = "MapLocationIconOnOff";              // マップ情報アイコン表示ON/OFF
    private final String MAP_LOCATION_ICON_CONDITION = "MapLocationIconCondition";      // マップ情報アイコン表示条件
    private final String MAP_VISITONLY_ONOFF = "MapVisitOnlyOnOff";                     // マップ訪問情報表示ON/OFF
    private final String MAP_LOCATION_LABEL_ONOFF = "MapLocationLabelOnOff";            // マップ情報ラベル表示ON/OFF
    private final String MAP_PHOTO_ICON_ONOFF = "MapPhotoIconOnOff";                    // マップ写真アイコン表示ON/OFF
    private final String SEARCH_ROUTE_AUTORUN = "SearchRouteAutoRun";                   // ルート検索自動ランON/OFF
    private final String MOVEMENT = "Movement";                                         // 移動手段
    private final String TOLL_ROAD = "TollRoad";                                        // 有料道路ON/OFF
    private final String SEARCH_ROUTE_RESULT_SCHEDULE = "SearchRouteResultSchedule";    // 予定一覧のルート検索結果
    private final String SEARCH_ROUTE_RESULT_MAP = "SearchRouteResultMap";              // マップ画面のルート検索結果
    private final String AUTO_LOGIN_ON_OFF = "AutoLoginOnOff";                          // 自動ログインON/OFF
    private final String START_UP_ON_OFF = "StartUpOnOff";                              // スタートアップ起動　ON/OFF
    private final String SCHEDULE_INITIAL_SCREEN = "ScheduleInitialScreen";             // 予定画面初期表示設定
    private final String RESULTS_COMMENT_ON_OFF = "ResultsCommentOnOff";                // 実績コメント入力ON/OFF
    private final String SCHEDULE_COMPLETION_ON_OFF = "ScheduleCompletionOnOff";        // 個別の完了ボタン有効無効
    private final String FONT_SIZE = "FontSize";                                        // フォントサイズ
    private final String STATUS_NO = "StatusNo";                                        // 受発信ステータス（連番）
    private final String RESULT_STATUS_NO = "ResultStatusNo";                           // 実績ステータス（連番）
    private final String MESSAGE_SAVE_DAYS = "MessageSaveDays";                         // お知らせ保存日数
    private final String LOG_SAVE_DAYS = "LogSaveDays";								    // ログレベル保存日数
    private final String WEB_SERVICE_URL = "WebServiceUrl";                             // WebサービスURL
    private final String LBS_REGISTRATION_ID = "LbsRegistrationId";                     // LBS Registration ID
    private final String LBS_AUTH_KEY = "LbsAuthKey";                                   // LBS 暗号化キー
    private final String LBS_API_URL = "LbsApiUrl";                                     // LBS APIのURL
    private final String DOWNLOAD_DATE = "DownloadDate";                                // ダウンロード日時
    private final String DOWNLOAD_DATE_SYSTEM = "DownloadDateSystem";                   // システムテーブルダウンロード日時
    private final String DOWNLOAD_DATE_COMPANY = "DownloadDateCompany";                 // 会社マスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_ACCOUNT = "DownloadDateAccount";                 // アカウントマスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_STATUS = "DownloadDateStatus";                   // ステータスマスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_WARNING = "DownloadDateWarning";                 // 警報マスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_ITEM = "DownloadDateItem";                       // 項目マスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_TERMINAL = "DownloadDateTerminal";               // 端末マスタテーブルダウンロード日時
    private final String DOWNLOAD_DATE_LOCATION = "DownloadDateLocation";               // 地点一覧ダウンロード日時
    private final String DOWNLOAD_DATE_LOCATION_FILEATTACHITEM = "DownloadDateLocationFileAttachItem";// 地点添付ファイル実績項目ダウンロード日時
    private final String DOWNLOAD_DATE_LOCATION_IMAGE = "DownloadDateLocationImage";    // 地点画像実績ダウンロード日時
    private final String DOWNLOAD_DATE_PHOTO = "DownloadDatePhoto";                     // 写真ダウンロード日時
    private final String DOWNLOAD_DATE_PHOTO_IMAGE = "DownloadDatePhotoImage";          // 写真画像ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE = "DownloadDateSchedule";               // 予定一覧ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_IMAGE = "DownloadDateScheduleImage";    // 予定画像実績ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_FILEATTACHITEM = "DownloadDateScheduleFileAttachItem";// 予定添付ファイル実績項目ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_ITEM = "DownloadDateScheduleItem";      // 予定項目ダウンロード日時
    private final String DOWNLOAD_DATE_OTHER_USER = "DownloadDateOtherUser";            // 他ユーザダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_OTHER_USER = "DownloadDateScheduleOtherUser";// 他ユーザ予定一覧ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_OTHER_USER_IMAGE = "DownloadDateScheduleOtherUserImage";// 他ユーザ予定画像実績ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_OTHER_USER_FILEATTACHITEM = "DownloadDateScheduleOtherUserFileAttachItem";// 他ユーザ予定添付ファイル実績項目ダウンロード日時
    private final String DOWNLOAD_DATE_SCHEDULE_OTHER_USER_ITEM = "DownloadDateScheduleOtherUserItem";// 他ユーザ予定項目ダウンロード日時
    private final String DOWNLOAD_DATE_MESSAGE = "DownloadDateMessage";                 // お知らせダウンロード日時
    private final String DOWNLOAD_DATE_GROUP = "DownloadDateGroup";                     // グループダウンロード日時
    private final String MESSAGE_OPENFLAG = "MessageOpenFlag";                          // 次回表示フラグ
    private final String MESSAGE_RANGE_DATETIME = "MessageRangeDatetime";               // お知らせ表示期間
    private final String MESSAGE_ORDER = "MessageOrder";                                // お知らせ表示の並び順
    private final String LOG_IN_OUT = "LogInOut";                                       // イン・アウト履歴保存ON/OFF
    private final String WARNING_FLAG = "WarningFlag";                                  // 警報サービス利用可否
    private final String PIVOT_LAT = "PivotLat";                                        // 位置情報取得時の基準位置　緯度
    private final String PIVOT_LON = "PivotLon";                                        // 位置情報取得時の基準位置　経度
    private final String PIVOT_DATE = "PivotLocationDate";                              // 基準位置送信日時
    private final String JUDGEMENT_TIME = "judgementTime";                              // 正情報受信間隔
    private final String POSITIONCORRECTION_TIME = "PositionCorrection_Time";           // 取得時間超過値
    private final String POSITIONCORRECTION_SPEED = "PositionCorrection_Speed";         // 取得速度超過値
    private final String APPLICATION_VERSION = "ApplicationVersion";                    // アプリケーションバージョン
    private final String LBS_DBCLEAR = "LBSDbClear";                                    // 強制DBクリア要求Flag
    private final String DEBUG_MODE = "DebugMode";                                      // デバッグモードFlag
    private final String TERMINALSETTING_SENDFLAG = "TerminalSettingSendFlag";          // 端末設定送信要求フラグ
    private final String LOG_VALID = "LogValid";                                        // ログ出力の有効
    private final String LOG_LEVEL = "LogLevel";                                        // ログレベル
    private final String FORCELOG_SENDFLAG = "ForceLogSendFlag";                       // 強制ログ送信要求Flag
    private final String TEMPERATURE_RECORD_INTERVAL = "TemperatureRecordInterval";     // 温度取得間隔(分ごと)
    private final String TEMPERATURE_PREVIOUS_DATE = "TemperaturePreviousDate";         // 前回温度格納日時
    /**
     * The four route-search bound keys hold doubles as text. Their getters fall back to fixed
     * coordinates when nothing has been saved.
     */
    private final String SEARCH_ROUTE_LATITUDE_SOUTH = "SearchRouteLatitudeSouth";      // ルート検索対象範囲(緯度:南) 基本値：日本で最も南の緯度
    private final String SEARCH_ROUTE_LATITUDE_NORTH = "SearchRouteLatitudeNorth";      // ルート検索対象範囲(緯度:北) 基本値：日本北方領土の緯度
    private final String SEARCH_ROUTE_LONGITUDE_EAST = "SearchRouteLongitudeEast";      // ルート検索対象範囲(経度:東) 基本値：日本東方領土の経度
    private final String SEARCH_ROUTE_LONGITUDE_WEST = "SearchRouteLongitudeWest";      // ルート検索対象範囲(経度:西) 基本値：日本西方領土の経度

    /**
     * Reassigned from getSharedPreferences on every read and write, so it holds only the last
     * instance fetched and carries no state from one call to the next.
     */
    private SharedPreferences mSharedPref;

    /**
     * Every preference access uses this context directly, so those methods need it non-null. Only
     * the overlay methods check it for null.
     */
    private Context mContext;

    /**
     * The context is only kept here. Nothing is read from or written to preferences until the
     * first getter or setter runs.
     */
    public AppSettings(Context context) {
        mContext = context;
    }

    /**
     * One Bluetooth device record as packed and unpacked by the two BluetoothLeDevice methods. The
     * map key that owns a record carries the same text as its Address. A null SerialNo or
     * WarningBranchNo is written as an empty field.
     */
    public static class DeviceAttr {
        public String Address = null;
        public String SerialNo = null;
        public Integer WarningBranchNo = null;
    }
    /**
     * アプリ起動確認
     * @param val 0：未起動、1：起動済
     */
    public void BootFlag(String val) {
        // Any string is stored as given. Only "0" and "1" are documented, and the getter returns
        // "0" until something has been stored.
        setStrPrm(this.BOOT_FLAG, val);
    }
    /**
     * アプリ起動確認
     * @return 0：未起動、1：起動済
     */
    public String BootFlag() {
        return this.getStrPrm(this.BOOT_FLAG, "0");
    }

    /**
     * 会社IDを保存する
     * @param val 会社ID
     */
    public void CompanyId(String val) {
        setStrPrm(this.COMPANY_ID, val);
    }
    /**
     * 会社IDを取得する
     * @return 会社ID
     */
    public String CompanyId() {
        // Returns empty text until a company ID has been stored, so callers can test for emptiness
        // instead of null.
        return this.getStrPrm(this.COMPANY_ID, "");
    }

    /**
     * 端末IDを保存する
     * @param val 端末ID
     */
    public void TerminalId(String val) {
        setStrPrm(this.TERMINAL_ID, val);
    }
    /**
     * 端末IDを取得する
     * @return 端末ID
     */
    public String TerminalId() {
        // Empty text until stored; the terminal ID is kept as plain text, unlike PlsKey and
        // Password.
        return this.getStrPrm(this.TERMINAL_ID, "");
    }

    /**
     * 暗号化されたPLSKeyをPreferencesに保存する
     * @param val PLSKey
     */
    public void PlsKey(String val) {
        // The current UserId is the key base, so store UserId before calling this. If UserId
        // changes afterwards, PlsKey() passes a different key base to Dencrypt than the one used
        // here.
        String keyBase = this.UserId();
        val = ComCipher.getInstance().Encrypt(keyBase, val);
        setStrPrm(this.PLS_KEY, val);
    }
    /**
     * 暗号化されたPLSKeyをPreferencesから直接取得して復号化した平文を返却する
     * @return PLSKey
     */
    public String PlsKey() {
        // Reads the stored ciphertext first, then passes the UserId stored now as the key base.
        // With nothing stored, the empty default is what reaches Dencrypt.
        String val = this.getStrPrm(this.PLS_KEY, "");
        String keyBase = this.UserId();
        return ComCipher.getInstance().Dencrypt(keyBase, val);
    }

    /**
     * 暗号化されたPasswordをPreferencesに保存する
     * @param val パスワード
     */
    public void Password(String val) {
        // Same scheme as PlsKey: encrypted with whatever UserId is stored at this moment. When
        // both the user ID and the password change, store the user ID first.
        String keyBase = this.UserId();
        val = ComCipher.getInstance().Encrypt(keyBase, val);
        setStrPrm(this.PASSWORD, val);
    }
    /**
     * 暗号化されたPasswordをPreferencesから直接取得して復号化した平文を返却する
     * @return パスワード
     */
    public String Password() {
        // Decrypts with the UserId stored at read time. A read after UserId has changed passes a
        // different key base from the one used when the password was saved.
        String val = this.getStrPrm(this.PASSWORD, "");
        String keyBase = this.UserId();
        return ComCipher.getInstance().Dencrypt(keyBase, val);
    }

    /**
     * 業務日付を保存する
     * @param val 業務日付
     */
    public void BusinessDate(String val) {
        setStrPrm(this.BUSINESS_DATE, val);
    }
    /**
     * 業務日付を取得する
     * @return 業務日付
     */
    public String BusinessDate() {
        // The business date is stored as whatever text the caller passes; no date format is
        // checked here, and the default is empty text.
        return this.getStrPrm(this.BUSINESS_DATE, "");
    }

    /**
     * グループIDを保存する
     * @param val グループID
     */
    public void GroupId(String val) {
        setStrPrm(this.GROUP_ID, val);
    }
    /**
     * グループIDを取得する
     * @return グループID
     */
    public String GroupId() {
        return this.getStrPrm(this.GROUP_ID, "");
    }

    /**
     * ユーザIDを保存する
     * @param val ユーザID
     */
    public void UserId(String val) {
        // Changing this value also changes the key base that PlsKey, Password, LbsRegistrationId
        // and LbsAuthKey use on both store and read. Values stored before the change are then read
        // back with the new ID.
        setStrPrm(this.USER_ID, val);
    }
    /**
     * ユーザIDを取得する
     * @return ユーザID
     */
    public String UserId() {
        return this.getStrPrm(this.USER_ID, "");
    }

    /**
     * ユーザ名を保存する
     * @param val ユーザ名
     */
    public void UserName(String val) {
        setStrPrm(this.USER_NAME, val);
    }
    /**
     * ユーザ名を取得する
     * @return ユーザ名
     */
    public String UserName() {
        return this.getStrPrm(this.USER_NAME, "");
    }

    /**
     * 車種IDを保存する
     * @param val 車種ID
     */
    public void CarId(String val) {
        setStrPrm(this.CAR_ID, val);
    }
    /**
     * 車種IDを取得する
     * @return 車種ID
     */
    public String CarId() {
        return this.getStrPrm(this.CAR_ID, "");
    }

    /**
     * 車種名を保存する
     * @param val 車種名
     */
    public void CarName(String val) {
        setStrPrm(this.CAR_NAME, val);
    }
    /**
     * 車種名を取得する
     * @return 車種名
     */
    public String CarName() {
        return this.getStrPrm(this.CAR_NAME, "");
    }

    /**
     * 送信インターバル(分ごと)を保存する
     * @param val 地点送信インターバル(分ごと)
     */
    public void PointSendInterval(int val) {
        // String.valueOf turns the int into text, so this setting shares the same string storage
        // as every other one.
        setStrPrm(this.SEND_INTERVAL, String.valueOf(val));
    }
    /**
     * 送信インターバル(分ごと)を取得する
     * @return 地点送信インターバル(分ごと)
     */
    public int PointSendInterval() {
        // Parsed with Integer.valueOf and unboxed to int. Returns 0 when never stored. Stored text
        // that is not an integer throws NumberFormatException.
        return Integer.valueOf(this.getStrPrm(this.SEND_INTERVAL, "0"));
    }

    /**
     * 車両番号を保存する
     * @param val 車両番号
     */
    public void CarNo(String val) {
        setStrPrm(this.CAR_NO, val);
    }
    /**
     * 車両番号を取得する
     * @return 車両番号
     */
    public String CarNo() {
        return this.getStrPrm(this.CAR_NO, "");
    }

    /**
     * 権限区分を保存する
     * @param val 権限区分
     */
    public void UserAuthority(String val) {
        setStrPrm(this.USE_AUTHORITY, val);
    }
    /**
     * 権限区分を取得する
     * @return 権限区分
     */
    public String UserAuthority() {
        return this.getStrPrm(this.USE_AUTHORITY, "");
    }

    /**
     * 権限区分IDを保存する
     * @param val 権限ID保存
     */
    public void UserAuthorityId(String val) {
        setStrPrm(this.USE_AUTHORITY_ID, val);
    }
    /**
     * 権限区分IDを取得する
     * @return 権限ID
     */
    public String UserAuthorityId() {
        return this.getStrPrm(this.USE_AUTHORITY_ID, "");
    }

    /**
     * 会社緯度を保存する
     * @param val 会社緯度
     */
    public void CompanyLat(double val) {
        // Saved with String.valueOf, e.g. 35.5 becomes "35.5", which Double.valueOf reads back to
        // the same double.
        setStrPrm(this.COMPANY_LAT, String.valueOf(val));
    }
    /**
     * 会社緯度を取得する
     * @return 会社緯度
     */
    public double CompanyLat() {
        // The default is empty text, which Double.valueOf cannot parse and rejects with
        // NumberFormatException. A company latitude must therefore be stored before this is
        // called.
        return Double.valueOf(this.getStrPrm(this.COMPANY_LAT, ""));
    }

    /**
     * 会社経度を保存する
     * @param val 会社経度
     */
    public void CompanyLon(double val) {
        setStrPrm(this.COMPANY_LON, String.valueOf(val));
    }
    /**
     * 会社経度を取得する
     * @return 会社経度
     */
    public double CompanyLon() {
        // Like CompanyLat(), a value must be stored first, because the empty default cannot be
        // parsed into a double.
        return Double.valueOf(this.getStrPrm(this.COMPANY_LON, ""));
    }

    /**
     * 接続フラグを保存する
     * @param val 接続フラグ（0:未接続、1:接続）
     */
    public void ConnectFlag(String val) {
        setStrPrm(this.CONNECT_FLAG, val);
    }
    /**
     * 接続フラグを取得する
     * @return 接続フラグ（0:未接続、1:接続）
     */
    public String ConnectFlag() {
        // Defaults to "1", so until a "0" is stored the flag reads as connected.
        return this.getStrPrm(this.CONNECT_FLAG, "1");
    }

    /**
     * 利用状態フラグを保存する
     * @param val 0:無効、1:利用可能
     */
    public void UseFlag(String val) {
        setStrPrm(this.USE_FLAG, val);
    }
    /**
     * 利用状態フラグを取得する
     * @return 0:無効、1:利用可能
     */
    public String UseFlag() {
        // Defaults to "1", so the app reads as usable until another value is stored.
        return this.getStrPrm(this.USE_FLAG, "1");
    }

    /**
     * BluetoothLE接続可否を保存する
     * @param val 0:接続不可、1:接続可能
     */
    public void BluetoothEnabled(String val) {
        setStrPrm(this.BLUETOOTH_ENABLED, val);
    }
    /**
     * BluetoothLE接続可否を取得する
     * @return 0:接続不可、1:接続可能
     */
    public String BluetoothEnabled() {
        // The default is empty text, which is neither of the documented "0" and "1". Callers
        // comparing with one of those values must expect empty text on a fresh install.
        return this.getStrPrm(this.BLUETOOTH_ENABLED, "");
    }

    /**
     * AV-iC接続フラグを保存する
     * @param val AV-iC接続フラグ
     */
    public void BluetoothSwitchAvicViu(String val) {
        setStrPrm(this.BLUETOOTH_SWITCH, val);
    }
    /**
     * AV-iC接続フラグを取得する
     * @return 接続フラグ 0:停止、1:稼働
     */
    public String BluetoothSwitchAvicViu() {
        // Also empty until stored, so an unset value matches neither the documented 0 nor 1.
        return this.getStrPrm(this.BLUETOOTH_SWITCH, "");
    }

    /**
     * AV-iC接続デバイスをkeyValueStoreに保存する
     * @param items 接続デバイス
     */
    public void BluetoothLeDevice(LinkedHashMap<String, DeviceAttr> items) {
        // Counts slots from 1 as entries are visited in the map's iteration order. For a
        // LinkedHashMap that is insertion order, so the first device inserted lands in slot 1.
        Integer cntDevice=0;
        for (String key : items.keySet()) {
            cntDevice++;

            // Each map value must be a non-null DeviceAttr, because its fields are read directly
            // below.
            DeviceAttr fdata = items.get(key);

            // 空文字セット
            String SerialNo = "", WarningBranchNo = "";
            if (fdata.SerialNo != null)
                SerialNo = fdata.SerialNo;
            // 警報枝番セット
            if (fdata.WarningBranchNo != null)
                WarningBranchNo = fdata.WarningBranchNo.toString();

            // Writes "address,serial,branch". For example, key "AA:BB" with a null serial and
            // branch 3 gives "AA:BB,,3" under BluetoothLeDevice1. Each slot is its own commit.
            // Fields are joined without escaping, so a comma inside any of them changes how many
            // parts the reader sees.
            setStrPrm(this.BLUETOOTH_DEVICE+cntDevice, key + "," + SerialNo + "," + WarningBranchNo);
        }
        // 使用しない枠は空文字でクリアする
        int cnt = items.size();
        // The pre-increment starts at the first unused slot. With one device, cnt becomes 2 and
        // only slot 2 is cleared. With none, slots 1 and 2 are both cleared. With two or more
        // devices the loop body never runs.
        for (++cnt; cnt <= 2; ++cnt) {
            setStrPrm(this.BLUETOOTH_DEVICE+cnt, "");
        }
    }

    /**
     * AV-iC接続デバイスをkeyValueStoreから取得する
     * @return 接続デバイス
     */
    public LinkedHashMap<String, DeviceAttr> BluetoothLeDevice() {
        // LinkedHashMap keeps slot 1's device ahead of slot 2's in iteration order, matching the
        // order they were written.
        LinkedHashMap<String, DeviceAttr> rltItems = new LinkedHashMap<String, DeviceAttr>();
        // Only slots 1 and 2 are read, so anything written under a higher slot number is not
        // returned.
        for (Integer cnt = 1; cnt <= 2; cnt++) {
            String s = this.getStrPrm(this.BLUETOOTH_DEVICE+cnt.toString(), "");
            // Blank slots are skipped, whether the writer cleared them or they were never written.
            if (!TextUtils.isEmpty(s)) {

                // A limit of 0 drops trailing empty strings, so "AA:BB,," splits into one part and
                // "AA:BB,SN1," into two. An empty middle field, as in "AA:BB,,3", stays as an
                // empty part, so three parts come back.
                String[] items = s.split(",", 0);
                DeviceAttr fdata = new DeviceAttr();
                // One part means neither a serial nor a branch was stored; SerialNo becomes empty
                // text, not null, matching what the writer turns null into.
                if (items.length == 1) {
                    fdata.Address = items[0];
                    fdata.SerialNo = "";
                    fdata.WarningBranchNo = null;
                    // In every branch the record is keyed by its address. If both slots hold the
                    // same address, slot 2's record replaces slot 1's, and the key keeps its first
                    // position.
                    rltItems.put(items[0], fdata);
                }
                else if (items.length == 2) {
                    fdata.Address = items[0];
                    fdata.SerialNo = items[1].trim();
                    fdata.WarningBranchNo = null;
                    rltItems.put(items[0], fdata);
                }
                else if (items.length == 3) {
                    fdata.Address = items[0];
                    fdata.SerialNo = items[1].trim();
                    fdata.WarningBranchNo = Integer.valueOf(items[2]);
                    rltItems.put(items[0], fdata);
                }
            }
        }
        // A record with more than three parts matches no branch and is left out, so the map can
        // hold fewer entries than there are non-empty slots.
        return rltItems;
    }

    /**
     * BluetoothLe接続待機時間を保存する
     * @param val BluetoothLe接続待機時間
     */
    public void BluetoothLeWaitValue(Integer val) {
        // val.toString() requires a non-null Integer; the text is read back by Integer.valueOf.
        setStrPrm(this.BLUETOOTH_WAIT_VALUE, val.toString());
    }

    /**
     * BluetoothLe接続待機時間を取得する
     * @return BluetoothLe接続待機時間
     */
    public Integer BluetoothLeWaitValue() {
        // Returns 1000 until a value is stored. Stored text must parse as an int.
        return Integer.valueOf(this.getStrPrm(this.BLUETOOTH_WAIT_VALUE, "1000"));
    }

    /**
     * カーナビ連携Flagを保存する
     * @param val カーナビ連携Flag
     */
    public void CarNaviCooperative(Integer val) {
        // String.valueOf writes the Integer's decimal text. The getter reads it back with
        // parseInt, which needs integer text, so pass a non-null value.
        setStrPrm(this.CAR_NAVI_COOPERATIVE, String.valueOf(val));
    }

    /**
     * カーナビ連携Flagを取得する
     * @return カーナビ連携Flag
     */
    public Integer CarNaviCooperative() {
        // parseInt yields an int that is boxed for the Integer return; the default is 0.
        return Integer.parseInt(this.getStrPrm(this.CAR_NAVI_COOPERATIVE, "0"));
    }

    /**
     * モバイルPC-IDを保存する
     * @param val モバイルPC-ID
     */
    public void MobileId(String val) {
        setStrPrm(this.MOBILE_ID, val);
    }
    /**
     * モバイルPC-IDを取得する
     * @return モバイルPC-ID
     */
    public String MobileId() {
        // Empty text until stored; kept as plain text.
        return this.getStrPrm(this.MOBILE_ID, "");
    }

    /**
     * マップURLを保存する
     * @param val マップURL
     */
    public void MapUrl(String val) {
    	setStrPrm(this.MAP_URL, val);
    }

    /**
     * マップURLを取得する
     * @return マップURL
     */
    public String MapUrl() {
        // An empty URL is returned until one is stored, so callers must handle a missing URL as
        // empty text.
        return this.getStrPrm(this.MAP_URL, "");
    }

    /**
     * マップデフォルト縮尺を保存する
     * @param val マップデフォルト縮尺
     */
    public void MapScale(String val) {
        setStrPrm(this.MAP_SCALE, val);
    }
    /**
     * マップデフォルト縮尺を取得する
     * @return マップデフォルト縮尺
     */
    public String MapScale() {
        // The default scale "10000" is returned as a string. Any numeric parsing is left to
        // callers.
        return this.getStrPrm(this.MAP_SCALE, "10000");
    }

    /**
     * マップ情報アイコン表示ON/OFFを保存する
     * @param val マップ情報アイコン表示ON/OFF
     */
    public void MapLocationIconOnOff(String val) {
    	setStrPrm(this.MAP_LOCATION_ICON_ONOFF, val);
    }
    /**
     * マップ情報アイコン表示ON/OFFを取得する
     * @return マップ情報アイコン表示ON/OFF
     */
    public String MapLocationIconOnOff() {
        // Map display defaults: location icons and photo icons start at "1", while visit-only and
        // labels start at "0".
        return this.getStrPrm(this.MAP_LOCATION_ICON_ONOFF, "1");
    }

    /**
     * マップ情報アイコン表示条件を保存する
     * @param val マップ情報アイコン表示条件
     */
    public void MapLocationIconCondition(String val) {
    	setStrPrm(this.MAP_LOCATION_ICON_CONDITION, val);
    }
    /**
     * マップ情報アイコン表示条件を取得する
     * @return マップ情報アイコン表示条件
     */
    public String MapLocationIconCondition() {
        // Returns "1" until another display condition is stored.
        return this.getStrPrm(this.MAP_LOCATION_ICON_CONDITION, "1");
    }

    /**
     * マップ訪問情報表示ON/OFFを保存する
     * @param val マップ訪問情報表示ON/OFF
     */
    public void MapVisitOnlyOnOff(String val) {
    	setStrPrm(this.MAP_VISITONLY_ONOFF, val);
    }
    /**
     * マップ訪問情報表示ON/OFFを取得する
     * @return マップ訪問情報表示ON/OFF
     */
    public String MapVisitOnlyOnOff() {
        return this.getStrPrm(this.MAP_VISITONLY_ONOFF, "0");
    }

    /**
     * マップ情報ラベル表示ON/OFFを保存する
     * @param val マップ情報ラベル表示ON/OFF
     */
    public void MapLocationLabelOnOff(String val) {
    	setStrPrm(this.MAP_LOCATION_LABEL_ONOFF, val);
    }
    /**
     * マップ情報ラベル表示ON/OFFを取得する
     * @return マップ情報ラベル表示ON/OFF
     */
    public String MapLocationLabelOnOff() {
        return this.getStrPrm(this.MAP_LOCATION_LABEL_ONOFF, "0");
    }

    /**
     * マップ写真アイコン表示ON/OFFを保存する
     * @param val マップ写真アイコン表示ON/OFF
     */
    public void MapPhotoIconOnOff(String val) {
    	setStrPrm(this.MAP_PHOTO_ICON_ONOFF, val);
    }
    /**
     * マップ写真アイコン表示ON/OFFを取得する
     * @return マップ写真アイコン表示ON/OFF
     */
    public String MapPhotoIconOnOff() {
        return this.getStrPrm(this.MAP_PHOTO_ICON_ONOFF, "1");
    }

    /**
     * ルート検索自動ランON/OFFを保存する
     * @param val ルート検索自動ランON/OFF
     */
    public void SearchRouteAutoRun(String val) {
    	setStrPrm(this.SEARCH_ROUTE_AUTORUN, val);
    }
    /**
     * ルート検索自動ランON/OFFを取得する
     * @return ルート検索自動ランON/OFF
     */
    public String SearchRouteAutoRun() {
        // Route-search defaults: auto run is "1", movement is "1" and toll road is "0", all
        // returned as strings.
        return this.getStrPrm(this.SEARCH_ROUTE_AUTORUN, "1");
    }

    /**
     * 移動手段を保存する
     * @param val 移動手段
     */
    public void Movement(String val) {
    	setStrPrm(this.MOVEMENT, val);
    }
    /**
     * 移動手段を取得する
     * @return 移動手段
     */
    public String Movement() {
        return this.getStrPrm(this.MOVEMENT, "1");
    }

    /**
     * 有料道路ON/OFFを保存する
     * @param val 有料道路ON/OFF
     */
    public void TollRoad(String val) {
    	setStrPrm(this.TOLL_ROAD, val);
    }
    /**
     * 有料道路ON/OFFを取得する
     * @return 有料道路ON/OFF
     */
    public String TollRoad() {
        return this.getStrPrm(this.TOLL_ROAD, "0");
    }

    /**
     * 予定一覧のルート検索結果を保存する
     * @param val 予定一覧のルート検索結果
     */
    public void SearchRouteResultSchedule(String val) {
    	setStrPrm(this.SEARCH_ROUTE_RESULT_SCHEDULE, val);
    }
    /**
     * 予定一覧のルート検索結果を取得する
     * @return 予定一覧のルート検索結果
     */
    public String SearchRouteResultSchedule() {
        // Both stored route results, this one and the map screen's, read "0" until something is
        // saved.
        return this.getStrPrm(this.SEARCH_ROUTE_RESULT_SCHEDULE, "0");
    }

    /**
     * マップ画面のルート検索結果を保存する
     * @param val マップ画面のルート検索結果
     */
    public void SearchRouteResultMap(String val) {
    	setStrPrm(this.SEARCH_ROUTE_RESULT_MAP, val);
    }
    /**
     * マップ画面のルート検索結果を取得する
     * @return マップ画面のルート検索結果
     */
    public String SearchRouteResultMap() {
        return this.getStrPrm(this.SEARCH_ROUTE_RESULT_MAP, "0");
    }

    /**
     * 自動ログインON/OFFを保存する
     * @param val 自動ログインON/OFF
     */
    public void AutoLoginOnOff(String val) {
        setStrPrm(this.AUTO_LOGIN_ON_OFF, val);
    }
    /**
     * 自動ログインON/OFFを取得する
     * @return 自動ログインON/OFF
     */
    public String AutoLoginOnOff() {
        // Auto login defaults to "0", while startup defaults to "1".
        return this.getStrPrm(this.AUTO_LOGIN_ON_OFF, "0");
    }

    /**
     * スタートアップON/OFFを保存する
     * @param val スタートアップON/OFF
     */
    public void StartUpOnOff(String val) {
        setStrPrm(this.START_UP_ON_OFF, val);
    }
    /**
     * スタートアップON/OFFを取得する
     * @return スタートアップON/OFF
     */
    public String StartUpOnOff() {
        // Defaults to "1", so isStartupOn() is true on a fresh install.
        return this.getStrPrm(this.START_UP_ON_OFF, "1");
    }

	/**
	 * @return 起動して良い状態であるなら true、そうでないなら false
	 */
	public boolean isStartupOn() {
		// Only the exact text "1" counts as on; "0", empty or any other stored text gives false.
		// Calling equals on the literal also keeps a null from being the receiver.
		return "1".equals(StartUpOnOff());
	}

    /**
     * 予定画面初期表示設定を保存する
     * @param val 予定画面初期表示設定
     */
    public void ScheduleInitialScreen(String val) {
        setStrPrm(this.SCHEDULE_INITIAL_SCREEN, val);
    }
    /**
     * 予定画面初期表示設定を取得する
     * @return 予定画面初期表示設定
     */
    public String ScheduleInitialScreen() {
        // Returns "2" when unset; FontSize uses the same default text.
        return this.getStrPrm(this.SCHEDULE_INITIAL_SCREEN, "2");
    }

    /**
     * 実績コメント入力ON/OFFを保存する
     * @param val 実績コメント入力ON/OFF
     */
    public void ResultsCommentOnOff(String val) {
        setStrPrm(this.RESULTS_COMMENT_ON_OFF, val);
    }
    /**
     * 実績コメント入力ON/OFFを取得する
     * @return 実績コメント入力ON/OFF
     */
    public String ResultsCommentOnOff() {
        return this.getStrPrm(this.RESULTS_COMMENT_ON_OFF, "1");
    }

    /**
     * 個別の完了ボタン有効無効を保存する
     * @param val 個別の完了ボタン有効無効
     */
    public void ScheduleCompletionOnOff(String val) {
        setStrPrm(this.SCHEDULE_COMPLETION_ON_OFF, val);
    }
    /**
     * 個別の完了ボタン有効無効を取得する
     * @return 個別の完了ボタン有効無効
     */
    public String ScheduleCompletionOnOff() {
        // Defaults to "0" until another value is stored.
        return this.getStrPrm(this.SCHEDULE_COMPLETION_ON_OFF, "0");
    }

    /**
     * フォントを保存する
     * @param val フォントサイズ
     */
    public void FontSize(String val) {
        setStrPrm(this.FONT_SIZE, val);
    }
    /**
     * フォントを取得する
     * @return フォントサイズ
     */
    public String FontSize() {
        return this.getStrPrm(this.FONT_SIZE, "2");
    }

    /**
     * 受発信ステータスを保存する
     * @param val 受発信ステータス（連番）
     */
    public void StatusNo(String val) {
        setStrPrm(this.STATUS_NO, val);
    }
    /**
     * 受発信ステータスを取得する
     * @return 受発信ステータス（連番）
     */
    public String StatusNo() {
        // Empty until stored. This method only reads; the caller supplies and stores each serial
        // value.
        return this.getStrPrm(this.STATUS_NO, "");
    }

    /**
     * 実績ステータスを保存する
     * @param val 実績ステータス（連番）
     */
    public void ResultStatusNo(String val) {
        setStrPrm(this.RESULT_STATUS_NO, val);
    }
    /**
     * 実績ステータスを取得する
     * @return 実績ステータス（連番）
     */
    public String ResultStatusNo() {
        // Same as StatusNo: empty until the caller stores a value.
        return this.getStrPrm(this.RESULT_STATUS_NO, "");
    }

    /**
     * お知らせ保存日数を保存する
     * @param val お知らせ保存日数
     */
    public void MessageSaveDays(String val) {
        setStrPrm(this.MESSAGE_SAVE_DAYS, val);
    }
    /**
     * お知らせ保存日数を取得する
     * @return お知らせ保存日数
     */
    public String MessageSaveDays() {
        // Returns empty text when unset, while LogSaveDays returns "0". Callers that parse these
        // two must handle different defaults.
        return this.getStrPrm(this.MESSAGE_SAVE_DAYS, "");
    }

    /**
     * ログレベル保存日数を保存する
     * @param val ログレベル保存日数
     */
    public void LogSaveDays(String val) {
        setStrPrm(this.LOG_SAVE_DAYS, val);
    }
    /**
     * ログレベル保存日数を取得する
     * @return ログレベル保存日数
     */
    public String LogSaveDays() {
        // Returns "0" as text when unset; unlike MessageSaveDays, an empty value never comes back
        // by default.
        return this.getStrPrm(this.LOG_SAVE_DAYS, "0");
    }

    /**
     * WebサービスURLを保存する
     * @param val WebサービスURL
     */
    public void WebServiceUrl(String val) {
    	setStrPrm(this.WEB_SERVICE_URL, val);
    }

    /**
     * WebサービスURLを取得する
     * @return WebサービスURL
     */
    public String WebServiceUrl() {
        // Empty until stored, like LbsApiUrl, so an unconfigured endpoint reads as empty text.
        return this.getStrPrm(this.WEB_SERVICE_URL, "");
    }

    /**
     * LBS Registration IDを保存する
     * @param val LBS Registration ID
     */
    public void LbsRegistrationId(String val) {
        // Same pattern as Password: encrypted with the UserId stored at this moment before being
        // saved.
        String keyBase = this.UserId();
        val = ComCipher.getInstance().Encrypt(keyBase, val);
        setStrPrm(this.LBS_REGISTRATION_ID, val);
    }
    /**
     * LBS Registration IDを取得する
     * @return LBS Registration ID
     */
    public String LbsRegistrationId() {
        // Decrypts with the UserId stored at read time. The result matches what was saved only if
        // UserId is unchanged since the store.
        String val = this.getStrPrm(this.LBS_REGISTRATION_ID, "");
        String keyBase = this.UserId();
        return ComCipher.getInstance().Dencrypt(keyBase, val);
    }

    /**
     * LBS 暗号化キーを保存する
     * @param val LBS 暗号化キー
     */
    public void LbsAuthKey(String val) {
        // Encrypted with the current UserId before storing, like LbsRegistrationId.
        String keyBase = this.UserId();
        val = ComCipher.getInstance().Encrypt(keyBase, val);
        setStrPrm(this.LBS_AUTH_KEY, val);
    }
    /**
     * LBS 暗号化キーを取得する
     * @return LBS 暗号化キー
     */
    public String LbsAuthKey() {
        // Reads the stored ciphertext and passes the current UserId as key base; with nothing
        // stored, empty text reaches Dencrypt.
        String val = this.getStrPrm(this.LBS_AUTH_KEY, "");
        String keyBase = this.UserId();
        return ComCipher.getInstance().Dencrypt(keyBase, val);
    }

    /**
     * LBS APIのURLを保存する
     * @param val LBS APIのURL
     */
    public void LbsApiUrl(String val) {
        setStrPrm(this.LBS_API_URL, val);
    }
    /**
     * LBS APIのURLを取得する
     * @return LBS APIのURL
     */
    public String LbsApiUrl() {
        return this.getStrPrm(this.LBS_API_URL, "");
    }

    /**
     * ダウンロード日時を保存する
     * @param val ダウンロード日時
     */
    public void DownloadDate(String val) {
        setStrPrm(this.DOWNLOAD_DATE, val);
    }
    /**
     * ダウンロード日時を取得する
     * @return ダウンロード日時
     */
    public String DownloadDate() {
        // Until a time is stored, every DownloadDate getter returns the fixed text "1900/01/01
        // 00:00:00" rather than empty text. Code that writes these keys in the same layout gets
        // values shaped like the default.
        return this.getStrPrm(this.DOWNLOAD_DATE, "1900/01/01 00:00:00");
    }

    /**
     * システムテーブルダウンロード日時を保存する
     * @param val システムテーブルダウンロード日時
     */
    public void DownloadDateSystem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SYSTEM, val);
    }
    /**
     * システムテーブルダウンロード日時を取得する
     * @return システムテーブルダウンロード日時
     */
    public String DownloadDateSystem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SYSTEM, "1900/01/01 00:00:00");
    }

    /**
     * 会社マスタテーブルダウンロード日時を保存する
     * @param val 会社マスタテーブルダウンロード日時
     */
    public void DownloadDateCompany(String val) {
        setStrPrm(this.DOWNLOAD_DATE_COMPANY, val);
    }
    /**
     * 会社マスタテーブルダウンロード日時を取得する
     * @return 会社マスタテーブルダウンロード日時
     */
    public String DownloadDateCompany() {
        return this.getStrPrm(this.DOWNLOAD_DATE_COMPANY, "1900/01/01 00:00:00");
    }

    /**
     * アカウントマスタテーブルダウンロード日時を保存する
     * @param val アカウントマスタテーブルダウンロード日時
     */
    public void DownloadDateAccount(String val) {
        setStrPrm(this.DOWNLOAD_DATE_ACCOUNT, val);
    }
    /**
     * アカウントマスタテーブルダウンロード日時を取得する
     * @return アカウントマスタテーブルダウンロード日時
     */
    public String DownloadDateAccount() {
        return this.getStrPrm(this.DOWNLOAD_DATE_ACCOUNT, "1900/01/01 00:00:00");
    }

    /**
     * ステータスマスタテーブルダウンロード日時を保存する
     * @param val ステータスマスタテーブルダウンロード日時
     */
    public void DownloadDateStatus(String val) {
        setStrPrm(this.DOWNLOAD_DATE_STATUS, val);
    }
    /**
     * ステータスマスタテーブルダウンロード日時を取得する
     * @return ステータスマスタテーブルダウンロード日時
     */
    public String DownloadDateStatus() {
        return this.getStrPrm(this.DOWNLOAD_DATE_STATUS, "1900/01/01 00:00:00");
    }

    /**
     * 警報マスタテーブルダウンロード日時を保存する
     * @param val 警報マスタテーブルダウンロード日時
     */
    public void DownloadDateWarning(String val) {
        setStrPrm(this.DOWNLOAD_DATE_WARNING, val);
    }
    /**
     * 警報マスタテーブルダウンロード日時を取得する
     * @return 警報マスタテーブルダウンロード日時
     */
    public String DownloadDateWarning() {
        return this.getStrPrm(this.DOWNLOAD_DATE_WARNING, "1900/01/01 00:00:00");
    }

    /**
     * 項目マスタテーブルダウンロード日時を保存する
     * @param val 項目マスタテーブルダウンロード日時
     */
    public void DownloadDateItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_ITEM, val);
    }
    /**
     * 項目マスタテーブルダウンロード日時を取得する
     * @return 項目マスタテーブルダウンロード日時
     */
    public String DownloadDateItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_ITEM, "1900/01/01 00:00:00");
    }

    /**
     * 端末マスタテーブルダウンロード日時を保存する
     * @param val 端末マスタテーブルダウンロード日時
     */
    public void DownloadDateTerminal(String val) {
        setStrPrm(this.DOWNLOAD_DATE_TERMINAL, val);
    }
    /**
     * 端末マスタテーブルダウンロード日時を取得する
     * @return 端末マスタテーブルダウンロード日時
     */
    public String DownloadDateTerminal() {
        return this.getStrPrm(this.DOWNLOAD_DATE_TERMINAL, "1900/01/01 00:00:00");
    }

    /**
     * 地点一覧ダウンロード日時を保存する
     * @param val 地点一覧ダウンロード日時
     */
    public void DownloadDateLocation(String val) {
        setStrPrm(this.DOWNLOAD_DATE_LOCATION, val);
    }
    /**
     * 地点一覧ダウンロード日時を取得する
     * @return 地点一覧ダウンロード日時
     */
    public String DownloadDateLocation() {
        return this.getStrPrm(this.DOWNLOAD_DATE_LOCATION, "1900/01/01 00:00:00");
    }

    /**
     * 地点ファイル実績項目ダウンロード日時を保存する
     * @param val 地点ファイル実績項目ダウンロード日時
     */
    public void DownloadDateLocationFileAttachItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_LOCATION_FILEATTACHITEM, val);
    }
    /**
     * 地点ファイル実績項目ダウンロード日時を取得する
     * @return 地点ファイル実績項目ダウンロード日時
     */
    public String DownloadDateLocationFileAttachItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_LOCATION_FILEATTACHITEM, "1900/01/01 00:00:00");
    }

    /**
     * 地点画像実績ダウンロード日時を保存する
     * @param val 地点画像実績ダウンロード日時
     */
    public void DownloadDateLocationImage(String val) {
        setStrPrm(this.DOWNLOAD_DATE_LOCATION_IMAGE, val);
    }
    /**
     * 地点画像実績ダウンロード日時を取得する
     * @return 地点画像実績ダウンロード日時
     */
    public String DownloadDateLocationImage() {
        return this.getStrPrm(this.DOWNLOAD_DATE_LOCATION_IMAGE, "1900/01/01 00:00:00");
    }

    /**
     * 写真ダウンロード日時を保存する
     * @param val 写真ダウンロード日時
     */
    public void DownloadDatePhoto(String val) {
        setStrPrm(this.DOWNLOAD_DATE_PHOTO, val);
    }
    /**
     * 写真ダウンロード日時を取得する
     * @return 写真ダウンロード日時
     */
    public String DownloadDatePhoto() {
        return this.getStrPrm(this.DOWNLOAD_DATE_PHOTO, "1900/01/01 00:00:00");
    }

    /**
     * 写真画像ダウンロード日時を保存する
     * @param val 写真画像ダウンロード日時
     */
    public void DownloadDatePhotoImage(String val) {
        setStrPrm(this.DOWNLOAD_DATE_PHOTO_IMAGE, val);
    }
    /**
     * 写真画像ダウンロード日時を取得する
     * @return 写真画像ダウンロード日時
     */
    public String DownloadDatePhotoImage() {
        return this.getStrPrm(this.DOWNLOAD_DATE_PHOTO_IMAGE, "1900/01/01 00:00:00");
    }

    /**
     * 予定一覧ダウンロード日時を保存する
     * @param val 予定一覧ダウンロード日時
     */
    public void DownloadDateSchedule(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE, val);
    }
    /**
     * 予定一覧ダウンロード日時を取得する
     * @return 予定一覧ダウンロード日時
     */
    public String DownloadDateSchedule() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE, "1900/01/01 00:00:00");
    }

    /**
     * 予定画像実績ダウンロード日時を保存する
     * @param val 予定画像実績ダウンロード日時
     */
    public void DownloadDateScheduleImage(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_IMAGE, val);
    }
    /**
     * 予定画像実績ダウンロード日時を取得する
     * @return 予定画像実績ダウンロード日時
     */
    public String DownloadDateScheduleImage() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_IMAGE, "1900/01/01 00:00:00");
    }

    /**
     * 予定ファイル実績項目ダウンロード日時を保存する
     * @param val 予定ファイル実績項目ダウンロード日時
     */
    public void DownloadDateScheduleFileAttachItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_FILEATTACHITEM, val);
    }
    /**
     * 予定ファイル実績項目ダウンロード日時を取得する
     * @return 予定ファイル実績項目ダウンロード日時
     */
    public String DownloadDateScheduleFileAttachItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_FILEATTACHITEM, "1900/01/01 00:00:00");
    }

    /**
     * 予定項目ダウンロード日時を保存する
     * @param val 予定項目ダウンロード日時
     */
    public void DownloadDateScheduleItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_ITEM, val);
    }
    /**
     * 予定項目ダウンロード日時を取得する
     * @return 予定項目ダウンロード日時
     */
    public String DownloadDateScheduleItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_ITEM, "1900/01/01 00:00:00");
    }

    /**
     * 他ユーザダウンロード日時を保存する
     * @param val 他ユーザダウンロード日時
     */
    public void DownloadDateOtherUser(String val) {
        setStrPrm(this.DOWNLOAD_DATE_OTHER_USER, val);
    }
    /**
     * 他ユーザダウンロード日時を取得する
     * @return 他ユーザダウンロード日時
     */
    public String DownloadDateOtherUser() {
        return this.getStrPrm(this.DOWNLOAD_DATE_OTHER_USER, "1900/01/01 00:00:00");
    }

    /**
     * 他ユーザ予定一覧ダウンロード日時を保存する
     * @param val 他ユーザ予定一覧ダウンロード日時
     */
    public void DownloadDateScheduleOtherUser(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER, val);
    }
    /**
     * 他ユーザ予定一覧ダウンロード日時を取得する
     * @return 他ユーザ予定一覧ダウンロード日時
     */
    public String DownloadDateScheduleOtherUser() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER, "1900/01/01 00:00:00");
    }

    /**
     * 他ユーザ予定画像実績ダウンロード日時を保存する
     * @param val 他ユーザ予定画像実績ダウンロード日時
     */
    public void DownloadDateScheduleImageOtherUser(String val) {
        // These methods put Image before OtherUser in their names, but the value is saved under
        // the key "DownloadDateScheduleOtherUserImage".
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_IMAGE, val);
    }
    /**
     * 他ユーザ予定画像実績ダウンロード日時を取得する
     * @return 他ユーザ予定画像実績ダウンロード日時
     */
    public String DownloadDateScheduleImageOtherUser() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_IMAGE, "1900/01/01 00:00:00");
    }

    /**
     * 他ユーザファイル実績項目ダウンロード日時を保存する
     * @param val 他ユーザファイル実績項目ダウンロード日時
     */
    public void DownloadDateScheduleOtherUserFileAttachItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_FILEATTACHITEM, val);
    }
    /**
     * 他ユーザファイル実績項目ダウンロード日時を取得する
     * @return 他ユーザファイル実績項目ダウンロード日時
     */
    public String DownloadDateScheduleOtherUserFileAttachItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_FILEATTACHITEM, "1900/01/01 00:00:00");
    }

    /**
     * 他ユーザ予定項目ダウンロード日時を保存する
     * @param val 他ユーザ予定項目ダウンロード日時
     */
    public void DownloadDateScheduleOtherUserItem(String val) {
        setStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_ITEM, val);
    }
    /**
     * 他ユーザ予定項目ダウンロード日時を取得する
     * @return 他ユーザ予定項目ダウンロード日時
     */
    public String DownloadDateScheduleOtherUserItem() {
        return this.getStrPrm(this.DOWNLOAD_DATE_SCHEDULE_OTHER_USER_ITEM, "1900/01/01 00:00:00");
    }

    /**
     * お知らせダウンロード日時を保存する
     * @param val お知らせダウンロード日時
     */
    public void DownloadDateMessage(String val) {
        setStrPrm(this.DOWNLOAD_DATE_MESSAGE, val);
    }
    /**
     * お知らせダウンロード日時を取得する
     * @return お知らせダウンロード日時
     */
    public String DownloadDateMessage() {
        return this.getStrPrm(this.DOWNLOAD_DATE_MESSAGE, "1900/01/01 00:00:00");
    }

    /**
     * グループダウンロード日時を保存する
     * @param val グループダウンロード日時
     */
    public void DownloadDateGroup(String val) {
        setStrPrm(this.DOWNLOAD_DATE_GROUP, val);
    }
    /**
     * グループダウンロード日時を取得する
     * @return グループダウンロード日時
     */
    public String DownloadDateGroup() {
        return this.getStrPrm(this.DOWNLOAD_DATE_GROUP, "1900/01/01 00:00:00");
    }

    /**
     * 次回表示フラグを保存する
     * @param val 次回表示フラグ
     */
    public void MessageOpenFlag(String val) {
        setStrPrm(this.MESSAGE_OPENFLAG, val);
    }
    /**
     * 次回表示フラグを取得する
     * @return 次回表示フラグ
     */
    public String MessageOpenFlag() {
        // Defaults to "0" until a flag is stored.
        return this.getStrPrm(this.MESSAGE_OPENFLAG, "0");
    }

    /**
     * お知らせ表示期間を保存する
     * @param val お知らせ表示期間
     */
    public void MessageRangeDatetime(String val) {
        setStrPrm(this.MESSAGE_RANGE_DATETIME, val);
    }
    /**
     * お知らせ表示期間を取得する
     * @return お知らせ表示期間
     */
    public String MessageRangeDatetime() {
        // The display period is stored as text and reads "0" when unset.
        return this.getStrPrm(this.MESSAGE_RANGE_DATETIME, "0");
    }

    /**
     * お知らせ表示の並び順を保存する
     * @param val 並び順
     */
    public void MessageOrder(String val) {
        setStrPrm(this.MESSAGE_ORDER, val);
    }
    /**
     * お知らせ表示の並び順を取得する
     * @return 並び順
     */
    public String MessageOrder() {
        // The message order reads "1" when unset.
        return this.getStrPrm(this.MESSAGE_ORDER, "1");
    }

    /**
     * イン・アウト履歴保存ON/OFFを保存する
     * @param val イン・アウト履歴保存ON/OFF
     */
    public void LogInOut(String val) {
        setStrPrm(this.LOG_IN_OUT, val);
    }
    /**
     * イン・アウト履歴保存ON/OFFを取得する
     * @return イン・アウト履歴保存ON/OFF
     */
    public String LogInOut() {
        // The in/out history flag reads "0" until stored.
        return this.getStrPrm(this.LOG_IN_OUT, "0");
    }

    /**
     * 警報サービス利用可否を保存する
     * @param val 警報サービス利用可否
     */
    public void WarningFlag(String val) {
        setStrPrm(this.WARNING_FLAG, val);
    }
    /**
     * 警報サービス利用可否を取得する
     * @return 警報サービス利用可否
     */
    public String WarningFlag() {
        // Defaults to "1", so the warning service reads as usable until another value is stored.
        return this.getStrPrm(this.WARNING_FLAG, "1");
    }

    /**
     * 位置情報取得時の基準位置　緯度を保存する
     * @param val 緯度
     */
    public void PivotLat(double val) {
        // String.valueOf keeps enough digits that Double.valueOf reads back the same double.
        setStrPrm(this.PIVOT_LAT, String.valueOf(val));
    }
    /**
     * 位置情報取得時の基準位置　緯度を取得する
     * @return 緯度
     */
    public double PivotLat() {
        // The default "0" parses to 0.0, so an unset pivot latitude cannot be told apart from a
        // stored 0.0.
        return Double.valueOf(this.getStrPrm(this.PIVOT_LAT, "0"));
    }

    /**
     * 位置情報取得時の基準位置　経度を保存する
     * @param val 経度
     */
    public void PivotLon(double val) {
        setStrPrm(this.PIVOT_LON, String.valueOf(val));
    }
    /**
     * 位置情報取得時の基準位置　経度を取得する
     * @return 経度
     */
    public double PivotLon() {
        // Same as PivotLat: unset and a stored 0.0 both return 0.0.
        return Double.valueOf(this.getStrPrm(this.PIVOT_LON, "0"));
    }

    /**
     * 基準位置送信日時を保存する
     * @param val 基準位置送信日時
     */
    public void PivotLocationDate(long val) {
        // Saved as the decimal text of the long.
        setStrPrm(this.PIVOT_DATE, String.valueOf(val));
    }
    /**
     * 基準位置送信日時を取得する
     * @return 基準位置送信日時
     */
    public long PivotLocationDate() {
        // Parsed with Long.valueOf and unboxed; returns 0 when unset.
        return Long.valueOf(this.getStrPrm(this.PIVOT_DATE, "0"));
    }

    /**
     * 正情報受信間隔を保存する
     * @param val 正情報受信間隔
     */
    public void judgementTime(float val) {
        // Saved as float text from String.valueOf, e.g. 2.5f becomes "2.5", which Float.valueOf
        // reads back.
        setStrPrm(this.JUDGEMENT_TIME, String.valueOf(val));
    }
    /**
     * 正情報受信間隔を取得する
     * @return 正情報受信間隔
     */
    public float judgementTime() {
        // Returns 0.0f when unset; stored text must parse as a float.
        return Float.valueOf(this.getStrPrm(this.JUDGEMENT_TIME, "0"));
    }

    /**
     * 取得時間超過値を保存する
     * @param val 取得時間超過値
     */
    public void PositionCorrection_Time(String val) {
        // The string is stored exactly as given, but the getter parses it as an int. Only integer
        // text such as "5" can be read back; "5.0" makes the getter throw NumberFormatException.
        setStrPrm(this.POSITIONCORRECTION_TIME, val);
    }
    /**
     * 取得時間超過値を取得する
     * @return 取得時間超過値
     */
    public int PositionCorrection_Time() {
        // Returns 5 when unset.
        return Integer.valueOf(this.getStrPrm(this.POSITIONCORRECTION_TIME, "5"));
    }

    /**
     * 取得速度超過時　Km/hを保存する
     * @param val Km/h
     */
    public void PositionCorrection_Speed(String val) {
        // Same string-in, int-out pair as PositionCorrection_Time: the text stored here must be
        // integer text such as "150".
        setStrPrm(this.POSITIONCORRECTION_SPEED, val);
    }
    /**
     * 取得速度超過時　Km/hを取得する
     * @return Km/h
     */
    public int PositionCorrection_Speed() {
        // Returns 150 when unset.
        return Integer.valueOf(this.getStrPrm(this.POSITIONCORRECTION_SPEED, "150"));
    }

    /**
     * アプリケーションバージョンを保存する
     * @param val アプリケーションバージョン
     */
    public void ApplicationVersion(String val) {
        setStrPrm(this.APPLICATION_VERSION, val);
    }
    /**
     * アプリケーションバージョンを取得する
     * @return アプリケーションバージョン
     */
    public String ApplicationVersion() {
        // Empty until a version string is stored.
        return this.getStrPrm(this.APPLICATION_VERSION, "");
    }

    /**
     * 強制DBクリア要求Flagを保存する
     * @param val 強制DBクリア要求Flag
     */
    public void LBSDbClear(String val) {
        setStrPrm(this.LBS_DBCLEAR, val);
    }
    /**
     * 強制DBクリア要求Flagを取得する
     * @return 強制DBクリア要求Flag
     */
    public String LBSDbClear() {
        // Defaults differ: this flag reads "0" until stored, whereas TerminalSettingSendFlag and
        // ForceLogSendFlag read "1".
        return this.getStrPrm(this.LBS_DBCLEAR, "0");
    }

    /**
     * デバッグモード稼働Flagを保存する
     * @param val デバッグモード稼働Flag
     */
    public void DebugMode(String val) {
        setStrPrm(this.DEBUG_MODE, val);
    }
    /**
     * デバッグモード稼働Flagを取得する
     * @return デバッグモード稼働Flag
     */
    public String DebugMode() {
        // Reads "0" until another value is stored.
        return this.getStrPrm(this.DEBUG_MODE, "0");
    }

    /**
     * 端末設定送信要求フラグを保存する
     * @param val 端末設定送信要求フラグ
     */
    public void TerminalSettingSendFlag(String val) {
        setStrPrm(this.TERMINALSETTING_SENDFLAG, val);
    }
    /**
     * 端末設定送信要求フラグを取得する
     * @return 端末設定送信要求フラグ
     */
    public String TerminalSettingSendFlag() {
        // Reads "1" until another value is stored.
        return this.getStrPrm(this.TERMINALSETTING_SENDFLAG, "1");
    }

    /**
     * ログ出力の有効を保存する
     * @param val ログ出力の有効
     */
    public void LogValid(String val) {
        setStrPrm(this.LOG_VALID, val);
    }
    /**
     * ログ出力の有効を取得する
     * @return ログ出力の有効
     */
    public String LogValid() {
        // Log output reads as enabled ("1") until another value is stored.
        return this.getStrPrm(this.LOG_VALID, "1");
    }

    /**
     * ログレベルを保存する
     * @param val ログレベル
     */
    public void LogLevel(String val) {
        setStrPrm(this.LOG_LEVEL, val);
    }
    /**
     * ログレベルを取得する
     * @return ログレベル
     */
    public String LogLevel() {
        // The default log level is the single letter "I".
        return this.getStrPrm(this.LOG_LEVEL, "I");
    }

    /**
     * 強制ログ送信要求Flagを保存する
     * @param val 強制ログ送信要求Flag
     */
    public void ForceLogSendFlag(String val) {
        setStrPrm(this.FORCELOG_SENDFLAG, val);
    }
    /**
     * 強制ログ送信要求Flagを取得する
     * @return 強制ログ送信要求Flag
     */
    public String ForceLogSendFlag() {
        // Reads "1" until a value is stored.
        return this.getStrPrm(this.FORCELOG_SENDFLAG, "1");
    }
    
    /**
     * SharedPreferencesのインスタンスを返す。
     * @return SharedPreferencesのインスタンス
     */
    private SharedPreferences getSharedPreferences() {
        // Fetched on every call under the fixed file name "pls". The mode value 4 is passed
        // through unchanged. Every key in this class shares this one file.
        return mContext.getSharedPreferences("pls", 4);
    }

    /**
     * 指定したキーに対応する設定値をSharedPreferencesに保存する。
     * @param name キー
     * @param value 設定値
     */
    public void setStrPrm(String name, String value) {
        // Public, so other code can write any key into this file. A key that also backs a typed
        // getter must hold text that getter's parser accepts.
        mSharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(name, value);
        // commit() performs the write on the calling thread before returning, and each setter call
        // is a separate commit.
        editor.commit();
    }

    /**
     * 指定したキーに対応する設定値をSharedPreferencesから取得する。
     * @param name キー
     * @param defValue 設定値が無い場合のデフォルト値
     */
    private String getStrPrm(String name, String defValue) {
        // getString returns defValue only when the key is absent. Every value here is written with
        // putString, so the value read is a String.
        mSharedPref = getSharedPreferences();
        return mSharedPref.getString(name, defValue);
    }

    /**
     * 温度取得間隔(分ごと)を保存する
     * @param val 温度取得間隔
     */
    public void TemperatureRecordInterval(Integer val) {
        // toString requires a non-null Integer.
        setStrPrm(this.TEMPERATURE_RECORD_INTERVAL, val.toString());
    }

    /**
     * 温度取得間隔(分ごと)を取得する
     * @return 温度取得間隔
     */
    public Integer TemperatureRecordInterval() {
        // Returns 2 when unset; stored text must parse as an int.
        return Integer.valueOf(this.getStrPrm(this.TEMPERATURE_RECORD_INTERVAL, "2"));
    }

    /**
     * 前回温度格納日時を保存する
     * @param val 前回温度格納日時
     */
    public void TemperaturePreviousDate(String val) {
        setStrPrm(this.TEMPERATURE_PREVIOUS_DATE, val);
    }
    /**
     * 前回温度格納日時を取得する
     * @return 前回温度格納日時
     */
    public String TemperaturePreviousDate() {
        // Empty until a previous time is stored; kept as whatever text the caller passes.
        return this.getStrPrm(this.TEMPERATURE_PREVIOUS_DATE, "");
    }

    /**
     * ルート検索対象範囲(緯度:南)を保存する
     * @param val ルート検索対象範囲(緯度:南)
     */
    public void SearchRouteLatitudeSouth(double val) {
        setStrPrm(this.SEARCH_ROUTE_LATITUDE_SOUTH, String.valueOf(val));
    }
    /**
     * ルート検索対象範囲(緯度:南)を取得する
     * @return ルート検索対象範囲(緯度:南)
     */
    public double SearchRouteLatitudeSouth() {
        // The default double is turned into text first, so unset and stored bounds both pass
        // through Double.valueOf. When unset, this returns 20.420481.
        return Double.valueOf(this.getStrPrm(this.SEARCH_ROUTE_LATITUDE_SOUTH, String.valueOf(20.420481)));
    }

    /**
     * ルート検索対象範囲(緯度:北)を保存する
     * @param val ルート検索対象範囲(緯度:北)
     */
    public void SearchRouteLatitudeNorth(double val) {
        setStrPrm(this.SEARCH_ROUTE_LATITUDE_NORTH, String.valueOf(val));
    }
    /**
     * ルート検索対象範囲(緯度:北)を取得する
     * @return ルート検索対象範囲(緯度:北)
     */
    public double SearchRouteLatitudeNorth() {
        // Returns 45.554889 when no north bound is stored.
        return Double.valueOf(this.getStrPrm(this.SEARCH_ROUTE_LATITUDE_NORTH, String.valueOf(45.554889)));
    }

    /**
     * ルート検索対象範囲(経度:東)を保存する
     * @param val ルート検索対象範囲(経度:東)
     */
    public void SearchRouteLongitudeEast(double val) {
        setStrPrm(this.SEARCH_ROUTE_LONGITUDE_EAST, String.valueOf(val));
    }
    /**
     * ルート検索対象範囲(経度:東)を取得する
     * @return ルート検索対象範囲(経度:東)
     */
    public double SearchRouteLongitudeEast() {
        // Returns 153.99025 when no east bound is stored.
        return Double.valueOf(this.getStrPrm(this.SEARCH_ROUTE_LONGITUDE_EAST, String.valueOf(153.99025)));
    }

    /**
     * ルート検索対象範囲(経度:西)を保存する
     * @param val ルート検索対象範囲(経度:西)
     */
    public void SearchRouteLongitudeWest(double val) {
        setStrPrm(this.SEARCH_ROUTE_LONGITUDE_WEST, String.valueOf(val));
    }
    /**
     * ルート検索対象範囲(経度:西)を取得する
     * @return ルート検索対象範囲(経度:西)
     */
    public double SearchRouteLongitudeWest() {
        // Returns 122.934911 when no west bound is stored. With none of the four stored, the
        // bounds span latitude 20.420481 to 45.554889 and longitude 122.934911 to 153.99025.
        return Double.valueOf(this.getStrPrm(this.SEARCH_ROUTE_LONGITUDE_WEST, String.valueOf(122.934911)));
    }

	/**
	 * オーバーレイアプリケーションの動作設定が ON に設定されているか確認する。<br />
	 * また、内部にて {@link #mContext} 変数のNullチェックも行う。
	 * @return 設定が ON に設定されているなら true、そうでないなら false
	 */
	public boolean isEnableOverlayApplication() {
		// Without a context no overlay state can be read, so the answer is false and
		// AppOverlaySettings is not called.
		if (mContext == null) {
			return false;
		}

		// Only OVERLAY_ON counts as enabled; any other state returned by AppOverlaySettings gives
		// false.
		return AppOverlaySettings.getCurrentOverlayState(mContext)
				== AppOverlaySettings.OverlayState.OVERLAY_ON;
	}

	/**
	 * オーバーレイアプリケーションの設定呼び出しインテントを取得する。<br />
	 * また、内部にて {@link #mContext} 変数のNullチェックも行う。
	 * @return 設定呼び出しインテント
	 * @see #shouldMoveToOverlaySettingsScreen()
	 */
	public Intent getOverlayIntent() {
		// Returns null when there is no context, so callers must check the result before starting
		// it.
		if (mContext == null) {
			return null;
		}

		// The intent comes straight from AppOverlaySettings for this context.
		return AppOverlaySettings.getOverlayIntent(mContext);
	}

	/**
	 * オーバーレイアプリケーションの設定画面へ遷移させる必要があるかどうかを確認する
	 * @return 遷移させる必要があるなら true、そうでないなら false(Android 10 未満の端末では、常に false)
	 * @see #getOverlayIntent()
	 */
	public boolean shouldMoveToOverlaySettingsScreen() {
		// && is evaluated left to right and stops at the first false. Below SDK 29 neither setting
		// is read, and with startup off the overlay state is not queried. Example: SDK 30,
		// StartUpOnOff "1" and an overlay state other than ON give true.
		return (Build.VERSION.SDK_INT >= ANDROID_VERSION_10) && isStartupOn() && !isEnableOverlayApplication();
	}

	// ----- バージョン別の定数群 -----------------------------------
	/** Android のバージョンが 10 となるビルド番号 */
	private static final int ANDROID_VERSION_10 = 29;
}
