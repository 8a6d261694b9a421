/*
 * A small NTP server on udp 127.0.0.1:123 (the app's R.string.ntp_server) that answers every
 * client request with this machine's clock; commons-net builds the packets. Started once by
 * EasyBadgeService.register() and kept for the life of the JVM (restart() leaves it running).
 */
package standin;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class NtpResponder {

    static final int PORT = 123;
    private static DatagramSocket socket;

    static synchronized void start() {
        if (socket != null) return;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        } catch (Exception e) {
            // Without the responder only the QR time check fails; the other services still start.
            System.err.println("NTP responder not started on udp " + PORT + ": " + e);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket);
            }
        }, "ntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(in);

                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                reply.setStratum(1);
                reply.setReferenceId(0x4c4f434c); // "LOCL"
                reply.setPrecision(-20);
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket out = reply.getDatagramPacket();
                out.setAddress(in.getAddress());
                out.setPort(in.getPort());
                socket.send(out);
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }
}
