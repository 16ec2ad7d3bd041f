// Stand-in for Qt 5's org.qtproject.qt5.android.bindings.QtApplication, which no registry serves:
// the application class the app's SingletonQtApplication extends. Nothing of it is called.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
}
