package com.dalledor.apps.iform.core.data;

/**
 * Wraps a Rhino EvaluatorException, such as a syntax error, raised while evaluating a form script.
 * Unchecked: ZCFormula's evaluation throws it through callers that do not catch it.
 */
public class ZCFormulaException extends RuntimeException {

    public ZCFormulaException(Throwable cause) {
        super(cause);
    }

}
