/* Stand-in for SweetAlertDialog (not served by any registry here): a dialog with a text, a cancel and a confirm button; a button without a listener dismisses. */
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {

    public static final int WARNING_TYPE = 3;

    private final TextView content;
    private final Button cancelButton;
    private final Button confirmButton;
    private OnSweetClickListener cancelListener;
    private OnSweetClickListener confirmListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        // Only WARNING_TYPE gets an icon in this stub. The library also draws icons for its other
        // types, such as error and success.
        if (alertType == WARNING_TYPE) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(android.R.drawable.ic_dialog_alert);
            root.addView(icon);
        }
        content = new TextView(context);
        content.setPadding(0, pad, 0, pad);
        root.addView(content);
        LinearLayout buttons = new LinearLayout(context);
        // The cancel button is always shown here, even with no text. The library hides it until
        // cancel text is set or it is asked to show it.
        cancelButton = new Button(context);
        cancelButton.setOnClickListener(v -> click(cancelListener));
        buttons.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setOnClickListener(v -> click(confirmListener));
        buttons.addView(confirmButton);
        root.addView(buttons);
        setContentView(root);
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) {
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelButton(String text, OnSweetClickListener listener) {
        cancelListener = listener;
        return setCancelText(text);
    }

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog dialog);
    }
}
