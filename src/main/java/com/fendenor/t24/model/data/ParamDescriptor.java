/*
 * Holds one operation parameter as values fixed in the constructor, with no setters: its name,
 * type name, cardinality, direction (in, out, in-out or return value), whether its type is
 * primitive or complex, and whether it is mandatory.
 */
package com.fendenor.t24.model.data;

/**
 * A parameter of an operation.
 */
public class ParamDescriptor {

    /**
     * A COMPLEX parameter is the kind that may carry a ClassDefDescriptor describing its type's
     * class.
     */
    public enum Complexity {
        PRIMITIVE, COMPLEX
    }

    public enum Direction {
        IN, OUT, INOUT, RETURN
    }

    private String name;
    private String typeName;
    private Cardinality cardinality;
    private Direction direction;
    private Complexity complexity;
    private boolean mandatory;
    /**
     * May be null even for a COMPLEX parameter, so code calling getClassDefDescriptor has to check
     * before using it.
     */
    private ClassDefDescriptor classDefDescriptor;

    /**
     * classDefDescriptor is the class of a complex type where it is known; the parser leaves it
     * null.
     */
    public ParamDescriptor(String name, String typeName, Cardinality cardinality, Direction direction,
            Complexity complexity, boolean mandatory, ClassDefDescriptor classDefDescriptor) {
        this.name = name;
        this.typeName = typeName;
        this.cardinality = cardinality;
        this.direction = direction;
        this.complexity = complexity;
        this.mandatory = mandatory;
        this.classDefDescriptor = classDefDescriptor;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public Direction getDirection() {
        return direction;
    }

    public Complexity getComplexity() {
        return complexity;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public ClassDefDescriptor getClassDefDescriptor() {
        return classDefDescriptor;
    }
}
