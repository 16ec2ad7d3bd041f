// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves:
// the consent request parameters; AdManager builds them with no options.
package com.google.android.ump;

public class ConsentRequestParameters
{
    /**
     * This builder has no options, unlike UMP's builder.
     */
    public static class Builder
    {
        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
