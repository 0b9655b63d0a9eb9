/*
 * Text box whose input connection forwards key events and editor actions to an optional
 * KeyActionListener while still passing them on to the normal editor. onCreateInputConnection
 * wraps the default connection, and the wrapper turns a one-character backward delete into DEL key
 * down and up events, so the listener sees such deletions as key presses. The listener field is
 * read at each event, so it can be set or replaced after the connection exists.
 */
package com.galtenor.yungame.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * 输入法监听框 <br>
 * 功能是：<br>
 *     通过输入法连接获取按键事件和编辑器动作，并传给 KeyActionListener。<br>
 */
public class ImeInput extends EditText {

    private KeyActionListener keyActionListener;

    public ImeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeInput(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The wrapper is created mutable, so its target connection may be replaced later.
        return new KeyInputConnection(conn, true);
    }

    public void setKeyActionListener(KeyActionListener listener) {
        keyActionListener = listener;
    }

    // 用于监听按键事件和编辑器动作。
    private class KeyInputConnection extends InputConnectionWrapper {
        public KeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // The listener's return value is ignored; the event always reaches the wrapped
            // connection as well.
            if (keyActionListener != null) {
                keyActionListener.onKeyEvent(event.getKeyCode(), event);
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // deleting a single character before the cursor is sent as DEL key down/up
            if (beforeLength == 1 && afterLength == 0) {
                // Returns true only if both events succeed; the UP event is not sent if DOWN
                // fails. Any other deletion passes through unchanged.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            // As with key events, the listener's result does not stop the action from reaching the
            // wrapped connection.
            if (keyActionListener != null) {
                keyActionListener.onEditorAction(editorAction);
            }
            return super.performEditorAction(editorAction);
        }
    }

    /**
     * 按键事件和编辑器动作的回调
     */
    public interface KeyActionListener {
        boolean onKeyEvent(int keyCode, KeyEvent event);
        boolean onEditorAction(int editorAction);
    }
}
