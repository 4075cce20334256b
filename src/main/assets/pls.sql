-- Schema of assets/pls.db, the database common/ComSQLite copies to the device on first open (name Const.DATABASE_FILE,
-- version 1; user_version stays 0). Every table and column the app's SQL reads or writes.
-- Coordinates that the app reads back with getString and sends later (M_LOCATION's, T_SCHEDULE's results, the two
-- history tables') are TEXT: a REAL read as a string comes back with six significant digits.
-- Rebuild after editing (from the repository root):
--   rm -f src/main/assets/pls.db && python3 -c "import sqlite3; c=sqlite3.connect('src/main/assets/pls.db'); c.executescript(open('src/main/assets/pls.sql').read()); c.commit()"
PRAGMA page_size = 1024;

CREATE TABLE M_SYSTEM (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, MailAddress TEXT, WebIconFolder TEXT, WebIconUrl TEXT, WebTempFolder TEXT,
  GisPhotoFolder TEXT, GisPhotoUrl TEXT, AndroidHelpUrl TEXT, PhotoMaxSize INTEGER, AccountLogValidOnOff TEXT,
  ProcessLogValidOnOff TEXT, ErrorLogValidOnOff TEXT, WarningJudgeInterval INTEGER, JudgmentSpeed REAL, LogValid TEXT,
  LogLevel TEXT);

CREATE TABLE M_COMPANY (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, CompanyId TEXT UNIQUE, CompanyName TEXT, CompanyKana TEXT, ZipCode TEXT,
  Address1 TEXT, Address2 TEXT, TelNo TEXT, FaxNo TEXT, MailAddress TEXT, UserName TEXT, Note TEXT, Latitude REAL,
  Longitude REAL, LoginFailureCount INTEGER);

CREATE TABLE M_ACCOUNT (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, CompanyId TEXT UNIQUE, ManageTerminalAmount INTEGER, MobileTerminalAmount INTEGER,
  OptionValidOnOff01 TEXT, OptionValidOnOff02 TEXT, OptionValidOnOff03 TEXT, OptionValidOnOff04 TEXT,
  OptionValidOnOff05 TEXT, OptionValidOnOff06 TEXT, OptionValidOnOff07 TEXT, OptionValidOnOff08 TEXT,
  ImageEntryAmount INTEGER);

CREATE TABLE M_STATUS (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, StatusNo TEXT, StatusName TEXT, PointSendInterval INTEGER, ResultStatusNo TEXT,
  EmergencyFlag TEXT, CommentInputFlag TEXT);

CREATE TABLE M_WARNING (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, WarningNo INTEGER, WarningBranchNo INTEGER, WarningName TEXT, WarningFlag TEXT,
  OrderOfPriority INTEGER, ValidFlag TEXT, Judgment1Value INTEGER, Judgment1Unit TEXT, Judgment2Value INTEGER,
  Judgment2Unit TEXT, Judgment3Value INTEGER, Judgment3Unit TEXT, ManageTerminalPopupOnOff TEXT,
  MobileTerminalPopupOnOff TEXT, MailContactOnOff TEXT);

CREATE TABLE M_ITEM (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, ManagementNo TEXT UNIQUE, ItemName TEXT, WorkType TEXT);

CREATE TABLE M_GROUP (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, GroupId TEXT UNIQUE, GroupName TEXT, [Order] INTEGER, Order2 TEXT);

CREATE TABLE M_SCHEDULE_TEMPLATE (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateNo TEXT, TemplateName TEXT, GroupId TEXT, UNIQUE (TemplateNo, GroupId));

CREATE TABLE M_TERMINAL (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, TerminalId TEXT, TerminalName TEXT, TelNo TEXT, SerialNo TEXT, MailAddress TEXT,
  PointSendInterval INTEGER, UseFlag TEXT, LBSAuthKey TEXT);

CREATE TABLE M_LOCATION (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, LocationIdType TEXT, LocationId TEXT UNIQUE, LocationType TEXT, LocationName TEXT,
  LocationKana TEXT, ZipCode TEXT, Address1 TEXT, Address2 TEXT, MatchingLevel INTEGER, TelNo TEXT, MailAddress TEXT,
  UserName TEXT, WorkingHours INTEGER, Note TEXT, Latitude TEXT, Longitude TEXT, ParkLatitude TEXT, ParkLongitude TEXT,
  RegistState TEXT, SendFlag TEXT);

CREATE TABLE M_LOCATION_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, LocationId TEXT, ImageNo INTEGER, ImageTitle TEXT, PhotographyDatetime TEXT,
  AttachFilename TEXT, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (LocationId, ImageNo));

