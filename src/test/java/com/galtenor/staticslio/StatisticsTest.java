/*
 * Robolectric tests of the statistics library. Each test starts from TestApp.freshProcess, sets
 * the basic info and gets the StatisticsManager instance. The tests cover four areas: the start-up
 * report, sent through a loopback HTTP server that is set as the JVM proxy; retries against a
 * socket that closes every connection; how saves, merges and state moves behave in RecordMerger;
 * and how control rules are stored and cleared in ProviderStore. settle() makes a test wait for
 * the library's background work before it checks storage.
 */
package com.galtenor.staticslio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.changevoice.TestApp;
import com.example.changevoice.statistics.StatisticsInit;
import com.galtenor.staticslio.bean.AdvCtrlBean;
import com.galtenor.staticslio.bean.OperationPointBean;
import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.bean.StatisticBean;
import com.galtenor.staticslio.bean.StayTimeBean;
import com.galtenor.staticslio.storage.ProviderStore;
import com.galtenor.staticslio.storage.RecordMerger;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Application app;
    private StatisticsManager manager;

    @Before
    public void start() throws Exception {
        TestApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The provider authority is the package name plus ".staticslioprovider". The basic info is
        // set before the manager instance is fetched.
        StatisticsManager.initBasicInfo(app.getPackageName(), app.getPackageName() + ".staticslioprovider", "200", 0);
        manager = StatisticsManager.getInstance(app);
    }

    /**
     * The proxy settings are JVM-wide system properties. Without clearing them, the start-up
     * test's proxy would carry over into later tests.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Waits until the library's tasks submitted so far have run. */
    private void settle() throws InterruptedException {
        // The latch is released by a task queued behind earlier work. If that does not happen
        // within 10 seconds, the assertion fails the test instead of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        DataManager data = DataManager.getInstance(app);
        data.submit(data.new Task() {
            @Override
            protected void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static OperationPointBean point(int type, int count) {
        OperationPointBean bean = new OperationPointBean();
        bean.operationPointType = type;
        bean.operationPointCount = count;
        return bean;
    }

    /**
     * This stores one control rule for statId under the key "r". When the rules are loaded back,
     * the rule is found under "statId,0", and the value 60000 comes back as uploadCycle.
     */
    private static void rule(Application app, int statId) {
        Map<String, AdvCtrlBean> rules = new HashMap<>();
        rules.put("r", new AdvCtrlBean(0, statId, 1, 60000, 600000));
        new ProviderStore(app).insertAll(rules);
    }

    @Test
    public void startUpReportReachesTheServerWithCommonInfo() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/newuserdata.php", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                reports.add(body.toString("UTF-8"));
            }
            // The length 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // The fixed statistics address is reached through this machine, as a proxy setting says.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            StatisticsInit.initSdk(app);
            // If no report arrives within 20 seconds, poll returns null and the test fails.
            JSONObject report = new JSONObject(reports.poll(20, TimeUnit.SECONDS));
            // These values differ from the ones set in start(), so they are expected to come from
            // the start-up call.
            assertEquals(5000, report.getInt("productId"));
            assertEquals("com.qwert.cn", report.getString("packageName"));
            assertTrue(report.getBoolean("newUser"));
            JSONObject common = report.getJSONObject("common");
            for (String key : new String[]{"uqid", "cqid", "imei", "brand", "manufacturer", "targetSdkVer", "apiLevel", "cpuName"}) {
                assertTrue(key, common.has(key));
            }
            assertEquals(35, common.getInt("apiLevel"));
            // Waiting 300 ms with nothing more arriving checks that exactly one start-up report
            // was sent.
            assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedReportIsTriedAgainThenGivenUp() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Each accepted connection is closed at once, so every request fails, and tries counts one
        // for each connection attempt. Closing the ServerSocket at the end of the try makes accept
        // throw, which ends the closer thread.
        try (ServerSocket refusing = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                while (true) {
                    try (Socket socket = refusing.accept()) {
                        tries.incrementAndGet();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            closer.start();
            manager.setBasicDataUrl("http://127.0.0.1:" + refusing.getLocalPort() + "/newuserdata.php");
            // With a period of 100 and a retry count of 2, the expected attempts are 1 + 2 = 3,
            // all within the 1500 ms sleep.
            manager.setCheckPeriod(100, 2);
            manager.upLoadBasicInfoStaticData("105", "200", false, "DEF", false);
            Thread.sleep(1500);
            assertEquals(3, tries.get());
        }
    }

    @Test
    public void saveStoresMergesAndRefuses() throws Exception {
        // Stat id 3000 is the one in the stored line of OperationPointBean, so this rule allows
        // those saves. StayTimeBean gets no rule.
        rule(app, 3000);
        RecordMerger store = new RecordMerger(app);
        manager.save(point(7, 2));
        // This lets the first save land before the second, so that the second save merges into it.
        settle();
        manager.save(point(7, 3));
        StatBean dirty = point(7, 100);
        dirty.dirty = true;
        manager.save(dirty);
        StayTimeBean noRule = new StayTimeBean();
        noRule.stayTime = 5;
        manager.save(noRule);
        settle();
        // The query finds the record by type 7 whatever the count. The expected 5 is 2 + 3, which
        // shows the dirty bean's 100 was refused.
        List<StatBean> stored = store.queryMergedRecords(point(7, 0));
        assertEquals(1, stored.size());
        assertEquals(5, ((OperationPointBean) stored.get(0)).operationPointCount);
        // A null result, not an empty list, shows that nothing was stored for StayTimeBean.
        assertNull(store.queryMergedRecords(noRule));
    }

    @Test
    public void uploadLinesAndStateMerge() throws Exception {
        RecordMerger store = new RecordMerger(app);
        OperationPointBean bean = point(9, 4);
        bean.lastTime = 1234;
        store.insert(bean);
        List<StatBean> lines = store.queryMergedRecords(bean);
        // The fields are joined by "||". Unset strings appear as "null", followed by the type 9,
        // the count 4 and lastTime 1234.
        assertEquals("3000||||null||null||null||9||4||1234", lines.get(0).getData());

        Map<String, String> state1 = new HashMap<>();
        state1.put("mState", "1");
        Map<String, String> state0 = new HashMap<>();
        state0.put("mState", "0");
        // With nothing in state 1 the record is moved there, and the answer is that nothing merged.
        assertFalse(store.mergeStates(bean, 0, 1));
        assertEquals(1, store.findByPrimary(bean, state1).size());
        assertNull(store.findByPrimary(bean, state0));
        // A record of the same keys in state 0 is merged into the one in state 1.
        store.insert(point(9, 6));
        assertTrue(store.mergeStates(bean, 0, 1));
        // The expected 10 is the moved count 4 plus the newly inserted count 6.
        assertEquals(10, ((OperationPointBean) store.findByPrimary(bean, state1).get(0)).operationPointCount);
        assertNull(store.findByPrimary(bean, state0));
    }

    @Test
    public void stringColumnsKeepNullAndSpaces() {
        RecordMerger store = new RecordMerger(app);
        StatisticBean bean = new StatisticBean();
        bean.intValue0 = 1;
        store.insert(bean);
        Map<String, String> state0 = new HashMap<>();
        state0.put("mState", "0");
        // A string column that was never set reads back as null.
        assertNull(((StatisticBean) store.findByPrimary(bean, state0).get(0)).stringValue2);

        StringBuilder old = new StringBuilder("{\"t\":\"a b c d\"}");
        // Each piece is 15 characters, or 16 with its comma. The loop stops at the first length
        // above 8192, which is 15 + 16 × 512 = 8207.
        while (old.length() <= 8192) {
            old.append(",{\"t\":\"a b c d\"}");
        }
        bean.stringValue1 = old.toString();
        StatisticBean added = new StatisticBean();
        added.stringValue1 = "{\"t\":\"e f\"}";
        String merged = ((StatisticBean) RecordMerger.copyAnnotatedFields(bean, added)).stringValue1;
        assertTrue(merged.length() <= 8192);
        // The merged value is cut to at most 8192 characters, but it still begins with the first
        // whole old entry, spaces included.
        assertTrue(merged.startsWith("{\"t\":\"a b c d\"},"));
    }

    @Test
    public void controlRulesStoreLoadAndClear() {
        ProviderStore rules = new ProviderStore(app);
        // An empty store gives null, not an empty map.
        assertNull(rules.loadAll());
        rule(app, 3001);
        Map<String, AdvCtrlBean> loaded = rules.loadAll();
        assertNotNull(loaded.get("3001,0"));
        assertEquals(60000, loaded.get("3001,0").uploadCycle);
        // The count returned is 1 because the only rule stored was the one for 3001.
        assertEquals(1, rules.deleteAll());
        assertNull(rules.loadAll());
    }
}
