/*
 * Checked exception carrying the Commands.Result of a failed command, which a catcher reads
 * through getResult, with an optional message.
 */
package com.belrolia.ru.ui;

public class SystemCmdException extends Exception {
    private static final long serialVersionUID = 1L;

    private Commands.Result mResult;

    public SystemCmdException(String detailMessage, Commands.Result res) {
        super(detailMessage);
        mResult = res;
    }

    public SystemCmdException(Commands.Result res) {
        super();
        mResult = res;
    }

    public Commands.Result getResult() {
        return mResult;
    }

}
