/*
 * Application subclass that publishes itself through a static field set in its constructor. It
 * holds the current HD3DActivity and the latest HD3DPermissionActivity for other classes to reach.
 * onCreate runs Qt's setup before SmFlowsBridge.init.
 */
package fr.selretro.HomeDesign3D;

import org.qtproject.qt5.android.bindings.QtApplication;

public class SingletonQtApplication extends QtApplication
{
    @Override
    public void onCreate(){
        super.onCreate();
        SmFlowsBridge.init(this);
    }

    public SingletonQtApplication() {
        // Set at construction, so getInstance returns null only before the Application object
        // exists.
        mInstance = this;
    }

    public static SingletonQtApplication getInstance() {
        return mInstance;
    }

    private HD3DActivity mCurrentActivity = null;
    private HD3DPermissionActivity mPermissionActivity = null;
    private static SingletonQtApplication mInstance = null;

    public HD3DActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(HD3DActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public HD3DPermissionActivity getPermissionActivity() {
        return mPermissionActivity;
    }

    public void setPermissionActivity(HD3DPermissionActivity mPermissionActivity) {
        this.mPermissionActivity = mPermissionActivity;
    }
}
