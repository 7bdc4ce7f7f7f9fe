// Stand-in for CodePush's CodePushNativeModule (npm only): the restart helpers app/tasks/TaskRunner
// calls.
package com.microsoft.codepush.react;

public class CodePushNativeModule {
    private final CodePush codePush;
    public boolean legacyReloadRequested;

    public CodePushNativeModule(CodePush codePush) {
        this.codePush = codePush;
    }

    public static CodePush a(CodePushNativeModule module) {
        return module.codePush;
    }

    /** loadBundleLegacy: the older reload path, taken when recreating the context fails. */
    public static void i(CodePushNativeModule module) {
        module.legacyReloadRequested = true;
    }
}
