package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.objectbox.Box;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamPlayerTest {

    /**
     * Polls for about five seconds, idling the main looper each time because indicator updates are
     * posted there.
     */
    private static void awaitText(TextView view, int resId) throws InterruptedException {
        String expected = view.getContext().getString(resId);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.contentEquals(view.getText())) {
                return;
            }
            Thread.sleep(10);
        }
        fail("indicator never showed " + expected + ", shows " + view.getText());
    }

    @Test
    public void talkbackFollowsThePeerAndRetriesAfterThreeSeconds() throws Exception {
        ObjectBox.init(RuntimeEnvironment.getApplication());
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Starts from an empty box, since newInstance picks its connection from the stored rows.
        box.removeAll();
        TextView indicator = new TextView(RuntimeEnvironment.getApplication());
        indicator.setVisibility(View.INVISIBLE);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        try (ServerSocket server = new ServerSocket(0, 5, loopback);
             DatagramSocket udpPeer = new DatagramSocket(0, loopback)) {
            IncomingConnection talk = new IncomingConnection();
            talk.name = "talk";
            talk.url = "sldp://127.0.0.1:" + server.getLocalPort() + "/live/talk";
            talk.buffering = 500;
            box.put(talk);
            // Stored but not active: nothing is started and the indicator stays hidden.
            assertNull(AudioStreamPlayer.newInstance(indicator));
            assertEquals(View.INVISIBLE, indicator.getVisibility());

            talk.active = true;
            box.put(talk);
            // With an active row, newInstance shows the indicator at once, before any peer has
            // answered.
            AudioStreamPlayer player = AudioStreamPlayer.newInstance(indicator);
            assertEquals(View.VISIBLE, indicator.getVisibility());
            server.setSoTimeout(5000);
            Socket peer = server.accept();
            // Any bytes from the peer are enough to show the online text; their content is not
            // checked.
            peer.getOutputStream().write(new byte[] {1, 2, 3});
            awaitText(indicator, R.string.talkback_online);
            peer.close();
            awaitText(indicator, R.string.talkback_offline);

            // The retry comes 3 s later on the main looper, not before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            // The looper clock is now 2.9 s past the drop, so an accept with a 300 ms real timeout
            // must find no connection yet.
            server.setSoTimeout(300);
            try {
                server.accept().close();
                fail("reconnected before 3 s");
            } catch (SocketTimeoutException expected) {
            }
            // The extra 100 ms reaches 3.0 s and lets the posted retry run, so the next accept
            // succeeds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            server.setSoTimeout(5000);
            peer = server.accept();
            peer.getOutputStream().write(1);
            awaitText(indicator, R.string.talkback_online);
            // release closes the stream and hides the indicator.
            player.release();
            peer.setSoTimeout(5000);
            // A read of -1 means the player closed its end of the TCP stream.
            assertEquals(-1, peer.getInputStream().read());
            assertEquals(View.INVISIBLE, indicator.getVisibility());
            peer.close();

            // An srt:// talkback connection calls its peer over UDP and plays once it answers.
            talk.url = "srt://127.0.0.1:" + udpPeer.getLocalPort();
            box.put(talk);
            player = AudioStreamPlayer.newInstance(indicator);
            udpPeer.setSoTimeout(5000);
            DatagramPacket hello = new DatagramPacket(new byte[16], 16);
            // The player must send first; receive takes up to 16 bytes of whatever it sends.
            udpPeer.receive(hello);
            // One byte sent back to the sender's address counts as an answer and turns the
            // indicator online.
            udpPeer.send(new DatagramPacket(new byte[] {1}, 1, hello.getSocketAddress()));
            awaitText(indicator, R.string.talkback_online);
            player.release();
        }
        // This is skipped if an assertion fails earlier, which is why the test also empties the
        // box at its start.
        box.removeAll();
    }
}
