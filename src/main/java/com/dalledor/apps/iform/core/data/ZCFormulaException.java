package com.dalledor.apps.iform.core.data;

/**
 * Wraps a Rhino EvaluatorException, such as a syntax error, raised while evaluating a form script.
 */
public class ZCFormulaException extends Exception {

    public ZCFormulaException(Throwable cause) {
        super(cause);
    }

}
