/*
 * Hosts a native app in a full-screen activity and passes soft-keyboard input to native code
 * through a tiny transparent text field. onCreate sets the orientation from a system property,
 * turns on immersive mode and attaches the text field. The field's input connection intercepts
 * commits, deletes, key events and the Done action. Committed text goes to native and the field is
 * then emptied, so deletes seen while it is empty go to native as backspaces. Every native call
 * goes through a wrapper that swallows any Throwable, so input handling keeps running even when
 * the library did not load, and postShowKeyboard lets callers open or close the keyboard on the UI
 * thread.
 */
package com.brilarel.client.kimi;

import android.app.NativeActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * NativeActivity 子类：内嵌一个隐藏的 EditText 作为 IME 宿主，
 * 把输入法提交的文本、退格和回车转发给 native 层。
 */
public class MainActivity extends NativeActivity {

    // native：提交 IME 文本。
    public static native void nativeCommitText(String text);
    // native：删除前一字符（退格）。
    public static native void nativeBackspace();
    // native：按下回车。
    public static native void nativeKeyEnter();
    // native：发送一个 KeyDown+KeyUp 键码事件。
    public static native void nativeKeyDownUp(int androidKeyCode);

    static {
        // 加载 libtravia.so；失败时吞掉异常，不阻断 Activity 启动。
        try {
            // Any Throwable, including UnsatisfiedLinkError when the library is absent, is ignored
            // here; later native calls then fail and are caught by the safe wrappers below.
            System.loadLibrary("brilarel");
        } catch (Throwable ignored) {
        }
    }

    /**
     * 安全版 native 调用：即使 native 库未加载或方法缺失，
     * 也吞掉异常而不是抛出。
     */
    private static void safeCommitText(String text) {
        try { nativeCommitText(text); } catch (Throwable ignored) {}
    }
    private static void safeBackspace() {
        try { nativeBackspace(); } catch (Throwable ignored) {}
    }
    private static void safeKeyEnter() {
        try { nativeKeyEnter(); } catch (Throwable ignored) {}
    }
    private static void safeKeyDownUp(int androidKeyCode) {
        try { nativeKeyDownUp(androidKeyCode); } catch (Throwable ignored) {}
    }

