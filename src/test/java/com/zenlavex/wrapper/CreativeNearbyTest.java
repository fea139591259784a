/*
 * Drives CreativeNearby as room server and as client against Peer objects, each another device
 * using the Nearby Connections calls on a GoogleApiClient of its own. setUp connects the wrapper's
 * client. The main looper is idled after each step so that queued callbacks run. Native callbacks
 * appear in calls through ShadowCreativeNearby, and log text arrives through the Handler passed to
 * init. The assertions pin the wrapper's protocol: joins accepted one at a time until
 * acceptClientComplete, a seat limit from setMaxClient, messages framed as id#text with id#1
 * receipts, resends until a receipt arrives, and a client dropped after about thirty seconds
 * without one.
 */
package com.zenlavex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.zenlavex.NativeCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCreativeNearby.class)
public class CreativeNearbyTest {
    private static final String APP_ID = "test-app";
    /**
     * An alias for NativeCalls.calls, which setUp clears before each test, so counts and indexes
     * start from the wrapper's own calls.
     */
    private static final List<String> calls = NativeCalls.calls;
    private Activity game;
    private final List<String> logs = new ArrayList<>();
    /**
     * Each Peer adds itself here in its constructor, so tearDown can disconnect its client.
     */
    private final List<Peer> peers = new ArrayList<>();

    /** Another device, played through the Nearby calls on a GoogleApiClient of its own. */
    private class Peer extends ConnectionLifecycleCallback {
        final GoogleApiClient client = new GoogleApiClient.Builder(game).addApi(Nearby.CONNECTIONS_API).build();
        final List<String> events = new ArrayList<>();
        final List<String> payloads = new ArrayList<>();
        /**
         * When false, the peer rejects each connection it is offered; its onConnectionResult then
         * records 8004, as rejectionMovesTheQueueOnAndAFullRoomRejects expects.
         */
        boolean accepts = true;
        /**
         * When true, each framed payload gets a receipt, which the wrapper waits for before it
         * stops resending; the resend and timeout tests turn this off.
         */
        boolean sendsReceipts = true;
        String found;

        final PayloadCallback payloadCallback = new PayloadCallback() {
            @Override
            public void onPayloadReceived(String endpointId, Payload payload) {
                String msg = new String(payload.asBytes());
                payloads.add(msg);
                // The receipt is the part before the first # plus #1: for example, "100000#hello"
                // is answered with "100000#1". A payload already ending in #1 is a receipt and
                // gets no answer, which stops receipts from echoing back and forth.
                if (sendsReceipts && !msg.endsWith("#1")) {
                    send(endpointId, msg.split("#")[0] + "#1");
                }
            }

            @Override
            public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            }
        };

