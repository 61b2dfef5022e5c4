/*
 * Builds a settings link and a QR code for it from a checklist the user ticks. The list holds the
 * parameter entries from a string array, then the stored outgoing connections, then the incoming
 * ones, each sorted by name, with active connections pre-checked. Each tick or untick updates the
 * set of checked list positions and the checked-connection count. It then rebuilds the link and
 * redraws the QR bitmap. Layout changes of the QR view resize the code and redraw it. The shown
 * link text is what gets shared through a chooser or copied to the clipboard.
 */
package com.dorsara.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArraySet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.IncomingConnection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.databinding.ActivityExportGroveBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ExportGroveActivity extends AppCompatActivity {
    private static final String TAG = "ExportGroveActivity";
    private ActivityExportGroveBinding binding;

    private static final int COLOR_BLACK = 0xFF000000;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * Side of the requested QR code in pixels; 800 until the QR view is first laid out, after
     * which sizeQr sets it.
     */
    private int codeSize = 800;

    private List<Connection> connectionList;
    private List<IncomingConnection> talkbackList;
    /**
     * Holds list positions, not entity ids: 0 to 2 are video, audio and record, then connections
     * from CONNECTION_START_POS, then incoming connections from talkbackStartPos.
     */
    private Set<Integer> selectedItems;
    /**
     * Counts checked rows of both connection kinds; it is compared with totalNum() to choose the
     * mark button label and the toggle direction.
     */
    private int selectedConnNum;
    private int talkbackStartPos = CONNECTION_START_POS;

    private static final int VIDEO_ITEM_POS = 0;
    private static final int AUDIO_ITEM_POS = 1;
    private static final int RECORD_ITEM_POS = 2;
    private static final int CONNECTION_START_POS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_grove);

        binding = ActivityExportGroveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnMark.setOnClickListener((v) -> mark());
        binding.btnShare.setOnClickListener((v) -> shareLink());

        selectedItems = new ArraySet<>();

        connectionList = ObjectBox.get()
                .boxFor(Connection.class)
                .query()
                .order(Connection_.name)
                .build()
                .find();

        talkbackList = ObjectBox.get()
                .boxFor(IncomingConnection.class)
                .query()
                .order(IncomingConnection_.name)
                .build()
                .find();

        // Incoming connections follow the outgoing ones in the list, so with 4 connections they
        // start at position 7.
        talkbackStartPos = connectionList.size() + CONNECTION_START_POS;

        String[] paramsNames = getResources().getStringArray(R.array.grove_export_parameters);

        List<String> listItems = new ArrayList<>();
        Collections.addAll(listItems, paramsNames);

        for (Connection conn: connectionList) {
            listItems.add(conn.name);
        }

        for (IncomingConnection conn: talkbackList) {
            listItems.add(conn.name);
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_checked, listItems);
        binding.itemsTable.setAdapter(listAdapter);

        selectedConnNum = 0;
        // i is not reset between the two loops, so incoming connections get the positions after
        // the last outgoing one.
        int i = CONNECTION_START_POS;
        for (Connection conn: connectionList) {
            if (conn.active) {
                selectedItems.add(i);
                binding.itemsTable.setItemChecked(i, true);
                selectedConnNum++;
            }
            i++;
        }

        for (IncomingConnection conn: talkbackList) {
            if (conn.active) {
                selectedItems.add(i);
                binding.itemsTable.setItemChecked(i, true);
                selectedConnNum++;
            }
            i++;
        }

        // With no connections of either kind there is nothing to mark, so the button is hidden.
        binding.btnMark.setVisibility((totalNum() > 0) ? View.VISIBLE : View.GONE);
        updateMarkBtn();

        // The row's checked state read here decides whether the position is added or removed. Only
        // positions from CONNECTION_START_POS on change the connection count, so the parameter
        // rows never affect the mark button label.
        binding.itemsTable.setOnItemClickListener((parent, view, position, id) -> {
            CheckedTextView check = (CheckedTextView) view;
            if (check.isChecked()) {
                selectedItems.add(position);
                if (position >= CONNECTION_START_POS) {
                    selectedConnNum++;
                }
            } else {
                selectedItems.remove(position);
                if (position >= CONNECTION_START_POS) {
                    selectedConnNum--;
                }
            }

            updateMarkBtn();
            updateLink();
        });

        binding.qrImage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft,
                                                      oldTop, oldRight, oldBottom) -> {
            // Uses the view's new bounds, so the QR code follows every resize.
            int width = right - left;
            int height = bottom - top;
            sizeQr(width, height);
        });

        binding.linkText.setOnClickListener((v) -> copyLink());
    }

    protected void sizeQr(int width, int height) {
        // Takes the smaller side and halves it above 800, then clears the low two bits so the size
        // is a multiple of 4. For a 1080 by 1400 view, 1080 becomes 540. For a 603 by 900 view,
        // 603 becomes 600.
        final int viewSize = Math.min(width, height);
        codeSize = viewSize;
        if (codeSize > 800) {
            codeSize = viewSize / 2;
        }
        codeSize = codeSize & ~3;

        updateLink();
    }

    protected void shareLink() {
        // Shares the text last written by updateLink, so it matches the QR code on screen.
        String link = binding.linkText.getText().toString();
        CharSequence subject = getText(R.string.grove_link_label);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sendIntent, subject));
    }

    protected void copyLink() {
        String link = binding.linkText.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getText(R.string.grove_link_label), link);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.link_copied, Toast.LENGTH_LONG)
                .show();
    }

    protected void updateLink() {
        String link = generateLink();

        // If encoding throws, the toast and log report it and the null bitmap clears the image,
        // but the link text is still updated.
        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap(link);
        } catch (Exception e) {
            String msg = getString(R.string.qr_code_failed, e.getLocalizedMessage());
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
        }

        binding.qrImage.setImageBitmap(bitmap);
        binding.linkText.setText(link);
    }

    private String generateLink() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("larix");
        builder.authority("set");
        builder.appendPath("v1");

        for (int param: selectedItems) {
            switch (param) {
                case VIDEO_ITEM_POS: DeepLinkBuilder.groveVideoConfig(this, builder); break;
                case AUDIO_ITEM_POS: DeepLinkBuilder.groveAudioConfig(this, builder); break;
                case RECORD_ITEM_POS: DeepLinkBuilder.groveRecordConfig(this, builder); break;
                default:
                    // Positions are turned back into list indexes by subtracting the start of
                    // their section. With 2 connections, talkbackStartPos is 5, so position 6
                    // reads talkbackList index 1 and position 4 reads connectionList index 1.
                    if (param >= talkbackStartPos) {
                        IncomingConnection tbConn = talkbackList.get(param - talkbackStartPos);
                        if (tbConn != null) {
                            DeepLinkBuilder.connToGrove(tbConn, builder);
                        }
                    } else {
                        Connection conn = connectionList.get(param - CONNECTION_START_POS);
                        if (conn != null) {
                            DeepLinkBuilder.connToGrove(conn, builder);
                        }
                    }
            }
        }

        return builder.build().toString();
    }

    /**
     * An IllegalArgumentException from the encoder gives null and no message. A WriterException
     * goes up to updateLink, which reports it.
     */
    Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, codeSize, codeSize, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        // Fills pixels row by row; set modules become opaque black and the rest opaque white.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? COLOR_BLACK : COLOR_WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The rows of pixels are w long (the matrix can be wider than codeSize).
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private void updateMarkBtn() {
        // When every connection is checked the button offers to unmark all; otherwise it offers to
        // mark all.
        binding.btnMark.setText((selectedConnNum == totalNum()) ?
                R.string.unmark_all : R.string.mark_all);
    }

    private void mark() {
        // The parameter rows are saved before the set is cleared, so marking or unmarking
        // connections keeps their state.
        boolean[] staticItems = {selectedItems.contains(VIDEO_ITEM_POS), selectedItems.contains(AUDIO_ITEM_POS),
                selectedItems.contains(RECORD_ITEM_POS)};

        selectedItems.clear();

        for (int i = 0; i < CONNECTION_START_POS; i++) {
            if (staticItems[i]) {
                selectedItems.add(i);
            }
        }

        // Toggles as a block. With 3 of 5 connections checked, markAll is true and all 5 become
        // checked with a count of 5. A second press unchecks all and sets the count to 0.
        boolean markAll = selectedConnNum != totalNum();
        selectedConnNum = (markAll) ? totalNum() : 0;

        for (int i = 0; i < totalNum(); i++) {
            int position = i + CONNECTION_START_POS;
            binding.itemsTable.setItemChecked(position, markAll);
            if (markAll) {
                selectedItems.add(position);
            }
        }

        updateMarkBtn();
        updateLink();
    }

    private int totalNum() {
        return connectionList.size() + talkbackList.size();
    }

}
