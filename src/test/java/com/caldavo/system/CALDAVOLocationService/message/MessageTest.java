package com.caldavo.system.CALDAVOLocationService.message;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.okAlert;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.pressOk;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.common.ComOther;
import com.caldavo.system.CALDAVOLocationService.common.log.LOG;
import com.caldavo.system.CALDAVOLocationService.login.ActTopmenu;
import com.caldavo.system.CALDAVOLocationService.login.Download;
import com.caldavo.system.CALDAVOLocationService.receiver.SerSendTempStore;
import com.caldavo.system.CALDAVOLocationService.serverapi.SendMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.business.BusinessServer;

/** The message jobs through their screens, against the business stand-in (U001's messages of its data file). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private BusinessServer server;
    private Application app;

    /** The device as the login of U001 leaves it. */
    @Before
    public void loggedIn() throws Exception {
        server = BusinessServer.reset();
        app = RuntimeEnvironment.getApplication();
        LOG.start(app);
        AppSettings s = new AppSettings(app);
        s.WebServiceUrl(BusinessServer.BASE_URL);
        s.UserId("U001");
        s.PlsKey(server.login(server.find("users", "UserId", "U001")));
        s.CompanyId("1000");
        s.LogInOut("1");
        Download.downloadSystem(app);
        Download.downloadAccount(app);
        Download.downloadStatus(app);
    }

    @Test
    public void listFromTopMenuAndCentrePushOpensEachKindAndFollowsQueuedSends() throws Exception {
        ActTopmenu top = Robolectric.buildActivity(ActTopmenu.class).setup().get();
        until(top, () -> "2".equals(text(top, R.id.txt_unOpened)));
        top.findViewById(R.id.btn_message).performClick();
        ActMessageList list = open(top, ActMessageList.class);
        until(list, () -> rows(list) == 3);
        // newest first: two received yesterday, then the day before's message sent to two workers as one row
        assertEquals("集荷時間の確認", row(list, 0, R.id.txt_Subject));
        assertEquals("未開封", row(list, 1, R.id.txt_MessageState));
        assertEquals("佐藤 花子 他1名", row(list, 2, R.id.txt_UserName));
        assertEquals("返信あり 1/2", row(list, 2, R.id.txt_MessageState));

        tap(list, 1);
        Intent reply = shadowOf(list).getNextStartedActivity();
        assertEquals(ActMessageReply.class.getName(), reply.getComponent().getClassName());
        assertEquals("U004", reply.getStringExtra("SendUserId"));
        assertEquals("U001", reply.getStringExtra("ReplyUserId"));
        tap(list, 2);
        ActMessageDetailsMultiple multiple = open(list, ActMessageDetailsMultiple.class);
        until(multiple, () -> multiple.findViewById(R.id.lst_ReplyMessage) != null
                && ((ListView) multiple.findViewById(R.id.lst_ReplyMessage)).getChildCount() == 2);

        // a message kept while offline goes out in the background: the addressee has it, the list shows it
        front(list);
        SendMessage.RequestData m = new SendMessage.RequestData();
        m.SendUserId = "U001"; m.SendUserName = "山田 太郎"; m.SendDatetime = ComOther.getNowDateTimeMils(); m.SendTelNo = "";
        m.Subject = "到着"; m.Body = "到着しました。"; m.AttachOnOff = "0"; m.AttachFilename = ""; m.ReplyType = "0";
        m.SendOpenFlag = "0"; m.ReplyUserId = "U003"; m.ReplyUserName = ""; m.ReplyDatetime = ""; m.ReplyTelNo = "";
        m.ReplyComment = ""; m.ReplyOpenFlag = "0"; m.ReplyOnOff = "0"; m.ReplyFlag = "0"; m.SendReceiveFlag = "1";
        new SendMessage(BusinessServer.BASE_URL, new AppSettings(app).PlsKey()).Insert(app, m);
        assertTrue(SerSendTempStore.sendMessage(app));
        until(list, () -> rows(list) == 4 && "鈴木 一郎".equals(row(list, 0, R.id.txt_UserName)));
        JsonObject sent = server.rows("messages").get(4).getAsJsonObject();
        assertEquals("到着", BusinessServer.str(sent, "Subject"));
        assertEquals("U003", BusinessServer.str(sent, "ReplyUserId"));

        // a centre push M01 asks, and OK opens the list
        front(top);
        top.onCenterpush("1", "M01");
        until(top, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pressOk();
        assertEquals(ActMessageList.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readAndReplyThenTheListShowsTheReply() {
        ActMessageList list = Robolectric.buildActivity(ActMessageList.class, new Intent(app, ActMessageList.class)).setup().get();
        until(list, () -> rows(list) == 3);
        tap(list, 0);
        Intent opened = shadowOf(list).peekNextStartedActivity();
        ActMessageReply reply = open(list, ActMessageReply.class);
        // opening it tells the sender
        until(reply, () -> "1".equals(field("U002", "U001", "ReplyOpenFlag")));

        // an empty reply is refused before anything is sent
        until(reply, () -> reply.findViewById(R.id.btn_send_message) != null);
        reply.findViewById(R.id.btn_send_message).performClick();
        okAlert(reply, "PD00A00003W");
        assertEquals("0", field("U002", "U001", "ReplyOnOff"));

        ((EditText) reply.findViewById(R.id.txt_ReceiveReplyContents)).setText("十時に伺います");
        reply.findViewById(R.id.btn_send_message).performClick();
        until(reply, reply::isFinishing);
        assertEquals("1", field("U002", "U001", "ReplyOnOff"));
        assertEquals("十時に伺います", field("U002", "U001", "ReplyComment"));

        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
        until(list, () -> "返信済み".equals(row(list, 0, R.id.txt_MessageState)));
        // a replied message opens its details
        tap(list, 0);
        assertEquals(ActMessageDetailsSingle.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** The stand-in's field of the message from sender to addressee. */
    private String field(String sender, String addressee, String name) {
        synchronized (server) {
            for (JsonElement e : server.rows("messages")) {
                JsonObject r = e.getAsJsonObject();
                if (sender.equals(BusinessServer.str(r, "SendUserId")) && addressee.equals(BusinessServer.str(r, "ReplyUserId"))) {
                    return BusinessServer.str(r, name);
                }
            }
        }
        return null;
    }

    /** The activity the screen started, created as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the running-task list reports as the screen in front. */
    private void front(Activity a) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, a.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private static int rows(ActMessageList list) {
        ListView lv = list.findViewById(R.id.lst_Message);
        return lv == null || lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    private static String row(ActMessageList list, int index, int id) {
        return ((TextView) ((ListView) list.findViewById(R.id.lst_Message)).getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void tap(ActMessageList list, int index) {
        ListView lv = list.findViewById(R.id.lst_Message);
        lv.performItemClick(lv.getChildAt(index), index, index);
    }
}
