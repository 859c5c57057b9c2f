/*
 * Hosts the Flutter UI and serves its method channel: handleMethodCall maps each call name to
 * Firestore reads and writes, Realtime Database writes, Cloud Functions callables, Storage
 * downloads, preference access through PendingQueue, or a service start. The companion object
 * holds the Firebase handles that initFirebase fills during onCreate, so onCreate must finish
 * before any of them are used. Live document and list subscriptions are kept in one map keyed by
 * the Dart callbackKey, and each snapshot goes back over the same channel as an fsDocRet or
 * fsQueryRet call. observeConnection ties the database connection flag to presence records under
 * /userOnline and to ConnectionService's notification.
 */
package com.eltevia

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log

import app.upload.FileDownloadTask
import app.upload.UploadService

import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import com.eltevia.connection.ConnectionService

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

import util.PendingQueue
import util.ThreadUtil

import java.io.File
import java.util.Date

class MainActivity: FlutterActivity() {
    /**
     * Companion state is process-wide. The lateinit fields are assigned in onCreate and
     * initFirebase, so calling a companion method that touches one of them before the activity is
     * created throws UninitializedPropertyAccessException.
     */
    companion object {
        /**
         * One channel carries both directions: Dart calls arrive through its handler, and snapshot
         * updates are pushed back with invokeMethod. Each onCreate replaces it with a channel on
         * the new engine.
         */
        private lateinit var sChannel: MethodChannel
        /**
         * Assigned at the start of onCreate and read by observeConnection and deletePNR as their
         * Context, so the most recently created activity wins.
         */
        lateinit var thisMainActivity:  MainActivity
        lateinit var storage: FirebaseStorage
        lateinit var rtDef: FirebaseDatabase
        /**
         * A second database instance; this file only enables its disk persistence.
         */
        lateinit var rtCnt: FirebaseDatabase
        lateinit var fs: FirebaseFirestore
        /**
         * Mirrors the last value seen on .info/connected and is written only by the listener in
         * observeConnection.
         */
        var connected = false;
        /**
         * Live snapshot registrations keyed by callbackKey, so a key maps to at most one listener.
         * Entries leave only through the stop methods or by being replaced under the same key.
         */
        private val listeners: MutableMap<String, ListenerRegistration> = mutableMapOf<String, ListenerRegistration>()

        /**
         * Asks the queryDoc callable for one document at loc and answers asynchronously. The reply
         * is always a String, and it is "{}" when building the call throws, the task fails, or the
         * data is null.
         */
        private fun callQueryDoc(jsonFS: Map<String, Any>, result: MethodChannel.Result) {
            try {
                val loc = jsonFS["loc"].toString();
                val paramsF = HashMap<String, Any>()
                paramsF["loc"] = loc
                // The return after this chain means the fallback reply at the end runs only when
                // building the call throws, so each path answers the Result once.
                FirebaseFunctions
                    .getInstance("asia-south1")
                    .getHttpsCallable("list-queryDoc")
                    .call(paramsF)
                    .continueWith{ task -> replyWithDocResult(result, task)}
                return;
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("{}")
        }
        private fun replyWithDocResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
            try {
                // task.result throws when the callable failed, and the cast throws when the data
                // is not a String; both land in the catch and answer "{}". A null String takes the
                // elvis branch instead, which returns the Unit from result.success.
                val res: String = (task.result.data as String?) ?: return result.success("{}");
                return result.success(res)
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("{}")
        }
        /**
         * Runs two lookups for the same arguments: fetchList starts a direct Firestore read whose
         * snapshot is pushed to Dart as fsQueryRet, and the queryList callable answers this call
         * with its string. A missing or non-numeric startAfter or limit makes toInt throw, so the
         * reply is "".
         */
        private fun callQueryList(jsonFS: Map<String, Any>, result: MethodChannel.Result) {
            fetchList(jsonFS);
            try {
                val loc = jsonFS["loc"].toString();
                val sortBy = jsonFS["sortBy"].toString();
                // toBoolean is true only for "true" in any letter case, so a missing value, which
                // becomes the text "null", means descending.
                val ascending = jsonFS["ascending"].toString().toBoolean();
                val startAfter = jsonFS["startAfter"].toString().toInt();
                val limit = jsonFS["limit"].toString().toInt();
                val paramsF = HashMap<String, Any>()
                paramsF["loc"] = loc
                paramsF["sortBy"] = sortBy
                paramsF["ascending"] = ascending
                paramsF["startAfter"] = startAfter
                paramsF["limit"] = limit
                FirebaseFunctions
                    .getInstance("asia-south1")
                    .getHttpsCallable("list-queryList")
                    .call(paramsF)
                    .continueWith { task -> replyWithListResult(result, task) }
                return;
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("")
        }
        /**
         * Builds a one-shot Firestore query from the call arguments and reports through
         * onFetchComplete instead of a Result. Example: loc "list-pnr&s=[3]&u=-1&o=12" reads
         * collection list-pnr, adds s == "3" as a string, leaves u out because its value is -1,
         * and adds o == 12 as an Int.
         */
        private fun fetchList(jsonFS: Map<String, Any>) {
            try {
                var query: Query;
                val loc = jsonFS["loc"].toString();
                val sortBy = jsonFS["sortBy"].toString();
                val startAfter = jsonFS["startAfter"].toString().toInt();
                val direction = if (jsonFS["ascending"].toString().toBoolean()) Query.Direction.ASCENDING else Query.Direction.DESCENDING;
                val limit = jsonFS["limit"].toString().toLong();
                // first part is the collection, the rest are name=value filters
                val locs = loc.split("&");
                val queryCollection = locs[0];
                // Firestore evaluates the built query as a whole, so setting the limit before
                // orderBy still limits the ordered results.
                query = fs.collection(queryCollection).limit(limit)
                if (sortBy.length > 0) {
                    query = query.orderBy(sortBy, direction);
                }
                // startAfter is one cursor value for the orderBy field; zero means the page starts
                // at the beginning.
                if (startAfter != 0)
                    query = query.startAfter(startAfter);
                val locsSize = locs.size
                for (i in 1..<locsSize) {
                    // A segment with no "=" splits into a single element, so pars[1] throws and
                    // the outer catch drops the whole query with only a log line.
                    val pars = locs[i].split("=");
                    Log.d("DDD", "pars: " + pars);
                    val queryVarName = pars[0];
                    val queryVarValue = pars[1];
                    // The literal "-1" acts as a wildcard: that field gets no filter at all.
                    if (queryVarValue != "-1") {
                        // Square brackets mark a string match, so "[abc]" becomes equality on
                        // "abc". Values without brackets must parse as an Int or the query is
                        // abandoned.
                        if (queryVarValue.contains("[")) {
                            val queryTmp = queryVarValue.replace(Regex("[\\[\\]]"), "")
                            query = query.where(Filter.equalTo(queryVarName, queryTmp));
                            continue;
                        }
                        else {
                            var absVal = queryVarValue;
                            if ((queryVarName == "ymd") || (queryVarName == "ym")) {
                                // date filters are compared as positive values
                                absVal = Math.abs(queryVarValue.toInt()).toString()
                            }
                            // toInt throws for text such as "abc", which ends the query through
                            // the outer catch. With the sign rule above, ymd=-5 is compared
                            // against 5.
                            val absValInt = absVal.toInt();
                            query = query.where(Filter.equalTo(queryVarName, absValInt))
                        }
                    }
                }
                try {
                    Log.d("DDD", "GETTTTTING LISSSSSSSSSSSSSSSSSSSSSSST: " + queryCollection);
                    // get() reports query failures through its Task, not through this catch, which
                    // sees only exceptions thrown while starting the read.
                    val docs: Task<QuerySnapshot> = query
                        .get()
                    docs.addOnCompleteListener{onFetchComplete(jsonFS, it)};
                } catch (e: Exception) {
                    // After a synchronous failure the shared fs handle is re-read from the default
                    // instance before logging.
                    fs = FirebaseFirestore.getInstance();
                    Log.d("DDDD", "CAUGHT EXCEPTION: " + e.javaClass + ":" + e.message + ":::" + e.cause)
                }
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }

        }
        /**
         * Same contract as replyWithDocResult except that null data answers "[]" and any failure
         * answers "".
         */
        private fun replyWithListResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
            try {
                val res: String = (task.result.data as String?) ?: return result.success("[]");
                return result.success(res)
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("")
        }
        /**
         * Only a successful fetch reaches Dart; a failure is printed and Dart receives nothing for
         * it, so it must not wait for this fetch.
         */
        private fun onFetchComplete(jsonFS: Map<String, Any>, task: Task<QuerySnapshot>) {
            if (task.isSuccessful()) {
                sendQueryResult(jsonFS, task.getResult()!!)
            } else {
                println("Error getting documents: " + task.getException())
            }
        }
        /**
         * Sends the u and o arguments to the queryToPredict callable. Replies follow
         * replyWithListResult: "[]" for null data and "" when setup or the task fails.
         */
        private fun callQueryToPredict(jsonFS: Map<String, Any>, result: MethodChannel.Result) {
            try {
                val userId = jsonFS["u"].toString();
                val originStationId = jsonFS["o"].toString();
                val paramsF = HashMap<String, Any>()
                paramsF["u"] = userId
                paramsF["o"] = originStationId
                FirebaseFunctions
                    .getInstance("asia-south1")
                    .getHttpsCallable("list-queryToPredict")
                    .call(paramsF)
                    .continueWith { task -> replyWithPredictResult(result, task) }
                return;
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("")
        }
        private fun replyWithPredictResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
            try {
                val res: String = (task.result.data as String?) ?: return result.success("[]");
                return result.success(res)
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success("")
        }
        /**
         * Deletes one Realtime Database node, since updateChildren with a null value removes the
         * child at that path. An empty path answers false without touching the database.
         */
        private fun clearRealtimeEntry(path: String, result: MethodChannel.Result) {
            try {
                if (path.length == 0)
                    return result.success(false);
                val paramsSFile = HashMap<String, Any?>();
                // The key is a path relative to the root, so "a/b" removes only child b under a
                // and leaves a's other children.
                paramsSFile.put(path, null);
                rtDef.reference
                    .updateChildren(paramsSFile)
                    .addOnCompleteListener { replyTrueOnComplete(result, it) }
                return
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
            result.success(false)
        }
        private fun replyTrueOnComplete(result: MethodChannel.Result, task: Task<Void>) {
            result.success(true)
        }
        /**
         * Publishes presence under /userOnline/<hash>. The disconnect handler is registered before
         * the online write, so the server will set o to 0 and d to its own clock when this client
         * drops, even if it drops right after o becomes 1.
         */
        fun setUserOnline(userHash: String) {
            val userOnlineObj = rtDef.reference.child("/userOnline/" + userHash);
            val disconnectedJSON = HashMap<String, Any>()
            disconnectedJSON["o"] = 0;
            disconnectedJSON["d"] = ServerValue.TIMESTAMP;
            userOnlineObj.onDisconnect().updateChildren(disconnectedJSON);
            val onlineJSON = HashMap<String, Any>()
            onlineJSON["o"] = 1;
            onlineJSON["v"] = ThreadUtil.getVersion();
            // Client clock in whole seconds: 1,234,567 ms divides to 1234, and toInt keeps it in
            // an Int.
            onlineJSON["c"] = Date().getTime().div(1000).toInt()
            userOnlineObj.updateChildren(onlineJSON)
            return
        }
        /**
         * Watches the special .info/connected location, which reports true or false as this
         * client's link to the database goes up or down and can fire many times. Every true calls
         * setUserOnline again, which renews the disconnect handler after each reconnect.
         */
        fun observeConnection() {
            // Read once when observing starts; a hash saved later is not seen by this listener.
            val userHash = PendingQueue.getPrefString(thisMainActivity, "userHash");
            val observeServer = rtDef.getReference(".info/connected");
            observeServer.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    try {
                        if (dataSnapshot.value == null) {
                            return;
                        }
                        // A missing userHash makes userHash!! throw inside this try, so connected
                        // is still set true but presence and the notification are skipped.
                        val isConnected = dataSnapshot.value as Boolean
                        if (isConnected) {
                            connected = true;
                            setUserOnline(userHash!!);
                            ConnectionService.notify(thisMainActivity.applicationContext);
                        } else {
                            connected = false;
                            ConnectionService.stopNotification(thisMainActivity.applicationContext);
                        }
                    } catch (e: java.lang.Exception) {
                        Log.d("Caught exception", e.toString(), e)
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.e("Caught DatabaseError", databaseError.message)
                }
            })
        }
        /**
         * Starts a live listener on the document path in loc, which needs an even number of
         * segments such as "pnr/abc". Each snapshot goes through onDocSnapshot to sendDocument; a
         * bad path throws and the inner catch logs it without registering anything.
         */
        private fun startDocListener(jsonFS: Map<String, Any>) {
            try {
                val listenerId = jsonFS["callbackKey"].toString();
                val collection: String = jsonFS["loc"].toString()
                val document = fs.document(collection)
                try {
                    // also notified on metadata-only changes
                    val listener = document
                        .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
                            onDocSnapshot(jsonFS, snapshot, e)
                        };
                    // A repeated callbackKey replaces the stored registration, which is removed.
                    listeners.put(listenerId, listener)?.remove()
                } catch (e: Exception) {
                    fs = FirebaseFirestore.getInstance();
                    Log.d("DDDD", "CAUGHT EXCEPTION: " + e.javaClass + ":" + e.message + ":::" + e.cause)
                }
                return
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
        }
        /**
         * An error is only logged. Firestore delivers no further events to a listener after an
         * error, yet its registration stays in listeners until Dart unsubscribes.
         */
        private fun onDocSnapshot(jsonFS: Map<String, Any>, snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
            if (e != null) {
                Log.d("DDDDD", "CAUGHT DOC EXCEPTION: " + e.javaClass + ":" + e.message + ":::" + e.cause)
                return
            }
            if (snapshot != null) {
                sendDocument(jsonFS, snapshot)
            }
        }
        /**
         * Same loc format and filter rules as fetchList, but the page size is fixed at 10 and the
         * query stays live, so every change to the matching set is pushed again through
         * sendQueryResult.
         */
        private fun startListListener(jsonFS: Map<String, Any>) {
            try {
                var query: Query;
                val listenerId = jsonFS["callbackKey"].toString();
                val loc = jsonFS["loc"].toString();
                val sortBy = jsonFS["sortBy"].toString();
                val startAfter = jsonFS["startAfter"].toString().toInt();
                val direction = if (jsonFS["ascending"].toString().toBoolean()) Query.Direction.ASCENDING else Query.Direction.DESCENDING
                // first part is the collection, the rest are name=value filters
                val locs = loc.split("&");
                val queryCollection = locs[0];
                query = fs.collection(queryCollection).limit(10)
                if (sortBy.length > 0)
                        query = query.orderBy(sortBy, direction);
                if (startAfter != 0)
                    query = query.startAfter(startAfter);
                val locsSize = locs.size
                for (i in 1..<locsSize) {
                    val pars = locs[i].split("=");
                    Log.d("DDD", "pars: " + pars);
                    val queryVarName = pars[0];
                        val queryVarValue = pars[1];
                    if (queryVarValue != "-1") {
                            if (queryVarValue.contains("[")) {
                                val queryTmp = queryVarValue.replace(Regex("[\\[\\]]"), "")
                                query = query.where(Filter.equalTo(queryVarName, queryTmp));
                                continue;
                            }
                            else {
                                var absVal = queryVarValue;
                                if ((queryVarName == "ymd") || (queryVarName == "ym")) {
                                    // date filters are compared as positive values
                                    absVal = Math.abs(queryVarValue.toInt()).toString()
                                }
                                val absValInt = absVal.toInt();
                                query = query.where(Filter.equalTo(queryVarName, absValInt))
                            }
                        }
                    }
                try {
                    Log.d("DDD", "SUBSCRIBING LISSSSSSSSSSSSSSSSSSSSSSST: " + queryCollection);
                    // also notified on metadata-only changes
                    val listener = query
                        .addSnapshotListener(MetadataChanges.INCLUDE) { snapshot, e ->
                            onListSnapshot(jsonFS, snapshot, e)
                        };
                    listeners.put(listenerId, listener)?.remove()
                } catch (e: Exception) {
                    fs = FirebaseFirestore.getInstance();
                    Log.d("DDDD", "CAUGHT EXCEPTION: " + e.javaClass + ":" + e.message + ":::" + e.cause)
                }
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
        }
        /**
         * Errors stop here with a log line; every non-null snapshot, including cache-only and
         * metadata-only ones, is sent to Dart.
         */
        private fun onListSnapshot(jsonFS: Map<String, Any>, snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
            if (e != null) {
                Log.d("DDDDD", "CAUGHT EXCEPTION: " + e.javaClass + ":" + e.message + ":::" + e.cause)
                return
            }
            if (snapshot != null) {
                sendQueryResult(jsonFS, snapshot)
            }
        }
        /**
         * An unknown key does nothing. After remove, Firestore stops calling onDocSnapshot for
         * this registration.
         */
        private fun stopDocListener(jsonFS: Map<String, Any>) {
            try {
                val listenerId = jsonFS["callbackKey"].toString();
                if (listeners.containsKey(listenerId)) {
                    val listener = listeners.getValue(listenerId)
                    listener.remove();
                    listeners.remove(listenerId);
                }
                return
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
        }
        /**
         * Works like stopDocListener, with loc read only for the log line. Both kinds of listener
         * share one map, so either stop method ends whichever listener holds the key.
         */
        private fun stopListListener(jsonFS: Map<String, Any>) {
            try {
                val collection = jsonFS["loc"].toString();
                val listenerId = jsonFS["callbackKey"].toString();
                if (listeners.containsKey(listenerId)) {
                    Log.d("DDD", "UNSUBSCRIBING LIST: " + collection);
                    val listener = listeners.getValue(listenerId)
                    listener.remove();
                    listeners.remove(listenerId);
                }
                return
            } catch (e: java.lang.Exception) {
                Log.d("Caught exception", e.toString(), e)
            }
        }
        /**
         * Sends one document to Dart as fsDocRet, echoing coll and callbackKey so Dart can route
         * it. The document id is merged under "id", overwriting any stored field of that name. A
         * snapshot of a missing or deleted document sends nothing.
         */
        fun sendDocument(jsonFS: Map<String, Any>, snapshot: DocumentSnapshot) {
            val coll = jsonFS["coll"].toString();
            val callbackKey = jsonFS["callbackKey"].toString();

            val jsonData = HashMap<String, Any>()
            jsonData.put("coll", coll);
            jsonData.put("callbackKey", callbackKey);
            if (snapshot.exists()) {
                val json = snapshot.data!!;
                json.put("id", snapshot.id);
                jsonData.put("doc", json);
                // With metadata changes included, the same content can arrive twice, first with
                // fromCache true and then false once the server confirms it.
                val fromCache = snapshot.metadata.isFromCache;
                jsonData.put("fromCache", fromCache);
                sChannel.invokeMethod("fsDocRet", jsonData);
            }
        }
        /**
         * Sends a whole page as fsQueryRet: docs holds each present document with its id merged
         * in, and dels lists ids that left since the previous snapshot. Example: a first snapshot
         * of 3 documents sends 3 docs and no dels; after one is deleted the next sends 2 docs and
         * that id in dels.
         */
        fun sendQueryResult(jsonFS: Map<String, Any>, snapshot: QuerySnapshot) {
            val coll = jsonFS["coll"].toString();
            val callbackKey = jsonFS["callbackKey"].toString();

            val jsonData = HashMap<String, Any>()
            jsonData.put("coll", coll);
            jsonData.put("callbackKey", callbackKey);
            val jsonObjs = mutableListOf<Any?>()
            var mutableDoc: MutableMap<String, Any?>;
            for (snapshotDoc in snapshot.documents) {
                if (snapshotDoc.data == null) {
                    continue
                }
                mutableDoc = snapshotDoc.data!!;
                mutableDoc["id"] = snapshotDoc.id;
                jsonObjs.add(mutableDoc);
            }
            // documents that left the result set
            val delObjs = mutableListOf<Any?>()
            for (documentChange in snapshot.documentChanges) {
                // newIndex is -1 only for a removed change, which also covers documents that
                // stopped matching the filters or fell past the limit.
                if (documentChange.newIndex == -1) {
                    val docId = documentChange.document.id;
                    delObjs.add(docId);
                }
            }
            jsonData.put("docs", jsonObjs);
            jsonData.put("dels", delObjs);
            jsonData.put("fromCache", snapshot.metadata.isFromCache);
            sChannel.invokeMethod("fsQueryRet", jsonData);
        }
    }

    /**
     * Holds the most recent launch intent, set in onCreate and replaced by each onNewIntent.
     */
    private var latestIntent: Intent? = null

    /**
     * Writes the whole argument map to log/<id>, replacing any document already there; the id
     * stays inside the stored data as well. The write is not awaited.
     */
    private fun writeLog(jsonFS: Map<*, *>) {
        val id = jsonFS["id"].toString()
        fs.document("log/" + id).set(jsonFS)
    }
    /**
     * Writes a PNR to pnr/<id> with merge, so fields missing from the map keep their stored
     * values. newDoc is read and removed, never stored. A new document gets journeyDateNum 0; an
     * update instead sends only the last statusHistory entry.
     */
    private fun savePNR(jsonFS: MutableMap<String, Any>) {
        try {
            val id = jsonFS["id"].toString()
            // The cast requires an Int, so a missing or non-Int newDoc throws and nothing is
            // written.
            val newDoc = jsonFS["newDoc"] as Int
            jsonFS.remove("newDoc")
            if (newDoc == 1) {
                jsonFS.put("journeyDateNum", 0)
            } else {
                val shObj = jsonFS["statusHistory"] as List<Any?>?
                if ((shObj == null) || (shObj.size == 0))
                    return
                val lastObject: Map<String, Any> = shObj[shObj.size - 1] as Map<String, Any>
                // arrayUnion adds the entry on the server only when an equal element is not
                // already in the stored array, so a resent status does not duplicate and earlier
                // entries are kept instead of being replaced by the client's list.
                val remObj = FieldValue.arrayUnion(lastObject)
                jsonFS.put("statusHistory", remObj)
                // remove fields that are 0 and empty
                val ctObj = jsonFS["chartingTimeNum"] as Int
                if (ctObj == 0) jsonFS.remove("chartingTimeNum")
                val uoObj = jsonFS["updatedOnNum"] as Int
                if (uoObj == 0) jsonFS.remove("updatedOnNum")
                val fareObj = jsonFS["totalFare"] as Int
                if (fareObj == 0) jsonFS.remove("totalFare")
                val remarksObj = jsonFS["remarks"] as String
                if (remarksObj.length == 0) jsonFS.remove("remarks")
            }
            val options =  SetOptions.merge()
            fs.document("pnr/" + id).set(jsonFS, options)
        } catch (e: java.lang.Exception) {
            Log.e("Caught exception", e.toString(), e)
        }
    }
    /**
     * Stores the prediction twice: the full map at pred/<id> and a small summary at
     * list-pred/<id>. predVal must be an Int or neither write happens; updatedOnNum is cast after
     * the first write, so if it fails only pred/<id> is stored.
     */
    private fun savePred(jsonFS: Map<*, *>) {
        try {
            val id = jsonFS["id"].toString()
            val userHash = jsonFS["userHash"].toString()
            val pnrID = jsonFS["pnrID"].toString()
            val pred = jsonFS["predVal"] as Int
            fs.document("pred/" + id).set(jsonFS)
            val listJsonFS = HashMap<String, Any>()
            listJsonFS.put("id", id)
            listJsonFS.put("pnrID", pnrID)
            val updatedOnNum = jsonFS["updatedOnNum"] as Int
            listJsonFS.put("a", updatedOnNum)
            listJsonFS.put("o", -1)
            listJsonFS.put("p", pred)
            listJsonFS.put("u", userHash)
            listJsonFS.put("ymd", -1)
            listJsonFS.put("ym", -1)
            listJsonFS.put("s", -1)
            fs.document("list-pred/" + id).set(listJsonFS)
        } catch (e: java.lang.Exception) {
            Log.e("Caught exception", e.toString(), e)
        }
    }
    /**
     * Forwards the callable's String, which may be null; a failed task or non-String data answers
     * "".
     */
    private fun replyWithStringResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
        try {
            result.success(task.result.data as String?)
        } catch (e: java.lang.Exception) {
            result.success("")
        }
    }
    /**
     * Calls the callable with an empty parameter map and answers through replyWithStringResult.
     */
    fun saveUserHash(result: MethodChannel.Result) {
        val paramsF = HashMap<String, Any>()
        FirebaseFunctions
            .getInstance("asia-south1")
            .getHttpsCallable("user_main-saveUserHashNew")
            .call(paramsF)
            .continueWith{ task -> replyWithStringResult(result, task)}
    }
    /**
     * Same shape as saveUserHash, answering through replyWithSyncResult.
     */
    fun syncJpInit(result: MethodChannel.Result) {
        val paramsF = HashMap<String, Any>()
        FirebaseFunctions
            .getInstance("asia-south1")
            .getHttpsCallable("user_main-syncJpInitNew")
            .call(paramsF)
            .continueWith{ task -> replyWithSyncResult(result, task)}
    }
    private fun replyWithSyncResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
        try {
            result.success(task.result.data as String?)
        } catch (e: java.lang.Exception) {
            result.success("")
        }
    }
    /**
     * Replaces bio and att on user/<hash> with update, which fails when the document does not
     * exist. A missing bio is sent as the text "null" because of toString, and a missing att
     * stores null. Dart gets true once the write settles, either way.
     */
    fun updateUserProfile(json: Map<*, *>, result: MethodChannel.Result) {
        val hash = json["hash"].toString()
        val bio = json["bio"].toString()
        val att = json["att"] as Map<*, *>?
        val userJSON = HashMap<String, Any?>()
        userJSON["bio"] = bio
        userJSON["att"] = att
        fs
            .document("user/" + hash)
            .update(userJSON)
            .addOnCompleteListener { replyAfterUpdate(this, result, it) }
    }
    private fun replyAfterUpdate(activity: MainActivity, result: MethodChannel.Result, task: Task<Void>) {
        activity.runGcAndReply(result)
    }
    /**
     * Downloads upload/<storageLoc> into the cache directory under its last path segment:
     * "a/b/c.pdf" lands as c.pdf. Bytes go first to tmp-c.pdf, and the final name is produced only
     * by renaming a finished download. A failed download answers false.
     */
    fun downloadFile(storageLoc: String, result: MethodChannel.Result) {
        val fileName = storageLoc.replace(Regex("^.*/"), "");
        val archiveDirPath = getActivity().getCacheDir().path + File.separator;
        val toDownloadName = "tmp-" + fileName;
        val toDownLoadFile = File(archiveDirPath + toDownloadName);
        val newFullFile = File(archiveDirPath + fileName);
        storage.reference.child("upload/"+storageLoc).getFile(toDownLoadFile)
            .addOnSuccessListener{
                toDownLoadFile.renameTo(newFullFile)
                replyTrue(this, result);
            }.addOnFailureListener{
                exception ->
                replyFalse(result, exception);
            }
    }
    private fun replyTrue(activity: MainActivity, result: MethodChannel.Result) {
        activity.runGcAndReply(result)
    }
    private fun replyWithResult(result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
        result.success(task.result.data)
    }
    /**
     * The task is given the Result and the cache path, so this method does not answer the call
     * itself.
     */
    fun downloadFileCDN(storageLoc: String, result: MethodChannel.Result) {
        val archiveDirPath = getActivity().getCacheDir().path;
        FileDownloadTask(archiveDirPath, result).execute(storageLoc)
    }
    /**
     * Answers true when the callable succeeds and false when the task fails; the returned data is
     * not passed on.
     */
    fun checkConnected(result: MethodChannel.Result) {
        val paramsF = HashMap<String, Any>()
        FirebaseFunctions
            .getInstance("asia-south1")
            .getHttpsCallable("user_main-isConnectedNew")
            .call(paramsF)
            .continueWith{ task -> handleIsConnectedReply(this, result, task) };
    }
    /**
     * Answers true at once, before the update check finishes. When Play reports an update that may
     * be installed immediately, the blocking update flow starts with request code 0; otherwise, or
     * if starting it throws, the store page opens.
     */
    fun installAppUpdate(result: MethodChannel.Result) {
        val appUpdateManager = AppUpdateManagerFactory.create(this);
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo;
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 0);
                    return@addOnSuccessListener
                } catch (e: Exception) {
                    // fall back to the store page
                }
            }
            val intent = Intent(Intent.ACTION_VIEW);
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.eltevia");
            startActivity(intent);
        }
        runGcAndReply(result);
    }
    private fun handleIsConnectedReply(activity: MainActivity, result: MethodChannel.Result, task: Task<HttpsCallableResult>) {
        try {
            Log.d("DDDD", "CALLED isConnected")
            val res = task.result.data as String?
            activity.runGcAndReply(result)
        } catch (e: java.lang.Exception) {
            Log.d("Caught exception", e.toString(), e)
            result.success(false)
        }
    }
    /**
     * From Android 8 a start from the background must use startForegroundService, which obliges
     * the service to call startForeground soon after. The extra 1 is the start code;
     * stopConnectionService sends 2 in the same extra.
     */
    private fun startConnectionService() {
        try {
            val startIntent = Intent(this, ConnectionService::class.java)
            startIntent.putExtra("startService", 1)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startIntent)
                } else{
                    startService(startIntent)
                };
        } catch (e: java.lang.Exception) {
            Log.d("Caught exception", e.toString(), e)
        }
    }
    /**
     * Arguments containing "{" are parsed as a JSON object and saved under filesToCompress before
     * UploadService starts. Other arguments start the service with that preference left as it was.
     * Text with "{" that is not valid JSON throws, so the service is not started.
     */
    private fun startUpload(call: MethodCall) {
        try {
            val value = call.arguments.toString()
            if (value.contains("{")) {
                val filesValue = JSONObject(value)
                PendingQueue.putPrefJson(
                    this,
                    "filesToCompress",
                    filesValue
                )
            }
            val uploadIntent = Intent(this, UploadService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(uploadIntent)
            } else{
                startService(uploadIntent)
            };
        } catch (e: java.lang.Exception) {
            Log.d("Caught exception", e.toString(), e)
        }
    }
    /**
     * The stop request is delivered as another start command carrying 2, through plain
     * startService.
     */
    private fun stopConnectionService() {
        try {
            val startIntent = Intent(this, ConnectionService::class.java)
            startIntent.putExtra("startService", 2)
            startService(startIntent)
        } catch (e: java.lang.Exception) {
            Log.d("Caught exception", e.toString(), e)
        }
    }
    /**
     * System.gc is only a hint that the runtime may ignore; the reply is true regardless.
     */
    private fun runGcAndReply(result: MethodChannel.Result) {
        System.gc()
        result.success(true)
    }
    private fun replyFalse(result: MethodChannel.Result, exception: Exception) {
        result.success(false);
    }
    /**
     * Marks a PNR deleted in place instead of removing it: active and deletedBy come from the
     * caller, fromIRI is reset to 0 and deletedOnNum takes ThreadUtil's timestamp. update fails on
     * a missing document, and that outcome is not observed here.
     */
    private fun deletePNR(jsonFS: Map<*, *>) {
        try {
            val id = jsonFS["id"].toString()
            val time = ThreadUtil.currentTimestamp(thisMainActivity);
            val jsonDC = HashMap<String, Any?>()
            jsonDC["active"] = jsonFS["active"]
            jsonDC["fromIRI"] = 0
            jsonDC["deletedBy"] = jsonFS["deletedBy"]
            jsonDC["deletedOnNum"] = time
            fs.document("pnr/" + id).update(jsonDC)
        } catch (e: java.lang.Exception) {
            Log.e("Caught exception", e.toString(), e)
        }
    }
    private fun replyFalseOnSaveFailure(result: MethodChannel.Result, e: Exception) {
        result.success(false);
    }
    /**
     * Branches that end in return answer the call themselves. The others fall through to the true
     * reply below, which is sent once the write has been started, not when it finishes. An unknown
     * method returns with no reply, and a call that throws is answered false.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            if (call.method == "test") {
                FirebaseFunctions
                    .getInstance("asia-south1")
                    .getHttpsCallable("list-test")
                    .call()
                    .continueWith { task -> replyWithResult(result, task) }
                return;
            }
            if (call.method == "startConnectionService") {
                startConnectionService();
            } else if (call.method == "saveToken") {
                val fvJSONToken = call.arguments as Map<*, *>
                val userHash = fvJSONToken["userHash"].toString();
                val userFCMToken = fvJSONToken["token"].toString();
                val storedTokenObj = rtDef.reference.child("/token/" + userHash)
                // Stores the messaging token at /token/<hash>, replacing any earlier one; the
                // write is not awaited.
                storedTokenObj.setValue(userFCMToken);
            } else if (call.method == "updateUserProfile") {
                val fvJSONSUP = call.arguments as Map<*, *>
                updateUserProfile(fvJSONSUP, result)
                return
            } else if (call.method == "newFSID") {
                    val fvJSONRT = call.arguments as Map<*, *>
                    val coll = fvJSONRT["coll"].toString()
                    // document() with no path makes a random id locally; nothing is written and
                    // the server is not contacted.
                    val newFSDoc = fs.collection(coll).document().id
                    return result.success(newFSDoc)
            } else if (call.method == "remRT") {
                clearRealtimeEntry(call.arguments.toString(), result)
                return;
            } else if (call.method == "unSubscribeDoc") {
                // Subscribe and unsubscribe calls are answered before any snapshot exists; data
                // arrives later as separate fsDocRet or fsQueryRet calls carrying the same
                // callbackKey.
                val fvJSONRT = call.arguments as Map<String, Any>
                stopDocListener(fvJSONRT)
            } else if (call.method == "subscribeDoc") {
                val fvJSONRT = call.arguments as Map<String, Any>
                startDocListener(fvJSONRT)
            } else if (call.method == "unSubscribeList") {
                val fvJSONRT = call.arguments as Map<String, Any>
                stopListListener(fvJSONRT)
            } else if (call.method == "subscribeList") {
                val fvJSONRT = call.arguments as Map<String, Any>
                startListListener(fvJSONRT)
            } else if (call.method == "sendNotificationConnected") {
                ConnectionService.notify(thisMainActivity.applicationContext);
                return
            } else if (call.method == "downloadFileCDN") {
                val paramsSFile = call.arguments as Map<*, *>;
                val storageLoc = paramsSFile["storageLoc"].toString();
                downloadFileCDN(storageLoc, result)
                return
            } else if (call.method == "downloadFile") {
                val paramsSFile = call.arguments as Map<*, *>;
                val storageLoc = paramsSFile["storageLoc"].toString();
                downloadFile(storageLoc, result)
                return
            } else if (call.method == "saveUserHash") {
                    saveUserHash(result)
                    return
            } else if (call.method == "syncJpInit") {
                syncJpInit(result)
                return
            } else if (call.method == "requestRefresh") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-requestRefresh/" + id).set(fvJSONSPNR)
            } else if (call.method == "savePNR") {
                val fvJSONSPNR = call.arguments as MutableMap<String, Any>;
                savePNR(fvJSONSPNR);
            } else if (call.method == "savePred") {
                val fvJSONSPNR = call.arguments as Map<*, *>;
                savePred(fvJSONSPNR)
            } else if (call.method == "delPNRRequest") {
                val fvJSONSPNR = call.arguments as Map<*, *>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-requestRefresh/" + id).delete()
            } else if (call.method == "delPNR") {
                val fvJSONSPNR = call.arguments as Map<*, *>;
                deletePNR(fvJSONSPNR)
            } else if (call.method == "ban") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val userHash = fvJSONSPNR["userHash"].toString()
                val isBanned = fvJSONSPNR["ban"] as Boolean
                val userJSON = HashMap<String, Any>()
                // The Boolean is stored as 1 or 0 on list-user/<hash>. A missing or non-Boolean
                // value throws and the outer catch answers false.
                userJSON["ban"] = if (!isBanned) 0 else 1
                val userReference = fs.document("list-user/" + userHash)
                userReference.update(userJSON)
                    .addOnCompleteListener { runGcAndReply(result) }
                return
            } else if (call.method == "makeRM") {
                val fvJSONSPNR = call.arguments as Map<*, *>;
                val userHash = fvJSONSPNR["userHash"].toString()
                val isRM = fvJSONSPNR["rm"] as Boolean
                val userJSON = HashMap<String, Any>()
                userJSON["rm"] = if (!isRM) 0 else 1
                val userReference = fs.document("list-user/" + userHash)
                userReference.update(userJSON)
                    .addOnCompleteListener { runGcAndReply(result) }
                return
            } else if (call.method == "makeFM") {
                val fvJSONSPNR = call.arguments as Map<*, *>;
                val userHash = fvJSONSPNR["userHash"].toString()
                val isFM = fvJSONSPNR["fm"] as Boolean
                val userJSON = HashMap<String, Any>()
                userJSON["fm"] = if (!isFM) 0 else 1
                val userReference = fs.document("list-user/" + userHash)
                userReference.update(userJSON)
                    .addOnCompleteListener { runGcAndReply(result) }
                return
            } else if (call.method == "isConnected") {
                    checkConnected(result)
                    return;
                } else if (call.method == "queryDoc") {
                    val fvJSONRT = call.arguments as Map<String, Any>
                    callQueryDoc(fvJSONRT, result)
                    return;
                } else if (call.method == "queryToPredict") {
                val fvJSONRT = call.arguments as Map<String, Any>
                callQueryToPredict(fvJSONRT, result)
                return;
            } else if (call.method == "queryList") {
                val fvJSONRT = call.arguments as Map<String, Any>
                callQueryList(fvJSONRT, result)
                return;
            } else if (call.method == "remMyPNR") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-owner/" + id).delete()
            } else if (call.method == "addMyPNR") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-owner/" + id).set(fvJSONSPNR)
            } else if (call.method == "addPNRFollowed") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-follow/" + id).set(fvJSONSPNR)
            } else if (call.method == "remPNRFollowed") {
                val fvJSONSPNR = call.arguments as Map<String, Any>;
                val id = fvJSONSPNR["id"].toString()
                fs.document("/list-follow/" + id).delete()
            } else if (call.method == "startUpload") {
                startUpload(call)
            } else if (call.method == "saveUserName") {
                val fvJSONSUN = call.arguments as HashMap<*, *>;
                val canonicalName = fvJSONSUN["canonicalName"].toString();
                if (canonicalName.length == 0) {
                    return result.success(false);
                }
                val newNamePath = "userName/" + canonicalName;
                // The full argument map is stored, canonicalName included, at
                // userName/<canonicalName>. Success answers true and failure answers false.
                val res = fs.document(newNamePath).set(call.arguments)
                res.addOnSuccessListener { replyTrue(this, result); }
                    .addOnFailureListener { e -> replyFalseOnSaveFailure(result, e); }
                return;
            } else if (call.method == "installAppUpdate") {
                installAppUpdate(result)
                return
            } else if (call.method == "getPrefString") {
                val fvVal = call.arguments as Map<*, *>;
                val key = fvVal["key"].toString();
                // getActivity returns this activity, used here as the Context for preferences.
                val keyValue = PendingQueue.getPrefString(getActivity(), key);
                result.success(keyValue)
                return;
            } else if (call.method == "putPrefString") {
                val fvVal = call.arguments as Map<*, *>;
                val key = fvVal["key"].toString();
                val keyValue = fvVal["val"].toString();
                PendingQueue.putPrefString(getActivity(), key, keyValue)
            } else if (call.method == "getPrefInt") {
                    val fvVal = call.arguments as Map<*, *>;
                    val key = fvVal["key"].toString();
                    val keyValue = PendingQueue.getPrefInt(getActivity(), key);
                    result.success(keyValue)
                    return;
                } else if (call.method == "putPrefInt") {
                    val fvVal = call.arguments as Map<*, *>;
                    val key = fvVal["key"].toString();
                    // A missing or non-Int val throws, and the outer catch answers false without
                    // storing anything.
                    val keyValue = fvVal["val"] as Int;
                    PendingQueue.putPrefInt(getActivity(), key, keyValue)
                } else if (call.method == "saveLog") {
                writeLog(call.arguments as Map<*, *>)
            } else {
                return
            }
            runGcAndReply(result);
        } catch(e: java.lang.Exception) {
            Log.e("CAUGHT EXCEPTION method call handler", e.toString(), e)
            result.success(false)
        }
    }
    /**
     * Order matters: FirebaseApp must exist before any getInstance call, and App Check is
     * installed before other services send requests so they can carry its token.
     */
    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        initAppCheck()
        storage = FirebaseStorage.getInstance()
        // retry limits of one day
        storage.setMaxDownloadRetryTimeMillis(DateUtils.DAY_IN_MILLIS)
        storage.setMaxUploadRetryTimeMillis(DateUtils.DAY_IN_MILLIS)
        storage.setMaxOperationRetryTimeMillis(DateUtils.DAY_IN_MILLIS)
        rtDef = FirebaseDatabase.getInstance()
        rtCnt = FirebaseDatabase.getInstance("https://rtdb-cnt.example")
        // setPersistenceEnabled must run before any other use of that database instance and throws
        // if called later, for example when onCreate runs again in the same process; the catch
        // lets startup continue with the earlier setting.
        try {
            rtDef.setPersistenceEnabled(true)
        } catch (e: java.lang.Exception) {
            Log.e("CAUGHT EXCEPTION rtDef", e.toString(), e)
        }
        try {
            rtCnt.setPersistenceEnabled(true)
        } catch (e: java.lang.Exception) {
            Log.e("CAUGHT EXCEPTION rtLoc", e.toString(), e)
        }
        fs = FirebaseFirestore.getInstance()
        try {
            // Firestore settings can likewise be set only before the instance is first used, so a
            // second onCreate in the same process throws here and also skips the index setup
            // below. The cache limit is 40,000,000 bytes, about 40 MB.
            fs.firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(PersistentCacheSettings.newBuilder().setSizeBytes(40000000L).build())
                .build()
            // Declares local composite indexes for queries run against the cache on list-pnr and
            // list-requestRefresh, each pairing s ascending with ja or sa in either direction.
            fs.setIndexConfiguration("{\n    \"indexes\": [\n        {\n            \"collectionGroup\": \"list-pnr\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"ja\", \"order\": \"ASCENDING\" }\n            ]\n        },\n        {\n            \"collectionGroup\": \"list-pnr\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"ja\", \"order\": \"DESCENDING\" }\n            ]\n        },\n\n        {\n            \"collectionGroup\": \"list-pnr\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"sa\", \"order\": \"ASCENDING\" }\n            ]\n        },\n        {\n            \"collectionGroup\": \"list-pnr\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"sa\", \"order\": \"DESCENDING\" }\n            ]\n        },\n\n        {\n            \"collectionGroup\": \"list-requestRefresh\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"sa\", \"order\": \"DESCENDING\" }\n            ]\n        },\n        {\n            \"collectionGroup\": \"list-requestRefresh\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"sa\", \"order\": \"ASCENDING\" }\n            ]\n        },\n        {\n            \"collectionGroup\": \"list-requestRefresh\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"ja\", \"order\": \"DESCENDING\" }\n            ]\n        },\n        {\n            \"collectionGroup\": \"list-requestRefresh\",\n            \"queryScope\": \"COLLECTION\",\n            \"fields\": [\n                { \"fieldPath\": \"s\", \"order\": \"ASCENDING\" },\n                { \"fieldPath\": \"ja\", \"order\": \"ASCENDING\" }\n            ]\n        }\n    ]\n}")
        } catch (e: java.lang.Exception) {
            Log.e("CAUGHTTTTTTTTTTTTTT EXCEPTION fs", e.toString(), e)
        }
    }
    /**
     * Installs the Play Integrity provider so App Check tokens come from Play Integrity
     * attestation.
     */
    fun initAppCheck() {
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
    }
    private fun storeIntent(intent: Intent) {
        latestIntent = intent
    }
    /**
     * thisMainActivity is set before initFirebase, and the channel handler is installed last, so
     * no Dart call reaches handleMethodCall before the Firebase fields exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        thisMainActivity = this
        initFirebase()
        storeIntent(intent)
        // FlutterActivity sets up its engine in super.onCreate, so flutterEngine is expected to be
        // non-null here; the !! throws otherwise.
        sChannel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.eltevia")
        sChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }
    /**
     * Every destroy sends the stop code, including configuration changes that recreate the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopConnectionService()
    }
    /**
     * Keeps latestIntent pointing at the intent that last brought this activity forward.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        storeIntent(intent)
    }
}
