/*
 * Checks the image side of the driver against the exact bytes a connected printer receives: raster
 * rows from printImage, text drawn into rows by printUnicodeText, the logo upload and print
 * commands, and logo files read from disk and packed. Each test connects through StandInPrinter,
 * runs the call on a worker thread via printed, and compares what was captured. The driver is a
 * shared singleton, so tearDown resets it and the socket queue after every test.
 */
package com.bluetooth.printer;

import static com.bluetooth.printer.StandInPrinter.bytes;
import static com.bluetooth.printer.StandInPrinter.concat;
import static com.bluetooth.printer.StandInPrinter.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Print any script as an image, print raster bytes, logo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Without this the connection and the queued sockets of one test would carry over into the
        // next.
        StandInPrinter.forget();
    }

    /** The leftmost dark dot of the rows that printImage sent, or -1 when every row is blank. */
    private static int leftmostDot(byte[] sent) {
        int leftmost = -1;
        // A row whose third byte is 0x30 has a 4-byte header and 48 data bytes, 52 in all. Any
        // other row is the 4-byte blank form, so the step follows each row's own header.
        for (int i = 0; i < sent.length; i += sent[i + 2] == 0x30 ? 52 : 4) {
            assertEquals(0x1B, sent[i]);
            // Dots are packed most significant bit first, so dot 9 is bit 0x40 of the row's second
            // data byte. The 384 dots are 48 bytes times 8.
            for (int dot = 0; sent[i + 2] == 0x30 && dot < 384; dot++) {
                if ((sent[i + 4 + dot / 8] & (0x80 >> (dot % 8))) != 0 && (leftmost < 0 || dot < leftmost)) leftmost = dot;
            }
        }
        return leftmost;
    }

    @Test
    public void printImageSendsRowsBlankRowsShortAndPadsTheLast() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // 100 bytes split into rows of 48. Bytes 0-47 form a full row starting 0x81. Bytes 48-95
        // are all zero and go out as the short 4-byte blank row. Bytes 96-99 start the last row,
        // which is padded with zeros to 48.
        byte[] image = new byte[100];
        image[0] = (byte) 0x81;
        image[96] = 0x7F;
        byte[] full = new byte[48];
        full[0] = (byte) 0x81;
        byte[] last = new byte[48];
        last[0] = 0x7F;
        assertArrayEquals(concat(bytes(0x1B, 0x31, 0x30, 0), full, bytes(0x1B, 0x31, 0, 0), bytes(0x1B, 0x31, 0x30, 0),
                last), printed(socket, () -> printer.printImage(image)));
    }

    @Test
    public void printUnicodeTextSendsTheRenderedRows() throws Exception {
        // Both refusals come before any socket exists: the empty string is caught first, then the
        // missing connection, and each leaves its own status text.
        assertFalse(printer.printUnicodeText(""));
        assertEquals("No text to print", printer.getPrinterStatusMessage());
        assertFalse(printer.printUnicodeText("ಕನ್ನಡ"));
        assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());

        BluetoothSocket socket = StandInPrinter.connectPrinter();
        int normal = leftmostDot(printed(socket, () -> printer.printUnicodeText("ಕನ್ನಡ नमस्ते")));
        TextPaint paint = new TextPaint();
        paint.setTextSize(24);
        // The same text again, centred and with a text size of 24 set on the paint.
        int centred = leftmostDot(printed(socket,
                () -> printer.printUnicodeText("ಕನ್ನಡ नमस्ते", Layout.Alignment.ALIGN_CENTER, paint)));
        // With default alignment the first dark dot lies near the left edge. Centring moves it
        // more than 50 dots to the right.
        assertTrue(normal >= 0 && normal < 20);
        assertTrue(centred > normal + 50);
    }

    @Test
    public void setLogoSendsHeaderChecksumImageAndFeed() throws Exception {
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // 16 x 16 dots at one bit per dot is 32 bytes, all of them dark here.
        byte[] image = new byte[32];
        Arrays.fill(image, (byte) 0xFF);
        // 0x10 + 0x08 + 32 * 0xFF = 0x1FF8
        assertArrayEquals(concat(bytes(0x1B, 0x2A, 0x10, 0x08, 0xF8, 0x1F), image, bytes(0x0A, 0x1B, 0x2F)),
                printed(socket, () -> printer.setLogo(16, 16, image)));
        // A width of 12 or 256, or a height of 0, is answered with false.
        assertFalse(printer.setLogo(12, 16, image));
        assertFalse(printer.setLogo(256, 16, image));
        assertFalse(printer.setLogo(16, 0, image));
        // printLogo on its own sends only the print-logo command with a trailing 0.
        assertArrayEquals(bytes(0x1B, 0x2F, 0), printed(socket, printer::printLogo));
    }

    @Test
    public void logoFilesAreBinarizedAndPacked() throws Exception {
        // 16 x 8: columns 0-7 black, 8-11 grey 100, 12-15 white
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) bitmap.setPixel(x, y, x < 8 ? Color.BLACK : x < 12 ? Color.rgb(100, 100, 100) : Color.WHITE);
        }
        // The bitmap is written as a PNG file, so setLogo reads it from a path as an app would.
        File file = folder.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = file.getPath();
        BluetoothSocket socket = StandInPrinter.connectPrinter();
        // Row by row, each 16-dot row packs into two bytes. The black columns give 0xFF. The
        // second byte is 0xF0 because grey 100 counts as dark here and only columns 12-15 are
        // white. Eight rows make 16 bytes.
        byte[] rows = new byte[16];
        for (int i = 0; i < 16; i += 2) rows[i] = (byte) 0xFF;
        for (int i = 1; i < 16; i += 2) rows[i] = (byte) 0xF0;
        // The first 6 bytes are the logo header with its checksum, so bytes 6 to 21 are the image.
        assertArrayEquals(rows, Arrays.copyOfRange(printed(socket, () -> printer.setLogo(path, false, false)), 6, 22));
        // With the first flag true every dot is reversed: 0xFF becomes 0x00 and 0xF0 becomes 0x0F.
        for (int i = 0; i < 16; i++) rows[i] = (byte) ~rows[i];
        assertArrayEquals(rows, Arrays.copyOfRange(printed(socket, () -> printer.setLogo(path, true, false)), 6, 22));

        // unicodeSetLogo packs by column instead, one byte holding a column's 8 dots. With 50 as
        // the last argument, grey 100 falls on the white side, so only columns 0-7 are 0xFF.
        byte[] columns = new byte[16];
        Arrays.fill(columns, 0, 8, (byte) 0xFF);
        assertArrayEquals(columns, Arrays.copyOfRange(printed(socket, () -> printer.unicodeSetLogo(path, false, false, 50)), 6, 22));
        // With dithering on, the pure black and white columns stay exact; only the grey columns
        // are mixed.
        byte[] dithered = Arrays.copyOfRange(printed(socket, () -> printer.unicodeSetLogo(path, false, true)), 6, 22);
        for (int x = 0; x < 16; x++) {
            if (x < 8) assertEquals((byte) 0xFF, dithered[x]);
            else if (x >= 12) assertEquals(0, dithered[x]);
        }
        // Grey columns 8-11 hold 32 dots. The bounds accept 13 to 25 dark ones, around the 20 that
        // about 60% would give.
        int greyDots = 0;
        for (int x = 8; x < 12; x++) greyDots += Integer.bitCount(dithered[x] & 0xFF);
        assertTrue("grey 100 dithers to about 60% black, not all", greyDots > 12 && greyDots < 26);
    }
}
