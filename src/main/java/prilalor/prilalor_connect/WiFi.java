/*
 * Finds a PC on the local Wi-Fi network over UDP, then streams sensor data to it. Start binds one
 * shared socket on port 6789 and launches two threads: one broadcasts "probing" to the subnet's
 * .255 address on port 9876 each second while the state is syncing, and the other passes replies
 * to ProcessMessage, favouring a remembered PC address. A "probe_r" reply is answered with a JSON
 * identity packet. A "player" message sets the player number, saves the PC, switches to streaming
 * and starts the stream threads. All state is static and shared by these threads.
 */
package prilalor.prilalor_connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.json.JSONObject;

public class WiFi {
    public enum WiFiStates {idle, syncing, streaming}

    static final String TAG = "WiFi";
    /**
     * Octets of this device's IPv4 address as strings, filled by getOwnIP.
     */
    static String[] IPpartsString;
    static int streamPort;
    /**
     * When true, every loop in this class returns at its next check; only the constructor resets
     * it here.
     */
    static boolean PCQuitingWiFi = false;
    static final String wifiCode = "O7b8I1w3S-H93TNBfRBEP4Brk";
    /**
     * Used both as the streaming socket read timeout and as the silence window after which
     * StreamSendClient calls useWiFi.
     */
    static final int streamingTimeout = 5000;
    /**
     * Window after timeStartedSearching during which replies from any PC other than the remembered
     * one are skipped.
     */
    static final int timeToStallForRememberedPC = 3000;
    static final int syncingTimeout = 1000000000;
    static NetworkInfo mWifi;
    static InetAddress connectedAddress;
    static InetAddress broadcastIP;
    ConnectivityManager connManager;
    static WiFiStates wiFiState = WiFiStates.syncing;
    /**
     * Refreshed by Start and by each "tick" message; StreamSendClient compares it against
     * streamingTimeout.
     */
    static long lastRecieveMessageTime;
    /**
     * One socket shared by all four thread types for both sending and receiving, so a timeout set
     * by one thread affects the others.
     */
    static DatagramSocket socket = null;
    static int numberOfTimesSentAppQuitMessage = 0;
    /**
     * Milliseconds slept per iteration in both streaming loops.
     */
    static final int sendDelay = 30;
    static boolean gotPlayerData = false;
    static boolean recievedFirstProbe = false;
    final static int timeToStallBeforeForgettingIgnored = 2500; //milliseconds
    static String pcName = "PC";
    /**
     * Replies from these addresses are dropped while syncing; the head is removed once
     * timeStartedSearching is more than 2500 ms old.
     */
    static LinkedList<InetAddress> ignoredWifiAddresses = new LinkedList<InetAddress>();

    /**
     * Resets the sync flags and the search clock; it must run before Start because getOwnIP reads
     * mWifi.
     */
    public WiFi() {
        pcName = "PC";
        MainActivity.timeStartedSearching = System.currentTimeMillis();
        PCQuitingWiFi = false;
        gotPlayerData = false;
        recievedFirstProbe = false;

        connManager = (ConnectivityManager) MainActivity.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        connectedAddress = null;
    }

    /**
     * Player 0 maps to port 5559 and players 1 to 4 map to ports 5555 to 5558; any other number
     * leaves streamPort unchanged. Both threads loop only while wiFiState is streaming, so the
     * caller must set that state first, as ProcessMessage does.
     */
    public static void startStreaming() {
        switch (MainActivity.playerNumber) {
            case 0:
                streamPort = 5559;
                break;
            case 1:
                streamPort = 5555;
                break;
            case 2:
                streamPort = 5556;
                break;
            case 3:
                streamPort = 5557;
                break;
            case 4:
                streamPort = 5558;
                break;
        }


        Thread streamingSenderThread = new Thread(new StreamSendClient());
        streamingSenderThread.start();
        Thread streamingReceiverThread = new Thread(new StreamReceiveClient());
        streamingReceiverThread.start();

    }

