/*
 * Hosts a ReadWriteFragment and passes NFC tags to it. While the activity is resumed, foreground
 * dispatch sends each discovered tag back to this instance. onNewIntent then hands the Tag to the
 * fragment's startTagRead or startTagWrite, chosen by the read and write flags. With neither flag
 * set the tag is ignored, and with both set reading wins.
 */
package teltarel.turcknfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

public class MainActivity extends FragmentActivity {

    // The demo switch: a trial limit, always on.
    public final boolean DEMO_VERSION = true;

    public NfcAdapter adapter;

    private boolean readMode = false;
    private boolean writeMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = NfcAdapter.getDefaultAdapter(this);
        // A recreated activity gets its fragment back from the fragment manager, so adding another
        // here would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ReadWriteFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // SINGLE_TOP delivers the tag to this instance through onNewIntent instead of starting
            // a new one. The PendingIntent is mutable so the system can add the tag extra.
            Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists mean every tag type comes here.
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            // Android requires dispatch to end before the activity leaves the foreground.
            adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        ReadWriteFragment fragment = (ReadWriteFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (readMode) {
            fragment.startTagRead(tag);
        } else if (writeMode) {
            fragment.startTagWrite(tag);
        }
    }

    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
    }

    public void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility rather than always showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
