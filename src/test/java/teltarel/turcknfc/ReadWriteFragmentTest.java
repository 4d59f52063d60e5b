/*
 * Drives MainActivity and its ReadWriteFragment under Robolectric, holding NfcVTagStub tags to the
 * phone by delivering the intent that foreground dispatch would send. A read fills the grid, and
 * cells are edited through their dialog in the HEX, DEC and ASCII modes. The tests check writing
 * back, refusals and the info dialog, then call the fragment's range, block and layout helpers
 * directly. AsyncTasks run inline and the main looper is idled after each step, so every exchange
 * and dialog has finished before the asserts.
 */
package teltarel.turcknfc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteFragmentTest {

    private static final byte[] UID = {(byte) 0xA1, (byte) 0xB2, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

    // 28 blocks of 4 bytes; byte i holds 0x40 + i, so bytes 5 to 10 are "E" to "J".
    private final NfcVTagStub stub = new NfcVTagStub(UID, 28, 4);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReadWriteFragment fragment;

    @Before
    public void setUp() {
        // Byte i holds 0x40 + i, so each expected value follows from its index. For example, byte
        // 5 is 0x45, "69" in DEC and "E" in ASCII.
        for (int i = 0; i < stub.memory.length; i++) stub.memory[i] = (byte) (0x40 + i);
        // Any AsyncTask now runs on the calling thread, so a tag exchange ends inside hold.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must come before the activity is built, so a present, enabled NfcAdapter exists when
        // onResume enables dispatch.
        NfcVTagStub.setUpPhone();
        // setup() runs create, start and resume, so the fragment is attached and dispatch is on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (ReadWriteFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void hold(NfcVTagStub tag) {
        // newIntent reaches onNewIntent just as foreground dispatch would. Idling then runs the
        // posted dialog and toast work.
        controller.newIntent(tag.heldToPhone());
        shadowOf(getMainLooper()).idle();
    }

    private void read(String startByte, String bytes) {
        fragment.startByteEditText.setText(startByte);
        fragment.bytesEditText.setText(bytes);
        // The click puts the activity in read mode, and the tag held next is the one read.
        fragment.readButton.performClick();
        hold(stub);
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The grid's cells, drawn in order as the grid draws them. */
    private ArrayList<TextView> cells() {
        ListAdapter adapter = fragment.grid.getAdapter();
        ArrayList<TextView> cells = new ArrayList<>();
        // A null convertView makes the adapter build a fresh cell each time.
        for (int i = 0; i < adapter.getCount(); i++) cells.add((TextView) adapter.getView(i, null, fragment.grid));
        return cells;
    }

    /** Grid position of a byte in the 4-byte layout, where each row begins with its label. */
    private static int position(int b) {
        // Each row of four bytes takes five cells, the label first. For example, byte 5 gives 5 +
        // 1 + 1 = 7: row 1 spans cells 5 to 9, with its label at 5 and byte 4 at 6.
        return b + b / 4 + 1;
    }

    private int unmaskedPosition(ArrayList<TextView> cells, int from, int to) {
        for (int b = from; b <= to; b++) {
            // Demo mode shows some cells as "Demo", and those open no dialog, so edits pick the
            // first unmasked byte in the range.
            if (!cells.get(position(b)).getText().toString().equals("Demo")) return position(b);
        }
        throw new AssertionError("every byte masked");
    }

    private void edit(TextView cell, String value) {
        cell.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = null;
        for (int id : new int[]{R.id.hexInput, R.id.decInput, R.id.asciiInput}) {
            // Only the input for the current mode is shown. The assertNull fails if a second one
            // is visible.
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE) {
                assertNull(input);
                input = dialog.findViewById(id);
            }
        }
        // The dialog opens holding the cell's current text.
        assertEquals(cell.getText().toString(), input.getText().toString());
        input.setText(value);
        // The positive button confirms, and idling lets the grid update.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsTheScreen() {
        assertEquals("Start byte", fragment.startByteEditText.getHint().toString());
        assertEquals("Bytes", fragment.bytesEditText.getHint().toString());
        assertEquals("HEX", fragment.modeButton.getText().toString());
        assertEquals("Read", ((TextView) fragment.readButton).getText().toString());
        assertEquals("Write", ((TextView) fragment.writeButton).getText().toString());
        assertEquals("Info", ((TextView) fragment.infoButton).getText().toString());
        assertEquals(View.GONE, fragment.grid.getVisibility());
        assertTrue(fragment.isNfcEnabled());
        // With no adapter the fragment reports NFC as off.
        activity.adapter = null;
        assertFalse(fragment.isNfcEnabled());
    }

    @Test
    public void readShowsTheRangeInHex() {
        read("5", "6");
        assertEquals("Read successful", ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment.mp);
        assertEquals(View.VISIBLE, fragment.grid.getVisibility());
        ListAdapter adapter = fragment.grid.getAdapter();
        // The grid spans the whole memory whatever the range: 28 rows of 5 cells, with labels at
        // 0, 5 and so on.
        assertEquals(28 * 5, adapter.getCount());
        assertEquals("0 - 3", adapter.getItem(0));
        assertEquals("4 - 7", adapter.getItem(5));
        for (int b = 0; b < 112; b++) {
            // Bytes 5 to 10 are shown in upper-case hex, and cells outside the read range stay
            // empty.
            String expected = b >= 5 && b <= 10 ? String.format("%02X", 0x40 + b) : "";
            assertEquals("byte " + b, expected, adapter.getItem(position(b)));
        }
    }

    @Test
    public void readRefusedWithNfcOffAndEndedByCancel() {
        shadowOf(activity.adapter).setEnabled(false);
        // With NFC off, the click only shows the message and does not arm reading, so the held tag
        // leaves the grid hidden.
        fragment.readButton.performClick();
        assertEquals("NFC is not present or not enabled", message());
        hold(stub);
        assertEquals(View.GONE, fragment.grid.getVisibility());

        shadowOf(activity.adapter).setEnabled(true);
        fragment.readButton.performClick();
        assertEquals("Waiting for tag…", message());
        // The waiting dialog's positive button cancels, so the tag held afterwards is not read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        hold(stub);
        assertEquals(View.GONE, fragment.grid.getVisibility());
    }

    @Test
    public void modeRedrawsTheGridInDecAndAscii() {
        read("5", "6");
        fragment.modeButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("DEC", fragment.modeButton.getText().toString());
        // 0x45 is 69 in decimal, and row labels do not change with the mode.
        assertEquals("69", fragment.grid.getAdapter().getItem(position(5)));
        assertEquals("4 - 7", fragment.grid.getAdapter().getItem(5));

        fragment.modeButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("E", fragment.grid.getAdapter().getItem(position(5)));
        assertEquals("J", fragment.grid.getAdapter().getItem(position(10)));
        // Byte 11 lies outside the read range, so it stays empty in ASCII too.
        assertEquals("", fragment.grid.getAdapter().getItem(position(11)));
    }

    @Test
    public void editPutsTheValueInTheGridAndItsHexInTheList() {
        read("5", "6");
        ArrayList<TextView> cells = cells();
        int p = unmaskedPosition(cells, 5, 10);
        edit(cells.get(p), "7F");
        assertEquals("7F", fragment.grid.getAdapter().getItem(p));
        // dataListHex keeps the hex value at the same index as the grid cell.
        assertEquals("7F", fragment.dataListHex.get(p));

        // DEC: values above 255 become 255, kept as hex.
        fragment.modeButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        edit(cells().get(p), "300");
        // 300 exceeds a byte, so it is clamped to 255 and stored as FF.
        assertEquals("255", fragment.grid.getAdapter().getItem(p));
        assertEquals("FF", fragment.dataListHex.get(p));

        // ASCII: the character's code, as hex.
        fragment.modeButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        edit(cells().get(p), "a");
        // The code of "a" is 0x61.
        assertEquals("61", fragment.dataListHex.get(p));
    }

    @Test
    public void demoMasksOneCellARowAndItOpensNothing() {
        // An empty count reads from the start byte to the end of the memory, here all 112 bytes.
        read("0", "");
        ArrayList<TextView> cells = cells();
        int masks = 0;
        for (int row = 0; row < 28; row++) {
            int inRow = 0;
            for (int c = 1; c <= 4; c++) {
                TextView cell = cells.get(row * 5 + c);
                if (cell.getText().toString().equals("Demo")) {
                    inRow++;
                    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                    cell.performClick();
                    // A masked cell opens no dialog, yet dataListHex still holds its real byte,
                    // row * 4 + c - 1.
                    assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
                    assertEquals(String.format("%02X", 0x40 + row * 4 + c - 1), fragment.dataListHex.get(row * 5 + c));
                }
            }
            assertTrue(inRow <= 1);
            masks += inRow;
        }
        // At least 20 of the 28 rows must carry one mask.
        assertTrue(masks >= 20);
    }

    @Test
    public void writeChangesJustTheEditedByte() {
        read("5", "6");
        ArrayList<TextView> cells = cells();
        int p = unmaskedPosition(cells, 5, 10);
        edit(cells.get(p), "7F");
        byte[] expected = stub.memory.clone();
        // p - p / 5 - 1 inverts position. For example, cell 7 gives 7 - 1 - 1 = byte 5, and cell
        // 11 gives 11 - 2 - 1 = byte 8.
        expected[p - p / 5 - 1] = 0x7F;

        fragment.writeButton.performClick();
        assertEquals("Waiting for tag…", message());
        hold(stub);
        assertEquals("Write successful", ShadowToast.getTextOfLatestToast());
        // Only the edited byte changed on the tag. The rest of bytes 5 to 10 were written back
        // with their read values.
        assertArrayEquals(expected, stub.memory);

        // Block 2 holds bytes 8 to 11, inside the read range, so the tag refuses that block and
        // the write fails.
        stub.lockedBlock = 2;
        fragment.writeButton.performClick();
        hold(stub);
        assertEquals("Write error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeRefusedBeforeReadOnAnotherTagAndOutsideTheRange() {
        fragment.writeButton.performClick();
        // Writing needs the geometry and values of an earlier read.
        assertEquals("Please read a tag first", message());

        read("5", "6");
        edit(cells().get(unmaskedPosition(cells(), 5, 10)), "7F");
        byte[] before = stub.memory.clone();

        NfcVTagStub other = new NfcVTagStub(UID, 8, 4);
        fragment.writeButton.performClick();
        // Same UID but 8 blocks, so the tag is refused and its 32 bytes stay zero.
        hold(other);
        assertEquals("Invalid tag", message());
        assertArrayEquals(new byte[32], other.memory);

        NfcVTagStub noMemorySize = new NfcVTagStub(UID, 28, 4);
        // 0x03 drops the memory size field from the system information, so the tag's geometry is
        // unknown and it is refused.
        noMemorySize.infoFlags = 0x03;
        fragment.writeButton.performClick();
        hold(noMemorySize);
        assertEquals("Invalid tag", message());

        // Bytes 4 to 9, and 5 to the end of the memory (a count of 0), leave the read range.
        for (String[] range : new String[][]{{"4", "6"}, {"5", "0"}}) {
            fragment.startByteEditText.setText(range[0]);
            fragment.bytesEditText.setText(range[1]);
            fragment.writeButton.performClick();
            hold(stub);
            // Both ranges reach bytes that were never read, so nothing is written.
            assertEquals("Invalid start byte / bytes", message());
            assertArrayEquals(before, stub.memory);
        }

        // Cancel on the waiting dialog ends write mode.
        fragment.bytesEditText.setText("6");
        fragment.writeButton.performClick();
        // The positive button is the cancel, so the held tag is not written.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        hold(stub);
        assertArrayEquals(before, stub.memory);
    }

    @Test
    public void infoShowsIdAndGeometry() {
        fragment.infoButton.performClick();
        assertEquals("Please read a tag first", message());

        read("0", "4");
        fragment.infoButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The UID is shown as upper-case hex pairs joined by colons.
        assertEquals("A1:B2:03:04:05:06:07:08", ((TextView) dialog.findViewById(R.id.id_value)).getText().toString());
        assertEquals("28", ((TextView) dialog.findViewById(R.id.blocks_count_value)).getText().toString());
        assertEquals("4 B", ((TextView) dialog.findViewById(R.id.block_size_value)).getText().toString());
        // The tag reports 27 and 3, the count minus one as ISO 15693 encodes them. Adding 1 to
        // each gives 28 blocks of 4 B, and 28 * 4 gives 112 B.
        assertEquals("112 B", ((TextView) dialog.findViewById(R.id.memory_size_value)).getText().toString());
    }

    @Test
    public void enterDropsFocusAndHidesTheKeyboardThatTheEditDialogShows() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        read("0", "8");
        ArrayList<TextView> cells = cells();
        // Opening a cell's edit dialog brings up the soft keyboard.
        cells.get(unmaskedPosition(cells, 0, 7)).performClick();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(getMainLooper()).idle();

        for (EditText field : new EditText[]{fragment.startByteEditText, fragment.bytesEditText}) {
            field.requestFocus();
            assertTrue(field.hasFocus());
            // Enter in either field must clear its focus and close the keyboard.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertFalse(field.hasFocus());
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }

    @Test
    public void setReadWriteOptionsClampsTheCountToTheMemory() {
        // Gives the fragment the 112-byte geometry without a read.
        fragment.setTagBlockSizeAndCount(stub.tag());
        String[][] cases = {
                // start, count typed, count kept, count field after
                {"100", "20", "12", "12"},
                {"120", "5", "0", ""},
                {"10", "", "102", ""},
                {"", "8", "8", "8"},
        };
        // The count is cut to what remains after the start. Start 100 with 20 keeps 112 - 100 = 12
        // and rewrites the field. Start 120 lies beyond the memory, giving 0 and an empty field.
        // Start 10 with an empty count keeps 102, the rest of the memory. An empty start counts
        // from byte 0.
        for (String[] c : cases) {
            fragment.startByteEditText.setText(c[0]);
            fragment.bytesEditText.setText(c[1]);
            fragment.setReadWriteOptions();
            assertEquals(Arrays.toString(c), Integer.parseInt(c[2]), fragment.bytes);
            assertEquals(Arrays.toString(c), c[3], fragment.bytesEditText.getText().toString());
        }
    }

    @Test
    public void blockEdgesAndHexLayout() {
        fragment.setTagBlockSizeAndCount(stub.tag());
        // Byte 5 lies in block 1 (5 / 4).
        assertEquals(1, fragment.getStartBlock(5));
        // Bytes 0 to 7 end in block 1, and a ninth byte reaches block 2.
        assertEquals(1, fragment.getEndBlock(0, 8));
        assertEquals(2, fragment.getEndBlock(0, 9));
        assertEquals(2, fragment.getEndBlock(5, 6));
        // A count of 0 runs to the end of the memory and gives 28, the block count.
        assertEquals(28, fragment.getEndBlock(5, 0));

        // The two offsets count hex characters. Characters 2 to 5 come from the new string, giving
        // "AA2233DD".
        assertEquals("AA2233DD", fragment.replaceHexStringByByte("AABBCCDD", "11223344", 2, 6));
        // With no end, the copy runs to the new string's end: characters 4 to 7 here, and 0 to 1
        // for "11".
        assertEquals("AABB3344", fragment.replaceHexStringByByte("AABBCCDD", "    3344", 4, null));
        assertEquals("11BBCCDD", fragment.replaceHexStringByByte("AABBCCDD", "11", 0, null));

        ArrayList<String> flat = new ArrayList<>(Arrays.asList("0 - 3", "AA", "", "CC", "DD", "4 - 7", "", "", "", "01"));
        // Each row's four cells join into one string beside its label, and an empty cell becomes
        // two spaces, as in "AA  CCDD".
        assertEquals(Arrays.asList("0 - 3", "AA  CCDD", "4 - 7", "      01"), fragment.getTwoColumnDataList(flat, 4));
    }
}
