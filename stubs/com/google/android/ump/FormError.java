// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves:
// the error a consent form or consent update reports. This stand-in never fails, so it makes none.
package com.google.android.ump;

public abstract class FormError
{
    public abstract int getErrorCode();

    public abstract String getMessage();
}
