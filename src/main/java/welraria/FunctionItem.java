/*
 * Pairs a function's name value, icon value and main-function flag with the action that runs it;
 * execute passes the given context to the executor supplied at construction.
 */
package welraria;

import android.content.Context;

public class FunctionItem {
    private Executor mExecutor;
    private int mName;
    private int mIcon;
    private boolean mIsMainFunction;

    public FunctionItem(int name, int icon, boolean isMainFunction, Executor executor) {
        // Rejecting null here lets execute call the executor with no check.
        if (executor == null) {
            throw new IllegalArgumentException("executor cannot be null");
        }

        mName = name;
        mIcon = icon;
        mIsMainFunction = isMainFunction;
        mExecutor = executor;
    }

    public void execute(Context context) {
        mExecutor.execute(context);
    }

    public int getFunctionName() {
        return mName;
    }

    public int getFunctionIcon() {
        return mIcon;
    }

    public boolean isMainFunction() {
        return mIsMainFunction;
    }

    public interface Executor {
        void execute(Context context);
    }
}
