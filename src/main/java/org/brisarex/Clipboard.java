/*
 * Keeps the system clipboard's text in a static cache so native code can read it without querying
 * the clipboard service, and writes new text to the clipboard on the UI thread. init stores the
 * activity and takes the first snapshot. onStart refreshes the snapshot and needs init to have
 * run, because reading goes through the stored activity. writeToClipboard updates the cache
 * itself, so readClipboard returns the written text even before the posted write has run.
 */
package org.brisarex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LDPProtect;

/**
 * 剪切板
 */
@LDPProtect
public class Clipboard {
    private static final String TAG = "CLIPBOARD";

    private static AppActivity _currentContext;
    /**
     * Trimmed text from the last snapshot or write. It is never null, because reads return "" or a
     * trimmed string and writes replace null with "".
     */
    private static String _clipboardContent = "";
    /**
     * Only gates the null-context check in readClipboardImpl; while it is false, that check is
     * skipped.
     */
    private static boolean _isDebug = false;

    public static void init(AppActivity context) {
        _currentContext = context;
        // Snapshots right away, so readClipboard has a value before the first onStart call.
        onStart();
    }

    public static void onStart() {
        _clipboardContent = readClipboardImpl();

    }

    public static native void onStartAppFromBrowser(String content);

    public static void openWechat() {
        _currentContext.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent("android.intent.action.MAIN");
                // The explicit component makes the intent resolve only to that package's launcher
                // activity.
                ComponentName cop = new ComponentName("com.tencent.mm",
                        "com.tencent.mm.ui.LauncherUI");
                intent.addCategory("android.intent.category.LAUNCHER");
                // NEW_TASK starts the target in its own task rather than on top of this activity's
                // stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(cop);
                _currentContext.startActivity(intent);
            }

        });
    }


    public static String readClipboard() {

        // Empty means either that no snapshot was taken or that the clipboard held no text;
        // callers cannot tell these apart.
        if (_clipboardContent.equals("")) {
            Log.w(TAG, "_clipboardContent value is empty, please make sure call CppUtils.onStart in AppActivity onStart method.");
        }
        Log.i(TAG, "~~~~~~~~~~~~~~~~~" + _clipboardContent + _clipboardContent.length());

        return _clipboardContent;
    }

    private static String readClipboardImpl() {

        if (_isDebug && _currentContext == null) {
            Log.e(TAG, "_currentContext is null in readFromClipboard method. You should call CppUtils.init(this); in AppActivity.");
            return "";
        }
        ClipboardManager clipboard = (ClipboardManager) _currentContext.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData.Item item = null;
        // getPrimaryClip gives null when nothing has been copied. Only item 0 is read, so any
        // further items in a clip are ignored.
        ClipData data = clipboard.getPrimaryClip();

        if (data != null) {
            item = data.getItemAt(0);
        }

        if (item == null || item.getText() == null) {
            return "";
        }

        // Trimmed, so a whitespace-only clip reads as empty; for example "  abc \n" becomes "abc".
        return item.getText().toString().trim();
    }

    public static void writeToClipboard(String text) {

        if (_currentContext == null) {
            Log.e(TAG, "_currentContext is null in writeToClipboard method. You should call CppUtils.init(this); in AppActivity.");
        }

        // Null is copied and cached as an empty string.
        final String content = (null == text ? "" : text);

        _currentContext.runOnUiThread(new Runnable() {
            public void run() {
                ((ClipboardManager) _currentContext.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("simple text copy", content));
            }
        });


        // Set on the calling thread at once, so the cache can be ahead of the real clipboard until
        // the posted runnable runs.
        _clipboardContent = content;

    }
}
