/*
 * Drives DBReqHandler as its client. Each request goes in through dbRequest with a message id, and
 * the handler answers later through testCallback, which this class implements. The replies are
 * queued, and post waits for one reply per request, so replies pair with requests in the order
 * they were sent. The reply to the first booking supplies the Book_ID that the final cancel needs,
 * so the steps must run in this order.
 */
package com.fenvorio.kannan;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's one short caller, run under Robolectric as the Android host:
 * mvn -q test -Dtest=BookingExample (with the folder /storage/emulated/0 in place).
 * It books a free slot and a clashing one, reads the day and the month, then cancels its booking.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingExample implements DBReqHandler.IDBReqHandler {
    /**
     * Carries replies from the handler's callback thread to the test thread; each reply is taken
     * by exactly one post.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    /**
     * Called by the handler with each JSON reply; the reply is printed and then queued for the
     * waiting post.
     */
    @Override
    public void testCallback(String reply) {
        System.out.println("  reply:   " + reply);
        replies.add(reply);
    }

    @Test
    public void run() throws Exception {
        DBReqHandler db = new DBReqHandler(RuntimeEnvironment.getApplication(), this);
        // The first reply is kept because its Book_ID is needed for the cancel at the end.
        JSONObject booked = post(db, DBReqHandler.MSG_ID_ADD, "{\"Client_ID\":\"app1\",\"year\":\"2018\",\"month\":\"mar\","
                + "\"day\":\"14\",\"room\":\"CCR\",\"ST\":\"16.00\",\"ET\":\"17.00\",\"user\":\"bob\"}");
        post(db, DBReqHandler.MSG_ID_ADD, "{\"Client_ID\":\"app2\",\"year\":\"2018\",\"month\":\"mar\","
                + "\"day\":\"14\",\"room\":\"MCR\",\"ST\":\"11.45\",\"ET\":\"12.15\",\"user\":\"carol\"}");
        post(db, DBReqHandler.MSG_ID_PARSE_DATE, "{\"Client_ID\":\"app1\",\"year\":\"2018\",\"month\":\"mar\",\"day\":\"14\"}");
        post(db, DBReqHandler.MSG_ID_PARSE_MONTH, "{\"Client_ID\":\"app1\",\"year\":\"2018\",\"month\":\"mar\"}");
        // If the first booking failed and its reply carries no Book_ID, getString throws here and
        // the cancel is never sent.
        post(db, DBReqHandler.MSG_ID_CANCEL, "{\"Client_ID\":\"app1\",\"year\":\"2018\",\"month\":\"mar\",\"day\":\"14\","
                + "\"room\":\"CCR\",\"Book_ID\":\"" + booked.getString("Book_ID") + "\",\"user\":\"bob\"}");
    }

    private JSONObject post(DBReqHandler db, int msgId, String request) throws Exception {
        System.out.println("request " + msgId + ": " + request);
        db.dbRequest(msgId, request);
        // A null reply means nothing arrived within 10 seconds, and that is turned into an
        // exception.
        String reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply == null) {
            throw new IllegalStateException("no reply to " + request);
        }
        return new JSONObject(reply);
    }
}
