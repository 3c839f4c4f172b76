// A plain stand-in for the PC program that the app streams to. The PC program is a host that is not
// rebuilt here: this speaks the app's protocol, over UDP for WiFi and over the two streams of an
// RFCOMM socket for Bluetooth, and computes each answer from what it receives.
package pc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInPC {

    static final int PROBE_PORT = 9876;
    static final int STREAM_PORT_BASE = 5554;

    final String name;
    final List<Object> players = new ArrayList<>();
    public final List<String> hellos = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> readings = Collections.synchronizedList(new ArrayList<String>());
    public volatile int playerNumber;
    volatile boolean running = true;
    boolean ticking;

    // WiFi: the socket that answers probes and hellos, one per player that readings arrive at, and
    // the phone that joined last.
    DatagramSocket probeSocket;
    final List<DatagramSocket> streamSockets = new ArrayList<>();
    volatile SocketAddress phone;

    // Bluetooth: the stream towards the phone.
    volatile OutputStream toPhone;

    public StandInPC(String name) {
        this.name = name;
    }

    /** Answers the WiFi search at address on the probe port. */
    public void serveWiFi(final InetAddress address) throws IOException {
        probeSocket = new DatagramSocket(new InetSocketAddress(address, PROBE_PORT));
        loop(new Runnable() {
            public void run() {
                DatagramPacket packet = receive(probeSocket);
                String message = text(packet);
                SocketAddress sender = packet.getSocketAddress();
                if (message.equals("probing")) {
                    send(probeSocket, "probe_r " + name, sender);
                } else if (message.startsWith("{")) {
                    hellos.add(message);
                    int number = join(sender);
                    if (number > streamSockets.size())
                        listen(new InetSocketAddress(address, STREAM_PORT_BASE + number));
                    phone = sender;
                    send(probeSocket, "player" + number, sender);
                }
            }
        });
        ticks();
    }

    void listen(InetSocketAddress streamAddress) {
        final DatagramSocket streamSocket;
        try {
            streamSocket = new DatagramSocket(streamAddress);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        streamSockets.add(streamSocket);
        loop(new Runnable() {
            public void run() {
                record(text(receive(streamSocket)));
            }
        });
    }

    /** Serves one Bluetooth connection, given the two streams of its socket, until it ends. */
    public void serveBluetooth(final InputStream fromPhone, OutputStream toPhone) {
        this.toPhone = toPhone;
        start(new Runnable() {
            public void run() {
                BufferedReader lines = new BufferedReader(new InputStreamReader(fromPhone));
                try {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        if (line.startsWith("{")) {
                            hellos.add(line);
                            send("player" + join(fromPhone) + " " + name);
                        } else {
                            record(line);
                        }
                    }
                } catch (IOException e) {
                    // the connection has ended
                }
                leave(fromPhone);
            }
        });
        ticks();
    }

    /** Sends a calibration to the phone, which keeps it and sends it back with its next hello. */
    public void calibrate(String calibration) {
        send("calibr: " + calibration);
    }

    /** Tells the phone that the PC quits. */
    public void quit() {
        send(toPhone != null ? "PCQuits" : "pc_quit");
    }

    public void stop() {
        running = false;
        if (probeSocket != null)
            probeSocket.close();
        for (DatagramSocket streamSocket : streamSockets)
            streamSocket.close();
    }

    // A joining player takes the lowest free number, 1 for the first.
    int join(Object player) {
        synchronized (players) {
            if (!players.contains(player)) {
                int free = players.indexOf(null);
                if (free < 0)
                    players.add(player);
                else
                    players.set(free, player);
            }
            playerNumber = players.indexOf(player) + 1;
            return playerNumber;
        }
    }

    void leave(Object player) {
        synchronized (players) {
            int number = players.indexOf(player);
            if (number >= 0)
                players.set(number, null);
        }
    }

    void record(String message) {
        if (!message.isEmpty() && !message.startsWith("guest") && !message.startsWith("account")
                && !message.startsWith("appquit") && !message.startsWith("app_quit"))
            readings.add(message);
    }

    // Sends a line about every second once a player has joined, so the phone knows the PC is there.
    void ticks() {
        if (ticking)
            return;
        ticking = true;
        loop(new Runnable() {
            public void run() {
                if (playerNumber > 0)
                    send("tick");
                sleep(1000);
            }
        });
    }

    synchronized void send(String message) {
        try {
            if (toPhone != null) {
                toPhone.write((message + "\n").getBytes("UTF-8"));
                toPhone.flush();
            } else if (phone != null) {
                send(probeSocket, message, phone);
            }
        } catch (IOException e) {
            // the phone has gone; a new connection may follow
        }
    }

    void send(DatagramSocket socket, String message, SocketAddress to) {
        try {
            byte[] data = message.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            running = false;
        }
    }

    DatagramPacket receive(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
        } catch (IOException e) {
            running = false;
        }
        return packet;
    }

    static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength()).trim();
    }

    void loop(final Runnable step) {
        start(new Runnable() {
            public void run() {
                while (running)
                    step.run();
            }
        });
    }

    static void start(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
