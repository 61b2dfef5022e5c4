package com.dorsara.libcommon.sntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.Settings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    private static final long HOUR = 3600_000;
    private DatagramSocket mServer;
    private volatile int mStratum = 2;
    private volatile int mRootDelay16 = 1 << 8; // 1/256 s

    /** Answers each request on 127.0.0.1 with a time one hour ahead of this machine's clock. */
    @Before
    public void startResponder() throws Exception {
        mServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        mServer.setSoTimeout(10000);
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[48];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(buf, buf.length);
                    mServer.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(48);
                    reply.put((byte) ((4 << 3) | 4)).put((byte) mStratum).put((byte) 4).put((byte) -20);
                    reply.putInt(mRootDelay16).putInt(1 << 8).putInt(0);
                    long now = ntp(System.currentTimeMillis() + HOUR);
                    reply.putLong(now).put(buf, 40, 8).putLong(now).putLong(now);
                    mServer.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                }
            } catch (Exception ignored) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopResponder() {
        mServer.close();
    }

    private static long ntp(long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        return seconds << 32 | fraction;
    }

    @Test
    public void updaterTakesTheTimeOfTheConfiguredServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.metadata_sei_timecode_key), true)
                .putString(ctx.getString(R.string.metadata_ntp_server_key), "127.0.0.1:" + mServer.getLocalPort())
                .commit();
        final Date[] update = new Date[1];
        SntpUpdater updater = new SntpUpdater(Settings.ntpServer(ctx));
        updater.setUpdateInterval(0);
        updater.setListener(new SntpUpdater.Listener() {
            @Override
            public void onNtpUpdate(Date ntpTime) {
                update[0] = ntpTime;
            }

            @Override
            public void onNtpError(String message) {
            }
        });
        updater.sync();
        for (int i = 0; i < 500 && update[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(updater.isActive());
        long ahead = SntpUpdater.maybeGetTime().getTime() - System.currentTimeMillis();
        assertTrue("offset " + ahead, Math.abs(ahead - HOUR) < 2000);

        // In periodic mode a second sync stops the first one's timer, which then takes no task.
        updater.setUpdateInterval(60000);
        updater.sync();
        Timer first = updater.mUpdateTimer;
        updater.sync();
        updater.cancel();
        try {
            first.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the first timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void refusesAnUnsynchronisedServerAndALimitOverrun() throws Exception {
        SntpClient client = new SntpClient();
        String host = "127.0.0.1:" + mServer.getLocalPort();
        mStratum = 0;
        try {
            client.requestTime(host, 100, 100, 750, 2000);
            fail("stratum 0 accepted");
        } catch (InvalidNtpServerResponseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("stratum"));
        }
        mStratum = 2;
        mRootDelay16 = 1 << 16; // one second
        try {
            client.requestTime(host, 100, 100, 750, 2000);
            fail("root delay accepted");
        } catch (InvalidNtpServerResponseException e) {
            assertEquals("root delay", e.property);
            assertEquals(1000f, e.actualValue, 1f);
        }
        assertEquals(0, client.getCachedSntpTime());
    }
}
