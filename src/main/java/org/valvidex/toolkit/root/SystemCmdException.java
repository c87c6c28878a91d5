/*
 * Exception that carries a SystemCmd.Result, with an optional message, telling callers which
 * failure stopped a SystemCmd operation.
 */
package org.valvidex.toolkit.root;

public class SystemCmdException extends Exception {
    private static final long serialVersionUID = 1L;
    private SystemCmd.Result mResult;

    public SystemCmdException(String detailMessage, SystemCmd.Result result) {
        super(detailMessage);
        mResult = result;
    }

    public SystemCmdException(SystemCmd.Result result) {
        mResult = result;
    }

    public SystemCmd.Result getResult() {
        return mResult;
    }
}
