/*
 * Reads a byte range from an NfcV tag into a grid of cells, lets the user edit the cells in hex,
 * decimal or ASCII, and writes the edited range back to the tag. The buttons only switch the host
 * activity into read or write mode. startTagRead and startTagWrite take the discovered tag, parse
 * block size and count from its system info, take the start byte and count from the text fields,
 * and run the tag I/O in an AsyncTask behind a progress dialog. dataListHex is the shared model:
 * one label entry per block, then blockSize cells. The decimal and ASCII lists copy that layout,
 * so an edit at a grid position maps to the same index in dataListHex. A write needs a prior read
 * of a tag with the same geometry, must stay inside that read's byte range, and merges the edited
 * characters into each block's current content before rewriting it.
 */
package teltarel.turcknfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.nfc.FormatException;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements View.OnClickListener with an empty onClick; each button gets its own listener in
 * onActivityCreated instead.
 */
public class ReadWriteFragment extends Fragment implements View.OnClickListener {

    /**
     * Start byte and byte count inputs, parsed by setReadWriteOptions; pressing Enter in either
     * one drops focus and hides the keyboard.
     */
    public EditText startByteEditText;
    public EditText bytesEditText;
    public Button modeButton;
    public View readButton;
    public View writeButton;
    public View infoButton;

    /**
     * Host activity, cast in onActivityCreated; supplies the NFC adapter, keyboard control, the
     * demo flag and the read and write mode switches.
     */
    private MainActivity mainActivity;

    /**
     * Grid found on the activity and shared by drawHexDecGrid and selectMode; drawTextGrid looks
     * the grid up again itself.
     */
    GridView grid;
    public ProgressDialog progressDialog;
    Tag tag;
    /**
     * NfcV handle for the current tag, set by setTag and used by readTag and writeTag to connect,
     * read, write and close.
     */
    NfcV nfcVTag;
    /**
     * Tag UID as colon-separated hex pairs, set in setTagBlockSizeAndCount; it is null until then
     * and after unsetTag, and the info button refuses to open while it is null.
     */
    private String tagID;

    /**
     * Grid model in hex: for each block a label such as "0 - 3", then blockSize cells. Each cell
     * is a two-character hex byte, or empty for a byte outside the chosen range. dataListDec and
     * dataListTxt are rebuilt from it with the same length, so their indices line up.
     */
    ArrayList<String> dataListHex = new ArrayList<>();
    ArrayList<String> dataListDec = new ArrayList<>();
    ArrayList<String> dataListTxt = new ArrayList<>();
    MediaPlayer mp = null;

    /**
     * The index into this array is the mode value: 0 hex, 1 decimal, 2 ASCII, as used by
     * selectMode, filterInput, inputToHex and the edit dialog.
     */
    CharSequence modeOptions[] = new CharSequence[]{"HEX", "DEC", "ASCII"};
    public int mode = 0;

    /**
     * Both are null until system info is parsed and again after unsetTag; the write button checks
     * them. blockCount is used as the highest block index, since loops run to <= blockCount, and
     * blockSize is the parsed value plus one.
     */
    private Integer blockCount;
    private Integer blockSize;

    /**
     * Most recently shown message dialog, kept so closeMsgDialog can dismiss the waiting-for-tag
     * prompt when tag I/O starts.
     */
    public AlertDialog msgDialog = null;

    /**
     * Demo masking state carried across getView calls. currentRow is the row drawn last and masked
     * records whether a cell in that row was already masked, so later cells of the same row are
     * not masked again while the row is unchanged.
     */
    private int currentRow = 0;
    private Integer divider;
    private boolean writeResult;
    private boolean masked = false;
    /**
     * Random offset chosen by readTag in demo mode and 0 otherwise; drawHexDecGrid adds the row
     * number to it so the masked column varies from row to row.
     */
    private int finalMaskIndex;

    static String TAG = "NfcV";
    /**
     * Copied from the host in onActivityCreated.
     */
    boolean DEMO_VERSION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.read_write_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the options menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity; all views below are looked up on the
        // activity, not on this fragment's own view.
        mainActivity = (MainActivity) getActivity();
        DEMO_VERSION = mainActivity.DEMO_VERSION;
        grid = mainActivity.findViewById(R.id.grid);

