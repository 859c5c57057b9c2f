/*
 * Drives the Firestore method-channel jobs through Dart.call and checks their effect in two ways.
 * One is reading documents back from FirebaseFirestore with doc. The other is collecting the
 * fsDocRet and fsQueryRet messages pushed into dart.pushes. Each test seeds its own collection or
 * document ids, calls one or more methods, and compares stored maps or pushed rows with maps built
 * by MainActivityTest.map. Subscription tests end with an unsubscribe call and one more write, so
 * a push count that stays the same shows the listener is gone.
 */
package com.eltevia;

import static com.eltevia.MainActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.firestore.FirebaseFirestore;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirestoreJobsTest {
    private final Dart dart = new Dart();
    private final FirebaseFirestore fs = FirebaseFirestore.getInstance();

    /**
     * Reads a document synchronously through getResult, so the get task must already be complete;
     * a missing document yields null data, which the removal checks rely on.
     */
    private Map<String, Object> doc(String path) {
        return fs.document(path).get().getResult().getData();
    }

    /**
     * Returns every push so far for that method, not only new ones, so counts grow during a test:
     * 0, then 1 after the first write, then 2.
     */
    private List<Map<?, ?>> pushes(String method) {
        Dart.idleUntil(() -> false, 100);
        List<Map<?, ?>> found = new ArrayList<>();
        for (MethodCall call : dart.pushes) if (call.method.equals(method)) found.add((Map<?, ?>) call.arguments);
        return found;
    }

    private static List<Object> field(List<?> rows, String name) {
        List<Object> values = new ArrayList<>();
        for (Object row : rows) values.add(((Map<?, ?>) row).get(name));
        return values;
    }

    @Test
    public void newFSIDGivesANewIdEachTime() {
        String a = (String) dart.call("newFSID", map("coll", "list-pnr"));
        String b = (String) dart.call("newFSID", map("coll", "list-pnr"));
        assertEquals(20, a.length());
        assertNotEquals(a, b);
        assertNull(doc("list-pnr/" + a));
    }

    @Test
    public void subscribeDocSendsTheDocumentUntilUnsubscribed() {
        Map<String, Object> args = map("loc", "pnr/sub1", "coll", "pnr", "callbackKey", "k1");
        dart.call("subscribeDoc", args);
        assertEquals(0, pushes("fsDocRet").size());
        fs.document("pnr/sub1").set(map("a", 1));
        assertEquals(1, pushes("fsDocRet").size());
        fs.document("pnr/sub1").update(map("a", 2));
        List<Map<?, ?>> sent = pushes("fsDocRet");
        assertEquals(2, sent.size());
        // The pushed document is the stored data plus its own id, here a=2 after the update, and
        // it carries the callbackKey given when subscribing.
        assertEquals(map("a", 2, "id", "sub1"), sent.get(1).get("doc"));
        assertEquals("k1", sent.get(1).get("callbackKey"));
        dart.call("unSubscribeDoc", args);
        fs.document("pnr/sub1").set(map("a", 3));
        assertEquals(2, pushes("fsDocRet").size());
    }

    @Test
    public void subscribeListSendsTenMatchingRowsInOrderAndWhatLeft() {
        // Twelve matching rows d0..d11 with ja running from 20 down to 9, plus one row with s=y
        // and one with ymd=8 that must stay out of the results.
        for (int i = 0; i < 12; i++) fs.document("list-sub/d" + i).set(map("s", "x", "ymd", 7, "o", i, "ja", 20 - i));
        fs.document("list-sub/other").set(map("s", "y", "ymd", 7, "ja", 0));
        fs.document("list-sub/late").set(map("s", "x", "ymd", 8, "ja", 0));
        Map<String, Object> args = map("loc", "list-sub&s=[x]&ymd=-7&o=-1", "coll", "list-sub",
                "callbackKey", "k2", "sortBy", "ja", "ascending", true, "startAfter", 0);
        dart.call("subscribeList", args);
        List<?> docs = (List<?>) pushes("fsQueryRet").get(0).get("docs");
        // Sorted ja values run 9 to 20; the first ten are 9 through 18, so d11 (ja 9) leads, and
        // d1 (19) and d0 (20) fall outside the page.
        assertEquals(Arrays.asList(9, 10, 11, 12, 13, 14, 15, 16, 17, 18), field(docs, "ja"));
        // Deleting d11 gives a second push that names it in dels and refills the page: ja now runs
        // 10 to 19, so the tenth row is 19.
        fs.document("list-sub/d11").delete();
        Map<?, ?> last = pushes("fsQueryRet").get(1);
        assertEquals(Arrays.asList("d11"), last.get("dels"));
        assertEquals(19, field((List<?>) last.get("docs"), "ja").get(9));
        dart.call("unSubscribeList", args);
        fs.document("list-sub/d0").delete();
        assertEquals(2, pushes("fsQueryRet").size());
    }

    @Test
    public void queryListPushesTheLocalRowsOnce() {
        fs.document("list-q/a").set(map("s", "x", "ym", 3L, "ja", 3));
        fs.document("list-q/b").set(map("s", "x", "ym", 3, "ja", 4));
        fs.document("list-q/c").set(map("s", "x", "ym", 3.0, "ja", 6));
        fs.document("list-q/d").set(map("s", "x", "ym", 3));
        fs.document("list-q/e").set(map("s", "x", "ym", 4, "ja", 2));
        dart.call("queryList", map("loc", "list-q&s=[x]&ym=-3&o=-1", "coll", "list-q", "callbackKey", "q",
                "sortBy", "ja", "ascending", false, "startAfter", 5, "limit", 5));
        List<Map<?, ?>> sent = pushes("fsQueryRet");
        assertEquals(1, sent.size());
        // Descending after 5 keeps only ja below 5, so c (6) drops out, d has no ja to order by
        // and e fails the ym filter; b (4) comes before a (3), and both arrive in one push.
        assertEquals(Arrays.asList("b", "a"), field((List<?>) sent.get(0).get("docs"), "id"));
    }

    @Test
    public void documentJobsWriteAndRemove() {
        String[][] jobs = {{"requestRefresh", "delPNRRequest", "list-requestRefresh"},
                {"addMyPNR", "remMyPNR", "list-owner"}, {"addPNRFollowed", "remPNRFollowed", "list-follow"}};
        for (String[] job : jobs) {
            assertEquals(true, dart.call(job[0], map("id", "j1", "s", "x")));
            assertEquals(map("id", "j1", "s", "x"), doc(job[2] + "/j1"));
            assertEquals(true, dart.call(job[1], map("id", "j1")));
            assertNull(doc(job[2] + "/j1"));
        }
    }

    @Test
    public void savePNRWritesNewThenAddsTheLastHistoryEntry() {
        dart.call("savePNR", map("id", "p1", "newDoc", 1, "s", "x", "statusHistory", Arrays.asList(map("st", "A"))));
        assertEquals(map("id", "p1", "s", "x", "journeyDateNum", 0, "statusHistory", Arrays.asList(map("st", "A"))),
                doc("pnr/p1"));
        for (int i = 0; i < 2; i++) {
            // Sent twice with a history ending in B, the stored history stays [A, B] with no
            // second B. s becomes y and updatedOnNum 5 is kept, while the zero or empty
            // chartingTimeNum, totalFare and remarks are not stored.
            dart.call("savePNR", map("id", "p1", "newDoc", 0, "s", "y", "chartingTimeNum", 0, "updatedOnNum", 5,
                    "totalFare", 0, "remarks", "", "statusHistory", Arrays.asList(map("st", "A"), map("st", "B"))));
        }
        assertEquals(map("id", "p1", "s", "y", "journeyDateNum", 0, "updatedOnNum", 5,
                "statusHistory", Arrays.asList(map("st", "A"), map("st", "B"))), doc("pnr/p1"));
        dart.call("savePNR", map("id", "p1", "newDoc", 0, "s", "z"));
        assertEquals("y", doc("pnr/p1").get("s"));
    }

    @Test
    public void savePredWritesTheRecordAndItsSummary() {
        Map<String, Object> pred = map("id", "r1", "userHash", "u1", "pnrID", "p1", "predVal", 3, "updatedOnNum", 9);
        assertEquals(true, dart.call("savePred", pred));
        assertEquals(pred, doc("pred/r1"));
        // The summary stores updatedOnNum 9 as a, predVal 3 as p and userHash as u; o, ymd, ym and
        // s were not sent and come back as -1.
        assertEquals(map("id", "r1", "pnrID", "p1", "a", 9, "o", -1, "p", 3, "u", "u1", "ymd", -1, "ym", -1, "s", -1),
                doc("list-pred/r1"));
    }

    @Test
    public void delPNRMarksAnExistingPNROnly() {
        fs.document("pnr/p2").set(map("s", "x", "fromIRI", 1));
        dart.call("delPNR", map("id", "p2", "active", 0, "deletedBy", "u1"));
        Map<String, Object> stored = doc("pnr/p2");
        assertEquals(Arrays.asList("x", 0, 0, "u1"), Arrays.asList(stored.get("s"), stored.get("active"),
                stored.get("fromIRI"), stored.get("deletedBy")));
        // deletedOnNum is in seconds, within 5 of now.
        assertEquals(System.currentTimeMillis() / 1000.0, (Integer) stored.get("deletedOnNum"), 5);
        dart.call("delPNR", map("id", "missing", "active", 0, "deletedBy", "u1"));
        assertNull(doc("pnr/missing"));
    }

    @Test
    public void saveUserNameAndSaveLog() {
        assertEquals(true, dart.call("saveUserName", map("canonicalName", "bob", "hash", "h")));
        assertEquals(map("canonicalName", "bob", "hash", "h"), doc("userName/bob"));
        assertEquals(false, dart.call("saveUserName", map("canonicalName", "")));
        assertEquals(true, dart.call("saveLog", map("id", "l1", "m", "hi")));
        assertEquals(map("id", "l1", "m", "hi"), doc("log/l1"));
    }

    @Test
    public void profileAndFlagsUpdateExistingUsers() {
        fs.document("user/h1").set(map("bio", "old", "n", 1));
        fs.document("list-user/h1").set(map("ban", 0));
        assertEquals(true, dart.call("updateUserProfile", map("hash", "h1", "bio", "b", "att", map("a", 1), "updatedOnNum", 1)));
        assertEquals(map("bio", "b", "att", map("a", 1), "n", 1), doc("user/h1"));
        assertEquals(true, dart.call("ban", map("userHash", "h1", "ban", true)));
        assertEquals(true, dart.call("makeRM", map("userHash", "h1", "rm", false)));
        assertEquals(true, dart.call("makeFM", map("userHash", "h1", "fm", true)));
        // The three flags, sent as booleans, are stored as 1 or 0 in list-user.
        assertEquals(map("ban", 1, "rm", 0, "fm", 1), doc("list-user/h1"));
        // For an unknown hash the call still answers true, yet no user document is created.
        assertEquals(true, dart.call("updateUserProfile", map("hash", "none", "bio", "b", "att", null)));
        assertFalse(fs.document("user/none").get().getResult().exists());
    }
}
