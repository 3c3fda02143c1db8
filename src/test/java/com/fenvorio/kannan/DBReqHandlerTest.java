/*
 * Tests DBReqHandler against its JSON booking file under Robolectric. Each test deletes the file
 * before building a fresh handler, so the constructor lays down its template. Requests go through
 * dbRequest, and the handler's asynchronous reply is taken from a queue fed by the callback. The
 * template facts the tests rely on are these: on 2018 mar 14 there is a CCR booking B4 and an MCR
 * booking B5, and that is the only booked day of March.
 */
package com.fenvorio.kannan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBReqHandlerTest {
    /**
     * This path is the file the handler reads and writes; the tests delete it before and after
     * each run so that no state leaks between tests.
     */
    private static final File DB = new File("/storage/emulated/0/" + DBReqHandler.filename);
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private DBReqHandler db;

    @Before
    public void setUp() {
        DB.delete();
        // A method reference works as the callback because IDBReqHandler is given a single method
        // here, and every reply lands in the queue.
        db = new DBReqHandler(RuntimeEnvironment.getApplication(), replies::add);
    }

    @After
    public void tearDown() {
        DB.delete();
    }

    private JSONObject ask(int msgId, String request) throws Exception {
        // A return of 0 means the request was accepted; the answer comes later through the
        // callback.
        assertEquals(0, db.dbRequest(msgId, request));
        String reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("the worker did not answer", reply);
        return new JSONObject(reply);
    }

    /**
     * Fills in the user as bob and sends an add request for the given slot.
     */
    private JSONObject book(String client, String year, String month, String day, String room, String st, String et) throws Exception {
        return ask(DBReqHandler.MSG_ID_ADD, request(client, year, month, day, room)
                .put("ST", st).put("ET", et).put("user", "bob").toString());
    }

    /**
     * org.json's put with a null value leaves the key out, so passing null drops the day or room
     * field from the request.
     */
    private static JSONObject request(String client, String year, String month, String day, String room) throws Exception {
        return new JSONObject().put("Client_ID", client).put("year", year).put("month", month).put("day", day).put("room", room);
    }

    /**
     * ShadowLog captures android.util.Log calls; this checks for an exact message under the tag
     * BOB.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("BOB").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void constructorLaysTemplateOnlyWhenFileIsMissing() throws Exception {
        assertTrue(db.readFile(DBReqHandler.filename, Charset.defaultCharset()).contains("\"B5\""));
        // An existing file, even an empty object, must survive the construction of a new handler
        // unchanged.
        Files.write(DB.toPath(), "{}".getBytes());
        new DBReqHandler(RuntimeEnvironment.getApplication(), replies::add);
        assertEquals("{}", new String(Files.readAllBytes(DB.toPath())));
    }

    @Test
    public void bookingAFreeSlotSucceedsAndAClashIsRefused() throws Exception {
        JSONObject ok = book("c7", "2018", "mar", "14", "CCR", "14.00", "15.00");
        assertEquals("RP_BK_CNF", ok.getString("msg_type"));
        assertEquals("SUCCESS", ok.getString("result"));
        // The expected Book_ID is the client id followed by rm_bk, so c7 gives c7rm_bk.
        assertEquals("c7rm_bk", ok.getString("Book_ID"));
        // MCR from 11.45 to 12.15 overlaps the template's B5 booking on the same day, so this
        // request is refused.
        JSONObject clash = book("c8", "2018", "mar", "14", "MCR", "11.45", "12.15");
        assertEquals("failed", clash.getString("result"));
        assertEquals("room already booked", clash.getString("err_msg"));
    }

    @Test
    public void bookingWithAMissingFieldFails() throws Exception {
        // ET and user are missing here, so the request fails with the conversion message. Times
        // written with a colon are refused as well.
        JSONObject reply = ask(DBReqHandler.MSG_ID_ADD, request("c7", "2018", "mar", "14", "CCR").put("ST", "14.0").toString());
        assertEquals("failed", reply.getString("result"));
        assertEquals("String to JSON conversion failed", reply.getString("err_msg"));
        assertEquals("failed", book("c7", "2018", "mar", "14", "CCR", "14:00", "15:00").getString("result"));
    }

    @Test
    public void bookingInAYearTheFileLacksSucceedsAndTheDayReadFindsIt() throws Exception {
        // The template has no 2024, so a successful booking there must create the year, month and
        // day entries.
        assertEquals("SUCCESS", book("c9", "2024", "may", "31", "MCR", "9.0", "10.0").getString("result"));
        JSONObject day = ask(DBReqHandler.MSG_ID_PARSE_DATE, request("c9", "2024", "may", "31", null).toString());
        assertEquals("c9rm_bk", day.getJSONObject("bookings").getJSONArray("MCR").getJSONObject(0).getString("Book_ID"));
    }

    @Test
    public void aMalformedEntryDoesNotHideAClash() throws Exception {
        // The first entry has no ST or ET. Check_time must skip it and still test entry Y, which
        // runs from 10.0 to 11.0 and overlaps both 10.0–10.5 and 10.15–10.45.
        Files.write(DB.toPath(), ("{\"2019\":{\"jun\":{\"3\":{\"CCR\":[{\"Book_ID\":\"X\",\"user\":\"dan\"},"
                + "{\"Book_ID\":\"Y\",\"ST\":\"10.0\",\"ET\":\"11.0\",\"user\":\"dan\",\"status\":\"BUSY\"}]}}}}").getBytes());
        assertEquals(-1, db.check_time("2019", "jun", "3", "CCR", 10.0f, 10.5f));
        assertEquals("room already booked", book("c1", "2019", "jun", "3", "CCR", "10.15", "10.45").getString("err_msg"));
    }

    @Test
    public void dayReadGivesEachRoomsBookingsOrFails() throws Exception {
        // A day read sends no room and gets back a bookings object with one array per room.
        JSONObject day = ask(DBReqHandler.MSG_ID_PARSE_DATE, request("c1", "2018", "mar", "14", null).toString());
        assertEquals("RP_RD_DAY", day.getString("msg_type"));
        assertEquals("success", day.getString("result"));
        assertEquals("B4", day.getJSONObject("bookings").getJSONArray("CCR").getJSONObject(0).getString("Book_ID"));
        assertEquals("B5", day.getJSONObject("bookings").getJSONArray("MCR").getJSONObject(0).getString("Book_ID"));
        // Mar 15 has no entry in the template, so the read fails instead of returning an empty
        // result.
        JSONObject none = ask(DBReqHandler.MSG_ID_PARSE_DATE, request("c1", "2018", "mar", "15", null).toString());
        assertEquals("failed", none.getString("result"));
        assertEquals("parsing db failed", none.getString("err_msg"));
    }

    @Test
    public void monthReadGivesTheBookedDays() throws Exception {
        book("c1", "2018", "mar", "20", "CCR", "9.0", "10.0");
        JSONObject month = ask(DBReqHandler.MSG_ID_PARSE_MONTH, request("c1", "2018", "mar", null, null).toString());
        assertEquals("RP_RD_MN", month.getString("msg_type"));
        assertEquals("success", month.getString("result"));
        // Two booked days are expected: 14 from the template and 20 from the booking just made.
        assertEquals(2, month.getJSONArray("days").length());
        assertTrue(month.getJSONArray("days").toString().contains("\"20\""));
    }

    @Test
    public void cancelRemovesTheBookingOnce() throws Exception {
        String bookId = book("c7", "2018", "mar", "14", "CCR", "14.00", "15.00").getString("Book_ID");
        String cancel = request("c7", "2018", "mar", "14", "CCR").put("Book_ID", bookId).put("user", "bob").toString();
        JSONObject first = ask(DBReqHandler.MSG_ID_CANCEL, cancel);
        assertEquals("RP_CN_CNF", first.getString("msg_type"));
        assertEquals("success", first.getString("result"));
        // The second cancel of the same Book_ID finds nothing left to remove.
        assertEquals("booking doesn't exist", ask(DBReqHandler.MSG_ID_CANCEL, cancel).getString("err_msg"));
    }

    @Test
    public void checkTimeRefusesEveryOverlapWithTheTemplatesMcrBooking() {
        // These cases bound B5. 11.0–11.45 clashes while 10.0–11.3 is free, so B5 starts at or
        // after 11.3 and before 11.45. 12.0–13.0 is free, so it ends by 12.0.
        assertEquals(-1, db.check_time("2018", "mar", "14", "MCR", 11.4f, 11.5f));
        assertEquals(-1, db.check_time("2018", "mar", "14", "MCR", 11.0f, 11.45f));
        assertEquals(-1, db.check_time("2018", "mar", "14", "MCR", 11.0f, 12.5f));
        assertEquals(0, db.check_time("2018", "mar", "14", "MCR", 12.0f, 13.0f));
        assertEquals(0, db.check_time("2018", "mar", "14", "MCR", 10.0f, 11.3f));
    }

    @Test
    public void readFileGivesTheNamedFilesText() throws Exception {
        File other = new File(DB.getParentFile(), "readFileTest");
        Files.write(other.toPath(), "{\n\"a\": 1\n}\n".getBytes());
        // The file is looked up by name in the same folder as the booking file, and its lines are
        // joined with the newlines dropped: the text of { newline "a": 1 newline } newline comes
        // back as {"a": 1}.
        assertEquals("{\"a\": 1}", db.readFile(other.getName(), Charset.defaultCharset()));
        other.delete();
    }

    @Test
    public void dbRequestRefusesAnIdItDoesNotServe() {
        // This id is refused at once with -1, so no reply is awaited.
        assertEquals(-1, db.dbRequest(DBReqHandler.MSG_ID_ADD_ENTRY, "{}"));
    }

    @Test
    public void parseDBReportsBookedMonthsAndDaysAndTheWorkerGoesOn() throws Exception {
        book("c9", "2024", "may", "31", "MCR", "9.0", "10.0");
        // After parseDB reports OK, a day read checks that the worker still answers requests.
        assertEquals("OK", db.parseDB());
        assertEquals("success", ask(DBReqHandler.MSG_ID_PARSE_DATE, request("c9", "2024", "may", "31", null).toString()).getString("result"));
        assertTrue(logged("Month may is Booked"));
        assertTrue(logged("Date 31 is Booked"));
        assertTrue(logged("Date 14 is Booked"));
    }

    @Test
    public void addRunsAndTheWorkerGoesOn() throws Exception {
        // Add is called directly and returns 0; the day read after it checks that the worker keeps
        // running.
        assertEquals(0, db.add(2, 3));
        assertEquals("success", ask(DBReqHandler.MSG_ID_PARSE_DATE, request("c1", "2018", "mar", "14", null).toString()).getString("result"));
        assertTrue(logged("In PRIV ADD"));
    }
}
