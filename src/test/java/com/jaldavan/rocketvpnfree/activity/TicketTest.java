/*
 * Drives the support-ticket screens end to end under Robolectric against the API server that
 * AppHost runs. Each test starts from a freshly registered account, opens TicketActivity and waits
 * for its loading view to go. It then works through the options-menu send dialog and
 * TicketDetailActivity, asserting on the parameters the server last received for each path. Row
 * icons and message bubbles are read back as the resource ids their drawables were created from.
 * The first test follows one ticket from sending through an answer, reading and a reply; the
 * second points the gateway at a bad port and then sends a wrong password.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.screens.Screens.prefs;
import static testsupport.screens.Screens.res;
import static testsupport.screens.Screens.text;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.model.Ticket;
import app.model.UserAccount;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.CharonVpnService;

import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private Application app;

    /**
     * Order matters here: prepare resets PrefsManager and points the gateway at the server before
     * register creates the account that every ticket request then uses.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        Screens.register();
    }

    private static int icon(View row) {
        return res(((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }

    private static int bubble(View row) {
        return res(row.findViewById(R.id.itemWrap).getBackground());
    }

    /**
     * Launches the intent and waits up to ten seconds for the loading view to become GONE, which
     * both a successful load and a failed one reach; the assertion fails the test if it never
     * happens.
     */
    private Activity loaded(Intent intent) throws Exception {
        Activity a = AppHost.launch(intent);
        assertTrue(AppHost.await(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
        return a;
    }

    private Activity tickets() throws Exception {
        return loaded(new Intent(app, TicketActivity.class));
    }

    /**
     * Opens the dialog from the questions menu item, types the given text and presses send; the
     * dialog is returned so callers can check whether it closed.
     */
    private Dialog send(Activity list, String content) {
        shadowOf(list).clickMenuItem(R.id.questions);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editContent)).setText(content);
        d.findViewById(R.id.btnSend).performClick();
        return d;
    }

    @Test
    public void newTicketAnswerDetailViewedAndReply() throws Exception {
        Activity list = tickets();
        assertEquals(app.getString(R.string.ticket_empty), text(list, R.id.textRetry));
        // May be null; the assertSame below shows the blank text never reached the server, relying
        // on lastParams giving back the same map while no new request to that path has arrived.
        Map<String, String> before = AppHost.server().lastParams("/api/ticket/new.json");
        send(list, "  ");
        assertEquals(app.getString(R.string.error_content_empty), ShadowToast.getTextOfLatestToast());
        assertSame(before, AppHost.server().lastParams("/api/ticket/new.json"));

        // The log sent is the last 250 lines of the VPN service's log.
        try (FileWriter w = new FileWriter(CharonVpnService.getLogFile(app))) {
            for (int i = 0; i < 300; i++) {
                w.write("line" + i + "\n");
            }
        }
        Dialog d = send(list, "Cannot connect");
        ListView rows = list.findViewById(R.id.listTicket);
        // The sent ticket shows as the only row once the list reloads, and the dialog closes only
        // on success; the second test's refused send keeps it open.
        assertTrue(AppHost.await(() -> rows.getChildCount() == 1, 10000));
        assertFalse(d.isShowing());
        Map<String, String> sent = AppHost.server().lastParams("/api/ticket/new.json");
        assertEquals("Cannot connect", sent.get("content"));
        // Of the 300 lines written, keeping the last 250 drops line0 to line49, so the log starts
        // with line50 and ends with line299's newline.
        assertTrue(sent.get("log").startsWith("line50\n") && sent.get("log").endsWith("line299\n"));

        // Support answers: the reloaded list shows the ticket unread.
        int id = ((Ticket) rows.getChildAt(0).getTag()).getId();
        // tickets() launches a second TicketActivity and list now points at it, so the result
        // delivered later goes to the screen that showed the unread icon.
        AppHost.server().answerTicket(prefs().getUserVo().getUsername(), id, "Try another location");
        list = tickets();
        ListView unread = list.findViewById(R.id.listTicket);
        assertTrue(AppHost.await(() -> unread.getChildCount() == 1, 5000));
        // email_close marks the answered, unread ticket; it must turn to email_open once the
        // detail reports back.
        assertEquals(R.drawable.email_close, icon(unread.getChildAt(0)));
        unread.performItemClick(unread.getChildAt(0), 0, 0);
        // The row click only records a start-for-result in Robolectric, so the captured intent is
        // launched by hand and reused to deliver the result.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;

        // The detail shows yours on the right, the answer on the left, and marks the ticket viewed.
        Activity detail = loaded(open);
        ListView messages = detail.findViewById(R.id.listTicket);
        assertTrue(AppHost.await(() -> messages.getChildCount() == 2, 5000));
        assertEquals(app.getString(R.string.ticket_from_you), text(messages.getChildAt(0), R.id.textFrom));
        assertEquals(R.drawable.right, bubble(messages.getChildAt(0)));
        assertEquals("Try another location", text(messages.getChildAt(1), R.id.textContent));
        assertEquals(app.getString(R.string.ticket_from_rocket_vpn), text(messages.getChildAt(1), R.id.textFrom));
        assertEquals(R.drawable.left, bubble(messages.getChildAt(1)));
        // setViewed is sent in the background, so the test polls until a request naming this
        // ticket's id arrives rather than checking once.
        assertTrue(AppHost.await(() -> {
            Map<String, String> viewed = AppHost.server().lastParams("/api/ticket/setViewed.json");
            return viewed != null && String.valueOf(id).equals(viewed.get("ticketId"));
        }, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the detail's RESULT_OK and result intent back to the list by hand; the settle lets
        // the list redraw before the icon is read from the same row again.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AppHost.settle(100);
        assertEquals(R.drawable.email_open, icon(unread.getChildAt(0)));

        // Replies: empty text is refused; the answer replaces the messages.
        before = AppHost.server().lastParams("/api/ticket/reply.json");
        // The input is still empty here, so the reply button must only toast and send nothing.
        detail.findViewById(R.id.btnReply).performClick();
        assertEquals(app.getString(R.string.error_content_empty), ShadowToast.getTextOfLatestToast());
        assertSame(before, AppHost.server().lastParams("/api/ticket/reply.json"));
        EditText input = detail.findViewById(R.id.input);
        input.setText("Thanks");
        detail.findViewById(R.id.btnReply).performClick();
        // A third message means the reply's answer replaced the list with the sent text added, and
        // the input is cleared after success.
        assertTrue(AppHost.await(() -> messages.getChildCount() == 3, 10000));
        assertEquals("Thanks", text(messages.getChildAt(2), R.id.textContent));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void unreachableOrRefusedShowErrorTextAndSendKeepsTheForm() throws Exception {
        // getGatewayList returns the cached list that prepare trimmed to the server, so setting
        // index 0 changes where every later request goes.
        List<String> hosts = prefs().getGatewayList();
        hosts.set(0, "http://127.0.0.1:1");
        String error = app.getString(R.string.network_error_retry);
        assertEquals(error, text(tickets(), R.id.textRetry));
        // The detail gets its ticket id as the string extra "1"; with the host unreachable it
        // shows the same retry text instead of messages.
        Activity detail = loaded(new Intent(app, TicketDetailActivity.class).putExtra("id", "1"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textRetry).getVisibility());
        assertEquals(error, text(detail, R.id.textRetry));

        hosts.set(0, AppHost.server().getUrl());
        UserAccount user = prefs().getUserVo();
        // The same username saved with password x makes the server refuse the account; the list
        // shows the network retry text and hides the list view.
        prefs().saveUser(new UserAccount(new JSONObject().put("username", user.getUsername()).put("password", "x")));
        Activity list = tickets();
        assertEquals(error, text(list, R.id.textRetry));
        assertEquals(View.GONE, list.findViewById(R.id.listTicket).getVisibility());

        // A refused send toasts ticket_send_error and leaves the dialog open with its text, so it
        // can be sent again without retyping.
        Dialog d = send(list, "Hello");
        assertTrue(AppHost.await(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.ticket_send_error), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialogWrap).getVisibility());
        assertEquals("Hello", ((EditText) d.findViewById(R.id.editContent)).getText().toString());
    }
}
