/*
 * Value holder for a model class, with its name, a type string and its attribute descriptors, all
 * set in the constructor and with no setters.
 */
package com.fendenor.t24.model.data;

import java.util.List;

/**
 * A class of the model with its attributes.
 */
public class ClassDefDescriptor {

    private String name;
    private String type;
    private List<AttributeDescriptor> attributes;

    public ClassDefDescriptor(String name, String type, List<AttributeDescriptor> attributes) {
        this.name = name;
        this.type = type;
        // The list is kept by reference, so getAttributes returns the caller's own list and later
        // changes to it show through.
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<AttributeDescriptor> getAttributes() {
        return attributes;
    }
}
