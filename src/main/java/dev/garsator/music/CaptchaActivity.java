/*
 * Shows the captcha image named by the "img" extra in a dialog that cannot be cancelled. The typed
 * answer goes back through static volatile fields rather than an activity result. onCreate clears
 * isReady. sendAnswer stores lastKey, then sets isReady and finishes. The button clicks, the
 * keyboard send action and dialog dismissal all funnel into sendAnswer.
 */
package dev.garsator.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class CaptchaActivity extends Activity {
    /**
     * After an answer this holds the typed text, or null if the field was empty. It is "" only
     * before the first answer.
     */
    public static volatile String lastKey = "";
    /**
     * False from onCreate until sendAnswer runs. It is written after lastKey, so a reader on
     * another thread that sees true also sees the matching lastKey.
     */
    public static volatile boolean isReady = false;

    private EditText input;
    private String img;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        img = getIntent().getStringExtra("img");
        isReady = false;
        createAlert();
    }


    private void createAlert() {

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(UI.dp(14), UI.dp(12), UI.dp(14), UI.dp(12));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The image scales with screen density but never below a factor of 1.75. At density 1.0
        // that gives 227 by 87 pixels; at density 3.0 it gives 390 by 150.
        int WIDTH = (int) (130 * Math.max(1.75f, UI.density));
        int HEIGHT = (int) (50 * Math.max(1.75f, UI.density));


        SimpleDraweeView imageView = new SimpleDraweeView(this);
        imageView.setBackgroundColor(Color.GRAY);
        imageView.setImageURI(Uri.parse(img));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WIDTH, HEIGHT);
        layoutParams.gravity = Gravity.CENTER;
        linearLayout.addView(imageView, layoutParams);


        input = new EditText(this);
        input.setSingleLine(true);
        input.setLines(1);
        input.setHint("Введите код");
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // These flags are ORed onto the existing input type so the keyboard offers no suggestions
        // for the code.
        input.setInputType(input.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_FILTER | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLayoutParams.setMargins(0, UI.dp(2), 0, 0);
        linearLayout.addView(input, inputLayoutParams);


        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Введите код с картинки")
                .setView(linearLayout)
                .setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendAnswer();
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        lastKey = "";
                        sendAnswer();
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();

        // The keyboard is requested only once the field gains focus, and only if the dialog
        // already has a window.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The send key does nothing for an empty field and returns false, so the event
                // falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND && !TextUtils.isEmpty(input.getText())) {
                    sendAnswer();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // A button click also dismisses the dialog, so sendAnswer can run twice for one answer.
        // The second run reads the same input, writes the same values and calls finish again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                sendAnswer();
            }
        });

    }

    private void sendAnswer() {
        // An empty field is reported as null, not as an empty string.
        if (TextUtils.isEmpty(input.getText())) {
            lastKey = null;
        } else {
            lastKey = String.valueOf(input.getText());
        }

        isReady = true;
        finish();
    }

}
