/*
 * Keeps a room-booking store as one JSON file on external storage, nested by year, month name, day
 * number and room, where each room holds an array of bookings with start and end times. Callers
 * hand a JSON request string to dbRequest, which wraps it with the instance's callback and queues
 * it on one shared background Handler thread. There handleMessage parses the fields, runs
 * check_time with addDBEntry, or remove, parseDBMonth or parseDBDate, and builds a JSON reply from
 * a template. The reply goes back through the callback on that background thread. Every operation
 * rereads the whole file, and every write replaces it.
 */
package com.fenvorio.kannan;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread, looper and handler are static, so all instances share one queue; each request
 * carries its own callback, so replies reach the instance that sent them.
 */
public class DBReqHandler {

    /**
     * Used as the log tag for most debug output in this class.
     */
    private static final String TAG = "ContentValues";

    /**
     * Created by the first constructor that gets past file setup; later constructors see it
     * non-null and reuse the running thread and handler.
     */
    static private HandlerThread handlerThread;
    private IDBReqHandler idbReqHandler;
    private static Looper looper;
    /**
     * Every queued request runs on this handler, one at a time, so the overlap check and the write
     * for one booking are not interleaved with another queued request.
     */
    private static Handler handler;

    /*Carries the callback and the request string to the handler thread*/
    public class ObjCarrier {
        /**
         * Receives the reply for this request; handleMessage reads it instead of the instance
         * field because the handler is shared by all instances.
         */
        private IDBReqHandler idbReqHandlerObj;
        /**
         * Raw JSON request text; it is parsed only on the handler thread.
         */
        private String stringObj;
        /**
         * Takes both values as given, with no null checks.
         */
        public ObjCarrier(IDBReqHandler argHandler,String argString){
            idbReqHandlerObj = argHandler;
            stringObj = argString;
        }
    }

    /**
     * Callback through which every JSON reply string is delivered.
     */
    public interface IDBReqHandler {
        /**
         * Called on the background handler thread, not the main thread, so an implementation that
         * touches UI must hand the work over itself.
         */
        public void testCallback(String request);
    }

    /**
     * Static, so it is shared by all instances; a constructor given null leaves the earlier value
     * in place.
     */
    static Context handlerContext = null;

    /*DB interfaces*/
    public static final int MSG_ID_ADD = 0;
    /**
     * This constant and MSG_ID_ADD_ENTRY have no case in dbRequest, so passing either there gets
     * -1 back and nothing is queued.
     */
    public static final int MSG_ID_ADD_REPLY = 10;
    public static final int MSG_ID_PARSE_DB = 1;
    public static final int MSG_ID_ADD_ENTRY = 2;
    public static final int MSG_ID_PARSE_DATE = 3;
    public static final int MSG_ID_PARSE_MONTH = 4;
    public static final int MSG_ID_CANCEL = 5;

    /*DB Search parameters*/
    public static final int START_YEAR = 2018;
    /**
     * privParseDB scans years from START_YEAR through END_YEAR inclusive; years outside that range
     * are never visited there.
     */
    public static final int END_YEAR = 2024;

    /**
     * privParseDB tries day keys 1 through 31 as plain integers, so a key such as "07" would not
     * be found.
     */
    public static final int START_DATE = 1;
    public static final int END_DATE = 31;

    /**
     * Month keys in the store and in requests must be exactly these lowercase three-letter names;
     * privParseDB scans them in this order.
     */
    public static final String[] months = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
    public static final String[] rooms = {"MCR","CCR"};


