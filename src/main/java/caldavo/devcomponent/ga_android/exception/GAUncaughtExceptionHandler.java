/*
 * Saves the stack trace of an uncaught exception to a private app file, then passes the exception
 * on to the default handler captured when this class loaded. SendBugReport checks for that file
 * and, if it is present, asks the user whether to post it. Accepting opens a mail app addressed to
 * MAIL_ADDRESS with the trace as the body, then deletes the file. The context is a static field,
 * so the most recently constructed handler's context is used.
 */
package caldavo.devcomponent.ga_android.exception;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 未キャッチ例外
 */
public class GAUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * デフォルトハンドラー
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	/**
	 * コンテキスト
	 */
	private static Context sContext;
	
	/**
	 * コンストラクタ
	 */
	public GAUncaughtExceptionHandler(Context context){
		sContext = context;
	}
	
	/**
	 * 未キャッチ例外処理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        PrintWriter fileWriter = null;
        // MODE_PRIVATE overwrites any earlier report, so only the latest crash is kept.
        try {
        	// 例外内容ファイル生成
            fileWriter = new PrintWriter(sContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
            ex.printStackTrace(fileWriter);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } finally {
        	if(fileWriter != null){
        		fileWriter.close();
        	}
        }
        // Delegating after the write lets the normal crash handling still run once the report is
        // on disk.
        sDefaultHandler.uncaughtException(thread, ex);
    }
	
	/**
	 * 送信画面の表示
	 * @param context Context
	 */
	public static void SendBugReport(final Context context) {
		final File bugfile = context.getFileStreamPath(BUG_FILE);
		if (bugfile.exists()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle("ERROR");
			dialog.setMessage("予期しないエラーが発生しました。開発元にエラーを送信してください。");
			dialog.setPositiveButton("Post",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SendMail(context, bugfile);
					}
			});
			dialog.setNegativeButton("Cancel", null);
			dialog.show();
		}
	}

	/**
	 * メール送信
	 * @param context Context
	 * @param file 送信するファイル
	 */
	private static void SendMail(Context context, File file) {
		BufferedReader br = null;
		try {
			// ファイルをStringに変換
			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(new FileReader(file));
			// ready() ends the loop when no more input is available without blocking; each kept
			// line gets a newline appended.
			do {
				String str = br.readLine();
				if (str == null)	break;
				sb.append(str + "\n");
			} while (br.ready());
			
			// 送信先メールアドレス
			if (MAIL_ADDRESS != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + MAIL_ADDRESS));
				intent.putExtra(Intent.EXTRA_SUBJECT, "【BugReport】" + (APP_NAME != null ? APP_NAME : ""));
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				context.startActivity(intent);
			}
			// Reached whether or not MAIL_ADDRESS is set, so without an address the report is
			// discarded unsent.
			file.delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	private static final String BUG_FILE = "BugReport";
	
	public static String MAIL_ADDRESS = null;
	
	public static String APP_NAME = null;
}
