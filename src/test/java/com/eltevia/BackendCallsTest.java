/*
 * Exercises MainActivity's backend methods by sending channel calls through Dart and checking the
 * replies against the Firestore instance. Each test seeds documents directly, calls the method,
 * then reads its JSON text reply or the documents it wrote.
 */
package com.eltevia;

import static com.eltevia.MainActivityTest.map;
import static org.junit.Assert.assertEquals;

import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {
    /**
     * JUnit makes a new test instance per test, so each test launches its own MainActivity.
     */
    private final Dart dart = new Dart();
    private final FirebaseFirestore fs = FirebaseFirestore.getInstance();

    @Test
    public void queryDocGivesTheDocumentOrAnEmptyObject() throws Exception {
        fs.document("pnr/b1").set(map("s", "x"));
        JSONObject doc = new JSONObject((String) dart.call("queryDoc", map("loc", "pnr/b1")));
        // The reply holds the document's fields plus id, its last path segment.
        assertEquals("x b1", doc.get("s") + " " + doc.get("id"));
        // A missing document gives the text "{}", not null.
        assertEquals("{}", dart.call("queryDoc", map("loc", "pnr/none")));
    }

    @Test
    public void queryListRepliesWithTheRowsAndNeedsALimit() throws Exception {
        fs.document("list-b/r1").set(map("s", "x", "ja", 1));
        fs.document("list-b/r2").set(map("s", "y", "ja", 2));
        // The "s=[x]" part of loc filters on field s, so r2 (s = "y") is left out and one row
        // remains.
        Map<String, Object> args = map("loc", "list-b&s=[x]", "coll", "list-b", "callbackKey", "k",
                "sortBy", "ja", "ascending", true, "startAfter", 0, "limit", 5);
        JSONArray rows = new JSONArray((String) dart.call("queryList", args));
        assertEquals("r1", rows.getJSONObject(0).get("id"));
        assertEquals(1, rows.length());
        // Besides replying, the query makes exactly one call to the Dart side.
        assertEquals(1, dart.pushes.size());
        args.remove("limit");
        // Without a limit the reply is the empty string.
        assertEquals("", dart.call("queryList", args));
    }

    @Test
    public void queryToPredictLeavesOutWhatTheUserPredicted() throws Exception {
        dart.call("savePNR", map("id", "t1", "newDoc", 1, "o", 55));
        dart.call("savePNR", map("id", "t2", "newDoc", 1, "o", 55));
        dart.call("savePNR", map("id", "t3", "newDoc", 1, "o", 66));
        dart.call("savePred", map("id", "x", "userHash", "u9", "pnrID", "t1", "predVal", 60, "updatedOnNum", 1));
        // o is saved as the number 55 but queried as the text "55". t1 is predicted by u9 and t3
        // has o 66, which leaves only t2.
        JSONArray rows = new JSONArray((String) dart.call("queryToPredict", map("u", "u9", "o", "55")));
        assertEquals(1, rows.length());
        assertEquals("t2", rows.getJSONObject(0).get("id"));
        // No match gives the text "[]".
        assertEquals("[]", dart.call("queryToPredict", map("u", "u9", "o", "77")));
    }

    @Test
    public void saveUserHashMakesAUserThatProfileAndBanFind() {
        // Takes no arguments and replies with the new user's hash.
        String hash = (String) dart.call("saveUserHash", null);
        assertEquals(true, dart.call("updateUserProfile", map("hash", hash, "bio", "b", "att", null, "updatedOnNum", 1)));
        assertEquals(true, dart.call("ban", map("userHash", hash, "ban", true)));
        assertEquals("b", fs.document("user/" + hash).get().getResult().getData().get("bio"));
        // ban true is stored in list-user as 1.
        assertEquals(1, fs.document("list-user/" + hash).get().getResult().getData().get("ban"));
    }

    @Test
    public void userCallsGetTheStandInAnswers() {
        // Fixed answers, whatever the state.
        assertEquals("{}", dart.call("syncJpInit", null));
        assertEquals(true, dart.call("isConnected", null));
        assertEquals("test", dart.call("test", null));
    }
}
