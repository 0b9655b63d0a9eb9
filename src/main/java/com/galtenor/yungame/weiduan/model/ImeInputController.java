/*
 * Connects the local soft keyboard to the remote session. A hidden ImeInput view receives the
 * typing, and its filter turns each edit into session events through sendImeEvent. Deletions,
 * editor actions and inserted code points go out as separate event types. Keyboard height changes
 * from KeyboardPopupWindow are forwarded together with the display scale. showOrHideIme runs on
 * the presenter's handler, and startListening and stopListening attach and detach the keyboard
 * callbacks.
 */
package com.galtenor.yungame.weiduan.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.galtenor.yungame.ime.ImeInput;
import com.galtenor.yungame.utils.KeyboardPopupWindow;
import com.galtenor.yungame.weiduan.presenter.PlayerPresenter;

import java.util.Arrays;

public class ImeInputController implements KeyboardPopupWindow.KeyboardStateListener, KeyboardPopupWindow.DisplayRotationListener {
    private final KeyboardPopupWindow keyboardWatcher;
    private final PlayerPresenter presenter;
    private final InputMethodManager inputMethodManager;
    private ImeInput imeInput;
    private int lastKeyboardHeight = 0;
    /**
     * Set when the delete key goes down, so the filter call for the same deletion sends one delete
     * fewer.
     */
    private boolean deletePending = false;

    private class ImeInputFilter implements InputFilter, ImeInput.KeyActionListener {
        @Override
        public boolean onKeyEvent(int keycode, KeyEvent event) {
            Log.v("lbclda:YunIme", "ImeListener: keyCode " + keycode + ", event " + event);
            // Only key-down sends the delete event (type 1, value 500); returning false lets the
            // view handle the key as usual.
            if (keycode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                deletePending = true;
                sendImeEvent(1, new int[]{500});
            }
            return false;
        }

        @Override
        public boolean onEditorAction(int editorAction) {
            // Values outside 0 to 254 are dropped, so the mask never changes an accepted value.
            if (editorAction >= 0 && editorAction < 255) {
                Log.v("lbclda:YunIme", "ImeListener: editorAction " + editorAction);
                sendImeEvent(2, new int[]{editorAction & 0xff});
            }
            return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Log.i("lbclda:YunIme", "filter input: source: " + source + " start: " + start + " end: " + end + " dest: " + dest + " dstart: " + dstart + " dend: " + dend);
            //input string, the former differs from the latter one
            String text = computeInputDelta(source, start, end, dest, dstart, dend);
            Log.d("lbclda:YunIme","send:" + text);
            int[] codePoints = new int[]{};
            // Steps by code point, so a surrogate pair becomes one int rather than two chars.
            for (int offset = 0; offset < text.length(); ) {
                final int codePoint = Character.codePointAt(text, offset);
                offset += Character.charCount(codePoint);
                codePoints = appendCodePoint(codePoints, codePoint);
            }
            Log.v("lbclda:YunIme", "ImeListener: filter: text\"" + text + "\", len " + (end - start) + ", codePoints " + Arrays.toString(codePoints));
            sendImeEvent(3, codePoints);
            return null;
        }

        int[] appendCodePoint(int[] codePoints, int codePoint) {
            int[] newCodePoints = Arrays.copyOf(codePoints, codePoints.length + 1);
            newCodePoints[newCodePoints.length - 1] = codePoint;
            return newCodePoints;
        }
    }

    /**
     * Compares the replacement source with the replaced span of dest, sending delete events as a
     * side effect. Example with start 0: replacing "ab" by "abc" gives subSource "ab", which
     * equals subDest, so only "c" is returned. Replacing "ab" by "xyz" sends two deletes and
     * returns "xyz".
     */
    private String computeInputDelta(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
        if (dend - dstart < 0 || end - start < 0)
            return source.toString();
        String subSource;
        if (end - start - (dend - dstart) >= 0) {
            deletePending = false;

            // Equal lengths compare the whole source; a longer source leaves out its last char,
            // treating it as the single addition.
            if (end - start == dend - dstart){
                subSource = source.toString().substring(0,end - start);
            }else {
                subSource = source.toString().substring(0,end - start - 1);
            }
            String subDest = dest.toString().substring(dstart,dend);
            Log.d("lbclda:YunIme","subSource:" + subSource + "subDest:" + subDest + " is same:" + subSource.equals(subDest));
            if (subSource.equals(subDest)){
                if (end - start == dend - dstart){
                    // The same text over the same span means nothing changed, so nothing is sent.
                    return "";
                }
                return source.toString().substring(end - start - 1,end - start);
            }else {
                if (dend - dstart < 0 || end - start < 0)
                    return source.toString();
                for (int i = dstart; i < dend; i++){
                    //deleted
                    sendImeEvent(1, new int[]{500});
                }
                return source.toString();
            }
        } else {
            // The delete key has already sent one delete; a wider deletion (a selection) sends the rest.
            for (int i = deletePending ? 1 : 0; i < dend - dstart - (end - start); i++) {
                // Example: replacing 3 chars with 1 after a delete key press loops from 1 to 2,
                // sending one more delete; the replacement text itself is not sent.
                sendImeEvent(1, new int[]{500});
            }
            deletePending = false;
            return "";
        }
    }

