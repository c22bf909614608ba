/*
 * Shows a font-size picker: a seek bar chooses a size in sp, a preview text view shows it live,
 * and the confirm button saves it as the post content font size before notifying the listener. The
 * constructor builds the view through ThemeManager and converts the min and max size dimensions to
 * sp. Seek bar progress is the size minus minSize. The bar is seeded from the stored preference,
 * so selectedSize is valid before show() is called.
 */
package mong.moptt.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ansi.ForwardConfirmListener;
import app.ansi.ThemeManager;
import app.ansi.ValueHolder;

import mong.moptt.App;
import mong.moptt.R;

public class FontSizeDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

    AlertDialog dialog;
    TextView previewText;
    SeekBar seekBar;
    int minSize;
    int selectedSize;
    public ForwardConfirmListener listener;
    Context context;

    public FontSizeDialog(Context context) {
        this.context = context;

        ValueHolder v = new ValueHolder(null);
        AlertDialog.Builder dialogBuilder = ThemeManager.getInstance()
                .createDialog(context, R.layout.font_size_dialog, v);
        View dialogView = (View) v.value;
        previewText = dialogView.findViewById(R.id.previewText);
        seekBar = dialogView.findViewById(R.id.fontSizeRange);
        dialogBuilder.setIcon(null);
        dialogBuilder.setTitle("調整字體大小");
        dialogBuilder.setPositiveButton("確定", this);
        dialog = dialogBuilder.create();

        Resources r = context.getResources();
        // Both bounds are converted from pixels to sp, and the bar runs from 0 to max minus min.
        // For example, min 10sp and max 30sp give a range of 0 to 20, and a stored size of 16
        // gives progress 6.
        minSize = (int)pxToSp(r.getDimensionPixelSize(R.dimen.min_font_size));
        seekBar.setMax((int) pxToSp(r.getDimensionPixelSize(R.dimen.max_font_size)) - minSize);
        seekBar.setOnSeekBarChangeListener(this);
        // onProgressChanged only fires when the progress changes, so it is also called directly to
        // seed selectedSize and the preview from the stored size.
        seekBar.setProgress((int)App.getInstance().getPreferences().getPostContentFontSize() - minSize);
        onProgressChanged(seekBar, seekBar.getProgress(), false);
    }

    private float pxToSp(int px) {
        // Dividing by scaledDensity includes the user's font scale, so the sp value matches the
        // units used by setTextSize. Callers cast the result to int, which truncates it.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public int getSelectedSize() {
        return selectedSize;
    }

    public void show() {
        dialog.show();
        ThemedAlertDialogBuilder.applyDialogTheme(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The preference is saved and the dialog dismissed before the listener runs, so the
        // listener sees the new stored size and can also read it through getSelectedSize.
        App.getInstance().getPreferences().setPostContentFontSize(selectedSize);
        this.dialog.dismiss();
        if (listener != null) {
            listener.onConfirm(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int size, boolean fromUser) {
        // With minSize 10, progress 6 gives 16. The single-argument setTextSize interprets the
        // value as sp.
        selectedSize = size + minSize;
        previewText.setTextSize(selectedSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
