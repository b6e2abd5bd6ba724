// Stand-in for the talki server that TalkiThread connects to, to run on this machine:
//   java stubs/talki/TalkiServer.java PORT
// It takes one connection at a time: reads the lines TALKI, the channel id and the token, answers
// IS_READY, receives the 16-bit little-endian PCM stream until the app closes the connection, and
// prints the channel, the token and how many bytes and 960-byte packets came.
package talki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class TalkiServer {
    static final int PACKET_BYTES = 960;

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Talki server on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    System.out.println("Connection ended: " + e);
                }
            }
        }
    }

    static void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String hello = readLine(in), channel = readLine(in), token = readLine(in);
        if (!"TALKI".equals(hello)) {
            System.out.println("Not a talki client: " + hello);
            return;
        }
        System.out.println("Channel " + channel + ", token " + token);
        socket.getOutputStream().write("IS_READY\n".getBytes(StandardCharsets.US_ASCII));
        byte[] buffer = new byte[4096];
        long bytes = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes += n;
        }
        System.out.println("Channel " + channel + " closed: " + bytes + " bytes, "
                + bytes / PACKET_BYTES + " packets of 16-bit little-endian PCM");
    }

    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) throw new IOException("Closed before the handshake ended");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
