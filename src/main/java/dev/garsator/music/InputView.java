/*
 * Builds a bottom input bar in one of two layouts when init() runs. The first is a photo-only
 * white panel that is tapped as a whole. The second is a row with a camera button, a multi-line
 * text box and a send button. Every user action goes to the OnTextSend callback given to
 * setOnTextSend. The text row hands over the typed text and then clears the box. setOnlyPhoto must
 * be called before init(), because init reads the flag once while it builds its children. init
 * first removes all existing children, so calling it again rebuilds the bar from scratch.
 */
package dev.garsator.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InputView extends LinearLayout {

    /**
     * Created only by init's text layout. It is null before init and in the photo-only layout,
     * unless an earlier init already built it.
     */
    private EditText messageInput = null;
    /**
     * When this is null, taps do nothing and long presses return false, except for the send
     * button's click and long press, which still clear non-empty text.
     */
    OnTextSend onTextSend = null;
    /**
     * Read only inside init, so changing it has no effect until init runs again.
     */
    private boolean onlyPhoto = false;
    public boolean isDialog = false;

    public InputView(Context context) {
        super(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Applies on the next init() call. A layout that is already built stays as it is.
     */
    public void setOnlyPhoto(boolean only) {
        onlyPhoto = only;
    }

    /**
     * onSend always receives non-empty text. onSelectPhoto receives the box's text, or "" in the
     * photo-only layout. longclick is true for a long press.
     */
    public interface OnTextSend {
        void onSend(String text, boolean longclick);

        void onSelectPhoto(String text, boolean longclick);
    }

    public void setOnTextSend(OnTextSend o) {
        onTextSend = o;
    }

    /**
     * Needs the text layout to have been built by init.
     */
    public void setText(String str) {
        messageInput.setText(str);
    }

    /**
     * Joins the new text with one space and places the cursor at the end. For example, "hi" plus
     * "you" becomes "hi you" with the cursor at 6. An empty box gives " you". Any Throwable is
     * swallowed.
     */
    public void addText(String str) {
        try {
            String Text = messageInput.getText() + " " + str;
            messageInput.setText(Text);
            messageInput.setSelection(Text.length());
            messageInput.requestFocus();
        } catch (Throwable ignore) {

        }
    }

    /**
     * Returns "" rather than null when no text box exists yet.
     */
    public String getText() {
        return messageInput == null ? "" : String.valueOf(messageInput.getText());
    }

    public void init() {
        removeAllViews();

        this.setOrientation(VERTICAL);

        View spacer = new View(getContext());
        // A 3dp blank strip above the panel; the bar's content starts below it.
        addView(spacer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3)));

        if (onlyPhoto) {
            RelativeLayout inputLayer = new RelativeLayout(getContext());
            inputLayer.setBackgroundColor(Color.WHITE);

            inputLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto("", false);
                    }
                }
            });

            // Returning false when there is no callback leaves the long press unconsumed.
            inputLayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto("", true);
                    } else {
                        return false;
                    }
                    return true;
                }
            });

            TextView lblPhoto = new TextView(getContext());
            lblPhoto.setTextColor(Color.parseColor("#000000"));
            lblPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lblPhoto.setPadding(UI.dp(10), 0, 0, 0);
            lblPhoto.setGravity(Gravity.CENTER);
            // The id lets the icon's LEFT_OF and START_OF rules place it next to the label.
            lblPhoto.setId(R.id.textView);
            lblPhoto.setText("Фотография");
            RelativeLayout.LayoutParams lp_lblPhoto = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp_lblPhoto.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp_lblPhoto.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            inputLayer.addView(lblPhoto, lp_lblPhoto);


            ImageView imgPhoto = new ImageView(getContext());
            imgPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgPhoto.setImageResource(R.mipmap.ic_camera);
            // MULTIPLY tints the camera icon grey.
            imgPhoto.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);
            RelativeLayout.LayoutParams lp_imgPhoto;
            lp_imgPhoto = new RelativeLayout.LayoutParams(UI.dp(50), UI.dp(50));
            lp_imgPhoto.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp_imgPhoto.addRule(RelativeLayout.LEFT_OF, R.id.textView);
            // START_OF exists only from API 17. LEFT_OF alone positions the icon on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp_imgPhoto.addRule(RelativeLayout.START_OF, R.id.textView);
            }
            inputLayer.addView(imgPhoto, lp_imgPhoto);

            this.addView(inputLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {

            LinearLayout inputLayer = new LinearLayout(getContext());
            inputLayer.setBackgroundColor(Color.WHITE);
            inputLayer.setOrientation(LinearLayout.HORIZONTAL);

            messageInput = new EditText(getContext());

            ImageView imgPhoto = new ImageView(getContext());
            imgPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgPhoto.setImageResource(R.mipmap.ic_camera);
            imgPhoto.getDrawable().setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.MULTIPLY);

            LinearLayout.LayoutParams lp_imgPhoto;
            lp_imgPhoto = new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50));
            inputLayer.addView(imgPhoto, lp_imgPhoto);

            // The box is cleared only when a callback took the text, so typed text stays if no
            // callback is set.
            imgPhoto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto(String.valueOf(messageInput.getText()), false);
                        messageInput.setText("");
                    }
                }
            });

            imgPhoto.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onTextSend != null) {
                        onTextSend.onSelectPhoto(String.valueOf(messageInput.getText()), true);
                        messageInput.setText("");
                    } else {
                        return false;
                    }
                    return true;
                }
            });


            messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // OR-ing keeps the EditText's existing input class and adds sentence capitals and
            // multi-line entry.
            messageInput.setInputType(messageInput.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            messageInput.setSingleLine(false);
            // The box grows up to four lines and then scrolls inside itself.
            messageInput.setMaxLines(4);
            messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            messageInput.setGravity(Gravity.BOTTOM);
            messageInput.setPadding(UI.dp(12), UI.dp(11), 0, UI.dp(12));
            messageInput.setBackgroundDrawable(null);
            messageInput.setTextColor(0xff000000);
            messageInput.setHintTextColor(0xffb2b2b2);
            messageInput.setHint("Сообщение");
            // Weight 1 gives the box all the width left after the two 50dp buttons.
            inputLayer.addView(messageInput, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            ImageView sendImage = new ImageView(getContext());
            sendImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sendImage.setImageResource(R.mipmap.ic_send);
            sendImage.getDrawable().setColorFilter(Color.parseColor("#4F81B6"), PorterDuff.Mode.MULTIPLY);
            sendImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String Text = String.valueOf(messageInput.getText());
                    // isEmpty is false for whitespace, so " " is still sent. Only length 0 is
                    // skipped.
                    if (!TextUtils.isEmpty(Text)) {
                        if (onTextSend != null) {
                            onTextSend.onSend(Text, false);
                        }
                        // Unlike the camera button, this clears the box even when no callback is
                        // set.
                        messageInput.setText("");
                    }
                }
            });

            sendImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String Text = String.valueOf(messageInput.getText());
                    if (!TextUtils.isEmpty(Text)) {
                        if (onTextSend != null) {
                            onTextSend.onSend(Text, true);
                        }
                        messageInput.setText("");
                    } else {
                        // An empty box leaves the long press unconsumed.
                        return false;
                    }
                    return true;
                }
            });

            inputLayer.addView(sendImage, new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50)));

            this.addView(inputLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