CREATE TABLE M_LOCATION_FILE_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, LocationId TEXT, FileNo TEXT, FileTitle TEXT, FileSize TEXT, FileModifyDate TEXT,
  FileAttachname TEXT, FileTypeName TEXT, MimeType TEXT, SourceFolder TEXT, TargetFolder TEXT, Url TEXT, Sort INTEGER,
  DownloadDate TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (LocationId, FileNo));

CREATE TABLE T_PHOTO (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, PhotoId TEXT UNIQUE, Latitude REAL, Longitude REAL, RegistState TEXT, SendFlag TEXT);

CREATE TABLE T_PHOTO_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, PhotoId TEXT, ImageNo INTEGER, ImageTitle TEXT, PhotographyDatetime TEXT,
  AttachFilename TEXT, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (PhotoId, ImageNo));

CREATE TABLE T_SCHEDULE (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, [Order] INTEGER, CarId TEXT, CarName TEXT,
  CarNo TEXT, LocationId TEXT, LocationName TEXT, ResultStatusNo TEXT, DesignateTimeOfStart TEXT, DesignateTimeOfEnd TEXT,
  EstimatedTimeOfArrival TEXT, EstimatedTimeOfDeparture TEXT, ResultsTimeOfArrival TEXT, ResultsCommentOfArrival TEXT,
  ResultsLatitudeOfArrival TEXT, ResultsLongitudeOfArrival TEXT, ResultsTimeOfDeparture TEXT,
  ResultsCommentOfDeparture TEXT, ResultsLatitudeOfDeparture TEXT, ResultsLongitudeOfDeparture TEXT, Note TEXT,
  AttachEntryAmount INTEGER, ManageTerminalUpdateState TEXT, PaymentMethod TEXT, SettlementAmount INTEGER,
  RecoveryType TEXT, RegistState TEXT, ChangeOrderFlag TEXT, ChangeInputFlag TEXT, ChangePositionFlag TEXT, SendFlag TEXT,
  UNIQUE (BusinessDate, ScheduleNo));

CREATE TABLE T_SCHEDULE_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, ImageNo INTEGER, ImageTitle TEXT,
  PhotographyDatetime TEXT, AttachFilename TEXT, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT,
  UNIQUE (BusinessDate, ScheduleNo, ImageNo));

CREATE TABLE T_SCHEDULE_FILE_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, FileNo TEXT, FileTitle TEXT, FileSize TEXT,
  FileModifyDate TEXT, FileAttachname TEXT, FileTypeName TEXT, MimeType TEXT, SourceFolder TEXT, TargetFolder TEXT,
  Url TEXT, Sort INTEGER, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (BusinessDate, ScheduleNo, FileNo));

CREATE TABLE T_SCHEDULE_ITEM (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, ManagementNo TEXT, WorkType TEXT,
  ItemName TEXT, Mount TEXT, CompletionFlag TEXT, RegistState TEXT, SendFlag TEXT,
  UNIQUE (BusinessDate, ScheduleNo, ManagementNo));

CREATE TABLE T_SCHEDULE_OTHER_USER (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, UserId TEXT, BusinessDate TEXT, ScheduleNo INTEGER, [Order] INTEGER, CarId TEXT,
  CarName TEXT, CarNo TEXT, LocationId TEXT, LocationName TEXT, ResultStatusNo TEXT, DesignateTimeOfStart TEXT,
  DesignateTimeOfEnd TEXT, EstimatedTimeOfArrival TEXT, EstimatedTimeOfDeparture TEXT, ResultsTimeOfArrival TEXT,
  ResultsCommentOfArrival TEXT, ResultsLatitudeOfArrival REAL, ResultsLongitudeOfArrival REAL,
  ResultsTimeOfDeparture TEXT, ResultsCommentOfDeparture TEXT, ResultsLatitudeOfDeparture REAL,
  ResultsLongitudeOfDeparture REAL, Note TEXT, AttachEntryAmount INTEGER, ManageTerminalUpdateState TEXT,
  PaymentMethod TEXT, SettlementAmount INTEGER, RecoveryType TEXT, DispFlag INTEGER, RegistState TEXT,
  ChangeOrderFlag TEXT, ChangeInputFlag TEXT, ChangePositionFlag TEXT, SendFlag TEXT,
  UNIQUE (UserId, BusinessDate, ScheduleNo));

