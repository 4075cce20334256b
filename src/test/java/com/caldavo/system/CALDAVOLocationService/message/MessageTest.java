package com.caldavo.system.CALDAVOLocationService.message;

import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.okAlert;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.pressOk;
import static com.caldavo.system.CALDAVOLocationService.common.message.MessageSteps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.AppStart.top;
import static standin.AppStart.until;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ELTEVAN.tracking.App;
import com.ELTEVAN.tracking.Prefs;
import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.map.MapSteps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.AppStart;
import standin.business.BusinessServer;
import standin.tracking.TrackingServer;

/** M1, M2 and the M01 push from U001's login, on the business stand-in's seeded messages (two received, one sent to two). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static final long WAIT = 60_000;

    private TrackingServer tracking;
    private BusinessServer server;

    @Before
    public void standIns() throws Exception {
        tracking = AppStart.standIns();
        server = BusinessServer.reset();
        AppStart.device();
    }

    @After
    public void stop() throws Exception {
        AppStart.stopStandIns();
    }

    /** The list from the top menu; each kind of row opens its screen: reply (open notice, empty refused, reply), single, multiple. */
    @Test
    public void listOpensEachKindWithItsOpenNoticesAndAReply() {
        Activity menu = MapSteps.topMenu();
        until(() -> "2".equals(text(menu, R.id.txt_unOpened)), WAIT);
        menu.findViewById(R.id.btn_message).performClick();
        ActMessageList list = (ActMessageList) until(() -> top() instanceof ActMessageList && MapSteps.rows(top(), R.id.lst_Message) == 3, WAIT);
        // newest first: two received yesterday, then the day before's message sent to two workers as one row
        assertEquals("集荷時間の確認", row(list, 0, R.id.txt_Subject));
        assertEquals("未開封", row(list, 1, R.id.txt_MessageState));
        assertEquals("佐藤 花子 他1名", row(list, 2, R.id.txt_UserName));
        assertEquals("返信あり 1/2", row(list, 2, R.id.txt_MessageState));

        // a received text message: opening it tells the sender; an empty reply is refused, a typed one sent
        tap(list, R.id.lst_Message, 0);
        ActMessageReply reply = (ActMessageReply) until(() -> top() instanceof ActMessageReply
                && top().findViewById(R.id.btn_send_message) != null && "1".equals(field("U002", "U001", "ReplyOpenFlag")), WAIT);
        reply.findViewById(R.id.btn_send_message).performClick();
        okAlert(reply, "PD00A00003W");
        assertEquals("0", field("U002", "U001", "ReplyOnOff"));
        ((EditText) reply.findViewById(R.id.txt_ReceiveReplyContents)).setText("十時に伺います");
        reply.findViewById(R.id.btn_send_message).performClick();
        until(() -> top() == list && "返信済み".equals(row(list, 0, R.id.txt_MessageState)), WAIT);
        assertEquals("1", field("U002", "U001", "ReplyOnOff"));
        assertEquals("十時に伺います", field("U002", "U001", "ReplyComment"));

        // a replied message opens its details
        tap(list, R.id.lst_Message, 0);
        until(() -> top() instanceof ActMessageDetailsSingle && top().findViewById(R.id.IbnHistoryBack) != null, WAIT)
                .findViewById(R.id.IbnHistoryBack).performClick();

        // the message sent to two: its replies; U002's reply opened tells the stand-in the sender saw it
        until(() -> top() == list, WAIT);
        tap(list, R.id.lst_Message, 2);
        Activity multiple = until(() -> top() instanceof ActMessageDetailsMultiple && MapSteps.rows(top(), R.id.lst_ReplyMessage) == 2, WAIT);
        ListView replies = multiple.findViewById(R.id.lst_ReplyMessage);
        int u002Row = "U002".equals(((TextView) replies.getChildAt(0).findViewById(R.id.txt_KeyReplyUserId)).getText().toString()) ? 0 : 1;
        tap(multiple, R.id.lst_ReplyMessage, u002Row);
        until(() -> top() instanceof ActMessageDetailsSingle && "1".equals(field("U001", "U002", "SendOpenFlag")), WAIT);
        assertEquals("0", field("U001", "U003", "SendOpenFlag"));
    }

    /**
     * The centre's M01 push asks to open the list; there U004's message is answered with OK while the business server
     * is down: the reply is kept, and goes out when the connection returns (no user way queues a new SendMessage).
     */
    @Test
    public void centrePushOpensTheListAndAReplyKeptOfflineGoesOutWhenTheConnectionReturns() throws Exception {
        Activity menu = MapSteps.topMenu();
        front(menu);
        until(() -> Prefs.getDeviceId() != null && tracking.isConnected(Prefs.getDeviceId()), WAIT);
        String push = tracking.pushCenterMessage(Prefs.getDeviceId(), "KEY-U001", "M01");
        until(() -> tracking.isAcknowledged(push) && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().endsWith("[PD00A07003Q]"), WAIT);
        pressOk();
        ActMessageList list = (ActMessageList) until(() -> top() instanceof ActMessageList && MapSteps.rows(top(), R.id.lst_Message) == 3, WAIT);

        tap(list, R.id.lst_Message, 1);
        Activity reply = until(() -> top() instanceof ActMessageReply && top().findViewById(R.id.btn_ok) != null && top().findViewById(R.id.btn_ok).isShown(), WAIT);
        BusinessServer.down();
        reply.findViewById(R.id.btn_ok).performClick();
        until(() -> !progressShown(), WAIT);
        assertEquals(reply, top()); // not sent: the screen stays

        BusinessServer.up();
        App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> "1".equals(field("U004", "U001", "ReplyOnOff")), WAIT);
        assertEquals("2", field("U004", "U001", "ReplyFlag"));
        assertEquals(reply.getString(R.string.MessageReply_Contents_Ok), field("U004", "U001", "ReplyComment"));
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

    private static String row(Activity list, int index, int id) {
        return ((TextView) ((ListView) list.findViewById(R.id.lst_Message)).getChildAt(index).findViewById(id)).getText().toString();
    }

    private static void tap(Activity screen, int list, int index) {
        ListView lv = screen.findViewById(list);
        lv.performItemClick(lv.getChildAt(index), index, index);
    }

    private static boolean progressShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The activity manager's running task shows this screen on top (login.md §6 risk 5: Robolectric reports none). */
    private static void front(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }
}
