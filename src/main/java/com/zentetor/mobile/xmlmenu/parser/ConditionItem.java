/*
 * Holds one node of a boolean condition tree and evaluates it recursively. evaluate checks the
 * fields in a fixed order (comparison first, then and, then or) and uses only the first non-null
 * one; if all three are null it returns true. A comparison operand resolves to its literal Value
 * or, when that is null, to the last value of the named output parameter of its referenced
 * command, falling back to that parameter's default value. The command reference must already have
 * been resolved through the references storage when evaluate is called.
 */
package com.zentetor.mobile.xmlmenu.parser;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Represents a condition in the XML
 * Holds either a comparison, an AND or an OR of two sub conditions
 */
public class ConditionItem {

    /**
     * When set, this takes priority over and and or, which evaluate then ignores.
     */
    private Comparison comparison = null;

    /**
     * Both sides must be non-null before evaluate reaches this branch, since they are dereferenced
     * directly.
     */
    private BinaryConditionalOperator and = null;

    private BinaryConditionalOperator or = null;

    /**
     * Public constructor, initializes the comparison and the
     * operators to null
     */
    public ConditionItem() {
    }

    public Comparison getComparison() {
        return comparison;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    public BinaryConditionalOperator getAnd() {
        return and;
    }

    public void setAnd(BinaryConditionalOperator and) {
        this.and = and;
    }

    public BinaryConditionalOperator getOr() {
        return or;
    }

    public void setOr(BinaryConditionalOperator or) {
        this.or = or;
    }

    /**
     * Compares left and right comparison operands values according to their
     * types and the type of the comparison itself.
     * Retrieves the comparison operands data when the value is null
     *
     * @return The result of the comparison
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean evaluate() {
        // Stays true when no branch applies, and also when the operator or type string matches
        // none of the cases below.
        boolean outcome = true;

        if (comparison != null) {
        	
        	/*
             * Extract the objects for comparison
             */
            Object objectLeft;
            // A null Value means the operand refers to a command output, so the command must have
            // an output parameter with that name, because getOutputParameter returns null
            // otherwise. An empty string counts as no value: with lastValue "" and defaultValue
            // "5" the operand becomes "5", and with both empty it becomes null.
            if (comparison.getLeft().getValue() == null) {
                if (!comparison.getLeft().getCommand().getOutputParameter(comparison.getLeft().getParameterName()).getLastValue().equals("")) {
                    objectLeft = comparison.getLeft().getCommand().getOutputParameter(comparison.getLeft().getParameterName()).getLastValue();
                } else if (!comparison.getLeft().getCommand().getOutputParameter(comparison.getLeft().getParameterName()).getDefaultValue().equals("")) {
                    objectLeft = comparison.getLeft().getCommand().getOutputParameter(comparison.getLeft().getParameterName()).getDefaultValue();
                } else {
                    objectLeft = null;
                }
            } else {
                objectLeft = comparison.getLeft().getValue();
            }
            
            Object objectRight;
            // Resolved the same way as the left operand.
            if (comparison.getRight().getValue() == null) {
                if (!comparison.getRight().getCommand().getOutputParameter(comparison.getRight().getParameterName()).getLastValue().equals("")) {
                    objectRight = comparison.getRight().getCommand().getOutputParameter(comparison.getRight().getParameterName()).getLastValue();
                } else if (!comparison.getRight().getCommand().getOutputParameter(comparison.getRight().getParameterName()).getDefaultValue().equals("")) {
                    objectRight = comparison.getRight().getCommand().getOutputParameter(comparison.getRight().getParameterName()).getDefaultValue();
                } else {
                    objectRight = null;
                }
            } else {
                objectRight = comparison.getRight().getValue();
            }

            // An operand that cannot be resolved makes the comparison count as satisfied, not
            // false.
            if (objectLeft == null || objectRight == null) {
                outcome = true;

                return outcome;
            }
            if (comparison.getOperator().equals("Equal")) {
                if (comparison.getType().equals("Integer")) {
                    // The Integer and Float types parse both strings first, so "007" equals "7"
                    // here, while the String type compares them as different text. A string that
                    // does not parse throws NumberFormatException out of evaluate.
                    if (Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString())) == 0){
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    // Float.compare orders -0.0 below 0.0 and treats NaN as equal to itself,
                    // unlike ==. For example, "1.0" and "1" compare equal.
                    if (Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString())) == 0){
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    if (objectLeft.equals(objectRight)) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                }
            } else if (comparison.getOperator().equals("GreaterThan")) {
                if (comparison.getType().equals("Integer")) {
                    // GreaterThan and LessThan exclude equality: left "4" and right "4" give 0, so
                    // outcome is false.
                    if (Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString())) == 1) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    if (Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString())) == 1) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    outcome = true;
                }
            } else if (comparison.getOperator().equals("LessThan")) {
                if (comparison.getType().equals("Integer")) {
                    if (Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString())) == -1){
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    if (Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString())) == -1) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    outcome = true;
                }
            } else if (comparison.getOperator().equals("GreaterThanOrEqual")) {
                if (comparison.getType().equals("Integer")) {
                    // The result is stored once so both the greater and the equal case can be
                    // tested without parsing twice; left "5" and right "5" give 0 and therefore
                    // true.
                    int resultComparison = Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString()));

                    if (resultComparison == 1 || resultComparison == 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    int resultComparison = Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString()));

                    if (resultComparison == 1 || resultComparison == 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    outcome = true;
                }
            } else if (comparison.getOperator().equals("LessThanOrEqual")) {
                if (comparison.getType().equals("Integer")) {
                    int resultComparison = Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString()));

                    // Left "3" and right "4" give -1, so outcome is true; left "4" and right "3"
                    // give 1, so it is false.
                    if (resultComparison == -1 || resultComparison == 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    int resultComparison = Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString()));

                    if (resultComparison == -1 || resultComparison == 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    outcome = true;
                }
            } else if (comparison.getOperator().equals("NotEqual")) {
                if (comparison.getType().equals("Integer")) {
                    // For each type NotEqual is the negation of Equal, so "2.50" and "2.5" are not
                    // different as Float but are different as String.
                    if (Integer.compare(Integer.parseInt(objectLeft.toString()), Integer.parseInt(objectRight.toString())) != 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("Float")) {
                    if (Float.compare(Float.parseFloat(objectLeft.toString()), Float.parseFloat(objectRight.toString())) != 0) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                } else if (comparison.getType().equals("String")) {
                    if (!objectLeft.equals(objectRight)) {
                        outcome = true;
                    } else {
                        outcome = false;
                    }
                }
            }
        } else if (and != null) {
        	// The && short-circuits, so the right sub-condition is not evaluated when the left one
        	// is false. Each sub-condition is evaluated recursively, as deep as the XML nesting
        	// goes.
        	if (and.getLeft().evaluate() && and.getRight().evaluate()) {
        		outcome = true;
        	} else {
        		outcome = false;
        	}
        } else if (or != null) {
        	// With || the right sub-condition is evaluated only when the left one is false. An
        	// empty sub-condition (all fields null) evaluates to true and so satisfies any Or.
        	if (or.getLeft().evaluate() || or.getRight().evaluate()) {
        		outcome = true;
        	} else {
        		outcome = false;
        	}
        }

        return outcome;
    }
}
