/*
 * Runs the SDK's logging pipeline end to end against local LogServer instances that record what
 * they receive and answer with a set state. One test sends analytics events from the game bridge
 * and from TAReporter and checks the common fields that reach the server. The other stores game,
 * platform and crash logs through the running app, while extra UploadLogService instances, each
 * with its own database and server, run their upload cycles in parallel so a single long wait
 * covers every case. Servers, services and sockets are collected in fields so tearDown can stop
 * the services first, then finish the app and close the servers and sockets.
 */
package com.rendario.galabasesdk.galalog.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.rendario.galabasesdk.galalog.log.db.LogBean;
import com.rendario.galabasesdk.galalog.log.db.LogDataOperator;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.log.internal.LogContext;
import com.rendario.galabasesdk.galalog.log.internal.UploadLogService;
import com.rendario.galabasesdk.galalog.ta.TAReporter;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.logmanageradapter.NewLogManager;
import com.rendario.testsupport.GameApp;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogSystemTest {
    /**
     * Servers started by server(); each is closed in tearDown.
     */
    private final List<LogServer> servers = new ArrayList<>();
    /**
     * Services started by service(); markShutdown stops their cycles before the app and the
     * servers go away.
     */
    private final List<UploadLogService> services = new ArrayList<>();
    private GameApp app;
    /**
     * Accepts connections but never answers them, to drive the upload timeout.
     */
    private ServerSocket silent;
    /**
     * Filled from the accept thread while the test thread reads it, hence a copy-on-write list;
     * the sockets stay open so clients keep waiting.
     */
    private final List<Socket> held = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        for (UploadLogService service : services) {
            service.markShutdown();
        }
        if (app != null) {
            app.finish();
        }
        for (LogServer server : servers) {
            server.close();
        }
        if (silent != null) {
            silent.close();
        }
        for (Socket socket : held) {
            socket.close();
        }
    }

    @Test
    public void taEventsFromGameAndReporterReachServer() throws Exception {
        // Port 18080 is where the app's uploads go; the server is started before the app so the
        // first upload finds it.
        LogServer server = server(18080, 0);
        app = GameApp.start();
        // logContent is itself a JSON string, so its quotes are escaped twice.
        new NewLogManager().logFromUnity(app.activity(),
                "{\"logWayType\":\"TGA\",\"logContent\":\"{\\\"eventName\\\":\\\"level_up\\\",\\\"level\\\":3}\"}");
        new TAReporter().dotType("pushCallback").ext("{\"msgId\":\"m1\"}").commit();
        // Waits up to 10 s; if the events never arrive, find fails with the list it searched.
        waitFor(() -> server.events().size() >= 2, 10_000);

        JSONObject fromGame = find(server.events(), "eventName", "level_up");
        assertEquals(3, fromGame.getInt("level"));
        JSONObject fromReporter = find(server.events(), "dotType", "pushCallback");
        assertEquals("{\"msgId\":\"m1\"}", fromReporter.getString("ext"));
        for (JSONObject event : server.events()) {
            // Every event carries game id 5, a device id and a positive time, whichever path sent
            // it.
            assertEquals(5, event.getInt("gameId"));
            assertTrue(event.has("devId"));
            assertTrue(event.getLong("time") > 0);
        }
    }

    /**
     * All that needs an upload cycle, side by side, so the 60 s the first cycle waits is waited
     * once: the app's logs, and services of their own for the rules the upload rests on.
     */
    @Test
    public void logsUploadWithinOneCycleAndUploadRulesHold() throws Exception {
        // A suffix unique to this run, so rows and records from this test can be told apart from
        // others in the shared store.
        String n = String.valueOf(System.nanoTime());
        LogServer appServer = server(18080, 0);
        app = GameApp.start();
        Context context = app.activity().getApplicationContext();

        // Under the running app: game, platform and crash logs are stored.
        NewLogManager logManager = new NewLogManager();
        // Set before any logging, so each stored row carries these user and server values.
        logManager.updateUserInfo(app.activity(), "u1", "s1", "Server One");
        String[][] game = {{"Info", "info"}, {"Warning", "warn"}, {"Error", "error"}};
        for (String[] level : game) {
            logManager.logFromUnity(app.activity(), new JSONObject().put("logWayType", "GalaLog")
                    .put("logType", level[0]).put("logContent", level[0] + n).put("extraInfos", "x").toString());
        }
        // Level 3 is stored as error, as the description assertion below shows.
        LogManagerHelper.getInstance().log(context, 3, "helper msg", "Helper" + n);
        // This handler is installed before CrashHandler.init, and the assertion below shows the
        // crash reached it, so the crash handler passes crashes on to the handler it found. The
        // finally block restores the original handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
            CrashHandler.init(context);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom" + n);
            });
            // join makes sure the crash has been handled and stored before the rows are read.
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("boom" + n, previous.get().getMessage());
        // Status 0 marks rows still pending upload; up to 1000 are read.
        LogDataOperator appStore = LogManager.getInstance().logContext.logDataOperator;
        List<LogBean> pending = appStore.queryAllByUploadStatus(0, 1000);
        for (String[] level : game) {
            LogBean row = row(pending, level[0] + n);
            // Source, lower-case level, extraInfo and user fields come from the calls above;
            // version and package tag come from the app.
            assertEquals("game|" + level[1] + "|x|u1|s1|Server One|2.5.109|2025-06-18_10_30_00",
                    row.logSource + "|" + row.logLevel + "|" + row.extraInfo + "|" + row.userId + "|"
                            + row.serverId + "|" + row.serverName + "|" + row.gameVersion + "|" + row.packageTag);
        }
        // NewLogManager.log hands (tag, msg) to GalaLog as (content, extraInfo).
        assertEquals("platform error helper msg", describe(row(pending, "Helper" + n)));
        LogBean crash = row(pending, "java.lang.IllegalStateException: boom" + n);
        // The first 14 characters are exactly platform crash; the crash row's extraInfo follows
        // them.
        assertEquals("platform crash", describe(crash).substring(0, 14));

        // State 5 marks the batch uploaded, another state leaves it pending.
        LogServer five = server(0, 5);
        // Two pending rows each, with servers on free ports answering state 5 and state 7.
        LogDataOperator fiveStore = store(context, "five.db", 2);
        service(fiveStore, five);
        LogServer seven = server(0, 7);
        LogDataOperator sevenStore = store(context, "seven.db", 2);
        service(sevenStore, seven);

        // A store whose query always fails: the limit falls 200, 50, 12, 3, then 3 rows are
        // marked uploaded unsent and the count is sent at once.
        List<Integer> limits = new CopyOnWriteArrayList<>();
        // Five rows are written through a normal operator; the failing one below opens the same
        // file.
        store(context, "failing.db", 5);
        service(new LogDataOperator(context, "failing.db") {
            @Override
            public List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit) {
                // Each failed query records its limit, and each new limit is the last one divided
                // by four in integer arithmetic: 200/4 = 50, 50/4 = 12, 12/4 = 3.
                limits.add(limit);
                throw new SQLiteException("disk I/O error");
            }
        }, appServer);

        // A server that never answers: the two executors of two start() calls both time out
        // (at about 76 s); the executor of a third start(), due at 80 s, then stops unrun.
        silent = new ServerSocket(0);
        AtomicInteger accepted = new AtomicInteger();
        // Counts and keeps each accepted connection without replying; closing silent in tearDown
        // ends the loop through the caught exception.
        new Thread(() -> {
            try {
                while (true) {
                    held.add(silent.accept());
                    accepted.incrementAndGet();
                }
            } catch (Exception ignored) {
            }
        }).start();
        AtomicInteger queries = new AtomicInteger();
        // Counts store reads, so the test can check that only two upload attempts ran.
        LogDataOperator timeoutStore = new LogDataOperator(context, "timeout.db") {
            @Override
            public List<LogBean> queryAllByUploadStatus(int uploadStatus, int limit) {
                queries.incrementAndGet();
                return super.queryAllByUploadStatus(uploadStatus, limit);
            }
        };
        store(context, "timeout.db", 1);
        // service() makes the first start() call and the next line the second, both near time
        // zero.
        UploadLogService timeoutService = service(timeoutStore, "http://127.0.0.1:" + silent.getLocalPort());
        timeoutService.start();
        long started = System.currentTimeMillis();

        // A direct upload answered once is not sent again.
        LogManager.uploadLogDirectly("dup" + n, "test");
        waitFor(() -> count(appServer.records(), "dup" + n) == 1, 10_000);
        // Leaves a second for the answered response to be closed and its connection returned to
        // the pool.
        Thread.sleep(1000);
        // Its answered response is closed, so the connection goes back to the pool.
        UploadLogService appService = ReflectionHelpers.getField(LogManager.getInstance(), "uploadLogService");
        OkHttpClient appClient = ReflectionHelpers.getField(appService, "okHttpClient");
        // Every pooled connection is idle, so no response is still holding one.
        assertTrue(appClient.connectionPool().connectionCount() > 0);
        assertEquals(appClient.connectionPool().connectionCount(), appClient.connectionPool().idleConnectionCount());
        // Sent again with the same content; the last assertion checks it reached the server only
        // once.
        LogManager.uploadLogDirectly("dup" + n, "test");

        // Sleeps until 20 s after the timeout service started, so the third start() comes while
        // the first two executors are still waiting.
        Thread.sleep(Math.max(0, started + 20_000 - System.currentTimeMillis()));
        timeoutService.start();
        // Sleeps until 83 s, past the 80 s at which the third executor is due, then waits up to 30
        // s more for the app's rows to leave the pending state.
        Thread.sleep(Math.max(0, started + 83_000 - System.currentTimeMillis()));
        waitFor(() -> appStore.queryAllByUploadStatus(0, 1000).stream().noneMatch(b -> b.logInfo.contains(n)), 30_000);

        // The app's batch: gzip JSON records with channel, game, index and device fields.
        assertTrue(appServer.encodings().stream().allMatch("gzip"::equals));
        // Every batch to the app server is gzip-encoded, and each of the five stored logs arrives
        // with the app's channel, game and device fields.
        for (String content : new String[]{"Info" + n, "Warning" + n, "Error" + n, "Helper" + n, crash.logInfo}) {
            JSONObject record = find(appServer.records(), "logInfo", content);
            assertEquals("gp", record.getString("channel"));
            assertEquals(5, record.getInt("game"));
            String[] index = record.getString("logIndex").split("/");
            // logIndex reads position/total, and the position never exceeds the total.
            assertTrue(Integer.parseInt(index[0]) <= Integer.parseInt(index[1]));
            assertEquals("Android", record.getString("os"));
            assertTrue(record.has("devBrand") && record.has("devModel") && record.has("devId"));
            assertEquals("u1", record.getString("userId"));
        }
        // The five stored rows (three game levels, the helper log and the crash) are now marked
        // uploaded, with status 1.
        assertEquals(5, appStore.queryAllByUploadStatus(1, 100_000).stream().filter(b -> b.logInfo.contains(n)).count());

        // Both rows go out in one batch, indexed 1/2 and 2/2, under the service's channel.
        assertEquals("1/2 2/2", five.records().get(0).getString("logIndex") + " "
                + five.records().get(1).getString("logIndex"));
        assertEquals("test", five.records().get(0).getString("channel"));
        assertEquals(0, fiveStore.queryAllByUploadStatus(0, 10).size());
        // Marking rows uploaded also stamps their upload time.
        assertTrue(fiveStore.queryAllByUploadStatus(1, 10).get(0).uploadTime > 0);
        // With state 7 both rows are received, yet both stay pending.
        assertEquals(2, seven.records().size());
        assertEquals(2, sevenStore.queryAllByUploadStatus(0, 10).size());

        assertEquals("[200, 50, 12, 3]", limits.toString());
        LogDataOperator failingFile = new LogDataOperator(context, "failing.db");
        // 5 rows minus the 3 marked leaves 2 pending in the failing file.
        assertEquals(2, failingFile.queryAllByUploadStatus(0, 10).size());
        assertEquals(1, count(appServer.records(), "成功修改日志记录上传状态数量：3"));

        // Only the first two executors connected and each read the store once; the third never
        // ran.
        assertEquals(2, accepted.get());
        assertEquals(2, queries.get());
        assertEquals(1, count(appServer.records(), "连续两次日志上传超时"));

        assertEquals(1, count(appServer.records(), "dup" + n));
    }

    /**
     * Port 0 picks a free port; the state sets what the server answers, and the server is
     * registered for tearDown.
     */
    private LogServer server(int port, int state) throws Exception {
        LogServer server = LogServer.start(port);
        server.setState(state);
        servers.add(server);
        return server;
    }

    /**
     * Inserts pending rows whose logInfo names the file and the row number, so later checks can
     * tell them apart.
     */
    private static LogDataOperator store(Context context, String name, int rows) {
        LogDataOperator store = new LogDataOperator(context, name);
        for (int i = 0; i < rows; i++) {
            LogBean bean = new LogBean();
            bean.logInfo = name + " row " + i;
            bean.occurrenceTimeStamp = System.currentTimeMillis();
            store.insert(bean);
        }
        return store;
    }

    private UploadLogService service(LogDataOperator store, LogServer server) {
        return service(store, "http://127.0.0.1:" + server.port());
    }

    /**
     * Builds a minimal LogContext with game type 5, channel test, the given URL, the given store
     * and a fixed device id, then starts the service and registers it for shutdown.
     */
    private UploadLogService service(LogDataOperator store, String url) {
        LogContext logContext = new LogContext();
        logContext.logConfig = new LogConfig.Builder().gameType(5).channelName("test").serverUrl(url).build();
        logContext.logDataOperator = store;
        logContext.androidId = "device";
        UploadLogService service = new UploadLogService(logContext);
        service.start();
        services.add(service);
        return service;
    }

    /**
     * Returns the first row whose logInfo starts with the prefix, and fails the test if none does.
     */
    private static LogBean row(List<LogBean> rows, String contentStart) {
        for (LogBean row : rows) {
            if (row.logInfo.startsWith(contentStart)) {
                return row;
            }
        }
        throw new AssertionError("no row " + contentStart);
    }

    private static String describe(LogBean row) {
        return row.logSource + " " + row.logLevel + " " + row.extraInfo;
    }

    /**
     * optString returns an empty string for a missing key, so items without the key never match.
     */
    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) {
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        throw new AssertionError("nothing with " + key + "=" + value + " in " + list);
    }

    /**
     * Counts the records whose logInfo contains the text; a record without logInfo counts as no
     * match.
     */
    private static int count(List<JSONObject> records, String part) {
        int count = 0;
        for (JSONObject record : records) {
            count += record.optString("logInfo").contains(part) ? 1 : 0;
        }
        return count;
    }

    /**
     * Polls every 100 ms until the condition holds or time runs out; it returns quietly on timeout
     * and leaves the failure to the assertions that follow.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }
}
