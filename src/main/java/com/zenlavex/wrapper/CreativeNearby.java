/*
 * Wraps the Nearby Connections API from Google Play services as a static peer-to-peer room service
 * for native code. One device advertises a room and accepts clients up to a limit, and other
 * devices discover rooms and ask to join. The public calls, the Nearby callbacks and the resend
 * threads all share the same static fields. init must run first, then connectGoogleApiClient, and
 * readiness is reported through onConnected. Outgoing text is numbered as "id#body" and kept until
 * the peer replies with an "id#1" receipt; meanwhile a ReliableThread resends it every second and
 * drops the peer when time runs out. Results, disconnects and incoming messages go back through
 * the native methods, and each log line also goes to logcat and an optional Handler.
 */
package com.zenlavex.wrapper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CreativeNearby {

    /**
     * Context for the client builder, toasts, runOnUiThread and the connectivity service; null
     * until init runs, so every method that touches it needs init first.
     */
    static private Activity __activity = null;
    /**
     * Optional receiver of every log line; stays null when the one-argument init is used, and then
     * handling does nothing.
     */
    static private Handler __handler = null;
    static private GoogleApiClient __googleApiClient = null;
    /**
     * Star topology, one hub and many spokes; advertising and discovery both use this value so the
     * two sides can find each other.
     */
    static private Strategy STRATEGY = Strategy.P2P_STAR;

    /**
     * Stores the Handler before delegating, so log lines from every later call also reach it.
     */
    public static void init(Activity activity, Handler handler) {
        __handler = handler;
        init(activity);
    }

    /**
     * Each call builds a new client and replaces the stored one; it does not connect, and the
     * connection starts only with connectGoogleApiClient.
     */
    public static void init(Activity activity) {
        __activity = activity;

        __googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(Nearby.CONNECTIONS_API)
                .build();
    }

    /**
     * Does nothing before init; the outcome arrives later through connectionCallbacks or
     * connectionFailedListener, not as a return value.
     */
    public static void connectGoogleApiClient() {
        if (__googleApiClient != null) {
            __googleApiClient.connect();
        }
    }

    public static void disconnectGoogleApiClient() {
        if (__googleApiClient != null && __googleApiClient.isConnected()) {
            __googleApiClient.disconnect();
        }
    }

    /**
     * Skips the call while already connected or connecting, so an attempt already under way is not
     * restarted; onConnectionSuspended calls this.
     */
    public static void reconnectGoogleApiClient() {
        if (__googleApiClient != null) {
            if (!__googleApiClient.isConnected() && !__googleApiClient.isConnecting()) {
                __googleApiClient.reconnect();
            }
        }
    }

    /**
     * Gate used by most calls that touch Nearby: true only for a built and connected client.
     */
    public static boolean isGoogleApiClientAvailable() {
        return __googleApiClient != null && __googleApiClient.isConnected();
    }

    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            log("onConnected google api client");

            // Clears the room, discovery and game flags so each new or restored connection starts
            // with no room, and only then tells native code that the service is up.
            __roomId = null;
            __roomMaster = false;
            discovering = false;
            __roomStarted = false;
            __gameEnded = false;

            onServiceStarted();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            log("onSuspended google api client");

            // Tries to restore the link right away; on success onConnected runs again and clears
            // the room state.
            reconnectGoogleApiClient();
        }
    };

    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            log("onConnectionFailed google api client : " + connectionResult);
            log(connectionResult.getErrorCode() + " : " + connectionResult.getErrorMessage());

            // Passes the raw ConnectionResult error code to native code; no retry happens here.
            onServiceFailed(connectionResult.getErrorCode());
        }
    };

    /**
     * Keeps listRoomIdName in step with the endpoints seen while discovering, one entry per
     * endpoint id.
     */
    private static final EndpointDiscoveryCallback __endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {

            log("Found room " + endpointId + "#" + info.getEndpointName());

            // Drop the previous entry of this room
            for (String[] e : listRoomIdName) {
                if (e[0].equals(endpointId)) {
                    // Removing during a for-each over an ArrayList works only because the loop
                    // breaks right after; any further iteration would throw
                    // ConcurrentModificationException.
                    listRoomIdName.remove(e);
                    break;
                }
            }

            String[] e = new String[]{
                    endpointId,
                    info.getEndpointName()
            };

            // New and re-found rooms go to the end, so a room found again moves last and the
            // indexes used by getRoomIdByIndex shift.
            listRoomIdName.add(e);
        }

        @Override
        public void onEndpointLost(String endpointId) {

            for (String[] e : listRoomIdName) {
                // Same remove-then-break rule as in onEndpointFound; an unknown endpoint leaves
                // the list unchanged.
                if (endpointId.equals(e[0])) {
                    log("Room lost: " + endpointId);

                    listRoomIdName.remove(e);

                    break;
                }
            }
        }
    };

    /**
     * Registered for each endpoint through acceptConnection; only BYTES payloads are handled, as
     * UTF-less raw text decoded with the platform charset that getBytes used on the sending side.
     */
    private static final PayloadCallback __payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {

            log("get payload from: " + endpointId + " ==> " + payload);

            switch (payload.getType()) {
                case Payload.Type.BYTES:
                    log("get payload from: " + endpointId + " [ BYTES ]");

                    byte[] bPayload = payload.asBytes();
                    if (bPayload != null) {
                        String msg = new String(bPayload);
                        log(endpointId + ": " + msg);

                        // Text containing '#' is treated as reliable "id#body". The split limit of
                        // 2 keeps any further '#' in the body, so "5#a#b" gives id 5 and body
                        // "a#b". Text without '#' goes straight to native code, with no receipt
                        // and no duplicate check.
                        if (msg.contains("#")) {
                            // reliable msg
                            final String[] chunks = msg.split("#", 2);
                            if (chunks.length == 0) {
                                log("Malformed message from " + endpointId + ": " + msg);
                                break;
                            }

                            final int rMsgId;
                            try {
                                // A prefix that is not a number drops the message; break leaves
                                // the switch, so the text is not handed on as unreliable either.
                                rMsgId = Integer.parseInt(chunks[0]);
                            } catch (NumberFormatException ex) {
                                log("Malformed message from " + endpointId + ": " + msg);
                                break;
                            }

                            // check if this is a receipt for a msg we sent
                            final RMessage rMsg = __spMessage.get(rMsgId);
                            // An id found in __spMessage is read as the receipt "id#1" for a
                            // message we sent. The server numbers from 0 and a client from 100000,
                            // which keeps the two sides' ids apart so an incoming message is not
                            // taken for a receipt.
                            if (rMsg != null) {
                                // this is receipt
                                rMsg.setStatus(true);
                            } else {

                                // send receipt
                                final String _msg = rMsgId + "#" + "1";
                                // A receipt goes back for every copy, resends included, so a lost
                                // receipt is made up by the next resend, while the received-set
                                // below keeps native code from seeing the message twice.
                                Nearby.Connections.sendPayload(__googleApiClient, endpointId, Payload.fromBytes(_msg.getBytes()))
                                        .setResultCallback(new ResultCallback<Status>() {
                                            @Override
                                            public void onResult(@NonNull Status status) {
                                                if (status.isSuccess()) {
                                                    log("Message " + _msg + " sent to " + endpointId);
                                                } else {
                                                    log("Message " + _msg + " FAILED to " + endpointId + " ERROR: " + status.getStatusCode());
                                                }
                                            }
                                        });

                                // process msg
                                synchronized (__spMesageReceived) {
                                    // Each sender numbers its own messages, so the key pairs
                                    // sender and id, for example "abc#12"; the synchronized block
                                    // guards the plain HashSet, which is also cleared by reset and
                                    // leave calls.
                                    if (!__spMesageReceived.contains(endpointId + "#" + rMsgId)) {

                                        // mark as recevied
                                        __spMesageReceived.add(endpointId + "#" + rMsgId);

                                        // on msg callback
                                        onMessageReceived(endpointId, chunks.length > 1 ? chunks[1] : "");
                                    }
                                }
                            }
                        } else {
                            // un-reliable msg
                            onMessageReceived(endpointId, msg);
                        }
                    }

                    break;
                // File and stream payloads are accepted but ignored.
                case Payload.Type.FILE:
                    break;
                case Payload.Type.STREAM:
                    break;
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate payloadTransferUpdate) {

        }
    };

    private static void showToast(String msg, int time) {
        // Uses the stored Activity as context, so it needs init; callers here run it from result
        // callbacks.
        Toast.makeText(__activity, msg, time).show();
    }

    /**
     * Each line goes to three places: logcat tagged with the app name, native code, and the
     * optional Handler.
     */
    private static void log(String msg) {
        Log.d(__appname, msg);
        nativeLog(msg);
        handling(msg);
    }

    private static void log(String msg, Exception e) {
        Log.d(__appname, msg, e);
        nativeLog(msg);
        handling(msg);
    }

    private static void handling(String msg) {
        if (__handler != null) {
            // Message with what 0, both int args -1 and the text as obj, sent to the Handler's own
            // thread.
            Message m = __handler.obtainMessage(0, -1, -1, msg);
            m.sendToTarget();
        }
    }

    // App Id
    private static String __appid = "EDUCAN3@RBY";

    // App Name
    private static String __appname = "HalmaMomo";

    /**
     * Limit on connected plus queued clients, checked in onConnectionInitiated; changing it
     * affects only later requests.
     */
    private static int __maxClient = 3;

    // Queue for client
    private static final List<Object[]> __queueClient = new ArrayList<>();

    // Accepted clients; the resend threads drop those that time out
    private static List<String> listClientId = new CopyOnWriteArrayList<>();

    /**
     * Becomes true only once advertising succeeds or is already running; every callback uses it to
     * choose the server or client path.
     */
    private static boolean __roomMaster = false;

    /**
     * While true, disconnected clients stay in listClientId, so the positions, and thus the ids
     * reported for the other clients, stay the same.
     */
    private static boolean __roomStarted = false;

    /**
     * While true, disconnects are no longer reported to native code.
     */
    private static boolean __gameEnded = false;

    // Callback for creating room and join
    private static final ConnectionLifecycleCallback __connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        // The server accepts, queues or rejects; a client accepts every connection it is offered,
        // without checking the authentication token.
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {

            log(endpointId + ":" + info.getEndpointName() + " trying to connect with code: " + info.getAuthenticationToken());

            if (isServer()) {

                // An already known client connects again: drop the old connection first
                if (listClientId.contains(endpointId)) {
                    Nearby.Connections.disconnectFromEndpoint(__googleApiClient, endpointId);
                    // The id reported is the position plus one, taken before the removal, matching
                    // the numbering used in onDisconnected.
                    CreativeNearby.onDisconnected(listClientId.indexOf(endpointId) + 1);

                    listClientId.remove(endpointId);
                }

                // Connected clients and those waiting in the queue count against the max
                int clients = listClientId.size();
                // Queued endpoints already in listClientId are not counted twice. For example, one
                // connected client plus two queued new ones gives 3, which with a max of 3 rejects
                // this request.
                for (Object[] e : __queueClient) {
                    if (!listClientId.contains(e[0])) clients++;
                }

                if (clients >= getMaxClient()) {
                    rejectClient(endpointId);
                } else {
                    // One client at a time: the next is accepted on acceptClientComplete or a rejection
                    boolean first = __queueClient.isEmpty();
                    // Each entry is {endpointId, started}; started is true once acceptConnection
                    // has been called for it, and only the head of the queue is ever started.
                    __queueClient.add(new Object[]{endpointId, first});
                    if (first) {
                        acceptClient(endpointId, info.getEndpointName());
                    }
                }
            } else {
                acceptClient(endpointId, info.getEndpointName());
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution result) {
            // Both sides share this callback; the server gets one result per client and a client
            // gets the result for the room it asked to join.
            switch (result.getStatus().getStatusCode()) {
                case ConnectionsStatusCodes.STATUS_OK:

                    if (isServer()) {
                        log("Success accepting client " + endpointId);

                        // The client joins the list here, but the queue head stays until
                        // acceptClientComplete, so the next queued client waits until then.
                        listClientId.add(endpointId);

                        onAcceptingClient(endpointId);
                    } else {

                        // On a client, success means it is now linked to the host stored in
                        // __roomId by joinRoom.
                        __connectedToRoom = true;

                        log("Connected to room " + endpointId);

                        onConnectingResult(__connectedToRoom);
                    }

                    break;
                case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                    if (isServer()) {
                        // Only the client in line moves the queue on, not one rejected for a full room
                        if (__queueClient.size() > 0 && endpointId.equals(__queueClient.get(0)[0])) {
                            log("Removing " + __queueClient.get(0)[0] + " from queue");

                            // Dropping the head lets the next waiting endpoint take its turn.
                            __queueClient.remove(0);
                        }

                        // Accept next client
                        if (__queueClient.size() > 0) {
                            Object[] e = __queueClient.get(0);
                            // Starts the new head only if it was not started before, so
                            // acceptConnection is never called twice for one endpoint.
                            if (!(boolean) e[1]) {
                                e[1] = true;

                                __queueClient.set(0, e);

                                showToast("Accepting connection from " + e[0], Toast.LENGTH_SHORT);

                                acceptClient((String) e[0]);
                            }
                        }

                    } else {

                        __connectedToRoom = false;

                        log("Failed to connect room " + endpointId);

                        showToast("Failed joining room", Toast.LENGTH_SHORT);

                        onConnectingResult(__connectedToRoom);
                    }

                    break;
                case ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR:
                    // On the server, only a toast; the queue and client list are left as they
                    // were.
                    if (isServer()) {
                        showToast("Failed accepting client, disabled wifi and re-enabled your Bluetooth then try create room again", Toast.LENGTH_SHORT);
                    } else {

                        // The client reports failure just as for a rejection, but the toast asks
                        // to re-enable Bluetooth.
                        __connectedToRoom = false;

                        showToast("Failed establishing connection, re-enabled your Bluetooth and try again", Toast.LENGTH_SHORT);

                        onConnectingResult(__connectedToRoom);
                    }

                    break;
                default:
                    if (isServer()) {
                        showToast("Failed accepting client, error code: " + result.getStatus(), Toast.LENGTH_SHORT);
                    } else {

                        // Every other status counts as a failed join on the client and is reported
                        // to native code.
                        __connectedToRoom = false;

                        showToast("Failed establishing connection, error code: " + result.getStatus(), Toast.LENGTH_SHORT);

                        log("DONT KNOW: " + result.getStatus() + " | ");

                        onConnectingResult(__connectedToRoom);
                    }

                    break;
            }
        }

        @Override
        public void onDisconnected(String endpointId) {

            log(endpointId + " is disconnected.");

            if (isServer()) {
                // The position is read before any removal, so the id reported matches the one the
                // client had while connected.
                int endpointIndex = listClientId.indexOf(endpointId);
                if (endpointIndex >= 0) {

                    if (!isRoomStarted()) {
                        listClientId.remove(endpointId);
                    }

                    if (!isGameEnded()) {
                        CreativeNearby.onDisconnected(endpointIndex + 1);
                    }
                }
            } else {
                // A client has only the host as a peer, reported with id 0; client ids start at 1.
                CreativeNearby.onDisconnected(0);
            }
        }
    };

    public static String getAppId() {
        return __appid;
    }

    public static String getAppName() {
        return __appname;
    }

    public static int getMaxClient() {
        return __maxClient;
    }

    public static void setAppId(String appId) {
        __appid = appId;
    }

    public static void setAppName(String appName) {
        __appname = appName;
    }

    /**
     * Read at each new connection request; clients already connected or queued are not affected.
     */
    public static void setMaxClient(int max) {
        __maxClient = max;
    }

    // Check connected to Wifi
    public static boolean isConnectedToWifi() {
        // True only when the active network is Wi-Fi and connected or connecting; null when there
        // is no active network, which gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) __activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting();
    }

    public static void resetWifiState() {
        log("resetting");

        // Clears both roles, since a device may have been acting as either.
        resetServerState();

        resetClientState();
    }

    /**
     * Stops every endpoint only while connected, but clears the tables and flags in every case. It
     * leaves the queue and advertising alone; createRoom and leaveRoom handle those.
     */
    public static void resetServerState() {
        if (isGoogleApiClientAvailable()) {
            Nearby.Connections.stopAllEndpoints(__googleApiClient);
        }

        listClientId.clear();
        // Puts the counter back to the range the server uses for ids.
        __msgCounter = 0;
        __spMessage.clear();
        __spMesageReceived.clear();

        __roomMaster = false;
        __roomStarted = false;
        __gameEnded = false;
    }

    public static boolean isServer() {
        return __roomMaster;
    }

    public static boolean isRoomStarted() {
        return __roomStarted;
    }

    public static boolean isGameEnded() {
        return __gameEnded;
    }


    public static void setRoomStarted(boolean started) {
        __roomStarted = started;
    }

    public static void setGameEnded(boolean ended) {
        __gameEnded = ended;
    }

    // Create or open new room
    public static void createRoom(final String roomName) {

        __msgCounter = 0;

        // Resets and stops any earlier advertising first, so a room opened again starts with no
        // clients and empty message tables.
        resetServerState();

        closeRoom();

        // Advertising starts on the UI thread; the queue is cleared there just before, so no stale
        // endpoint is waiting when requests arrive.
        __activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("Creating Room");

                __queueClient.clear();

                // The room name is the advertised endpoint name and __appid is the service id;
                // startRoomDiscovery searches with the same id.
                Nearby.Connections.startAdvertising(__googleApiClient,
                        roomName,
                        __appid,
                        __connectionLifecycleCallback,
                        new AdvertisingOptions(STRATEGY))
                        .setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
                            @Override
                            public void onResult(@NonNull Connections.StartAdvertisingResult result) {

                                if (result.getStatus().isSuccess()) {
                                    log("Advertising success: " + result.getLocalEndpointName());

                                    __roomMaster = true;
                                } else {

                                    int statusCode = result.getStatus().getStatusCode();

                                    switch (statusCode) {
                                        case ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING:
                                            log("Already advertising!");

                                            // An advertising session already running is treated as
                                            // success, so this device stays the host.
                                            __roomMaster = true;

                                            break;

                                        case ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT:
                                        case ConnectionsStatusCodes.STATUS_OUT_OF_ORDER_API_CALL:

                                            log("Advertising failed, error code: " + statusCode + " : " + result.getStatus());

                                            // These states mean the connection layer is in a
                                            // conflicting state; both roles are reset, failure is
                                            // reported, and return keeps onStartRoomResult from
                                            // running a second time below.
                                            resetServerState();

                                            resetClientState();

                                            __roomMaster = false;

                                            onStartRoomResult(__roomMaster);

                                            return;

                                        case ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR:
                                            showToast("Advertising failed: Bluetooth error. Try re-enable your Bluetooth", Toast.LENGTH_SHORT);
                                            log("Advertising failed: Bluetooth error. Try re-enable your Bluetooth");

                                            // Falls through to default, which logs the code and
                                            // shows a second toast.
                                            __roomMaster = false;

                                            // falls through to the general failure handling
                                        default:

                                            log("Advertising failed, error code: " + statusCode + " : " + result.getStatus());
                                            showToast("Advertising failed, error code: " + statusCode, Toast.LENGTH_SHORT);

                                            __roomMaster = false;

                                            break;
                                    }
                                }

                                // Reached by all paths except the early return, so each createRoom
                                // call gives exactly one result.
                                onStartRoomResult(__roomMaster);
                            }
                        });
            }
        });
    }

    // Stop advertising
    public static void closeRoom() {
        // Stops advertising only while connected; clients already linked stay connected.
        if (isGoogleApiClientAvailable()) {
            log("Stop advertising.");
            Nearby.Connections.stopAdvertising(__googleApiClient);
        }
    }

    // Accept client, logging its name
    private static void acceptClient(String endpointId, String deviceName) {

        // Overload that also logs the remote device name before accepting.
        log("Accepting client " + endpointId + ":" + deviceName);

        acceptClient(endpointId);
    }

    // Accept client
    private static void acceptClient(final String endpointId) {
        log("Accepting client " + endpointId);
        // Registers __payloadCallback for this endpoint; the outcome comes later in
        // onConnectionResult.
        Nearby.Connections.acceptConnection(__googleApiClient, endpointId, __payloadCallback);
    }

    /**
     * Ends the queue head's turn and starts the next waiting endpoint, if any. After a successful
     * accept, no further queued client is accepted until this runs.
     */
    public static void acceptClientComplete() {
        // First client
        if (__queueClient.size() > 0) {
            String endpointId = (String) __queueClient.get(0)[0];

            log("Removing " + endpointId + " from queue");

            __queueClient.remove(0);
        }

        // Accept next client
        if (__queueClient.size() > 0) {
            Object[] e = __queueClient.get(0);
            // Same check as in the rejection path: an already started head is not accepted again.
            if (!(boolean) e[1]) {
                e[1] = true;

                __queueClient.set(0, e);

                acceptClient((String) e[0]);
            }
        }
    }

    // Reject client
    private static void rejectClient(String endpointId) {

        log("Rejecting client " + endpointId);

        // The remote side gets STATUS_CONNECTION_REJECTED in its onConnectionResult.
        Nearby.Connections.rejectConnection(__googleApiClient, endpointId);
    }

    /**
     * Disconnects only endpoints in listClientId; the list itself is not changed here, and the
     * caller or a disconnect callback has to update it.
     */
    public static void removeClient(String endpointId) {
        if (listClientId.contains(endpointId)) {
            Nearby.Connections.disconnectFromEndpoint(__googleApiClient, endpointId);
        }
    }

    // Default discover timeout is 5 seconds
    private static long __discoverTimeout = 5000;

    /**
     * Stored in milliseconds as a long; the getter narrows it back to int.
     */
    public static void setDiscoverTimeout(int timeout) {
        __discoverTimeout = timeout;
    }

    public static int getDiscoverTimeout() {
        return (int) __discoverTimeout;
    }

    /**
     * Set by the discovery result callback and cleared by stopRoomDiscovery and onConnected.
     */
    private static boolean discovering = false;

    public static boolean isDiscoveringRoom() {
        return discovering;
    }

    /**
     * The stop beforehand also clears listRoomIdName, so each new discovery builds the room list
     * from scratch.
     */
    public static void startRoomDiscovery() {

        // Stop existing discovery
        stopRoomDiscovery();

        log("Start discovery.");
        // Must use the same service id and strategy as createRoom, or the rooms it advertises are
        // not found.
        Nearby.Connections.startDiscovery(__googleApiClient, __appid, __endpointDiscoveryCallback, new DiscoveryOptions(STRATEGY))
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            log("Discovery started.");
                            discovering = true;
                        } else {

                            int statusCode = status.getStatusCode();

                            switch (statusCode) {

                                case ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING:
                                    log("Already dicovering");
                                    // A discovery already running is reported as success.
                                    discovering = true;
                                    break;

                                case ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR:

                                    log("Failed to start discovery, error code: " + statusCode + " : " + status);
                                    showToast("Failed to start discovery, re-enabled your bluetooth and try again", Toast.LENGTH_SHORT);
                                    discovering = false;
                                    break;

                                case ConnectionsStatusCodes.STATUS_OUT_OF_ORDER_API_CALL:

                                    log("Failed to start discovery, error code: " + statusCode + " : " + status);

                                    // An out-of-order call means the connection layer is in a
                                    // conflicting state, so both roles are reset before failure is
                                    // reported.
                                    resetClientState();
                                    resetServerState();

                                    discovering = false;

                                    break;

                                default:

                                    log("Failed to start discovery, error code: " + statusCode + " : " + status);

                                    showToast("Failed to start discovery, error code: " + statusCode, Toast.LENGTH_SHORT);
                                    discovering = false;
                                    break;
                            }
                        }

                        // Reached on every path, so each start request gives exactly one result.
                        onStartDiscoveryResult(discovering);
                    }
                });
    }

    /**
     * Stops discovery only while connected, but always clears the flag and the room list, so room
     * indexes read earlier are no longer valid.
     */
    public static void stopRoomDiscovery() {
        if (isGoogleApiClientAvailable()) {
            Nearby.Connections.stopDiscovery(__googleApiClient);
        }

        log("Stop discovering.");

        discovering = false;

        listRoomIdName.clear();
    }

    // Discovered rooms as { endpointId, endpointName }
    private static List<String[]> listRoomIdName = new ArrayList<>();

    public static int getRoomCount() {
        return listRoomIdName.size();
    }

    public static String getRoomIdByIndex(int index) {
        // Returns "" when the index is at or past the end; for example, with two rooms index 2
        // gives "".
        return index < listRoomIdName.size() ? listRoomIdName.get(index)[0] : "";
    }

    public static String getRoomNameByIndex(int index) {
        return index < listRoomIdName.size() ? listRoomIdName.get(index)[1] : "";
    }

    /**
     * Set only on the client path, in onConnectionResult and the joinRoom error cases; cleared by
     * reset and leave.
     */
    private static boolean __connectedToRoom = false;

    public static boolean isConnectedToRoom() {
        return __connectedToRoom;
    }

    // Room Id
    private static String __roomId = null;

    /**
     * Disconnects from the stored room and stops all endpoints while connected. Then it sets the
     * counter to the client range of 100000 and empties both message tables.
     */
    public static void resetClientState() {
        if (isGoogleApiClientAvailable()) {
            if (__roomId != null) {
                Nearby.Connections.disconnectFromEndpoint(__googleApiClient, __roomId);
            }

            Nearby.Connections.stopAllEndpoints(__googleApiClient);
        }

        __msgCounter = 100000;
        __spMessage.clear();
        __spMesageReceived.clear();

        __roomId = null;
        __connectedToRoom = false;
    }

    public static void joinRoom(String roomId) {

        // Client ids start at 100000, apart from the server's range, so the host does not mistake
        // a client message for a receipt.
        __msgCounter = 100000;

        __roomId = roomId;

        // Stop discovery before connecting
        stopRoomDiscovery();

        log("Connecting to room " + __roomId);

        // No local name is sent. Success here only means the request went out; the real result
        // arrives in __connectionLifecycleCallback.onConnectionResult.
        Nearby.Connections.requestConnection(__googleApiClient,
                null,
                roomId,
                __connectionLifecycleCallback).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    log("first step success");
                } else {
                    log("failed first step: " + status.getStatusCode());

                    switch (status.getStatusCode()) {
                        case ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT:

                            log("Failed join room, already joined. Retrying...");

                            // leaveRoom drops the old link, and failure is reported so the user
                            // can try again.
                            leaveRoom();

                            showToast("Failed joining room, click refresh and try join again", Toast.LENGTH_SHORT);

                            __connectedToRoom = false;

                            onConnectingResult(false);
                            break;

                        case ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR:
                            showToast("Failed joining room, re-enabled your Bluetooth and try again", Toast.LENGTH_SHORT);

                            __connectedToRoom = false;

                            onConnectingResult(false);
                            break;

                        case ConnectionsStatusCodes.STATUS_OUT_OF_ORDER_API_CALL:
                            showToast("Failed joining room, click refresh then try join again", Toast.LENGTH_SHORT);

                            __connectedToRoom = false;

                            onConnectingResult(false);
                            break;

                        default:

                            showToast("Failed joining room, error code: " + status.getStatusCode(), Toast.LENGTH_SHORT);

                            // Only this unknown-error path also resets the client state before
                            // reporting failure.
                            resetClientState();

                            __connectedToRoom = false;

                            onConnectingResult(false);
                            break;
                    }
                }
            }
        });
    }

    /**
     * The branch follows the current role. A host stops advertising and all endpoints and clears
     * its client list, queue and sent messages. A client disconnects from its room and forgets the
     * messages it received.
     */
    public static void leaveRoom() {
        if (isServer()) {
            // Stop advertising
            closeRoom();

            if (isGoogleApiClientAvailable()) {
                Nearby.Connections.stopAllEndpoints(__googleApiClient);
            }

            __msgCounter = 0;
            __spMessage.clear();

            listClientId.clear();
            __queueClient.clear();

            __roomMaster = false;
            __roomStarted = false;
            __gameEnded = false;
        } else {
            if (isGoogleApiClientAvailable()) {
                if (__roomId != null) {
                    Nearby.Connections.disconnectFromEndpoint(__googleApiClient, __roomId);
                }

                Nearby.Connections.stopAllEndpoints(__googleApiClient);
            }

            __spMesageReceived.clear();

            __roomId = null;
            __connectedToRoom = false;
        }
    }

    // native log
    public static native void nativeLog(String msg);

    // call from multiplayer when start server or failed.
    public static native void onStartRoomResult(boolean success);

    // server accepted a client
    public static native void onAcceptingClient(String id);

    // call from multiplayer when join/connect to room success or failed.
    public static native void onConnectingResult(boolean result);

    // message received
    public static native void onMessageReceived(String id, String msg);

    // call when the Google API client is connected
    public static native void onServiceStarted();

    // call when the Google API client failed to connect
    public static native void onServiceFailed(int errorCode);

    // call when starting discovery succeeded or failed
    public static native void onStartDiscoveryResult(boolean success);

    // call when client or server lost connection with anyone
    public static native void onDisconnected(int id);

    /**
     * Id of the next reliable message: the server starts at 0 and a client at 100000, and it rises
     * by one after each send.
     */
    private static int __msgCounter = 0;

    // Sent reliable messages waiting for a receipt, read by the resend threads too
    private static final Map<Integer, RMessage> __spMessage = new ConcurrentHashMap<>();

    // Reliable messages already received, as senderEndpointId#msgId: every sender numbers its own
    private static final Set<String> __spMesageReceived = new HashSet<>();

    /**
     * A host sends to every client; a client sends to its room and sends nothing when it has no
     * room.
     */
    public static void sendMessage(String message) {
        if (isServer()) {
            // The sender marker is compared with client ids like any other, so a host's own
            // message goes to each client whose id differs from it.
            relayMessage(message, "I_AM_SERVER");
        } else {
            if (__roomId != null) {
                log("Send message to server " + __roomId + ": " + message);

                sendMessageWithTarget(message, __roomId);
            }
        }
    }

    /**
     * A host forwards to every client except senderId, passing one client's message on to the
     * others; on a client senderId is ignored and the text goes to the room.
     */
    public static void relayMessage(String message, String senderId) {
        if (isServer()) {
            log("Relay message: " + message);

            for (String id : listClientId) {
                if (!id.equals(senderId)) {
                    log("Relay to: " + id);

                    sendMessageWithTarget(message, id);
                }
            }
        } else {
            if (__roomId != null) {
                log("Send message to server " + __roomId + ": " + message);

                sendMessageWithTarget(message, __roomId);
            }
        }
    }

    public static void sendMessageWithTarget(String message, String targetId) {

        // Nothing is sent, and no error is raised, while the client is not connected.
        if (isGoogleApiClientAvailable()) {
            sendReliableMessage(message, targetId);
        }
    }

    private static void sendReliableMessage(final String message, final String targetId) {
        if (isGoogleApiClientAvailable()) {
            // The counter is prepended, so counter 7 and "hello" give "7#hello".
            final String rMsg = __msgCounter + "#" + message;

            Nearby.Connections.sendPayload(__googleApiClient, targetId, Payload.fromBytes(rMsg.getBytes()))
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                log("Message " + rMsg + " sent to " + targetId);
                            } else {
                                log("Message " + rMsg + " FAILED to " + targetId + " ERROR: " + status.getStatusCode());
                            }
                        }
                    });

            // Registered under the same id that went out, so the receipt "7#1" finds it through
            // __spMessage.get(7).
            RMessage rMessage = new RMessage(__msgCounter, message, targetId);

            __spMessage.put(__msgCounter, rMessage);

            // loop check status
            ReliableThread reliableThread = new ReliableThread(__msgCounter);
            // One thread per message checks this id once a second and resends it until a receipt
            // arrives or time runs out.
            reliableThread.start();

            // Incremented only after the map entry and thread use the current value.
            __msgCounter++;
        }
    }

    /**
     * A sent message waiting for its receipt; status is set to true by the payload callback and
     * read by ReliableThread.
     */
    private static class RMessage {
        public int msgId;
        public String msg;
        public String targetId;
        public boolean status;

        RMessage(int msgId, String msg, String targetId) {
            this.msgId = msgId;
            this.msg = msg;
            this.targetId = targetId;

            this.status = false;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }

    // Resends a reliable message every second until its receipt arrives
    private static class ReliableThread extends Thread {
        private int msgId;

        private int counter = 0;

        private final int waitTime = 1000;

        /**
         * Counts wake-ups, not seconds. With a 1000 ms wait, wake-ups 1 to 30 each resend, and on
         * wake-up 31 the counter is 31, greater than 30, so the peer is dropped after about 31
         * seconds.
         */
        private final int timeout = 30;

        ReliableThread(int msgId) {
            this.msgId = msgId;
        }

        @Override
        public void run() {
            super.run();

            while (true) {
                try {
                    // An interrupt is only printed and the loop goes on, so interrupting does not
                    // stop the thread.
                    sleep(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An empty map means a reset or leave has cleared the messages, so the thread
                // ends.
                if (__spMessage.size() <= 0) {
                    return;
                }

                final RMessage rMsg = __spMessage.get(msgId);

                // The entry is gone when a reset cleared it and new messages were added since; the
                // thread ends.
                if (rMsg == null) {
                    break;
                }

                // receipt received
                if (rMsg.status) {
                    // The receipt arrived, so resending stops; the entry stays in the map.
                    break;
                }

                counter++;

                if (counter > timeout) {

                    // disconnect client if not reponse within <timeout> seconds
                    removeClient(rMsg.targetId);

                    // Position plus one matches the ids from the lifecycle onDisconnected. On a
                    // client the target is the room id, which is not in this list, so only the
                    // disconnect attempt happens.
                    int endpointIndex = listClientId.indexOf(rMsg.targetId);
                    if (endpointIndex >= 0) {
                        // As in the lifecycle callback, a started room keeps the entry so the
                        // other clients' ids do not shift.
                        if (!isRoomStarted()) {
                            listClientId.remove(rMsg.targetId);
                        }

                        if (!isGameEnded()) {
                            onDisconnected(endpointIndex + 1);
                        }
                    }

                    break;
                }

                // Resent with the same id, so the receiver's received-set drops the copy and it
                // only sends back another receipt.
                final String msg = rMsg.msgId + "#" + rMsg.msg;
                // Resends only while connected, but the counter still advanced above, so time
                // passes even while the client is disconnected.
                if (isGoogleApiClientAvailable()) {
                    Nearby.Connections.sendPayload(__googleApiClient, rMsg.targetId, Payload.fromBytes(msg.getBytes()))
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if (status.isSuccess()) {
                                        log("Message " + msg + " sent to " + rMsg.targetId);
                                    } else {
                                        log("Message " + msg + " FAILED to " + rMsg.targetId + " ERROR: " + status.getStatusCode());
                                    }
                                }
                            });
                }
            }
        }
    }
}