        startByteEditText = getActivity().findViewById(R.id.start_byte_edit_text);
        // Returning true marks Enter key-down as handled, so it only drops focus and hides the
        // keyboard; every other key returns false and is not consumed.
        startByteEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    clearOptionsFocus();
                    return true;
                }
                return false;
            }
        });

        bytesEditText = getActivity().findViewById(R.id.bytes_edit_text);
        bytesEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    clearOptionsFocus();
                    return true;
                }
                return false;
            }
        });

        modeButton = getActivity().findViewById(R.id.mode_button);
        readButton = getActivity().findViewById(R.id.read_tag_btn);
        writeButton = getActivity().findViewById(R.id.write_tag_btn);
        infoButton = getActivity().findViewById(R.id.info_tag_btn);

        // Picking an item updates the button label and mode, then selectMode redraws the grid from
        // dataListHex in the new form, or clears the tag state if nothing has been read.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionsFocus();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.choose_mode);
                builder.setItems(modeOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        modeButton.setText(modeOptions[which]);
                        mode = which;
                        selectMode();
                    }
                });
                builder.show();
            }
        });

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionsFocus();
                if (!isNfcEnabled()) {
                    showMsgDialog(mainActivity.getString(R.string.nfc_not_present_or_enabled), getString(R.string.ok));
                } else {
                    // Write mode is cleared before read mode is set, so only read mode is left on;
                    // the Cancel button of the waiting dialog clears both.
                    mainActivity.setWriteMode(false);
                    mainActivity.setReadMode(true);
                    showMsgDialog(mainActivity.getString(R.string.waiting_for_tag), mainActivity.getString(R.string.cancel));
                }
            }
        });

        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionsFocus();
                if (!isNfcEnabled()) {
                    showMsgDialog(mainActivity.getString(R.string.nfc_not_present_or_enabled), getString(R.string.ok));
                } else {
                    // blockSize and blockCount are set only by a successful system info parse, so
                    // a write requires a prior read.
                    if (blockSize == null || blockCount == null) {
                        showMsgDialog(mainActivity.getString(R.string.please_read_tag_first), mainActivity.getString(R.string.ok));
                    } else {
                        mainActivity.setWriteMode(true);
                        mainActivity.setReadMode(false);
                        showMsgDialog(mainActivity.getString(R.string.waiting_for_tag), mainActivity.getString(R.string.cancel));
                    }
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionsFocus();
                if (!isNfcEnabled()) {
                    showMsgDialog(mainActivity.getString(R.string.nfc_not_present_or_enabled), getString(R.string.ok));
                } else {
                    if (tagID == null) {
                        showMsgDialog(mainActivity.getString(R.string.please_read_tag_first), mainActivity.getString(R.string.ok));
                    } else {
                        LayoutInflater li = LayoutInflater.from(getActivity());
                        View infoDialogView = li.inflate(R.layout.dialog_info, null);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setView(infoDialogView);

                        TextView id = infoDialogView.findViewById(R.id.id_value);
                        id.setText(tagID);

                        TextView blocksCount = infoDialogView.findViewById(R.id.blocks_count_value);
                        // blockCount is the highest block index, so the count is one more; e.g. 63
                        // with a block size of 4 shows 64 blocks and 256 bytes.
                        Integer realBlockCount = blockCount + 1;
                        blocksCount.setText(realBlockCount.toString());

                        TextView singleBlockSize = infoDialogView.findViewById(R.id.block_size_value);
                        singleBlockSize.setText(blockSize.toString() + " " + mainActivity.getString(R.string.b));

                        TextView memorySize = infoDialogView.findViewById(R.id.memory_size_value);
                        Integer memSize = realBlockCount * blockSize;
                        memorySize.setText(memSize.toString() + " " + mainActivity.getString(R.string.b));

                        alertDialogBuilder.setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //do nothing
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Returns false when the host has no adapter as well as when NFC is switched off.
     */
    public boolean isNfcEnabled() {
        return mainActivity.adapter != null && mainActivity.adapter.isEnabled();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the player last created by playSound.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any entries already in the menu before inflating menu_main, so only menu_main's
        // items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setTag(Tag tag) {
        this.tag = tag;
        // NfcV.get returns null for a tag that does not support NfcV.
        nfcVTag = NfcV.get(this.tag);
    }

    /**
     * Forgets the tag and its geometry, so the write and info buttons ask for a new read.
     */
    public void unsetTag() {
        this.tag = null;
        nfcVTag = null;
        tagID = null;
        blockCount = null;
        blockSize = null;
    }

    public void startTagRead(Tag nfcTag) {
        // Order matters here. Geometry must be parsed before setReadWriteOptions, which needs
        // blockCount and blockSize for the total size, and nothing is read when parsing fails.
        setTagBlockSizeAndCount(nfcTag);
        if (blockSize != null && blockCount != null) {
            setReadWriteOptions();
            playSound(R.raw.gui_1_1);
            readTagAsyncTask asyncTask = new readTagAsyncTask();
            // Snapshot of the read range; drawHexDecGrid greys cells outside it and startTagWrite
            // rejects writes that leave it.
            currentStartByte = startByte;
            currentBytes = bytes;
            // Sets nfcVTag before the task starts, so readTag connects to this tag.
            setTag(nfcTag);
            asyncTask.execute();
        }
    }

    private void playSound(int sound) {
        // Resets and releases the previous player before creating a new one, so only one
        // MediaPlayer is held at a time.
        if (mp != null) {
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), sound);
        mp.start();
    }

    /**
     * Runs readTag off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * handle the dialogs, sounds and redraw.
     */
    private class readTagAsyncTask extends AsyncTask<Void, Void, Void> {

        Boolean result;

        @Override
        protected void onPreExecute() {
            closeMsgDialog();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the fields startByte and bytes, which setReadWriteOptions set just before
                // the task started.
                result = readTag(startByte, bytes);
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Redraws first. After a failed read dataListHex is empty, so selectMode clears the
            // tag state and hides the grid.
            selectMode();
            closeProgressDialog();
            if (result) {
                playSound(R.raw.gui_2_1);
                Toast.makeText(ReadWriteFragment.this.getActivity(), R.string.read_successful, Toast.LENGTH_SHORT).show();
            } else {
                playSound(R.raw.gui_2_2);
                Toast.makeText(ReadWriteFragment.this.getActivity(), R.string.read_error, Toast.LENGTH_SHORT).show();
            }
            // Both modes are cleared whatever the result.
            mainActivity.setReadMode(false);
            mainActivity.setWriteMode(false);
        }
    }

    /**
     * Same dialog handling as the read task, but the grid is not redrawn after a write.
     */
    private class writeTagAsyncTask extends AsyncTask<Void, Void, Void> {

        Boolean result;

        @Override
        protected void onPreExecute() {
            closeMsgDialog();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Also stores the result in the writeResult field.
                result = writeResult = writeTag(startByte, bytes);
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            closeProgressDialog();
            mainActivity.setReadMode(false);
            mainActivity.setWriteMode(false);
            if(result) {
                playSound(R.raw.gui_2_1);
                Toast.makeText(ReadWriteFragment.this.getActivity(), R.string.write_successful, Toast.LENGTH_SHORT).show();
            } else {
                playSound(R.raw.gui_2_2);
                Toast.makeText(ReadWriteFragment.this.getActivity(), R.string.write_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Range taken from the fields at the last read or write attempt, in bytes from the start of
     * the tag memory.
     */
    int startByte;
    int bytes;
    /**
     * Range of the last read, copied in startTagRead.
     */
    int currentStartByte;
    int currentBytes;

    /**
     * Builds dataListHex for every block, but reads only the blocks from startBlock to endBlock.
     * It returns false with the list cleared as soon as one block read returns null. Blocks out of
     * range get a label and blockSize empty cells without touching the tag, so every row has
     * blockSize + 1 entries.
     */
    public Boolean readTag(int startByte, int bytes) throws IOException {
        Integer j;

        // With a count of 0, getEndBlock returns one past the last block, so every block from
        // startBlock on is read.
        int startBlock = getStartBlock(startByte);
        int endBlock = getEndBlock(startByte, bytes);

        Log.d("STARTBLOCK", String.valueOf(startBlock));
        Log.d("ENDBLOCK", String.valueOf(endBlock));

        dataListHex = new ArrayList<>();

        this.nfcVTag.connect();
        for (Integer i = 0; i <= blockCount; i++) {
            // Labels are byte offsets, e.g. block 2 with size 4 is labelled "8 - 11".
            int startByteLabel = i * blockSize;
            int endByteLabel = startByteLabel + blockSize - 1;
            if (i >= startBlock && i <= endBlock) {
                byte[] dataArray = NfcvFunction.read(nfcVTag, i);
                if (dataArray == null) {
                    dataListHex.clear();
                    this.nfcVTag.close();
                    return false;
                }
                String dataString = NfcvFunction.ByteArrayToHexString(dataArray);
                char data[] = dataString.toCharArray();
                dataListHex.add(Integer.toString(startByteLabel) + " - " + Integer.toString(endByteLabel));
                int rowIndexStart, rowIndexEnd;
                // Doubling rowStartByte turns it into an offset into the hex string, which holds two
                // characters per byte. Example with blockSize 4, startByte 5 and bytes 6: the
                // start block is 1, the end block is 2, rowIndexStart is 2 and rowIndexEnd is 6.
                int rowStartByte = startByte % blockSize;
                rowIndexStart = rowStartByte * 2;
                int endByte = startByte + bytes;
                int rowEndByte = endByte % blockSize;
                // An end that falls exactly on a block boundary means the whole last block, not
                // none of it: with blockSize 4, start 0 and 8 bytes, rowEndByte becomes 4 and
                // rowIndexEnd 8.
                if (rowEndByte == 0) {
                    rowEndByte = blockSize;
                }
                rowIndexEnd = rowEndByte * 2;
                // Steps two characters at a time, so each cell holds one byte. A block that is
                // both first and last keeps only [rowIndexStart, rowIndexEnd), the first block
                // keeps from rowIndexStart on, the last keeps up to rowIndexEnd, and middle blocks
                // keep every byte; dropped bytes become empty cells.
                for (j = 0; j < data.length; j = j + 2) {
                    String dataItem = String.valueOf(data[j]) + String.valueOf(data[j + 1]);
                    if (i == startBlock && i == endBlock) {
                        if (j >= rowIndexStart && j < rowIndexEnd)
                            dataListHex.add(dataItem);
                        else
                            dataListHex.add("");
                    } else if (i == startBlock) {
                        if (j >= rowIndexStart)
                            dataListHex.add(dataItem);
                        else
                            dataListHex.add("");
                    } else if (i == endBlock) {
                        if (j < rowIndexEnd)
                            dataListHex.add(dataItem);
                        else
                            dataListHex.add("");
                    } else {
                        dataListHex.add(dataItem);
                    }
                }
            } else {
                dataListHex.add(Integer.toString(startByteLabel) + " - " + Integer.toString(endByteLabel));
                for (j = 0; j < blockSize; j++) {
                    dataListHex.add("");
                }
            }
        }
        this.nfcVTag.close();

        // In demo mode a random offset decides which cell of each row gets masked
        Integer mask = 0;
        divider = 0;
        // nextInt(blockSize) yields 0 to blockSize - 1.
        if (DEMO_VERSION) {
            Random r = new Random();
            mask = r.nextInt(blockSize);
            Log.d("RANDOM", String.valueOf(mask));
            finalMaskIndex = mask;
        } else {
            finalMaskIndex = mask;
        }
        return true;
    }

    /**
     * Two-column grid over dataListTxt. Even positions are styled as small white labels, and odd
     * positions as row content: grey when empty, otherwise yellow or light yellow by row parity.
     */
    public void drawTextGrid() {
        GridView grid = getActivity().findViewById(R.id.grid);
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),
                R.layout.grid_item, dataListTxt) {
            @Override
            public View getView(int position,
                                View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tview = (TextView) view;
                int color;
                if (position % 2 == 0) {
                    color = R.color.white;
                    tview.setTextSize(9);
                } else {
                    // Each row takes two positions, so position / 2 is the row.
                    int row = position / 2;
                    if (tview.getText().toString().length() == 0) {
                        color = R.color.grey;
                    } else if (row % 2 == 0) {
                        color = R.color.yellow;
                    } else {
                        color = R.color.yellow_light;
                    }
                    tview.setTextSize(13);
                }
                view.setBackgroundColor(getResources().getColor(color));
                return view;
            }
        };
        grid.setNumColumns(2);
        grid.setAdapter(adp);
    }

    /**
     * Labels and empty cells fail isHex, because the pattern needs at least one uppercase hex
     * digit, so they are copied unchanged. Each hex cell becomes the character with that code,
     * e.g. "41" gives "A".
     */
    public void makeTxtDataList() {
        dataListTxt.clear();
        for (String item : dataListHex) {
            if (isHex(item)) {
                String txtItem = hexToTxt(item);
                dataListTxt.add(txtItem);
            } else {
                dataListTxt.add(item);
            }
        }
    }

    /**
     * Collapses the per-cell list into label and row-string pairs. Every (blockSize + 1)th entry
     * starts a row, and the row's cells are concatenated with each empty cell as two spaces, so
     * character offsets still match byte positions. Example with blockSize 2: "0 - 1", "AB", "",
     * "2 - 3", "CD", "EF" gives "0 - 1", "AB  ", "2 - 3", "CDEF".
     */
    public ArrayList<String> getTwoColumnDataList(ArrayList<String> arrayList, int blockSize) {
        StringBuilder hexStringBuilder = null;
        ArrayList<String> twoColumnDataList = new ArrayList<>();
        for (int i = 0; i < arrayList.size(); i++) {
            Integer mod = i % (blockSize + 1);
            if (mod == 0) {
                if (hexStringBuilder != null) {
                    twoColumnDataList.add(hexStringBuilder.toString());
                }
                hexStringBuilder = new StringBuilder();
                twoColumnDataList.add(arrayList.get(i));
            } else {
                if (arrayList.get(i).length() == 0) {
                    hexStringBuilder.append("  ");
                } else {
                    hexStringBuilder.append(arrayList.get(i));
                }
            }
        }
        // Adds the last row's string, since no further label flushes it.
        if (hexStringBuilder != null) {
            twoColumnDataList.add(hexStringBuilder.toString());
        }
        return twoColumnDataList;
    }

    /**
     * Same stride as dataListHex: labels are copied, hex cells are parsed to decimal (e.g. "FF"
     * becomes "255") and empty cells stay empty.
     */
    public void makeDecDataList() {
        dataListDec.clear();
        for (int i = 0; i < dataListHex.size(); i++) {
            Integer mod = i % (blockSize + 1);
            if (mod == 0) {
                dataListDec.add(dataListHex.get(i));
            } else {
                if (dataListHex.get(i).length() > 0) {
                    dataListDec.add(String.valueOf(hexToDec(dataListHex.get(i))));
                } else {
                    dataListDec.add("");
                }
            }
        }
    }

    /**
     * Grid with blockSize + 1 columns over one of the three aligned lists, with column 0 holding
     * the label. Each data cell is coloured by range and row and opens an edit dialog when in
     * range. In demo mode one cell per row can be replaced by a masked placeholder.
     */
    public void drawHexDecGrid(ArrayList<String> dataList) {
        grid.setBackgroundColor(getResources().getColor(R.color.white));
        grid.setHorizontalSpacing(1);
        grid.setVerticalSpacing(1);
        final Integer columns = blockSize + 1;
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),
                R.layout.grid_item, dataList) {
            @Override
            public View getView(final int position,
                                View convertView,
                                ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final TextView textView = (TextView) view;
                // A position splits into row = position / columns and column = position % columns.
                final int row = position / columns;
                if (currentRow != row) {
                    masked = false;
                    currentRow = row;
                }
                if (position % columns == 0) {
                    int color = R.color.white;
                    textView.setTextSize(9);
                    view.setOnClickListener(null);
                    view.setBackgroundColor(getResources().getColor(color));
                } else {
                    // Subtracts the labels up to and including this row's own; e.g. with blockSize
                    // 4, position 7 is row 1, column 2, which is byte 5.
                    final int currentByte = position - (row + 1);
                    // The range is checked against the last read, not against the current field
                    // values.
                    final boolean outOfRange = currentByte < currentStartByte || currentByte >= currentStartByte + currentBytes;
                    int color;
                    if (outOfRange) {
                        color = R.color.grey;
                    } else if (row % 2 == 0) {
                        color = R.color.yellow;
                    } else {
                        color = R.color.yellow_light;
                    }
                    view.setBackgroundColor(getResources().getColor(color));
                    textView.setTextSize(13);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearOptionsFocus();
                            LayoutInflater li = LayoutInflater.from(getContext());
                            View editDialogView = li.inflate(R.layout.dialog_edit, null);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                            alertDialogBuilder.setView(editDialogView);

                            View hexInput = editDialogView.findViewById(R.id.hexInput);
                            hexInput.setVisibility(View.GONE);
                            View decInput = editDialogView.findViewById(R.id.decInput);
                            decInput.setVisibility(View.GONE);
                            View asciiInput = editDialogView.findViewById(R.id.asciiInput);
                            asciiInput.setVisibility(View.GONE);
                            final EditText userInput;
                            // Only the input for the current mode is shown, and it is prefilled
                            // with the cell's text.
                            switch (mode) {
                                case 0:
                                    userInput = editDialogView.findViewById(R.id.hexInput);
                                    break;
                                case 1:
                                    userInput = editDialogView.findViewById(R.id.decInput);
                                    break;
                                case 2:
                                    userInput = editDialogView.findViewById(R.id.asciiInput);
                                    break;
                                default:
                                    userInput = editDialogView.findViewById(R.id.hexInput);
                                    break;
                            }
                            userInput.setVisibility(View.VISIBLE);
                            userInput.append(textView.getText());

                            alertDialogBuilder.setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mainActivity.hideKeyboard();
                                            String newValue = String.valueOf(userInput.getText());
                                            // An empty entry leaves the cell unchanged.
                                            if (newValue.length() > 0){
                                                newValue = filterInput(newValue);
                                                // Updates the displayed list, the view and
                                                // dataListHex at the same index, which works because
                                                // all three lists share one layout; in hex mode
                                                // dataList is dataListHex itself.
                                                dataList.set(position, newValue);
                                                textView.setText(newValue);
                                                dataListHex.set(position, inputToHex(newValue));
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mainActivity.hideKeyboard();
                                            dialog.cancel();
                                        }
                                    });
                            // Out-of-range cells still get the listener, but clicking them opens
                            // no dialog.
                            if (!outOfRange) {
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                                userInput.setFocusable(true);
                                userInput.requestFocus();
                                userInput.setSelection(userInput.getText().length());
                                userInput.selectAll();
                                mainActivity.showKeyboard();
                                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            }
                        }
                    };

                    Log.d("RANDOMROW", String.valueOf(row));
                    // divider is always at least 1. Example: blockSize 4 (5 columns),
                    // finalMaskIndex 2 and row 1 give divider 4, so column 4 is the first with
                    // column % divider == 0 and is masked. A divider of 1 matches column 1.
                    divider = (finalMaskIndex + row) % columns + 1;
                    Log.d("RANDOMDIVIDER", String.valueOf(divider));
                    // Masked cells get no listener, so they cannot be edited.
                    if (DEMO_VERSION && (position % columns) % divider == 0 && !masked) {
                        view.setOnClickListener(null);
                        view.setBackgroundColor(getResources().getColor(R.color.grey));
                        textView.setText(R.string.demo);
                        masked = true;
                    } else {
                        view.setOnClickListener(onClickListener);
                    }
                }
                return view;
            }
        };
        grid.setNumColumns(columns);
        grid.setAdapter(adp);
        grid.setVisibility(View.VISIBLE);
    }

    /**
     * Hex: a single digit is zero-padded, so "A" becomes "0A". Decimal: values over 255 become
     * "255". ASCII: the entry is kept as typed.
     */
    private String filterInput(String s) {
        switch (mode) {
            case 0:
                if(s.length() == 1) s = "0"+s;
                break;
            case 1:
                if(Integer.valueOf(s) > 255) s = String.valueOf(255);
                break;
            case 2:
                break;
            default:
                if(s.length() == 1) s = "0"+s;
                break;
        }
        return s;
    }

    /**
     * Converts an accepted entry to the hex stored in dataListHex. Decimal "10" gives "0A". ASCII
     * takes the first character's code point, so "A" gives "41". Hex entries are stored as typed.
     */
    private String inputToHex(String input) {
        String newValue;
        switch (mode) {
            case 0:
                newValue = input;
                break;
            case 1:
                newValue = decToHex(input);
                break;
            case 2:
                char ch[] = input.toCharArray();
                newValue = String.valueOf(ch[0]);
                newValue = String.valueOf(newValue.codePointAt(0));
                newValue = decToHex(newValue);
                break;
            default:
                newValue = input;
        }
        return newValue;
    }

    /**
     * Accepts the tag only when its system info gives the same block count and block size as the
     * tag last read, decoded the same way as in setTagBlockSizeAndCount; info shorter than 30
     * characters is rejected.
     */
    public boolean isTagValid(Tag nfcTag){
        String dataStr;
        dataStr = NfcvFunction.getSysInfo(nfcTag);
        if (dataStr.length() >= 30) {

            int blocks = Integer.parseInt(dataStr.substring(24, 26), 16);
            int size = Integer.parseInt(dataStr.substring(26, 28), 16);
            size += 1;

            if (size == blockSize && blockCount == blocks) {
                return true;
            }
        }
        return false;
    }

    public void startTagWrite(Tag nfcTag) {
        // setTag comes first, so nfcVTag points at the new tag before any write.
        setTag(nfcTag);

        if(!isTagValid(nfcTag)){
            mainActivity.setWriteMode(false);
            closeMsgDialog();
            showMsgDialog(mainActivity.getString(R.string.invalid_tag), mainActivity.getString(R.string.ok));
        } else {
            Log.d(TAG, "CHECKING TAG SIZE");
            // Re-parses the geometry and the fields, then requires the write range to lie within
            // the last read range. E.g. after reading from start 4 with 8 bytes (bytes 4 to 11), a
            // write from start 6 with 8 bytes ends at 14 and is rejected.
            setTagBlockSizeAndCount(nfcTag);
            if (blockSize != null && blockCount != null) {
                setReadWriteOptions();
                if (startByte < currentStartByte || startByte + bytes > currentStartByte + currentBytes) {
                    closeMsgDialog();
                    showMsgDialog(mainActivity.getString(R.string.invalid_start_byte_bytes), mainActivity.getString(R.string.ok));
                } else {
                    playSound(R.raw.gui_1_1);
                    new writeTagAsyncTask().execute();
                }
            }
        }
    }

    /**
     * Rewrites each block in the range after merging the edited row into the block's current tag
     * content, so bytes outside the range keep their values on the tag. Returns false and closes
     * the connection when a block read or write fails.
     */
    public boolean writeTag(int startByte, int bytes) throws IOException {

        int startBlock = getStartBlock(startByte);
        int endBlock = getEndBlock(startByte, bytes);

        Log.d("ENDBLOCK", String.valueOf(endBlock));
        // Row i's hex string sits at index i * 2 + 1, right after its label.
        ArrayList<String> dataList = getTwoColumnDataList(dataListHex, blockSize);
        this.nfcVTag.connect();
        for (Integer i = 0; i <= blockCount; i++) {
            if (i >= startBlock && i <= endBlock) {
                int rowIndexStart, rowIndexEnd;
                int rowStartByte = startByte % blockSize;
                rowIndexStart = rowStartByte * 2;
                int endByte = startByte + bytes;
                int rowEndByte = endByte % blockSize;
                if (rowEndByte == 0) {
                    rowEndByte = blockSize;
                }
                rowIndexEnd = rowEndByte * 2;
                if (i > dataList.size()) return false;
                String dataString = dataList.get(i * 2 + 1);
                Log.d("DATA", dataString);
                Log.d("DATA", String.valueOf(rowIndexEnd - rowIndexStart));
                byte[] writeTagDataArray;
                // Read-modify-write: the current block content is the base that the edited
                // characters are copied into.
                byte[] readArray = NfcvFunction.read(nfcVTag, i);
                if (readArray == null) {
                    this.nfcVTag.close();
                    return false;
                }
                String tagHexData = NfcvFunction.ByteArrayToHexString(readArray);
                // First and last block: only [rowIndexStart, rowIndexEnd) is replaced. First only:
                // from rowIndexStart to the end. Last only: from 0 to rowIndexEnd. Middle blocks
                // are written from the row string alone.
                if (i == startBlock && i == endBlock) {
                    String newTagHexString = replaceHexStringByByte(tagHexData, dataString, rowIndexStart, rowIndexEnd);
                    writeTagDataArray = NfcvFunction.hexStringToByteArray(newTagHexString);
                } else if (i == startBlock) {
                    String newTagHexString = replaceHexStringByByte(tagHexData, dataString, rowIndexStart, null);
                    writeTagDataArray = NfcvFunction.hexStringToByteArray(newTagHexString);
                } else if (i == endBlock) {
                    String newTagHexString = replaceHexStringByByte(tagHexData, dataString, 0, rowIndexEnd);
                    writeTagDataArray = NfcvFunction.hexStringToByteArray(newTagHexString);
                } else {
                    writeTagDataArray = NfcvFunction.hexStringToByteArray(dataString);
                }
                try {
                    NfcvFunction.write(nfcVTag, writeTagDataArray, i, blockSize);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.nfcVTag.close();
                    return false;
                } catch (FormatException e) {
                    e.printStackTrace();
                    this.nfcVTag.close();
                    return false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.nfcVTag.close();
                    return false;
                }
            }
        }
        this.nfcVTag.close();
        return true;
    }

    /**
     * Copies characters from replaceString into string at the same positions, from start up to end
     * (exclusive). A null start means 0, and a null or non-positive end means the string's end,
     * with the replacement tail trimmed. Copying stops once the replacement runs out. Example:
     * "00112233" with "AABBCCDD", 2 and 6 gives "00BBCC33".
     */
    public String replaceHexStringByByte(String string, String replaceString, Integer start, Integer end) {
        if (start == null) {
            start = 0;
        }
        String rString;
        if (end == null || end <= 0) {
            end = string.length();
            rString = replaceString.substring(start, replaceString.length()).trim();
        } else {
            rString = replaceString.substring(start, end);
        }
        Log.d("STRING", string);
        Log.d("RSTRING", rString);
        Log.d("rowIndexStart", String.valueOf(start));
        Log.d("rowIndexEnd", String.valueOf(end));
        StringBuilder stringBuilder = new StringBuilder(string);
        int i = 0, j;
        for (j = 0; j < string.length(); j++) {
            if (j >= start && j < end) {
                if (i > rString.length() - 1) {
                    break;
                }
                stringBuilder.setCharAt(j, rString.charAt(i));
                i++;
            }
        }
        Log.d("NEWSTRING", stringBuilder.toString());
        return stringBuilder.toString().trim();
    }

    /**
     * Parses the fields into startByte and bytes and needs blockCount and blockSize to be set. An
     * empty start field means byte 0, and the start itself is not clamped.
     */
    public void setReadWriteOptions() {
        String startByteString = startByteEditText.getText().toString();
        String bytesString = bytesEditText.getText().toString();
        if(startByteString.length() > 0) {
            startByte = Integer.parseInt(startByteString);
        } else {
            startByte = 0;
        }
        // Example: last block index 27 and blockSize 4 give 112 bytes. A start of 100 with 20
        // requested is clamped to 12, and the field is updated to show it. A start past the end
        // clamps the count to 0 and empties the field. An empty or 0 count field means everything
        // from the start byte on.
        int totalBytes = (blockCount + 1) * blockSize;
        if(bytesString.length() > 0 && Integer.parseInt(bytesString) != 0) {
            bytes = Integer.parseInt(bytesString);
            if(bytes > totalBytes - startByte) {
                bytes = totalBytes - startByte;
                if(bytes < 0) {
                    bytes = 0;
                    bytesEditText.setText("");
                } else {
                    bytesEditText.setText(String.valueOf(bytes));
                }
            }
        } else {
            bytes = totalBytes - startByte;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Integer division, e.g. byte 9 with blockSize 4 lies in block 2.
     */
    public int getStartBlock(int startByte) {
        return (startByte / blockSize);
    }

    /**
     * Returns the last block touched by the exclusive end startByte + bytes; an end on a boundary
     * belongs to the block before it. Example with blockSize 4: start 0 and 8 bytes end at 8, and
     * 8 / 4 = 2 minus one gives block 1. A count of 0 gives blockCount + 1, past the last block.
     */
    public int getEndBlock(int startByte, int bytes) {
        int endBlock;
        if (bytes == 0) {
            endBlock = blockCount + 1;
        } else {
            endBlock = (startByte + bytes) / blockSize;
            if ((startByte + bytes) % blockSize == 0) {
                endBlock--;
            }
        }
        return endBlock;
    }

    public void showProgressDialog() {
        // Shows an indeterminate spinner and keeps it in progressDialog so closeProgressDialog can
        // dismiss it.
        progressDialog = ProgressDialog.show(getActivity(), mainActivity.getString(R.string.operation_in_progress), mainActivity.getString(R.string.please_wait), true);
    }

    public void closeProgressDialog() {
        // Does nothing if no progress dialog has been shown yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Not cancelable by back press or an outside touch; its single button clears both read and
     * write mode on the host.
     */
    public void showMsgDialog(String msg, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mainActivity.setReadMode(false);
                        mainActivity.setWriteMode(false);
                    }
                });
        msgDialog = builder.create();
        msgDialog.show();
    }

    public void closeMsgDialog() {
        if (msgDialog != null) {
            msgDialog.dismiss();
        }
    }

    /**
     * Reads the geometry from fixed character offsets of the system info hex string: characters 24
     * to 25 give blockCount, and 26 to 27 give blockSize minus one. A null string or one under 30
     * characters leaves both null, which startTagRead and startTagWrite take as a reason to stop.
     */
    public void setTagBlockSizeAndCount(Tag nfcTag) {
        String dataStr;
        dataStr = NfcvFunction.getSysInfo(nfcTag);
        if (dataStr == null || dataStr.length() < 30) {
            blockCount = null;
            blockSize = null;
        } else {
            Log.d(TAG, "TAG SYSINFO: " + dataStr);
            blockCount = Integer.parseInt(dataStr.substring(24, 26), 16);
            blockSize = Integer.parseInt(dataStr.substring(26, 28), 16);
            blockSize += 1;
            byte[] myTagID = nfcTag.getId();
            try {
                tagID = NfcvFunction.ByteArrayToHexString(myTagID);
                StringBuilder newTagID = new StringBuilder();
                char id[] = tagID.toCharArray();
                // Inserts a colon between byte pairs, e.g. "0A1B2C" becomes "0A:1B:2C".
                for (int i = 0; i < id.length; i = i + 2) {
                    newTagID.append(id[i]).append(id[i+1]);
                    if (i < id.length-2) {
                        newTagID.append(':');
                    }
                }
                tagID = newTagID.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the grid in the current mode, rebuilding the decimal or ASCII list first; other mode
     * values draw nothing. An empty dataListHex, as before any read or after a failed one, clears
     * the tag state and hides the grid.
     */
    public void selectMode() {
        if (dataListHex.size() > 0) {
            switch (mode) {
                case 0:
                    drawHexDecGrid(dataListHex);
                    break;
                case 1:
                    makeDecDataList();
                    drawHexDecGrid(dataListDec);
                    break;
                case 2:
                    makeTxtDataList();
                    drawHexDecGrid(dataListTxt);
                    break;
            }
        } else {
            unsetTag();
            grid.setVisibility(View.GONE);
        }
    }

    /**
     * Matches uppercase digits only; an empty string does not match.
     */
    public static boolean isHex(String str) {
        return str.matches("[0-9A-F]+");
    }

    public static Integer hexToDec(String hex) {
        return Integer.parseInt(hex.trim(), 16);
    }

    /**
     * Pads to two digits and uppercases, e.g. "255" gives "FF" and "7" gives "07".
     */
    public static String decToHex(String dec) {
        String hex = Integer.toHexString(Integer.valueOf(dec));
        if(hex.length() == 1) hex = "0"+hex;
        return hex.toUpperCase();
    }

    /**
     * Each two-character pair becomes one char, so the input needs an even length.
     */
    public static String hexToTxt(String hex) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Called before each button action, so pending field edits lose focus and the keyboard hides.
     */
    public void clearOptionsFocus() {
        if (startByteEditText.hasFocus()) startByteEditText.clearFocus();
        if (bytesEditText.hasFocus()) bytesEditText.clearFocus();
        mainActivity.hideKeyboard();
    }
}
