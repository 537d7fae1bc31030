/*
 * Robolectric tests of BluetoothPrinter's commands. Each test connects through
 * StandInPrinter.connectPrinter, runs a command inside printed, and compares the bytes that
 * printed returns with the expected ones. They cover text in the platform charset and in CP1252,
 * layout settings, the auto switch-off command, driver facts and Handler status messages, refusals
 * with no printer or no text, and forgetting or unpairing the printer.
 */
package com.bluetooth.printer;

import static com.bluetooth.printer.StandInPrinter.MAC;
import static com.bluetooth.printer.StandInPrinter.bytes;
import static com.bluetooth.printer.StandInPrinter.concat;
import static com.bluetooth.printer.StandInPrinter.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text, CP1252 text, layout, auto switch-off, facts and status, forgetting and unpairing the printer. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * One shared instance, so state carries from test to test unless tearDown's forget clears it.
     */
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;

    @After
    public void tearDown() {
        StandInPrinter.forget();
    }

    private static byte[] withLineFeed(byte[] text) {
        return concat(text, bytes(0x0A));
    }

    /**
     * 25 parts of 10 characters each for i from 0 to 9 and 11 for 10 to 24, 265 in all: over 200
     * and not a multiple of 100, with é and € so the charsets differ.
     */
    private static String longText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 25; i++) text.append("line ").append(i).append(" é€").append(i % 10);
        return text.toString();
    }

    @Test
    public void printTextSendsChunksInThePlatformCharset() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        String text = longText();
        assertTrue(text.length() > 200 && text.length() % 100 != 0);
        // String.getBytes() uses the platform default charset, so the bytes must match the JVM's
        // own encoding.
        assertArrayEquals(text.getBytes(), printed(socket, () -> printer.printText(text)));
        assertArrayEquals(withLineFeed(text.getBytes()), printed(socket, () -> printer.printTextLine(text)));
        assertEquals("Print Text - OK", printer.getPrinterStatusMessage());
    }

    @Test
    public void printAsciiTextSendsCp1252() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // In CP1252, é is 0xE9 and € is 0x80, one byte each.
        assertArrayEquals(bytes('c', 'a', 'f', 0xE9, ' ', 0x80, '5'), printed(socket, () -> printer.printAsciiText("café €5")));
        String text = longText();
        assertArrayEquals(withLineFeed(text.getBytes("CP1252")), printed(socket, () -> printer.printAsciiTextLine(text)));
    }

    @Test
    public void layoutCommandsSendTheirBytes() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        assertArrayEquals(bytes(0x1B, 0x10, 0), printed(socket, () -> printer.setAlignment(BtpCommands.LEFT_ALIGN)));
        assertArrayEquals(bytes(0x1B, 0x10, 1), printed(socket, () -> printer.setAlignment(BtpCommands.CENTER_ALIGN)));
        assertArrayEquals(bytes(0x1B, 0x21, 0), printed(socket, () -> printer.setPrintFontSize(BtpCommands.FONT_SIZE_NORMAL)));
        assertArrayEquals(bytes(0x1B, 0x21, 0x0F),
                printed(socket, () -> printer.setPrintFontSize(BtpCommands.FONT_SIZE_DOUBLE_HEIGHT)));
        assertArrayEquals(bytes(0x1B, 0x21, 0xF0),
                printed(socket, () -> printer.setPrintFontSize(BtpCommands.FONT_SIZE_DOUBLE_WIDTH)));
        assertArrayEquals(bytes(0x1B, 0x21, 0xFF), printed(socket, () -> printer.setPrintFontSize(BtpCommands.FONT_SIZE_DOUBLE_W_H)));
        assertArrayEquals(bytes(0x1B, 0x74, 0), printed(socket, () -> printer.setPrintFontStyle(BtpCommands.FONT_STYLE_REGULAR)));
        assertArrayEquals(bytes(0x1B, 0x74, 1), printed(socket, () -> printer.setPrintFontStyle(BtpCommands.FONT_STYLE_BOLD)));
        assertArrayEquals(bytes(0x1B, 0x74, 0x0A), printed(socket, () -> printer.setPrintFontStyle(BtpCommands.FONT_KANNADA)));
        assertArrayEquals(bytes(0x0A), printed(socket, printer::printLineFeed));

        // A constant from another group returns false and sets an Unknown status.
        assertFalse(printer.setAlignment(BtpCommands.FONT_STYLE_BOLD));
        assertEquals("Unknown alignment command", printer.getPrinterStatusMessage());
        assertFalse(printer.setPrintFontSize(BtpCommands.LEFT_ALIGN));
        assertEquals("Unknown font size command", printer.getPrinterStatusMessage());
        assertFalse(printer.setPrintFontStyle(BtpCommands.FONT_SIZE_NORMAL));
        assertEquals("Unknown font style command", printer.getPrinterStatusMessage());
    }

    @Test
    public void autoSwitchOffSendsTheTimeBigEndian() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // 300 = 0x012C goes high byte first as 0, 0, 0x01, 0x2C; the last byte is 0x1B for true
        // and 0 for false.
        assertArrayEquals(bytes(0x1B, 0x40, 0, 0, 0x01, 0x2C, 0x1B), printed(socket, () -> printer.setAutoSwitchOffTime(300, true)));
        // Distinct bytes in 0x01020304 show the order directly.
        assertArrayEquals(bytes(0x1B, 0x40, 0x01, 0x02, 0x03, 0x04, 0),
                printed(socket, () -> printer.setAutoSwitchOffTime(0x01020304, false)));
        assertArrayEquals(bytes(0x1B, 0x41), printed(socket, printer::disableAutoSwitchOff));
    }

    @Test
    public void driverFactsAndStatusReachTheHandler() throws Exception {
        // aboutDriver answers, and the status reads 0, before any printer is connected.
        assertEquals("V 0.9 - Acme Printing Co.", printer.aboutDriver());
        assertEquals(0, printer.getPrinterStatus());
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        List<String> statuses = new ArrayList<>();
        printer.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BluetoothPrinter.MESSAGE_STATUS) statuses.add(msg.getData().getString(BluetoothPrinter.STATUS_TEXT));
            }
        });
        // Once connected, aboutDriver also prints its text plus a line feed; the equals turns it
        // into the boolean that printed expects.
        assertArrayEquals(withLineFeed("V 0.9 - Acme Printing Co.".getBytes()),
                printed(socket, () -> printer.aboutDriver().equals("V 0.9 - Acme Printing Co.")));
        assertEquals("V 0.9", printer.getDriverVersion());
        assertEquals("---", printer.getPrinterFirmwareVersion());
        // The status becomes 1 once connected.
        assertEquals(1, printer.getPrinterStatus());
        assertEquals(BluetoothPrinter.STATE_CONNECTED, printer.getState());
        // The Handler is on the main looper, so its messages arrive only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the aboutDriver print is seen, since the Handler was set after connecting.
        assertEquals(List.of("Print Text - OK"), statuses);
    }

    @Test
    public void commandsRefuseWithoutAPrinterOrText() throws Exception {
        // Before connectPrinter nothing is connected, so each command, setLogo and printLogo
        // included, fails with the same status.
        List<Callable<Boolean>> commands = List.of(() -> printer.printText("a"), () -> printer.printTextLine("a"),
                () -> printer.printAsciiText("a"), () -> printer.printAsciiTextLine("a"), printer::printLineFeed,
                printer::printLogo, () -> printer.setAlignment(BtpCommands.LEFT_ALIGN),
                () -> printer.setPrintFontSize(BtpCommands.FONT_SIZE_NORMAL),
                () -> printer.setPrintFontStyle(BtpCommands.FONT_STYLE_BOLD), () -> printer.setAutoSwitchOffTime(1, true),
                printer::disableAutoSwitchOff, () -> printer.setLogo(8, 8, new byte[8]));
        for (Callable<Boolean> command : commands) {
            assertFalse(command.call());
            assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
        }
        StandInPrinter.connectPrinter();
        // Once connected, null and empty text are both refused, printUnicodeText included.
        for (String text : new String[] { null, "" }) {
            for (Callable<Boolean> command : List.<Callable<Boolean>>of(() -> printer.printText(text),
                    () -> printer.printTextLine(text), () -> printer.printAsciiText(text),
                    () -> printer.printAsciiTextLine(text), () -> printer.printUnicodeText(text))) {
                    assertFalse(command.call());
                assertEquals("No text to print", printer.getPrinterStatusMessage());
            }
        }
    }

    @Test
    public void clearPreferredPrinterForgetsTheSavedPrinter() throws Exception {
        StandInPrinter.connectPrinter();
        printer.clearPreferredPrinter();
        printer.closeService();
        // The default x shows that the key now holds an empty string rather than being absent.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("mBtpDevice", "x"));
        printer.initService(RuntimeEnvironment.getApplication());
        // With no saved address, a fresh initService only listens.
        assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
    }

    @Test
    public void unPairRemovesPrintersOnlyAndForgetsTheSavedOne() throws Exception {
        BluetoothDevice headset = StandInPrinter.device("00:11:22:33:44:01", "Headset");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        // Both devices are bonded; only the one with a printer name is unpaired below.
        StandInPrinter.bond(MAC, "BTP-01", headset);
        StandInPrinter.connectPrinter();
        assertTrue(printer.unPairBluetoothPrinters());
        assertEquals(BluetoothDevice.BOND_NONE, StandInPrinter.device(MAC, "BTP-01").getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        // Unpairing also disconnects and clears the saved address.
        assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("mBtpDevice", "x"));

        StandInPrinter.bond("00:11:22:33:44:01", "Headset");
        // With only the headset bonded there is no printer to unpair, so the call returns false.
        assertFalse(printer.unPairBluetoothPrinters());
    }
}
