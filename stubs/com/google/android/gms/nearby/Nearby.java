/*
 * Stand-in for Google Play services' Nearby entry point, with a small working Nearby Connections
 * in this process (play-services-nearby is not served here): each connected GoogleApiClient built
 * with CONNECTIONS_API is one device with its own endpoint id. Callbacks and results come on the
 * main looper. setBluetoothEnabled(false) is a test setting: advertising, discovery and
 * connection requests then fail with the Bluetooth error, as on a device whose radio is off.
 */
package com.google.android.gms.nearby;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Nearby {
    public static final Api<Void> CONNECTIONS_API = new Api<>("Nearby.CONNECTIONS_API");

    public static final Connections Connections = new LocalConnections();

    private static volatile boolean bluetoothEnabled = true;

    public static void setBluetoothEnabled(boolean enabled) {
        bluetoothEnabled = enabled;
    }

    private Nearby() {
    }

    /** One side of a connection between two devices. */
    private static final class Link {
        final ConnectionLifecycleCallback callback;
        final boolean outgoing;
        boolean accepted = false;
        boolean connected = false;
        PayloadCallback payloadCallback;

        Link(ConnectionLifecycleCallback callback, boolean outgoing) {
            this.callback = callback;
            this.outgoing = outgoing;
        }
    }

    private static final class Device {
        final GoogleApiClient client;
        final String id;
        String name;
        String advertisedServiceId;
        ConnectionLifecycleCallback advertisingCallback;
        String discoveryServiceId;
        EndpointDiscoveryCallback discoveryCallback;
        final Map<String, Link> links = new LinkedHashMap<>();

        Device(GoogleApiClient client, String id) {
            this.client = client;
            this.id = id;
        }

        boolean hasOutgoingLink() {
            for (Link link : links.values()) {
                if (link.outgoing) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class LocalConnections implements Connections {
        private final Map<GoogleApiClient, Device> devices = new HashMap<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private int lastId = 0;

        private Device device(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Device device = devices.get(client);
            if (device == null) {
                // Endpoint ids here are EP01, EP02 and so on, one per client in order of first
                // use. The real service makes up its own ids.
                device = new Device(client, String.format(Locale.US, "EP%02d", ++lastId));
                devices.put(client, device);
            }
            return device;
        }

        private Device find(String endpointId) {
            for (Device device : devices.values()) {
                if (device.id.equals(endpointId) && device.client.isConnected()) {
                    return device;
                }
            }
            return null;
        }

        private static PendingResult<Status> result(int statusCode) {
            return new PendingResult<>(new Status(statusCode));
        }

        private void found(final Device discoverer, final Device advertiser) {
            if (discoverer != advertiser && discoverer.discoveryServiceId != null
                    && discoverer.discoveryServiceId.equals(advertiser.advertisedServiceId)) {
                final EndpointDiscoveryCallback callback = discoverer.discoveryCallback;
                final DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.name);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEndpointFound(advertiser.id, info);
                    }
                });
            }
        }

        private void result(final Link link, final String endpointId, int statusCode) {
            final ConnectionResolution resolution = new ConnectionResolution(new Status(statusCode));
            main.post(new Runnable() {
                @Override
                public void run() {
                    link.callback.onConnectionResult(endpointId, resolution);
                }
            });
        }

        /**
         * The options, and so their Strategy, are ignored here and in startDiscovery. The real
         * service uses the Strategy to decide which connections are allowed, while this stub
         * applies its own fixed checks below.
         */
        @Override
        public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, final String name,
                String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
            Device me = device(client);
            int statusCode = ConnectionsStatusCodes.STATUS_OK;
            if (!bluetoothEnabled) {
                statusCode = ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR;
            } else if (me.advertisedServiceId != null) {
                statusCode = ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING;
            } else if (me.hasOutgoingLink()) {
                // a device that joined a star as a spoke cannot be its hub as well
                statusCode = ConnectionsStatusCodes.STATUS_OUT_OF_ORDER_API_CALL;
            } else {
                me.name = name;
                me.advertisedServiceId = serviceId;
                me.advertisingCallback = callback;
                for (Device other : devices.values()) {
                    found(other, me);
                }
            }
            final Status status = new Status(statusCode);
            return new PendingResult<StartAdvertisingResult>(new StartAdvertisingResult() {
                @Override
                public String getLocalEndpointName() {
                    return name;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public synchronized void stopAdvertising(GoogleApiClient client) {
            final Device me = device(client);
            if (me.advertisedServiceId == null) {
                return;
            }
            for (Device other : devices.values()) {
                if (other != me && me.advertisedServiceId.equals(other.discoveryServiceId)) {
                    final EndpointDiscoveryCallback callback = other.discoveryCallback;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEndpointLost(me.id);
                        }
                    });
                }
            }
            me.advertisedServiceId = null;
            me.advertisingCallback = null;
        }

        @Override
        public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
                EndpointDiscoveryCallback callback, DiscoveryOptions options) {
            Device me = device(client);
            if (!bluetoothEnabled) {
                return result(ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR);
            }
            if (me.discoveryServiceId != null) {
                return result(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
            }
            me.discoveryServiceId = serviceId;
            me.discoveryCallback = callback;
            for (Device other : devices.values()) {
                if (other.client.isConnected()) {
                    found(me, other);
                }
            }
            return result(ConnectionsStatusCodes.STATUS_OK);
        }

        @Override
        public synchronized void stopDiscovery(GoogleApiClient client) {
            Device me = device(client);
            me.discoveryServiceId = null;
            me.discoveryCallback = null;
        }

        @Override
        public synchronized PendingResult<Status> requestConnection(GoogleApiClient client, String name,
                String endpointId, ConnectionLifecycleCallback callback) {
            final Device me = device(client);
            final Device target = find(endpointId);
            if (!bluetoothEnabled) {
                return result(ConnectionsStatusCodes.STATUS_BLUETOOTH_ERROR);
            }
            if (target == null || target.advertisedServiceId == null) {
                return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            if (me.links.containsKey(endpointId)) {
                return result(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
            }
            final Link mine = new Link(callback, true);
            final Link theirs = new Link(target.advertisingCallback, false);
            me.links.put(target.id, mine);
            target.links.put(me.id, theirs);
            // The token is just the two endpoint ids joined, e.g. EP01EP02, and the same on both
            // sides. The real service gives a short generated token.
            String token = me.id + target.id;
            final ConnectionInfo toMe = new ConnectionInfo(target.name, token);
            final ConnectionInfo toTarget = new ConnectionInfo(name, token);
            main.post(new Runnable() {
                @Override
                public void run() {
                    mine.callback.onConnectionInitiated(target.id, toMe);
                    theirs.callback.onConnectionInitiated(me.id, toTarget);
                }
            });
            return result(ConnectionsStatusCodes.STATUS_OK);
        }

        @Override
        public synchronized PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId,
                PayloadCallback callback) {
            Device me = device(client);
            Link mine = me.links.get(endpointId);
            Device other = find(endpointId);
            if (mine == null || other == null) {
                return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            if (mine.connected) {
                return result(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
            }
            mine.accepted = true;
            mine.payloadCallback = callback;
            Link theirs = other.links.get(me.id);
            if (theirs.accepted) {
                mine.connected = true;
                theirs.connected = true;
                result(mine, endpointId, ConnectionsStatusCodes.STATUS_OK);
                result(theirs, me.id, ConnectionsStatusCodes.STATUS_OK);
            }
            return result(ConnectionsStatusCodes.STATUS_OK);
        }

        @Override
        public synchronized PendingResult<Status> rejectConnection(GoogleApiClient client, String endpointId) {
            Device me = device(client);
            Link mine = me.links.get(endpointId);
            if (mine == null || mine.connected) {
                return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            cut(me, endpointId);
            result(mine, endpointId, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
            return result(ConnectionsStatusCodes.STATUS_OK);
        }

        @Override
        public synchronized PendingResult<Status> sendPayload(GoogleApiClient client, String endpointId,
                final Payload payload) {
            final Device me = device(client);
            Link mine = me.links.get(endpointId);
            Device other = find(endpointId);
            if (mine == null || !mine.connected || other == null) {
                return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            final PayloadCallback callback = other.links.get(me.id).payloadCallback;
            // Only onPayloadReceived is delivered. The real service also reports progress through
            // onPayloadTransferUpdate, which this stub never calls.
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPayloadReceived(me.id, payload);
                }
            });
            return result(ConnectionsStatusCodes.STATUS_OK);
        }

        @Override
        public synchronized void disconnectFromEndpoint(GoogleApiClient client, String endpointId) {
            cut(device(client), endpointId);
        }

        /** Ends a link on both sides; the other side hears of it as a disconnection or a rejection. */
        private void cut(final Device me, String endpointId) {
            Link mine = me.links.remove(endpointId);
            Device other = find(endpointId);
            final Link theirs = other == null ? null : other.links.remove(me.id);
            if (mine == null || theirs == null) {
                return;
            }
            if (mine.connected) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        theirs.callback.onDisconnected(me.id);
                    }
                });
            } else {
                result(theirs, me.id, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
            }
        }

        @Override
        public synchronized void stopAllEndpoints(GoogleApiClient client) {
            Device me = device(client);
            stopAdvertising(client);
            stopDiscovery(client);
            for (String endpointId : new ArrayList<>(me.links.keySet())) {
                cut(me, endpointId);
            }
        }
    }
}
