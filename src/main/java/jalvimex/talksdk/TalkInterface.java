/*
 * Stores the app activity and starts and stops a WAV voice recording through ExtAudioRecorder;
 * startSoundRecord begins recording and stopSoundRecord ends it, returning the recorder's string.
 */
package jalvimex.talksdk;

import android.os.Environment;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LDPProtect;

@LDPProtect
public class TalkInterface {
    public static AppActivity _activity;
    
    public static void init(AppActivity activity) {
    	_activity = activity;
    }

    // The given path is ignored; recordings always go to external storage.
    public static void startSoundRecord(String path) {
        path = Environment.getExternalStorageDirectory().getAbsolutePath();

        ExtAudioRecorder mExtAudioRecorder = ExtAudioRecorder.getInstanse(false);
        // Each call uses the same file name, soundRecord.wav.
        mExtAudioRecorder.recordChat(path + "/", "soundRecord.wav");
    }

    public static String stopSoundRecord() {
        return ExtAudioRecorder.stopRecord();
    }

    /**
     * Native method whose body comes from a loaded native library.
     */
    public static native void talkShareResultCallBack(int errNum);
}