    /**
     * The address is stored via toString, the same form SyncReceiveClient compares against
     * packet.getAddress().toString(). connectedAddress must be non-null here.
     */
    private static void saveWiFiPC() {
        MainActivity.sharedPreferencesEditor.putString("wifiName", pcName);
        Log.d("name", "name of wifi is " + pcName);
        Log.d("address", "address of wifi is " + connectedAddress.toString());
        MainActivity.sharedPreferencesEditor.putString("wifiAddress", connectedAddress.toString());
        MainActivity.sharedPreferencesEditor.commit();
    }

    private static void getOwnIP() {
        if (mWifi.isConnected()) {
            WifiManager wm = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            IPpartsString = ip.split("\\.");

            try {
                broadcastIP = InetAddress.getByName(IPpartsString[0] + "." + IPpartsString[1] + "." + IPpartsString[2] + ".255");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            // Here broadcastIP keeps whatever value it had before.
            MainActivity.context.noWiFiNetworkDialogue();
        }
    }


    /**
     * The socket is created unbound so setReuseAddress can take effect before bind; the option has
     * no defined effect once the socket is bound.
     */
    public void Start() {
        if (MainActivity.context.ConnectedToWiFi()) {
            getOwnIP();
        }
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(6789));
        } catch (SocketException e) {
            e.printStackTrace();
        }
        lastRecieveMessageTime = System.currentTimeMillis();
        Thread syncerThread = new Thread(new SyncBroadcastClient());
        syncerThread.start();
        Thread syncReceiveThread = new Thread(new SyncReceiveClient());
        syncReceiveThread.start();
    }

    /**
     * Clears both flags so the receive loop runs again and the next probe response is answered;
     * the existing socket is reused.
     */
    public static void StartSynching() {
        gotPlayerData = false;
        recievedFirstProbe = false;
        Thread syncerThread = new Thread(new SyncBroadcastClient());
        syncerThread.start();
        Thread syncReceiveThread = new Thread(new SyncReceiveClient());
        syncReceiveThread.start();
    }

    public static void ProcessMessage(byte[] receiveData, DatagramPacket recievePacket) {
        MainActivity.timeOfLastScreenTouch = System.currentTimeMillis();
        try {

            // The 100-byte buffer is zero-padded, and trim removes those trailing NUL characters
            // along with spaces.
            String message = new String(receiveData, "UTF-8").trim();
            Log.i("RECEIVED: ", message);
            if (message.equals("pc_quit")) {
                wiFiState = WiFiStates.syncing;
            } else if (message.startsWith("probe_r")&&!recievedFirstProbe) {
                Log.i("RECEIVED: ", "got first probe response");
                // Takes everything after the first eight characters, e.g. "probe_r Office" gives
                // "Office"; a bare "probe_r" keeps the previous name.
                if (message.length() > 8)
                    pcName = message.substring(8, message.length());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("wifiCode", wifiCode);
                if (MainActivity.loggedIn) {
                    jsonObject.put("type", "account");
                    jsonObject.put("id", MainActivity.sharedPreferences.getInt("id", -1));
                    jsonObject.put("firstName", MainActivity.sharedPreferences.getString("firstName", ""));
                    jsonObject.put("lastName", MainActivity.sharedPreferences.getString("lastName", ""));
                    jsonObject.put("email", MainActivity.sharedPreferences.getString("email", ""));
                } else {
                    jsonObject.put("type", "guest");
                }
                jsonObject.put("calib", MainActivity.sharedPreferences.getString("calibr", ""));
                byte[] data = jsonObject.toString().getBytes();
                // The reply goes to the sender's address on port 9876, not to the port the packet
                // came from.
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, recievePacket.getAddress(), 9876);
                socket.send(sendPacket);
                // This runs on the receive thread, so it stops reading for a second. The flag is
                // set only after a successful send, so a failed send lets the next probe_r be
                // retried.
                Thread.sleep(1000);
                recievedFirstProbe = true;
            } else if (message.startsWith("player")) {
                // Any other "player" message, such as "player0", still ends syncing but keeps the
                // previous playerNumber.
                if (message.equals("player1")) {
                    MainActivity.playerNumber = 1;
                } else if (message.equals("player2")) {
                    MainActivity.playerNumber = 2;
                } else if (message.equals("player3")) {
                    MainActivity.playerNumber = 3;
                } else if (message.equals("player4")) {
                    MainActivity.playerNumber = 4;
                }
                gotPlayerData = true;
                // Setting streaming ends SyncBroadcastClient's loop at its next check, and
                // gotPlayerData ends SyncReceiveClient's loop, so the socket is left to the stream
                // threads.
                wiFiState = WiFiStates.streaming;
                try {
                    connectedAddress = recievePacket.getAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveWiFiPC();
                startStreaming();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sets the state to syncing on entry, which also stops both stream loops. Any exception, such
     * as a null broadcastIP, ends this thread.
     */
    public static class SyncBroadcastClient implements Runnable {
        @Override
        public void run() {
            wiFiState = WiFiStates.syncing;
            try {

                while (wiFiState == WiFiStates.syncing) {
                    if (PCQuitingWiFi) {
                        return;
                    }

                    byte[] sendData = "probing".getBytes();
                    DatagramPacket datagramPacket = new DatagramPacket(sendData, sendData.length, broadcastIP, 9876);
                    socket.send(datagramPacket);
                    Thread.sleep(1000);

                }
            } catch (Exception e) {
                System.out.println(e + " in syncbroadcastclient");
            }
        }
    }


    public static class SyncReceiveClient implements Runnable {
        @Override
        public void run() {
            try {
                byte[] receiveData;
                while (!gotPlayerData) {
                    //loop for receiving messages from PC
                    Log.d("wifi", "should be getting spammed");
                    if (PCQuitingWiFi) {
                        return;
                    }
                    // Read on every pass, so a PC saved during the loop takes effect at once.
                    String wifiAddress = MainActivity.sharedPreferences.getString("wifiAddress", "");
                    // Set on every pass because StreamReceiveClient sets the shared socket's
                    // timeout to streamingTimeout; a timeout reaches the outer catch and ends the
                    // thread.
                    socket.setSoTimeout(syncingTimeout);
                    // Datagrams longer than 100 bytes are truncated.
                    receiveData = new byte[100];
                    DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                    socket.receive(packet);

                    Log.d("wifi", "got connection " + packet.getAddress().toString());
                    Log.d("wifi","ignored list "+ignoredWifiAddresses.toString());
                    if (ignoredWifiAddresses.contains(packet.getAddress())) {
                        Log.d("wifi", "ignoring "+packet.getAddress().toString());
                        // Removes the list head, not necessarily this address, and restarts the
                        // clock. One address is released per 2500 ms, and only while ignored
                        // addresses keep sending.
                        if (System.currentTimeMillis() > (MainActivity.timeStartedSearching + timeToStallBeforeForgettingIgnored)) {
                            InetAddress address = ignoredWifiAddresses.poll();
                            MainActivity.timeStartedSearching = System.currentTimeMillis();
                            Log.d("wifi", "popping "+address.toString());
                        }
                    }
                    else if (!wifiAddress.equals("")) {
                        Log.d("wifi", "there is a preference: " + wifiAddress);
                        if (wifiAddress.equals(packet.getAddress().toString())) {
                            ProcessMessage(receiveData, packet);
                        } else if (System.currentTimeMillis() < MainActivity.timeStartedSearching + timeToStallForRememberedPC) {
                            Log.d("wifi", "not the preference: " + packet.getAddress().toString() + " target:" + wifiAddress);
                        } else {
                            ProcessMessage(receiveData, packet);
                        }
                    } else {
                        // With no remembered PC, every reply from a non-ignored address is
                        // processed.
                        ProcessMessage(receiveData, packet);
                    }

                }
            } catch (Exception e) {
                System.out.println("what here it is: " + e);
            }
        }
    }


    public static class StreamReceiveClient implements Runnable {
        @Override
        public void run() {
            try {
                // A receive timeout is caught below, leaving the buffer zero-filled, so the
                // trimmed text is "" and matches nothing.
                socket.setSoTimeout(streamingTimeout);
            } catch (Exception e) {
                Log.d("f", e.toString());
            }
            while (wiFiState == WiFiStates.streaming) {

                if (PCQuitingWiFi) {
                    return;
                }
                try {
                    String clientSentence;

                    byte[] receiveData = new byte[100];
                    DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                    }
                    clientSentence = new String(receiveData, "UTF-8").trim();
                    if (clientSentence.equals("tick")) {
                        lastRecieveMessageTime = System.currentTimeMillis();
                    }
                    if (clientSentence.startsWith("calibr")) {
                        Log.d("c", "this is the new calib value " + clientSentence);
                        // Skips the first eight characters. A message shorter than eight
                        // characters, such as "calibr" alone, throws, and the catch below calls
                        // useWiFi.
                        MainActivity.sharedPreferencesEditor.putString("calibr", clientSentence.substring(8, clientSentence.length()));
                        MainActivity.sharedPreferencesEditor.commit();
                    } else if (clientSentence.equals("pc_quit")) {
                        Log.d("f", "PC quit");
                        // Starts new sync threads and exits. The broadcast thread sets the state
                        // to syncing, which then stops StreamSendClient.
                        StartSynching();
                        return;
                    }


                    Thread.sleep(sendDelay);
                } catch (Exception e) {
                    Log.d("streamreceiveclient", e.toString());
                    // Any other failure asks the activity to reconnect, and the loop continues.
                    MainActivity.context.useWiFi();
                }

            }

        }
    }


    public static class StreamSendClient implements Runnable {
        @Override
        public void run() {
            while (wiFiState == WiFiStates.streaming) {

                // With no tick for 5000 ms, useWiFi is called on every 30 ms pass until a tick
                // arrives.
                if (System.currentTimeMillis() > lastRecieveMessageTime + streamingTimeout) {
                    Log.d(TAG, "reconnect");
                    MainActivity.context.useWiFi();
                }
                if (PCQuitingWiFi) {
                    return;
                }
                try {
                    Thread.sleep(sendDelay);
                    if (MainActivity.appQuittingWiFi) {
                        numberOfTimesSentAppQuitMessage++;
                        // Example: player 2 sends "app_quit2". The counter reaches 21 before the
                        // reset, so 21 quit packets are sent before appQuittingWiFi clears.
                        byte[] sendData = ("app_quit" + MainActivity.playerNumber).getBytes();
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, connectedAddress, streamPort);
                        socket.send(sendPacket);
                        if (numberOfTimesSentAppQuitMessage > 20) {
                            numberOfTimesSentAppQuitMessage = 0;
                            MainActivity.appQuittingWiFi = false;
                        }
                    } else {
                        // Nothing is sent while the sensor data is empty.
                        if (!SensorService.data.equals("")) {
                            MainActivity.iteratorToSendAccountDetails++;
                            // With threshold N, the counter runs to N+1 before details replace one
                            // data packet, so one of every N+1 non-empty passes carries "account
                            // id first last email" or "guest".
                            if (MainActivity.iteratorToSendAccountDetails > MainActivity.iterationsToWaitBeforeResendingAccountDetails) {
                                byte[] sendData;
                                if (MainActivity.loggedIn) {
                                    sendData = ("account " + MainActivity.sharedPreferences.getInt("id", -1) + " " + MainActivity.firstNameText + " " + MainActivity.lastNameText + " " + MainActivity.emailText).getBytes();
                                } else {
                                    sendData = ("guest").getBytes();
                                }
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, connectedAddress, streamPort);
                                socket.send(sendPacket);
                                MainActivity.iteratorToSendAccountDetails = 0;
                            } else {
                                byte[] sendData = SensorService.data.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, connectedAddress, streamPort);
                                socket.send(sendPacket);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed send is logged, and the loop goes on to the next pass.
                    Log.i("streamsendclient", e.toString() + " but its okay");
                }

            }

        }
    }
}