CREATE TABLE T_SCHEDULE_OTHER_USER_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, ImageNo INTEGER, ImageTitle TEXT,
  PhotographyDatetime TEXT, AttachFilename TEXT, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT,
  UNIQUE (BusinessDate, ScheduleNo, ImageNo));

CREATE TABLE T_SCHEDULE_OTHER_USER_FILE_ATTACH (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, FileNo TEXT, FileTitle TEXT, FileSize TEXT,
  FileModifyDate TEXT, FileAttachname TEXT, FileTypeName TEXT, MimeType TEXT, SourceFolder TEXT, TargetFolder TEXT,
  Url TEXT, Sort INTEGER, DownloadDate TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (BusinessDate, ScheduleNo, FileNo));

CREATE TABLE T_SCHEDULE_OTHER_USER_ITEM (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, BusinessDate TEXT, ScheduleNo INTEGER, ManagementNo TEXT, WorkType TEXT,
  ItemName TEXT, Mount TEXT, CompletionFlag TEXT, RegistState TEXT, SendFlag TEXT,
  UNIQUE (BusinessDate, ScheduleNo, ManagementNo));

CREATE TABLE T_OTHER_USER (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, UserId TEXT, UserName TEXT, UserKana TEXT, [ScheduleTotalCount] INTEGER,
  [ScheduleResultCount] INTEGER);

CREATE TABLE T_OTHER_USER_GROUP (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, UserId TEXT, GroupId TEXT, GroupName TEXT, [Order] INTEGER);

CREATE TABLE T_MESSAGE (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, SendUserId TEXT, SendUserName TEXT, SendDatetime TEXT, SendTelNo TEXT,
  Subject TEXT, Body TEXT, AttachOnOff TEXT, AttachFilename TEXT, ReplyType TEXT, SendOpenFlag TEXT, ReplyUserId TEXT,
  ReplyUserName TEXT, ReplyDatetime TEXT, ReplyTelNo TEXT, ReplyComment TEXT, ReplyOpenFlag TEXT, ReplyOnOff TEXT,
  ReplyFlag TEXT, SendReceiveFlag TEXT, RegistState TEXT, SendFlag TEXT, UNIQUE (SendUserId, SendDatetime, ReplyUserId));

CREATE TABLE T_RESULT_STATUS_HISTORY (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, WorkingDateTime TEXT, BusinessDate TEXT, ScheduleNo TEXT, CarId TEXT,
  CarName TEXT, CarNo TEXT, ResultStatusNo TEXT, ResultComment TEXT, Latitude TEXT, Longitude TEXT, Altitude TEXT,
  Accuracy TEXT, MovementDirection TEXT, MovementSpeed TEXT, Movement TEXT, TollRoad TEXT, TerminalFlag TEXT,
  SendFlag TEXT, Mileage TEXT, EngineSpeed TEXT, TemperatureSensor1 TEXT, TemperatureSensor2 TEXT,
  AccelerationSensorX TEXT, AccelerationSensorY TEXT, AccelerationSensorZ TEXT, AngularVelocity TEXT, DoorSensor1 TEXT,
  SimpleOperationEquipment TEXT, StateRecord TEXT, UserId TEXT);

CREATE TABLE T_STATUS_HISTORY (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, WorkingDateTime TEXT, CarId TEXT, CarName TEXT, CarNo TEXT, StatusNo TEXT,
  Latitude TEXT, Longitude TEXT, GPSAccuracy TEXT, MovementDirection TEXT, MovementSpeed TEXT, Altitude TEXT,
  TerminalFlag TEXT, Mileage TEXT, EngineSpeed TEXT, TemperatureSensor1 TEXT, TemperatureSensor2 TEXT,
  AccelerationSensorX TEXT, AccelerationSensorY TEXT, AccelerationSensorZ TEXT, AngularVelocity TEXT, DoorSensor1 TEXT,
  SimpleOperationEquipment TEXT, StateRecord TEXT, StatusComment TEXT, SendFlag TEXT, UserId TEXT);

CREATE TABLE T_SYSTEM_LOG (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, LogDatetime TEXT, ScreenId TEXT, ProcessName TEXT, LogType TEXT, MessageNo TEXT,
  LogText TEXT, ExceptionText TEXT, StackTraceText TEXT, SqlText TEXT);

CREATE TABLE T_CAR_SELECT_HISTORY (
  _id INTEGER PRIMARY KEY AUTOINCREMENT, CarId TEXT UNIQUE, CarName TEXT, CarNo TEXT, SelectDatetime TEXT);
