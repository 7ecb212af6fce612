/*
 * Runs JavaScript with the Rhino interpreter in two ways. setup, execute and teardown keep one
 * context and scope in fields, so several no-argument functions from a single script can be called
 * in turn. evaluateScript enters its own context, evaluates a script, calls one function and
 * exits. Rhino ties a context to the thread that entered it, so setup, execute and teardown belong
 * on the same thread.
 */
package com.sydadex.fastfield.utility;

import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class JavascriptBridge {

    private Context mRhino;
    private ScriptableObject mScope;

    public void setup(String script) {

        try {
            mRhino = Context.enter();
            // Interpreted mode avoids generating JVM bytecode, which Android cannot load.
            mRhino.setOptimizationLevel(-1); //use interpreted mode
            mScope = mRhino.initStandardObjects();
            // Evaluating the script defines its top-level functions in mScope, where execute looks
            // them up by name.
            mRhino.evaluateString(mScope, script, "script1", 1, null);
        }
        catch(Exception ex) {
            Utilities.logError("JavascriptBridge", "setup() : Error parsing javascript. " + ex.getMessage());
            Utilities.logError("JavascriptBridge", script);
        }
    }

    public Object execute(String functionName) {

        Object result = null;
        try {
            // A missing name or a non-function value makes this cast throw; the exception is
            // caught and the method returns null.
            Function methodFunction = (Function) mScope.get(functionName, mScope);
            Object[] args = new Object[0];
            result = methodFunction.call(mRhino, mScope, mScope, args);
        }
        catch(Exception ex) {
            Log.i("JavascriptBridge", ex.getMessage());
        }

        return result;
    }

    public void teardown() {
        // Pairs with the Context.enter call in setup and must run on the same thread.
        Context.exit();
    }

    public Object evaluateScript(String script, String functionName) {

        Object result = null;
        Context rhino = Context.enter();
        rhino.setOptimizationLevel(-1); //use interpreted mode
        try {
            ScriptableObject scope = rhino.initStandardObjects();
            rhino.evaluateString(scope, script, "script1", 1, null);
            Function jsFunction = (Function) scope.get(functionName, scope);
            result = jsFunction.call(rhino, scope, scope, new Object[0]);
        } catch (Exception ex) {
            Log.i("JavascriptBridge", ex.getMessage());
        } finally {
            // Running exit in finally releases the context even when evaluation or the call fails.
            Context.exit();
        }

        return result;
    }
}
