/*
 * Classifies the type reference of a parameter or attribute DOM node from an XMI model.
 * getTypeName yields "String", "Integer" or "Boolean" for a supported primitive and the
 * placeholder "Class" for anything else. isPrimitiveType then tells these two cases apart, and for
 * the placeholder case getClassTypeId yields the id of the referenced class, which the caller
 * resolves to a name. The only state is the fixed list of supported type names.
 */
package com.fendenor.t24.model.parser;

import com.fendenor.t24.exceptions.InvalidModelException;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * TypeParser can be used to parse information about types from MagicDraw UML
 * Model. Can be used only within methods of UmlModelParserImpl class but not
 * independently. So if you try to use directly for other purposes you may face
 * unwanted errors.
 * 
 */
public class TypeParser {

	/**
	 * Object type names accepted as primitives; the model names boolean and int are mapped onto
	 * these first.
	 */
	private static List<String> supportedPrimitives = Arrays.asList("String","Integer","Boolean");

	public String getTypeName(final Node typeNode) throws InvalidModelException {
		final String elementType = getType(typeNode);
		// These values come from the xmi:type fallback in getType and name only the element's own
		// metaclass, so no type reference was given.
		if (isUnspecified(elementType)) {
			throw new InvalidModelException("the parameter/attribute type must be specified");
		}
		if (elementType.contains("PrimitiveType")) {
			return getPrimitiveType(typeNode);
		}
		// Any other value, such as a class id held in the type attribute, is reported as "Class".
		return "Class";

	}

	private String getType(final Node typeNode) throws InvalidModelException {
		Node elementTypeQualifier = typeNode.getAttributes()
				.getNamedItem("type");
		if (elementTypeQualifier == null) {
			elementTypeQualifier = typeNode.getAttributes().getNamedItem(
					"xmi:type");
			if (elementTypeQualifier == null) {
				throw new InvalidModelException(
						"xml template is missing a type");
			}
		}

		return elementTypeQualifier.getNodeValue();
	}

	/**
	 * Reads xmi:type first, the reverse order of getType, so the metaclass decides between
	 * primitive and class. For a class the type attribute is then read as the referenced id. A
	 * primitive yields "".
	 */
	public String getClassTypeId(final Node typeNode)
			throws InvalidModelException {
		Node elementTypeQualifier = typeNode.getAttributes().getNamedItem(
				"xmi:type");
		if (elementTypeQualifier == null) {
			elementTypeQualifier = typeNode.getAttributes().getNamedItem(
					"type");
			if (elementTypeQualifier == null) {
				throw new InvalidModelException(
						"xml template is missing a type");
			}
		}
		final String elementType = elementTypeQualifier.getNodeValue();
		if (!elementType.contains("PrimitiveType")) {
			elementTypeQualifier = typeNode.getAttributes().getNamedItem(
					"type");
			if (elementTypeQualifier == null) {
				throw new InvalidModelException(
						"Undefined class or unsupported primitive type,"
								+ elementType);
			}

			return elementTypeQualifier.getNodeValue();
		}
		return "";

	}

	private boolean isUnspecified(final String elementType) {
		return (elementType.equals("uml:Parameter") || elementType
				.equals("uml:Property"));
	}

	public boolean isPrimitiveType(final String elementType) {
		return supportedPrimitiveType(elementType);
	}

	private String getPrimitiveType(final Node typeNode)
			throws InvalidModelException {

		final String href = typeNode.getAttributes().getNamedItem("href")
				.getNodeValue();
		// For an href ending in "#int" this yields "int", which is then mapped to "Integer";
		// without a '#', indexOf gives -1 and the whole href is used.
		final String primitveType = href.substring(href.indexOf('#') + 1);
		final String objectType = convertBaseTypeToObject(primitveType);
		if (supportedPrimitiveType(objectType)) {
			return objectType;
		}
		throw new InvalidModelException("Primitive Type '" + primitveType
				+ "' not supported");
	}

	private String convertBaseTypeToObject(final String baseType) {

		if (baseType.equals("boolean")) {
			return "Boolean";
		} else if (baseType.equals("int")) {
			return "Integer";
		} else
			return baseType;

	}

	private boolean supportedPrimitiveType(final String type) {

		if (supportedPrimitives.contains(type)) {
			return true;
		}
		return false;

	}
}