        final EndpointDiscoveryCallback discovery = new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                // Keeps the last endpoint found; discover returns it as the room id to request.
                found = endpointId;
                events.add("found " + info.getEndpointName());
            }

            @Override
            public void onEndpointLost(String endpointId) {
                events.add("lost " + endpointId);
            }
        };

        Peer() {
            // The connect completes on the idle, so the client is ready before any test step uses
            // it.
            client.connect();
            idle();
            peers.add(this);
        }

        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            if (accepts) {
                Nearby.Connections.acceptConnection(client, endpointId, payloadCallback);
            } else {
                Nearby.Connections.rejectConnection(client, endpointId);
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            events.add("result " + resolution.getStatus().getStatusCode());
        }

        @Override
        public void onDisconnected(String endpointId) {
            events.add("disconnected");
        }

        String discover() {
            // Uses the same APP_ID the wrapper is given in setUp, so the peer finds rooms the
            // wrapper advertises; the result is null if nothing was found during the idle.
            Nearby.Connections.startDiscovery(client, APP_ID, discovery, new DiscoveryOptions(Strategy.P2P_STAR));
            idle();
            return found;
        }

        void advertise(String name) {
            Nearby.Connections.startAdvertising(client, name, APP_ID, this, new AdvertisingOptions(Strategy.P2P_STAR));
            idle();
        }

        void requestJoin(String roomId) {
            // Not idled, so a test can queue several join requests before the server handles any
            // of them.
            Nearby.Connections.requestConnection(client, "peer", roomId, this);
        }

        void send(String endpointId, String msg) {
            Nearby.Connections.sendPayload(client, endpointId, Payload.fromBytes(msg.getBytes()));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(String call) {
        // Counts exact matches: for example, after a reconnect, onServiceStarted() counts 2.
        return Collections.frequency(calls, call);
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        calls.clear();
        // Restores the switches that single tests change, Bluetooth and the connection result,
        // before the wrapper connects.
        Nearby.setBluetoothEnabled(true);
        GoogleApiClient.setConnectionErrorCode(ConnectionResult.SUCCESS);
        CreativeNearby.setAppId(APP_ID);
        // Three seats: rejectionMovesTheQueueOnAndAFullRoomRejects fills them with a, b and c and
        // expects d to be turned away.
        CreativeNearby.setMaxClient(3);
        CreativeNearby.init(game, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The wrapper's log text arrives as msg.obj;
                // serviceStartsLogsToTheHandlerAndReconnects reads it from logs.
                logs.add((String) msg.obj);
            }
        });
        CreativeNearby.connectGoogleApiClient();
        idle();
    }

    @After
    public void tearDown() {
        // Undoes the wrapper's wifi state and disconnects every client; the idle delivers those
        // callbacks before the next test sets up.
        CreativeNearby.resetWifiState();
        CreativeNearby.disconnectGoogleApiClient();
        for (Peer peer : peers) {
            peer.client.disconnect();
        }
        idle();
    }

    /** Creates a room and has the given peers join it, each accepted in turn. */
    private String roomWith(Peer... clients) {
        CreativeNearby.createRoom("Room 1");
        idle();
        String room = null;
        for (Peer client : clients) {
            room = client.discover();
            client.requestJoin(room);
            idle();
            // The server holds further joins until this call, so each peer must be released before
            // the next one requests.
            CreativeNearby.acceptClientComplete();
        }
        // Every peer discovers the same room, so the last endpoint found is that room's id.
        return room;
    }

    private String clientId(int n) {
        List<String> accepted = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("onAcceptingClient(")) {
                // "onAcceptingClient(" is 18 characters long, so the substring is the id between
                // the parentheses. n counts from 1 in acceptance order.
                accepted.add(call.substring(18, call.length() - 1));
            }
        }
        return accepted.get(n - 1);
    }

    @Test
    public void serviceStartsLogsToTheHandlerAndReconnects() {
        // Connecting gives exactly one native call. The connected message reaches the handler only
        // once the looper idles.
        assertEquals(Arrays.asList("onServiceStarted()"), calls);
        idle();
        assertTrue(logs.contains("onConnected google api client"));

        CreativeNearby.disconnectGoogleApiClient();
        assertFalse(CreativeNearby.isGoogleApiClientAvailable());
        CreativeNearby.reconnectGoogleApiClient();
        idle();

        assertTrue(CreativeNearby.isGoogleApiClientAvailable());
        // Reconnecting reports the service as started a second time.
        assertEquals(2, count("onServiceStarted()"));
    }

    @Test
    public void failedServiceIsReported() {
        // Re-initing with the error set makes the next connect fail; the error code reaches the
        // native side, 1 being ConnectionResult.SERVICE_MISSING.
        GoogleApiClient.setConnectionErrorCode(ConnectionResult.SERVICE_MISSING);
        CreativeNearby.init(game);
        CreativeNearby.connectGoogleApiClient();
        idle();

        assertEquals("onServiceFailed(1)", calls.get(calls.size() - 1));
    }

    @Test
    public void wifiIsTheActiveNetwork() {
        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        // Only an active TYPE_WIFI network counts; a connected mobile network gives false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(CreativeNearby.isConnectedToWifi());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(CreativeNearby.isConnectedToWifi());
    }

    @Test
    public void createdRoomIsFoundUntilClosed() {
        CreativeNearby.createRoom("Room 1");
        idle();
        // Creating a room advertises it and reports true; the wrapper is then the server.
        assertEquals(Arrays.asList("onServiceStarted()", "onStartRoomResult(true)"), calls);
        assertTrue(CreativeNearby.isServer());

        Peer peer = new Peer();
        String room = peer.discover();
        CreativeNearby.closeRoom();
        idle();

        // closeRoom stops advertising, so the peer that found the room sees that endpoint lost.
        assertEquals(Arrays.asList("found Room 1", "lost " + room), peer.events);
    }

    @Test
    public void clientsAreAcceptedOneAtATime() {
        CreativeNearby.createRoom("Room 1");
        idle();
        Peer a = new Peer();
        Peer b = new Peer();
        String room = a.discover();
        a.requestJoin(room);
        // Both requests are queued before the idle, so the server sees them in this order.
        b.requestJoin(room);
        idle();

        // a's first event is its discovery, and its join succeeds with status 0. b gets no result
        // yet. Past the two setup calls, there is exactly one native call.
        assertEquals(Arrays.asList("result 0"), a.events.subList(1, a.events.size()));
        assertEquals(Collections.emptyList(), b.events);
        assertEquals(1, calls.size() - 2);

        CreativeNearby.acceptClientComplete();
        idle();

        assertEquals(Arrays.asList("result 0"), b.events);
        // Index 3 is b's acceptance; a's is at 2, after onServiceStarted and onStartRoomResult.
        assertTrue(calls.get(3).startsWith("onAcceptingClient("));
    }

    @Test
    public void rejectionMovesTheQueueOnAndAFullRoomRejects() {
        Peer a = new Peer();
        String room = roomWith(a);
        Peer refusing = new Peer();
        refusing.accepts = false;
        Peer b = new Peer();
        refusing.requestJoin(room);
        b.requestJoin(room);
        idle();
        // The refusing peer's join ends with 8004 without holding the queue, so b is accepted in
        // the same idle.
        assertEquals(Arrays.asList("result 8004"), refusing.events);
        assertEquals(Arrays.asList("result 0"), b.events);

        // a and b are in, c waits in the queue for the third seat, d finds none
        Peer c = new Peer();
        Peer d = new Peer();
        c.requestJoin(room);
        d.requestJoin(room);
        idle();
        assertEquals(Collections.emptyList(), c.events);
        // d is turned away at once with 8004, while c, which asked first, keeps waiting for
        // acceptClientComplete.
        assertEquals(Arrays.asList("result 8004"), d.events);

        CreativeNearby.acceptClientComplete();
        idle();
        assertEquals(Arrays.asList("result 0"), c.events);
        // Three calls after the setup pair, one each for a, b and c; neither the refusing peer nor
        // d adds one.
        assertEquals(3, calls.size() - 2);
    }

    @Test
    public void roomsAreDiscoveredAndListed() {
        Peer host = new Peer();
        host.advertise("Peer room");

        CreativeNearby.startRoomDiscovery();
        idle();

        assertTrue(calls.contains("onStartDiscoveryResult(true)"));
        assertTrue(CreativeNearby.isDiscoveringRoom());
        assertEquals(1, CreativeNearby.getRoomCount());
        assertEquals("Peer room", CreativeNearby.getRoomNameByIndex(0));
        // An index past the end gives an empty string rather than an exception.
        assertEquals("", CreativeNearby.getRoomIdByIndex(1));

        Nearby.Connections.stopAdvertising(host.client);
        idle();
        // Once the host stops advertising, its room leaves the list.
        assertEquals(0, CreativeNearby.getRoomCount());
    }

    @Test
    public void clientJoinsARoomSendsAndLeaves() {
        Peer host = new Peer();
        host.advertise("Peer room");
        CreativeNearby.startRoomDiscovery();
        idle();

        CreativeNearby.joinRoom(CreativeNearby.getRoomIdByIndex(0));
        idle();
        assertTrue(calls.contains("onConnectingResult(true)"));
        assertTrue(CreativeNearby.isConnectedToRoom());

        CreativeNearby.sendMessage("hello");
        idle();
        // The host receives the text framed with the id 100000.
        assertEquals(Arrays.asList("100000#hello"), host.payloads);

        CreativeNearby.leaveRoom();
        idle();
        assertFalse(CreativeNearby.isConnectedToRoom());
        // Leaving disconnects, and the host records the disconnection as its last event.
        assertEquals("disconnected", host.events.get(host.events.size() - 1));
    }

    @Test
    public void serverReceivesEachMessageOnceAndRelaysIt() {
        Peer a = new Peer();
        Peer b = new Peer();
        String room = roomWith(a, b);

        // a's second "100000#hello" is a duplicate and is not passed on again. "hi#there" keeps
        // its inner #, because only the first # separates. "plain" has no frame and is passed
        // whole. subList(4) skips the setup pair and the two acceptances.
        a.send(room, "100000#hello");
        b.send(room, "100000#hi#there");
        a.send(room, "100000#hello");
        a.send(room, "plain");
        idle();
        assertEquals(Arrays.asList("onMessageReceived(" + clientId(1) + ", hello)",
                "onMessageReceived(" + clientId(2) + ", hi#there)", "onMessageReceived(" + clientId(1) + ", plain)"),
                calls.subList(4, calls.size()));
        // a gets one receipt for each framed message, the duplicate included, and none for plain.
        assertEquals(Arrays.asList("100000#1", "100000#1"), a.payloads);

        CreativeNearby.relayMessage("move", clientId(1));
        CreativeNearby.sendMessage("start");
        CreativeNearby.sendMessageWithTarget("only", clientId(2));
        idle();
        assertEquals(Arrays.asList("100000#1", "100000#1", "1#start"), a.payloads);
        // Server ids count up with each payload sent, 0 to 3. relayMessage skips its source, so
        // only b gets 0#move. sendMessage gives each client its own id, 1 to a and 2 to b. The
        // targeted message goes only to b.
        assertEquals(Arrays.asList("100000#1", "0#move", "2#start", "3#only"), b.payloads);
    }

    @Test
    public void messageIsResentUntilItsReceipt() throws InterruptedException {
        Peer a = new Peer();
        String room = roomWith(a);
        a.sendsReceipts = false;

        CreativeNearby.sendMessageWithTarget("ping", clientId(1));
        Thread.sleep(1500);
        idle();
        // With no receipt, the message is sent again within 1.5 seconds.
        assertEquals(Arrays.asList("0#ping", "0#ping"), a.payloads);

        a.send(room, "0#1");
        idle();
        Thread.sleep(1500);
        idle();
        // a's receipt 0#1 stops the resends, so no third copy arrives in the next 1.5 seconds.
        assertEquals(2, a.payloads.size());
    }

    @Test
    public void clientThatNeverAnswersIsDroppedAfterThirtySeconds() throws InterruptedException {
        Peer a = new Peer();
        roomWith(a);
        a.sendsReceipts = false;

        CreativeNearby.sendMessageWithTarget("ping", clientId(1));
        Thread.sleep(29000);
        idle();
        // With no receipts, client 1 is still in the room after 29 seconds; by 32 seconds it has
        // been dropped and reported, and the peer records the disconnection.
        assertFalse(calls.contains("onDisconnected(1)"));

        Thread.sleep(3000);
        idle();
        assertTrue(calls.contains("onDisconnected(1)"));
        assertTrue(a.events.contains("disconnected"));
    }

    @Test
    public void disconnectionsFollowTheRoomStartedAndGameEndedFlags() {
        Peer a = new Peer();
        Peer b = new Peer();
        Peer c = new Peer();
        roomWith(a, b, c);
        CreativeNearby.setRoomStarted(true);

        a.client.disconnect();
        b.client.disconnect();
        idle();
        // With the room started, each drop is reported; subList(5) skips the setup pair and the
        // three acceptances.
        assertEquals(Arrays.asList("onDisconnected(1)", "onDisconnected(2)"), calls.subList(5, calls.size()));

        CreativeNearby.setGameEnded(true);
        c.client.disconnect();
        idle();
        // After the game has ended, c's drop adds no native call, so the total stays at 7.
        assertEquals(7, calls.size());
    }

    @Test
    public void serverRemovesAClientAndLeavesTheRoom() {
        Peer a = new Peer();
        roomWith(a);

        CreativeNearby.removeClient(clientId(1));
        idle();
        // removeClient disconnects that client, which the peer records last.
        assertEquals("disconnected", a.events.get(a.events.size() - 1));

        CreativeNearby.leaveRoom();
        idle();
        assertFalse(CreativeNearby.isServer());
        // Leaving as server also stops advertising, so the peer's last event is the room being
        // lost.
        assertTrue(a.events.get(a.events.size() - 1).startsWith("lost "));
    }

    @Test
    public void failedAdvertisingDiscoveryAndJoinAreReportedWithToasts() {
        // With Bluetooth off, each start fails; the native side gets false and a toast gives the
        // reason, with 8007 shown as the advertising error code.
        Nearby.setBluetoothEnabled(false);

        CreativeNearby.createRoom("Room 1");
        idle();
        assertEquals("onStartRoomResult(false)", calls.get(calls.size() - 1));
        assertEquals("Advertising failed, error code: 8007", ShadowToast.getTextOfLatestToast());

        CreativeNearby.startRoomDiscovery();
        idle();
        assertEquals("onStartDiscoveryResult(false)", calls.get(calls.size() - 1));
        assertEquals("Failed to start discovery, re-enabled your bluetooth and try again", ShadowToast.getTextOfLatestToast());

        // An id that no discovery returned; with Bluetooth off, the join fails the same way.
        CreativeNearby.joinRoom("EP99");
        idle();
        assertEquals("onConnectingResult(false)", calls.get(calls.size() - 1));
        assertEquals("Failed joining room, re-enabled your Bluetooth and try again", ShadowToast.getTextOfLatestToast());
    }
}
