/*
 * Contract for reading descriptors from a loaded UML model: all services, all classes, or one
 * class by name, with model problems reported as InvalidModelException.
 */
package com.fendenor.t24.model.parser;

import com.fendenor.t24.exceptions.InvalidModelException;
import com.fendenor.t24.model.data.ClassDefDescriptor;
import com.fendenor.t24.model.data.ServiceDescriptor;

import java.util.List;

public interface UmlModelParser {
	
	List<ServiceDescriptor> getServiceDescriptors() throws InvalidModelException;

	List<ClassDefDescriptor> getClassDescriptors() throws InvalidModelException;

	ClassDefDescriptor getSingleClassDescriptor(String string) throws InvalidModelException;
}
