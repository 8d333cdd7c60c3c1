package com.fendenor.t24.model.data;

import com.fendenor.t24.model.data.ParamDescriptor.Complexity;
import com.fendenor.t24.model.parser.TypeParser;

/**
 * An attribute of a class. Its complexity follows from its type name: a supported primitive is
 * PRIMITIVE, any other name a class.
 */
public class AttributeDescriptor {

    private static final TypeParser TYPE_PARSER = new TypeParser();

    private String name;
    private String typeName;
    private Cardinality cardinality;

    public AttributeDescriptor(String name, String typeName, Cardinality cardinality) {
        this.name = name;
        this.typeName = typeName;
        this.cardinality = cardinality;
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

    public Complexity getComplexity() {
        return TYPE_PARSER.isPrimitiveType(typeName) ? Complexity.PRIMITIVE : Complexity.COMPLEX;
    }
}
