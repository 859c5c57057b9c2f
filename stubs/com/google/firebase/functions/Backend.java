// Stand-in for the app's backend functions, the server side of Firebase Functions, run in process against
// the Firestore stand-in. The functions that depend on the signed-in user on the real backend
// (user_main-syncJpInitNew, user_main-isConnectedNew, list-test) are not rebuilt: each gives a plain answer.
package com.google.firebase.functions;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Filter;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Backend {
    private Backend() {
    }

    static Object run(String name, Map<?, ?> data) throws Exception {
        FirebaseFirestore fs = FirebaseFirestore.getInstance();
        switch (name) {
            case "list-queryDoc": {
                DocumentSnapshot doc = fs.document(data.get("loc").toString()).get().getResult();
                return doc.exists() ? row(doc).toString() : null;
            }
            case "list-queryList":
                return rows(listQuery(fs, data).get().getResult().getDocuments()).toString();
            case "list-queryToPredict":
                return toPredict(fs, data.get("u").toString(), data.get("o").toString()).toString();
            case "user_main-saveUserHashNew": {
                String hash = fs.collection("user").document().getId();
                Map<String, Object> user = new HashMap<>();
                user.put("hash", hash);
                fs.document("user/" + hash).set(user);
                user.put("ban", 0);
                user.put("rm", 0);
                user.put("fm", 0);
                fs.document("list-user/" + hash).set(user);
                return hash;
            }
            case "user_main-syncJpInitNew":
                return "{}";
            case "user_main-isConnectedNew":
                return "connected";
            case "list-test":
                return "test";
            default:
                throw new FirebaseFunctionsException("NOT_FOUND: no function " + name);
        }
    }

    /** The query of MainActivity's fetchList: loc is the collection, then name=value filters. */
    private static Query listQuery(FirebaseFirestore fs, Map<?, ?> data) {
        String[] parts = data.get("loc").toString().split("&");
        Query query = fs.collection(parts[0]).limit(((Number) data.get("limit")).longValue());
        String sortBy = data.get("sortBy").toString();
        if (!sortBy.isEmpty()) {
            query = query.orderBy(sortBy, Boolean.TRUE.equals(data.get("ascending"))
                    ? Query.Direction.ASCENDING : Query.Direction.DESCENDING);
        }
        int startAfter = ((Number) data.get("startAfter")).intValue();
        if (startAfter != 0) query = query.startAfter(startAfter);
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=");
            if (pair[1].equals("-1")) continue;
            boolean date = pair[0].equals("ymd") || pair[0].equals("ym");
            Object value = pair[1].contains("[") ? pair[1].replaceAll("[\\[\\]]", "")
                    : date ? Math.abs(Integer.parseInt(pair[1])) : Integer.parseInt(pair[1]);
            query = query.where(Filter.equalTo(pair[0], value));
        }
        return query;
    }

    /** The PNRs (pnr, which savePNR fills) from origin o, less those that user u has a list-pred row for. */
    private static JSONArray toPredict(FirebaseFirestore fs, String u, String o) throws Exception {
        Set<Object> predicted = new HashSet<>();
        for (DocumentSnapshot pred : fs.collection("list-pred").where(Filter.equalTo("u", u)).get().getResult().getDocuments()) {
            predicted.add(pred.getData().get("pnrID"));
        }
        JSONArray rows = new JSONArray();
        for (DocumentSnapshot pnr : fs.collection("pnr").get().getResult().getDocuments()) {
            if (String.valueOf(pnr.getData().get("o")).equals(o) && !predicted.contains(pnr.getId())) rows.put(row(pnr));
        }
        return rows;
    }

    private static JSONArray rows(List<DocumentSnapshot> docs) throws Exception {
        JSONArray rows = new JSONArray();
        for (DocumentSnapshot doc : docs) rows.put(row(doc));
        return rows;
    }

    private static JSONObject row(DocumentSnapshot doc) throws Exception {
        return new JSONObject(doc.getData()).put("id", doc.getId());
    }
}
