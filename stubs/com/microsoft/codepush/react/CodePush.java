// Stand-in for CodePush's CodePush object (npm only): records that a pending update was
// initialised after a restart.
package com.microsoft.codepush.react;

public class CodePush {
    public boolean updateInitialized;

    /** initializeUpdateAfterRestart */
    public void d() {
        updateInitialized = true;
    }
}