    /**
     * If imeInput is null, no filter is attached and the watcher is created but never shown.
     * Posting to the view delays showing until after construction.
     */
    public ImeInputController(PlayerPresenter presenter, ImeInput imeInput) {
        this.presenter = presenter;
        this.imeInput = imeInput;
        inputMethodManager = (InputMethodManager)presenter.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imeInput != null) {
            this.imeInput = imeInput;
            this.imeInput.setVisibility(View.INVISIBLE);
            ImeInputFilter imeFilter = new ImeInputFilter();
            // One filter object serves as both the input filter and the key/action listener, so
            // key, action and text events share deletePending.
            this.imeInput.setFilters(new InputFilter[]{imeFilter});
            this.imeInput.setKeyActionListener(imeFilter);
        }
        keyboardWatcher = new KeyboardPopupWindow(presenter.getActivity());
        if (imeInput != null) {
            imeInput.post(new Runnable() {
                @Override
                public void run() {
                    keyboardWatcher.show();
                }
            });
        }
    }

    public void showOrHideIme(final int visibility,
                              final int imeType,
                              final int imeFlags,
                              final int imeHints) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Nonzero shows the keyboard and zero hides it. Clearing the text on each change
                // lets the filter's diff start from an empty field.
                if (visibility != 0) {
                    ///< show keyboard
                    if (imeInput != null) {
                        imeInput.setText("");
                        imeInput.setVisibility(View.VISIBLE);
                        if (imeType != 0) {
                            // Both branches add NO_SUGGESTIONS, whatever type is requested.
                            imeInput.setInputType(imeType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            imeInput.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                                    | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        }

                        int options = imeFlags;
                        // In landscape, full-screen text extraction is turned off.
                        if (presenter.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                        }
                        imeInput.setImeOptions(options);
                        imeInput.setFocusable(true);
                        imeInput.requestFocus();
                        inputMethodManager.showSoftInput(imeInput, 0);
                        Log.d("lbclda:YunIme", "showSoftInput");
                    }
                } else {
                    ///< hide keyboard
                    if (imeInput != null) {
                        imeInput.setText("");
                        // Reset so the next nonzero height is sent even if it equals the previous
                        // one.
                        lastKeyboardHeight = 0;
                        inputMethodManager.hideSoftInputFromWindow(imeInput.getWindowToken(), 0);
                        imeInput.setVisibility(View.INVISIBLE);
                        Log.d("lbclda:YunIme", "hideSoftInputFromWindow");
                    }
                }
            }
        };
        presenter.getHandler().post(runnable);
    }

    @Override
    public void onKeyboardStateChanged(int height, int orientation) {
        int navBarHeight = 0;
        Log.v("lbclda:YunIme", "onKeyboardHeightChanged: orientation " + orientation + ", height " + height + ", navBarHeight " + navBarHeight + ", lastHeight " + lastKeyboardHeight);
        if (height == lastKeyboardHeight)
            return;
        lastKeyboardHeight = height;
        int value[] = new int[2];

        if (height > 0) {
            // extra height on Xiaomi devices
            int extraHeight = 0;
            Log.d("lbclda:YunIme", "brand:" + Build.BRAND);
            if (Build.BRAND.equals("Xiaomi")) {
                extraHeight = 25;
            }

            Log.d("lbclda:YunIme", "extraHeight : " + extraHeight);
            value[0] = height - navBarHeight + extraHeight;
        }
        value[1] = presenter.getDisplayScale();
        Log.d("lbclda:YunIme","value[0]:" + value[0] + "values[1]:" + value[1]);
        sendImeEvent(0, value);
    }
    @Override
    public void onDisplayRotationChanged(int rotation) {
        Log.d("lbclda:YunIme","onDisplayRotationChanged:" + rotation);
    }
    public void startListening() {
        keyboardWatcher.setStateListener(this);
        keyboardWatcher.setRotationListener(this);
    }
    public void stopListening() {
        keyboardWatcher.setStateListener(null);
        keyboardWatcher.setRotationListener(null);
    }
    public void release() {
        keyboardWatcher.dismissAndClear();
    }

    public void sendImeEvent(int type, int[] data) {
        // Events are dropped silently when there is no session.
        if (presenter.getSession().getSession() == null) {
            return;
        }
        presenter.getSession().getSession().sendImeEvent(type, data);
    }
}