    /**
     * Every method joins this name to the same external-storage directory to locate the store
     * file.
     */
    public static final String filename = "myfile1";
    /**
     * Seed content written by the constructor when the store file does not exist yet; it shows the
     * layout year → month → day → room → array of bookings.
     */
    private static final String jsonDB = "{\n" +
            "  \"2018\": {\n" +
            "    \"mar\": {\n" +
            "      \"14\": {\n" +
            "        \"CCR\": [\n" +
            "          {\n" +
            "            \"Book_ID\": \"B4\",\n" +
            "            \"ST\": \"12.30\",\n" +
            "            \"ET\": \"13.45\",\n" +
            "            \"user\": \"alice\",\n" +
            "            \"status\": \"BUSY\"\n" +
            "          }\n" +
            "        ],\n" +
            "        \"MCR\": [\n" +
            "          {\n" +
            "            \"Book_ID\": \"B5\",\n" +
            "            \"ST\": \"11.30\",\n" +
            "            \"ET\": \"12.0\",\n" +
            "            \"user\": \"alice\",\n" +
            "            \"status\": \"BUSY\"\n" +
            "          }\n" +
            "        ]\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "}\n";

    /*sample responses to be filled in to reply*/

    public String msgIdAddResp = "          {\n" +
            "            \"Client_ID\": \"\",\n" +
            "            \"msg_type\": \"RP_BK_CNF\",\n" +
            "            \"Book_ID\": \"\",\n" +
            "            \"result\": \"\",\n" +
            "            \"err_msg\": \"\"\n" +
            "          }\n";

    /**
     * The template's empty "days" array remains in the reply when the month lookup fails, because
     * parseMonthDBResp only overwrites it when given a non-null array.
     */
    public String msgIdParseMonthResp = "          {\n" +
            "            \"Client_ID\": \"\",\n" +
            "            \"msg_type\": \"RP_RD_MN\",\n" +
            "            \"days\": [],\n" +
            "            \"result\": \"\",\n" +
            "            \"err_msg\": \"\"\n" +
            "          }\n";

    /**
     * On success "bookings" is replaced by the whole day object, keyed by room; on failure it
     * stays as in the template.
     */
    public String msgIdParseDateResp = "          {\n" +
            "            \"Client_ID\": \"\",\n" +
            "            \"msg_type\": \"RP_RD_DAY\",\n" +
            "            \"bookings\": \"\",\n" +
            "            \"result\": \"\",\n" +
            "            \"err_msg\": \"\"\n" +
            "          }\n";

    /**
     * The cancel reply carries no Book_ID; only the client ID, result and message are filled in.
     */
    public String msgIdCancelResp = "          {\n" +
            "            \"Client_ID\": \"\",\n" +
            "            \"msg_type\": \"RP_CN_CNF\",\n" +
            "            \"result\": \"\",\n" +
            "            \"err_msg\": \"\"\n" +
            "          }\n";

    /**
     * Seeds the store file if it is missing, then starts the shared handler thread if none runs
     * yet. If opening or writing the file throws, the constructor returns early and never reaches
     * the thread setup.
     */
    public DBReqHandler(Context appContext, IDBReqHandler IdbReqHandler)
    {
        idbReqHandler = IdbReqHandler;
        Log.d("alice_debug","constructor initialised");
        if(appContext != null)
            handlerContext = appContext;

        /*initial creation of db files will be done at the constructor*/

        File file = new File("/storage/emulated/0/" + filename);
        /*put the db header if the file doesn't exit*/
        try {
            // Opening for read only tests whether the file exists; FileNotFoundException sends
            // control to the seeding branch below.
            FileInputStream fis = new FileInputStream(file);
            fis.close(); //File found, close.
        } catch (FileNotFoundException e) {
            //file not found
            try {
                //add the template
                FileOutputStream fos = new FileOutputStream(file, false);
                // Written with the platform default charset; readFile later reads through
                // FileReader, which also uses the default.
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.write(jsonDB);
                osw.flush();
                osw.close();
                fos.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Only the first successful construction builds the thread and handler; after that the
        // idbReqHandler passed to each constructor decides where replies go.
        if(handlerThread == null) {
            handlerThread = new HandlerThread("Message Queue");
            handlerThread.start();
            looper = handlerThread.getLooper();
            // handleMessage dispatches on msg.what. Each request branch reads its fields one by
            // one and replies with a failure on the first one missing, so exactly one reply is
            // sent per request.
            handler =  new Handler(looper) {

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void handleMessage(Message msg) {
                    JSONObject reqjson = null;
                    // msg.obj is null for messages posted by add() and parseDB(); those only reach
                    // the MSG_ID_ADD and MSG_ID_PARSE_DB branches.
                    ObjCarrier mobjcarrier = (ObjCarrier)msg.obj;
                    /*add() and parseDB() post their messages with no request*/
                    String jsonstring = mobjcarrier == null ? null : mobjcarrier.stringObj;
                    // The reply target comes from the message, not from the outer instance.
                    IDBReqHandler midbreqhandler = mobjcarrier == null ? null : mobjcarrier.idbReqHandlerObj;

                    String year = null,month = null,day = null,ST = null,ET = null,room=null;
                    String clienId = null,user = null,bookid = null;


                    // An unknown what value matches no case, so nothing happens and no reply is
                    // sent.
                    switch(msg.what){
                        case MSG_ID_ADD:
                            // A carrier-less MSG_ID_ADD comes from add(int, int) and takes the
                            // arithmetic path instead of a booking.
                            if(mobjcarrier == null) {
                                privadd(msg.arg1, msg.arg2);
                                break;
                            }
                            Log.e("BOB","ADding "+jsonstring);
                            try {
                                // Until Client_ID has been read, failure replies use the
                                // placeholder client "000".
                                reqjson = new JSONObject(jsonstring);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // For add replies the Book_ID is always the client ID followed by
                                // "rm_bk"; this rule is what lets a later cancel find the entry.
                                addDBResp(midbreqhandler,"000","000rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                clienId = reqjson.getString("Client_ID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,"000","000rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                year = reqjson.getString("year");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // From here on the real client ID is known, so failure replies
                                // echo it back.
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                month = reqjson.getString("month");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                day = reqjson.getString("day");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                room = reqjson.getString("room");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                ST = reqjson.getString("ST");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                ET = reqjson.getString("ET");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                user = reqjson.getString("user");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                /*the entry is stored under the integer day, so the check looks there too*/
                                if(check_time(year,month,String.valueOf(Integer.parseInt(day)),room,Float.parseFloat(ST),Float.parseFloat(ET)) == 0){
                                    // Integer.parseInt(year) is only evaluated here, so a
                                    // non-numeric year passes check_time and then throws
                                    // NumberFormatException into the catch below. Day "07" becomes
                                    // key "7" both in the check and in the stored entry.
                                    if(addDBEntry(Integer.parseInt(year),month,Integer.parseInt(day),room, clienId+"rm_bk",ST,ET,user,clienId)){
                                        addDBResp(midbreqhandler,clienId,clienId+"rm_bk","SUCCESS","room booked");
                                    }else{
                                        addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","booking could not be saved");
                                    }
                                }else{
                                    // check_time returns -1 both for an overlap and for a file
                                    // that cannot be read or parsed, so both cases give this
                                    // message.
                                    addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","room already booked");
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // Also reached when ST or ET is not a number, for example "noon",
                                // since Float.parseFloat throws before check_time runs.
                                addDBResp(midbreqhandler,clienId,clienId+"rm_bk","failed","String to JSON conversion failed");
                            }
                            break;
                        // Ignores any request string and does not reply; privParseDB only logs
                        // what it finds.
                        case MSG_ID_PARSE_DB:
                            privParseDB(msg.arg1);
                            break;
                        // Replies with the full day object of year/month/day, keyed by room, or
                        // with a failure if the path or the file is missing.
                        case MSG_ID_PARSE_DATE:
                            Log.e("BOB","Parsing Date "+jsonstring);
                            JSONObject reqjsonDate;
                            try {
                                reqjsonDate = new JSONObject(jsonstring);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseDateDBResp(midbreqhandler,"000",null,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                clienId = reqjsonDate.getString("Client_ID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseDateDBResp(midbreqhandler,"000",null,"failed","String to JSON conversion failed");
                                break;
                            }

                            try {
                                year = reqjsonDate.getString("year");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseDateDBResp(midbreqhandler,clienId,null,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                month = reqjsonDate.getString("month");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseDateDBResp(midbreqhandler,clienId,null,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                day = reqjsonDate.getString("day");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseDateDBResp(midbreqhandler,clienId,null,"failed","String to JSON conversion failed");
                                break;
                            }
                            // day is used as sent, without the integer normalisation that the add
                            // path applies, so it must match the stored key form.
                            String bookings = parseDBDate(year,month,day);
                            if( null !=  bookings) {
                                // parseDateDBResp turns the string back into a JSON object, so
                                // "bookings" nests as an object rather than as quoted text.
                                parseDateDBResp(midbreqhandler,clienId,bookings,"success","parsed the booked days");
                            } else {
                                parseDateDBResp(midbreqhandler,clienId,null,"failed","parsing db failed");
                            }
                            break;
                        case MSG_ID_PARSE_MONTH:
                            Log.e("BOB","Parsing Month "+jsonstring);
                            JSONObject reqjsonMonth;
                            try {
                                reqjsonMonth = new JSONObject(jsonstring);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseMonthDBResp(midbreqhandler,"000",null,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                clienId = reqjsonMonth.getString("Client_ID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseMonthDBResp(midbreqhandler,"000",null,"failed","String to JSON conversion failed");
                                break;
                            }

                            try {
                                year = reqjsonMonth.getString("year");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseMonthDBResp(midbreqhandler,clienId,null,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                month = reqjsonMonth.getString("month");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                parseMonthDBResp(midbreqhandler,clienId,null,"failed","String to JSON conversion failed");
                                break;
                            }
                            // For the sample store, year "2018" with month "mar" gives ["14"], the
                            // day keys that hold any booking.
                            JSONArray retArr = parseDBMonth(year,month);
                            if( null !=  retArr) {
                                parseMonthDBResp(midbreqhandler,clienId,retArr,"success","parsed the booked days");
                            } else {
                                parseMonthDBResp(midbreqhandler,clienId,null,"failed","parsing db failed");
                            }
                            break;
                        case MSG_ID_CANCEL:
                            // user is read below and checked for presence, but the removal is
                            // matched only on year, month, day, room and Book_ID.
                            Log.e("","Cancelling "+jsonstring);
                            try {
                                reqjson = new JSONObject(jsonstring);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,"000","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                clienId = reqjson.getString("Client_ID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,"000","failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                year = reqjson.getString("year");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                month = reqjson.getString("month");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                day = reqjson.getString("day");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                room = reqjson.getString("room");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                bookid = reqjson.getString("Book_ID");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            try {
                                user = reqjson.getString("user");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelDBResp(midbreqhandler,clienId,"failed","String to JSON conversion failed");
                                break;
                            }
                            // remove returns false for a missing path, an unknown Book_ID, a file
                            // error or a platform older than KitKat, and all of these report
                            // "booking doesn't exist".
                            if(remove(year,month,day,room,bookid)){
                                cancelDBResp(midbreqhandler,clienId,"success","booking cancelled succefully");
                            }else{
                                cancelDBResp(midbreqhandler,clienId,"failed","booking doesn't exist");
                            }
                    }
                }
            };
        }
        else {
            Log.d("alice_debug","thread already running");
        }
    }


    /**
     * Queues the request and returns at once: 0 means queued, not done, and the result comes later
     * through the callback. -1 means msgId had no case and nothing was queued.
     */
    public int dbRequest(int msgId,String jsonRequest) {
        switch(msgId) {

            // Each case builds the same carrier of this instance's callback and the raw string;
            // the cases differ only in what, which selects the branch in handleMessage.
            case MSG_ID_ADD://Add entry request
                Message msg = Message.obtain(handler, MSG_ID_ADD);
                ObjCarrier objcarrier = new ObjCarrier(this.idbReqHandler,jsonRequest);
                msg.obj = objcarrier;
                handler.sendMessage(msg);
                break;
            case MSG_ID_PARSE_DB:
                msg = Message.obtain(handler, MSG_ID_PARSE_DB);
                objcarrier = new ObjCarrier(this.idbReqHandler,jsonRequest);
                msg.obj = objcarrier;
                handler.sendMessage(msg);
                break;
            case MSG_ID_PARSE_DATE:
                msg = Message.obtain(handler, MSG_ID_PARSE_DATE);
                objcarrier = new ObjCarrier(this.idbReqHandler,jsonRequest);
                msg.obj = objcarrier;
                handler.sendMessage(msg);
                break;
            case MSG_ID_PARSE_MONTH:
                msg = Message.obtain(handler, MSG_ID_PARSE_MONTH);
                objcarrier = new ObjCarrier(this.idbReqHandler,jsonRequest);
                msg.obj = objcarrier;
                handler.sendMessage(msg);
                break;
            case MSG_ID_CANCEL:
                msg = Message.obtain(handler, MSG_ID_CANCEL);
                objcarrier = new ObjCarrier(this.idbReqHandler,jsonRequest);
                msg.obj = objcarrier;
                handler.sendMessage(msg);
                break;
            // For example msgId 10 (MSG_ID_ADD_REPLY) lands here.
            default:
                Log.e("DBHandler", "invalid request **" + jsonRequest );
                return -1;
        }
        return 0;
    }

    /**
     * Each reply builder parses a fresh copy of its template string, so the template fields are
     * never changed, then fills in the fields and calls testCallback synchronously on the handler
     * thread.
     */
    private int addDBResp(IDBReqHandler mIdbReqHandler,String ClientId, String bookId, String status, String errMsg) {
        JSONObject respObj = null;
        try {
            // The template is constant text built into the class, so this parse is expected to
            // succeed.
            respObj = new JSONObject(msgIdAddResp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("Client_ID",ClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("Book_ID",bookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /*no other formatting required to return the success or failed status*/
        try {
            respObj.put("result",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("err_msg",errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Delivered before logging; the return value 0 is not looked at by handleMessage.
        mIdbReqHandler.testCallback(respObj.toString());
        Log.d(TAG, "alice_debug_add"+ respObj.toString());
        return 0;
    }

    /**
     * Same steps as addDBResp with the cancel template, which has no Book_ID field.
     */
    private int cancelDBResp(IDBReqHandler mIdbReqHandler,String ClientId,String status, String errMsg) {
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(msgIdCancelResp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("Client_ID",ClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /*no other formatting required to return the success or failed status*/
        try {
            respObj.put("result",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("err_msg",errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIdbReqHandler.testCallback(respObj.toString());
        Log.d(TAG, "alice_debug_add"+ respObj.toString());
        return 0;
    }

    /**
     * days is the array of day keys from parseDBMonth; a null array leaves the template's empty
     * array in place.
     */
    private int parseMonthDBResp(IDBReqHandler mIdbReqHandler,String ClientId, JSONArray days, String status, String errMsg) {
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(msgIdParseMonthResp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            respObj.put("Client_ID",ClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null days value, on any failure path, keeps "days" as [] so callers always find an
        // array there.
        if(null != days) {
            try {
                respObj.put("days",days);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            respObj.put("result",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("err_msg",errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIdbReqHandler.testCallback(respObj.toString());
        Log.d(TAG, respObj.toString());
        return 0;
    }

    /**
     * bookings is the day object as text from parseDBDate; null leaves the template's empty string
     * in "bookings".
     */
    private int parseDateDBResp(IDBReqHandler mIdbReqHandler,String ClientId, String bookings, String status, String errMsg) {
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(msgIdParseDateResp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            respObj.put("Client_ID",ClientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(null != bookings) {
            try {
                // Parsed again so the reply embeds a nested object; if that parse throws,
                // "bookings" stays the empty string and result still carries the given status.
                respObj.put("bookings",new JSONObject(bookings));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            respObj.put("result",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            respObj.put("err_msg",errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIdbReqHandler.testCallback(respObj.toString());
        Log.d(TAG, "alice_debug"+ respObj.toString());
        return 0;
    }

    /**
     * Returns 0 when the interval is free and -1 on overlap or when the file cannot be read or
     * parsed. A missing year, month, day or room counts as free. Times are decimals such as 12.30,
     * so "12.30" and "12.3" compare equal.
     */
    public int check_time(String year,String month,String date,String room,float start_time,float end_time){
        String fileString = null;
        JSONObject topJsonObj=null,y=null,m=null,d=null,oR=null;
        JSONArray r = null;
        float mStartTime,mEndTime;
        Log.d(TAG, "checking time");
        try {
            // Reads the store fresh on every call, so entries written by an earlier request on the
            // handler thread are seen.
            fileString=readFile(filename, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        try {
            topJsonObj = new JSONObject(fileString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB","JSON Exception");
            return -1;
        }
        // From here on a missing key returns 0, since with no entries on that path the room cannot
        // be booked.
        try {
            y = topJsonObj.getJSONObject(year);
            Log.d(TAG, "parsed year "+year);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        try {
            m = y.getJSONObject(month);
            Log.d(TAG, "parsed month "+month);
        } catch (JSONException e) {
            Log.e("BOB","** "+room+start_time+end_time+"is free for booking");
            return 0;
        }
        try {
            d = m.getJSONObject(date);
            Log.d(TAG, "parsed date "+date);
        } catch (JSONException e) {
            Log.e("BOB","** "+room+start_time+end_time+"is free for booking");
            return 0;
        }
        try {
            r = d.getJSONArray(room);
            Log.d(TAG, "parsed room "+room);
        } catch (JSONException e) {
            Log.e("BOB","** "+room+start_time+end_time+"is free for booking");
            return 0;
        }
        Log.d(TAG,"parsing room of length" +r.length());

        /* a malformed booking entry is passed over, the rest are still checked */
        for (int i = 0; i < r.length(); i++) {
            try {
                // Every existing booking in the room is compared; the first overlap found ends the
                // scan with -1.
                oR = r.getJSONObject(i);

                // ST and ET are stored as strings and compared as floats, for example "13.45"
                // becomes 13.45.
                mStartTime = Float.parseFloat(oR.getString("ST"));
                Log.d(TAG, "parsed ST "+mStartTime+" STa " + start_time);
                mEndTime = Float.parseFloat(oR.getString("ET"));
                Log.d(TAG, "parsed ET "+mEndTime+" ETa " + end_time);
                // A request starting inside an existing slot clashes: against 12.30–13.45, start
                // 13.0 gives -1, but start 13.45 does not, since the end is exclusive.
                if(start_time>=mStartTime &&start_time< mEndTime) {
                    Log.e("BOB",room+" is booked");
                    return -1;
                }else if(start_time<mStartTime){
                    // A request starting earlier that ends inside the slot clashes: 12.0–13.0
                    // against 12.30–13.45 gives -1, while 11.0–12.30 ends exactly at the start and
                    // stays free.
                    if(end_time>mStartTime&&end_time< mEndTime){
                        Log.e("BOB",room+" is booked");
                        return -1;
                    }else{
                        // A request that starts before and ends at or after the slot covers it:
                        // 11.0–14.0 against 12.30–13.45 gives -1.
                        if(end_time>=mEndTime){
                            Log.e("BOB",room+" is booked");
                            return -1;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("BOB","** malformed booking entry "+i+" of "+room+" passed over");
            }
        }

        // Reached when every entry was checked or skipped without overlap, including an empty room
        // array.
        return 0;
    }

    /**
     * JSONArray.remove(int) exists only from KitKat on, which is why the removal below is also
     * guarded by a runtime SDK check.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean remove(String year,String month,String date,String room,String bookId){
        Log.d("__remove__",( year + " "+ month + " "+ date + " "+ room + " "+ bookId));
        String fileString = null;
        JSONObject jsonobj =null,jsonobj_y=null,jsonobj_m=null,jsonobj_d=null;
        JSONArray jsonobj_r =null;
        Log.d(TAG, "checking time");
        try {
            fileString=readFile(filename, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            jsonobj = new JSONObject(fileString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB", "JSON Exception");
            return false;
        }
        try {
            // Each level is checked with has() so that a missing key gives a specific log line and
            // false, not an exception.
            if (jsonobj.has(year)) {
                jsonobj_y = jsonobj.getJSONObject(year);
                if (jsonobj_y.has(month)) {
                    jsonobj_m = jsonobj.getJSONObject(year).getJSONObject(month);
                    if (jsonobj_m.has(date)) {
                        jsonobj_d = jsonobj.getJSONObject(year).getJSONObject(month).getJSONObject(date);
                        if (jsonobj_d.has(room)) {
                            // The key must match the stored form; add stores days as integers, so
                            // "7" is found but "07" is not.
                            jsonobj_r = jsonobj.getJSONObject(year).getJSONObject(month).getJSONObject(date).getJSONArray(room);
                            for (int i = 0; i < jsonobj_r.length(); i++) {
                                Log.d("__remove__", jsonobj_r.getJSONObject(i).optString("Book_ID", "null"));
                                // Entries without a Book_ID read as the text "null" and so match
                                // no real ID; only the first match is removed, because the method
                                // returns right after.
                                if (jsonobj_r.getJSONObject(i).optString("Book_ID", "null").equals(bookId)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        // The change is made on the tree parsed from the file and
                                        // then the whole tree is written back, replacing the old
                                        // content.
                                        jsonobj.getJSONObject(year).getJSONObject(month).getJSONObject(date).getJSONArray(room).remove(i);
                                        /*once the entry is deleted write it to the correct file*/
                                        File wfile = new File("/storage/emulated/0/" + filename);
                                        try {
                                            // Opened with append false, so the file is truncated
                                            // before the new JSON is written.
                                            FileOutputStream fos = new FileOutputStream(wfile, false);
                                            OutputStreamWriter osw = new OutputStreamWriter(fos);
                                            osw.write(jsonobj.toString());
                                            osw.flush();
                                            osw.close();
                                            fos.close();
                                        } catch (FileNotFoundException e1) {
                                            e1.printStackTrace();
                                            return false;
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                            return false;
                                        }
                                    } else {
                                        Log.d("__remove__", "functionlity not support below kitkat");
                                        return false;
                                    }

                                    // True only after the write has succeeded.
                                    return true;
                                }
                            }
                        } else {
                            Log.d("__remove__", "room not found");
                            return false;
                        }
                    } else {
                        Log.d("__remove__", "day not found");
                        return false;
                    }
                } else {
                    Log.d("__remove__", "month not found");
                    return false;
                }
            } else {
                Log.d("__remove__", "year not found");
                return false;
            }
        }catch (JSONException e) {
                Log.e("DBManager", "ERROR deleting the db");
                e.printStackTrace();
                return false;
        }
        // Reached when the room array holds no entry with the given Book_ID.
        return false;
    }

    /**
     * Queues two messages: an MSG_ID_ADD with no carrier, which handleMessage sends to privadd,
     * then an MSG_ID_PARSE_DB scan. The single thread runs them in posting order. No callback is
     * invoked for either.
     */
    public int add(int a, int b) {
        Message msg = Message.obtain(handler, MSG_ID_ADD);
        msg.arg1 = a;
        msg.arg2 = b;
        handler.sendMessage(msg);

        // arg1 is copied, but privParseDB does not branch on it.
        msg = Message.obtain(handler, MSG_ID_PARSE_DB);
        msg.arg1 = a;
        handler.sendMessage(msg);

        return 0;
    }

    /**
     * Returns "OK" as soon as the message is queued; the scan's result only shows in the log.
     */
    public String parseDB() {
        handler.sendEmptyMessage(MSG_ID_PARSE_DB);
        return "OK";
    }

    /**
     * Returns the day keys present under year/month as a JSON array, or null when the file cannot
     * be read or parsed, or when either key is missing.
     */
    private JSONArray parseDBMonth(String year, String month) {
        String fileString = null;
        JSONObject topJsonObj=null,head=null;
        try {
            fileString=readFile(filename, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            topJsonObj = new JSONObject(fileString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB","JSON Exception");
            return null;
        }
        /* get Json object for desired {year , month}*/
        try {
            // getJSONObject throws for a missing key, which lands in the catch and yields null, so
            // the null branch below is not reached along that path.
            head = topJsonObj.getJSONObject(year).getJSONObject(month);
            Log.d(TAG, head.names().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if(head == null) {
            Log.d(TAG, "jObj is NULL \n");
        } else {
            Log.d(TAG, head.names().toString());
        }
        // names() lists keys in the JSONObject's own iteration order, which may differ from
        // numeric day order.
        return head.names();
    }

    /**
     * Returns the whole day object, with every room and its bookings, serialised to a string, or
     * null on any read, parse or lookup failure.
     */
    private String parseDBDate(String year, String month, String date) {
        String fileString = null;
        JSONObject topJsonObj=null,head=null;
        try {
            fileString=readFile(filename, Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            topJsonObj = new JSONObject(fileString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB","JSON Exception");
            return null;
        }
        /* get Json object for desired {year , month, date}*/
        try {
            // All three lookups must succeed; a missing year, month or day all give null, with no
            // way to tell them apart.
            head = topJsonObj.getJSONObject(year).getJSONObject(month).getJSONObject(date);
            Log.d(TAG, head.names().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if(head == null) {
            Log.d(TAG, "jObj is NULL \n");
        } else {
            Log.d(TAG, head.names().toString());
        }

        // Returned as text and parsed again by parseDateDBResp.
        return head.toString();
    }


    /**
     * Reads the named file from the same storage directory and returns all its lines joined with
     * no separator; this is fine for JSON, whose line breaks are only whitespace.
     */
    public String readFile(String fname, Charset encoding) throws IOException
    {
        File file = new File("/storage/emulated/0/" + fname);
        StringBuilder stringBuilder = new StringBuilder();
        String recvStr = "";
        // A missing file throws FileNotFoundException, an IOException, which callers turn into
        // their failure value.
        BufferedReader br = new BufferedReader(new FileReader(file));
        while ((recvStr = br.readLine()) != null) {
            stringBuilder.append(recvStr);
        }
        br.close();
        return stringBuilder.toString();
    }

    /**
     * Reached only through add(int, int) on the handler thread; the sum is returned to
     * handleMessage, which does not use it.
     */
    private int privadd(int a, int b) {
        Log.e("BOB","In PRIV ADD");
        return a+b;
    }

    /**
     * Walks the store and logs each booked month and day within the fixed year and day ranges.
     * Returns "EMPTY" if the file cannot be read or parsed and "OK" otherwise; the handler does
     * not use the returned text.
     */
    private String privParseDB(int arg_date) {
        File file = new File("/storage/emulated/0/" + filename);
        StringBuilder stringBuilder = new StringBuilder();
        String recvStr = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            while ((recvStr = br.readLine()) != null) {
                stringBuilder.append(recvStr);
            }
            br.close();
            Log.e("BOB","Message : " +  stringBuilder.toString());
        } catch (FileNotFoundException e) {
            Log.e("BOB","FILE READ FAILED");
            e.printStackTrace();
            // A missing store file ends up here, since FileReader throws FileNotFoundException.
            return "EMPTY";
        } catch (IOException e) {
            Log.e("BOB","IO Exception");
            e.printStackTrace();
            return "EMPTY";
        }
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB","JSON Exception");
            return "EMPTY";
        }

        Integer year;
        Integer date;
        int mloop ;
        int dbloop ;
        /* Check if the year is valid */
        for(dbloop=0;dbloop < jsonobj.length(); dbloop++ ) {
            // The full year scan runs once for each top-level key, so a store with two year keys
            // logs every line twice.
            for (year = START_YEAR; year <= END_YEAR; year++) {
                JSONObject y = null;
                try {
                    // Years are looked up by their decimal string, so only keys written the way
                    // Integer.toString writes them are found.
                    y = jsonobj.getJSONObject(year.toString());
                    /* Check if the Month is valid */
                    for (mloop = 0; mloop < months.length; mloop++) {
                        JSONObject m = null;
                        try {
                            // Any month key not in the months array, for example "March", is never
                            // visited.
                            m = y.getJSONObject(months[mloop]);
                            Log.e("BOB", "Month "+months[mloop]+ " is Booked");
                            /* Check if the date is valid */
                            for (date = START_DATE; date <= END_DATE; date++) {
                                JSONObject d = null;
                                try {
                                    // A day that is missing throws and is passed over in silence;
                                    // only days that exist are logged.
                                    d = m.getJSONObject(date.toString());
                                    Log.e("BOB", "Date "+date.toString()+ " is Booked");
                                } catch (JSONException e) {

                                }

                            }

                        } catch (JSONException e) {
                            Log.e("BOB","NO Bookings for Month of " + months[mloop]);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("BOB", "Year "+year+ "is NOt booked");
                }

            }
        }
        Log.e("BOB","ADDING DB ENtry");
        // Returned whether or not any booking was found.
        return  "OK";
    }

    /**
     * Adds one booking to the room's array under year/month/day and rewrites the file. It returns
     * false only when the read, parse or write fails. It does not check for overlaps, so it relies
     * on check_time having been called first, as handleMessage does.
     */
    private boolean addDBEntry(Integer argyear, String argmonth,Integer argdate, String argroom,String argBookID, String argstartTime, String argendTime, String arguser,String ClintId) {
        JSONObject jsonobj_y = null, jsonobj_m = null, jsonobj_d = null;
        File file = new File("/storage/emulated/0/" + filename);
        StringBuilder stringBuilder = new StringBuilder();
        String recvStr = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            while ((recvStr = br.readLine()) != null) {
                stringBuilder.append(recvStr);
            }
            br.close();
            Log.e("BOB", "Message : " + stringBuilder.toString());
        } catch (FileNotFoundException e) {
            Log.e("BOB", "FILE READ FAILED");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("BOB", "IO Exception");
            e.printStackTrace();
            return false;
        }
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BOB", "JSON Exception");
            return false;
        }

        try {
            JSONObject addobj = new JSONObject();
            // Missing year, month and day levels are created as empty objects, so booking a date
            // not yet in the store builds its whole path.
            if (jsonobj.has(argyear.toString())) {
                jsonobj_y = jsonobj.getJSONObject(argyear.toString());
            } else {
                jsonobj.put(argyear.toString(), new JSONObject());
                jsonobj_y = jsonobj.getJSONObject(argyear.toString());
            }
            if (jsonobj_y.has(argmonth)) {
                jsonobj_m = jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth);
            } else {
                jsonobj.getJSONObject(argyear.toString()).put(argmonth, new JSONObject());
                jsonobj_m = jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth);
            }
            if (jsonobj_m.has(argdate.toString())) {
                jsonobj_d = jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).getJSONObject(argdate.toString());
            } else {
                jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).put(argdate.toString(), new JSONObject());
                jsonobj_d = jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).getJSONObject(argdate.toString());
            }
            // Book_ID is formed from ClintId plus "rm_bk", matching the ID that addDBResp sends
            // back, and that ID is what remove later matches on.
            addobj.put("Book_ID", ClintId+"rm_bk");
            addobj.put("ST",argstartTime);
            addobj.put("ET",argendTime);
            addobj.put("user",arguser);
            /*
             * The default status should be BUSY when the entry is reserved
             */
            addobj.put("status","BUSY");
            // A room with earlier bookings gets the new entry appended; otherwise a new array is
            // created holding only this entry.
            if (jsonobj_d.has(argroom)) {
                jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).getJSONObject(argdate.toString()).getJSONArray(argroom).put(addobj);
            } else {
                jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).getJSONObject(argdate.toString()).put(argroom, new JSONArray());
                jsonobj.getJSONObject(argyear.toString()).getJSONObject(argmonth).getJSONObject(argdate.toString()).getJSONArray(argroom).put(addobj);
            }
        } catch (JSONException e) {
            // After a JSON error here the method still goes on to write the tree as it stands and
            // can return true.
            Log.e("BOB", "ERROR READING TAG");
            e.printStackTrace();
        }

        /*write the updated db back to the file*/
        File wfile = new File("/storage/emulated/0/" + filename);
        try {
            // Truncating write of the whole tree; if a write fails part-way, the file may be left
            // cut short.
            FileOutputStream fos = new FileOutputStream(wfile, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(jsonobj.toString());
            osw.flush();
            osw.close();
            fos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        // True means the file was rewritten, which handleMessage reports to the client as "room
        // booked".
        return true;
    }


}
