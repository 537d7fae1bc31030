/*
 * Replaces BluetoothDevice in Robolectric so tests can watch the driver's connections: every
 * socket the driver creates is queued for the test, which reads the driver's output from that
 * socket's sink. The helpers bond devices and switch the adapter on, connect the singleton driver
 * and wait on its state, run a print call on a worker while draining its bytes, and reset
 * everything. forget must run after each test, because the driver, the queue and the flags are all
 * static.
 */
package com.bluetooth.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Test stand-in for the printer, on Robolectric's Bluetooth shadows: each socket that the driver
 * opens to a device is handed to the test, which reads what the printer received from it, plays
 * the printer going away, or refuses the connection. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class StandInPrinter extends ShadowBluetoothDevice {
    public static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * Filled on the driver's threads and polled by the test. Sockets never taken stay here until
     * forget clears them.
     */
    private static final BlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<>();
    /**
     * Volatile because the driver reads these on its own threads while tests set them. refuse
     * hands out a socket that fails to connect; noSocket makes creation itself throw.
     */
    static volatile boolean refuse = false;
    static volatile boolean noSocket = false;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Checked first, so no socket is queued and nextSocket would time out.
        if (noSocket) throw new IOException("no socket");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        // A closed socket fails to connect, as one to a printer that is off does.
        if (refuse) socket.close();
        // Queued even when closed, so a test can still take the refused socket.
        sockets.add(socket);
        return socket;
    }

    /**
     * Unpairs the device, which the framework's stand-in leaves paired.
     */
    @Implementation
    @Override
    protected boolean removeBond() {
        setBondState(BluetoothDevice.BOND_NONE);
        return true;
    }

    /**
     * Bluetooth on, and these devices bonded; a name starting BTP also reports BTP_UUID.
     */
    public static BluetoothDevice bond(String mac, String name, BluetoothDevice... others) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = device(mac, name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The other devices come first and this one last. Being a set, it lists a device passed
        // twice only once. Each call replaces the whole bonded set.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Arrays.asList(others));
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    public static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Devices with other names get no service UUIDs set here.
        if (name.startsWith("BTP")) {
            shadowOf(device).setUuids(new ParcelUuid[] { new ParcelUuid(BluetoothPrinter.BTP_UUID) });
        }
        return device;
    }

    /**
     * The next socket that the driver opened to a device.
     */
    public static BluetoothSocket nextSocket() throws InterruptedException {
        // Waits up to 5 seconds, because the driver connects on a thread of its own, then fails
        // the test if nothing arrived.
        BluetoothSocket socket = sockets.poll(5, TimeUnit.SECONDS);
        assertNotNull("no socket was opened", socket);
        return socket;
    }

    /**
     * Starts the service, connects to a bonded stand-in printer and waits until it is connected.
     */
    static BluetoothSocket connectPrinter() throws Exception {
        bond(MAC, "BTP-01");
        // The application context is used, so printing tests need no Activity.
        BluetoothPrinter.INSTANCE.initService(RuntimeEnvironment.getApplication());
        BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(MAC);
        BluetoothSocket socket = nextSocket();
        waitForState(BluetoothPrinter.STATE_CONNECTED);
        return socket;
    }

    public static void waitForState(int state) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds. The assert then fails showing
        // the state actually reached.
        for (int i = 0; i < 500 && BluetoothPrinter.INSTANCE.getState() != state; i++) Thread.sleep(10);
        assertEquals(state, BluetoothPrinter.INSTANCE.getState());
    }

    /**
     * Runs the job on another thread, as an app may, reads what the printer received meanwhile,
     * and checks that the job answered true.
     */
    static byte[] printed(BluetoothSocket socket, Callable<Boolean> job) throws Exception {
        // The sink yields whatever the driver wrote to the socket's output stream.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        FutureTask<Boolean> task = new FutureTask<>(job);
        Thread worker = new Thread(task);
        worker.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Keeps draining after the worker ends until the sink is empty, so bytes written just
        // before the job returned are kept. It sleeps 1 ms whenever nothing is waiting.
        while (worker.isAlive() || in.available() > 0) {
            byte[] chunk = new byte[in.available()];
            if (chunk.length == 0) Thread.sleep(1);
            else out.write(chunk, 0, in.read(chunk));
        }
        // get rethrows a failure of the job wrapped in ExecutionException, and a false answer
        // fails the assert.
        assertEquals(Boolean.TRUE, task.get());
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // Each int is cut to its low 8 bits, so 0xF8 becomes the byte -8.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are joined in argument order.
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Forgets the service's and the stand-in's state between tests.
     */
    static void forget() {
        // Resets the singleton driver and the static fields, which outlive a test instance and
        // would otherwise leak into the next test.
        BluetoothPrinter.INSTANCE.closeService();
        BluetoothPrinter.INSTANCE.setDebugService(false);
        sockets.clear();
        refuse = false;
        noSocket = false;
    }
}
