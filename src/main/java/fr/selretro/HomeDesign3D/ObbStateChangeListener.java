/*
 * Records, per OBB path, the last state the storage system reported so callers can poll it later;
 * a newer report replaces the older, and a path never reported reads as -1.
 */
package fr.selretro.HomeDesign3D;

import android.os.storage.OnObbStateChangeListener;

import java.util.Hashtable;
import java.util.Map;

public class ObbStateChangeListener extends OnObbStateChangeListener {
    private Map<String, Integer> mStates = new Hashtable<String, Integer>();

    ObbStateChangeListener() {
        super();
    }

    @Override
    public void onObbStateChange(String path, int state) {
        mStates.put(path, state);
    }

    public int getState(String path) {
        if (mStates.containsKey(path)) {
            return mStates.get(path);
        }

        return -1;
    }
}