    /**
     * Stays null until onCreate runs, which is why the posted keyboard task checks it before use.
     */
    private ImeEditText mImeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 系统属性 persist.sys.orientation 为 90/270 时放开方向锁定。
        applyFirmwareRotationQuirk();
        // 沉浸模式：隐藏状态栏和导航条。
        applyImmersive();
        mImeEdit = new ImeEditText(this);
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            // A 2×2 pixel size keeps the field in the layout so it can take focus and open an
            // input connection; if the content view is missing, the field is created but never
            // attached.
            content.addView(mImeEdit, new ViewGroup.LayoutParams(2, 2));
        }
    }

    /**
     * 通过 `getprop persist.sys.orientation` 读取设备级 rotation，
     * 为 90 或 270 时设置 `ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED` 让 Activity 跟随 sensor。
     * 其他设备不受影响（保持 NativeActivity 默认方向）。
     */
    private void applyFirmwareRotationQuirk() {
        try {
            Process p = Runtime.getRuntime().exec("getprop persist.sys.orientation");
            java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(p.getInputStream()));
            // Only the first output line is read. orientation is null on empty output, and equals
            // handles that.
            String orientation = r.readLine();
            r.close();
            // Waits for getprop to exit after its output is read; any failure, such as getprop
            // being unavailable, leaves the default orientation untouched.
            p.waitFor();
            if ("90".equals(orientation) || "270".equals(orientation)) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 在 UI 线程上显示或收起软键盘。
     * show=true → focus EditText + toggleSoftInput。
     * show=false → hideSoftInputFromWindow + 清空文本 + clearFocus。
     */
    public void postShowKeyboard(final boolean show) {
        // Posting to the decor view runs the work on the UI thread, so this method can be called
        // from any thread; the task runs after this method returns.
        getWindow().getDecorView().post(new Runnable() {
            @Override public void run() {
                if (mImeEdit == null) return;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm == null) return;
                if (show) {
                    mImeEdit.requestFocus();
                    // Focus moves to the hidden field first so that the shown keyboard opens its
                    // input connection against that field.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    imm.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0);
                    // Hiding also drops any leftover text, so the next show starts with an empty
                    // field.
                    mImeEdit.setText("");
                    mImeEdit.clearFocus();
                }
            }
        });
    }

    /** 窗口焦点回来时重新应用沉浸模式。 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    /**
     * 沉浸模式：隐藏状态栏和导航条，内容延伸到刘海区域。
     */
    private void applyImmersive() {
        Window win = getWindow();
        if (win == null) return;
        // 屏幕常亮 + 全屏窗口。
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // layoutInDisplayCutoutMode exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 让内容延伸到刘海屏短边区域。
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(lp);
        }
        View decor = win.getDecorView();
        if (decor == null) return;
        // The window flags and cutout mode above are reapplied on every call; only the system UI
        // flags are skipped when they are already set.
        int flags = decor.getSystemUiVisibility();
        // 导航条和状态栏都已隐藏时不再重复设置。
        if ((flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN))
                == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) {
            return;
        }
        // IMMERSIVE_STICKY：用户滑出系统栏后会自动收回，继续沉浸。
        decor.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * 隐藏 EditText：用作 InputConnection 的宿主。
     */
    static class ImeEditText extends EditText {
        ImeEditText(Context context) {
            super(context);
            // 透明且字号极小：不可见，但仍留在 view tree 中。
            setAlpha(0.0f);
            setTextSize(1f);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // 普通文本输入，不要联想；不使用全屏/提取 UI 编辑，动作键为“完成”。
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE;
            // Wraps the field's own connection so normal editing still reaches the EditText while
            // the overrides below also notify native code.
            return new BrilarelInputConnection(super.onCreateInputConnection(outAttrs), this);
        }
    }

    static class BrilarelInputConnection extends InputConnectionWrapper {
        private final EditText mEdit;

        BrilarelInputConnection(InputConnection target, EditText edit) {
            super(target, true);
            mEdit = edit;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Lets the EditText apply the text first and returns its result, so the IME sees the
            // usual outcome.
            boolean ok = super.commitText(text, newCursorPosition);
            // Null or empty commits are not forwarded, but the clear below is still scheduled.
            if (text != null && text.length() > 0) {
                safeCommitText(text.toString());
            }
            // 延到下一帧清空 EditText 内容。
            mEdit.post(new Runnable() {
                @Override public void run() {
                    mEdit.setText("");
                }
            });
            return ok;
        }

        @Override
        public boolean sendKeyEvent(android.view.KeyEvent event) {
            // Only key-down events are handled here; every key-up event, including those for keys
            // already forwarded on key-down, goes to the wrapped connection.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                int kc = event.getKeyCode();
                // EditText 为空时退格转发给 native。
                if (kc == android.view.KeyEvent.KEYCODE_DEL
                        && mEdit.getText().length() == 0) {
                    safeBackspace();
                    return true;
                }
                if (kc == android.view.KeyEvent.KEYCODE_ENTER) {
                    safeKeyEnter();
                    return true;
                }
                // 其他键码（Tab、方向键、Esc 等）作为 KeyDown+KeyUp 转发给 native。
                if (kc != android.view.KeyEvent.KEYCODE_DEL) {
                    safeKeyDownUp(kc);
                    return true;
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // One native backspace is sent whatever beforeLength is, so a request to delete 3
            // characters on an empty field yields a single backspace; afterLength is ignored in
            // that case.
            if (mEdit.getText().length() == 0 && beforeLength > 0) {
                safeBackspace();
                return true;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Matches the IME_ACTION_DONE set in onCreateInputConnection, so the action key acts
            // like Enter; other actions use the default handling.
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                safeKeyEnter();
                return true;
            }
            return super.performEditorAction(actionCode);
        }
    }

}
